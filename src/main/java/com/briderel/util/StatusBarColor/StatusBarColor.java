/*
 * Adjusts the status bar of an activity or window: transparency, background color, height lookup,
 * and whether its icons are drawn dark. The light-mode entry points choose a route by the ROM type
 * from RomUtils. DEVICE_FIRM_XIAOMI gets a reflective extra-flag call, DEVICE_FIRM_MEIZU on API 23
 * a reflective LayoutParams field, and the other cases the platform visibility flags. The Activity
 * overload caches the ROM type in Constant.DEVICE_FIRM, while the Window overload queries it on
 * every call.
 */
package com.briderel.util.StatusBarColor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 状态栏颜色的设置类
 */

public class StatusBarColor {

    //使状态栏背景透明
    public static void transparencyBar(Activity activity) {
        // On 5.0 and later the bar turns transparent and the layout flags let content extend
        // beneath it. On 4.4 the translucent flag is the only option, and earlier versions are
        // left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);

            // setSystemUiVisibility replaces the whole flag set, so a later light-mode call that
            // omits these flags undoes this layout.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = activity.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    //获取状态栏高度
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        try {
            // Reads the status_bar_height resource id from the platform's internal dimen class by
            // reflection, then converts it to pixels. Any failure is printed and the caller
            // receives 0.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            // The instance only serves as the receiver passed to field.get.
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(o).toString());
            result = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    //设置状态栏颜色
    public static void setStatusBarColor(Activity activity, int statusColor) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // statusColor is a color resource id resolved through getColor, not a color value;
            // below 5.0 nothing changes.
            window.setStatusBarColor(activity.getResources().getColor(statusColor));
        }
    }

    //MIUI 状态栏深色模式
    private static void MIUISetStatusBarLightMode(Object object,
                                                  boolean dark
    ) {
        // Accepts an Activity or a Window; any other object leaves window null and the method does
        // nothing.
        Window window = null;
        if (object instanceof Activity) {
            window = ((Activity) object).getWindow();
        } else if (object instanceof Window) {
            window = (Window) object;
        }
        if (window != null) {
            Class clazz = window.getClass();
            Class layoutParams = null;
            // A reflection failure skips every later step, so the extra flag may be applied while
            // the visibility flags are not.
            try {
                layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                int darkModeFlag = layoutParams.getField(
                        "EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (dark) {
                    // setExtraFlags(value, mask) changes only the bits in mask, so passing the
                    // flag as both value and mask sets it.
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag);//状态栏透明且黑色字体
                } else {
                    extraFlagField.invoke(window, 0, darkModeFlag);//清除黑色字体
                }
                //MIUI7 及以上还需设置系统 UI 标志
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        RomUtils.isMiUIV7OrAbove()) {
                    // Both branches replace the whole visibility flag set; the dark branch drops
                    // LAYOUT_STABLE, which the other branch keeps.
                    if (dark){
                        window.getDecorView()
                                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                );

                    }else {
                        window.getDecorView()
                                .setSystemUiVisibility(
                                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public static void setLightStatusBar(Activity activity, boolean dark, boolean light) {
        // The Activity overload does nothing below API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // -1 means unresolved, so the ROM type is looked up once and cached for later calls. A
        // type outside the three cases matches no branch and nothing changes.
        if (Constant.DEVICE_FIRM == -1){
            Constant.DEVICE_FIRM = RomUtils.getLightStatusBarAvailableRomType();
        }


        switch (Constant.DEVICE_FIRM) {
            case Constant.DEVICE_FIRM_XIAOMI:
                //小米
                MIUISetStatusBarLightMode(activity, dark);
                break;
            case Constant.DEVICE_FIRM_MEIZU:
                //魅族
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    setAndroidNativeLightStatusBar(activity, dark, light);
                } else {
                    setFlymeLightStatusBar(activity, dark);
                }
                break;
            case Constant.DEVICE_FIRM_ANDROID:
                //安卓6.0原生
                setAndroidNativeLightStatusBar(activity, dark, light);
                break;

        }
    }

    public static void setLightStatusBar(Window window, boolean dark, boolean light) {
        // Unlike the Activity overload, this guard only rejects versions before 4.4, and the ROM
        // type is not cached.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        switch (RomUtils.getLightStatusBarAvailableRomType()) {
            case Constant.DEVICE_FIRM_XIAOMI:
                //小米
                MIUISetStatusBarLightMode(window, dark);
                break;
            case Constant.DEVICE_FIRM_MEIZU:
                //魅族
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    setAndroidNativeLightStatusBar(window, dark, light);
                } else {
                    setFlymeLightStatusBar(window, dark);
                }
                break;
            case Constant.DEVICE_FIRM_ANDROID:
                //安卓6.0原生
                setAndroidNativeLightStatusBar(window, dark, light);
                break;
        }
    }

    /**
     * 魅族 Flyme 状态栏图标颜色设置
     *
     * @param dark 是否把状态栏字体及图标颜色设置为深色
     * @return boolean 成功执行返回true
     */
    private static boolean setFlymeLightStatusBar(Object object, boolean dark) {
        Window window = null;
        if (object instanceof Activity) {
            window = ((Activity) object).getWindow();
        } else if (object instanceof Window) {
            window = (Window) object;
        }
        boolean result = false;

        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // The bit comes from a static hidden field and the current flags from the instance
                // field. For example, flags 0b100 with bit 0b001 become 0b101 when dark and stay
                // 0b100 otherwise.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (dark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                // The changed field takes effect only once the attributes are set back. true is
                // returned only when every reflective step succeeded.
                window.setAttributes(lp);
                result = true;
            } catch (Exception e) {

            }
        }
        return result;
    }

    private static void setAndroidNativeLightStatusBar(Object object, boolean dark, boolean light) {
        Window window = null;
        if (object instanceof Activity)
            window = ((Activity) object).getWindow();
        else if (object instanceof Window)
            window = (Window) object;

        if (window == null) {
            return;
        }
        View decorView = window.getDecorView();
        // dark selects dark icons through LIGHT_STATUS_BAR, and light adds LAYOUT_FULLSCREEN so
        // content draws under the bar. Each call replaces the whole flag set, e.g. dark=true,
        // light=false leaves only LIGHT_STATUS_BAR and clears any full-screen layout set earlier.
        if (dark) {
            if (light) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } else {
            if (light) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        }
    }
}
