/*
 * Dispatches the web activity's Handler messages by message code. Each code leads to page loading,
 * JavaScript bridge calls, toasts, permission prompts, upgrade or module downloads, or APK
 * installs. Many cases post follow-up messages to the activity's handler and so form loops. Engine
 * start-up polls every 500 ms until a profile flag picks X5 or the system webview, then moves to
 * permission-apply, which waits for two profile flags before posting the ok message that runs page
 * init once. Recording uploads poll once a second until the file is readable and long enough has
 * passed. Fields carry state between these messages.
 */
package com.briderel.web;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.hjq.permissions.OnPermission;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.briderel.R;
import com.briderel.app.Application_helper;
import com.briderel.app.Application_hnszjc;
import com.briderel.app.BRIDEREL_Message;
import com.briderel.app.BRIDEREL_MessageProcess;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.evrivex.dialogloadding.WeiboDialogUtils;
import com.evrivex.util.DialogDownloadInstallPKG;
import com.evrivex.util.FileProvider7;
import com.evrivex.util.FileUtilities;
import com.evrivex.util.Log2;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.List;

public class Activity_WebView_handleMessage  {
	/**
	 * Owning activity, used here as context, handler owner and webview wrapper.
	 */
	Activity_WebView webview;
	/**
	 * Takes the install and book-launch messages that handleMessage passes on.
	 */
	Activity_WebView_handleMessage_ext activity_WebView_handleMessage_ext;
	/**
	 * True while a storage request started by getStoragePermissions is pending or its denial
	 * dialog is up, so that no second request starts. It is cleared by a full grant or by the
	 * retry button.
	 */
	boolean getStoragePermissions_wait=false;
	/**
	 * Set when storage was denied with "never ask again"; the wait flag stays set in that case, so
	 * no further request is made.
	 */
	boolean getStoragePermissions_deny_always=false;

	public Activity_WebView_handleMessage(Activity_WebView webview) {
		this.webview = webview;
		this.activity_WebView_handleMessage_ext = new Activity_WebView_handleMessage_ext(webview);
	}
	
	// check permission: type 0 or 2 checks the camera, any other type the microphone
	private boolean H5_checkPermission(int type) {
		// Asks the package manager about this app's own package and returns true only for
		// PERMISSION_GRANTED.
		PackageManager pm = this.webview.getPackageManager();

		if (type != 0 && type != 2) {
			// check record audio
			return PackageManager.PERMISSION_GRANTED == pm.checkPermission(
					Manifest.permission.RECORD_AUDIO, this.webview.getPackageName());
		}

		// check camera
		return PackageManager.PERMISSION_GRANTED == pm.checkPermission(
				Manifest.permission.CAMERA, this.webview.getPackageName());
	}

	
	/**
	 * checkCallingOrSelfPermission also counts a grant held by an IPC caller. Outside IPC it
	 * checks this app.
	 */
	public static  boolean H5_checkPermission(Context activity ,String per) {
		return activity.checkCallingOrSelfPermission(per) == PackageManager.PERMISSION_GRANTED;
	}

	// type 1 requests the camera, any other type the microphone
	private void H5_requestPermission(int type,int request_code) {
		this.webview.getPackageManager();
		// The user's answer arrives later in the activity's permission-result callback under
		// request_code. It is not returned here.
		ActivityCompat.requestPermissions(this.webview,
				new String[]{type == 1 ? Manifest.permission.CAMERA : Manifest.permission.RECORD_AUDIO}, request_code);
	}
	

	
	public void briderel_check_3third_page() {
		// Runs IsHnszjc in the page through the string-returning path, so any answer is handled by
		// the activity rather than returned here.
		ExecJS_return_string("javascript:IsHnszjc()");// call js
	}
	
