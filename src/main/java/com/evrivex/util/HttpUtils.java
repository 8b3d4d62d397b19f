/*
 * Wraps GET requests over HttpURLConnection. Every public method goes through read, which accepts
 * only status 200 and either collects the body in memory or streams it into a given output.
 * Failures are logged and turned into null or -1 rather than thrown.
 */
package com.evrivex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

/**
 * HTTP GET：取文本、存文件。没有取到内容时返回 null。
 */
public class HttpUtils
{
	static final int TIMEOUT_DEFAULT = 10000;

	public static String doGet(String url)
	{
		return doGet(url, TIMEOUT_DEFAULT);
	}

	public static String doGet(String url, int timeoutMs)
	{
		try {
			byte[] data = read(url, timeoutMs, null);
			// The body is decoded as UTF-8 whatever charset the response declares.
			return data == null ? null : new String(data, "UTF-8");
		} catch (Exception e) {
			Log2.w(Log2.tag, "doGet " + url + ": " + e);
			return null;
		}
	}

	/** 下载到 localPath，0 表示已保存。 */
	public static int doGet(String url, String localPath)
	{
		File file = new File(localPath);
		// Creates missing parent folders so that FileOutputStream can open the file.
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				// After writing to out, read returns an empty array rather than null, so 0 means a
				// 200 reply was copied in full.
				return read(url, TIMEOUT_DEFAULT, out) == null ? -1 : 0;
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log2.w(Log2.tag, "doGet " + url + " to " + localPath + ": " + e);
			// Removes the partly written file after an exception.
			file.delete();
			return -1;
		}
	}

	/** 主线程可调用：在另一线程里请求，等它结束。 */
	public static String doGet_main_thread(final String url)
	{
		final AtomicReference<String> result = new AtomicReference<>();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				result.set(doGet(url));
			}
		});
		thread.start();
		try {
			// Blocks the caller until the request ends, which can take up to the 10 s connect
			// timeout plus the 10 s read timeout. The worker thread only moves the network call
			// off the calling thread.
			thread.join();
		} catch (InterruptedException e) {
			// Restores the interrupt flag. The returned result may then be null because the
			// request has not finished yet.
			Thread.currentThread().interrupt();
		}
		return result.get();
	}

	/** 读取 url；给了 out 时写入 out 并返回空数组。非 200 返回 null。 */
	static byte[] read(String url, int timeoutMs, OutputStream out) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(timeoutMs);
		conn.setReadTimeout(timeoutMs);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			OutputStream target = out != null ? out : buffer;
			InputStream in = conn.getInputStream();
			try {
				byte[] chunk = new byte[8192];
				for (int n; (n = in.read(chunk)) > 0; ) target.write(chunk, 0, n);
			} finally {
				in.close();
			}
			// When out was given, the buffer stays empty, so this returns a zero-length array.
			return buffer.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}
