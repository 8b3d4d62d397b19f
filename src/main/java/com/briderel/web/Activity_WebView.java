/*
 * Hosts the app's web page inside one activity: a wrapper held in wi does the web view work, and
 * most webview_ methods forward to it. onCreate_webview_google or onCreate_webview_X5 picks that
 * wrapper. onCreate shows the splash and posts msg_wait_webview_init to mHandler. Once a wrapper
 * exists, onCreate_webview_init loads the start page, builds briderel_MessageProcess and publishes
 * sInstance. Permission results, activity results and broadcasts are routed to
 * briderel_MessageProcess or m_handleMessage, and every handler message reaches m_handleMessage on
 * the main thread. A download-timeout poller shares a lock-guarded map with Set_Download_status
 * and feeds synthetic stop messages back through the same handler.
 */
package com.briderel.web;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cn.jzvd.Jzvd;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.briderel.R;
import com.briderel.app.Application_helper;
import com.briderel.app.Application_hnszjc;
import com.briderel.app.BRIDEREL_Message;
import com.briderel.app.BRIDEREL_MessageProcess;
import com.briderel.splash.SplashView;
import com.briderel.web.webinterface.Activity_WebView__WI;
import com.briderel.web.webinterface.Activity_WebView__WI_Google;
import com.briderel.web.webinterface.Activity_WebView__WI_X5;
import com.briderel.wxapi.WXEntryMethod;
import com.briderel.wxapi.WXPayEntryMethod;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.evrivex.FileDownloadDialog.ProgressDialog;
import com.evrivex.util.ErrorReturn;
import com.evrivex.util.FileUtilities;
import com.evrivex.util.Log2;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;


public class Activity_WebView extends AppCompatActivity {

    /**
     * Static handle to the activity, assigned only in onCreate_webview_init;
     * BRIDEREL_postMessage_process and ShowSingletonToast dereference it, so they must not run
     * before that step.
     */
    public static Activity_WebView sInstance = null;
    /**
     * Single Toast shared by ShowSingletonToast, so a new message replaces the text of the one on
     * screen instead of queuing another toast.
     */
    private static Toast mToast;
    private static String[] INSTALL_APK = {Manifest.permission.REQUEST_INSTALL_PACKAGES};
    /**
     * These two actions are the only ones MsgReceiver forwards; the filter is registered in
     * onStart and removed in onStop.
     */
    private static String ACTION_WYS_BROADCAST = "com.hnszjc.wys.BROADCAST";
    private static String ACTION_RJS_BROADCAST = "com.hnszjc.rjs.BROADCAST";

    /*****************************************************************************************************
     * 窗口和webview

     *****************************************************************************************************/

    public String link_launch;
    /**
     * Local path of the downloaded install package; each install-permission success path turns it
     * into a File and passes it to m_handleMessage.installApk, and two of those paths show an
     * error toast when it is null.
     */
    public String upgrade_local_uri_package;
    //win_main
    RelativeLayout window_main;
    // win_splash
    FrameLayout window_splash;
    ImageView iv;
    XXActivity_WebView__dialog dlg;
    private Handler thread_msg_handler;
    ProgressDialog dialog = null;
    int thread_count = 0;
    long onKeyDown_back_last = 0;

    //webview
    Activity_WebView__WI wi = null;
    final boolean WEB_TECENT_TBS = true;
    final boolean WEB_ANDROID = false;

    /**
     * wi stays null until onCreate_webview_google, onCreate_webview_X5 or OnCreate_recreate_google
     * assigns it; most forwarders below skip the call while it is null, but
     * webview_setContentView, webview_init and webview_loadurl call it directly and need it set.
     * This getter returns null until then, and PopupShow_permissions sizes and anchors its popup
     * on the result.
     */
    public View getWebView()
    {
        if( wi != null )
            return wi.webview_getView();
        return null;
    }
    public View webview_getView()
    {
        return getWebView();
    }
    public void webview_addView( LinearLayout linearLayout, ViewGroup.LayoutParams params )
    {
        if( wi != null )
            wi.webview_addView( linearLayout, params );

    }
    public void webview_removeView(View web )
    {
        if( wi != null )
            wi.webview_removeView( web );
    }
    public void webview_setContentView()
    {
        wi.webview_setContentView();
    }
    public void webview_init()
    {
        wi.webview_init();
    }
    public void webview_loadurl( String strUrl )
    {
        wi.webview_loadurl( strUrl );
    }
    /**
     * File-chooser results arrive here from onActivityResult and are handed to the wrapper that
     * started the chooser.
     */
    public void webview_WebChromeClient_mUploadMessage( Intent i, int resultCode )
    {
        if( wi != null )
            wi.webview_WebChromeClient_mUploadMessage(i, resultCode);
    }
    public void webview_WebChromeClient_mUploadMessageForAndroid5(Intent i, int resultCode, int requestCode )
    {
        if( wi != null )
            wi.webview_WebChromeClient_mUploadMessageForAndroid5( i, resultCode, requestCode );
    }
    public void webview_onPause()
    {
        if( wi != null )
            wi.webview_onPause();
    }
    public void webview_onResume()
    {
        if( wi != null )
            wi.webview_onResume();
    }
    public void webview_onDestroy()
    {
        if( wi != null )
            wi.webview_onDestroy();
    }
    /**
     * Returns true only when the wrapper consumed the key, which onKeyDown uses to decide whether
     * to fall back to m_handleMessage; returns false when no wrapper exists.
     */
    public boolean webview_onKeyDown(int keyCode, KeyEvent event )
    {
        if( wi != null )
            return wi.webview_onKeyDown( keyCode, event );
        return false;
    }
    public void webview_ExecJS( String strJS)
    {
        if( wi != null )
            wi.webview_ExecJS( strJS );
    }
    public void webview_ExecJS_return_string(String strJS)
    {
        if( wi != null )
            wi.webview_ExecJS_return_string( strJS );
    }
    public void webview_goBack()
    {
        if( wi != null )
            wi.webview_goBack();
    }
    public void webview_clearHistory()
    {
        if( wi != null )
            wi.webview_clearHistory();
    }
    public void webview_clearFormData()
    {
        if( wi != null )
            wi.webview_clearFormData();
    }
    public void webview_clearCache( boolean includeDiskFiles )
    {
        if( wi != null )
            wi.webview_clearCache( includeDiskFiles );
    }
    public boolean webview_fileViewer( String path )
    {
        return false;
    }

