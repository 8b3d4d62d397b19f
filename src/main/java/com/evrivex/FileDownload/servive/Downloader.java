/*
 * Fetches one URL over HTTP into a file on the calling thread, resuming from a byte offset with a
 * Range header. start() connects and works out the total size from Content-Range or
 * Content-Length. It then seeks the file to the start offset and copies the body in chunks,
 * reporting each step to a DownloadListener. Other threads steer it only through the volatile
 * pause, cancel and stop flags, which the copy loop checks between reads. isThreadRunning tells
 * them whether start() is still in progress. The fields must be set through init, by the
 * constructor or by a later call, and a listener must be set before start().
 */
package com.evrivex.FileDownload.servive;

import android.content.Context;

import com.briderel.app.Application_helper;
import com.evrivex.util.FileUtilities;
import com.evrivex.util.Log2;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Downloader
{
	String           urlStr, filePath;
	Context          context;
	long m_pos_start = 0;
	long m_pos_end   = -1;
	DownloadListener downloadListener;
	/**
	 * isPause is cleared only by resume.
	 */
	private volatile boolean  isPause     = false;
	private volatile boolean  isCancel    = false;
	public volatile boolean   isThreadRunning = false;
	public Downloader(Context context, String urlStr, String path, long pos_start,long pos_end)
	{
		this.init(context, urlStr, path, pos_start,pos_end);
	}

	public void setDownloadListener(DownloadListener downloadListener)
	{
		this.downloadListener = downloadListener;
	}

	public void init(Context context, String urlStr, String path, long pos_start,long pos_end)
	{
		this.context = context;
		this.urlStr = urlStr;
		this.filePath = path;
		this.m_pos_start = pos_start;
		this.m_pos_end   = pos_end;
	}
	public void start()
	{
		isThreadRunning = true;
		HttpURLConnection c = null;
		RandomAccessFile fos = null;
		BufferedInputStream bis = null;
		try
		{
			URL url = new URL(urlStr);
			Log2.v(Log2.tag, "start():"+url);
			
			c = (HttpURLConnection) url.openConnection();
			c.setReadTimeout(10000);
			c.setDoInput(true); 
			c.setRequestMethod("GET");
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
			
			// An end of 0 or less leaves the range open: start 0, end 0 sends bytes=0-, while
			// start 500, end 999 sends bytes=500-999, an inclusive range.
			c.setRequestProperty("Range", "bytes=" + m_pos_start + "-"+(m_pos_end>0?(m_pos_end):""));

			c.connect();
			
			
			// A ranged reply carries something like "bytes 500-999/10000", and the total after the
			// slash is used. Without that header getContentLength is used, which is -1 when the
			// length is unknown.
			String contentRange = c.getHeaderField("Content-Range");
			
			long fileSize = 0;
			if (contentRange == null)
				fileSize = c.getContentLength();
			else
			{
				int last = contentRange.lastIndexOf('/');
				if (last > 0)
				{
					fileSize = Long.parseLong(contentRange.substring(last + 1));
				}
			}
			Log2.w(Log2.tag, "filesize=" + String.valueOf(fileSize) + ",pos_start=" + String.valueOf(this.m_pos_start)+"."+contentRange);
			// The file already holds the whole resource, since the total is at most the start
			// offset, so success is reported without reading.
			if (fileSize > 0 && fileSize <= m_pos_start)
			{
				downloadListener.onSuccess(urlStr, filePath );
				isThreadRunning = false;
				return;
			}

			Log2.w(Log2.tag, "filesize=" + String.valueOf(fileSize) + ",pos_start=" + String.valueOf(this.m_pos_start));
			// Called before the status code is checked, so the flag turns Down even for a reply
			// that then fails.
			downloadListener.onStart(fileSize);
			int sc = c.getResponseCode();
			if (sc >= HttpURLConnection.HTTP_OK && sc < 300)
			{
				// 200 instead of 206: the server ignored Range and sends the whole file from its start
				if (sc == HttpURLConnection.HTTP_OK) m_pos_start = 0;
				bis = new BufferedInputStream(c.getInputStream());
		     
				FileUtilities.Dir_CreateFromPathName(filePath);
				// Mode "rwd" writes content to the device synchronously. Opening does not truncate
				// the file, so the bytes before the offset are kept.
				fos = new RandomAccessFile(filePath, "rwd");
				fos.seek(m_pos_start);
				// 200 × 2048 = 409,600 bytes per read at most.
				byte[] buffer = new byte[200 * 2048];
				int size = 0;
				// Counts from the offset, so progress and the completion check compare totals for
				// the whole file.
				long receivedBytes = m_pos_start;
				download:
				while (true)
				{
					// Between bursts of data, stop, pause and cancel are checked in that order,
					// followed by a 50 ms sleep.
					if (isStop)
					{
						isStop = false;
						Log2.w(Log2.tag, "stop");
						break;
					}
					if (isPause)
					{
						downloadListener.onPause();
						Log2.w(Log2.tag, "downloadListener.onPause()");
						break;
					}
					if (isCancel)
					{
						downloadListener.onCancel();
						Log2.w(Log2.tag, "downloadListener.onCancel()");
						break;
					}
					try
					{
						Thread.sleep(50);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}

					// keep reading without sleeping while data arrives; an empty read goes back to the outer checks
					do
					{
						// A pause seen inside a burst jumps back to the outer checks, which report
						// onPause.
						if (isPause)
						{
							continue download;
						}
						size = bis.read(buffer);
						if (size < 0)
						{
							// The stream has ended: done when the size was unknown or the asked
							// range is in, else the server closed it early.
							fos.close();
							if (fileSize <= 0 || (m_pos_end > 0 && receivedBytes > m_pos_end))
								downloadListener.onSuccess(urlStr, filePath);
							else
								downloadListener.onFail();
							break download;
						}
						if (size == 0)
						{
							continue download;
						}
						if(isStop)
						{
							isStop = false;
							Log2.w(Log2.tag, "stop");
							break download;
						}
						fos.write(buffer, 0, size);
						receivedBytes = receivedBytes + size;
						downloadListener.onProgress(receivedBytes);
						// Truncating to fileSize drops any longer content the file held from an
						// earlier download.
						if (fileSize > 0 && receivedBytes >= fileSize)
						{
							fos.setLength(fileSize);
							fos.close();
							downloadListener.onSuccess(urlStr, filePath);
							long bs = FileUtilities.File_GetSize(this.filePath);
							Log2.w(Log2.tag, "download end,receivedBytes="+String.valueOf(fileSize)+",real file size="+String.valueOf(bs));
							break download;
						}
					} while (!isCancel);
					// The inner loop ends normally only when cancel is seen after a write; that
					// path reports onCancel and clears the flag.
					downloadListener.onCancel();
					Log2.w(Log2.tag, "downloadListener.onCancel()");
					isCancel = false;
					break;
				}
				bis.close();
				fos.close();
			} else if(sc==416)
			{
				// 416 means the asked start lies past the end of the resource, which is taken as
				// the file already being complete.
				long bs = FileUtilities.File_GetSize(this.filePath);
				Log2.w(Log2.tag, "download end,error pos_start");
				downloadListener.onSuccess(urlStr, filePath);
			}
			else
			{ 
				Log2.e(Application_helper.m_taguzuz, "ResponseCode:"+c.getResponseCode()+", msg:"+ c.getResponseMessage());
				downloadListener.onFail();
			}

		} catch (MalformedURLException e)
		{
			// Each exception path, including a bad URL, a network error or a size that fails to
			// parse, ends in onFail.
			Log2.e(Application_helper.m_taguzuz, "downloader,MalformedURLException:" + e.getMessage());
			e.printStackTrace();
			downloadListener.onFail();
		} catch (IOException e)
		{
			Log2.e(Application_helper.m_taguzuz, "downloader,IOException:" + e.getMessage());
			e.printStackTrace();
			downloadListener.onFail();
		} catch (Exception e)
		{
			Log2.e(Application_helper.m_taguzuz, "downloader,exception:" + e.getMessage());
			e.printStackTrace();
			downloadListener.onFail();
		} finally
		{
			try
			{
				if (bis != null) bis.close();
				if (fos != null) fos.close();
			} catch (IOException e)
			{
			}
			if (c != null) c.disconnect();
		}
		Log2.e(Application_helper.m_taguzuz, "download thread exit");
		// Cleared only after the streams and the connection are released, so code waiting on it
		// can then reopen the file.
		isThreadRunning = false;
	}

	public void pause()
	{
		isPause = true;
	}
	private volatile boolean  isStop     = false;
	/**
	 * Has effect only while a worker runs. The worker clears the flag when it acts on it, so a
	 * stop asked while idle is not kept for the next run.
	 */
	public void stop()
	{
		if(isThreadRunning) 
		{	
			isStop = true;
		}
	}

	/**
	 * Only clears the flags and notifies the listener; it does not restart reading, so the caller
	 * must run start() again if the worker has exited.
	 */
	public void resume()
	{
		isPause = false;
		isCancel = false;
		downloadListener.onResume();
	}

	/**
	 * The worker picks this up at its next check, calls onCancel and exits; the partial file stays
	 * on disk.
	 */
	public void cancel()
	{
		isCancel = true;
	}
}
