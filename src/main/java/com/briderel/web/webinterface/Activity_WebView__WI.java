/*
 * Base for the two WebView engines, which Activity_WebView drives through one set of webview_*
 * calls. Each subclass creates its engine view and implements loading, JS execution, lifecycle and
 * the file-chooser hand-back. The base keeps the activity and does the shared work: putting the
 * view on screen, posting JS string results to the activity's handler, and routing navigation.
 * shouldOverrideUrlLoading sends weixin and alipays links to other apps and loads every other url
 * itself, recording the last two urls on the activity.
 */
package com.briderel.web.webinterface;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.briderel.app.Application_helper;
import com.briderel.web.Activity_WebView;

/**
 * Activity_WebView 所用的 WebView 接口：系统 WebView（Activity_WebView__WI_Google）或 X5（Activity_WebView__WI_X5）。
 * 两者都把 Activity_WebView_CallJava_briderel 注册为页面的 window.middleware。
 */
public abstract class Activity_WebView__WI
{
    /**
     * Both engines register their bridge object under this name.
     */
    public static final String JS_INTERFACE_NAME = "middleware";

    protected final Activity_WebView activity;

    protected Activity_WebView__WI(Activity_WebView activity)
    {
        this.activity = activity;
    }

    public abstract View webview_getView();

    public abstract void webview_init();

    public abstract void webview_loadurl(String strUrl);

    public abstract void webview_WebChromeClient_mUploadMessage(Intent i, int resultCode);

    public abstract void webview_WebChromeClient_mUploadMessageForAndroid5(Intent i, int resultCode, int requestCode);

    public abstract void webview_onPause();

    public abstract void webview_onResume();

    public abstract void webview_onDestroy();

    public abstract boolean webview_onKeyDown(int keyCode, KeyEvent event);

    public abstract void webview_ExecJS(String strJS);

    /** 执行 JS，结果（字符串）以消息 msg_KEYCODE_BACK 交给 Activity_WebView。 */
    public abstract void webview_ExecJS_return_string(String strJS);

    public abstract void webview_goBack();

    public abstract void webview_clearHistory();

    public abstract void webview_clearFormData();

    public abstract void webview_clearCache(boolean includeDiskFiles);

    public abstract boolean mUploadMessageForAndroid5_isNull();

    public abstract void mUploadMessageForAndroid5_onReceiveValue(Uri[] uris);

    public abstract void mUploadMessageForAndroid5_setNull();

    public void webview_setContentView()
    {
        View view = webview_getView();
        // setContentView fails on a view that already has a parent, so the view is detached first.
        if (view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
        activity.setContentView(view);
    }

    /** 把 WebView 放进界面（还没放时）。 */
    protected void webview_attach()
    {
        View view = webview_getView();
        // Adding only when unparented means a repeat call, or a call after webview_setContentView,
        // does nothing.
        if (view.getParent() == null)
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The cast works because android.webkit.WebView is itself a ViewGroup; subclasses whose view
     * is different override this.
     */
    public void webview_addView(LinearLayout linearLayout, ViewGroup.LayoutParams params)
    {
        ((ViewGroup) webview_getView()).addView(linearLayout, params);
    }

    public void webview_removeView(View web)
    {
        ((ViewGroup) webview_getView()).removeView(web);
    }

    public void startFileChooserForResult(Intent intent, int requestCode)
    {
        activity.startActivityForResult(intent, requestCode);
    }

    protected void post_return_string(String value)
    {
        Message msg = new Message();
        msg.what = Application_helper.msg_KEYCODE_BACK;
        // evaluateJavascript hands back JSON text, so a JS string hi arrives as "\"hi\"" and
        // undefined as "null"; only a null value is replaced with "" before it is passed on.
        msg.obj = value == null ? "" : value;
        activity.mHandler.sendMessage(msg);
    }

    /** 与 Activity_WebView.webViewClient 相同：微信、支付宝交给外部应用，其他在本页打开并记下上两个地址。 */
    protected boolean shouldOverrideUrlLoading(String url)
    {
        // The checks use the lowercased url, but the original url is what gets opened or loaded.
        String lowerUrl = url.toLowerCase();
        String weixinhead = com.briderel.app.Application_hnszjc.getHelper().getString_SystemPara("weixinhead");
        // A null or empty weixinhead turns off only the WeChat check; urls starting with alipays:
        // always go to an outside app.
        if ((weixinhead != null && weixinhead.length() > 0 && lowerUrl.startsWith(weixinhead)) || lowerUrl.startsWith("alipays:")) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                // When no app handles the scheme, startActivity throws and the error page is shown
                // for that url.
                activity.errorPage(url);
            }
            return true;
        }
        // Shifts the two-step history: lastlasturl takes the old lasturl before lasturl becomes
        // this url.
        activity.lastlasturl = activity.lasturl;
        activity.lasturl = url;
        // The url is loaded here and true is returned, so the engine never navigates on its own
        // for urls that reach this method.
        webview_loadurl(url);
        return true;
    }
}
