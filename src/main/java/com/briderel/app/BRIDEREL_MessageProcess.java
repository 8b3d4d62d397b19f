/*
 * Receives JSON request strings from the web page, runs the requested native action and answers
 * the page with a JSON reply. MessageProcess parses the string into a briderel_message and
 * branches first on its scene and then on its "action" argument. Each branch either answers inline
 * by filling in strStatus, strError, args or args_jsonarray_map, or hands the message to a helper.
 * A true result from that helper clears bPostMSG so MessageProcess sends no reply of its own;
 * otherwise the message is posted back through PostMessageToH5. Helpers are created on first use
 * and kept in fields, and activity results are routed back to them by request_process, so a helper
 * must already exist when its request code returns. The upload and download task managers and the
 * ViewManager of embedded players are shared by all calls.
 */
package com.briderel.app;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import com.bumptech.glide.Glide;
import cn.jzvd.JZUtils;
import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.briderel.R;
import com.briderel.avatar.TestpaperAvatar_Helper;
import com.briderel.player.JZVideo.ActivityPlayer;
import com.briderel.player.JZVideo.MyJzvdStd;
import com.briderel.qrcode.H5QRCode_Helper;
import com.briderel.qrcode.TestpaperQRCode_Helper;
import com.briderel.takePicture.TestpaperTakePicture_Helper;
import com.briderel.testpaper.TestpaperScan_Helper;
import com.briderel.update.TestpaperUpdate_Helper;
import com.briderel.web.Activity_WebView;
import com.briderel.web.NavigationBarUtil;
import com.briderel.web.ShareDataToApp;
import com.briderel.web.utils.StatusBarUtil;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebIconDatabase;
import com.tencent.smtt.sdk.WebViewDatabase;
import com.evrivex.FileDownload.FileDownloadTaskManager;
import com.evrivex.FileUpload.FileUploadTaskManager;
import com.evrivex.avatar.Avatar_Helper;
import com.evrivex.qrcode.QRCode_Helper;
import com.evrivex.takePicture.TakePicture_Helper;
import com.evrivex.util.AppUtils;
import com.evrivex.util.FileUtilities;
import com.evrivex.util.Log2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BRIDEREL_MessageProcess {
	/**
	 * Error text that requreStoragePermission writes into strError when storage access is not yet
	 * granted.
	 */
	public static String strExternalStorageError="无外部存储使用权限";

	/**
	 * Created on first use, either by BRIDEREL_system_download or by the "list" action of the
	 * download scene, and shares m_FileDownloadTaskManager with the other download users.
	 */
	public BRIDEREL_System_Helper briderel_system_Helper;
	public Avatar_Helper avatarHelper = null;
	/**
	 * Created by takePicture on first use; request_process sends REQUEST_CODE_TAKE_PICTURE results
	 * back to this same instance.
	 */
	public TakePicture_Helper takePictureHelper = null;
	public QRCode_Helper qrcodeHelper = null;
	/**
	 * One instance serves every testpaper scan action, so whatever it holds between calls carries
	 * over from one request to the next. It is built with m_FileUploadTaskManager so queued
	 * uploads run on the shared manager.
	 */
	public TestpaperScan_Helper testpaperScan_Helper = null;
	public TestpaperQRCode_Helper testpaperQRCode_Helper = null;
	public TestpaperAvatar_Helper testpaperAvatar_Helper = null;
	public TestpaperTakePicture_Helper testpaperTakePicture_Helper = null;
	public TestpaperUpdate_Helper testpaperUpdate_Helper = null;
	public H5QRCode_Helper H5QRCode_Helper = null;
	/**
	 * Hosting activity. It supplies the web view operations, the permission and install helpers
	 * and the handler that replies are posted through.
	 */
	Activity_WebView context = null;
	/**
	 * Keeps the embedded video players added over the web view, keyed by the id sent from the
	 * page.
	 */
	ViewManager mViewManager = new ViewManager();
	/**
	 * Shared upload queue. The scan helper adds work to it and testpaper_scanUpload starts it.
	 */
	public FileUploadTaskManager m_FileUploadTaskManager = new FileUploadTaskManager();
	/**
	 * Shared download queue used by the update helper, the system helper and
	 * briderel_MessageProcess_ext.
	 */
	public FileDownloadTaskManager m_FileDownloadTaskManager = new FileDownloadTaskManager();




	/**
	 * Handles the textbook scene and ebook broadcasts. It is built once in the constructor with
	 * the same download manager.
	 */
	BRIDEREL_MessageProcess_ext briderel_MessageProcess_ext;
	/**
	 * The activity is kept for the lifetime of this object and is given to every helper created
	 * later.
	 */
	public BRIDEREL_MessageProcess(Activity_WebView context) {
		this.context=context;
		briderel_MessageProcess_ext =new BRIDEREL_MessageProcess_ext(m_FileDownloadTaskManager,context);
	}
	/**
	 * Returns true at once when the storage permission group is held. Otherwise it asks the
	 * activity's handler to request permissions, marks the message ERR with
	 * strExternalStorageError and returns false without waiting for the user. The caller then
	 * posts that error reply, and the page has to resend the request after the user grants access.
	 */
	public boolean requreStoragePermission(BRIDEREL_Message.briderel_message briderel_msg_request){
			// 1. 先判断权限
		if(XXPermissions.isHasPermission(context, Permission.Group.STORAGE)){
			return true;
		}
		// 1.1 先请求
		context.m_handleMessage.getPermissions();

		// 2. 放弃
		briderel_msg_request.strStatus = "ERR";
		briderel_msg_request.strError = strExternalStorageError;

		return false;
	}
	/**
	 * Each testpaper_* method checks storage access and then creates the scan helper if it is
	 * missing. A false return leaves bPostMSG set in MessageProcess, so the message, possibly
	 * marked ERR, is posted back.
	 */
	public boolean testpaper_scanStart(BRIDEREL_Message.briderel_message briderel_msg_request) {
		if(!requreStoragePermission(briderel_msg_request)){
			return false;
		}
		if (testpaperScan_Helper == null) {
			testpaperScan_Helper = new TestpaperScan_Helper(context,m_FileUploadTaskManager);
		}
		return testpaperScan_Helper.takePicture(briderel_msg_request);
	}
	public boolean testpaper_scanFiles(BRIDEREL_Message.briderel_message briderel_msg_request) {
		if(!requreStoragePermission(briderel_msg_request)){
			return false;
		}
		if (testpaperScan_Helper == null) {
			testpaperScan_Helper = new TestpaperScan_Helper(context,m_FileUploadTaskManager);
		}
		return testpaperScan_Helper.testpaper_scanFiles(briderel_msg_request);
	}
	public boolean testpaper_scanFile(BRIDEREL_Message.briderel_message briderel_msg_request) {
		if(!requreStoragePermission(briderel_msg_request)){
			return false;
		}
		if (testpaperScan_Helper == null) {
			testpaperScan_Helper = new TestpaperScan_Helper(context,m_FileUploadTaskManager);
		}
		return testpaperScan_Helper.testpaper_scanFile(briderel_msg_request);
	}
	public boolean testpaper_scanDel(BRIDEREL_Message.briderel_message briderel_msg_request) {
		if(!requreStoragePermission(briderel_msg_request)){
			return false;
		}
		if (testpaperScan_Helper == null) {
			testpaperScan_Helper = new TestpaperScan_Helper(context,m_FileUploadTaskManager);
		}
		return testpaperScan_Helper.testpaper_scanDel(briderel_msg_request);
	}
	public boolean testpaper_scanDelAll(BRIDEREL_Message.briderel_message briderel_msg_request) {
		if(!requreStoragePermission(briderel_msg_request)){
			return false;
		}
		if (testpaperScan_Helper == null) {
			testpaperScan_Helper = new TestpaperScan_Helper(context,m_FileUploadTaskManager);
		}
		return testpaperScan_Helper.testpaper_scanDelAll(briderel_msg_request);
	}

	/**
	 * The helper's own result is ignored. Upload work is queued and then the shared manager is
	 * started, and the method always returns true, so MessageProcess never sends a direct reply
	 * for scanUpload.
	 */
	public boolean testpaper_scanUpload(BRIDEREL_Message.briderel_message briderel_msg_request) {
		if(!requreStoragePermission(briderel_msg_request)){
			return false;
		}
		if (testpaperScan_Helper == null) {
			testpaperScan_Helper = new TestpaperScan_Helper(context,m_FileUploadTaskManager);
		}
		testpaperScan_Helper.testpaper_scanUpload(briderel_msg_request);
		// Starting the manager comes after testpaper_scanUpload so the work it queued is already
		// there when the manager runs.
		m_FileUploadTaskManager.Start();
		return true;
	}
	public boolean testpaper_scanQr(BRIDEREL_Message.briderel_message briderel_msg_request) {
		if(!requreStoragePermission(briderel_msg_request)){
			return false;
		}
		if (testpaperScan_Helper == null) {
			testpaperScan_Helper = new TestpaperScan_Helper(context,m_FileUploadTaskManager);
		}
		return testpaperScan_Helper.testpaper_scanQr(briderel_msg_request);
	}
	/**
	 * No storage check is done here; the result comes back through request_process under
	 * REQUEST_CODE_H5QRCODE.
	 */
	public boolean H5QRCode_start(BRIDEREL_Message.briderel_message briderel_msg_request) {
		if (H5QRCode_Helper == null) {
			H5QRCode_Helper = new H5QRCode_Helper(context);
		}
		return H5QRCode_Helper.takeQRCode(briderel_msg_request);
	}

	/**
	 * Like H5QRCode_start, there is no storage check; results arrive under
	 * REQUEST_CODE_TESTPAPER_QRCODE.
	 */
	public boolean testpaperQRCode_start(BRIDEREL_Message.briderel_message briderel_msg_request) {
		if (testpaperQRCode_Helper == null) {
			testpaperQRCode_Helper = new TestpaperQRCode_Helper(context);
		}
		return testpaperQRCode_Helper.takeQRCode(briderel_msg_request);
	}
	/**
	 * The avatar, take-picture and update starters all check storage access, so a request that
	 * already passed the same check in MessageProcess is checked twice.
	 */
	public boolean testpaperAvatar_start(BRIDEREL_Message.briderel_message briderel_msg_request) {
		if(!requreStoragePermission(briderel_msg_request)){
			return false;
		}
		if (testpaperAvatar_Helper == null) {
			testpaperAvatar_Helper = new TestpaperAvatar_Helper(context);
		}
		return testpaperAvatar_Helper.start(briderel_msg_request);
	}
	public boolean testpaperTakepicture_start(BRIDEREL_Message.briderel_message briderel_msg_request) {
		if(!requreStoragePermission(briderel_msg_request)){
			return false;
		}
		if (testpaperTakePicture_Helper == null) {
			testpaperTakePicture_Helper = new TestpaperTakePicture_Helper(context);
		}
		return testpaperTakePicture_Helper.start(briderel_msg_request);
	}
	/**
	 * download and install share one TestpaperUpdate_Helper, built with the shared download
	 * manager on whichever call comes first.
	 */
	public boolean testpaperUpdate_download(BRIDEREL_Message.briderel_message briderel_msg_request) {
		if(!requreStoragePermission(briderel_msg_request)){
			return false;
		}
		if (testpaperUpdate_Helper == null) {
			testpaperUpdate_Helper = new TestpaperUpdate_Helper(context,m_FileDownloadTaskManager);
		}
		return testpaperUpdate_Helper.download(briderel_msg_request);
	}

	public boolean testpaperUpdate_install(BRIDEREL_Message.briderel_message briderel_msg_request) {
		if(!requreStoragePermission(briderel_msg_request)){
			return false;
		}
		if (testpaperUpdate_Helper == null) {
			testpaperUpdate_Helper = new TestpaperUpdate_Helper(context,m_FileDownloadTaskManager);
		}
		return testpaperUpdate_Helper.install(briderel_msg_request);
	}
	/**
	 * Used by both the system scene and the download scene; it shares m_FileDownloadTaskManager
	 * through the helper.
	 */
	public boolean BRIDEREL_system_download(BRIDEREL_Message.briderel_message briderel_msg_request) {
		if(!requreStoragePermission(briderel_msg_request)){
			return false;
		}
		if (briderel_system_Helper == null) {
			briderel_system_Helper = new BRIDEREL_System_Helper(context,m_FileDownloadTaskManager);
		}
		return briderel_system_Helper.download(briderel_msg_request);
	}





	/**
	 * Forwards a broadcast action name to briderel_MessageProcess_ext unchanged.
	 */
	public void BRIDEREL_ebook_BroadcastReceiver(String actionName){
		briderel_MessageProcess_ext.BRIDEREL_ebook_BroadcastReceiver(actionName);
	}
	/**
	 * MessageProcess inverts this result into bPostMSG for the textbook scene.
	 */
	public boolean BRIDEREL_ebook(BRIDEREL_Message.briderel_message briderel_msg_request) {
		return briderel_MessageProcess_ext.BRIDEREL_ebook(briderel_msg_request);
	}



	/**
	 * Native QR scan that takes no message. Its result is returned from request_process under
	 * REQUEST_CODE_QRCODE and posted as a string.
	 */
	public void scanQRCode() {
		if (qrcodeHelper == null) {
			qrcodeHelper = new QRCode_Helper(context);
		}
		qrcodeHelper.takeQRCode();
	}

	/**
	 * The action string is passed through to TakePicture_Helper; the result comes back through
	 * request_process.
	 */
	public void takePicture(String strActon) {
		if (takePictureHelper == null) {
			takePictureHelper = new TakePicture_Helper(context);
		}
		takePictureHelper.takePicture(strActon);
	}

	/**
	 * Returns the error JSON only when msg cannot be parsed, and null in every other case; in both
	 * cases the reply is sent to the page by posting, not by the return value. The scene and
	 * action values are compared exactly, so a different case falls through to the "未实现的方法" error.
	 */
	public String MessageProcess(Activity_WebView mainActivity, String msg) {
		BRIDEREL_Message.briderel_message briderel_msg_request = BRIDEREL_Message.JSONTStringToMessage(msg);
		if (briderel_msg_request == null) {
			// The raw msg is carried into the error JSON so the page can tell which request
			// failed.
			String strErrorJson = BRIDEREL_Message.JSONStringFromError("错误的msg格式", msg);
			PostMessageToH5(strErrorJson);
			return strErrorJson;
		}
		// Stays true unless a branch hands the reply to a helper, a callback or a fire-and-forget
		// action.
		boolean bPostMSG = true;
		if (briderel_msg_request.scene.equals("system")) {
			String action = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "action");
			if (action.equals("clearcache")) {
				// false clears only the cache; "clearcacheAndDiskFile" passes true to
				// webview_clearCache.
				context.webview_clearCache(false);
			} else if (action.equals("clearcacheAndDiskFile")) {
				context.webview_clearCache(true);
			} else if (action.equals("clearHistory")) {
				context.webview_clearHistory();
			} else if (action.equals("clearFormData")) {
				context.webview_clearFormData();
			}else if (action.equals("clearCacheDir")) {
				// The cache directory is deleted and then created again so later writes find it
				// present.
				FileUtilities.Dir_del(context.getCacheDir());
				FileUtilities.Dir_Create(context.getCacheDir().getPath());
			}
			else if (action.equals("clearDatabase")) {
				context.deleteDatabase("WebView.db");
				context.deleteDatabase("WebViewCache.db");

				WebViewDatabase.getInstance(context)
						.clearHttpAuthUsernamePassword();

				WebViewDatabase.getInstance(context).clearFormData();

				WebIconDatabase.getInstance().removeAllIcons();

			}
			else if (action.equals("avatar")) {
				// On success the avatar helper owns the reply. If permission is missing, the
				// message already holds the ERR status and is posted at the end.
				if (requreStoragePermission(briderel_msg_request)) {
					boolean success = testpaperAvatar_start(briderel_msg_request);
					if (success) {
						bPostMSG = false;
					}
				}
			} else if (action.equals("loadURL")) {
				String url = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "url");
				context.webview_loadurl(url);
			}
			else if (action.equals("loadfinish")) {
				String url = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "url");
				{
					// Sends a "loadFinish" broadcast so receivers registered in the app can react
					// once the page reports it has finished loading.
					Intent intent = new Intent("loadFinish");
					context.sendBroadcast(intent);
				}
			}
			else if (action.equals("download")) {
				if (requreStoragePermission(briderel_msg_request)) {
					boolean success = BRIDEREL_system_download(briderel_msg_request);
					if (success) {
						bPostMSG = false;
					}
				}
			}else if (action.equals("delete")) {
				if (requreStoragePermission(briderel_msg_request)) {
					String strFile = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "file");
					// The outcome of the delete is only logged. The reply keeps its existing
					// status whether or not the file existed.
					File file = new File(strFile);
					if (file.exists()) {
						file.delete();
						Log2.d(Log2.tag,"system delete ok:"+strFile);
					} else {
						Log2.d(Log2.tag,"system delete error,file not exists:"+strFile);
					}
				}
			}


			else if (action.equals("openURL")) {
				String url = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "url");
				Uri content_url = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, content_url);
				// With no activity to handle the URL, the exception text becomes strError and the
				// reply reports ERR.
				try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					briderel_msg_request.strStatus = "ERR";
					briderel_msg_request.strError = e.toString();
				}
			}


			else if (action.equals("PKGInfo")) {
				String name = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "name");
				boolean installed =false;
				String versionname="";
				int versioncode=0;
				try {
					PackageManager packageManager =context.getPackageManager();
					// A NameNotFoundException from either lookup jumps to the catch block, leaving
					// installed false and the version fields at their defaults.
					packageManager.getPackageInfo(name, PackageManager.GET_ACTIVITIES);
					PackageInfo packageInfo=packageManager.getPackageInfo(name,0);
					installed = true;
					versionname = packageInfo.versionName;
					versioncode = packageInfo.versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					installed = false;
				}
				{
					// installed is written as "1" or "0". For example, an absent package gives
					// installed "0" and neither version key.
					String strInstalled="0";
					if(installed){
						strInstalled="1";
					}
					briderel_msg_request.args.put("installed", strInstalled);
				}
				if(installed){
					briderel_msg_request.args.put("versionname", versionname);
					// The int version code is turned into a string because args holds string
					// values.
					briderel_msg_request.args.put("versioncode", ""+versioncode);
				}

			} else if (action.equals("PKGInstall")) {
				if (requreStoragePermission(briderel_msg_request)) {
					String strAPK = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "path");
					// A missing APK is shown to the user as a toast and also reported in the
					// reply.
					if(!FileUtilities.isExist(strAPK)){
						Toast.makeText(context,"APK文件不存在",Toast.LENGTH_LONG).show();
						briderel_msg_request.strStatus = "ERR";
						briderel_msg_request.strError = "APK文件不存在"	;
					}else{
						// The install request code and the message go to the activity's
						// install-permission check. Only when it returns true does installApk run
						// right away.
						boolean allow=context.getPermissions_installpackages(Application_helper.msg_what_install_external_permission_action_PKGInstall,briderel_msg_request);
						if(!allow){
							briderel_msg_request.strStatus = "ERR";
							briderel_msg_request.strError = "无法获取安装外部App的权限"	;
						}else{
							context.m_handleMessage.installApk(new File(strAPK));
						}
					}

				}
			}else if (action.equals("style")) {
				// The navigation bar and status bar are styled in separate try blocks, so bad JSON
				// or a bad color in one leaves that bar unchanged without affecting the other. The
				// reply is still OK with no error. Example: navigationBar
				// '{"backgroundColor":"#336699"}' sets that color.
				try {
					String key = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "navigationBar");
					JSONObject JSONObj= new JSONObject(key);
					String backgroundColor = JSONObj.getString("backgroundColor");
					NavigationBarUtil.setColor(context,Color.parseColor(backgroundColor));
				}catch (Exception E){
				}
				try {
					String key = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "statusBar");
					JSONObject JSONObj= new JSONObject(key);
					String backgroundColor = JSONObj.getString("backgroundColor");
					String color = JSONObj.getString("color");
					// The third argument is true for any color text except exactly "#ffffff". For
					// example, "#FFFFFF" or "#000000" both pass true.
					StatusBarUtil.setColor (context, Color.parseColor(backgroundColor),!"#ffffff".equals(color));
				}catch (Exception E){
				}

			} else if (action.equals("share")) {
				String title = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "title");
				String subject = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "subject");
				String type = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "type");
				String data = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "data");
				String applist = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "applist");

				// Only the packageName of each applist entry is kept, as a key with a null value.
				// If parsing fails or the list is empty, null is passed to sendToOtherApp instead
				// of an empty map.
				Map<String, Object> mapApplist = new HashMap<String, Object>();
				try{
					JSONArray JSONArrApplist = new JSONArray(applist);
					for(int i = 0; i< JSONArrApplist.length();i++) {
						String name = JSONArrApplist.getJSONObject(i).getString("packageName");
						mapApplist.put(name, null);
					}
				}catch (Exception E){
				}
				if(mapApplist.size()==0){
					mapApplist=null;
				}
				ShareDataToApp.sendToOtherApp(context,type,subject,title,data,mapApplist);
			}else if(action.equals("shareApps")){
				String MIMEType = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "MIMEType");
				String filePath = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "filePath");
				// A MIMEType that is null or shorter than two characters is replaced by the type
				// guessed from filePath.
				if(MIMEType==null||MIMEType.length()<2){
					MIMEType=ShareDataToApp.getMimeType(filePath);
				}
				// Array results go in args_jsonarray_map rather than args, which holds only
				// strings.
				briderel_msg_request.args_jsonarray_map = new HashMap<String, JSONArray>();
				JSONArray JSONApps = ShareDataToApp.getShareAppsJSON(context,MIMEType);
				briderel_msg_request.args_jsonarray_map.put("apps", JSONApps);
			}else if (action.equals("getAndroidAppIcon")) {
				String packageName = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "packageName");
				// The icon is returned as a base64 string in "data"; a null result turns the reply
				// into a fail.
				String iconbase64 = ShareDataToApp.getIconByPackageName(context,packageName);
				if(iconbase64!=null){
					briderel_msg_request.args.put("data", iconbase64);
				}else{
					String result="未实现的action";
					briderel_msg_request.args.put("status", "fail");
					briderel_msg_request.args.put("result", result);
					briderel_msg_request.strStatus="fail";
					briderel_msg_request.strError=result;
				}
			}else if(action.equals("badgeCount")){
				String strData = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "value");
				// Counts above 99 are capped at 99, so 150 shows 99. The MIUI call runs in
				// addition to ShortcutBadger, and 0 or a negative count removes the badge.
				int iValue = Integer.parseInt(strData);
				if(iValue>99){
					iValue=99;
				}
				if(AppUtils.isMIUI()) {
					AppUtils.setBadgeOfMIUI(context, iValue,
							AppUtils.getDrawableResourceId(context, "icon_logo.png"));
				}
				if (iValue > 0) {
					ShortcutBadger.applyCount(context, iValue);
				} else {
					ShortcutBadger.removeCount(context);
				}
			}else if (action.equals("setSharedPreferences")) {
				String key = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "key");
				String value = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "value");
				// Storing the key "badgeCount" also updates the badge with the same cap and
				// removal rules before the value is saved like any other key.
				if(key.equals("badgeCount")){
					int iValue = Integer.parseInt(value);
					if(iValue>99){
						iValue=99;
					}
					if(AppUtils.isMIUI()) {
						AppUtils.setBadgeOfMIUI(context, iValue,
								AppUtils.getDrawableResourceId(context, "icon_logo.png"));
					}
					if (iValue > 0) {
						ShortcutBadger.applyCount(context, iValue);
					} else {
						ShortcutBadger.removeCount(context);
					}
				}
				boolean success=Application_helper.setProfileString(context,key,value);
				if(!success){
					String result="写入错误";
					briderel_msg_request.args.put("status", "fail");
					briderel_msg_request.args.put("result", result);
					briderel_msg_request.strStatus="fail";
					briderel_msg_request.strError=result;
				}else{
					briderel_msg_request.args.put("status", "success");
				}
			}else if (action.equals("getSharedPreferences")) {
				String key = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "key");
				// "\r\n" is the default returned for a missing key, so a stored value equal to
				// "\r\n" is also reported as "no found".
				String value=Application_helper.getProfileString(context,key,"\r\n");
				if(value.equals("\r\n")){
					String result="no found";
					briderel_msg_request.args.put("status", "fail");
					briderel_msg_request.args.put("result", result);
					briderel_msg_request.strStatus="fail";
					briderel_msg_request.strError=result;
				}else{
					briderel_msg_request.args.put("value", value);
				}
			}else if (action.equals("page-ready-starting")) {
				// The page-ready flags are stored as "1" and no reply is sent.
				Application_helper.setProfileString(context,"page-ready-starting","1");
				bPostMSG = false;
			}else if (action.equals("page-ready-app")) {
				Application_helper.setProfileString(context,"page-ready-app","1");
				bPostMSG = false;
			} else if (action.equals("permission")) {
				// type is a comma-separated list of permission names. When all are already held,
				// the reply is posted at once with event "success".
				String type = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "type");
				String[] strPermissions=type.split(",");
				if(!XXPermissions.isHasPermission(context,strPermissions)){
					// the result is posted back to H5 from the permission callback
					XXPermissions.with(context).permission(strPermissions).request(new OnPermission() {
						@Override
						public void hasPermission(List<String> granted, boolean isAll) {
							// isAll is false when only part of the list was granted, and the reply
							// reports "deny".
							if (isAll) {
								briderel_msg_request.args.put("event", "success");
								briderel_msg_request.strStatus = "OK";
							} else {
								briderel_msg_request.args.put("event", "error");
								briderel_msg_request.args.put("message", "deny");
								briderel_msg_request.strStatus = "ERR";
								briderel_msg_request.strError = "deny";
							}
							BRIDEREL_MessageProcess.PostMessageToH5(briderel_msg_request);
						}

						@Override
						public void noPermission(List<String> denied, boolean quick) {
							// quick true is reported as "denyAlways" and any other denial as
							// "deny". Each path posts the same captured message object.
							if (quick) {
								briderel_msg_request.args.put("event", "error");
								briderel_msg_request.args.put("message", "denyAlways");
								briderel_msg_request.strStatus = "ERR";
								briderel_msg_request.strError = "denyAlways";
								BRIDEREL_MessageProcess.PostMessageToH5(briderel_msg_request);
							} else {
								briderel_msg_request.args.put("event", "error");
								briderel_msg_request.args.put("message", "deny");
								briderel_msg_request.strStatus = "ERR";
								briderel_msg_request.strError = "deny";
								BRIDEREL_MessageProcess.PostMessageToH5(briderel_msg_request);
							}
						}
					});
					// The permission callbacks post the reply later, so no reply is sent here.
					bPostMSG = false;
				}else {
					briderel_msg_request.args.put("event","success");
					briderel_msg_request.strStatus="OK";
				}

			} else if (action.equals("fileReader")) {
				if (requreStoragePermission(briderel_msg_request)) {
					String filePath=BRIDEREL_Message.argValueFromMessage(briderel_msg_request,"filePath");
					HashMap<String,String> extraParams=BRIDEREL_Message.argSubValueMapFromMessage(briderel_msg_request,"extraParams");
					if(extraParams==null){
						extraParams=new HashMap<String,String>();
					}

					// tbssdk 44286 has no openFileReader and its canOpenFile throws without TbsReaderView:
					// open the file as its reader does without the X5 core
					Intent viewIntent = new Intent(Intent.ACTION_VIEW);
					// The file is shared through a content URI with read permission, and a chooser
					// lets the user pick the viewer app.
					viewIntent.setDataAndType(com.evrivex.util.FileProvider7.getUriForFile(context, filePath), ShareDataToApp.getMimeType(filePath));
					viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					context.startActivity(Intent.createChooser(viewIntent, null));
				}
			}  else if (action.equals("play")) {
				String id = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "id");
				String remove = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "remove");
				String url = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "url");
				String name = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "name");
				String title = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "title");
				String autoplay = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "autoplay");
				String url_thumb = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "url_thumb");
				String width= BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "width");
				String height= BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "height");
				String top= BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "top");
				String left= BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "left");
				// remove "1" only removes the embedded player registered under id. No new player
				// is created.
				if((remove!=null)&&remove.equals("1")){
					mViewManager.deleteView(id);
				}else{
					// If any of width, height, top or left is missing or empty, the video opens in
					// the fullscreen ActivityPlayer; when all four are given, it is embedded over
					// the web view at that position.
					if((width==null)||(width.length()==0)
							||(height==null)||(height.length()==0)
							||(top==null)||(top.length()==0)
							||(left==null)||(left.length()==0)){
						// Any ActivityPlayer already open is finished first so only one runs at a
						// time.
						if (ActivityPlayer.sActivity != null) {
							ActivityPlayer.sActivity.finish();
							ActivityPlayer.sActivity = null;
						}
						Intent intent = new Intent(context, ActivityPlayer.class);
						intent.putExtra("id", id);
						intent.putExtra("url", url);
						intent.putExtra("name", name);
						intent.putExtra("title", title);
						intent.putExtra("url_thumb", url_thumb);
						intent.putExtra("autoplay", autoplay);
						// On Lollipop and later the activity starts through ActivityCompat with
						// null options. Older versions start it directly with fade animations.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							Pair pair = new Pair<>(context.getWebView(), "IMG_TRANSITION");
							ActivityOptionsCompat.makeSceneTransitionAnimation(context, pair);
							ActivityCompat.startActivity(context, intent, null);
						} else {
							context.startActivity(intent);
							context.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
						}
					}else {
						// The geometry strings are parsed as integers in dp units, so "200" means
						// 200 dp, which addViewJiaoZiVideoPlayer converts to pixels.
						addViewJiaoZiVideoPlayer(id, url, url_thumb, title, autoplay,
								Integer.parseInt(width),
								Integer.parseInt(height),
								Integer.parseInt(top),
								Integer.parseInt(left));
					}
				}
			}else if (action.equals("volumeList")) {
				briderel_msg_request.args_jsonarray_map = new HashMap<String, JSONArray>();
				JSONArray JSONApps = FileUtilities.Dir_StorageVolume(context);
				briderel_msg_request.args_jsonarray_map.put("data", JSONApps);
			}else if (action.equals("orientation")) {
				String orientation = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "type");
				// Only "LANDSCAPE" requests landscape; any other type requests portrait. The
				// orientation is changed only when the current one differs.
				if(orientation.equals("LANDSCAPE")){
					if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
					{ context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);}
				}else{
					if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					{ context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}
				}
			}else if (action.equals("cancelNotification")) {
				((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
			}else if (action.equals("launch")) {
				// A stored launch link longer than 10 characters is posted to the page as raw
				// JSON. The normal reply to this request is still posted afterwards, so the page
				// receives two messages.
				if(context.link_launch!=null&&context.link_launch.length()>10){
					PostMessageToH5(context.link_launch);
				}
			} else {
				briderel_msg_request.strStatus = "ERR";
				briderel_msg_request.strError = "未实现的方法";
			}
		} else if (briderel_msg_request.scene.equals("download")) {
			// The whole download scene is gated by storage access; without it, the message
			// carrying the ERR status is posted.
			if(requreStoragePermission(briderel_msg_request)){
				String action = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "action");
				if (action.equals("download")) {
					boolean success = BRIDEREL_system_download(briderel_msg_request);
					if(success){
						bPostMSG = false;
					}
				} else if (action.equals("cacheSize")) {
					ArrayList<String> listFiles = new ArrayList<String>();
					// fileCount and size describe the download temp directory, while spaceTotalMB
					// and spaceFreeMB describe the storage it is on. All four are written as
					// strings.
					FileUtilities.FileList_Get(listFiles, BRIDEREL_System_Helper.get_home_download_tmp(), null, false, true, true);
					int FileCount = listFiles.size();
					long dirSize = FileUtilities.Dir_GetSize(BRIDEREL_System_Helper.get_home_download_tmp());
					long allSize = FileUtilities.getAllSpaceMB(BRIDEREL_System_Helper.get_home_download_tmp());
					long availableSize = FileUtilities.getAvailableSpaceMB(BRIDEREL_System_Helper.get_home_download_tmp());
					briderel_msg_request.args.put("fileCount", "" + FileCount);
					briderel_msg_request.args.put("size", "" + dirSize);
					briderel_msg_request.args.put("spaceTotalMB", "" + allSize);
					briderel_msg_request.args.put("spaceFreeMB", "" + availableSize);
				} else if (action.equals("cacheClear")) {
					{
						// The download temp directory is deleted and recreated so later downloads
						// still have it.
						FileUtilities.Dir_del(BRIDEREL_System_Helper.get_home_download_tmp());
						FileUtilities.Dir_Create(BRIDEREL_System_Helper.get_home_download_tmp());
					}
				} else if (action.equals("list")) {
					// dirlist needs the same system helper that downloads use, so it is created
					// here if no download has run yet.
					if (briderel_system_Helper == null) {
						briderel_system_Helper = new BRIDEREL_System_Helper(context, m_FileDownloadTaskManager);
					}
					boolean success = briderel_system_Helper.dirlist(briderel_msg_request);
					if(success){
						bPostMSG = false;
					}
				}else  {
					briderel_msg_request.strStatus = "ERR";
					briderel_msg_request.strError = "未实现的方法";
				}
			}
		}else if (briderel_msg_request.scene.equals("testpaper")) {
			// The scene-level check comes first, and each testpaper_* method checks again before
			// creating the scan helper.
			if(requreStoragePermission(briderel_msg_request)){
				String action = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "action");
				if (action.equals("scanStart")) {
					boolean success = testpaper_scanStart(briderel_msg_request);
					if (success) {
						bPostMSG = false;
					}
				} else if (action.equals("scanFiles")) {
					boolean success = testpaper_scanFiles(briderel_msg_request);
					if (success) {
						bPostMSG = false;
					}
				} else if (action.equals("scanFile")) {
					boolean success = testpaper_scanFile(briderel_msg_request);
					if (success) {
						bPostMSG = false;
					}
				} else if (action.equals("scanDel")) {
					boolean success = testpaper_scanDel(briderel_msg_request);
					if (success) {
						bPostMSG = false;
					}
				} else if (action.equals("scanDelAll")) {
					boolean success = testpaper_scanDelAll(briderel_msg_request);
					if (success) {
						bPostMSG = false;
					}
				} else if (action.equals("scanUpload")) {
					boolean success = testpaper_scanUpload(briderel_msg_request);
					if (success) {
						bPostMSG = false;
					}
				} else if (action.equals("scanQr")) {
					boolean success = testpaper_scanQr(briderel_msg_request);
					if (success) {
						bPostMSG = false;
					}
				} else if (action.equals("avatar")) {
					boolean success = testpaperAvatar_start(briderel_msg_request);
					if (success) {
						bPostMSG = false;
					}
				} else if (action.equals("takepicture")) {
					boolean success = testpaperTakepicture_start(briderel_msg_request);
					if (success) {
						bPostMSG = false;
					}
				}else  {
					briderel_msg_request.strStatus = "ERR";
					briderel_msg_request.strError = "未实现的方法";
				}
			}
		} else if (briderel_msg_request.scene.equals("qrscan")) {
			boolean success = H5QRCode_start(briderel_msg_request);
			if (success) {
				bPostMSG = false;
			}
		} else if (briderel_msg_request.scene.equals("takepicture")) {
			if(requreStoragePermission(briderel_msg_request)){
				boolean success = testpaperTakepicture_start(briderel_msg_request);
				if (success) {
					bPostMSG = false;
				}
			}
		} else if (briderel_msg_request.scene.equals("avatar")) {
			if(requreStoragePermission(briderel_msg_request)){
				boolean success = testpaperAvatar_start(briderel_msg_request);
				if (success) {
					bPostMSG = false;
				}
			}
		} else if (briderel_msg_request.scene.equals("update")) {
			// The update scene has no scene-level storage check; the update starters check it
			// themselves.
			String action = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "action");
			if (action.equals("download")) {
				boolean success = testpaperUpdate_download(briderel_msg_request);
				if (success) {
					bPostMSG = false;
				}
			} else if (action.equals("install")) {
				boolean success = testpaperUpdate_install(briderel_msg_request);
				if (success) {
					bPostMSG = false;
				}
			}else {
				briderel_msg_request.strStatus = "ERR";
				briderel_msg_request.strError = "未实现的方法";
			}
		} else if (briderel_msg_request.scene.equals("textbook")) {
			// A true result from the ebook handler means it owns the reply, so MessageProcess
			// posts nothing.
			bPostMSG = !BRIDEREL_ebook(briderel_msg_request);
		} else if (briderel_msg_request.scene.equals("wechat")) {
			String action = BRIDEREL_Message.argValueFromMessage(briderel_msg_request, "action");
			if (action.equals("login")) {
				// The WeChat entry method owns the reply, so bPostMSG is cleared before the
				// request is passed on.
				bPostMSG = false;
				context.m_WXEntryMethod.WX_login_request(briderel_msg_request);
			}else 	if (action.equals("share")) {
				bPostMSG = false;
				context.m_WXEntryMethod.WX_share_request(briderel_msg_request);
			}
			else  {
				String result="未实现的action";
				briderel_msg_request.args.put("status", "fail");
				briderel_msg_request.args.put("result", result);
				briderel_msg_request.strStatus="fail";
				briderel_msg_request.strError=result;
			}
		} else {
			briderel_msg_request.strStatus = "ERR";
			briderel_msg_request.strError = "未实现的方法";
		}
		// This single point sends the reply for every branch that did not hand it off, including
		// errors set above.
		if (bPostMSG) {
			PostMessageToH5(briderel_msg_request);
		}
		return null;
	}
	/**
	 * Builds the player on the UI thread because this method may be called from the web page's
	 * message thread. The top, left, width and height values are dp and are converted to pixels.
	 * The player sits inside a LinearLayout added to the web view at absolute x/y, and is
	 * registered under key, which replaces any earlier player with the same key.
	 */
	void addViewJiaoZiVideoPlayer(final  String key,String url,String url_thumb,String title,String autoplay,
									int width,int height,int top,int left){
		context.runOnUiThread(() -> {
            JzvdStd jzvdStd = new MyJzvdStd(context);
            jzvdStd.setUp(url, title);
            Glide.with(context).load(url_thumb).into(jzvdStd.posterImageView);
            ViewGroup.LayoutParams layoutParams =
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            // The general params are wrapped as AbsoluteLayout params so x and y can be set for
            // the absolute position over the web view.
            layoutParams = new AbsoluteLayout.LayoutParams(layoutParams);
            ((AbsoluteLayout.LayoutParams)layoutParams).y=JZUtils.dip2px(context,top);
            ((AbsoluteLayout.LayoutParams)layoutParams).x=JZUtils.dip2px(context,left);
            ((AbsoluteLayout.LayoutParams)layoutParams).height=JZUtils.dip2px(context,height);
            ((AbsoluteLayout.LayoutParams)layoutParams).width=JZUtils.dip2px(context,width);

            LinearLayout linearlayout = new LinearLayout(context);
            linearlayout.addView(jzvdStd);
            context.webview_addView(linearlayout, layoutParams);
            mViewManager.addView(key,linearlayout);
            // Only autoplay "1" starts playback; anything else calls goOnPlayOnPause instead.
            if (autoplay != null && autoplay.equals("1")) {
                jzvdStd.startVideo();
            }else {
                JzvdStd.goOnPlayOnPause();
            }
        });
	}
    /**
     * Maps page-given ids to views added over the web view so a later "play" with remove "1", or a
     * replacement, can take them off again.
     */
    class ViewManager{
		HashMap<String, viewData> mapData = new HashMap<String, viewData>();

		class viewData{
            String id;
            View view;
        }
		/**
		 * Deleting first removes an older view with the same id from the web view before the new
		 * entry overwrites it in the map.
		 */
		void addView(String id,View view){
			deleteView(id);
			viewData newData = new viewData();
			newData.id=id;
			newData.view=view;
			mapData.put(id,newData);
		}
		void deleteView(String id){
			// Playback is paused on every call, even when id is unknown and nothing is removed.
			Jzvd.goOnPlayOnPause();
			viewData view_data = mapData.get(id);
			if(view_data==null){
				return;
			}
			// The view is taken off the web view. Its map entry stays until addView stores a new
			// one under the same id.
			context.webview_removeView(view_data.view);
		}
	}
	/**
	 * Serializes the message, with the flag set to true, and posts the resulting JSON; the JSON is
	 * also returned to the caller.
	 */
	public static String PostMessageToH5(BRIDEREL_Message.briderel_message msg) {
		String strJSON = BRIDEREL_Message.JSONStringFromMessage(msg, true);
		return PostMessageToH5(strJSON);
	}

	/**
	 * Wraps the JSON in a handler Message with what msg_briderel_message_toJS and sends it to the
	 * handler of the current Activity_WebView.sInstance. This lets permission callbacks and
	 * helpers reply without holding this object. The same string is returned.
	 */
	public static String PostMessageToH5(String strJSON) {

			Message msg = new Message();
			msg.what = Application_helper.msg_briderel_message_toJS;
			msg.obj = strJSON;
		Activity_WebView.sInstance.mHandler.sendMessage(msg);
		return strJSON;
	}

	/**
	 * Sends an activity result to the helper whose request code it carries and posts whatever
	 * string that helper returns. The helper field for that code must already have been set by its
	 * start method.
	 */
	public void request_process(int requestCode, int resultCode, Intent data) {
		String data_ret = null;
		switch (requestCode) {
			case Application_helper.REQUEST_CODE_AVATAR_TAKE_PICTURE:
			case Application_helper.REQUEST_CODE_AVATAR_CUT_PICTURE:
			case Application_helper.REQUEST_CODE_AVATAR_LOAD_IMAGE:
				avatarHelper.avator_request_process(requestCode, resultCode, data);
				break;
			case Application_helper.REQUEST_CODE_TAKE_PICTURE:
				takePictureHelper.request_process(requestCode, resultCode, data);
				break;
			case Application_helper.REQUEST_CODE_QRCODE:
				data_ret = qrcodeHelper.request_process(requestCode, resultCode, data);
				break;
			case Application_helper.REQUEST_CODE_H5QRCODE:
				data_ret = H5QRCode_Helper.request_process(requestCode, resultCode, data);
				break;
			case Application_helper.REQUEST_CODE_TESTPAPER_TAKEPICTURE:
				data_ret = testpaperTakePicture_Helper.request_process(requestCode, resultCode, data);
				break;

			case Application_helper.REQUEST_CODE_TESTPAPER_SCAN:
				data_ret = testpaperScan_Helper.request_process(requestCode, resultCode, data);
				break;
			case Application_helper.REQUEST_CODE_TESTPAPER_QRCODE:
				data_ret = testpaperQRCode_Helper.request_process(requestCode, resultCode, data);
				break;


			case Application_helper.REQUEST_CODE_TESTPAPER_AVATAR_TAKE_PICTURE:
			case Application_helper.REQUEST_CODE_TESTPAPER_AVATAR_LOAD_IMAGE:
				// For the testpaper avatar take and load codes, a null result returns without
				// posting anything to the page.
				data_ret = testpaperAvatar_Helper.request_process(requestCode, resultCode, data);
				if(data_ret==null){
					return;
				}
				break;
			case Application_helper.REQUEST_CODE_TESTPAPER_AVATAR_CUT_PICTURE:{
				data_ret = testpaperAvatar_Helper.request_process(requestCode, resultCode, data);
			}
			break;
			default:
				// An unknown request code is reported to the page as an error reply that includes
				// the code.
				data_ret = BRIDEREL_Message.JSONStringFromError("非法的requestCode：" + requestCode, null);
				break;
		}
		PostMessageToH5(data_ret);
	}

}
