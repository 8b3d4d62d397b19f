/*
 * Callbacks an X5 chrome client uses to drive its page: orientation, showing and hiding the web
 * view and a full-screen video container, load progress, titles and starting a file chooser for a
 * result.
 */
package com.briderel.web.XXtencentx5;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.smtt.sdk.WebView;

/**
 * 旧的 X5 页面接口（XXtencentx5.MyX5WebChromeClient 所用；现在用 webinterface.Activity_WebView__WI_X5）。
 */
public interface IX5WebPageView {
    void setRequestedOrientation(int orientation);

    void hindWebView();

    void showWebView();

    void fullViewAddView(View view);

    void showVideoFullView();

    void hindVideoFullView();

    FrameLayout getVideoFullView();

    View getVideoLoadingProgressView();

    void startProgress(int newProgress);

    void onReceivedTitle(WebView view, String title);

    void startFileChooserForResult(Intent intent, int requestCode);
}
