/*
 * Starts WeChat payments for the web page and returns the outcome to a JavaScript callback. init
 * registers the app and caches whether WeChat is installed. WXPayReq stores the page's request
 * JSON in the shared application helper, sends a PayReq built from the order JSON, and returns
 * either an error JSON at once or null when the request was sent. WEIXIN_PAY_onResp later reads
 * that same stored request to build the result and call its Callback in the WebView, so a newer
 * WXPayReq replaces the request that a pending result answers.
 */
package com.briderel.wxapi;

import android.os.Message;
import android.widget.Toast;

import com.briderel.app.AppInterface_Package;
import com.briderel.app.Application_helper;
import com.briderel.app.Application_hnszjc;
import com.briderel.web.Activity_WebView;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WXPayEntryMethod {
	public boolean WX_bInstalled = false;
	Activity_WebView webview;
	private IWXAPI mWxApi=null;
	String WX_APPID = "YOUR_WX_PAY_APP_ID";	
	IWXAPI api;
    /**
     * Must run before WXPayReq; until then WX_bInstalled is false and every payment is answered as
     * not installed.
     */
    public void init() {
    	mWxApi = WXAPIFactory.createWXAPI(webview, WX_APPID,true);
    	mWxApi.registerApp(WX_APPID);
        if( mWxApi!=null&&mWxApi.isWXAppInstalled() ){
        	WX_bInstalled=true;
        }else{
        	WX_bInstalled=false;
        }
    }
	public WXPayEntryMethod(Activity_WebView webview_){
	       	 webview=webview_;
	}
	/**
	 * Returns null when the request was sent. Otherwise it returns a result JSON with code 1 (not
	 * installed), 3 (send failed) or 4 (any exception, such as unparsable JSON or a missing order
	 * key, since getString throws on an absent key). If desc itself fails to parse, the stored
	 * request keeps its earlier value.
	 */
	public String WXPayReq(String desc,String json){
    	try{
    		Application_hnszjc.getHelper().WEIXIN_PAY_request_json=new JSONObject(desc);
    		 if(!WX_bInstalled){
    	        	Toast.makeText(webview, "用户未安装微信", Toast.LENGTH_LONG).show();
    	        	return AppInterface_Package.CreateAppInterfaceReturnJSON(Application_hnszjc.getHelper().WEIXIN_PAY_request_json,1, "用户未安装微信");
    	        }
    		api=WXAPIFactory.createWXAPI(webview, WX_APPID,false);
    	        JSONObject resultunifiedorder=new JSONObject(json);
    	        PayReq req = new PayReq();
    	        req.appId = WX_APPID;
    	        req.partnerId = resultunifiedorder.getString("partnerid");
    	        req.prepayId = resultunifiedorder.getString("prepayid");
    	        req.nonceStr = resultunifiedorder.getString("noncestr");
    	        req.timeStamp = resultunifiedorder.getString("timestamp");
    	        req.packageValue = resultunifiedorder.getString("package");
    	        req.sign = resultunifiedorder.getString("sign");

                if(!api.sendReq(req)){
                	Toast.makeText(webview, "请求失败，请检查是否已经安装微信", Toast.LENGTH_LONG).show();
                	return AppInterface_Package.CreateAppInterfaceReturnJSON(Application_hnszjc.getHelper().WEIXIN_PAY_request_json,3, "请求失败，请检查是否已经安装微信");
                }else{
                	Toast.makeText(webview, "等待支付", Toast.LENGTH_LONG).show();
                }
    	}catch(Exception e){
    		Toast.makeText(webview, "支付参数有误", Toast.LENGTH_LONG).show();
    		return AppInterface_Package.CreateAppInterfaceReturnJSON(Application_hnszjc.getHelper().WEIXIN_PAY_request_json,4, "支付参数有误");
    	}
		return null;
	}
	public void WEIXIN_PAY_onResp(int errcode){
		String errmsg="";
		switch(errcode){
		  case BaseResp.ErrCode.ERR_OK:
		   errmsg="支付成功";
		   break;
		  case BaseResp.ErrCode.ERR_USER_CANCEL:
		   errmsg="支付被取消";
		   break;
		  default:
		   errmsg="支付失败，请检查微信支付环境";
		}
		String resultStr = AppInterface_Package.CreateAppInterfaceReturnJSON(Application_hnszjc.getHelper().WEIXIN_PAY_request_json, errcode, errmsg);
		try{
	     // Backslashes are doubled before quotes are escaped, so the backslash added for a quote
	     // is not doubled again: a'b becomes a\'b and stays a valid single-quoted script string.
	     resultStr=resultStr.replace("\\","\\\\").replace("'","\\'");
		 // A missing Callback key throws, and the empty catch drops the result with no script run.
		 String callback=Application_hnszjc.getHelper().WEIXIN_PAY_request_json.getString("Callback");
		 // A callback that is not a plain function name also drops the result without any answer.
		 if(!isScriptFunctionName(callback)) return;
		 resultStr="javascript:"+callback+"('"+resultStr+"')";
		 Message m = new Message();
		 // handler message that runs the script in the WebView
		 m.what = Application_helper.msg_what_calljs;
		 m.obj=resultStr;
		 // The handler runs the javascript: URL in the WebView.
		 webview.mHandler.sendMessage(m);
		}catch(Exception ex){
			
		}
	}
	// a JavaScript function name, optionally reached through object members (a.b.c)
	private static boolean isScriptFunctionName(String name){
		// For example app.onPay and $cb pass, while onPay(), a..b and 1cb fail.
		return name!=null&&name.matches("[\\p{L}_$][\\p{L}\\p{N}_$]*(\\.[\\p{L}_$][\\p{L}\\p{N}_$]*)*");
	}
}
