/*
 * Starts the scanner screen for a result and reads the scanned text back from the returned
 * intent's "qr_scan_result" extra.
 */
package com.evrivex.qrcode;

import android.app.Activity;
import android.content.Intent;

import com.briderel.app.Application_helper;
import com.google.zxing.activity.CaptureActivity;

/**
 * 旧的扫码接口：打开扫码界面（请求 REQUEST_CODE_QRCODE），结果由 request_process 取回。
 */
public class QRCode_Helper
{
	Activity m_context;

	public QRCode_Helper(Activity context)
	{
		m_context = context;
	}

	public void takeQRCode()
	{
		m_context.startActivityForResult(new Intent(m_context, CaptureActivity.class), Application_helper.REQUEST_CODE_QRCODE);
	}

	/** 扫到的文字；取消或没有结果时为 null。 */
	public String request_process(int requestCode, int resultCode, Intent data)
	{
		// requestCode is not checked, so the caller must pass only the results of
		// REQUEST_CODE_QRCODE.
		if (resultCode != Activity.RESULT_OK || data == null)
			return null;
		return data.getStringExtra("qr_scan_result");
	}
}
