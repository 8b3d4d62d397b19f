/*
 * Activity_WebView__WI built on the platform android.webkit.WebView. The constructor creates the
 * WebView and an Activity_WebView_WebChromeClientMethod helper. webview_init enables JavaScript,
 * DOM storage and file access, registers the middleware bridge, installs the clients and attaches
 * the view. The WebViewClient routes urls to the base class and reports finished pages and
 * main-frame errors to the activity. For file choosing, the page's callback is stored here and the
 * helper starts a picker; the result comes back through the mUploadMessageForAndroid5_* methods.
 */
package com.briderel.web.webinterface;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.briderel.app.Application_helper;
import com.briderel.web.Activity_WebView;
import com.briderel.web.Activity_WebView_CallJava_briderel;
import com.briderel.web.Activity_WebView_WebChromeClientMethod;
import com.evrivex.util.Log2;

/**
 * 系统 WebView（android.webkit）。
 */
public class Activity_WebView__WI_Google extends Activity_WebView__WI
{
    final WebView webView;
    final Activity_WebView_WebChromeClientMethod chromeClientMethod;
    /**
     * The page's pending file-chooser callback; null when none is waiting.
     */
    ValueCallback<Uri[]> mUploadMessageForAndroid5;

    public Activity_WebView__WI_Google(Activity_WebView activity)
    {
        super(activity);
        webView = new WebView(activity);
        chromeClientMethod = new Activity_WebView_WebChromeClientMethod(activity, this);
    }

    @Override
    public View webview_getView()
    {
        return webView;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public void webview_init()
    {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        // Pages loaded from file: urls may read other files and make requests to any origin.
        settings.setAllowUniversalAccessFromFileURLs(true);
        // Media may start playing without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.addJavascriptInterface(new Activity_WebView_CallJava_briderel(activity), JS_INTERFACE_NAME);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Log2.v(Log2.tag, "shouldOverrideUrlLoading:" + url);
                // The qualified call reaches the base-class method, since this anonymous client
                // has a method of the same name.
                return Activity_WebView__WI_Google.this.shouldOverrideUrlLoading(url);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                activity.onPageFinished(url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {
                super.onReceivedError(view, request, error);
                // Subresource failures are ignored; only a failed main page shows the error page.
                if (request.isForMainFrame())
                    activity.errorPage(request.getUrl().toString());
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params)
            {
                // Kept so the picker's result can answer this callback later through
                // mUploadMessageForAndroid5_onReceiveValue.
                mUploadMessageForAndroid5 = filePathCallback;
                CharSequence title = params.getTitle();
                chromeClientMethod.openFileChooserImplForAndroid5(params.isCaptureEnabled(), params.getAcceptTypes(),
                        params.getMode(), title == null ? null : title.toString());
                // Returning true tells WebView that filePathCallback will be answered, here
                // through the stored field.
                return true;
            }
        });
        // a blob: download is read by the page and handed back through middleware.saveBlobData
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Only blob: urls are handled; the script from
                // Activity_WebView.downloadFromBlobUrl runs in the page, and other downloads are
                // ignored.
                if (url.startsWith("blob:"))
                    webview_ExecJS(Activity_WebView.downloadFromBlobUrl(url));
            }
        });
        webview_attach();
    }

    @Override
    public void webview_loadurl(String strUrl)
    {
        webView.loadUrl(strUrl);
    }

    @Override
    public void webview_WebChromeClient_mUploadMessage(Intent i, int resultCode)
    {
        // The older upload path reuses the Android 5 handler, with
        // REQUEST_CODE_FILECHOOSER_RESULTCODE as the request code.
        chromeClientMethod.mUploadMessageForAndroid5(i, resultCode, Application_helper.REQUEST_CODE_FILECHOOSER_RESULTCODE);
    }

    @Override
    public void webview_WebChromeClient_mUploadMessageForAndroid5(Intent i, int resultCode, int requestCode)
    {
        chromeClientMethod.mUploadMessageForAndroid5(i, resultCode, requestCode);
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

    @Override
    public boolean webview_onKeyDown(int keyCode, KeyEvent event)
    {
        // Never consumes a key, so back handling stays with the activity.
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
        // evaluateJavascript delivers its result asynchronously on the main thread, and
        // post_return_string forwards it to the activity's handler.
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
        return mUploadMessageForAndroid5 == null;
    }

    @Override
    public void mUploadMessageForAndroid5_onReceiveValue(Uri[] uris)
    {
        // Needs a pending callback; with none, this throws NullPointerException.
        mUploadMessageForAndroid5.onReceiveValue(uris);
    }

    @Override
    public void mUploadMessageForAndroid5_setNull()
    {
        mUploadMessageForAndroid5 = null;
    }
}
