/*
 * Keeps the URL and control-file name passed to the constructor. start and update have empty
 * bodies, and the nested MyHandler only prints the id of the thread handling each message.
 */
package com.evrivex.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class DataHotUpdate {
    private String strUrl;
    private String strControlfile;
    public DataHotUpdate(String strU, String strC){
        this.strUrl=strU;
        this.strControlfile=strC;
    }
    public void start(String strUrl, String strControlfile){}
    public void update(){ }
    class MyHandler extends Handler {
        public MyHandler() {
        }

        public MyHandler(Looper L) {
            super(L);
        }

        @Override
        public void handleMessage(Message msg) {

            System.out.println("MyHandler —> " + Thread.currentThread().getId());

        }
    }
}
