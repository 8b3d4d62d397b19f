/*
 * Handles page-level browser events for the X5 WebView and passes them on to the page view and
 * Activity_WebView. Full-screen video moves the engine's custom view into the page view's
 * full-video container, forces landscape and hides the system bars; leaving undoes those steps,
 * and a non-null mXCustomView marks that state. Progress and titles are forwarded as they arrive.
 * Single-file choosers are run here and answered in mUploadMessage, while multi-file choosers go
 * to Activity_WebView_WebChromeClientMethod, with the stored callback exposed through the
 * mUploadMessageForAndroid5_ methods.
 */
package com.briderel.web.webinterface.tencentx5;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.briderel.R;
import com.briderel.app.Application_helper;
import com.briderel.web.Activity_WebView;
import com.briderel.web.Activity_WebView_WebChromeClientMethod;
import com.briderel.web.webinterface.Activity_WebView__WI_X5;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.PermissionRequest;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

public class MyX5WebChromeClient extends WebChromeClient {
    public static int FILECHOOSER_RESULTCODE = 1;    // 表单的结果回调
    public static int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 2;    // 表单的结果回调

    private Activity_WebView__WI_X5 mIWebPageView;
    /**
     * Custom view the engine supplied for full screen; non-null exactly while full screen is
     * shown, which is what inCustomView reports and what onHideCustomView checks first.
     */
    private View mXCustomView;
    /**
     * Stored in onShowCustomView and invoked in onHideCustomView to tell the engine the custom
     * view is gone.
     */
    private IX5WebChromeClient.CustomViewCallback mXCustomViewCallback;
    private View mXProgressVideo;

    private ValueCallback<Uri> mUploadMessage;// 表单的数据信息
    private ValueCallback<Uri[]> mUploadMessageForAndroid5;// 表单的数据信息
    private  Activity_WebView mActivity;
    /**
     * Built in the constructor over the same activity and page view; runs the multi-file chooser
     * and receives its result.
     */
    Activity_WebView_WebChromeClientMethod mActivity_WebView_WebChromeClientMethod;
    public MyX5WebChromeClient(Activity_WebView mActivity, Activity_WebView__WI_X5 pageView) {
        super();
        mActivity_WebView_WebChromeClientMethod=new Activity_WebView_WebChromeClientMethod(mActivity,pageView);
        mIWebPageView = pageView;
        this.mActivity=mActivity;
    }

    /**
     * System UI flags of the decor view, saved when full screen starts so onHideCustomView can put
     * them back; 0 until the first full-screen entry.
     */
    int SystemUiVisibility=0;

    @Override
    public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
        mIWebPageView.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        mIWebPageView.hindWebView();

        // Only one custom view at a time: a second request is dismissed at once through its own
        // callback and the current one stays.
        if (mXCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        mIWebPageView.fullViewAddView(view);
        mXCustomView = view;
        mXCustomViewCallback = callback;
        mIWebPageView.showVideoFullView();
        // Saved before the next line overwrites the flags; capturing afterwards would store the
        // full-screen flags and leave the bars hidden on exit.
        SystemUiVisibility=mActivity.getWindow().getDecorView().getSystemUiVisibility();
        mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        mIWebPageView.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onHideCustomView() {
        if (mXCustomView == null)// 不是全屏播放状态
            return;
        // Hide the custom view.
        mIWebPageView.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mXCustomView.setVisibility(View.GONE);
        if (mIWebPageView.getVideoFullView() != null)
            mIWebPageView.getVideoFullView().removeView(mXCustomView);
        // Cleared before the engine is notified, so inCustomView reports false and a later
        // onShowCustomView is accepted.
        mXCustomView = null;
        mIWebPageView.hindVideoFullView();
        mXCustomViewCallback.onCustomViewHidden();
// Show the content view.
        mIWebPageView.showWebView();
        mActivity.getWindow().getDecorView().setSystemUiVisibility(SystemUiVisibility);
        mIWebPageView.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public View getVideoLoadingProgressView() {
        if (mXProgressVideo == null)
            mXProgressVideo = mIWebPageView.getVideoLoadingProgressView();
        return mXProgressVideo;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        mIWebPageView.startProgress(newProgress);
    }


    public boolean inCustomView() {
        return (mXCustomView != null);
    }


    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        mIWebPageView.onReceivedTitle(title);
    }

    // ---------------有关文件操作------------

    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        openFileChooserImpl(uploadMsg, null, null);
    }