    /**
     * Start page URL, written only through webview_setStartURL; webview_start loads whatever it
     * holds, so setStartURL has to come first or a null URL is loaded.
     */
    String m_url_start;
    public void webview_setStartURL( String url_start )
    {
        m_url_start = url_start;
    }
    public void webview_start()
    {
        webview_loadurl( m_url_start );
    }
    /**
     * setIntent runs before getLinkLaunchPara because that method reads getIntent(); without it
     * the old launch link would be parsed again. Non-view intents leave link_launch empty, which
     * the length check filters out.
     */
    @Override
    protected void onNewIntent( Intent intent ) {
        super.onNewIntent(intent);
        setIntent(intent);
        getLinkLaunchPara();
        if( link_launch != null && link_launch.length() > 10 ) {
            BRIDEREL_MessageProcess.PostMessageToH5( link_launch );
        }
    }
    /**
     * Handles only the unknown-sources request code and dispatches on the first requested
     * permission, so permissions must hold at least one entry. Granting install permission
     * installs the package at upgrade_local_uri_package; the contacts and phone cases only show a
     * toast on denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults ) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        if( requestCode == Application_helper.REQUEST_CODE_MANAGE_UNKNOWN_APP_SOURCES ) {
            switch (permissions[0]) {
                case Manifest.permission.REQUEST_INSTALL_PACKAGES:
                    if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ){
                        File file = new File(upgrade_local_uri_package);
                        m_handleMessage.installApk(file);
                    }else {
                        Toast.makeText(this, "您拒绝了安装升级包权限请求，系统无法正常工作！", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case Manifest.permission.READ_CONTACTS:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    } else {
                        //用户勾选了禁止后提示
                        Toast.makeText(this, "You denied the permission", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case Manifest.permission.CALL_PHONE:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    } else {
                        Toast.makeText(this, "You denied the permission", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }
    /**
     * For the unknown-sources request code, installs the pending package, or shows a toast when no
     * package path has been recorded; other codes are ignored.
     */
    public void onPermissionsGranted( int requestCode, List<String> permissions) {
        if( requestCode == Application_helper.REQUEST_CODE_MANAGE_UNKNOWN_APP_SOURCES ) {
            if( upgrade_local_uri_package != null ) {
                File file = new File(upgrade_local_uri_package);
                m_handleMessage.installApk( file );
            }else{
                Toast.makeText( this, "未知系统错误5，请重启应用", Toast.LENGTH_LONG).show();
            }

        }
    }
    /**
     * The dialog cannot be cancelled by back, so the user must pick a button: confirm opens the
     * install-permission settings through m_handleMessage, and cancel just dismisses.
     */
    public void onPermissionsDenied( int requestCode, List<String> permissions) {
        //提示权限修改弹框

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("提示");
        builder.setMessage("需要打开允许来自此来源，请去设置中开启此权限,是否同意?");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                m_handleMessage.startInstallPermissionSettingActivity();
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
    }
    /**
     * Posts the text to mHandler instead of showing it, so any thread may call it; success picks
     * msg_toast_long, failure picks msg_toast_short, and m_handleMessage does the display on the
     * main thread.
     */
    public void Toast( String message, boolean success ) {
        Message msg = new Message();
        if( success ) {
            msg.what = Application_helper.msg_toast_long;
        }else{
            msg.what = Application_helper.msg_toast_short;
        }
        msg.obj = message;
        mHandler.sendMessage( msg );
    }

