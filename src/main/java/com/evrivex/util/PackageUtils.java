/*
 * Reads this app's versionCode from the package manager. Any failure gives 0, so a positive
 * version found online then counts as newer.
 */
package com.evrivex.util;

import android.content.Context;

public class PackageUtils
{
	/** 本应用的 versionCode，取不到时为 0。 */
	public static int getVersionCode(Context context)
	{
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}
}
