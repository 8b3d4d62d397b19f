/*
 * Maps between files and Uris. Outgoing Uris come from androidx FileProvider under an authority
 * built from the application ID. getAbsolutePath reverses such Uris by stripping the root prefix,
 * and for other content Uris it falls back to the media store's data column.
 */
package com.evrivex.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.briderel.app.Application_hnszjc;

import java.io.File;

/**
 * 文件与 Uri：本应用的 FileProvider（res/xml/file_paths 的 root）给出 content Uri，并能把它还原成路径。
 */
public class FileProvider7
{
	static final String ROOT = "root";

	static String authority()
	{
		return Application_hnszjc.getHelper().getApplicationID() + ".provider";
	}

	public static Uri getUriForFile(Context context, File file)
	{
		return FileProvider.getUriForFile(context, authority(), file);
	}

	public static Uri getUriForFile(Context context, String path)
	{
		return getUriForFile(context, new File(path));
	}

	/** Uri 对应的文件路径：file://、本应用 FileProvider 的 Uri 与媒体库的 Uri；其他返回 null。 */
	public static String getAbsolutePath(Context context, Uri uri)
	{
		if (uri == null) return null;
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
		// Example: the path /root/sdcard/a.jpg under this authority gives /sdcard/a.jpg, while a
		// path without the /root prefix gives null.
		if (authority().equals(uri.getAuthority())) {
			String path = uri.getPath();
			String prefix = "/" + ROOT;
			return path != null && path.startsWith(prefix) ? path.substring(prefix.length()) : null;
		}
		Cursor cursor = null;
		try {
			// A provider without a DATA column either throws or returns no row, and both cases end
			// as null after the cursor is closed.
			cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
		} catch (Exception e) {
			Log2.w(Log2.tag, "getAbsolutePath " + uri + ": " + e);
		} finally {
			if (cursor != null) cursor.close();
		}
		return null;
	}
}
