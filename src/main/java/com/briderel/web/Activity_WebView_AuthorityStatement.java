/*
 * Shows a local agreement page in an X5 WebView and, once the page reports a choice through the
 * "middleware" JavaScript bridge, either offers to exit or records agreement, asks the user to
 * accept the permission notice, requests camera, microphone and storage permissions, and then
 * starts Activity_WebView and finishes. If SplashActivity.hasAgreeContract already reports
 * agreement, onCreate skips the page and launches at once. Bridge calls and permission callbacks
 * reach the UI through mHandler messages or runOnUiThread, and each permission outcome becomes a
 * message whose case shows an exit-or-retry dialog. The static helpers store "1" under the
 * authstat and permstat keys in a named SharedPreferences file and test for it.
 */
package com.briderel.web;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.hjq.permissions.OnPermission;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.briderel.R;
import com.briderel.SplashActivity;
import com.briderel.app.Application_helper;
import com.briderel.app.Application_hnszjc;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.HashMap;
import java.util.List;

public class Activity_WebView_AuthorityStatement  extends Activity {
    /**
     * SharedPreferences key for the agreement flag; hasAgreeContract treats only the value "1" as
     * agreed.
     */
    static final String authstat = "authstat";
    /**
     * SharedPreferences key for the permission flag, written and read the same way as authstat.
     */
    static final String permstat = "permstat";
    private static final String LOCAL_PAGE_PREFIX = "file:///android_asset/";
    private ProgressDialog dialog;
    private WebView webView;
    /**
     * Written in onPageStarted and read by the bridge methods on another thread, so it is volatile
     * for visibility; it starts as the agreement page so isLocalPage holds before the first
     * onPageStarted.
     */
    private volatile String currentPageUrl = LOCAL_PAGE_PREFIX + "system/agree.html";

