/*
 * Runs the same scan-then-reply flow as the other QR helper, but under the test-paper request code
 * and without passing any extras to the scan screen. The message saved by takeQRCode is the one
 * request_process fills with the scan text or error and serializes to JSON.
 */
package com.briderel.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.google.zxing.activity.CaptureActivity;
import com.briderel.app.Application_helper;
import com.briderel.app.BRIDEREL_Message;
import com.briderel.app.BRIDEREL_Message.briderel_message;

public class TestpaperQRCode_Helper {
	/**
	 * Set only once startActivityForResult returns; while true, further takeQRCode calls fail with
	 * a toast.
	 */
	boolean bBusy=false;
	Activity m_context=null;
	briderel_message m_briderel_message;
	public TestpaperQRCode_Helper(Activity context) { m_context=context; }
	public boolean takeQRCode(briderel_message msg) {
		if (this.bBusy) {
			msg.strStatus="ERR";
			msg.strError="上次请求未处理完";
			Toast.makeText(this.m_context, msg.strError, Toast.LENGTH_SHORT).show();
			return false;
		}
		m_briderel_message=msg;
		try {
			// 进入BarCode扫描界面
			Intent intent = new Intent(m_context, CaptureActivity.class);
			// The host must pass results for REQUEST_CODE_TESTPAPER_QRCODE to request_process.
			this.m_context.startActivityForResult(intent, Application_helper.REQUEST_CODE_TESTPAPER_QRCODE);
			bBusy=true;
		} catch (Exception e) {
			msg.strStatus="ERR";
			msg.strError=e.toString();
			e.printStackTrace();
			return false;
		}
		return true;
	}
	public String request_process( int requestCode, int resultCode, Intent data) {
		String strRet="";
		// Any result other than RESULT_OK, such as a cancel, returns only the numeric code as the
		// error text.
		if (resultCode != Activity.RESULT_OK) {
			//只返回错误的代码
			strRet="resultCode:"+resultCode;
			m_briderel_message.strStatus="ERR";
			m_briderel_message.strError=strRet;
			strRet=BRIDEREL_Message.JSONStringFromMessage(m_briderel_message, true);
		} else {
			strRet=data.getExtras().getString("qr_scan_result");
			//构造结果
			m_briderel_message.args.put("result", strRet);
			//生成字符串
			strRet=BRIDEREL_Message.JSONStringFromMessage(m_briderel_message, true);
		}
		// Reset after either branch so a later scan request is not rejected as still pending.
		bBusy=false;
		return strRet;
	}
	
}
