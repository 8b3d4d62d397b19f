/*
 * Two static hooks whose bodies are empty, so calling either does nothing.
 */
package com.briderel.web;

public class Activity_WebView_H5MessageTest
{
	public static void onCreate_test_JS_postmessage()
	{
	}
	
	static void testit()
	{
	}

}