    private boolean isLocalPage() {
        String url = currentPageUrl;
        return url != null && url.startsWith(LOCAL_PAGE_PREFIX) && !url.contains("..");
    }
    /**
     * The close_splash and permissions_ok messages each set one of these flags, and whichever
     * arrives second starts Activity_WebView; bMainActivityLaunched keeps that start to one.
     */
    boolean bPermissionsOK = false;
    boolean bCanClose = false;
    boolean bMainActivityLaunched = false;
    /**
     * Inflates the permission notice; when isQuit is false each false flag hides its matching row,
     * and when isQuit is true every row stays. The dialog cannot be dismissed without a button:
     * cancel exits the app, while OK records permission agreement through SplashActivity and
     * starts the runtime request.
     */
    void permissionsAlert(boolean isQuit,boolean auth_storage,boolean auth_camera,boolean auth_device,boolean auth_microphone,boolean auth_install,boolean auth_pos){
        LayoutInflater inflater = LayoutInflater.from(this);
        View alert_layout = inflater.inflate(R.layout.alertdialog_layout,null,false);
        if(!isQuit){
            if(!auth_storage){
                LinearLayout layout = (LinearLayout) alert_layout.findViewById(R.id.auth_storage);
                if(layout != null){
                    layout.setVisibility(View.GONE);
                }
            }
            if(!auth_camera){
                LinearLayout layout = (LinearLayout) alert_layout.findViewById(R.id.auth_camera);
                if(layout != null){
                    layout.setVisibility(View.GONE);
                }
            }
            if(!auth_device){
                LinearLayout layout = (LinearLayout) alert_layout.findViewById(R.id.auth_device);
                if(layout != null){
                    layout.setVisibility(View.GONE);
                }
            }
            if(!auth_microphone){
                LinearLayout layout = (LinearLayout) alert_layout.findViewById(R.id.auth_microphone);
                if(layout != null){
                    layout.setVisibility(View.GONE);
                }
            }
            if(!auth_install){
                LinearLayout layout = (LinearLayout) alert_layout.findViewById(R.id.auth_install);
                if(layout != null){
                    layout.setVisibility(View.GONE);
                }
            }
            if(!auth_pos){
                LinearLayout layout = (LinearLayout) alert_layout.findViewById(R.id.auth_pos);
                if(layout != null){
                    layout.setVisibility(View.GONE);
                }
            }

        }

        // Declared final so the two click listeners can dismiss this same dialog.
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(alert_layout).create();
        final Button btn_cancel = (Button) alert_layout.findViewById(R.id.btn_cancel);
        final Button btn_OK = (Button) alert_layout.findViewById(R.id.btn_OK);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Application_hnszjc.exitAPP();
            }
        });

        btn_OK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                SplashActivity.agreePermission(Activity_WebView_AuthorityStatement.this);
                getPermissions();
            }
        });
        // Both flags are off so neither back nor an outside touch can close the notice without a
        // choice.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        dialog.show();
    }
    /**
     * Bridge and permission callbacks post messages here instead of touching views, so every
     * dialog and activity start below happens in handleMessage.
     */
    public  Handler mHandler =new Handler() {
        //handler 是主线程执行的，不能处理耗时操作
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Marks that the splash may close; it launches only if permissions already
                // arrived, and finishes this activity even when the launch happened earlier.
                case Application_helper.msg_close_splash://停止显示
                    bCanClose = true;
                    if(bPermissionsOK)
                    {
                        if(!bMainActivityLaunched) {
                            bMainActivityLaunched = true;
                            Intent intent = new Intent(getApplicationContext(), Activity_WebView.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                        finish();
                    }
                    break;
                // Launches only if close_splash came first; launch() itself also finishes this
                // activity.
                case Application_helper.msg_permissions_ok:
                    bPermissionsOK = true;
                    if(bCanClose&&(!bMainActivityLaunched))
                    {
                        bMainActivityLaunched = true;
                        launch();
                    }
                    break;
                // Shown after a permanent denial; the only button exits, since the request cannot
                // be shown again from here.
                case Application_helper.msg_permissions_denyAlways:
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_WebView_AuthorityStatement.this);
                    builder.setTitle("确认");
                    builder.setMessage("数字教材被永久拒绝授权，请进入系统设置，手工设置应用权限！");
                    builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Application_hnszjc.exitAPP();
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
                    break;
                // Partial grant and plain denial share this dialog: one button exits, the other
                // calls getPermissions again to repeat the request.
                case Application_helper.msg_permissions_part:
                case Application_helper.msg_permissions_error:
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_WebView_AuthorityStatement.this);
                    builder.setTitle("确认");
                    builder.setMessage("您拒绝了授权申请，系统无法继续运行，确认退出？");
                    builder.setPositiveButton("确认退出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Application_hnszjc.exitAPP();
                        }
                    });
                    builder.setNegativeButton("重新授权", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            getPermissions();
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
                    break;
                // Sent by postString after agreement; every row is shown except the install row.
                case Application_helper.msg_permissions_apply:
                    permissionsAlert(false,true,true,true,true,false,true);
                    break;
            }
        }
    };
    /**
     * Requests camera, audio recording and the storage group together through XXPermissions. A
     * full grant starts Activity_WebView directly and finishes; a partial grant posts
     * msg_permissions_part; a denial posts msg_permissions_denyAlways when quick is true,
     * otherwise msg_permissions_error. Each failure path also shows a toast.
     */
    void getPermissions()
    {
        XXPermissions.with(this)
                .permission(Permission.CAMERA)
                .permission(Permission.RECORD_AUDIO)
                .permission(Permission.Group.STORAGE)
                .request(new OnPermission() {
                    @Override
                    public void hasPermission(List<String> granted, boolean isAll) {
                        if (isAll) {
                            Intent intent = new Intent(getApplicationContext(), Activity_WebView.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        }
                        else
                        {
                            // The dialog for this case is built in mHandler, so only a message is
                            // sent from this callback.
                            Message msg = new Message();
                            msg.what = Application_helper.msg_permissions_part;
                            msg.obj = "";
                            mHandler.sendMessage(msg);
                            Toast.makeText(Activity_WebView_AuthorityStatement.this, "获取权限失败，部分权限未正常授予！！！", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean quick) {
                        if (quick)
                        {
                            Message msg = new Message();
                            msg.what = Application_helper.msg_permissions_denyAlways;
                            msg.obj = "";
                            mHandler.sendMessage(msg);
                            Toast.makeText(Activity_WebView_AuthorityStatement.this, "数字教材被永久拒绝授权，请进入手机系统设置，授予应用权限。", Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Toast.makeText(Activity_WebView_AuthorityStatement.this, "获取权限失败", Toast.LENGTH_LONG).show();
                            Message msg = new Message();
                            msg.what = Application_helper.msg_permissions_error;
                            msg.obj = "";
                            mHandler.sendMessage(msg);
                        }
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //增加x5配置
        HashMap<String, Object> map = new HashMap<String, Object>();
        // These X5 settings are passed to QbSdk before init() creates the WebView below.
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        QbSdk.initTbsSettings(map);

        // With agreement already stored no layout is set and the activity finishes at once through
        // launch().
        if(SplashActivity.hasAgreeContract(this))
        {
            launch();
        }
        else {
            setContentView(R.layout.activity_webview_authoritystatement);

            init();
        }
    }

    /**
     * Configures the WebView, registers the bridge, loads the agreement page and installs a client
     * that records each page's address for isLocalPage.
     */
    private void init() {
        webView = (WebView) findViewById(R.id.webview);
        final WebSettings webSettings =webView.getSettings();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDatabaseEnabled(true) ;

        webSettings.setAppCacheEnabled(true);//开启H5(APPCache)缓存功能
        // 8 * 1024 * 1024 = 8,388,608 bytes.
        webSettings.setAppCacheMaxSize(8 * 1024 * 1024);//设置最大空间

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);//根据cache-control决定是否从网络上取数据

        //设置缓存路径
        webSettings.setAppCachePath(getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath());
        webSettings.setDatabaseEnabled(true);//开启数据库缓存（离线缓存）
        //设置数据库路径
        webSettings.setDatabasePath(getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());

        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setBuiltInZoomControls(true); // 设置显示缩放按钮
        webView.requestFocus();
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);

        // 设置缓存模式
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setAllowContentAccess(true);

        //解决图片不显示
        webSettings.setBlockNetworkImage(false);

        webView.getSettings().setDisplayZoomControls(true);
        // 允许脚本自动打开窗口
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        // 缩放至屏幕的大小
        webView.getSettings().setLoadWithOverviewMode(true);


        // Registered before loadUrl so the agreement page can reach window.middleware as soon as
        // it loads.
        webView.addJavascriptInterface(new CallJava_briderel(), "middleware");
        webView.loadUrl("file:///android_asset/system/agree.html");
        webView.setWebViewClient(new WebViewClient(){
            // 覆写shouldOverrideUrlLoading实现内部显示网页
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in this same view and true stops any outside handling, so
                // pages the user opens replace the agreement page here.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Updated at each page start, so after the user follows a link to a non-asset
                // page, isLocalPage turns false and postString ignores the page.
                currentPageUrl = url;
                super.onPageStarted(view, url, favicon);
            }
        });

    }
//---------------------------------------------------------------------------------------------------------
    private final class CallJava_briderel {

        /**
         * Does nothing for a null result or a non-local page. A result containing any '0' (for
         * example "0" or "10") opens the exit dialog; any other result, such as "1", records
         * agreement and posts msg_permissions_apply with zero delay, so permissionsAlert runs from
         * mHandler.
         */
        @JavascriptInterface
        public void postString(String result)
        {
            if(!isLocalPage() || result == null)
            {
                return;
            }
            if(result.indexOf('0')>=0)
            {
                // the page calls on the bridge's thread: the dialog is shown on the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_WebView_AuthorityStatement.this);
                        builder.setTitle("确认");
                        builder.setMessage("确认要退出系统吗？");
                        builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Application_hnszjc.exitAPP();
                            }
                        });
                        // This button only closes the dialog, leaving the agreement page in place
                        // for another choice.
                        builder.setNegativeButton("重新选择", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {}
                        });
                        builder.setCancelable(false);
                        builder.show();
                    }
                });
            }
            else {
                SplashActivity.agreeContract(Activity_WebView_AuthorityStatement.this);
                mHandler.sendEmptyMessageDelayed(Application_helper.msg_permissions_apply,0);
            }
        }

        /**
         * Forwards the text to Activity_WebView.sInstance with the quiet flag set, then also shows
         * a long toast from this activity.
         */
        @JavascriptInterface
        public void toast(String result){
            Activity_WebView.sInstance.Toast(result,true);
            Toast.makeText(Activity_WebView_AuthorityStatement.this, result, Toast.LENGTH_LONG).show();
        }

        /**
         * Same as the one-argument form but passes the caller's quiet flag through.
         */
        @JavascriptInterface
        public void toast(String result,boolean bquiet){
            Activity_WebView.sInstance.Toast(result,bquiet);
            Toast.makeText(Activity_WebView_AuthorityStatement.this, result, Toast.LENGTH_LONG).show();
        }

    @JavascriptInterface
        public void postMessage(String result){
        }

    }

    /**
     * Back walks the page history first. On the first page a press stores the time and shows a
     * hint, and a second press within 3000 ms exits: pressing at 10,000 ms then 12,000 ms exits
     * (gap 2000), but a second press at 14,000 ms (gap 4000) only shows the hint again. Other keys
     * go to the default handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            if(webView.canGoBack())
            {
                {
                    webView.goBack();
                    return true;
                }
            }
            else {//只有一个页面时判断双击退出
                long t = System.currentTimeMillis();
                if (t - onKeyDown_back_last > 3 * 1000) {
                    onKeyDown_back_last = t;
                    Toast.makeText(this, "再按一次退出系统", Toast.LENGTH_SHORT).show();
                    return true;
                } else
                    Application_hnszjc.exitAPP();
            }
        }
        return  super.onKeyDown(keyCode, event);
    }

    /**
     * Starts at 0, so the first back press always falls outside the 3000 ms window.
     */
    long onKeyDown_back_last=0;//上次按返回键的时间

    /**
     * Starts Activity_WebView in a new task, clearing any activities above it, and finishes this
     * activity so back does not return here.
     */
    void launch()
    {
        Intent intent = new Intent(getApplicationContext(), Activity_WebView.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
    /**
     * Reads authstat from the preferences file named by name; a missing key yields "" and so
     * false, and only the exact string "1" returns true.
     */
    public static boolean hasAgreeContract(Context context,String name)
    {

        SharedPreferences sharedPreferences=context.getSharedPreferences(name, Context.MODE_PRIVATE);
        String stat = sharedPreferences.getString(authstat,"");
        if(stat.equals("1")) {
            return true;
        }
        else
        {
            return false;
        }
    }
    /**
     * Same test as hasAgreeContract against the permstat key.
     */
    public static boolean hasAgreePermission(Context context,String name)
    {
        SharedPreferences sharedPreferences=context.getSharedPreferences(name, Context.MODE_PRIVATE);
        String stat = sharedPreferences.getString(permstat,"");
        if(stat.equals("1")) {
            return true;
        }
        else
        {
            return false;
        }
    }
    /**
     * commit writes synchronously, so the flag is stored before this returns; the boolean it
     * returns is ignored.
     */
    public static void agreeContract(Context context,String name)
    {
        SharedPreferences sharedPreferences=context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(authstat,"1");
        editor.commit();
    }
    /**
     * Stores "1" under permstat the same synchronous way as agreeContract.
     */
    public static void agreePermission(Context context,String name)
    {
        SharedPreferences sharedPreferences=context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(permstat,"1");
        editor.commit();
    }
}
