/*
 * Holds the WeChat app ID that the login and share helper reads.
 */
package com.briderel.wxapi;

public class WXAPPID {
	
	public static String WX_login_APP_ID = "YOUR_WX_LOGIN_APP_ID";
	

}
