/*
 * Classifies the ROM for light-status-bar support. It is MIUI when the ro.miui.ui.version.code
 * system property parses as a number, Flyme when Build.DISPLAY contains "flyme", and stock Android
 * otherwise. The property is read by reflection on android.os.SystemProperties.
 */
package com.briderel.util.StatusBarColor;

import android.os.Build;

import java.lang.reflect.Method;

/**
 * 判断系统 ROM：小米 MIUI、魅族 Flyme 或原生（Constant.DEVICE_FIRM_*）。
 */
public class RomUtils {

    public static int getLightStatusBarAvailableRomType() {
        // Any parsed code counts, including 0; -1 means the property is absent or unreadable.
        if (getMiUIVersionCode() >= 0) {
            return Constant.DEVICE_FIRM_XIAOMI;
        }
        if (Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme")) {
            return Constant.DEVICE_FIRM_MEIZU;
        }
        return Constant.DEVICE_FIRM_ANDROID;
    }

    /** MIUI 7 的 ro.miui.ui.version.code 为 5。 */
    public static boolean isMiUIV7OrAbove() {
        return getMiUIVersionCode() >= 5;
    }

    static int getMiUIVersionCode() {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            // An unset property gives the default "-1"; a non-numeric value throws and also ends
            // as -1.
            return Integer.parseInt((String) get.invoke(null, "ro.miui.ui.version.code", "-1"));
        } catch (Exception e) {
            return -1;
        }
    }
}
