package com.briderel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.briderel.web.Activity_WebView;
import com.briderel.web.Activity_WebView_CallJava_briderel;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/** Test helper: the app from its launcher to the loaded page, and the page's side of the bridge. */
public class AppRun {
    public final Activity_WebView activity;
    public final ShadowWebView web;
    public final Activity_WebView_CallJava_briderel middleware;

    public AppRun() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(3000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        activity = Robolectric.buildActivity(Activity_WebView.class, next).setup().get();
        idle(200);
        web = shadowOf((WebView) activity.getWebView());
        middleware = (Activity_WebView_CallJava_briderel) web.getJavascriptInterface("middleware");
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the main looper and the app's threads run until done holds (at most some 6 s). */
    public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle(10);
            Thread.sleep(50);
        }
    }

    /** Posts {scene, args} as the page does and returns the JS that the WebView is then told. */
    public String post(String json) {
        middleware.postMessage(json);
        idle(50);
        return web.getLastEvaluatedJavascript();
    }
}
