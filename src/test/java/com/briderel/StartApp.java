/*
 * Follows the app's screens from the launch intent under Robolectric and prints what each one
 * shows, for up to five screens. On each screen it calls AppRun.idle(500) until that screen starts
 * another activity or ten steps pass. It prints the WebView URL, a new dialog's message and a new
 * toast only when they change. The last seen URL, dialog and toast carry across screens, so a
 * repeat on the next screen is not printed again.
 */
package com.briderel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.briderel.web.Activity_WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command (not part of the test run): starts the manifest's launcher activity
 * under Robolectric and prints each screen it reaches, with the page URL, dialogs and toasts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // Null when the package has no launcher activity, and then the loop never runs.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Dialog lastDialog = null;
        String lastToast = null;
        String lastUrl = null;
        for (int screens = 0; intent != null && screens < 5; screens++) {
            // The component's class is loaded by name and must be an Activity, or asSubclass
            // throws ClassCastException.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            System.out.println("screen: " + activity.getClass().getName());
            // Cleared so the inner loop keeps running until this screen starts a next one.
            intent = null;
            for (int step = 0; step < 10 && intent == null; step++) {
                AppRun.idle(500);
                if (activity instanceof Activity_WebView && ((Activity_WebView) activity).getWebView() != null) {
                    String url = shadowOf((WebView) ((Activity_WebView) activity).getWebView()).getLastLoadedUrl();
                    if (url != null && !url.equals(lastUrl)) System.out.println("  page: " + url);
                    lastUrl = url;
                }
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog != lastDialog) {
                    lastDialog = dialog;
                    TextView message = dialog.findViewById(android.R.id.message);
                    // A dialog without the standard message view is printed by its class name.
                    System.out.println("  dialog: " + (message == null ? dialog.getClass().getName() : message.getText()));
                }
                String toast = ShadowToast.getTextOfLatestToast();
                if (toast != null && !toast.equals(lastToast)) {
                    lastToast = toast;
                    System.out.println("  toast: " + toast);
                }
                // A started activity becomes the next screen; when none was started, intent stays
                // null and the step loop goes on.
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
    }
}
