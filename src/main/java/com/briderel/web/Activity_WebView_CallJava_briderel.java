/*
 * JavaScript bridge object that the web page calls by method name: each @JavascriptInterface
 * method forwards the page's request to the activity, the app helper's system parameters or the
 * ext delegate built in the constructor. These calls arrive on a WebView background thread rather
 * than the UI thread, which is why saveBlobData posts its Toast through runOnUiThread.
 * SetGlobalPara and GetGlobalPara read and write the helper's shared string parameters. Setting
 * the upgrade URL also queues an upgrade check on the activity handler.
 */
package com.briderel.web;

import android.os.Environment;
import android.os.Message;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.briderel.app.Application_helper;
import com.briderel.app.Application_hnszjc;
import com.evrivex.util.Log2;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Date;

public class Activity_WebView_CallJava_briderel
{
    Activity_WebView context;

    Activity_WebView_CallJava_briderel_ext activity_WebView_CallJava_briderel_ext;

    public Activity_WebView_CallJava_briderel(Activity_WebView context)
    {
        this.context = context;
        // The delegate shares the same activity, so AppInterface calls reach the same context as
        // the rest of this bridge.
        activity_WebView_CallJava_briderel_ext = new Activity_WebView_CallJava_briderel_ext(context);
    }

    
    // H5调用方法0: postMessage
    @JavascriptInterface
    public void postMessage(String message)
    {
    	// Goes to a static processor on Activity_WebView, not through this instance's context
    	// field.
    	Activity_WebView.BRIDEREL_postMessage_process(message);
    }

    
    // H5调用方法1: 保存文件
    @JavascriptInterface
    public void saveBlobData(String dataUrl) {
        // the page hands the blob as a data URL (Activity_WebView.downloadFromBlobUrl)
        byte[] data = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
        // The name is built from the device-locale date-time format, so it can contain spaces,
        // commas and colons. Two saves in the same second produce the same name, and the later one
        // overwrites the earlier because the stream is opened with append false.
        String date = DateFormat.getDateTimeInstance().format(new Date());
        String fileName = "Test_" + date + ".dat";
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String path = downloadDir + "/" + fileName;
        final boolean saved = saveDownloadedToPath(data, new File(path));
        // The Toast must be shown on the UI thread because bridge calls run on a WebView worker
        // thread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, (saved ? "保存到:" : "保存失败:") + path, Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Overwrites the target with the whole array and closes the stream in finally even if write
     * fails. Any exception, such as a missing Downloads directory or no permission, is printed and
     * reported as false instead of reaching the page.
     */
    private boolean saveDownloadedToPath(byte[] data, File filePath) {
        try {
            FileOutputStream fos = new FileOutputStream(filePath, false);
            try {
                fos.write(data);
                fos.flush();
            } finally {
                fos.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    

    
	// H5调用方法2:toast
    @JavascriptInterface
    public void toast(String text) {
        // The one-argument form passes true as the duration flag.
        Activity_WebView.sInstance.Toast(text, true);
    }
    // H5调用方法2:toast
    @JavascriptInterface
    public void toast(String text, boolean duration) {
        Activity_WebView.sInstance.Toast(text, duration);
    }
    
	// H5调用方法3-退出软件
    @JavascriptInterface
    public void exit()
    {
		Application_hnszjc.exitAPP();
    }

    
	// H5调用方法4-设置全局参数
    @JavascriptInterface
	public void SetGlobalPara(String para, String val)
    {
		Log2.v(Application_helper.m_taguzuz,  "JS-call:SetGlobalPara:" + para + "=" +  val);
		// Logged before and after the store, so a missing second log line shows the setter threw.
		Application_hnszjc.getHelper().setString_SystemPara(para, val);
		Log2.v(Application_helper.m_taguzuz,  "JS-ret:SetGlobalPara:" + para + "=" +  val);
		// 设置升级地址后检查升级
		if (para.equals("_CONFIG_EF_UpgradeURL"))
		{
			Upgrade_check();
		}
    }

    /**
     * Hands the check to the activity handler as a message, so it runs on the handler's thread. If
     * building or sending the message throws, for example because sInstance or its handler is
     * null, a Toast is shown instead.
     */
    private void Upgrade_check()
    {
		try
		{
			Message message = new Message();
			message.what = Application_helper.msg_briderel_app_upgrade_check;
			Activity_WebView.sInstance.mHandler.sendMessage(message);
		}
		catch (Exception e)
		{
			Toast.makeText(Activity_WebView.sInstance, "消息格式有误", Toast.LENGTH_LONG).show();
		}
    }

	// H5调用方法5-获取全局参数
    @JavascriptInterface
	public String GetGlobalPara(String para)
    {
    	String server = Application_hnszjc.getHelper().GetServer_App();
    	// When the app server is null or empty, the server list is refreshed before the parameter
    	// is read.
    	if (server == null || server.length() == 0)
    	{
    		Application_hnszjc.getHelper().UpdateServerlist();
    	}
    	
		Log2.v(Application_helper.m_taguzuz,  "JS-call: GetGlobalPara:" + para);
        String ret = Application_hnszjc.getHelper().getString_SystemPara(para);
		Log2.v(Application_helper.m_taguzuz,  "JS-ret: GetGlobalPara:" + para + "=" +  ret);
        return ret;
    }
    // H5调用方法6-SystemPara
    @JavascriptInterface
	public String SystemPara(String para)
    {
    	// Alias kept so pages may call either name; it behaves exactly like GetGlobalPara,
    	// server-list refresh included.
    	return GetGlobalPara(para);
    }

	// H5调用方法7-AppInterface
    @JavascriptInterface
    public String AppInterface(String str_action)
    {
    	return activity_WebView_CallJava_briderel_ext.AppInterface(str_action);
    }
}
