/*
 * Public entry point that runs each book request on its own thread and delivers the reply to a
 * PackageListCallback through a handler. When the shared session is empty, both request paths
 * first log in with the token and source and store the session from the reply. They then send the
 * session with the book ID.
 */
package com.elrador.jarlibrary;

import android.os.Handler;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PepPackage {

	private String host = "";

	public PackageListCallback callback;
	
	
    // 主线程Handler
	Handler handler = new PackageHandler(this);
	
	
	/**
	 * The handler field is created as part of construction, so build this object on a thread with
	 * a Looper, such as the main thread; replies will arrive on that thread.
	 */
	public PepPackage(PackageListCallback accb, String ahost){
		this.callback = accb;
		this.host = ahost;
	}
    
    public void getBookZip(String atk, String as, String abid){
    	BookZipTask task = new BookZipTask(this, atk, as, abid);
		new Thread(task).start();
    }
    
    public void getCheckBookRight(String atk, String as, String abid){
    	CheckRightTask task = new CheckRightTask (this, atk, as, abid);
		new Thread(task).start();
    }

    /**
     * Returns the book-info reply, or a fixed failure message when login yields no session.
     */
    final String sendNet (String atk, String as, String abid){
    	String json = null;
    	PepHttpClient httpClient =new PepHttpClient(host);
    	//如果session 为空，那么需要登录
    	if(TextUtils.isEmpty(ApiPaths.session)){
			//获取登录数据
    		json = httpClient.requestLogin(atk, as);
			//解析登录信息，获取到session
			if(!TextUtils.isEmpty(json)){
				try {
					// Expects a reply like {"d":{"result":[{"session":"abc"}]}}, which stores abc;
					// a reply that isn't JSON throws and leaves the session empty.
					JSONObject obj = (new JSONObject(json)).optJSONObject("d");
					if(obj != null && obj.optJSONArray("result") != null) {
						JSONObject re = obj.optJSONArray("result").optJSONObject(0);
						if(re != null && re.has("session")) {
							ApiPaths.session = re.optString("session");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if(TextUtils.isEmpty(ApiPaths.session)) {
				return "用户验证失败";
			}
		}
    	//根据abid获取下载的信息
		return httpClient.fetchBookInfo(ApiPaths.session, abid);
	}

    /**
     * Same login steps as sendNet, then checks the book right.
     */
    final String sendNetRight (String atk, String as, String abid){
    	String json = null;
    	PepHttpClient httpClient =new PepHttpClient(host);
    	//如果session为空，那么需要登录
    	if(TextUtils.isEmpty(ApiPaths.session)){
			//获取登录数据
    		json = httpClient.requestLogin(atk, as);
			//解析登录信息，获取到session
			if(!TextUtils.isEmpty(json)){
				try {
					JSONObject obj = (new JSONObject(json)).optJSONObject("d");
					if(obj != null && obj.optJSONArray("result") != null) {
						JSONObject re = obj.optJSONArray("result").optJSONObject(0);
						if(re != null && re.has("session")) {
							ApiPaths.session = re.optString("session");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if(TextUtils.isEmpty(ApiPaths.session)) {
				return "用户验证失败";
			}
		}
    	//根据abid检查图书权限
		return httpClient.checkBookRight(ApiPaths.session, abid);
	}

}
