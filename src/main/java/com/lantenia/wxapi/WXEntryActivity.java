/*
 * Receives WeChat SDK callbacks for the app. On creation and on each new intent, it hands the
 * intent to an IWXAPI instance, which calls back onReq or onResp on this activity. Share and login
 * results are forwarded to the main web activity's handler, and the screen closes after each
 * callback.
 */
package com.lantenia.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.briderel.app.Application_hnszjc;
import com.briderel.web.Activity_WebView;
import com.briderel.wxapi.WXAPPID;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.evrivex.util.Log2;

//微信登陆验证
public class WXEntryActivity extends Activity  implements IWXAPIEventHandler{
	
    String WX_login_APP_ID  =   WXAPPID.WX_login_APP_ID;
    /**
     * Created in onCreate; onNewIntent depends on it already being set.
     */
    IWXAPI WX_login_api     =   null;

    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    WX_login_api = WXAPIFactory.createWXAPI(this,WX_login_APP_ID, true);
	    WX_login_api.registerApp(WX_login_APP_ID);
        // The launching intent carries the SDK's result, and handleIntent dispatches it to onReq
        // or onResp here.
        WX_login_api.handleIntent(getIntent(), this);
	   
	   
	}

	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    // When the activity is reused, the result arrives in the new intent, so that intent must
	    // be dispatched too.
	    WX_login_api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	    Log2.d(Log2.tag, "微信qingqiu："+req.toString());
	    // This screen shows nothing, so a request closes it too.
	    finish();

	}

	@Override
	public void onResp(BaseResp resp) {
	    // Any failure here, such as a failed cast of the main activity, is only logged.
	    try {
			// A share result and a login result both go to the main web
			// activity's handler, and any other type is ignored.
			if(resp.getType()==ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX)
		    {
		        Log2.d(Log2.tag, "微信分享操作.....");
		        ((Activity_WebView)Application_hnszjc.getHelper().ACTIVITY_main).m_WXEntryMethod.WX_onResp(resp);
		    }
		    else if(resp.getType()==ConstantsAPI.COMMAND_SENDAUTH)
		    {
		        Log2.d(Log2.tag, "微信返回："+"openid="+resp.openId);
		        ((Activity_WebView)Application_hnszjc.getHelper().ACTIVITY_main).m_WXEntryMethod.WX_onResp(resp);
		    }
		    
	    } catch (Exception e) {
	        Log2.d(Log2.tag, "微信返回："+"openid="+e.toString());
	    }
	    // Closes the screen whether or not a handler ran.
	    finish();
	}

	
	
}