    /**
     * Starts the home screen as a new task, which sends the app to the background; the activity
     * itself is not finished.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);

    }
    /**
     * Swaps the splash frame for the main layout.
     */
    public void show_webview(){
        window_splash.setVisibility(View.GONE);
        window_main.setVisibility( View.VISIBLE );
    }
    /**
     * Saves the chosen type under webview_type so it persists, installs the wrapper, then runs the
     * shared init; onCreate_webview_X5 follows the same path with the X5 wrapper and m_bUseX5 set.
     */
    void onCreate_webview_google(){
        Application_helper.setProfileString( this, "webview_type","google");
        wi = new Activity_WebView__WI_Google( this );
        m_bUseX5 = false;
        onCreate_webview_init();
    }
    void onCreate_webview_X5(){
        Application_helper.setProfileString( this, "webview_type","tencent");
        wi = new Activity_WebView__WI_X5(this);
        m_bUseX5 = true;
        onCreate_webview_init();
    }
    void getLinkLaunchPara(){
        link_launch = "";

            Intent intent = getIntent();
            String action = intent.getAction();
            // 判断来源
            if (Intent.ACTION_VIEW.equals(action)) {
                Uri uri = intent.getData();
                if (uri != null) {
                    String id = uri.getQueryParameter("inviteId");  // uri 可根据业务替换
                    Map<String, String> para = new HashMap<String,String>();
                    para.put("uri",uri.toString());
                    para.put("scheme",uri.getScheme());
                    para.put("authority",uri.getAuthority());
                    para.put("host",uri.getHost());
                    para.put("path",uri.getPath());
                    para.put("query",uri.getQuery());
                    para.put("inviteId",id);
                    link_launch = BRIDEREL_Message.JSONStringFromValue( "system","launch", para, null, false );
                }

            }
    }
    PopupWindow popupWindow_permissions=null;

    /**
     * Any earlier popup is hidden first, so at most one exists. Its size is the web view width
     * minus 40 px by 310 px, placed at the top with offsets 10 and 100; getWebView must return a
     * view, so a wrapper is required.
     */
    public void PopupShow_permissions( String title, String msg ){
        PopupHide_permissions();
        // 获取popupWindow的视图
        View popupView = getLayoutInflater().inflate( R.layout.popupview_permissions, null);
        TextView txt_popupview_permissions = (TextView)popupView.findViewById(R.id.txtTitle);
        TextView txt_popupview_permissions_msg = (TextView)popupView.findViewById(R.id.txtContent);
        txt_popupview_permissions.setText( title );
        txt_popupview_permissions_msg.setText( msg );

        // 设置popupWindow的宽度和高度
        popupWindow_permissions = new PopupWindow(popupView, getWebView().getWidth()-40, 310);
        // 设置点击外部是否可以关闭popupWindow
        popupWindow_permissions.setOutsideTouchable(true);
        // 将popupWindow显示在view组件的某个位置
        popupWindow_permissions.showAtLocation(getWebView(), Gravity.TOP,10,100);
    }
    /**
     * Does nothing when there is no popup; otherwise the field is cleared so the next show starts
     * from scratch.
     */
    public void PopupHide_permissions(){
        if( popupWindow_permissions == null )
            return;
        if( popupWindow_permissions.isShowing() )
            popupWindow_permissions.dismiss();  //隐藏提示pop
        popupWindow_permissions = null;
    }

    /*****************************************************************************************************
     * 消息、权限处理
     *****************************************************************************************************/

    public class Thread_downloadstatus extends Thread {
        @Override
        public void run() {
            try {
                // Polls Check_Download_status every 3000 ms. With the default 20000 ms timeout, a
                // book last updated at time 0 is reported on the first poll after 20000 ms, that
                // is, between 20 and 23 seconds later. Any exception, including an interrupt
                // during sleep, ends the loop for good.
                while( true ){
                    sleep( 3000 );
                    Check_Download_status();
                }
            }catch( Exception e ){
            }

        }
    }
    Thread_downloadstatus thread_downloadstatus = new Thread_downloadstatus();
    public WXEntryMethod m_WXEntryMethod = new WXEntryMethod(this);
    public WXPayEntryMethod m_WXPayEntryMethod = new WXPayEntryMethod( this );
    Activity_WebView_ext activity_WebView_ext;
    /**
     * Receives every message mHandler handles, including toasts, permission results and messages
     * from the page.
     */
    public Activity_WebView_handleMessage m_handleMessage = new Activity_WebView_handleMessage(this);
    public BRIDEREL_MessageProcess briderel_MessageProcess = null;
    public ErrorReturn book_install_error = new ErrorReturn();
    String url_webview;
    int book_update_tipped = 0;
    //通过handler 传递参数
    public Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            //主线程执行的操作

