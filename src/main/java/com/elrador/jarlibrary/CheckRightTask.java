/*
 * Runs on a worker thread started by PepPackage.getCheckBookRight: it calls sendNetRight to log in
 * if needed and check the book right, then hands the reply to the package's handler.
 */
package com.elrador.jarlibrary;

import android.os.Bundle;
import android.os.Message;

class CheckRightTask implements Runnable {
	
	final PepPackage pp;
    final String token;
    final String source;
    final String bookId;
    
    CheckRightTask (PepPackage app, String atk, String as, String abid){
    	pp = app; 
    	this.token = atk;
        this.source = as;
        this.bookId = abid;
    }
    
	@Override
	public void run() {
		String data = pp.sendNetRight(token, source, bookId);
		// 发送网络的数据
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("retJson", data);
		msg.setData(bundle);
		// Code 101 routes the reply to checkeBookRight.
		msg.what = 101;
		pp.handler.sendMessage(msg);
	}

}
