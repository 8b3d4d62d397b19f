/*
 * Full-screen white overlay added to an activity's decor view, showing an image and a "跳过 N"
 * countdown label in the top-end corner. showSplashView sets the image, listener and seconds, then
 * tick refreshes the label once a second on the main looper until the count runs out. dismiss is
 * reached from the countdown or from the skip label. It cancels pending ticks, removes the view
 * and tells the listener whether the user skipped.
 */
package com.briderel.splash;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 启动图：盖在界面上，倒计时 durationTime 秒后或点“跳过”时移除。
 */
public class SplashView extends FrameLayout {

    public interface OnSplashViewActionListener {
        void onSplashImageClick(String actionUrl);

        void onSplashViewDismiss(boolean initiativeDismiss);
    }

    /**
     * The only callbacks ever posted here are ticks, so dismiss can clear all of them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView skip;
    private OnSplashViewActionListener listener;
    /**
     * Seconds still to show; tick decrements it once per call.
     */
    private int remaining;

    SplashView(Activity activity) {
        super(activity);
        setBackgroundColor(Color.WHITE);
        // Being clickable makes the overlay consume taps on its background instead of passing them
        // to the activity beneath.
        setClickable(true);
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action url passed is always null.
                if (listener != null) listener.onSplashImageClick(null);
            }
        });
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        skip = new TextView(activity);
        skip.setTextColor(Color.WHITE);
        // 0x99 alpha is 153 of 255, about 60% opaque black.
        skip.setBackgroundColor(0x99000000);
        skip.setPadding(24, 12, 24, 12);
        skip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(true);
            }
        });
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        params.setMargins(24, 48, 24, 24);
        addView(skip, params);
    }

    public static void showSplashView(Activity activity, int durationTime, int defaultBitmapRes, OnSplashViewActionListener listener) {
        SplashView view = new SplashView(activity);
        ((ImageView) view.getChildAt(0)).setImageResource(defaultBitmapRes);
        view.listener = listener;
        view.remaining = durationTime;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The first tick runs at once, so the label shows the full count immediately.
        view.tick();
    }

    /**
     * For durationTime 3, the label shows 3, 2 and 1 one second apart, and the tick one second
     * after "1" dismisses, about 3 seconds in all. A count of 0 or less dismisses on the first
     * call, before any label is set.
     */
    private void tick() {
        if (remaining <= 0) {
            dismiss(false);
            return;
        }
        skip.setText("跳过 " + remaining);
        remaining--;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tick();
            }
        }, 1000);
    }

    private void dismiss(boolean initiative) {
        // Cancelling first means a skip does not leave a later tick that would call dismiss again.
        handler.removeCallbacksAndMessages(null);
        // After removal the parent is null, so a second dismiss, such as a skip landing as the
        // countdown ends, notifies the listener only once.
        if (getParent() == null) return;
        ((ViewGroup) getParent()).removeView(this);
        if (listener != null) listener.onSplashViewDismiss(initiative);
    }
}
