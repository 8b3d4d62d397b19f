/*
 * Drives the app's "system" scene through AppRun: each test posts a JSON message with an action
 * and its fields, then checks the synchronous answer or the effects in Robolectric shadows, such
 * as started intents, added views, window colours, toasts, stored profile values and registered
 * receivers. Tests that touch files or permissions build the app through withStorage, so storage
 * is granted first.
 */
package com.briderel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.briderel.player.JZVideo.ActivityPlayer;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** More of scene "system": video, sharing, files, permissions, broadcasts, scene textbook. */
@RunWith(RobolectricTestRunner.class)
public class MoreSystemJobsTest {

    /**
     * Permissions are granted before the AppRun is constructed, so the app already holds storage
     * access when it starts.
     */
    static AppRun withStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return new AppRun();
    }

    @Test
    public void playFullScreenOrInline() {
        AppRun app = new AppRun();
        // Without width and height the video opens in a separate player screen, and the url
        // travels in the intent extras.
        app.post(SystemJobsTest.msg("play", ",\"id\":\"v1\",\"url\":\"file:///sdcard/a.mp4\",\"title\":\"A\",\"autoplay\":\"1\""));
        Intent player = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(ActivityPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals("file:///sdcard/a.mp4", player.getStringExtra("url"));
        ActivityPlayer screen = Robolectric.buildActivity(ActivityPlayer.class, player).setup().get();
        // Building the player from that intent starts preparing, which makes it the current Jzvd
        // instance.
        assertEquals(Jzvd.STATE_PREPARING, Jzvd.CURRENT_JZVD.state);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // The back press both finishes the screen and releases the current player, leaving
        // CURRENT_JZVD null.
        assertNull(Jzvd.CURRENT_JZVD);
        // A second player built from the same intent checks that the in-player back button also
        // finishes the screen.
        screen = Robolectric.buildActivity(ActivityPlayer.class, player).setup().get();
        ((JzvdStd) Jzvd.CURRENT_JZVD).backButton.performClick();
        assertTrue(screen.isFinishing());

        ViewGroup web = (ViewGroup) app.activity.getWebView();
        // With width, height, top and left the player is placed inside the WebView instead of
        // starting a screen.
        app.post(SystemJobsTest.msg("play", ",\"id\":\"v2\",\"autoplay\":\"1\",\"url\":\"file:///sdcard/a.mp4\",\"width\":\"100\",\"height\":\"80\",\"top\":\"10\",\"left\":\"10\""));
        assertEquals(1, web.getChildCount());
        // The player sits inside a container that is the WebView's only child.
        JzvdStd inline = (JzvdStd) ((ViewGroup) web.getChildAt(0)).getChildAt(0);
        inline.fullscreenButton.performClick();
        assertEquals(Jzvd.SCREEN_FULLSCREEN, inline.screen);
        // From full screen, the back button returns to the normal inline state rather than closing
        // the player.
        inline.backButton.performClick();
        assertEquals(Jzvd.SCREEN_NORMAL, inline.screen);
        // A remove with the same id "v2" takes the container out of the WebView.
        app.post(SystemJobsTest.msg("play", ",\"id\":\"v2\",\"remove\":\"1\""));
        assertEquals(0, web.getChildCount());
    }

    @Test
    public void sharingAndAppIcons() {
        AppRun app = new AppRun();
        app.post(SystemJobsTest.msg("share", ",\"type\":\"text\",\"title\":\"T\",\"data\":\"hello\""));
        // A text share starts a chooser, and its EXTRA_INTENT carries the SEND intent with the
        // text.
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));

        String apps = app.post(SystemJobsTest.msg("shareApps", ",\"filePath\":\"/x/a.png\""));
        assertTrue(apps, apps.contains("\"apps\""));
        // An unknown package name is answered with fail rather than throwing.
        String none = app.post(SystemJobsTest.msg("getAndroidAppIcon", ",\"packageName\":\"no.such.app\""));
        assertTrue(none, none.contains("\"status\":\"fail\""));
    }

    @Test
    public void filesDeleteAndOpen() throws Exception {
        AppRun app = withStorage();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "doc.pdf");
        // An empty file is enough here, since the test checks only the MIME type of the viewer
        // intent inside the chooser.
        new FileOutputStream(file).close();
        app.post(SystemJobsTest.msg("fileReader", ",\"filePath\":\"" + file.getPath() + "\""));
        Intent view = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());

        app.post(SystemJobsTest.msg("delete", ",\"file\":\"" + file.getPath() + "\""));
        assertFalse(file.exists());
        // volumeList takes no fields, so the extra fragment is empty.
        String volumes = app.post(SystemJobsTest.msg("volumeList", ""));
        assertTrue(volumes, volumes.contains("\"data\""));
    }

    @Test
    public void permissionGrantedOrDenied() {
        AppRun app = withStorage();
        // withStorage already granted this permission, so the success answer comes back directly
        // from post.
        String granted = app.post(SystemJobsTest.msg("permission", ",\"type\":\"android.permission.READ_EXTERNAL_STORAGE\""));
        assertTrue(granted, granted.contains("\"success\""));

        // CAMERA is not granted, so the request goes through the fragment tagged "XXPermissions",
        // and the test answers in place of the system.
        app.post(SystemJobsTest.msg("permission", ",\"type\":\"android.permission.CAMERA\""));
        android.app.Fragment asking = app.activity.getFragmentManager().findFragmentByTag("XXPermissions");
        // A grant result of -1 is PackageManager.PERMISSION_DENIED; after the looper runs, the
        // page receives the denial as evaluated JavaScript.
        asking.onRequestPermissionsResult(0x5050, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        AppRun.idle(10);
        String denied = app.web.getLastEvaluatedJavascript();
        assertTrue(denied, denied.contains("\"status\":\"ERR\"") && denied.contains("deny"));
    }

    @Test
    public void ebookBroadcastsAndSceneTextbook() {
        AppRun app = new AppRun();
        // The textbook scene is posted as raw JSON, not through msg, and its answer must carry the
        // fixed error text checked below.
        String textbook = app.post("{\"scene\":\"textbook\",\"args\":{\"action\":\"open\"}}");
        assertTrue(textbook, textbook.contains("未实现的方法"));
        Bundle data = new Bundle();
        data.putString("data", "{}");
        // The broadcast carries a "data" string in its extras; idling lets its receiver run.
        app.activity.sendBroadcast(new Intent("com.hnszjc.wys.BROADCAST").putExtras(data));
        AppRun.idle(10);
        // Checks that the application has a receiver for the other action, guarded by the app's
        // own broadcast permission.
        assertTrue(shadowOf(app.activity.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(r -> r.getIntentFilter().hasAction("com.hnszjc.rjs.BROADCAST")
                        && "com.briderel.permission.BROADCAST".equals(r.broadcastPermission)));
    }

    @Test
    public void badgeStyleReadinessAndInstall() {
        AppRun app = withStorage();
        assertTrue(app.post(SystemJobsTest.msg("badgeCount", ",\"value\":\"120\"")).contains("\"status\":\"OK\""));
        // navigationBar and statusBar are JSON objects passed as escaped strings inside the
        // message.
        app.post(SystemJobsTest.msg("style", ",\"navigationBar\":\"{\\\"backgroundColor\\\":\\\"#112233\\\",\\\"color\\\":\\\"#ffffff\\\"}\""
                + ",\"statusBar\":\"{\\\"backgroundColor\\\":\\\"#445566\\\",\\\"color\\\":\\\"#000000\\\"}\""));
        // "#112233" is expected as 0xFF112233, with full alpha added to the six-digit colour.
        assertEquals(0xFF112233, app.activity.getWindow().getNavigationBarColor());
        assertEquals(0xFF445566, app.activity.getWindow().getStatusBarColor());
        // postMessage gives no direct answer, so the looper is idled before the stored flag is
        // read.
        app.middleware.postMessage(SystemJobsTest.msg("page-ready-app", ""));
        AppRun.idle(10);
        assertEquals("1", com.briderel.app.Application_helper.getProfileString(app.activity, "page-ready-app", ""));
        // A path that does not exist is answered with an error, and the same text is shown as a
        // toast.
        String missing = app.post(SystemJobsTest.msg("PKGInstall", ",\"path\":\"/nowhere/a.apk\""));
        assertTrue(missing, missing.contains("APK文件不存在"));
        assertEquals("APK文件不存在", ShadowToast.getTextOfLatestToast());
    }
}
