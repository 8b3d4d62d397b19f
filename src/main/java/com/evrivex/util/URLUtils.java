/*
 * Rewrites the host and port of a URL while keeping its path, query and fragment.
 */
package com.evrivex.util;

import android.net.Uri;

public class URLUtils
{
	/** url 的主机（含端口）换成 server；server 可带协议，如 http://host:port。 */
	public static String URLServerReplace(String url, String server)
	{
		// A null or empty server returns the url unchanged.
		if (url == null || server == null || server.length() == 0) return url;
		Uri uri = Uri.parse(url);
		Uri target = Uri.parse(server.contains("://") ? server : uri.getScheme() + "://" + server);
		return uri.buildUpon().scheme(target.getScheme()).encodedAuthority(target.getEncodedAuthority()).build().toString();
	}
}
