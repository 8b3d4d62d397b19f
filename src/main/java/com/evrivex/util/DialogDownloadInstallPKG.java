package com.evrivex.util;

import android.content.Context;
import android.os.Handler;

public class DialogDownloadInstallPKG {
    /**
     * 用进度窗口显示下载状态并下载安装apk
     * @param context 调用者的Context
     * @param strURL   需要下载的apk的URL
     * @param strStore 存放apk的完整路径
     * @param strUrl_md5 apk的md5的URL（下载后校验）
     * @param mHandler_Main 接收通知的Handler
     * @param code 通知使用的代码
     * @param strProgressTitle progressdialog的title
     * @param strProgressMessage progressdialog的message
     * @param bCancelable 进度窗口能否取消
     * @return 下载是否已经开始
     */
    public static boolean DownloadInstall(Context context, String strURL, String strStore, String strUrl_md5, Handler mHandler_Main, int code, String strProgressTitle, String strProgressMessage, boolean bCancelable)
    {
        FileDownload_ProgressDialog fd = new FileDownload_ProgressDialog();
        // StartDownload takes title and message before the URL, store, md5 URL, cancel flag,
        // handler and code, an order different from this method's. Its result is returned
        // unchanged.
        return fd.StartDownload(context, strProgressTitle, strProgressMessage, strURL, strStore, strUrl_md5, bCancelable, mHandler_Main,code);
    }
}
