/*
 * Downloads an update APK for the H5 page and then installs it. download() picks a local file name
 * from the URL and records that path in an index file. It then hands a task to the shared
 * FileDownloadTaskManager, with this object as listener and the request message as callback data.
 * The listener callbacks turn progress, stop and error into "update" messages posted to H5. On
 * finish they echo the request back with a "file" argument, which install() prefers over "url"
 * when it launches the package installer.
 */
package com.briderel.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.briderel.app.Application_hnszjc;
import com.briderel.app.BRIDEREL_Message;
import com.briderel.app.BRIDEREL_Message.briderel_message;
import com.briderel.app.BRIDEREL_MessageProcess;
import com.evrivex.FileDownload.FileDownloadInterface;
import com.evrivex.FileDownload.FileDownloadTask;
import com.evrivex.FileDownload.FileDownloadTaskManager;
import com.evrivex.util.FileUtilities;
import com.evrivex.util.Log2;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class TestpaperUpdate_Helper implements FileDownloadInterface {


    //===static variable
    static final String m_TaskID = "APKupdate";

    /**
     * Activity that installApk starts the installer from; it also resolves the FileProvider
     * content URI.
     */
    Activity m_context = null;
    FileDownloadTaskManager m_FileDownloadTaskManager;

    //==constructor
    public TestpaperUpdate_Helper(Activity context, FileDownloadTaskManager FileDownloadTaskManager) {
        m_FileDownloadTaskManager = FileDownloadTaskManager;
        m_context = context;
    }

    /**
     * @param msg 在json.msgStruct.text中有一个字段“url”指示下载的整体包
     * @return 返回false表示此消息没有被此服务类消费，该消息要被发送给主程序中的其它类消费；返回true表示已经被了
     */
    public boolean download(briderel_message msg) {
        // name labels the task in AddTask; url is both the source to fetch and the basis of the
        // local file name.
        String name = BRIDEREL_Message.argValueFromMessage(msg, "name");
        String url = BRIDEREL_Message.argValueFromMessage(msg, "url");

        String localAPKPath = get_loacalAPK_path(url);
        // Any file left at the target path by an earlier download is removed before the new task
        // starts.
        FileUtilities.delete(localAPKPath);

        // The target path goes into update.idx before the download starts, so the no-argument
        // get_loacalAPK_path() returns it even while the download is running or after it fails.
        FileUtilities.writeString(get_localAPK_path_indexPath(), localAPKPath);

        Map<String,String> headers = new HashMap<>();
        // The optional "headers" argument is a JSON object of string pairs, e.g.
        // {"Authorization":"x"} becomes one map entry. If it is absent or cannot be parsed, the
        // exception ends the loop and the map keeps only the entries added so far, often none.
        try {
            String strHeaders = msg.args.get("headers");
            JSONObject jsonObject = new JSONObject(strHeaders);
            Iterator<String> keyIterator = jsonObject.keys();
            while (keyIterator.hasNext()){
                String key = keyIterator.next();
                headers.put(key, jsonObject.getString(key));
            }
        } catch (Exception e) {
        }
        // The request message is passed as callback data so each listener method can address its
        // reply to msg.context.
        int ret = m_FileDownloadTaskManager.AddTask(name, m_TaskID, url, localAPKPath, 0, -1, headers, this, msg);
        String errorStr = null;
        // Only return codes 1 and 2 produce an error message to H5. Any other value counts as a
        // started download, reported later through the callbacks.
        if (ret == 1)
            errorStr = "正在下载";
        else if (ret == 2)
            errorStr = "添加下载任务出错！";

        if (errorStr != null) {
            Map<String,String> message = new HashMap<>();
            message.put("type", "h5");
            message.put("message", errorStr);
            BRIDEREL_MessageProcess.PostMessageToH5(BRIDEREL_Message.JSONStringFromValue("update", "error", message, msg.context, true));
        }
        // Reports the message as consumed in every case, even when adding the task failed.
        return true;
    }


    /**
     * @param msg 在json.msgStruct.text中有一个字段“url”或file指示下安装的apk
     */
    public boolean install(briderel_message msg) {
        // Here "url" is read as a local file path, not a download address. A non-empty "file"
        // argument, as added by onFileDownloadFinish, overrides it.
        String apkPath = BRIDEREL_Message.argValueFromMessage(msg, "url");

        String file = BRIDEREL_Message.argValueFromMessage(msg, "file");
        if (file != null && file.length() > 0)
            apkPath = file;

        Log2.d(Log2.tag, "update-install:" + apkPath);
        File apkFile = new File(apkPath);
        // A missing file is reported to H5 as an error instead of launching the installer, and the
        // method still returns true.
        if (!apkFile.exists()) {
            Map<String,String> errorMessage = new HashMap<>();
            errorMessage.put("type", "h5");
            errorMessage.put("message", "文件不存在：" + apkPath);
            BRIDEREL_MessageProcess.PostMessageToH5(BRIDEREL_Message.JSONStringFromValue("update", "error", errorMessage, msg.context, true));
            return true;
        }
        installApk(m_context, apkFile);

        return true;
    }


    /***
     *  获取APk的下载目录
     */
    static public String get_localAPK_dir() {
        // Resolves to <home tmp>/update and creates the directory on every call, so callers can
        // write into it without checking first.
        String path = FileUtilities.PathConcat(Application_hnszjc.getHelper().getHome_tmp(), "update");
        FileUtilities.Dir_CreateFromDirName(path);
        Log2.d(Log2.tag, "Dir_CreateFromDirName:" + path);
        File file = new File(path);
        if (file.isDirectory())
            Log2.d(Log2.tag, path + " is dir");

        return path;
    }

    static public String get_localAPK_path_indexPath() {
        return FileUtilities.PathConcat(get_localAPK_dir(), "update.idx");
    }

    /**
     * Returns whatever download() last wrote to the index, which may name a file that is still
     * downloading or was never completed.
     */
    static public String get_loacalAPK_path() {
        return FileUtilities.readString(get_localAPK_path_indexPath());
    }

    /***
     * 获取APk的文件路径
     * @param url
     */
    private static String get_loacalAPK_path(String url) {
        String lc_url = url.toLowerCase();
        int lastpos = lc_url.lastIndexOf(".apk");
        //在url中查找...xxx.apk 这一段，并以此给定APK的文件名
        if (lastpos > 0) {
            int lastPos2 = lc_url.lastIndexOf('/', lastpos);
            if (lastPos2 > 0) {
                return FileUtilities.PathConcat(get_localAPK_dir(), url.substring(lastPos2 + 1, lastpos + 4));
            }
        }

        //如果无法确定上述路径，就用默认路径
        return FileUtilities.PathConcat(get_localAPK_dir(), "setup.apk");
    }

    /**
     * 安装应用程序
     *
     * @param context
     * @param file
     */
    public void installApk(Context context, File file) {
        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_VIEW);

        // A missing file makes this a silent no-op.
        if (file.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri = FileProvider.getUriForFile(m_context, Application_hnszjc.getHelper().getApplicationID() + ".provider", file);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setDataAndType(Uri.parse("file://" + file.getPath()), "application/vnd.android.package-archive");
            }
            // The stored activity launches the installer with NEW_TASK set.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            m_context.startActivity(intent);
        }
    }
    //接口==FileDownloadInterface的实现
    //=======================================
    @Override
    public boolean OnIsStopRequired(FileDownloadTask task) {
        // This listener never asks the manager to stop a task.
        return false;
    }

    @Override
    public void onFileDownloadConnecting(FileDownloadTask task) {

    }

    @Override
    public void onFileDownloadDownloading(FileDownloadTask task) {
        // Casts the callback data back to the request message that download() gave AddTask. total
        // and transferred carry the file and downloaded sizes, e.g. 1048576 and 524288 mean half
        // done.
        briderel_message msg = (briderel_message)task.m_callbackPara;
        FileDownloadTask.TaskStatus status = task.GetTaskStatus();
        Map<String,String> message = new HashMap<>();
        message.put("type", "h5");
        message.put("total", "" + status.m_sizeFile);
        message.put("transferred", "" +  status.m_sizeDownloaded);
        BRIDEREL_MessageProcess.PostMessageToH5(BRIDEREL_Message.JSONStringFromValue("update", "progress", message, msg.context, true));
    }

    @Override
    public void onFileDownloadFinish(FileDownloadTask task) {
        // Reuses the original request message rather than building a new one, so H5 gets its own
        // request back with file, total and transferred added. The file value can be fed straight
        // to install().
        briderel_message msg = (briderel_message)task.m_callbackPara;
        FileDownloadTask.TaskStatus status = task.GetTaskStatus();

        msg.args.put("file", task.m_filePath);  //在url中放一个参数file，并将下载文件赋值到此参数中
        msg.args.put("total", "" + status.m_sizeFile);
        msg.args.put("transferred", "" +  status.m_sizeDownloaded);
        BRIDEREL_MessageProcess.PostMessageToH5(msg);
    }

    @Override
    public void onFileDownloadStoped(FileDownloadTask task) {
        briderel_message msg = (briderel_message)task.m_callbackPara;
        // A stop is reported as an "update"/"error" message with a fixed text, in the same shape
        // as onFileDownloadError.
        Map<String,String> message = new HashMap<>();
        message.put("type", "h5");
        message.put("message", "下载被终止");
        BRIDEREL_MessageProcess.PostMessageToH5(BRIDEREL_Message.JSONStringFromValue("update", "error", message, msg.context, true));
    }

    @Override
    public void onFileDownloadTip(FileDownloadTask task, String tip, int level) {

    }

    @Override
    public void onFileDownloadError(FileDownloadTask task) {
        briderel_message msg = (briderel_message)task.m_callbackPara;
        Map<String,String> message = new HashMap<>();
        message.put("type", "h5");
        // Forwards the manager's last error text as the message body.
        message.put("message", task.m_lastError);
        BRIDEREL_MessageProcess.PostMessageToH5(BRIDEREL_Message.JSONStringFromValue("update", "error", message, msg.context, true));
    }
    //接口==FileDownloadInterface的实现
    //=======================================

}
