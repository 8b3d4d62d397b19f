/*
 * Activity that WeChat opens to deliver a payment result. It hands its launching intent to the
 * SDK, which calls back onReq or onResp on this object. onResp forwards the error code to the pay
 * helper of the main activity and closes this screen.
 */
package com.briderel.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.briderel.R;
import com.briderel.app.Application_hnszjc;
import com.briderel.web.Activity_WebView;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.evrivex.util.Log2;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
    TextView tv_log;
    String WX_APPID="YOUR_WX_PAY_APP_ID";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras =getIntent().getExtras();
        setContentView(R.layout.pay_result);
        tv_log = findViewById(R.id.log);
        mWxApi = WXAPIFactory.createWXAPI(this,WX_APPID);
	    mWxApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest delivery, and handleIntent runs again
		// because a reused instance does not pass through onCreate.
		setIntent(intent);
		mWxApi.handleIntent(intent, this);
	}
	
	private IWXAPI mWxApi;

	@Override
	public void onReq(BaseReq req) {
		Log2.d(Log2.tag,"onReq");
		Toast.makeText(this, "openid = " +  req.openId, Toast.LENGTH_SHORT).show();
	    switch (req.getType()) {
	    case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
            Toast.makeText(this,"ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX",Toast.LENGTH_LONG).show();
	        break;
	    case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
	        Toast.makeText(this,"ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX", Toast.LENGTH_LONG).show();
	        break;
	    case ConstantsAPI.COMMAND_LAUNCH_BY_WX:
	        Toast.makeText(this,"ConstantsAPI.COMMAND_LAUNCH_BY_WX", Toast.LENGTH_LONG).show();
	    break;
	    }
	}
	@Override
	public void onResp(BaseResp resp) {
	    ((Activity_WebView) Application_hnszjc.getHelper().ACTIVITY_main).m_WXPayEntryMethod.WEIXIN_PAY_onResp(resp.errCode);
		// The screen closes once the result has been handed on.
		finish();
	}
}
