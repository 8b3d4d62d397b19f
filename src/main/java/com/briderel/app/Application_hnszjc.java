/*
 * Android Application subclass. onCreate builds the shared helper and extension object, publishes
 * itself and its context through static fields, resets several profile flags, and tracks each
 * created activity in a static list until it is destroyed. init and GoogleWebviewX5Init are
 * guarded by flags, so every call after the first returns at once. X5Init records the X5 web
 * core's load result in the "X5_init" profile value and in bX5BrowserInitSuccess. exitAPP finishes
 * each tracked activity and then ends the process.
 */
package com.briderel.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.briderel.BuildConfig;
import com.tencent.smtt.sdk.QbSdk;
import com.evrivex.util.AppUtils;
import com.evrivex.util.Log2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class Application_hnszjc extends Application {
	Application_hnszjc_ext application_hnszjc_ext;
	
	private static Context applicationContext;
	
	private static Application_helper appHelper;
	private static Application_hnszjc instance;
	public static Application_hnszjc getInstance() {
        return instance;
    }
	public static Application_helper getHelper() {
		return appHelper;
	}
	public void Upgrade() {
		appHelper.Upgrade();
	}
	boolean bEbookInited = false;
	boolean bHelperInited = false;
	/**
	 * Must run after onCreate, because appHelper and the static context are assigned there. The
	 * flag is set before the helper call, so a helper that throws is not retried on a later call.
	 */
	public  void init() {
		if (bHelperInited) {
			return ;
		}
		bHelperInited = true;
		appHelper.init(applicationContext);
		
		application_hnszjc_ext.ebook_image_init(getApplicationContext());
		
		AppUtils.detectDebugAndTraceAndApkhash(getBaseContext(), "https://textbook.example/api/common/textbook/config?key=AH_HSJY" + "." + "com.example.textbook" + "." + String.valueOf(39) + "." + "8.1.2" + "." + "230612165529");
	}
	public void init_ebook() {
		application_hnszjc_ext.init_ebook();
	}
	/**
	 * Uses the ID reported by the helper, so it depends on onCreate having created appHelper.
	 */
	public String getAPKName() {
		// Any application ID containing "briderel" gets briderel.apk; every other ID falls back to
		// hnszjc.apk.
		if (appHelper.getApplicationID().indexOf("briderel") >= 0) {
			return "briderel.apk";
		} else {
			return "hnszjc.apk";
		}
	}
	/**
	 * Build type 3 skips MultiDex.install. Every other type installs it right after the base
	 * context is attached, before onCreate runs.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		if (BuildConfig.app_type == 3) {
			
		} else {
			MultiDex.install(this);
		}
	}

    static LinkedList<Activity> activityLinkedList;

    @Override
    public void onCreate() {
        super.onCreate();
		appHelper = new Application_helper();


		applicationContext = this;
		instance = this;
		
		application_hnszjc_ext = new Application_hnszjc_ext(this);
		
		// These profile values are reset on each process start, so flags from a previous run are
		// not read back. X5_init starts empty until X5Init writes "0" or "1".
		Application_helper.setProfileString(getApplicationContext(), "page-ready-starting", "0");
		Application_helper.setProfileString(getApplicationContext(), "page-ready-app", "0");
		Application_helper.setProfileString(getApplicationContext(), "X5_init", "");

		Application_helper.setProfileString(this, "webview_type", "-");
		
		
		// The list is created before the callbacks are registered. Activities are added in
		// onActivityCreated and removed in onActivityDestroyed, so it holds those created and not
		// yet destroyed.
		activityLinkedList = new LinkedList<Activity>();
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

		            @Override
		            public void onActivityStopped(Activity activity) {
		            }

		            @Override
		            public void onActivityStarted(Activity activity) {
		            }

		            @Override
		            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		            }

		            @Override
		            public void onActivityResumed(Activity activity) {
		            }

		            @Override
		            public void onActivityPaused(Activity activity) {
		            }

		            @Override
		            public void onActivityDestroyed(Activity activity) {
		                activityLinkedList.remove(activity);
		            }

		            @Override
		            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		                activityLinkedList.add(activity);
            }
        });


	}

	boolean bGoogleWebviewX5Inited = false;
	/**
	 * Sets the guard before calling X5Init, so the X5 environment is requested at most once per
	 * process through this entry point.
	 */
	public void GoogleWebviewX5Init() {
		if (bGoogleWebviewX5Inited) {
			return ;
		}
		bGoogleWebviewX5Inited = true;

		X5Init();
	}

	public int MainView_onCreate_RunTimes = 0;
	public boolean bX5BrowserInitSuccess = true;
	/**
	 * Writes "0" up front when storage permission is missing. onViewInitFinished later overwrites
	 * it with the actual result. If starting the init throws, the catch also leaves "0".
	 */
	public void X5Init() {

		if (!XXPermissions.isHasPermission(this, Permission.Group.STORAGE)) {
			appHelper.setProfileString(getApplicationContext(), "X5_init", "0");
		}
		
		try {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("use_speedy_classloader", true);
			map.put("use_dexloader_service", true);
			QbSdk.initTbsSettings(map);
	    	
			QbSdk.initX5Environment(getApplicationContext(), new QbSdk.PreInitCallback() {
				@Override
				public void onCoreInitFinished() {
					Log2.e("------------------", " x5内核加载,onCoreInitFinished");
				}

				@Override
				public void onViewInitFinished(boolean success) {
					// x5內核初始化完成的回调，为true表示x5内核加载成功
					
					{
						bX5BrowserInitSuccess = success;
						
						appHelper.setProfileString(getApplicationContext(), "X5_init", success?"1":"0");
						
						Log2.e("myApplication", " x5内核加载成功？" + success);
						
						// Cleared only inside the view-init callback, so it stays unchanged if the
						// core never reports back.
						appHelper.setProfileString(getApplicationContext(), "X5_init_firsttime", "0");
					}
					
				}
			});
		}
		catch(Exception e) {
			appHelper.setProfileString(getApplicationContext(), "X5_init", "0");
		}
	}
	/**
	 * Reads the static list, so calling this before onCreate has created it throws
	 * NullPointerException.
	 */
	public static void showList(){
        Iterator<Activity> iterator = activityLinkedList.iterator();
        while (iterator.hasNext()) {
            Activity activity = iterator.next();
            Log.d("uzuz", "showList: " + activity.getLocalClassName());
        }
    }

    public static void exitAppList() {
        for (Activity activity : activityLinkedList) {
            activity.finish();
        }
    }
    /**
     * Logs the tracked activities and asks each one to finish, then System.exit(0) ends the
     * process immediately.
     */
    public static void exitAPP() {
        showList();
        exitAppList();
        System.exit(0);
    }
    
}
