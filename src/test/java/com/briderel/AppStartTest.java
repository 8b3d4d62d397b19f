/*
 * Robolectric tests of the app start, driven through AppRun. One test follows the splash into the
 * WebView activity and replays what the page sends on first start. The other closes the splash
 * before its time.
 */
package com.briderel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.briderel.app.Application_helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: launcher splash → Activity_WebView → index.html with the bridge → agreement → page ready. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherReachesThePageWithTheBridge() {
        AppRun app = new AppRun();
        assertEquals("file:///android_asset/index.html", app.web.getLastLoadedUrl());
        assertNotNull(app.middleware);

        // what the page does: the user agrees, then the page says it is ready
        app.post("{\"scene\":\"system\",\"args\":{\"action\":\"setSharedPreferences\",\"key\":\"agreement\",\"value\":\"1\"}}");
        // The agreement and permission flags are set the way the page sets them, followed by the
        // ready message. The 2 s idle lets the start-up work posted to the main looper run.
        app.post("{\"scene\":\"system\",\"args\":{\"action\":\"setSharedPreferences\",\"key\":\"permission\",\"value\":\"1\"}}");
        app.post("{\"scene\":\"system\",\"args\":{\"action\":\"page-ready-starting\"}}");
        AppRun.idle(2000);
        // Checks the profile values that start-up leaves behind: the WebView kind, that X5_init
        // was written, and the page-ready-starting value.
        assertEquals("google", Application_helper.getProfileString(app.activity, "webview_type", ""));
        assertNotNull(Application_helper.getProfileString(app.activity, "X5_init", null));
        assertEquals("3", Application_helper.getProfileString(app.activity, "page-ready-starting", ""));
    }

    @Test
    public void aSplashClosedBeforeItsTimeStartsNothing() {
        org.robolectric.android.controller.ActivityController<SplashActivity> splash =
                org.robolectric.Robolectric.buildActivity(SplashActivity.class).setup();
        // Destroying the splash before the 3 s idle must cancel its pending start of the next
        // activity.
        splash.pause().stop().destroy();
        AppRun.idle(3000);
        assertNull(org.robolectric.Shadows.shadowOf(splash.get()).getNextStartedActivity());
    }
}
