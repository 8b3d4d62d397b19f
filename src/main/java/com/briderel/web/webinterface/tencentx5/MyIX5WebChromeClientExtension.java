/*
 * Answers the X5 engine's extended chrome-client callbacks for Activity_WebView. Only
 * onPermissionRequest does real work. It turns the page's requested media resources into Android
 * runtime permissions and asks the user for any that are missing through XXPermissions. It then
 * reports the decision back through the engine's MediaAccessPermissionsCallback. Every other
 * callback is empty or returns false or null, and the activity given to the constructor is the
 * only state.
 */
package com.briderel.web.webinterface.tencentx5;

import android.Manifest;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;

import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.briderel.web.Activity_WebView;
import com.tencent.smtt.export.external.extension.interfaces.IX5WebChromeClientExtension;
import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewExtension;
import com.tencent.smtt.export.external.interfaces.IX5WebViewBase;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.MediaAccessPermissionsCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyIX5WebChromeClientExtension implements IX5WebChromeClientExtension {
    /**
     * Activity used as the Context for the permission checks and as the host of the runtime
     * permission request; set once in the constructor.
     */
    Activity_WebView context;
    public MyIX5WebChromeClientExtension(Activity_WebView context){
        this.context=context;
    }
    @Override
    public void onAllMetaDataFinished(IX5WebViewExtension view,
                                      HashMap<String,String> metaData) {
        return;
    };

    @Override
    public void onPromptNotScalable(IX5WebViewExtension view) {
        return;
    };

    @Override
    public void onPromptScaleSaved(IX5WebViewExtension view) {
        return;
    };

    /**
     * Returns false and never runs the given Runnable.
     */
    @Override
    public boolean onPageNotResponding(Runnable arg0) {
        return false;
    }
    @Override
    public View getVideoLoadingProgressView() {
        // No custom video loading view is supplied from here.
        return null;
    }

    @Override
    public boolean onSavePassword(String host, String username,
                                  String password, boolean isReplace, Message resumeMsg) {
        return false;
    }

    @Override
    public void onHitTestResultFinished(IX5WebViewExtension view,
                                        IX5WebViewBase.HitTestResult hitTestResult) {
        return;
    }

    @Override
    public void onHitTestResultForPluginFinished(IX5WebViewExtension view,
                                                 IX5WebViewBase.HitTestResult hitTestResult, Bundle extraData) {
        return;
    }

    /**
     * Returns true on both paths; the page's answer goes through mediaCallback, either right away
     * or from the permission listener after the user responds to the system dialog.
     */
    @Override
    public boolean onPermissionRequest(final String origin, long resources, final MediaAccessPermissionsCallback mediaCallback) {
        // Gets an ALLOW_ flag for each requested resource whether or not the Android permission is
        // already held, while permissions lists only the ones still missing. Example: audio and
        // video both requested, microphone already granted, camera not: permissions becomes
        // [CAMERA] and the record carries ALLOW_AUDIO_CAPTURE and ALLOW_VIDEO_CAPTURE.
        long whitelistrecord = 0;
        ArrayList<String> permissions = new ArrayList<String>();
        if (( resources & MediaAccessPermissionsCallback.BITMASK_RESOURCE_AUDIO_CAPTURE) != 0) {
            if (!XXPermissions.isHasPermission(context, Manifest.permission.RECORD_AUDIO)){
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
            whitelistrecord |= MediaAccessPermissionsCallback.ALLOW_AUDIO_CAPTURE;
        }
        if (( resources & MediaAccessPermissionsCallback.BITMASK_RESOURCE_VIDEO_CAPTURE) != 0) {
            if (!XXPermissions.isHasPermission(context, Manifest.permission.CAMERA)){
                permissions.add(Manifest.permission.CAMERA);
            }
            whitelistrecord |= MediaAccessPermissionsCallback.ALLOW_VIDEO_CAPTURE;
        }
        // Nothing left to ask the user, so the page is answered at once; if resources carried
        // neither the audio nor the video bit, the record stays 0 and the request is refused.
        if (permissions.isEmpty()) {
            mediaCallback.invoke(origin, whitelistrecord, whitelistrecord != 0);
            return true;
        }
        // the page is answered once the user has decided
        final long record = whitelistrecord;
        // Only the missing permissions are requested, and the anonymous listener reads the final
        // copy record.
        XXPermissions.with(context)
                .permission(permissions.toArray(new String[0]))
                .request(new OnPermission() {
                    @Override
                    public void hasPermission(List<String> granted, boolean all) {
                        if (all) {
                            mediaCallback.invoke(origin, record, true);
                        }
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean quick) {
                        // A denial answers with the same record but with the allow flag false, so
                        // the page gets no media access.
                        mediaCallback.invoke(origin, record, false);
                    }
                });

        return true;
    }

    @Override
    public void onColorModeChanged(long arg0) {

    }

    @Override
    public Object getX5WebChromeClientInstance() {
        return null;
    }

    @Override
    public void onPrepareX5ReadPageDataFinished(IX5WebViewExtension view,
                                           HashMap<String, String> article) {

    }



    @Override
    public void onX5ReadModeAvailableChecked(HashMap<String, String> prop) {

    }

    @Override public Context getApplicationContex() {
        return null ;
    }
    public boolean onAddFavorite(IX5WebViewExtension view, String url, String title, JsResult favoriteCallback){
        return false;
    }
    public void onBackforwardFinished(int step){
        return;
    }

    @Override
    public void requestFullScreenFlash() {
        return;
    }
    @Override
    public void addFlashView(View view, ViewGroup.LayoutParams params) {
        return;
    }


    @Override
    public void exitFullScreenFlash() {
        return;
    }

    @Override
    public void acquireWakeLock() {
    }
    @Override
    public void jsRequestFullScreen() {
        return;
    }
    @Override
    public void releaseWakeLock() {
    }
    @Override
    public void jsExitFullScreen() {
        return;
    }

    @Override
    public void onPrintPage() {

    }

    @Override
    public void h5videoRequestFullScreen(String videoUrl) {

    }

    @Override
    public void h5videoExitFullScreen(String videoUrl) {

    }

    @Override
    public void openFileChooser(ValueCallback<Uri[]> filePathCallback, String acceptType, String capture) {

    }
    @Override
    public Object onMiscCallBack(String url, Bundle args) {
        return null;
    }
    @Override
    public boolean onSavePassword(ValueCallback<String> arg0, String arg1,
                                  String arg2, String arg3, String arg4, String arg5, boolean arg6) {
        return false;
    }
}
