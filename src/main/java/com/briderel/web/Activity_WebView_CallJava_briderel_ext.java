/*
 * Runs a page action through the app helper, which returns a result string and fills an
 * AppInterface_Return with two parallel lists: async action names and their data. The lists are
 * scanned in order. The first wxPayEnd, BookshelfSelection or bookOperate entry ends the scan,
 * while each javascript entry met before that is posted to the activity handler. The helper's
 * string is returned unless the pay entry supplies a non-null replacement.
 */
package com.briderel.web;

import android.os.Message;
import android.widget.Toast;

import com.briderel.app.AppInterface_Return;
import com.briderel.app.Application_helper;
import com.briderel.app.Application_hnszjc;
import com.evrivex.util.Log2;

import org.json.JSONObject;

public class Activity_WebView_CallJava_briderel_ext
{
    Activity_WebView context;

    public Activity_WebView_CallJava_briderel_ext(Activity_WebView context)
    {
        this.context = context;
    }

    // H5调用方法7-AppInterface
    public String AppInterface(String str_action)
    {
		Log2.v(Application_helper.m_taguzuz,  "JS-call:" + str_action);
		// arrayAsyncAction and arrayAsyncData are read with the same index, so entry i's data
		// belongs to action i.
		AppInterface_Return appInterface_Return = new AppInterface_Return();
		String ret = Application_hnszjc.getHelper().JSCallJava_AppInterface(context, str_action, appInterface_Return);
		Log2.v(Application_helper.m_taguzuz, "JS-get:" + ret);
		// 对外开放异步接口:bookOperate, BookshelfSelection
		for (int i=0; i<appInterface_Return.arrayAsyncAction.size(); i++)
		{
			// Every branch here breaks, so later javascript entries are never posted. For example,
			// with actions [javascript, wxPayEnd, javascript], only the first script is queued.
			if (appInterface_Return.arrayAsyncAction.get(i).equals("wxPayEnd"))
			{
			    String message = appInterface_Return.arrayAsyncData.get(i);
			    // A non-null reply from the pay entry replaces the helper's return value. A null
			    // reply keeps the helper's value.
			    String ret_sync = context.m_WXPayEntryMethod.WXPayReq(str_action, message);
			    if (ret_sync != null)
			    {
			    	return ret_sync;
				}
			    break;
			}
			if (appInterface_Return.arrayAsyncAction.get(i).equals("BookshelfSelection"))
			{
				// Null book data shows a Toast and returns the helper's result at once, skipping
				// any remaining entries.
				if (appInterface_Return.arrayAsyncData.get(i)== null)
				{
					Toast.makeText(context, "无法获取课本信息，请稍候", Toast.LENGTH_LONG).show();
			        Log2.v(Application_helper.m_taguzuz, "JS-ret: " + ret);
					return ret;
				}
				break;
			}
			if (appInterface_Return.arrayAsyncAction.get(i).equals("bookOperate"))
			{
				String jsonString = appInterface_Return.arrayAsyncData.get(i);
				try
				{
					// A string that isn't valid JSON, or lacks Type or bsid, throws inside this
					// try and is ignored; the scan still stops.
					JSONObject object = new JSONObject(jsonString);
					String opName = object.getString("Type");
					String bsid = object.getString("bsid");
				}
				catch (Exception e)
				{
				}
				break;
			}
			else if (appInterface_Return.arrayAsyncAction.get(i).equals("javascript"))
			{
				// Each script is queued as its own message in list order. The return value does
				// not wait for them to run.
				Message message = new Message();
				message.what = Application_helper.msg_what_calljs;
				message.obj = appInterface_Return.arrayAsyncData.get(i);
				context.mHandler.sendMessage(message);
			}
		}
        Log2.v(Application_helper.m_taguzuz, "JS-ret: " + ret);
        return ret;
    }
}