	/**
	 * Does nothing for a null or empty url. It writes back the url's current cookie string, adds
	 * two fixed name=value cookies, then syncs.
	 */
	private void setCookies(String url) {
		if (!TextUtils.isEmpty(url)) {
			// The sync manager is created first so that getInstance in the final sync step has an
			// instance to return.
			CookieSyncManager.createInstance(this.webview);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);

			String oldCookie = cookieManager.getCookie(url);
			
			cookieManager.setCookie(url, oldCookie);
			
			cookieManager.setCookie(url, "cityid=2");// handle your extra information
			cookieManager.setCookie(url, "name=sample_user");// handle your extra information

			CookieSyncManager.getInstance().sync();
		}
	}

	/**
	 * Backslashes are escaped before quotes so the page's single-quoted string literal survives
	 * intact. Doing quotes first would double the backslashes added for quotes. Example: a\b 'x'
	 * becomes javascript:getMessage('a\\b \'x\'').
	 */
	void BRIDEREL_sendJSONToJS(String str) {
		str = str.replace("\\", "\\\\");
		str = str.replace("'", "\\'");
		
		str = "javascript:getMessage" + "('" + str + "')";
		Log.d("uzuz", "To H5:" + str);
		
		ExecJS(str);
	}
	
	/**
	 * Expects a complete javascript: URL, as in the example below.
	 */
	void ExecJS(String str){
		//javascript:getMessage('{"cmd":"key","action":"up","value":87,"timestamp":1493593269682}')
		this.webview.webview_ExecJS(str);
	}
	
	void ExecJS_return_string(String str){
		this.webview.webview_ExecJS_return_string(str);
	}
	
	/**
	 * On Android 8.0+ without permission to install unknown apps, shows a non-cancelable dialog
	 * and returns without installing. Its confirm button opens the settings page. In every other
	 * case the APK is installed at once.
	 */
	public void installProcess(File file) {
		boolean haveInstallPermission;
		//先获取是否有安装未知来源应用的权限
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			haveInstallPermission = this.webview.getPackageManager().canRequestPackageInstalls();
			if (!haveInstallPermission) {//没有权限
				AlertDialog.Builder builder = new AlertDialog.Builder(this.webview);
				builder.setCancelable(false);
				builder.setTitle("提示");
				builder.setMessage("需要打开允许未知来源权限，请去设置中开启此权限,是否同意?");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//此方法需要API>=26才能使用
						startInstallPermissionSettingActivity();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create();
				builder.show();
				return;
			}
		}
		installApk(file);
	}

	/**
	 * Opens this package's unknown-sources settings page. The outcome comes back to the activity's
	 * onActivityResult under REQUEST_CODE_MANAGE_UNKNOWN_APP_SOURCES. The settings action exists
	 * only from API 26, and installProcess only calls this behind that check.
	 */
	public void startInstallPermissionSettingActivity() {
		Uri packageURI = Uri.parse("package:" + this.webview.getPackageName());
		Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
		this.webview.startActivityForResult(intent, Application_helper.REQUEST_CODE_MANAGE_UNKNOWN_APP_SOURCES);
	}
	
	public void installApk(File file) {
		Intent intent = new Intent();
		//执行动作
		intent.setAction(Intent.ACTION_VIEW);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			//执行的数据类型
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
		} else {//安卓7.0以上
			// The authority, applicationID plus ".provider", must match the FileProvider declared
			// in the manifest. The file must lie under one of its configured paths, or
			// getUriForFile throws IllegalArgumentException.
			Uri apkUri = FileProvider.getUriForFile(this.webview.getApplicationContext(),Application_hnszjc.getHelper().getApplicationID()+".provider",  file);
			intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
			//Granting Temporary Permissions to a URI
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		this.webview.startActivity(intent);
	}
	
	/**
	 * Requests the storage group and reports the result as a handler message. A full grant posts
	 * msg_permissions_ok after 10 ms; a partial grant posts msg_permissions_part. A permanent
	 * denial posts msg_permissions_denyAlways and any other denial msg_permissions_error. The last
	 * three all lead handleMessage to post msg_page_ready_starting, so the page still starts
	 * without storage.
	 */
	public void getPermissions(){
		XXPermissions.with(this.webview).permission(Permission.Group.STORAGE).request(new OnPermission() {
			@Override
			public void hasPermission(List<String> granted, boolean all) {
				if (all) {
					webview.mHandler.sendEmptyMessageDelayed(Application_helper.msg_permissions_ok, 10);
				}
				else{
					Message msg = new Message();
					msg.what = Application_helper.msg_permissions_part;
					msg.obj = "";
					webview.mHandler.sendMessage(msg);
					Toast.makeText(webview,"获取权限失败，部分权限未正常授予！",Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void noPermission(List<String> denied, boolean never) {
				if (never) {
					Message msg = new Message();
					msg.what = Application_helper.msg_permissions_denyAlways;
					msg.obj = "";
					webview.mHandler.sendMessage(msg);
					Toast.makeText(webview,"被永久拒绝授权，请手动授予权限",Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(webview,"获取权限失败",Toast.LENGTH_LONG).show();
					Message msg = new Message();
					msg.what = Application_helper.msg_permissions_error;
					msg.obj = "";
					webview.mHandler.sendMessage(msg);
				}
			}
		});
	}
	/**
	 * Returns true only if the file is longer than four bytes and its last four bytes can be read.
	 * A file of exactly four bytes gives false. Mode "rw" creates a missing file empty, which then
	 * gives false. Any exception, such as a file that can't be opened for writing, is printed and
	 * gives false.
	 */
	public boolean readFileTest(String path) {
		RandomAccessFile f;
		try {
			f = new java.io.RandomAccessFile(path, "rw");

			int filelen = (int) f.length();

			Log2.e(Log2.tag, "readFileTest:" + filelen + ":" + path);

			if (filelen > 4) {
				f.seek(filelen - 4);

				byte[] buf = new byte[4];

				if (f.read(buf, 0, 4) == 4) {
					f.close();
					return true;
				}
			}

			f.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Takes a shared lock over the whole file and releases it at once. Returns true if the lock
	 * was granted and false when tryLock returns null or anything throws, such as a missing file.
	 * The lock must be shared because the channel comes from an input stream, and an exclusive
	 * lock on it throws NonWritableChannelException.
	 */
	public boolean lockFile(String path) {

		try {
			File file = new File(path);

			int filelen = (int) file.length();
			Log2.e(Log2.tag, "lockFile:" + filelen + ":" + path);

			FileInputStream stream = new FileInputStream(file);
			try {
				FileChannel ch = stream.getChannel();
				FileLock l = ch.tryLock(0, Long.MAX_VALUE, true);
				if (l != null) {
					l.release();
					return true;
				}
			} finally {
				// Runs on every path, including the early return true, so the stream is never left
				// open.
				stream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
	

	final int version = Build.VERSION.SDK_INT;
	/**
	 * Splits msg.obj at "\r\n\r\n\r\n" into a header and a body; header line one is the type and
	 * line two the title. Example: "text\r\nT\r\n\r\n\r\nB" gives type "text", title "T", body
	 * "B". If the separator is missing or at index 0, the whole string is the body, with empty
	 * type and title. A type of "html" in any case renders the body with Html.fromHtml.
	 */
	public void getStoragePermissions_deny_Alert(Message pMsg,final Activity activity,boolean bExit){
		
		String tShowstr = (String)pMsg.obj;
        String title = "";
    	String header = "";
		int headEnd= tShowstr.indexOf("\r\n\r\n\r\n");
		if (headEnd>0){
			header = tShowstr.substring(0, headEnd);
			// Skips the six separator characters so the body starts after them.
			headEnd+=6;
			tShowstr = tShowstr.substring(headEnd);
		}
		// An empty header splits to a single empty string, leaving type and title empty.
		String[] strs = header.split("\r\n");
		//第一行为类型，第二行为标题
		String type="";
	     for (int i = 0; i < strs.length; i++) {
			if (i ==0){
				type = strs[i];
			}
			if (i ==1){
				title = strs[i];
			}
	     }
		
		android.app.AlertDialog dlg;
		
		// Exit-only dialog for permanent denial. Otherwise both exit and retry are offered.
		if (bExit){
			//只能退出
			dlg = new android.app.AlertDialog.Builder(activity)
						.setTitle(title.length() <= 0 ? null : title)
						.setMessage(type.compareToIgnoreCase("html")==0 ? Html.fromHtml( tShowstr) : tShowstr)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int id ) {
			                	// Ends the whole process at once; no activity callbacks follow.
			                	System.exit(0);
			                }
			            })
						.create();
		}
		else{
			//根据用户选择重试或退出
			dlg = new android.app.AlertDialog.Builder(activity)
						.setTitle(title.length() <= 0 ? null : title)
						.setMessage(type.compareToIgnoreCase("html")==0 ? Html.fromHtml( tShowstr) : tShowstr)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int id ) {
			                	System.exit(0);
			                }
			            }).setNegativeButton("重试", new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int id ) {
			                	// Only clears the flag. The next msg_wait_webview_init poll then
			                	// calls getStoragePermissions, which starts a fresh request.
			                	getStoragePermissions_wait=false;
			                }
			            }).create();
		}
		
		// Back and outside taps can't dismiss it, so the user must pick a button.
		dlg.setCancelable(false);
		dlg.show();
	}
	/**
	 * Returns true only when storage is already granted. Otherwise it starts at most one request
	 * and returns false, and callers poll again. The result arrives later: a full grant clears the
	 * wait flag, so the next poll finds the permission. A partial or ordinary denial shows the
	 * retry-or-exit dialog, and a permanent denial shows the exit-only one.
	 */
	public boolean getStoragePermissions(){
		
		if (XXPermissions.isHasPermission(webview, Permission.Group.STORAGE)) 
			return true;
		
		if (getStoragePermissions_wait)
			return false;
		
		getStoragePermissions_wait=true;
		
		final Message msgPart = new Message();
		// Format read by getStoragePermissions_deny_Alert: "type\r\ntitle", the separator, then
		// the body.
		msgPart.obj = "text\r\n" + "获取权限失败，部分权限未正常授予！" + "\r\n\r\n\r\n"+ "没有存储权限，系统无法正常工作，确认退出吗？";
		
		
		final Message msgAlways = new Message();
		msgAlways.obj = "text\r\n" + "被永久拒绝授权，请手动授予权限!" + "\r\n\r\n\r\n"+ "您设置了永久拒绝授权，没有存储权限，系统无法正常工作，请手动授予App存储权限后重试！";

		XXPermissions.with(this.webview).permission(Permission.Group.STORAGE).request(new OnPermission() {
			@Override
			public void hasPermission(List<String> granted, boolean all) {
				if (all) {
					getStoragePermissions_wait=false;
				}
				else{
	                getStoragePermissions_deny_Alert(msgPart,webview,false);
				}
			}

			@Override
			public void noPermission(List<String> denied, boolean never) {
				if (never) {
					
					getStoragePermissions_deny_always=true;
					
					getStoragePermissions_deny_Alert(msgAlways,webview,true);
				} else {					
	                getStoragePermissions_deny_Alert(msgPart,webview,false);
				}
			}
		});
		
		return false;
	}
	/**
	 * Maximum wait in ms for X5 to report, 100000 by default, which is 200 polls of 500 ms. A
	 * positive profile X5_init_timeout replaces it, read only on the first poll.
	 */
	int X5_init_wait_timeout = 10000*10;
	/**
	 * Milliseconds waited so far; grows by 500 on each poll that finds no decision.
	 */
	int X5_init_wait = 0;
	boolean webview_force_google = false;
	/**
	 * Each case casts msg.obj to the type its sender posted, mostly String. A different type
	 * throws ClassCastException.
	 */
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case Application_helper.msg_what_install:
			activity_WebView_handleMessage_ext.handleMessage(msg);
			break;
		case Application_helper.msg_what_calljs:{
			String strMsg= (String) msg.obj;
			// Null and the bookshelf keyword are ignored. Any other string is loaded as a URL.
			if (strMsg==null || strMsg.equalsIgnoreCase("BookshelfSelection"))//书架选择列表
				break;
			this.webview.webview_loadurl(strMsg);			
			break;			
		}
		case Application_helper.msg_what_booklaunch:
			activity_WebView_handleMessage_ext.handleMessage(msg);
			break;
		case Application_helper.msg_permissions_installpackage:
			this.webview.getPermissions_installpackages(0, null);
			break;
		case Application_helper.msg_what_upgrade:
			//安装本地升级包
			this.webview.upgrade_local_uri_package = (String) msg.obj;
			installProcess(new File(this.webview.upgrade_local_uri_package));
			break;
		case Application_helper.msg_briderel_message_fromJS:
			//来自H5的消息
			Log.d("uzuz", "From H5:" + msg.obj);
			// Hands the page's raw JSON string to the bridge processor.
			this.webview.briderel_MessageProcess.MessageProcess(this.webview, (String) msg.obj);
			break;
		case Application_helper.msg_briderel_message_toJS:{
			//发送给H5的消息
			String strJson = (String) msg.obj;
			// A null payload is dropped, since escaping would throw on it.
			if (strJson == null)
				break;
			BRIDEREL_sendJSONToJS(strJson);
			break;
		}
		case Application_helper.msg_show_long:
		case Application_helper.msg_show_short:
		// One call serves both codes by picking the toast length from msg.what.
		Toast.makeText(this.webview, (String)msg.obj, msg.what==Application_helper.msg_show_short ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
		break;
		// Hides the permission popup, ignoring any failure. Starts the system webview path when X5
		// is not in use. Runs activity init at most once per process, then starts the page-ready
		// loop.
		case Application_helper.msg_permissions_ok:
			try{
				this.webview.PopupHide_permissions();
			}catch(Exception e){				
			}
			
			if(!this.webview.m_bUseX5)
				Application_hnszjc.getInstance().GoogleWebviewX5Init();
			
			// bInited is static, so init is skipped for later activity instances in the same
			// process.
			if (bInited==false){
				bInited=true;
				this.webview.init();	
			}
			
			Application_hnszjc.getInstance().init_ebook();
			
			this.webview.mHandler.sendEmptyMessageDelayed(Application_helper.msg_page_ready_starting, 1);						
			break;
		// Denial paths skip init and go straight to the page-ready loop.
		case Application_helper.msg_permissions_denyAlways:
			this.webview.mHandler.sendEmptyMessageDelayed(Application_helper.msg_page_ready_starting, 1);			
			break;
		case Application_helper.msg_permissions_part:
		case Application_helper.msg_permissions_error:{
			//重要权限没有授予，APP功能不完整
			this.webview.mHandler.sendEmptyMessageDelayed(Application_helper.msg_page_ready_starting, 1);
			break;
		}
		// Re-polls every 500 ms, setting hide_splash each time, until both the agreement and
		// permission profile values are "1". It then posts msg_permissions_ok after 10 ms.
		case Application_helper.msg_permissions_apply:{			
			
			String agreementValue = Application_helper.getProfileString(this.webview,"agreement", "");			
			String permissionValue = Application_helper.getProfileString(this.webview,"permission","");
			
			if (!agreementValue.equals("1")) {
				Application_helper.setProfileString(this.webview, "hide_splash", "1");				
				this.webview.mHandler.sendEmptyMessageDelayed(Application_helper.msg_permissions_apply, 500);			
				return;
			}
			
			if (!permissionValue.equals("1")) {
				Application_helper.setProfileString(this.webview, "hide_splash", "1");				
				this.webview.mHandler.sendEmptyMessageDelayed(Application_helper.msg_permissions_apply, 500);			
				return;
			}
			
			//申请权限
			this.webview.mHandler.sendEmptyMessageDelayed(Application_helper.msg_permissions_ok, 10);			
			return;
		}
		case Application_helper.msg_toast_long:
			Toast.makeText(this.webview, (String)msg.obj, Toast.LENGTH_LONG).show();
			break;
		case Application_helper.msg_toast_short:
			Toast.makeText(this.webview, (String)msg.obj, Toast.LENGTH_SHORT).show();
			break;
		case Application_helper.msg_KEYCODE_BACK:
			// msg.obj is the page's answer to IsHnszjc.
			onKeyDown_briderel_is_3third_page((String)msg.obj);
			break;	
		case Application_helper.msg_briderel_message_alert:
			Application_hnszjc.getHelper().Alert_system(msg,this.webview);
			break;
    	case Application_helper.msg_briderel_app_upgrade_check:
			//开始检查是否需要自动更新
			if (this.webview.m_bWaitingUpgrade==true){
				this.webview.m_bWaitingUpgrade=false;
				Application_hnszjc.getInstance().Upgrade();
			}
			break;
		// Agree calls getPermissions_upgrade with the download code and URL. Only when that
		// returns true does this dialog post the download message itself. Cancel does nothing.
		case Application_helper.msg_briderel_app_upgrade_request:{
			//确认升级提示对话框
			   AlertDialog.Builder builder = new AlertDialog.Builder(this.webview);
		       builder.setIcon(R.drawable.icon_logo);
		       final String urlstr= (String) msg.obj;
		       builder.setTitle("请求升级");
		       builder.setMessage("检测到系统需要升级，如果取消，系统可能无法正常工作！");
		       builder.setPositiveButton("同意",
		              new DialogInterface.OnClickListener() {
		 
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
			                	
			                	if (webview.getPermissions_upgrade(Application_helper.msg_briderel_app_upgrade_download, urlstr)){
									{
										Message msgu = new Message();
										msgu.what = Application_helper.msg_briderel_app_upgrade_download;	
										msgu.obj = urlstr;
										webview.mHandler.sendMessage(msgu);
									}
								}				                    
			                }
		 
		            });
		       
		       builder.setNegativeButton("取消",
		              new DialogInterface.OnClickListener() {
		 
		                  @Override
		                public void onClick(DialogInterface dialog, int which) {
		                     
		                  }
		              });
		 
		       builder.setCancelable(false);
		 
		       builder.show();
			break;
		}
    	case Application_helper.msg_briderel_app_upgrade_download:
    	{
            // The APK URL is the upgrade base joined with the APK name, and its checksum sits at
            // the same URL plus ".md5". Results come back as
            // msg_briderel_app_upgrade_downloadnotify.
            String url = FileUtilities.PathConcat(Application_hnszjc.getHelper().Upgrade_URL(), Application_hnszjc.getInstance().getAPKName());
            String localPath = Application_hnszjc.getHelper().Upgrade_LocalPath();
            String urlMd5 =url+".md5";
            
            // The target directory is created before the download writes into it.
            FileUtilities.Dir_CreateFromPathName(localPath);

            DialogDownloadInstallPKG.DownloadInstall(this.webview, url, localPath,
                    urlMd5, this.webview.mHandler, Application_helper.msg_briderel_app_upgrade_downloadnotify, "下载中，请稍候", "正在下载升级包...", false);	
			break;
    	}
		case Application_helper.msg_briderel_app_upgrade_downloadnotify:
			//升级文件下载完成，开始安装APK,msg.obj为安装文件名
		{
            // A payload starting with '/' is taken as the downloaded file's path. Any other
            // non-empty text is shown as a toast and nothing is installed. A null or empty payload
            // falls back to the default upgrade path.
            String fn = Application_hnszjc.getHelper().Upgrade_LocalPath();
            String tmpstr = (String) msg.obj;
            if (tmpstr!=null && tmpstr.length()>0){
            	if (tmpstr.charAt(0)!='/'){
            		Toast.makeText(this.webview,tmpstr,10).show();
            		break;
            	}
            	fn = tmpstr;
            }
            
    		installApk(new File(fn));
			break;	
		}
		// Steps the profile value page-ready-starting: "1" becomes "2" and re-polls; "2" becomes
		// "3" and stops; "3" stops. Any other value, such as the default "0", re-polls every 300
		// ms unchanged. Example: from "1", the first message sets "2", and 300 ms later the next
		// one sets "3" and the loop ends.
		case Application_helper.msg_page_ready_starting:
		{
			String page_ready_starting = Application_helper.getProfileString(this.webview, "page-ready-starting", "0");
			if (page_ready_starting.equals("1")){
				Application_helper.setProfileString(this.webview, "page-ready-starting", "2");
			}
			else if (page_ready_starting.equals("2")){
				Application_helper.setProfileString(this.webview, "page-ready-starting", "3");
				return;
				
			}
			else if (page_ready_starting.equals("3")){
				return;
				
			}
			this.webview.mHandler.sendEmptyMessageDelayed(Application_helper.msg_page_ready_starting, 300);			
			return;
		}		
		// Copies the system assets into private storage, then waits in 500 ms steps for storage
		// when it is required. It then chooses the webview engine, or polls again.
		case Application_helper.msg_wait_webview_init:{
            try{
				String readerPath = FileUtilities.PathConcat(FileUtilities.Dir_SDCard_private_root().getAbsolutePath(), "com.example.reader");			
				String readerSystem = FileUtilities.PathConcat(readerPath,"system");
				
				// Copy failures are swallowed so that engine start-up still proceeds.
				FileUtilities.ResAssets2Storage(this.webview,"system", readerSystem,true);
            }
			catch(Exception e){				
			}

			if (Application_hnszjc.getHelper().Permissions_requare()){
				if (getStoragePermissions()==false){
	    			this.webview.mHandler.sendEmptyMessageDelayed(Application_helper.msg_wait_webview_init, 500);
					break;
				}
			}
			
            // Repeats the copy now that the storage check has passed.
            try{
				String readerPath = FileUtilities.PathConcat(FileUtilities.Dir_SDCard_private_root().getAbsolutePath(), "com.example.reader");			
				String readerSystem = FileUtilities.PathConcat(readerPath,"system");
				
				FileUtilities.ResAssets2Storage(this.webview,"system", readerSystem,true);
            }
			catch(Exception e){				
			}
			
			
			webview_force_google = Application_helper.getProfileString(this.webview, "webview_force_google", "-").equals("1") ;
			
			if (X5_init_wait==0){
				String X5_init_timeout = Application_helper.getProfileString(this.webview, "X5_init_timeout", "0");
				// A non-numeric profile value makes parseInt throw here, and nothing in this
				// method catches it.
				int mX5_init_timeout = Integer.parseInt(X5_init_timeout);
				if (mX5_init_timeout>0){
					X5_init_wait_timeout = mX5_init_timeout;
				}
			}
			
			String X5_init = Application_helper.getProfileString(this.webview,"X5_init","-");
			// The system webview is used when forced, when X5 reported "0", or once the wait
			// reaches the timeout. Example with the default: 200 polls bring X5_init_wait to
			// 100000, which meets the limit.
			if (webview_force_google || X5_init.equals("0") || X5_init_wait>=X5_init_wait_timeout){
				//google
				Log2.d(Log2.tag, "X5初始化失败..........................................................................."+"timeout="+X5_init_wait);
				this.webview.onCreate_webview_google();

				this.webview.mHandler.sendEmptyMessageDelayed(Application_helper.msg_permissions_apply, 1);			
				break;
			}

			if (X5_init.equals("1")){
				//ok
				Log2.d(Log2.tag, "X5初始化成功...............................................................................");
				this.webview.onCreate_webview_X5();

				this.webview.mHandler.sendEmptyMessageDelayed(Application_helper.msg_permissions_apply, 1);			
				break;
			}

    		// Any other X5_init value, such as the default "-", means still pending.
    		X5_init_wait+=500;
			this.webview.mHandler.sendEmptyMessageDelayed(Application_helper.msg_wait_webview_init, 500);			
			break;
		}
			
		// Polls once a second. The first poll reads the file size and shows a loading dialog. The
		// upload step comes once readFileTest passes and the elapsed time exceeds
		// size*1000/20971520 ms. Example: 52428800 bytes needs more than 2500 ms, so with timelen
		// 0, 1000, 2000 and 3000 the fourth poll passes.
		case Application_helper.msg_mediarecord_delay:{//等待录制文件写完

			// Zero means a new recording. A zero-byte file is re-measured on each poll.
			if (filelen==0){
				//获取文件大小
				filelen = FileUtilities.File_GetSize((String) msg.obj);				
			}
			
			if (dialog==null){
				dialog = WeiboDialogUtils.createLoadingDialog(this.webview, "准备上传...",true);
			}
			Message msg2 = new Message();
			msg2.obj =  msg.obj;
			// wait at least one second per 20 MB of file size
			if (readFileTest((String) msg.obj)  && timelen>filelen*1000/20971520L )
				msg2.what = Application_helper.msg_mediarecord_delay2;
			else 
				msg2.what = Application_helper.msg_mediarecord_delay;

			// Incremented after the test, so the first poll compares against 0.
			timelen+=1000;
			
			this.webview.mHandler.sendMessageDelayed(msg2, 1000);

			break;
		}

		// Resets the counters, closes the dialog and hands a content URI for the file to the
		// chrome client's file-chooser result as RESULT_OK.
		case Application_helper.msg_mediarecord_delay2:{//上传录制文件
			filelen =0;timelen = 0;				
			dialog.dismiss();
			dialog = null;
			
			String path = (String) msg.obj;
			
			Intent resultIntent = new Intent();
			resultIntent.setData(FileProvider7.getUriForFile(this.webview, path ));
			this.webview.wi.webview_WebChromeClient_mUploadMessageForAndroid5(resultIntent, Activity.RESULT_OK, Application_helper.REQUEST_CODE_FILESAVE_RESULTCODE_FOR_ANDROID_5);

        	Log2.e(Log2.tag, "msg_mediarecord_delay2: " + path);
			break;
		}	
		case Application_helper.msg_what_install_external_downloadnotify:
			//外部模块下载完成，开始安装APK
		{
            // msg.obj serves both as the module name for the default path and as a possible
            // absolute path.
            String fn = Application_hnszjc.getHelper().external_pkg_get_localpath((String) msg.obj);
            String tmpstr = (String) msg.obj;
            if (tmpstr!=null && tmpstr.length()>0){
            	if (tmpstr.charAt(0)!='/'){
            		Toast.makeText(this.webview,tmpstr,10).show();
            		break;
            	}
            	fn = tmpstr;
            }
            
    		installApk(new File(fn));
			Toast.makeText(this.webview, (String)msg.obj, Toast.LENGTH_LONG).show();
			break;	
		}
		// When install permission is already available, the follow-up message is posted at once.
		// Otherwise getPermissions_installpackages receives that follow-up code.
		case Application_helper.msg_what_install_external:
			if (this.webview.getPermissions_installpackages(Application_helper.msg_what_install_external_permission, null)){
				Message msgi = new Message();
				msgi.what = Application_helper.msg_what_install_external_permission;
				this.webview.mHandler.sendMessage(msgi);
			}
			break;
		// Both codes download the named module. The rj_new code swaps in its own URL and checksum
		// pair. Completion arrives as msg_what_install_external_downloadnotify.
		case Application_helper.msg_what_install_external_permission:
		case Application_helper.msg_what_install_external_permission_rj_new:
		{
			//下载外部阅读器模块
			String name = (String) msg.obj;
            String url = Application_hnszjc.getHelper().external_pkg_get_url(name);
            String localPath = Application_hnszjc.getHelper().external_pkg_get_localpath(name);
            
            FileUtilities.Dir_CreateFromPathName(localPath);

            String urlMd5 = Application_hnszjc.getHelper().external_pkg_get_url_md5(name);
            if (msg.what == Application_helper.msg_what_install_external_permission_rj_new){
            	url = Application_hnszjc.getHelper().external_pkg_get_url_rj_new(name);
            	urlMd5 = Application_hnszjc.getHelper().external_pkg_get_url_md5_rj_new(name);
            }

            DialogDownloadInstallPKG.DownloadInstall(this.webview, url, localPath,
                    urlMd5, this.webview.mHandler, Application_helper.msg_what_install_external_downloadnotify, "下载中，请稍候", "正在下载外部阅读器模块...", false);	
			break;
		}
		case Application_helper.msg_what_install_external_permission_action_PKGInstall:{
			// Here msg.obj is a bridge message object, not a string, and the path comes from its
			// "path" argument.
			String path = BRIDEREL_Message.argValueFromMessage((BRIDEREL_Message.briderel_message) msg.obj, "path");
			installApk(new File(path));
			break;
		}

		default: 
			break;
		}
	}

    /**
     * If the page's answer contains "1" anywhere, back is forwarded to the page as a system/back
     * message instead of navigating. Example: "0" calls webview_goBack, while "1" posts the
     * message.
     */
    public void onKeyDown_briderel_is_3third_page(String s){		
    	//0：不是第三应用页面
    	//1：是第三方应用页面
		int index =s.indexOf("1");
    	if(index>=0){
    		
    		BRIDEREL_MessageProcess.PostMessageToH5(BRIDEREL_Message.JSONStringFromValue("system", "back", null, null, true));
    		
    		return;
    	}
    	
		this.webview.webview_goBack();
        return;
    }

	/**
	 * Static, so it is shared by every instance in the process.
	 */
	public static  boolean  bInited;
	/**
	 * Loading dialog for the recording wait: created on the first poll and dismissed in the upload
	 * step.
	 */
	Dialog dialog;
	/**
	 * Recording size in bytes; zero marks the start of a new wait.
	 */
	long filelen = 0;
	/**
	 * Milliseconds waited for the current recording.
	 */
	long timelen = 0;
}
