/*
 * Colors the system navigation bar. On Lollipop and later the window color is set directly. On
 * KitKat the bar is made translucent and a colored view of the bar's height is laid over the
 * bottom of the decor view. Older versions are left unchanged.
 */
package com.briderel.web;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class NavigationBarUtil
{

    public static View getNavigationBarView(Activity activity)
    {
        return new View(activity);
    }

    public static int getNavigationBarHeight(Context context)
    {
        // Reads the platform's "navigation_bar_height" dimension. It returns 0 when the resource
        // is absent, which gives a zero-height overlay.
        int identifier = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return identifier > 0 ? context.getResources().getDimensionPixelSize(identifier) : 0;
    }

    public static void setColor(Activity activity, int color)
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setNavigationBarColor(color);

        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // Each KitKat call adds a new overlay view to the decor view.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            ViewGroup mDecorView = (ViewGroup) activity.getWindow().getDecorView();
            View mNavigationBarView = NavigationBarUtil.getNavigationBarView(activity);
            FrameLayout.LayoutParams mLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, NavigationBarUtil.getNavigationBarHeight(activity));
            mLayoutParams.gravity = Gravity.BOTTOM;
            mNavigationBarView.setLayoutParams(mLayoutParams);
            mNavigationBarView.setBackgroundColor(color);
            mDecorView.addView(mNavigationBarView);
        }
    }
}
