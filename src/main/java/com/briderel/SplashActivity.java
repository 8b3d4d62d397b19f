/*
 * Shows the splash image and starts Activity_WebView after 3000 ms. mHandler runs the rest of the
 * start-up flow on the main thread. Its messages drive a consent and permission path: the contract
 * and permission flags are stored as "1" in the "data" preferences file. An unagreed contract
 * opens Activity_WebView_AuthorityStatement, and an unagreed permission shows a custom notice
 * before getPermissions() asks XXPermissions for camera and storage and reports back as messages.
 * A "loadFinish" broadcast becomes msg_close_splash, and onDestroy unregisters the receiver and
 * drops every pending message.
 */
package com.briderel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.hjq.permissions.OnPermission;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.briderel.app.Application_helper;
import com.briderel.app.Application_hnszjc;
import com.briderel.web.Activity_WebView;
import com.briderel.web.Activity_WebView_AuthorityStatement;

import java.util.List;

public class SplashActivity extends Activity
{
    ImageView  iv;

    /**
     * Read only as the delay of the launch Runnable that onCreate posts on mHandler.
     */
    private final int SPLASH_DISPLAY_LENGHT = 3000; // 延迟3秒

    /**
     * Added as the sole action of the receiver filter in onCreate, so a broadcast with action
     * "loadFinish" is what reaches MyBroadcastReceiver and turns into msg_close_splash.
     */
    public static final String BRIDEREL_BC_LOADFINISH = "loadFinish";

    /**
     * msg_permissions_ok sets bPermissionsOK and msg_close_splash sets bCanClose; whichever arrives second starts
     * Activity_WebView. bMainActivityLaunched stops those two cases from starting it twice.
     */
    boolean bPermissionsOK = false;
    boolean bCanClose  = false;
    /**
     * The 3000 ms Runnable in onCreate also checks and sets this flag; the full-grant path of
     * getPermissions() and msg_launch_webview_ok start Activity_WebView without touching it.
     */
    boolean bMainActivityLaunched  = false;

