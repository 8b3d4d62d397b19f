package com.briderel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;

import com.briderel.web.webinterface.tencentx5.MyIX5WebChromeClientExtension;
import com.briderel.web.webinterface.tencentx5.MyX5WebChromeClient;
import com.briderel.web.webinterface.tencentx5.MyX5WebViewClient;
import com.tencent.smtt.export.external.interfaces.MediaAccessPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.PermissionRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

/** The X5 web view's clients: load errors, and camera and microphone for pages. */
@RunWith(RobolectricTestRunner.class)
public class X5ClientsTest {

    /**
     * nameThenValue holds method names and return values in pairs, and the first matching name
     * wins. Unmatched boolean methods give FALSE and all others give null. toString also goes
     * through the handler, which is why request() maps it to the URL.
     */
    static <T> T answering(Class<T> type, Object... nameThenValue) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            for (int i = 0; i < nameThenValue.length; i += 2) {
                if (method.getName().equals(nameThenValue[i])) return nameThenValue[i + 1];
            }
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        }));
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return answering(WebResourceRequest.class, "getUrl", Uri.parse(url), "isForMainFrame", mainFrame, "toString", url);
    }

    @Test
    public void onlyThePagesOwnErrorShowsTheErrorWithItsWholeAddress() {
        AppRun app = new AppRun();
        MyX5WebViewClient client = new MyX5WebViewClient(app.activity, null);
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "failed"; }
        };
        // AppRun may already have shown toasts, so they are cleared to let the null check below
        // mean no error toast.
        ShadowToast.reset();
        // A subresource failure, with isForMainFrame false, must show no toast. The same holds for
        // an HTTP error on a subresource on the next line.
        client.onReceivedError(null, request("http://127.0.0.1/logo.png", false), error);
        client.onReceivedHttpError(null, request("http://127.0.0.1/favicon.ico", false), new WebResourceResponse("text/html", "utf-8", null));
        AppRun.idle(10);
        assertNull(ShadowToast.getTextOfLatestToast());
        // Only the main-frame error toasts. It includes the whole URL with its query, not only the
        // host.
        client.onReceivedError(null, request("http://127.0.0.1/page.html?a=1", true), error);
        AppRun.idle(10);
        assertEquals("访问页面出错:http://127.0.0.1/page.html?a=1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraAndMicrophoneGoToTheAppsPagesWhenTheUserAllows() {
        AppRun app = new AppRun();
        // a page from elsewhere is not granted; the app's own page is
        java.util.List<String> grantedTo = new java.util.ArrayList<>();
        MyX5WebChromeClient chrome = new MyX5WebChromeClient(app.activity, null);
        // The same request, asking for video capture, comes from two origins. Only the local file
        // page should reach grant.
        for (String origin : new String[]{"http://127.0.0.1/", "file:///"}) {
            chrome.onPermissionRequest((PermissionRequest) Proxy.newProxyInstance(PermissionRequest.class.getClassLoader(),
                    new Class[]{PermissionRequest.class}, (proxy, method, args) -> {
                        if (method.getName().equals("grant")) grantedTo.add(origin);
                        return method.getName().equals("getOrigin") ? Uri.parse(origin)
                                : method.getName().equals("getResources") ? new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE} : null;
                    }));
        }
        assertEquals(java.util.Collections.singletonList("file:///"), grantedTo);

        // audio and video asked together: both answered, once the user has allowed the missing one
        long[] answer = {-1, 0};
        MediaAccessPermissionsCallback callback = (origin, resources, allow) -> {
            answer[0] = resources;
            answer[1] = allow ? 1 : 0;
        };
        // Only audio is granted beforehand, so the combined request must wait for the user to
        // allow the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        new MyIX5WebChromeClientExtension(app.activity).onPermissionRequest("file:///", 6L, callback);
        AppRun.idle(10);
        // Still -1, because the callback is not answered while the camera permission is missing.
        assertEquals(-1, answer[0]);
        // The request fragment is found by the tag under which it is added.
        android.app.Fragment asking = app.activity.getFragmentManager().findFragmentByTag("XXPermissions");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Delivers the result as the system would, with the same request code 0x5050 that the
        // fragment asked with. A result of 0 is PackageManager.PERMISSION_GRANTED.
        asking.onRequestPermissionsResult(0x5050, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        // The callback gets back the same resource value it was asked with, and allow is true.
        assertEquals(6, answer[0]);
        assertEquals(1, answer[1]);
    }
}
