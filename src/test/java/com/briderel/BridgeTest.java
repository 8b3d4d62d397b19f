/*
 * Sends messages through the page's middleware object and checks the JavaScript handed back. That
 * JavaScript starts with getMessage(' and carries a status.
 */
package com.briderel;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bridge: window.middleware.postMessage → getMessage(...). */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Test
    public void messagesComeBackThroughGetMessage() {
        AppRun app = new AppRun();
        // A value stored with setSharedPreferences is read back by getSharedPreferences, and an
        // unknown key answers with "no found".
        String set = app.post("{\"scene\":\"system\",\"args\":{\"action\":\"setSharedPreferences\",\"key\":\"k1\",\"value\":\"v1\"}}");
        assertTrue(set, set.startsWith("javascript:getMessage('") && set.contains("\"status\":\"OK\""));
        String got = app.post("{\"scene\":\"system\",\"args\":{\"action\":\"getSharedPreferences\",\"key\":\"k1\"}}");
        assertTrue(got, got.contains("\"value\":\"v1\""));
        String missing = app.post("{\"scene\":\"system\",\"args\":{\"action\":\"getSharedPreferences\",\"key\":\"nokey\"}}");
        assertTrue(missing, missing.contains("no found"));
    }

    @Test
    public void aMessageWithoutSceneGetsTheErrorReply() {
        AppRun app = new AppRun();
        // A message without a scene, an unknown action and an unknown scene each get an ERR reply.
        // Text that is not JSON is checked through its toast instead.
        String reply = app.post("{\"args\":{\"action\":\"x\"}}");
        assertTrue(reply, reply.contains("\"status\":\"ERR\"") && reply.contains("错误的msg格式"));
        String unknown = app.post("{\"scene\":\"system\",\"args\":{\"action\":\"nosuch\"}}");
        assertTrue(unknown, unknown.contains("未实现的方法"));
        String scene = app.post("{\"scene\":\"nosuch\",\"args\":{\"action\":\"x\"}}");
        assertTrue(scene, scene.contains("\"status\":\"ERR\""));
        app.middleware.postMessage("{not json");
        // The idle lets the toast be posted before it is read.
        AppRun.idle(10);
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("消息格式有误"));
    }
}
