/*
 * Registers for the "loadFinish" broadcast and asks XXPermissions for the storage group, routing
 * each outcome back as a message to mHandler on the main thread. A full grant opens
 * Activity_WebView and closes the splash directly, while partial, refused and permanently refused
 * results all reach one exit-or-retry dialog. No content view is set, the back key is swallowed,
 * and onDestroy unregisters the receiver.
 */
package com.briderel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.hjq.permissions.OnPermission;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.briderel.app.Application_helper;
import com.briderel.app.Application_hnszjc;
import com.briderel.web.Activity_WebView;

import java.util.List;

/**
 * Launch screen with no timer: msg_permissions_apply is posted 200 ms after onCreate and requests storage
 * permission. Activity_WebView opens from the permission result, or once both msg_permissions_ok and msg_close_splash have
 * arrived.
 */
public class SplashActivity_20201203reserve extends Activity
{
    ImageView  iv;

    /**
     * The same "loadFinish" action string that SplashActivity uses, added as the filter's only
     * action in onCreate.
     */
    public static final String BRIDEREL_BC_LOADFINISH = "loadFinish";

    boolean bPermissionsOK = false;
    boolean bCanClose  = false;
    boolean bMainActivityLaunched  = false;

    /**
     * Built while the activity is constructed on the main thread, so it is bound to the main
     * looper and every case runs on the UI thread.
     */
    public Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(android.os.Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                // msg_permissions_ok and msg_close_splash each set one flag; whichever comes second starts Activity_WebView,
                // once, guarded by bMainActivityLaunched.
                case Application_helper.msg_permissions_ok:
                    bPermissionsOK = true;

                    if (bCanClose  && !bMainActivityLaunched)
                    {
                        bMainActivityLaunched = true;
                        Intent intentPermissionsOk = new Intent(getApplicationContext(),Activity_WebView.class);
                        intentPermissionsOk.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intentPermissionsOk);
                        // finish() only follows a launch here; if msg_permissions_ok arrives
                        // first, the splash waits for msg_close_splash.
                        finish();
                    }
                    break;

                case Application_helper.msg_permissions_denyAlways://权限被永久拒绝
                case Application_helper.msg_permissions_part://部分权限未授予
                // All three outcomes, a permanent refusal included, share this dialog; 重新授权 calls
                // getPermissions() again, which may post one of them once more.
                case Application_helper.msg_permissions_error://权限被拒绝

                    AlertDialog.Builder builderDenied = new AlertDialog.Builder(SplashActivity_20201203reserve.this);
            /* 设置消息标题 */
                    builderDenied.setTitle("确认");
            /* 设置消息显示的内容 */
                    builderDenied.setMessage("您拒绝了授权申请，系统无法继续运行，确认退出？");
            /* 设置确定按钮 */
                    builderDenied.setPositiveButton("确认退出", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Application_hnszjc.exitAPP();
                                }
                            }
                    );
                    builderDenied.setNegativeButton("重新授权", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    getPermissions();
                                }
                            }
                    );

            /* 显示 */
                    builderDenied.show();
                    break;

                case Application_helper.msg_permissions_apply://申请权限
                    // onCreate posts this message 200 ms after start, and it is what starts the
                    // first request.
                    getPermissions();
                    break;

                case Application_helper.msg_close_splash:
                    bCanClose = true;
                    if (bPermissionsOK)
                    {
                        if  (!bMainActivityLaunched)
                        {
                            bMainActivityLaunched = true;
                            Intent intentCloseSplash = new Intent(getApplicationContext(),Activity_WebView.class);
                            intentCloseSplash.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intentCloseSplash);
                        }
                        // Runs whenever permissions are flagged, even if msg_permissions_ok
                        // already launched the page and finished.
                        finish();
                    }
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Requests the storage group only. Full grant opens Activity_WebView; a partial grant posts
     * msg_permissions_part; a denial posts msg_permissions_denyAlways if permanently denied, otherwise msg_permissions_error.
     */
    void getPermissions()
    {
        // Only the storage group is requested; no camera permission is asked for.
        XXPermissions.with(this)
                .permission(Permission.Group.STORAGE)
                .request(new OnPermission() {

                    /**
                     *
                     * @param all false 部分权限已授予 true 全部权限已授予
                     */
                    @Override
                    public void hasPermission(List<String> granted, boolean all) {
                        if(all){
                            Intent intent = new Intent(getApplicationContext(), Activity_WebView.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            // Opens the page without setting bPermissionsOK or
                            // bMainActivityLaunched, and finishes the splash right away.
                            finish();

                        }else {

                            Message msg = new Message();
                            msg.what = Application_helper.msg_permissions_part;
                            // handleMessage does not read obj, so the empty string carries
                            // nothing.
                            msg.obj = "";
                            mHandler.sendMessage(msg);

                            Toast.makeText(SplashActivity_20201203reserve.this,"获取权限失败，但部分权限未正常授予！！！" ,Toast.LENGTH_LONG).show();
                        }
                    }

                    /**
                     *
                     * @param never 可能全部，可能部分被永久拒绝
                     */
                    @Override
                    public void noPermission(List<String> denied, boolean never) {

                        // never sends msg_permissions_denyAlways, but that leads to the same retry
                        // dialog as a plain refusal.
                        if (never){

                            Message msg = new Message();
                            msg.what = Application_helper.msg_permissions_denyAlways;
                            msg.obj = "";
                            mHandler.sendMessage(msg);


                            Toast.makeText(SplashActivity_20201203reserve.this,"被永久拒绝授权，请手动授予权限" ,Toast.LENGTH_LONG).show();

                        }else {

                            Toast.makeText(SplashActivity_20201203reserve.this,"获取权限失败" ,Toast.LENGTH_LONG).show();

                            Message msg = new Message();
                            msg.what = Application_helper.msg_permissions_error;
                            msg.obj = "";
                            mHandler.sendMessage(msg);

                        }
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        BRIDEREL_BroadcastReceiver_filter.addAction(BRIDEREL_BC_LOADFINISH);
        registerReceiver(BRIDEREL_BroadcastReceiver, BRIDEREL_BroadcastReceiver_filter);

        // The request starts 200 ms later from the message loop rather than inside onCreate
        // itself.
        mHandler.sendEmptyMessageDelayed(Application_helper.msg_permissions_apply, 200);
    }

    /**
     * A second handler using a Callback: what 1 repeats the request and what 2 finishes; returning
     * false passes the message on to the plain Handler, which does nothing more.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            //重新申请权限
            if (msg.what==1)
            {
                getPermissions();
            }
            if (msg.what==2)
            {
                finish();
            }



            return false;
        }
    });




    /**
     * Any matching broadcast posts msg_close_splash, whatever the intent contains.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Message msg = new Message();
            msg.what = Application_helper.msg_close_splash;
            // Routing through mHandler keeps the flag handling in handleMessage on the main
            // thread.
            mHandler.sendMessage(msg);
        }
    }

    MyBroadcastReceiver BRIDEREL_BroadcastReceiver = new MyBroadcastReceiver();
    /**
     * Stays empty until onCreate adds the "loadFinish" action.
     */
    IntentFilter BRIDEREL_BroadcastReceiver_filter = new IntentFilter();

    @Override
    protected void onDestroy()
    {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(BRIDEREL_BroadcastReceiver);
        BRIDEREL_BroadcastReceiver = null;
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Consumes back so the splash cannot be left with it; other keys get default handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
