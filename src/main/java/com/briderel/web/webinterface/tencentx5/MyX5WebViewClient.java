/*
 * Steers navigation and load errors for the X5 WebView of Activity_WebView. Every non-empty URL is
 * intercepted. URLs starting with the prefix held in the system parameter weixinhead, or with
 * alipays:, are handed to another app. All others are loaded by this client, which also remembers
 * the last two such URLs. Load errors send the activity to its error page, only for the main frame
 * in the request-based callbacks; SSL errors cancel the load, and sudden large zoom jumps are
 * undone.
 */
package com.briderel.web.webinterface.tencentx5;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.briderel.app.Application_hnszjc;
import com.briderel.web.Activity_WebView;
import com.briderel.web.webinterface.Activity_WebView__WI_X5;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.evrivex.util.Log2;

public class MyX5WebViewClient extends WebViewClient {


    private Activity_WebView__WI_X5 mIWebPageView;
    private  Activity_WebView mActivity;


    public MyX5WebViewClient(Activity_WebView mActivity,Activity_WebView__WI_X5 pageView) {
        super();
        mIWebPageView = pageView;
        this.mActivity=mActivity;
    }
    String lasturl=null;
    String lastlasturl=null;
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        Log.e("jing","----url:"+url);
        // An empty URL returns false, leaving the load to the engine.
        if (TextUtils.isEmpty(url))
            return false;
        Log2.v(Log2.tag, "shouldOverrideUrlLoading:" + url);
        // Only the prefix test uses the lowercased copy, while the intent and the load use url as
        // given; a weixinhead value containing uppercase letters can never match.
        String lowerUrl=url.toLowerCase();
        String weixinhead = Application_hnszjc.getHelper().getString_SystemPara("weixinhead");
        if ((weixinhead!=null&&weixinhead.length()>0&&lowerUrl.startsWith(weixinhead))||lowerUrl.startsWith("alipays:")) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                mActivity.startActivity(intent);

                return true;
            }catch (Exception e){
                mActivity.errorPage(url);
                return true;
            }
        }

        // Shifts the history before loading: after loading a and then b, lasturl is b and
        // lastlasturl is a.
        lastlasturl=lasturl;
        lasturl=url;
        webView.loadUrl(url);
        return true;


    }


    @Override
    public void onPageFinished(WebView webView, String url) {
        // The page view is told first, then the engine's default runs, then the activity is told.
        mIWebPageView.onPageFinished(url);
        super.onPageFinished(webView, url);
        mActivity.onPageFinished(url);
        Log2.e(Log2.tag, " onPageFinished:" + url);
    }
    /**
     * Unlike the request-based overloads, this one sends any error to the error page without
     * checking the frame.
     */
    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        Log2.e(Log2.tag, "onReceivedError: errorCode="+errorCode+", description="+description+", failingUrl="+failingUrl);
        super.onReceivedError(webView, errorCode, description, failingUrl);
        mActivity.errorPage(failingUrl);
    }

    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        Log2.e(Log2.tag, "onReceivedSslError: failingUrl="+webResourceRequest.getUrl()+",request="+webResourceRequest.toString() +",error="+webResourceResponse.toString());
        super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            webResourceResponse.getStatusCode();
            //可以单独处理404或者500
        }
        // 只有页面本身出错才换成错误页，图片等子资源出错不影响页面
        if (webResourceRequest.isForMainFrame())
            mActivity.errorPage(webResourceRequest.getUrl().toString());
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        Log2.e(Log2.tag, "onReceivedSslError: failingUrl="+webResourceRequest.getUrl()+",request="+webResourceRequest.toString() +",error="+webResourceError.toString());
        super.onReceivedError(webView, webResourceRequest, webResourceError);
        if (webResourceRequest.isForMainFrame()){
            mActivity.errorPage(webResourceRequest.getUrl().toString());
        }
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        // Cancelling aborts the load without showing the error page.
        sslErrorHandler.cancel();
        Log2.e(Log2.tag, "onReceivedSslError: failingUrl="+sslError.getUrl() +",SslError="+sslError.toString());
    }

    @Override
    public void onScaleChanged(WebView webView, float oldScale, float newScale) {
        super.onScaleChanged(webView, oldScale, newScale);
        // Example: oldScale 1.0 and newScale 9.0 differ by 8, so the initial scale is set to
        // (int)(1.0 / 9.0 * 100) = 11 percent; a rise of 7 or less is left alone.
        if (newScale - oldScale > 7) {//异常放大
            webView.setInitialScale((int) (oldScale / newScale * 100));//因某种不正常情况触发了缩放
        }
    }





}
