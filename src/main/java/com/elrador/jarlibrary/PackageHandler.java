/*
 * Runs on the thread whose looper it was created on and passes each worker reply to the callback
 * chosen by message code; codes other than 100 and 101 are dropped.
 */
package com.elrador.jarlibrary;

import android.os.Handler;
import android.os.Message;

class PackageHandler extends Handler {

	final PepPackage pp;
	
	
	PackageHandler (PepPackage pp){
		super();
		this.pp = pp;
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// 得到网络数据
		String retJson = msg.getData().getString("retJson");
		if (msg.what == 100){
			pp.callback.getPackageList(retJson);
		}
		else if (msg.what == 101){
			pp.callback.checkeBookRight(retJson);
		}
	}
}
