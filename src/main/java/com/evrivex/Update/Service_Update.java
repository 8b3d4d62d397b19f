/*
 * Checks for a newer build on a background thread. It reads the number published at the package
 * URL plus ".version" and compares it with the installed versionCode. Only when the number is
 * higher and the WebView activity exists does it post the package URL to that activity's handler.
 */
package com.evrivex.Update;

import android.content.Context;
import android.os.Message;

import com.briderel.app.Application_helper;
import com.briderel.web.Activity_WebView;
import com.evrivex.util.FileUtilities;
import com.evrivex.util.HttpUtils;
import com.evrivex.util.Log2;
import com.evrivex.util.PackageUtils;

/**
 * 程序升级检查：服务器在 url/apkName 旁发布 apkName.version（新版本的 versionCode），
 * 比本应用的 versionCode 新时，发 msg_briderel_app_upgrade_request 给 Activity_WebView（随后的 _download、_downloadnotify 下载、校验、安装）。
 */
public class Service_Update
{
	public static void Update_program(final Context context, final String id, final String url, final String localDir, final String apkName, final String pkgName)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				String apkUrl = FileUtilities.PathConcat(url, apkName);
				String published = HttpUtils.doGet(apkUrl + ".version");
				int versionOnline;
				try {
					// A failed request gives null from doGet, so trim throws, and the same catch
					// that handles a non-number logs the problem and gives up.
					versionOnline = Integer.parseInt(published.trim());
				} catch (Exception e) {
					Log2.w(Log2.tag, "Update_program " + id + ": no version at " + apkUrl);
					return;
				}
				if (versionOnline <= PackageUtils.getVersionCode(context) || Activity_WebView.sInstance == null)
					return;
				Message msg = new Message();
				msg.what = Application_helper.msg_briderel_app_upgrade_request;
				msg.obj = apkUrl;
				Activity_WebView.sInstance.mHandler.sendMessage(msg);
			}
		}).start();
	}
}
