/*
 * Launches a barcode scan screen for a bridge message, then turns that screen's result into a JSON
 * reply string. takeQRCode saves the message, hands its original JSON to the scanner and marks the
 * helper busy. request_process writes the error code or the scanned text into that saved message,
 * serializes it and clears the busy flag.
 */
package com.briderel.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.zxing.activity.CaptureActivity;
import com.briderel.app.Application_helper;
import com.briderel.app.BRIDEREL_Message;
import com.briderel.app.BRIDEREL_Message.briderel_message;

public class H5QRCode_Helper {
	/**
	 * Only one scan may be pending. The flag is set only after the launch returns, so a launch
	 * exception leaves it false and a retry is accepted.
	 */
	boolean bBusy=false;
	Activity m_context=null;
	briderel_message m_briderel_message;
	public H5QRCode_Helper(Activity context) { m_context=context; }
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
			Bundle bundle = new Bundle();
			bundle.putString("jsonstring", msg.originJSONString);
	        intent.putExtras(bundle);
			// The host must pass results for REQUEST_CODE_H5QRCODE to request_process.
			this.m_context.startActivityForResult(intent, Application_helper.REQUEST_CODE_H5QRCODE);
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
		// A cancelled scan (RESULT_CANCELED, 0) yields strError "resultCode:0" in the returned
		// JSON.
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
		// Cleared on both branches, so the next takeQRCode call can start a new scan.
		bBusy=false;
		return strRet;
	}
}
