/*
 * Sets an activity's status bar to a solid color and, through StatusBarColor, switches its text
 * and icons to dark or light.
 */
package com.briderel.web.utils;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import com.briderel.util.StatusBarColor.StatusBarColor;

/**
 * 状态栏：背景颜色（颜色值）与深色文字。
 */
public class StatusBarUtil {

    public static void setColor(Activity activity, int color, boolean darkText) {
        Window window = activity.getWindow();
        // setStatusBarColor takes effect only when translucent status is off and the window draws
        // system bar backgrounds.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        StatusBarColor.setLightStatusBar(activity, darkText, false);
    }
}