    /**
     * Created with the no-argument constructor while the activity is constructed on the main
     * thread, so it is bound to the main looper and every case below, like the Runnable posted in
     * onCreate, runs on the UI thread.
     */
    public Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(android.os.Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                // Polls "page-ready-starting" every 500 ms until it reads "1". It then writes "0"
                // back so a later poll waits for a fresh signal, and goes to msg_launch_webview_ok.
                case Application_helper.msg_launch_webview_waiting:
                    String pageReady = Application_helper.getProfileString(SplashActivity.this,"page-ready-starting","");
                    // init() writes "0" to this key in onCreate, so a value left from an earlier
                    // run cannot end the wait; the poll stops only when the stored value is
                    // exactly "1".
                    if (pageReady.equals("1"))
                    {
                        Application_helper.setProfileString(SplashActivity.this,"page-ready-starting","0");
                        // Delaying by 2 ms instead of launching inline hands msg_launch_webview_ok
                        // to a later pass of the message loop, after this case has returned.
                        mHandler.sendEmptyMessageDelayed(Application_helper.msg_launch_webview_ok, 2);
                    }
                    else
                    {
                        mHandler.sendEmptyMessageDelayed(Application_helper.msg_launch_webview_waiting, 500);
                    }
                    break;
                case Application_helper.msg_launch_webview_ok:
                    Intent intent = new Intent(SplashActivity.this, Activity_WebView.class);
                    // REORDER_TO_FRONT brings an Activity_WebView already running in the task to
                    // the front instead of stacking a second one, such as the one msg_idle starts
                    // before the poll.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    finish();
                    break;

                // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK. The waiting poll
                // begins 2 ms later.
                case Application_helper.msg_idle:
                    Intent intent1 = new Intent(getApplicationContext(),Activity_WebView.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplication().startActivity(intent1);
                    mHandler.sendEmptyMessageDelayed(Application_helper.msg_launch_webview_waiting, 2);
                    break;

                case Application_helper.msg_permissions_ok:
                    bPermissionsOK = true;

                    if (bCanClose  && !bMainActivityLaunched)
                    {
                        bMainActivityLaunched = true;
                        Intent intentPermissionsOk = new Intent(getApplicationContext(),Activity_WebView.class);
                        intentPermissionsOk.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intentPermissionsOk);
                        finish();
                    }
                    break;

                // This dialog offers no retry, unlike the one below; its message points the user
                // to system settings, and its only button exits the app.
                case Application_helper.msg_permissions_denyAlways://权限被永久拒绝

                    AlertDialog.Builder builderDenyAlways = new AlertDialog.Builder(SplashActivity.this);
                    builderDenyAlways.setTitle("确认");
                    builderDenyAlways.setMessage("数字教材被永久拒绝授权，请进入系统设置，手工设置应用权限！");
                    builderDenyAlways.setPositiveButton("退出", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Application_hnszjc.exitAPP();
                                }
                            }
                    );
                    // Not cancelable, so back cannot close it and exit is the only way out.
                    builderDenyAlways.setCancelable(false);
                    builderDenyAlways.show();
                    break;

                case Application_helper.msg_permissions_part://部分权限未授予
                // Both outcomes fall through to one dialog; choosing 重新授权 calls getPermissions()
                // again, which posts one of the permission messages again on another refusal, so
                // the user can loop here until granting or exiting.
                case Application_helper.msg_permissions_error://权限被拒绝

                    AlertDialog.Builder builderDenied = new AlertDialog.Builder(SplashActivity.this);
                    builderDenied.setTitle("确认");
                    builderDenied.setMessage("您拒绝了授权申请，系统无法继续运行，确认退出？");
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
                    builderDenied.setCancelable(false);
                    builderDenied.show();
                    break;

                case Application_helper.msg_permissions_apply://授权未申请 进行授权申请
                    // Three outcomes: no contract agreement opens the statement page and closes
                    // the splash; contract but no permission agreement shows the permission notice
                    // first; both agreed goes straight to the system request.
                    if (hasAgreeContract(SplashActivity.this))
                    {
                        if (hasAgreePermission(SplashActivity.this))
                        {
                            getPermissions();
                        }
                        else
                        {
                            // Worked example: bAll is false, so each flag is checked; only
                            // bCallPhone is false, so only the auth_install row is hidden while
                            // the storage, camera, device, microphone and pos rows stay visible.
                            permissionsAlert(false,true,true,true,true,false,true);
                        }
                    }
                    else
                    {
                        //未同意协议，进入授权声明页面
                        Intent intentStatement = new Intent(getApplicationContext(), Activity_WebView_AuthorityStatement.class);
                        intentStatement.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intentStatement);
                        finish();

                    }

                    break;

                // Counterpart of msg_permissions_ok; see the flag note on the fields.
                case Application_helper.msg_close_splash:
                    bCanClose = true;
                    // Without permissions only the flag is kept, and the splash stays until
                    // msg_permissions_ok, the 3000 ms timer or a getPermissions() result moves on.
                    if (bPermissionsOK)
                    {
                        if  (!bMainActivityLaunched)
                        {
                            bMainActivityLaunched = true;
                            Intent intentCloseSplash = new Intent(getApplicationContext(),Activity_WebView.class);
                            intentCloseSplash.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intentCloseSplash);
                        }
                        // Runs whenever permissions are already granted, even if msg_permissions_ok already
                        // started Activity_WebView.
                        finish();
                    }
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Resets both ready flags to "0" at start-up; msg_launch_webview_waiting polls
     * "page-ready-starting", while "page-ready-app" is only reset in this class.
     */
    void init()
    {


        Application_helper.setProfileString(this,"page-ready-starting","0");
        Application_helper.setProfileString(this,"page-ready-app","0");

    }
    /**
     * A second handler bound through a Callback: what 1 repeats the permission request and what 2
     * closes the splash; the Application_helper messages in this class are all sent to mHandler
     * instead.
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



            // Returning false lets the Handler go on to its own handleMessage, which for a plain
            // Handler does nothing.
            return false;
        }
    });

    /**
     * Reads "authstat" from the private "data" preferences; only the exact string "1" counts, and
     * a missing key falls back to "" and gives false.
     */
    public static boolean hasAgreeContract(Context context) {
        SharedPreferences sp = context.getSharedPreferences(data, Context.MODE_PRIVATE);
        String stat = sp.getString(authstat, "");
        if (stat.equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same rule as hasAgreeContract, applied to the "permstat" key.
     */
    public static boolean hasAgreePermission(Context context) {
        SharedPreferences sp = context.getSharedPreferences(data, Context.MODE_PRIVATE);
        String stat = sp.getString(permstat, "");
        if (stat.equals("1")) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * commit() writes synchronously on the calling thread and its boolean result is ignored; once
     * it returns, hasAgreeContract reads true.
     */
    public static void agreeContract(Context context) {
        SharedPreferences sp = context.getSharedPreferences(data, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(authstat, "1");
        editor.commit();
    }

    /**
     * Setting "permstat" to "1" makes hasAgreePermission true, so the next msg_permissions_apply
     * skips permissionsAlert.
     */
    public static void agreePermission(Context context) {
        SharedPreferences sp = context.getSharedPreferences(data, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(permstat, "1");    //保存为已同意权限状态
        editor.commit();
    }

    /**
     * One preferences file holds both flags under these two keys, and the four static helpers
     * above all read or write through them.
     */
    static final String data = "data";
    static final String authstat = "authstat";
    static final String permstat = "permstat";


    /**
     * Builds the permission notice from alertdialog_layout. With bAll true every row stays visible
     * whatever the other flags say; otherwise each false flag hides one row, with bNotify mapped
     * to auth_device, bCallPhone to auth_install and bLocation to auth_pos.
     */
    void permissionsAlert(boolean bAll,boolean bStorage,boolean bCamera,boolean bNotify,boolean bMicrophone,boolean bCallPhone ,boolean bLocation ) {

        // Inflated with no parent and attachToRoot false; the dialog created below becomes its
        // container through setView.
        View view1= LayoutInflater.from(this).inflate(R.layout.alertdialog_layout, null, false);

        if (!bAll)
        {
            if (!bStorage)
            {
                LinearLayout storage = (LinearLayout) view1.findViewById(R.id.auth_storage);
                // Each row lookup is null-checked, so a layout lacking one of these ids still
                // inflates and shows the rest.
                if (storage != null)
                {
                    storage.setVisibility(View.GONE);
                }
            }
            if (!bCamera)
            {
                LinearLayout camera = (LinearLayout) view1.findViewById(R.id.auth_camera);
                if (camera != null)
                {
                    camera.setVisibility(View.GONE);
                }
            }
            if (!bNotify)
            {
                LinearLayout device = (LinearLayout) view1.findViewById(R.id.auth_device);
                if (device != null)
                {
                    device.setVisibility(View.GONE);
                }
            }
            if (!bMicrophone)
            {
                LinearLayout microphone = (LinearLayout) view1.findViewById(R.id.auth_microphone);
                if (microphone != null)
                {
                    microphone.setVisibility(View.GONE);
                }
            }
            if (!bCallPhone)
            {
                LinearLayout install = (LinearLayout) view1.findViewById(R.id.auth_install);
                if (install != null)
                {
                    install.setVisibility(View.GONE);
                }
            }
            if (!bLocation)
            {
                LinearLayout pos = (LinearLayout) view1.findViewById(R.id.auth_pos);
                if (pos != null)
                {
                    pos.setVisibility(View.GONE);
                }
            }
        }

        // The builder gets no buttons of its own; the two buttons live inside the inflated view
        // and are wired up below.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view1)
                .create();


        // These two lookups are not null-checked, so the layout must define btn_cancel and btn_OK
        // or setting their listeners throws a NullPointerException.
        Button btn_Cancel = (Button) view1.findViewById(R.id.btn_cancel);
        Button btn_OK = (Button) view1.findViewById(R.id.btn_OK);

        //取消按钮
        btn_Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Declining the notice exits the whole app rather than returning to the splash.
                Application_hnszjc.exitAPP();
            }
        });

        //确认按钮
        btn_OK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Agreement is stored before the request, so the next msg_permissions_apply calls getPermissions()
                // directly without showing this notice again.
                agreePermission(SplashActivity.this);
                getPermissions();
            }
        });
        // With both turned off, only the two buttons close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * Requests camera and the storage group. Full grant opens Activity_WebView directly; a partial
     * grant posts msg_permissions_part; a denial posts msg_permissions_denyAlways if any permission is permanently denied, otherwise msg_permissions_error.
     */
    void getPermissions()
    {
        // Results come back through the OnPermission callbacks, which only post messages or start
        // the page; the dialogs themselves are built in mHandler.
        XXPermissions.with(this)
                .permission(Permission.CAMERA)
                .permission(Permission.Group.STORAGE)
                .request(new OnPermission() {

                    /**
                     *
                     * @param all false 部分权限已授予 true 全部权限已授予
                     */
                    @Override
                    public void hasPermission(List<String> granted, boolean all) {
                        // A full grant opens the page without setting bPermissionsOK or
                        // bMainActivityLaunched; finish() later leads to onDestroy, which cancels
                        // the pending 3000 ms Runnable.
                        if(all){
                            Intent intent = new Intent(getApplicationContext(), Activity_WebView.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();

                        }else {

                            Message msg = new Message();
                            msg.what = Application_helper.msg_permissions_part;
                            // handleMessage does not read obj, so the empty string carries
                            // nothing.
                            msg.obj = "";
                            mHandler.sendMessage(msg);

                            Toast.makeText(SplashActivity.this,"获取权限失败，但部分权限未正常授予！！！" ,Toast.LENGTH_LONG).show();
                        }
                    }

                    /**
                     *
                     * @param never 可能全部，可能部分被永久拒绝
                     */
                    @Override
                    public void noPermission(List<String> denied, boolean never) {

                        // never marks that at least one permission was refused permanently, and
                        // that case gets the exit-only dialog.
                        if (never){

                            Message msg = new Message();
                            msg.what = Application_helper.msg_permissions_denyAlways;
                            msg.obj = "";
                            mHandler.sendMessage(msg);


                            Toast.makeText(SplashActivity.this,"被永久拒绝授权，请手动授予权限" ,Toast.LENGTH_LONG).show();

                        }else {

                            Toast.makeText(SplashActivity.this,"获取权限失败" ,Toast.LENGTH_LONG).show();

                            Message msg = new Message();
                            msg.what = Application_helper.msg_permissions_error;
                            msg.obj = "";
                            mHandler.sendMessage(msg);

                        }
                    }
                });
    }



    /**
     * init() clears the ready flags before anything can poll them, the receiver is registered
     * early so a "loadFinish" sent during start-up reaches it, and the timer is posted on mHandler
     * so onDestroy can cancel it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        init();

        BRIDEREL_BroadcastReceiver_filter.addAction(BRIDEREL_BC_LOADFINISH);
        // A receiver registered at runtime must be unregistered, which onDestroy does.
        registerReceiver(BRIDEREL_BroadcastReceiver, BRIDEREL_BroadcastReceiver_filter);


        setContentView(R.layout.activity_splash);

        iv = (ImageView)findViewById(R.id.fullscreen_content);
        iv.setImageResource(R.drawable.splash_logo);
        // Fires once, 3000 ms after onCreate, unless the main page was already started or the
        // splash was destroyed first (onDestroy removes it).
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 3秒后跳转到主页面
                if (bMainActivityLaunched)
                    return;
                bMainActivityLaunched = true;
                // Started from the activity itself, so FLAG_ACTIVITY_NEW_TASK is not needed; no
                // REORDER_TO_FRONT flag is set on this path.
                Intent intent = new Intent(SplashActivity.this, Activity_WebView.class);
                startActivity(intent);
                SplashActivity.this.finish();

            }
        }, SPLASH_DISPLAY_LENGHT);
    }


    /**
     * Any broadcast matching the filter posts msg_close_splash; the intent contents are ignored.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Routing through mHandler keeps the bCanClose logic in handleMessage on the main
            // thread rather than in the receiver.
            Message msg = new Message();
            msg.what = Application_helper.msg_close_splash;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Created with the activity; the filter stays empty until onCreate adds "loadFinish".
     */
    MyBroadcastReceiver BRIDEREL_BroadcastReceiver = new MyBroadcastReceiver();
    IntentFilter BRIDEREL_BroadcastReceiver_filter = new IntentFilter();

    @Override
    protected void onDestroy()
    {
        unregisterReceiver(BRIDEREL_BroadcastReceiver);
        BRIDEREL_BroadcastReceiver = null;
        // Drops the 3000 ms Runnable, any waiting poll and any queued permission message, so none
        // of them runs after destroy.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Returning true consumes back, so the splash cannot be left with it; other keys get
            // default handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