    /**
     * The one- and two-argument overloads pass null for the missing accept type and capture and
     * end in the same openFileChooserImpl.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        openFileChooserImpl(uploadMsg, acceptType, null);
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        openFileChooserImpl(uploadMsg, acceptType, capture);
    }


    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {
        super.onShowFileChooser(webView, filePathCallback, fileChooserParams);

        // Returns true after delegating, so the engine waits for filePathCallback to be answered
        // rather than showing its own chooser.
        openFileChooserImplForAndroid5(filePathCallback, fileChooserParams);
        return  true;//选择文件界面
    }

    /**
     * Keeps the callback for mUploadMessage and asks the page view to start a GET_CONTENT chooser
     * under Application_helper.REQUEST_CODE_FILECHOOSER_RESULTCODE; capture is not used.
     */
    private void openFileChooserImpl(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        if (acceptType != null && acceptType.length() > 0) {
            i.setType(acceptType);
        } else {
            i.setType("*/*");
        }
        mIWebPageView.startFileChooserForResult(Intent.createChooser(i, "文件选择"), Application_helper.REQUEST_CODE_FILECHOOSER_RESULTCODE);
    }

    private void openFileChooserImplForAndroid5(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        mUploadMessageForAndroid5 = filePathCallback;
        boolean openFileChooseCapture = false;
        String[] openFileChooserAcceptTypes = null;
        int openFileChooserMode = 0;
        String openFileChooserTitle = null;

        // FileChooserParams is read only from Lollipop on; below that the helper gets the defaults
        // false, null, 0 and null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            openFileChooseCapture = fileChooserParams.isCaptureEnabled();
            openFileChooserAcceptTypes = fileChooserParams.getAcceptTypes();
            openFileChooserMode = fileChooserParams.getMode();
            openFileChooserTitle = (String) fileChooserParams.getTitle();
        }
        mActivity_WebView_WebChromeClientMethod.openFileChooserImplForAndroid5(openFileChooseCapture, openFileChooserAcceptTypes, openFileChooserMode, openFileChooserTitle);

    }


    // 当ChromeClient捕捉到文件结果后会回调此方法，得到从选择界面返回的Intent
    public void mUploadMessage(Intent data, int resultCode) {
        // No pending single-file callback, so a stray result is ignored.
        if (null == mUploadMessage)
            return;

        // A cancelled pick or a missing Intent still answers the page with null, so its chooser is
        // released.
        Uri result = data == null || resultCode != Activity.RESULT_OK ? null
                : data.getData();
        mUploadMessage.onReceiveValue(result);
        // Cleared after answering so each callback gets at most one value; a repeated result
        // returns early above.
        mUploadMessage = null;
    }
    public void mUploadMessageForAndroid5(Intent data, int resultCode, int requestCode) {
        mActivity_WebView_WebChromeClientMethod.mUploadMessageForAndroid5( data,  resultCode,  requestCode);
    }

    /**
     * Dereferences the stored callback without a check, so callers must first confirm with
     * mUploadMessageForAndroid5_isNull that one is set.
     */
    public void mUploadMessageForAndroid5_onReceiveValue(Uri[] uris) {
        mUploadMessageForAndroid5.onReceiveValue(uris);
    }
    public void mUploadMessageForAndroid5_setNull() {
        mUploadMessageForAndroid5=null;
    }

    public boolean mUploadMessageForAndroid5_isNull() {
        return  mUploadMessageForAndroid5 == null;
    }


    @Override
    public Bitmap getDefaultVideoPoster() {
        // Falls back to the bundled by_icon_video drawable when the engine offers no default
        // poster.
        if (super.getDefaultVideoPoster() == null){

             return BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.by_icon_video);
        }
        return super.getDefaultVideoPoster();
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {

        super.onPermissionRequest(request);
        // only the app's own pages (file:) get camera and microphone
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && "file".equals(request.getOrigin().getScheme())) {
            // Grants exactly the resources asked for; requests from any other origin get no grant
            // here.
            request.grant(request.getResources());
        }
    }
}
