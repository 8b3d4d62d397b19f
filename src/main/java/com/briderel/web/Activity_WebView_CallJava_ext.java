/*
 * Serves AppInterface requests: the request goes to the application helper's
 * JSCallJava_AppInterface, which returns a reply string and fills an AppInterface_Return with
 * parallel lists of action names and data. Each "javascript" action is posted to the activity's
 * handler as msg_what_calljs; the first wxPayEnd, BookshelfSelection or bookOperate action is
 * handled and stops the scan. The helper's reply is returned unless the payment call returns a
 * non-null string.
 */
package com.briderel.web;

import android.os.Message;
import android.widget.Toast;

import com.briderel.app.AppInterface_Package;
import com.briderel.app.AppInterface_Return;
import com.briderel.app.Application_helper;
import com.briderel.app.Application_hnszjc;
import com.evrivex.util.Log2;

import org.json.JSONObject;

public class Activity_WebView_CallJava_ext {
    Activity_WebView context;
    Activity_WebView_CallJava_ext(Activity_WebView activity_webView)
    {
        context = activity_webView;
    }

    /**
     * Looks up the operation type and discards it, so the result string comes back unchanged.
     */
    String user_operation(String bsid,String operation,String result)
    {
        AppInterface_Package.get_bookOperate_inttype(operation);
        return result;
    }
    public String AppInterface(String requestString)
    {
        Log2.v(Application_helper.m_taguzuz,"JS-call:"+requestString);
        AppInterface_Return appReturn = new AppInterface_Return();
        String ret =Application_hnszjc.getHelper().JSCallJava_AppInterface(context, requestString,appReturn);
        Log2.v(Application_helper.m_taguzuz,"JS-get:"+ret);
        // Both lists share an index. For actions ["javascript", "wxPayEnd", "javascript"], the
        // first script is posted, the payment is handled and the loop breaks, so the last script
        // is never posted.
        for(int i=0;i<appReturn.arrayAsyncAction.size();i++) {
            if (appReturn.arrayAsyncAction.get(i).equals("wxPayEnd")) {
                String paramString = appReturn.arrayAsyncData.get(i);
                // A non-null payment reply replaces the helper's reply; null falls through to
                // break and ret is returned.
                String payRet = context.m_WXPayEntryMethod.WXPayReq(requestString,paramString);
                if(payRet!=null)
                    return payRet;
                break;
            }
            else if (appReturn.arrayAsyncAction.get(i).equals("BookshelfSelection")) {
                String paramString = appReturn.arrayAsyncData.get(i);
                // Without book data the user gets a toast and the helper's reply is returned at
                // once, skipping user_operation.
                if(paramString==null)
                {
                    Toast.makeText(context, "无法获取课本信息，请稍候", Toast.LENGTH_LONG).show();
                    Log2.v(Application_helper.m_taguzuz, "JS-ret: " + ret);
                    return ret;
                }
                user_operation(paramString,"click",ret);
                break;
            }
            else if(appReturn.arrayAsyncAction.get(i).equals("bookOperate"))
            {
                String paramString = appReturn.arrayAsyncData.get(i);
                // Any JSON error from the data or the two keys is swallowed, and the loop still
                // stops after this action.
                try{
                    JSONObject jo = new JSONObject(paramString);
                    jo.getString("Type");
                    jo.getString("bsid");
                }
                catch(Exception ex)
                {}

                break;
            }
            else if(appReturn.arrayAsyncAction.get(i).equals("javascript"))
            {
                // msg_what_calljs: the handler runs the given javascript
                Message msg  = new Message();
                msg.what = Application_helper.msg_what_calljs;
                msg.obj=appReturn.arrayAsyncData.get(i);
                // The message is only queued, so the loop goes on to the next action before the
                // script runs.
                context.mHandler.sendMessage(msg);
            }
        }
        Log2.v(Application_helper.m_taguzuz,"JS-ret: "+ret);
        return ret;
    }

}
