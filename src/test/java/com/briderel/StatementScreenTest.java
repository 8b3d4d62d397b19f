/*
 * Opens the agreement screen, checks that it loads system/agree.html, and delivers the page's
 * answer straight to the WebView's "middleware" bridge by reflection. An answer of "1" must record
 * the agreement and, after the notice's OK, start Activity_WebView. An answer of "0" must ask to
 * confirm exit, without finishing the screen or recording anything.
 */
package com.briderel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.briderel.web.Activity_WebView;
import com.briderel.web.Activity_WebView_AuthorityStatement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

/** Activity_WebView_AuthorityStatement: system/agree.html, its answer, the notice, the permissions. */
@RunWith(RobolectricTestRunner.class)
public class StatementScreenTest {

    /**
     * Depth-first search that returns the first WebView in the view tree, or null when there is
     * none.
     */
    static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** The page's answer, as agree.html posts it through middleware.postString. */
    static Activity_WebView_AuthorityStatement answer(String result) throws Exception {
        Activity_WebView_AuthorityStatement screen = Robolectric.buildActivity(Activity_WebView_AuthorityStatement.class).setup().get();
        WebView web = find(screen.getWindow().getDecorView());
        assertEquals("file:///android_asset/system/agree.html", shadowOf(web).getLastLoadedUrl());
        // The same object that agree.html reaches as middleware in JavaScript.
        Object bridge = shadowOf(web).getJavascriptInterface("middleware");
        Method postString = bridge.getClass().getMethod("postString", String.class);
        // setAccessible lets the call go through even when the bridge class itself is not public.
        postString.setAccessible(true);
        postString.invoke(bridge, result);
        // Lets the screen handle the answer, so its dialogs exist when the caller looks for them.
        AppRun.idle(100);
        return screen;
    }

    @Test
    public void agreeingShowsTheNoticeThenOpensTheApp() throws Exception {
        // Granted before answer runs, because answer both builds the screen and delivers the
        // page's reply.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity_WebView_AuthorityStatement screen = answer("1");
        assertTrue(SplashActivity.hasAgreeContract(screen));
        androidx.appcompat.app.AlertDialog notice = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The notice's own R.id.btn_OK button continues to the main screen.
        notice.findViewById(R.id.btn_OK).performClick();
        AppRun.idle(100);
        assertEquals(Activity_WebView.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void decliningAsksBeforeExit() throws Exception {
        Activity_WebView_AuthorityStatement screen = answer("0");
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("确认要退出系统吗？", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Declining shows only the question: the screen stays open and no agreement is stored.
        assertTrue(!screen.isFinishing() && !SplashActivity.hasAgreeContract(screen));
    }
}
