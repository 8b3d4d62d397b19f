/*
 * Activity_WebView__WI built on Tencent's X5 WebView. Its screen view is a FrameLayout holding the
 * WebView with a hidden container for full-screen video on top. The X5 chrome and view clients
 * receive this object and call its public helpers to switch between the two layers and to change
 * orientation. webview_init enables JavaScript, DOM storage and file access, registers the
 * middleware bridge, installs the clients and attaches root. File-chooser state lives in the
 * chrome client, so the mUploadMessageForAndroid5_* calls forward to it.
 */
package com.briderel.web.webinterface;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.briderel.web.Activity_WebView;
import com.briderel.web.Activity_WebView_CallJava_briderel;
import com.briderel.web.webinterface.tencentx5.MyIX5WebChromeClientExtension;
import com.briderel.web.webinterface.tencentx5.MyX5WebChromeClient;
import com.briderel.web.webinterface.tencentx5.MyX5WebViewClient;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

/**
 * 腾讯 X5 WebView（没有 X5 内核时它包着系统 WebView）；全屏视频放在 videoFullView 里。
 */
public class Activity_WebView__WI_X5 extends Activity_WebView__WI
{
    final WebView webView;
    final FrameLayout videoFullView;
    final FrameLayout root;
    /**
     * Null until webview_init runs.
     */
    MyX5WebChromeClient chromeClient;

    public Activity_WebView__WI_X5(Activity_WebView activity)
    {
        super(activity);
        webView = new WebView(activity);
        videoFullView = new FrameLayout(activity);
        videoFullView.setVisibility(View.GONE);
        root = new FrameLayout(activity);
        root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added second, so the video container draws over the web view when it is visible.
        root.addView(videoFullView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public View webview_getView()
    {
        // Returning root makes setContentView, attach and removal move both layers together.
        return root;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public void webview_init()
    {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        webView.addJavascriptInterface(new Activity_WebView_CallJava_briderel(activity), JS_INTERFACE_NAME);
        webView.setWebViewClient(new MyX5WebViewClient(activity, this));
        chromeClient = new MyX5WebChromeClient(activity, this);
        webView.setWebChromeClient(chromeClient);
        webView.setWebChromeClientExtension(new MyIX5WebChromeClientExtension(activity));
        webview_attach();
    }

    @Override
    public void webview_addView(android.widget.LinearLayout linearLayout, ViewGroup.LayoutParams params)
    {
        // Unlike the base version, which would add to root, views go inside the X5 WebView itself.
        webView.addView(linearLayout, params);
    }

    @Override
    public void webview_removeView(View web)
    {
        webView.removeView(web);
    }

    @Override
    public void webview_loadurl(String strUrl)
    {
        webView.loadUrl(strUrl);
    }

    @Override
    public void webview_WebChromeClient_mUploadMessage(Intent i, int resultCode)
    {
        // Upload results, older and Android 5, both forward to the chrome client.
        chromeClient.mUploadMessage(i, resultCode);
    }

    @Override
    public void webview_WebChromeClient_mUploadMessageForAndroid5(Intent i, int resultCode, int requestCode)
    {
        chromeClient.mUploadMessageForAndroid5(i, resultCode, requestCode);
    }

    @Override
    public void webview_onPause()
    {
        webView.onPause();
    }

    @Override
    public void webview_onResume()
    {
        webView.onResume();
    }

    @Override
    public void webview_onDestroy()
    {
        webView.destroy();
    }

    /** 全屏播放时返回键先退出全屏。 */
    @Override
    public boolean webview_onKeyDown(int keyCode, KeyEvent event)
    {
        // chromeClient is null before webview_init, so the key falls through to the activity.
        if (chromeClient != null && chromeClient.inCustomView()) {
            chromeClient.onHideCustomView();
            // Consuming back here keeps the activity from also going back or closing.
            return true;
        }
        return false;
    }

    @Override
    public void webview_ExecJS(String strJS)
    {
        webView.evaluateJavascript(strJS, null);
    }

    @Override
    public void webview_ExecJS_return_string(String strJS)
    {
        webView.evaluateJavascript(strJS, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                post_return_string(value);
            }
        });
    }

    @Override
    public void webview_goBack()
    {
        webView.goBack();
    }

    @Override
    public void webview_clearHistory()
    {
        webView.clearHistory();
    }

    @Override
    public void webview_clearFormData()
    {
        webView.clearFormData();
    }

    @Override
    public void webview_clearCache(boolean includeDiskFiles)
    {
        webView.clearCache(includeDiskFiles);
    }

    @Override
    public boolean mUploadMessageForAndroid5_isNull()
    {
        // The upload methods need webview_init to have run, since chromeClient is null before it.
        return chromeClient.mUploadMessageForAndroid5_isNull();
    }

    @Override
    public void mUploadMessageForAndroid5_onReceiveValue(Uri[] uris)
    {
        chromeClient.mUploadMessageForAndroid5_onReceiveValue(uris);
    }

    @Override
    public void mUploadMessageForAndroid5_setNull()
    {
        chromeClient.mUploadMessageForAndroid5_setNull();
    }

    // MyX5WebChromeClient / MyX5WebViewClient 所用

    public void setRequestedOrientation(int orientation)
    {
        activity.setRequestedOrientation(orientation);
    }

    public void hindWebView()
    {
        // Hidden while the video container shows full-screen content.
        webView.setVisibility(View.GONE);
    }

    public void showWebView()
    {
        webView.setVisibility(View.VISIBLE);
    }

    public void fullViewAddView(View view)
    {
        videoFullView.addView(view);
    }

    public void showVideoFullView()
    {
        videoFullView.setVisibility(View.VISIBLE);
    }

    public void hindVideoFullView()
    {
        videoFullView.setVisibility(View.GONE);
    }

    public FrameLayout getVideoFullView()
    {
        return videoFullView;
    }

    public View getVideoLoadingProgressView()
    {
        // Returns a new ProgressBar on every call.
        return new ProgressBar(activity);
    }

    /**
     * Does nothing: progress, titles and page-finished events are not shown by this engine.
     */
    public void startProgress(int newProgress)
    {
    }

    public void onReceivedTitle(String title)
    {
    }

    public void onPageFinished(String url)
    {
    }
}