            m_handleMessage.handleMessage( msg );
        }
    };
    boolean m_bWaitingUpgrade = true;
    // bShowAll为true时显示全部权限项，否则只显示传入为true的权限项
    void permissionsAlert(boolean bShowAll, boolean PermStorage, boolean PermCamera, boolean PermDevice, boolean Permmicrophone, boolean PermInstall, boolean PermPos ){

        // Inflates the permission explanation dialog and, unless bShowAll is set, hides each row
        // whose flag is false; rows missing from the layout are skipped by the null checks. Cancel
        // exits the app, and OK requests storage permissions through getPermissions_app.
        View view = LayoutInflater.from(this).inflate(R.layout.alertdialog_layout, null, false);
        LinearLayout ll;
        if( bShowAll == false ){
            if( PermStorage == false ){
                ll = (LinearLayout)view.findViewById(R.id.auth_storage);
                if( ll != null )
                    ll.setVisibility( View.GONE );
            }
            if( PermCamera == false ){
                ll = (LinearLayout)view.findViewById(R.id.auth_camera);
                if( ll != null )
                    ll.setVisibility( View.GONE );
            }
            if( Permmicrophone == false ){
                ll = (LinearLayout)view.findViewById(R.id.auth_microphone);
                if( ll != null )
                    ll.setVisibility( View.GONE );
            }
            if( PermDevice == false ){
                ll = (LinearLayout)view.findViewById(R.id.auth_device);
                if( ll != null )
                    ll.setVisibility( View.GONE );
            }
            if( PermInstall == false ){
                ll = (LinearLayout)view.findViewById(R.id.auth_install);
                if( ll != null )
                    ll.setVisibility( View.GONE );
            }
            if( PermPos == false ){
                ll = (LinearLayout)view.findViewById(R.id.auth_pos);
                if( ll != null )
                    ll.setVisibility( View.GONE );
            }
        }
        final AlertDialog dialog = new AlertDialog.Builder( this ).setView( view ).create();
        Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        Button btn_OK = (Button) view.findViewById(R.id.btn_OK);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss( );
                Application_hnszjc.exitAPP();
            }
        });
        btn_OK.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                getPermissions_app();
            }
        });
        // Neither back nor an outside tap closes the dialog, so the user must choose one of the
        // two buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    /**用于存储文件下载状态*/
    class Thread_downloadstatus_status{
        /**
         * One entry per book being downloaded: time_status_change holds the epoch milliseconds of
         * the last update, and timeout holds the allowed silence, 20000 ms unless a caller passes
         * a positive value.
         */
        public String bookid = "";
        public String userid = "";
        public int status = 0;
        long time_status_change = 0;
        long timeout = 20 * 1000;
    }
    final long Thread_Download_timeout = 20 * 1000;  // 20秒钟没有状态改变即超时
    /**
     * Template of a stopDownload textbook message; Check_Download_status substitutes _BOOKID_ and
     * _USERID_ and feeds the result in as if it came from the page.
     */
    String Thread_Download_status_MsgTem = "{\"scene\":\"textbook\",\"args\":{\"action\":\"stopDownload\",\"bookId\":\"_BOOKID_\",\"bookExe\":\"\",\"bookUrl\":\"\",\"bookMd5\":\"\",\"pressCode\":\"rj\",\"type\":\"h5\",\"userId\":\"_USERID_\"}}";
    /**用户保存书籍下载状态，书籍ID(bookid)和下载状态*/
    Map<String, Thread_downloadstatus_status> Thread_downloadstatus_map = new HashMap<String, Thread_downloadstatus_status>();
    /**
     * Guards Thread_downloadstatus_map, which the polling thread and callers of
     * Set_Download_status share. The map is keyed by bookid alone, and an existing entry keeps the
     * userid it was created with.
     */
    ReentrantLock Thread_downloadstatus_lock = new ReentrantLock();
    /**
     * false removes the book's entry; true creates or refreshes it, resetting the timestamp and
     * the timeout, where a zero or negative timeout means 20000 ms. Example: a call at t=5000 with
     * timeout 0 makes the book expire once a poll sees t above 25000. The unlock follows the
     * catch-all, so an ordinary exception still releases the lock.
     */
    public void Set_Download_status( String userid, String bookid, long timeout,  boolean isDownloading ){
        Log2.d(Log2.tag,"超时检测之设置下载状态：userid="+userid+",bookid="+bookid+",isDownloading="+isDownloading);
        Thread_downloadstatus_lock.lock();
        try{
            if( isDownloading == false ){
                Thread_downloadstatus_map.remove(bookid);
            }else {
                Thread_downloadstatus_status cell;
                if( Thread_downloadstatus_map.containsKey( bookid )) {
                    cell = Thread_downloadstatus_map.get(bookid);
                }else{
                    cell = new Thread_downloadstatus_status();
                    cell.userid = userid;
                    cell.bookid = bookid;
                }
                if( timeout > 0 ) {
                    cell.timeout = timeout;
                }else{
                    cell.timeout = Thread_Download_timeout;
                }
                cell.time_status_change = new Date().getTime();
                Thread_downloadstatus_map.put(bookid, cell);
                Log2.d(Log2.tag,"超时检测之设置下载状态：userid="+userid+",bookid="+bookid+",时间="+cell.time_status_change);
            }
        }catch(Exception e){
        }
        Thread_downloadstatus_lock.unlock();

    }
    /**
     * Under the lock, reports every entry silent for longer than its timeout and drops it. The
     * test is strictly greater, so an entry exactly at its timeout does not expire yet. Removal
     * goes through the iterator, which is what lets the map change during the loop. Each report
     * goes through BRIDEREL_postMessage_process, so the page receives it on the main thread.
     */
    void Check_Download_status(){
        Thread_downloadstatus_lock.lock();
        try{
         long time = new Date().getTime();
         for( Iterator<Thread_downloadstatus_status> it = Thread_downloadstatus_map.values().iterator(); it.hasNext(); ){
             Thread_downloadstatus_status cell = it.next();
             if (time - cell.time_status_change > cell.timeout ){
                 Log2.d(Log2.tag,"超时检测之超时，发送假的终止下载消息：userid="+cell.userid+",bookid="+cell.bookid+",最近下载时间="+cell.time_status_change+",当前时间="+time);
                 String msg = Thread_Download_status_MsgTem.replace("_BOOKID_", cell.bookid).replace("_USERID_", cell.userid );
                 BRIDEREL_postMessage_process( msg );
                 it.remove();
             }
         }
        }catch(Exception e){

        }
        Thread_downloadstatus_lock.unlock();

    }
    /**
     * Parses msg only to validate it, then posts the original text as msg_briderel_message_fromJS
     * to the activity's handler. Invalid JSON gets a toast through runOnUiThread, because callers
     * such as the polling thread are not on the main thread. Needs sInstance.
     */
    static void BRIDEREL_postMessage_process( String msg ){
        try {

            JSONObject o = new JSONObject(msg);
            Message msg1 = new Message();
            msg1.what = Application_helper.msg_briderel_message_fromJS;
            msg1.obj = msg;
            sInstance.mHandler.sendMessage(msg1);
        } catch (Exception e1) {
            sInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(sInstance, "消息格式有误", Toast.LENGTH_LONG).show();
                }
            });
        }
    }
    /*******************************************************************************************************************
     * 说明：通过blob下载数据，模板，执行时，blobUrl被替换
     * js内容， 执行此内容后，会执行 window.middleware.saveBlobData(base64) java函数
     * js返回： 直接返回NULL，后续通过java函数 window.middleware.saveBlobData(base64) 方式，再行调用js尝试获得值
     *******************************************************************************************************************/
    public static String downloadFromBlobUrl( String blobUrl){
        // The blob URL is spliced into a single-quoted JavaScript string. Only a 200 response
        // calls saveBlobData; other statuses report nothing back to Java.
        String s =
                "javascript: var xhr = new XMLHttpRequest();" +
                        "xhr.open('GET', '"+blobUrl+"', true);" +
                        "xhr.setRequestHeader('Content-type','octet/stream');" +
                        "xhr.responseType = 'blob';" +
                        "xhr.onload = function(e) {" +
                        "    if (this.status == 200) {" +
                        "        var blobFile = this.response;" +
                        "        var reader = new FileReader();" +
                        "        reader.readAsDataURL(blobFile);" +
                        "        reader.onloadend = function() {" +
                        "            downloadeddata = reader.result;" +
                        "            window.middleware.saveBlobData(downloadeddata);" +
                        "        }" +
                        "    }" +
                        "};" +
                        "xhr.send();";
        return s;
    }

    Thread thread_download = null;
    public void init(){
        Application_hnszjc.getInstance().init();
    }
    /**
     * Requests the storage group. A full grant does nothing further and a partial grant posts
     * msg_permissions_part. On denial, quick true posts msg_permissions_denyAlways and quick false
     * posts msg_permissions_error. Each message carries an empty string and is paired with a
     * toast.
     */
    void getPermissions_app( ){
        XXPermissions.with( this )
                .permission(Permission.Group.STORAGE )
                .request(new OnPermission() {
                    @Override
                    public void hasPermission(List<String> granted, boolean isAll) {
                        if( isAll ) {
                        }else {
                            Message msg = new Message();
                            msg.what = Application_helper.msg_permissions_part;
                            msg.obj = "";
                            mHandler.sendMessage( msg );
                            Toast.makeText( Activity_WebView.this, "获取权限失败，但部分权限未正常授予！！！", Toast.LENGTH_LONG).show();
                        }
                    }
                    @Override
                    public void noPermission(List<String> denied, boolean quick) {
                        if( quick ) {
                            Message msg = new Message();
                            msg.what = Application_helper.msg_permissions_denyAlways;
                            msg.obj = "";
                            mHandler.sendMessage( msg );
                            Toast.makeText( Activity_WebView.this, "被永久拒绝授权，请手动授予权限", Toast.LENGTH_LONG).show();
                        }else {
                            Toast.makeText( Activity_WebView.this, "获取权限失败", Toast.LENGTH_LONG).show();
                            Message msg = new Message();
                            msg.what = Application_helper.msg_permissions_error;
                            msg.obj = "";
                            mHandler.sendMessage( msg );
                        }
                    }});
    }
    /**
     * Returns true at once when install permission is already held. Otherwise it starts an
     * asynchronous request and returns false; nReturnmsg arrives later on mHandler if the user
     * grants it. getPermissions_upgrade differs only in its error text.
     */
    public boolean getPermissions_installpackages( int nReturnmsg, Object oMsgobj ){
        boolean bret = true;
        //先获取系统是否授权来源未知，如果未授权，先去授权
        if (!XXPermissions.isHasPermission(this, Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
            final String err = "获取权限失败，无法安装数字教材阅读器！";
            getPermissions_install( nReturnmsg, oMsgobj, err );
            bret = false;
        }
        return bret;

    }
    public boolean getPermissions_upgrade( int nReturnmsg, Object oMsgobj ){
        boolean bret = true;
        //先获取系统是否授权来源未知，如果未授权，先去授权
        if (!XXPermissions.isHasPermission(this, Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
            final String err = "获取权限失败，系统无法升级，系统功能将受影响！";
            getPermissions_install( nReturnmsg, oMsgobj, err );
            bret = false;
        }
        return bret;

    }
    /**
     * Passes 0 as the failure message, so a refusal only shows a toast.
     */
    public void getPermissions_install( int nReturnmsg, Object oMsgobj, String err ){
        getPermissions_installpackage_returnmsg( nReturnmsg, oMsgobj, 0, null, err );
    }
    /**
     * A full grant posts nReturnmsg with oMsgobj. A partial grant or a denial shows err when it is
     * non-empty, adding a settings hint when quick is true. It posts err_n_returnmsg only if that
     * is non-zero, so 0 means no failure message and cannot itself be used as one.
     */
    public void getPermissions_installpackage_returnmsg( int nReturnmsg, Object oMsgobj, int err_n_returnmsg, Object err_o_msgobj, String err ){
        XXPermissions.with(this).permission(Manifest.permission.REQUEST_INSTALL_PACKAGES).request(new OnPermission() {
            @Override
            public void hasPermission(List<String> granted, boolean isAll) {
                if (isAll) {
                    Message msg = new Message();
                    msg.what = nReturnmsg;
                    msg.obj = oMsgobj;
                    mHandler.sendMessage(msg);
                } else {

                    if( err != null && err.length() > 0)
                        Toast.makeText(Activity_WebView.this, err, Toast.LENGTH_LONG).show();
                    if( err_n_returnmsg != 0 ) {
                        Message msg = new Message();
                        msg.what = err_n_returnmsg;
                        msg.obj = err_o_msgobj;
                        mHandler.sendMessage(msg);
                    }

                }
            }

            @Override
            public void noPermission(List<String> denied, boolean quick) {

                if (quick) {
                    if( err != null && err.length() > 0)
                        Toast.makeText(getApplicationContext(), "被永久拒绝授权，" + err + "，请进入系统应用设置，授权安装外部应用", Toast.LENGTH_LONG).show();
                } else {
                    if( err != null && err.length() > 0)
                        Toast.makeText(getApplicationContext(), err, Toast.LENGTH_LONG).show();
                }
                if( err_n_returnmsg != 0 ) {
                    Message msg = new Message();
                    msg.what = err_n_returnmsg;
                    msg.obj = err_o_msgobj;
                    mHandler.sendMessage(msg);
                }
            }
        });
    }
    /**
     * Registers MsgReceiver with a required sender permission, so only senders holding it are
     * delivered. Paired with the unregister in onStop, broadcasts arrive only between start and
     * stop.
     */
    @Override
    protected void onStart() {
        super.onStart( );
        // 创建IntentFilter，设置过滤类型为发送广播的广播名
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( ACTION_WYS_BROADCAST);
        intentFilter.addAction( ACTION_RJS_BROADCAST );
        registerReceiver( MsgReceiver, intentFilter, "com.briderel.permission.BROADCAST", null );
    }

    @Override
    protected void onStop( ) {
        super.onStop();
        unregisterReceiver( MsgReceiver );
    }
    /**
     * Forwards the data extra of either accepted action to briderel_MessageProcess. Intents
     * without extras return early, and messages arriving before onCreate_webview_init has created
     * the processor are dropped. A missing data key passes null on.
     */
    BroadcastReceiver MsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            if ( null == intent ) {
                return;
            }
            String strAction = intent.getAction();
            if (ACTION_WYS_BROADCAST.equals(strAction) ||
                    ACTION_RJS_BROADCAST.equals(strAction) ) {
                // 将广播中的数据交给消息处理
                Bundle b = intent.getExtras();
                if(b == null) {
                    return;
                }
                String strJSON = b.getString( "data" );
                if( briderel_MessageProcess != null ){
                    briderel_MessageProcess.BRIDEREL_ebook_BroadcastReceiver( strJSON );
                }

            }
        }
    };
    /**
     * The first call creates the toast with sInstance and the given duration; later calls only
     * replace the text, so the duration of the first call stays in force.
     */
    public static Toast ShowSingletonToast( String msg, int time) {
        if (mToast == null) {
            mToast = Toast.makeText(sInstance, msg, time );
        } else {
            mToast.setText(msg);

        }
        mToast.show();
        return mToast;
    }
    /**
     * Marks WebViewWorking as 1; onCreate resets it to 0, so the stored value tells whether a page
     * finished loading since the last creation.
     */
    public void onPageFinished( String url ) {
       Application_helper.setProfileString( this,"WebViewWorking", "1" );
    }
    /**
     * Routes results by request code: QR code, picture, avatar and test-paper codes go to
     * briderel_MessageProcess or its helpers, which must therefore exist. Everything else falls to
     * the default branch, which handles file choosers and the unknown-sources settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case Application_helper.REQUEST_CODE_H5QRCODE:
                briderel_MessageProcess.request_process(requestCode, resultCode,data);
                break;
            case Application_helper.REQUEST_CODE_AVATAR_TAKE_PICTURE:
            case Application_helper.REQUEST_CODE_AVATAR_CUT_PICTURE:
            case Application_helper.REQUEST_CODE_AVATAR_LOAD_IMAGE:
                briderel_MessageProcess.avatarHelper.avator_request_process( requestCode, resultCode, data);
                break;
            case Application_helper.REQUEST_CODE_TAKE_PICTURE: {     //拍照
                briderel_MessageProcess.takePictureHelper.request_process( requestCode, resultCode, data);
                break;
            }
            case Application_helper.REQUEST_CODE_QRCODE: {     //条码扫描
                briderel_MessageProcess.qrcodeHelper.request_process( requestCode, resultCode, data);
                break;
            }
            case Application_helper.REQUEST_CODE_TESTPAPER_TAKEPICTURE:
            case Application_helper.REQUEST_CODE_TESTPAPER_SCAN:
            case Application_helper.REQUEST_CODE_TESTPAPER_QRCODE:
            case Application_helper.REQUEST_CODE_TESTPAPER_AVATAR:
            case Application_helper.REQUEST_CODE_TESTPAPER_AVATAR_TAKE_PICTURE:
            case Application_helper.REQUEST_CODE_TESTPAPER_AVATAR_CUT_PICTURE:
            case Application_helper.REQUEST_CODE_TESTPAPER_AVATAR_LOAD_IMAGE:
                briderel_MessageProcess.request_process( requestCode, resultCode, data );
                break;
            default:{

                    if (requestCode == Application_helper.REQUEST_CODE_FILECHOOSER_RESULTCODE) {
                        webview_WebChromeClient_mUploadMessage( data, resultCode );
                    } else if( requestCode == Application_helper.REQUEST_CODE_FILECHOOSER_RESULTCODE_FOR_ANDROID_5 || requestCode == Application_helper.REQUEST_CODE_FILESAVE_RESULTCODE_FOR_ANDROID_5 ) {
                        webview_WebChromeClient_mUploadMessageForAndroid5( data, resultCode, requestCode );
                    }

                // On RESULT_OK the pending package is installed. A resultCode of 0, the value of
                // RESULT_CANCELED, reopens the install-permission settings on Android 8.0 (API 26)
                // and later, so cancelling sends the user back there again.
                if( requestCode == Application_helper.REQUEST_CODE_MANAGE_UNKNOWN_APP_SOURCES ) {
                    if( resultCode == RESULT_OK ) {
                        if( upgrade_local_uri_package != null ) {
                            File file = new File(upgrade_local_uri_package);
                            m_handleMessage.installApk( file );
                        }else{
                            Toast.makeText( this, "未知系统错误6，请重启应用！", Toast.LENGTH_SHORT).show();

                        }


                    }else if ( resultCode == 0 ){   //  拒绝授权
                        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 如果当前版本8.0以上
                            m_handleMessage.startInstallPermissionSettingActivity();
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        // A video player that consumes back takes precedence over the page.
        if (Jzvd.backPress()) {
            return true;
        }
        // Check if the key event was the Back button and if there's history
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            // For back, the wrapper gets the first chance; if it declines,
            // m_handleMessage.briderel_check_3third_page decides. Either way true is returned, so
            // back never reaches the default handling that would finish the activity.
            if( webview_onKeyDown( keyCode, event ) )
                return true;
            m_handleMessage.briderel_check_3third_page();
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);

    }
    /**
     * Rebuilds the Google wrapper without touching the profile or calling onCreate_webview_init,
     * so the message processor, sInstance and start URL are kept from earlier and webview_start
     * reloads the URL set before. msg_permissions_apply is posted 1 ms later, so it runs after
     * this method returns.
     */
    public void OnCreate_recreate_google( ){

        wi = new Activity_WebView__WI_Google( this );
        m_bUseX5 = false;
        webview_setContentView();
        // The count is raised in onCreate before its own check, so the first creation sees 1 and
        // shows the splash, while a second creation sees 2 and skips it.
        if( Application_hnszjc.getInstance().MainView_onCreate_RunTimes < 2) {
            SplashView.showSplashView( Activity_WebView.this, 100, R.drawable.splash_logo, new SplashView.OnSplashViewActionListener() {
                @Override
                public void onSplashImageClick(String actionUrl) {
                    Log2.d("SplashView", "img clicked. actionUrl: " + actionUrl);
                }

                @Override
                public void onSplashViewDismiss(boolean initiativeDismiss) {
                    Log2.d("SplashView", "dismissed, initiativeDismiss: " + initiativeDismiss);
                }
            });
        }
        webview_init();
        webview_start();
        mHandler.sendEmptyMessageDelayed( Application_helper.msg_permissions_apply, 1 );
    }
    /**
     * true while the X5 wrapper is active, false for the Google one.
     */
    boolean m_bUseX5 = false;
    /**
     * getLinkLaunchPara runs before super.onCreate because it needs only the intent, and setTheme
     * must precede super.onCreate to take effect. WebViewWorking is reset to 0 and
     * webview_force_google set to 1. Then msg_wait_webview_init is posted 1 ms later, so
     * m_handleMessage handles it after onCreate returns. Exceptions are printed and creation
     * continues.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){

        getLinkLaunchPara();
        activity_WebView_ext =  new Activity_WebView_ext(this);
        Application_hnszjc.getInstance().MainView_onCreate_RunTimes++;
        try {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);

            Application_helper.setProfileString( this,"WebViewWorking", "0" );
            setContentView(R.layout.activity_webview);
            if( Application_hnszjc.getInstance().MainView_onCreate_RunTimes < 2) {
                SplashView.showSplashView( this, 100, R.drawable.splash_logo, new SplashView.OnSplashViewActionListener() {
                    @Override
                    public void onSplashImageClick(String actionUrl) {
                        Log2.d("SplashView", "img clicked. actionUrl: " + actionUrl);
                    }

                    @Override
                    public void onSplashViewDismiss(boolean initiativeDismiss) {
                        Log2.d("SplashView", "dismissed, initiativeDismiss: " + initiativeDismiss);
                    }
                });
            }
            Application_helper.setProfileString( this, "webview_force_google", "1" );
            mHandler.sendEmptyMessageDelayed(Application_helper.msg_wait_webview_init, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Order matters here: the wrapper is initialised, then briderel_MessageProcess is built and
     * sInstance published, since static helpers and broadcasts depend on both. If the asset
     * debug_para.txt contains html_copy, the copy asset folder is copied to the system home
     * directory and its index.html is loaded; otherwise the bundled asset page is loaded. A
     * pending launch link longer than 10 characters is then posted to the page.
     */
    void onCreate_webview_init(){

        webview_init();

        briderel_MessageProcess = new BRIDEREL_MessageProcess( this );
        // 注册微信login的注册信息
        m_WXEntryMethod.WX_login_reg();
        m_WXPayEntryMethod.init();

        sInstance = this;
        Application_hnszjc.getHelper().ACTIVITY_main = this;
        String debug = FileUtilities.ResAssets2String( this,"debug_para.txt");
        if( debug != null && debug.indexOf( "html_copy" ) >= 0  ){
            FileUtilities.ResAssets2Storage( this,"copy", Application_hnszjc.getHelper().getHome_system(), true );
            webview_setStartURL( "file://" + Application_hnszjc.getHelper().getHome_system() + "/index.html");
        }else
            webview_setStartURL( "file:///android_asset/index.html" );
        webview_start();


        if( link_launch != null && link_launch.length() > 10 ) {

            BRIDEREL_MessageProcess.PostMessageToH5( link_launch );
        }

        Activity_WebView_H5MessageTest.onCreate_test_JS_postmessage();
    }


    @Override
    protected void onPause() {
        super.onPause();
        webview_onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webview_onResume();
        // Keeps landscape if it was requested; any other requested orientation, including
        // unspecified, becomes portrait.
        if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){ //请求设置的方向初始化异常，则继续请求，纠正设置
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }
    }




    @Override
    protected void onDestroy() {
        // The wrapper is torn down before super.onDestroy.
        webview_onDestroy();
        super.onDestroy();
    }

    /**
     * Two-step history written by shouldOverrideUrlLoading: each navigation moves lasturl into
     * lastlasturl. Visiting A, B, then C leaves lasturl C and lastlasturl B, so after C fails
     * errorPage reloads B, the page before it.
     */
    public String lasturl = null;
    public String lastlasturl = null;

    /**
     * Payment-scheme URLs are ignored. http URLs reload lastlasturl when it is known and show a
     * toast, and anything else only shows a toast. If getString_SystemPara returns null,
     * startsWith throws and the catch shows the exception text instead.
     */
    public void errorPage( String url ) {
        try {
            String lowerUrl = url.toLowerCase();
            String headWeixin = Application_hnszjc.getHelper().getString_SystemPara("weixinhead");

            if (lowerUrl.startsWith(headWeixin) ||
                    lowerUrl.startsWith("alipays:")) {    // 支付宝
            } else if (lowerUrl.startsWith( "http" ) ){ // 网页总无法访问，则重新进入上次页面
                if (lastlasturl != null) {
                    webview_loadurl( lastlasturl );
                }
                ShowSingletonToast("访问页面出错:" + url, Toast.LENGTH_SHORT);
            }else{
                ShowSingletonToast("访问页面出错:" + url, Toast.LENGTH_SHORT);
            }
        } catch (Exception e1) {
            ShowSingletonToast("访问页面出错: " + e1.toString(), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Routes payment-scheme links to other apps and loads every other URL in the same view, while
     * tracking the two-step history.
     */
    class webViewClient extends WebViewClient {


        @Override
        public boolean shouldOverrideUrlLoading( WebView view, String url) {
            Log2.v( Log2.tag,"shouldOverrideUrlLoading:" + url );
            String lowerUrl = url.toLowerCase();
            String system_header = Application_hnszjc.getHelper().getString_SystemPara( "weixinhead" );
            // With no weixinhead prefix configured, only alipays: links leave the web view.
            if( (system_header != null && system_header.length() > 0 && lowerUrl.startsWith( system_header )) // 微信
                    || lowerUrl.startsWith("alipays:")) { // 支付宝

                // Hands the link to the system as a view intent. If no activity can take it,
                // errorPage is called, which does nothing for these schemes, and returning true
                // still keeps the view from loading the link.
                try {
                    Intent intent = new Intent();

                    intent.setAction("android.intent.action.VIEW");

                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    startActivity(intent);
                    return true;
                } catch (Exception e) {
                    errorPage(view, url);
                    return true;
                }
            }
            // Loading manually and returning true keeps every non-payment navigation inside this
            // view.
            lastlasturl = lasturl;
            lasturl = url;
            view.loadUrl(url);
            return true;
        }
        /**
         * Takes the same branches as the activity's errorPage, but reloads into the given view
         * rather than through the wrapper.
         */
        void errorPage( WebView view, String url ) {
            try {
                String lowerUrl = url.toLowerCase();
                String headWeixin = Application_hnszjc.getHelper().getString_SystemPara("weixinhead");

                if (lowerUrl.startsWith(headWeixin) ||
                     lowerUrl.startsWith("alipays:")) {    // 支付宝
                } else if (lowerUrl.startsWith( "http" ) ){ // 网页总无法访问，则重新进入上次页面
                    if (lastlasturl != null) {
                        view.loadUrl( lastlasturl );
                    }
                    ShowSingletonToast("访问页面出错:" + url, Toast.LENGTH_SHORT);
                }else{
                    ShowSingletonToast("访问页面出错:" + url, Toast.LENGTH_SHORT);
                }
            } catch (Exception e1) {
                ShowSingletonToast("访问页面出错: " + e1.toString(), Toast.LENGTH_SHORT);
            }
        }
        @Override
        public void onPageFinished( WebView view, String url ) {


            Log2.v( Log2.tag,"onPageFinished:" + url );
            super.onPageFinished(view, url);
        }
        @Override
        public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // On API 23 and later this older overload returns without action; only earlier
            // versions reach errorPage.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                return;
            }
            errorPage( view, failingUrl );
        }
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if ( request.isForMainFrame() ) {

            }
        }
    }

}
