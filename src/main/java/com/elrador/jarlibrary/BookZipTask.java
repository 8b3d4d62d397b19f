/*
 * Runs on a worker thread started by PepPackage.getBookZip: it calls sendNet to log in if needed
 * and fetch book info, then hands the reply to the package's handler.
 */
package com.elrador.jarlibrary;

import android.os.Bundle;
import android.os.Message;

class BookZipTask implements Runnable {
	
	final PepPackage pp;
    final String token;
    final String source;
    final String bookId;
    
    BookZipTask (PepPackage app, String atk, String as, String abid){
    	pp = app; 
    	this.token = atk;
        this.source = as;
        this.bookId = abid;
    }
    
	@Override
	public void run() {
		String data = pp.sendNet(token, source, bookId);
		// 发送下载的数据
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("retJson", data);
		msg.setData(bundle);
		// Code 100 routes the reply to getPackageList.
		msg.what = 100;
		pp.handler.sendMessage(msg);
	}


}
