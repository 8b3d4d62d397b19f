/*
 * Gathers the calls that Activity_WebView pages make into Java. AppInterface and user_operation
 * are passed to the Activity_WebView_CallJava_ext built in the constructor, global parameters are
 * stored in and read from the application helper's system-parameter store, and toast calls go to
 * Activity_WebView.sInstance.
 */
package com.briderel.web;

import android.widget.Toast;

import com.briderel.app.Application_helper;
import com.briderel.app.Application_hnszjc;
import com.evrivex.util.EncodeDecode;
import com.evrivex.util.Log2;

import java.security.MessageDigest;

import org.json.JSONObject;

public class Activity_WebView_CallJava {
    Activity_WebView context;
    Activity_WebView_CallJava_ext activity_WebView_CallJava_ext;
    /**
     * The ext object is given the same activity, so both classes act on one Activity_WebView.
     */
    Activity_WebView_CallJava(Activity_WebView activity_webView)
    {
        context = activity_webView;
        activity_WebView_CallJava_ext = new Activity_WebView_CallJava_ext(activity_webView);
    }

    /**
     * Joins the fields in the key order appid, noncestr, package, partnerid, prepayid, timestamp,
     * appends "&key=" and the key, and returns the MD5 digest as upper-case hex; if digesting
     * throws, it returns "".
     */
    private String WEIXIN_sign(String appid,String partnerid,String prepayid,String package_s,String noncestr,String timestamp,String key)
    {
        String stringA="appid="+appid+"&noncestr="+noncestr+"&package="+package_s+"&partnerid="+partnerid+"&prepayid="+
                prepayid+"&timestamp="+timestamp;

        String stringSignTemp = stringA+"&key="+key;

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(stringSignTemp.getBytes());
            String str = EncodeDecode.bytesToHexString(md5.digest());
            return str.toUpperCase();
        }
        catch(Exception ex)
        {

        }
        return "";
    }

    public void call(String result)
    {
        Toast.makeText(context, result, Toast.LENGTH_LONG).show();
    }

    public String AppInterface(String requestString)
    {
        return activity_WebView_CallJava_ext.AppInterface(requestString);
    }


    public String javaFunction(String str){
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
        return "OK";
    }




    public void showcontacts(){
        // Calls the page's show function with a fixed JSON array of one contact, passed through
        // webview_loadurl as a javascript: URL.
        context.webview_loadurl("javascript:show('" + "[{\"name\":\"demo\", \"amount\":\"12\", \"phone\":\"13000000000\"}]" + "')");
    }

    public void toast(String result){
        Activity_WebView.sInstance.Toast(result,true);
    }

    public void toast(String result,boolean bquiet){
        Activity_WebView.sInstance.Toast(result,bquiet);
    }


    /**
     * Shows the raw text, then parses it as JSON and reads "partnerid"; unparsable text or a
     * missing key lands in the catch and shows a format-error toast.
     */
    public void postMessage(String result){
        try {
            Toast.makeText(context,result,Toast.LENGTH_LONG).show();
            new JSONObject(result).getString("partnerid");
        }
        catch(Exception ex)
        {
            Toast.makeText(context,"消息格式有误",Toast.LENGTH_LONG).show();
        }
    }

    public void SetGlobalPara(String Key,String Value)
    {
        Log2.v(Application_helper.m_taguzuz,"JS-call:SetGlobalPara:"+Key+"="+Value);
        Application_hnszjc.getHelper().setString_SystemPara(Key,Value);
        Log2.v(Application_helper.m_taguzuz,"JS-ret:SetGlobalPara:"+Key+"="+Value);
    }

    /**
     * If the helper has no app server address (null or empty), it first calls UpdateServerlist,
     * then reads the parameter and logs both the call and the result.
     */
    public String GetGlobalPara(String Key)
    {
        String server_app =Application_hnszjc.getHelper().GetServer_App();
        if(server_app==null || server_app.length() ==0)
        {
            Application_hnszjc.getHelper().UpdateServerlist();
        }
        Log2.v(Application_helper.m_taguzuz,"JS-call: GetGlobalPara:"+Key);
        String ret =Application_hnszjc.getHelper().getString_SystemPara(Key);
        Log2.v(Application_helper.m_taguzuz,"JS-ret: GetGlobalPara:"+Key + "="+ret);
        return ret;
    }

    String user_operation(String bsid,String operation,String result)
    {
        return activity_WebView_CallJava_ext.user_operation(bsid,operation,result);
    }

    /**
     * Same as GetGlobalPara under another name.
     */
    public String SystemPara(String parastring ){
        return GetGlobalPara(parastring);
    }

}
