/*
 * Sends every message to android.util.Log under the tag passed in, usually Log2.tag.
 * String.valueOf turns a null message into the text "null".
 */
package com.evrivex.util;

import android.util.Log;

/**
 * 日志：统一的 tag，按级别写到 android.util.Log。
 */
public class Log2
{
	public static String tag = "briderel";

	public static void d(String tag, String msg) { Log.d(tag, String.valueOf(msg)); }

	public static void v(String tag, String msg) { Log.v(tag, String.valueOf(msg)); }

	public static void w(String tag, String msg) { Log.w(tag, String.valueOf(msg)); }

	public static void e(String tag, String msg) { Log.e(tag, String.valueOf(msg)); }
}
