/*
 * Drives the page bridge's "system" scene and the middleware's direct calls through an AppRun
 * harness under Robolectric, then checks what each call did through Robolectric's shadows: web
 * view calls, broadcasts, started intents, notifications, toasts and files. msg builds the JSON
 * envelope that app.post sends. Each test starts its own AppRun, except the deep-link test, which
 * builds Activity_WebView from a launch intent. Where the app may finish its work later, the check
 * comes only after AppRun.idle.
 */
package com.briderel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebChromeClient;

import com.briderel.web.Activity_WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The page's bridge jobs of scene "system" and the other middleware calls. */
@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {

    /**
     * Builds {"scene":"system","args":{"action":"<action>"<more>}} with no escaping, so more must
     * be empty or a JSON fragment that begins with a comma. For example, msg("loadURL",
     * ",\"url\":\"u\"") gives {"scene":"system","args":{"action":"loadURL","url":"u"}}.
     */
    static String msg(String action, String more) {
        return "{\"scene\":\"system\",\"args\":{\"action\":\"" + action + "\"" + more + "}}";
    }

    @Test
    public void webViewAndAppActions() throws Exception {
        AppRun app = new AppRun();
        // The reply is checked only by a substring. Clearing the cache must also include disk
        // files, which the second flag records.
        assertTrue(app.post(msg("clearcacheAndDiskFile", "")).contains("\"status\":\"OK\""));
        assertTrue(app.web.wasClearCacheCalled() && app.web.didClearCacheIncludeDiskFiles());
        app.post(msg("clearHistory", ""));
        assertTrue(app.web.wasClearHistoryCalled());

        // A file one folder deep, so the check can show that clearCacheDir removes subfolders and
        // not just top-level files. Both mkdirs and createNewFile must return true, so the fixture
        // has to be new.
        File cached = new File(app.activity.getCacheDir(), "sub/a.tmp");
        assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());
        assertTrue(app.post(msg("clearCacheDir", "")).contains("\"status\":\"OK\""));
        assertFalse(cached.exists() || new File(app.activity.getCacheDir(), "sub").exists());

        NotificationManager notifications = app.activity.getSystemService(NotificationManager.class);
        // Posts notification id 7 directly. A cancelNotification request with no arguments must
        // leave the manager with no notifications.
        notifications.notify(7, new Notification());
        app.post(msg("cancelNotification", ""));
        assertEquals(0, shadowOf(notifications).size());

        app.post(msg("loadURL", ",\"url\":\"file:///android_asset/system/agree.html\""));
        assertEquals("file:///android_asset/system/agree.html", app.web.getLastLoadedUrl());

        // loadfinish must reach the rest of the app as a broadcast with action "loadFinish",
        // recorded on the application's shadow.
        app.post(msg("loadfinish", ""));
        assertTrue(shadowOf(app.activity.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "loadFinish".equals(i.getAction())));

        // openURL hands the address to another app through ACTION_VIEW rather than loading it in
        // the web view, unlike loadURL above.
        app.post(msg("openURL", ",\"url\":\"https://example.org/x\""));
        Intent view = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());

        // The app's own package is asked about, so it is surely installed. The reply is also
        // passed as the assertion message, so a failure shows it.
        String info = app.post(msg("PKGInfo", ",\"name\":\"com.briderel\""));
        assertTrue(info, info.contains("\"installed\":\"1\""));

        // The page's type string "LANDSCAPE" must become the activity's requested orientation
        // constant.
        app.post(msg("orientation", ",\"type\":\"LANDSCAPE\""));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.activity.getRequestedOrientation());
    }

    @Test
    public void otherBridgeCalls() {
        // Calls the middleware's methods directly instead of posting scene messages.
        AppRun app = new AppRun();
        // asked before anything has started the app's helper
        assertNotNull(app.middleware.GetGlobalPara("DIR_SYSTEM"));
        app.middleware.toast("hello");
        // The toast is checked only after AppRun.idle, so it may be shown from posted work rather
        // than inside toast().
        AppRun.idle(10);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // A value set under a new key must come back from GetGlobalPara unchanged.
        app.middleware.SetGlobalPara("color", "blue");
        assertEquals("blue", app.middleware.GetGlobalPara("color"));

        // Bounce must load the Callback as a "javascript:" URL into the web view.
        app.middleware.AppInterface("{\"Function\":\"Bounce\",\"Callback\":\"getMessage('x')\"}");
        AppRun.idle(10);
        assertEquals("javascript:getMessage('x')", app.web.getLastLoadedUrl());
        // Any other Function gets a reply that carries the request-format error text, checked by
        // substring.
        String bad = app.middleware.AppInterface("{\"Function\":\"Other\"}");
        assertTrue(bad, bad.contains("请求包格式有错误"));

        // Four base64 characters with no padding decode to three bytes. That is why exactly one
        // three-byte file must appear in the public Downloads folder.
        app.middleware.saveBlobData("data:application/octet-stream;base64,QUJD");
        AppRun.idle(10);
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertTrue(saved != null && saved.length == 1 && saved[0].length() == 3);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("保存到:"));
    }

    @Test
    public void backKeyAsksThePage() {
        AppRun app = new AppRun();
        // Back is not handled at once. The page is first asked through evaluateJavascript, and the
        // app acts in that call's callback.
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:IsHnszjc()", app.web.getLastEvaluatedJavascript());
        // evaluateJavascript gives its value JSON-quoted, hence "\"1\"". With that answer, the app
        // sends the page a further script that contains "back".
        app.web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        AppRun.idle(10);
        assertTrue(app.web.getLastEvaluatedJavascript().contains("\"back\""));

        // With history available and the page answering "0", the app must call goBack exactly
        // once.
        app.web.setCanGoBack(true);
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        AppRun.idle(10);
        assertEquals(1, app.web.getGoBackInvocations());
    }

    @Test
    public void deepLinkIsPostedToThePage() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("briderel://open/book?inviteId=42"));
        // Built from a VIEW intent with a custom-scheme link. After idle(200), the page must have
        // been told "launch", with the query parameter inviteId passed as the string "42".
        Activity_WebView main = Robolectric.buildActivity(Activity_WebView.class, link).setup().get();
        AppRun.idle(200);
        String told = shadowOf((WebView) main.getWebView()).getLastEvaluatedJavascript();
        assertTrue(told, told.contains("\"launch\"") && told.contains("\"inviteId\":\"42\""));
    }

    @Test
    public void errorPageShowsItsToast() {
        AppRun app = new AppRun();
        app.activity.errorPage("file:///nowhere.html");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("访问页面出错"));
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() {
        AppRun app = new AppRun();
        // One-element array, so the lambda below, which must capture an effectively final
        // variable, can hand back the URIs it receives.
        Uri[][] given = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> given[0] = uris;
        // Without capture, the app must start an ACTION_CHOOSER for a result. The URI in the
        // result's data is then passed to the page's callback.
        app.web.getWebChromeClient().onShowFileChooser(null, callback, params(new String[]{"image/*"}, false));
        Intent chooser = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://media/external/images/1");
        shadowOf(app.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertNotNull(given[0]);
        assertEquals(picked, given[0][0]);

        // capture: a photo from the camera, a cancelled one, a video from the recorder
        given[0] = null;
        app.web.getWebChromeClient().onShowFileChooser(null, callback, params(new String[]{"image/*"}, true));
        Intent camera = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A camera result carries no data. The callback must instead get the EXTRA_OUTPUT URI that
        // the app put on the capture intent.
        shadowOf(app.activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT), given[0][0]);

        app.web.getWebChromeClient().onShowFileChooser(null, callback, params(new String[]{"image/*"}, true));
        // A cancelled capture still answers the callback, here with a URI whose path ends in
        // ".txt". given[0] is not reset first, so the check reads this new answer in place of the
        // camera URI.
        shadowOf(app.activity).receiveResult(shadowOf(app.activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(given[0][0].getPath().endsWith(".txt"));

        given[0] = null;
        // Video capture goes to the recorder rather than to a started intent. The .mp4 answer is
        // awaited with a longer idle.
        app.web.getWebChromeClient().onShowFileChooser(null, callback, params(new String[]{"video/*"}, true));
        AppRun.idle(1500);
        assertTrue(given[0][0].getPath().endsWith(".mp4"));
    }

    /**
     * Only the accept types and the capture flag carry test input. createIntent gives null, so any
     * chooser intent the test sees is built by the app itself.
     */
    static WebChromeClient.FileChooserParams params(String[] types, boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }
}
