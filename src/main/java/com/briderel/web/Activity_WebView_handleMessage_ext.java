/*
 * Extra message handler for the web view activity. handleMessage has no cases, so every message
 * passes through with no effect; the dialog and size fields are not read here.
 */
package com.briderel.web;

import android.app.Dialog;
import android.os.Message;

public class Activity_WebView_handleMessage_ext
{
    Activity_WebView webview;
    public Activity_WebView_handleMessage_ext(Activity_WebView context)
    {
        this.webview = context;
    }

    //========================
    // 附加的Handle
    //========================
	Dialog dialog;

    // 文件下载
    long filelen = 0;
    long timelen = 0;

    public void handleMessage(Message msg)
    {
        switch (msg.what) {
       }
    }
       
    
    public static boolean bInited = false;
}
