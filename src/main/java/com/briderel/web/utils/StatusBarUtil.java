package com.briderel.web.utils;

import android.app.Activity;

import com.briderel.util.StatusBarColor.StatusBarColor;

/**
 * 状态栏：背景颜色与深色文字。
 */
public class StatusBarUtil {

    public static void setColor(Activity activity, int color, boolean darkText) {
        StatusBarColor.setStatusBarColor(activity, color);
        StatusBarColor.setLightStatusBar(activity, darkText, false);
    }
}
