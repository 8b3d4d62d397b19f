/*
 * Started service that runs one download at a time on a background thread and reports it by
 * broadcast. Each start intent carries a command in the flag extra. onStartCommand turns it into
 * calls on a single reused Downloader. The anonymous listener turns the Downloader's callbacks
 * into broadcasts and into the volatile flag that the activity reads through the static instance.
 * The flag goes Init to Down on start, Down to Pause on pause and Pause to Down on resume, to Done
 * on success, and back to Init on failure, cancel or stop-download. A resume after the worker has
 * exited starts a new DownThread at the file's current size.
 */
package com.evrivex.FileDownload.servive;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.evrivex.util.FileUtilities;
import com.evrivex.util.Log2;

public class DownloadService extends Service
{
	public static final String ACTION_DOWNLOAD_PROGRESS = "action_download_progress";
	public static final String ACTION_DOWNLOAD_FAIL = "action_download_fail";
	public static final String ACTION_DOWNLOAD_PAUSE = "action_download_pause";
	public static final String ACTION_DOWNLOAD_SUCCESS = "action_download_success";
	public static final String ACTION_DOWNLOAD_CANCEL = "action_download_cancel";

	public static final String m_tagpath = "path";
	public static final String m_tagurl = "url";
	public static final String m_tagstart = "start";
	public static final String m_tagpause = "pause";
	public static final String m_tagresume = "resume";
	public static final String m_tagstop = "stop";
	public static final String m_tagstopdownload = "stopdownload";
	public static final String m_tagprogress = "progress";
	public static final String m_tagfilesize = "filesize";
	public static final String m_tagdownloadsize = "downloadsize";
	public static final String m_tagflag = "flag";
	public static final String m_tagpos_start = "pos_start";
	public static final String m_tagpos_end = "pos_end";

	static public final int Flag_Init = 0;// 初始状态或停止
	static public final int Flag_Down = 1;// 下载中
	static public final int Flag_Pause = 2;// 暂停
	static public final int Flag_Done = 3;// 下载完成
	/**
	 * Written by the worker thread through the listener and by the main thread in onStartCommand
	 * and onDestroy; volatile makes each side's writes visible to the other.
	 */
	private volatile int   flag;
	/**
	 * Holds the last percentage broadcast; only onCancel resets it to 0.
	 */
	private int   progress          = 0;
	private DownloadListener downListener   = new DownloadListener()
	{
		// One Intent is reused for every broadcast, so extras put for an earlier action stay on
		// later ones. fileSize is the total last passed to onStart.
		Intent intent = new Intent();
		long fileSize;
		
		@Override
		public void onSuccess(String url, String path)
		{
			intent.setAction(ACTION_DOWNLOAD_SUCCESS);
			// Sends 100, and a downloadsize equal to fileSize, whatever this run actually
			// received.
			intent.putExtra(m_tagprogress, 100);
			intent.putExtra(m_tagpath, path);
			intent.putExtra(m_tagurl, url);
			intent.putExtra(m_tagfilesize, fileSize);
			intent.putExtra(m_tagdownloadsize, fileSize);
			sendBroadcast(intent);
			 flag = Flag_Done;
		}

		@Override
		public void onProgress(long receivedBytes)
		{
			// Once the flag has left Down (pause, cancel, failure), progress is no longer
			// broadcast.
			if (flag != Flag_Down) return;
			
			// Float ratio times 100, truncated: 2,500,000 of 10,000,000 bytes gives 25. After a
			// resume, receivedBytes includes the bytes already on disk, so the percentage carries
			// on instead of restarting.
			progress = (int) ((float) receivedBytes / (float) fileSize * 100);// 下载进度，需要上传到广播接收器
			intent.setAction(ACTION_DOWNLOAD_PROGRESS);
			intent.putExtra(m_tagpath, path);
			intent.putExtra(m_tagurl, url);
			intent.putExtra(m_tagprogress, progress);
			intent.putExtra(m_tagfilesize, fileSize);
			intent.putExtra(m_tagdownloadsize, receivedBytes);
			sendBroadcast(intent);
			if(progress==100)
			{
				 flag = Flag_Done;
			}
		}

		@Override
		public void onPause()
		{
			intent.setAction(ACTION_DOWNLOAD_PAUSE);
			sendBroadcast(intent);
			 flag = Flag_Pause;
		}

		@Override
		public void onFail()
		{
			intent.setAction(ACTION_DOWNLOAD_FAIL);
			sendBroadcast(intent);
			flag =  Flag_Init;
		}

		@Override
		public void onCancel()
		{
			intent.setAction(ACTION_DOWNLOAD_CANCEL);
			sendBroadcast(intent);
			progress = 0;
			flag =  Flag_Init;
		}

		@Override
		public void onResume()
		{
			flag =  Flag_Down;
		}

		// Stores the total that onProgress divides by and enters Down; Downloader calls it once
		// per run, before reading any body bytes.
		@Override
		public void onStart(long fileSize)
		{
			this.fileSize = fileSize;
			flag =  Flag_Down;
		}
	};

	public int getProgress()
	{
		return progress;
	}

	public int getFlag()
	{
		return flag;
	}

	/**
	 * Set in onCreate; the activity reads state through it because onBind returns null and offers
	 * no binding.
	 */
	private static DownloadService instance;

	public static DownloadService getInstance()
	{
		return instance;
	}

	/**
	 * False until the first start command has created the Downloader.
	 */
	public boolean isThreadRunning()
	{
		if(downloader==null) return false;
		return downloader.isThreadRunning;
	}
 

	@Override
	public void onCreate()
	{
		Log2.w(Log2.tag, "service onCreate");
		instance = this;
		flag =  Flag_Init;
		super.onCreate();
	}

	Downloader downloader;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Bundle b = null;
		if(intent!=null)
		{
			b = intent.getExtras();
		}
		// An intent with no extras, or with no flag extra, is treated as a failure: a fail
		// broadcast is sent and the flag goes back to Init.
		if(b==null)
		{
			downListener.onFail();
			return super.onStartCommand(intent, flags, startId);
		}
		String msg = b.getString(m_tagflag);
		if(msg==null)
		{
			downListener.onFail();
			return super.onStartCommand(intent, flags, startId);
		}
		Log2.e(Log2.tag, "service onStartCommand,msg=" + msg);
		// A thread object exists before any start command, so startDownload always has one to
		// start.
		if (mThread == null) mThread = new DownThread();
		if (msg.equals(m_tagstart))
		{
			// A start while a worker is running stops that worker first, then sleeps in 10 ms
			// steps on the main thread until it exits, before the fields are replaced.
			if(downloader!=null && downloader.isThreadRunning)
			{ 
				downloader.stop();
				try
				{
					while(downloader.isThreadRunning)
					{
						Thread.sleep(10);
					}
				} catch (Exception e)
				{
				}				
			}
			url = intent.getExtras().getString(m_tagurl);
			path = intent.getExtras().getString(m_tagpath);
			pos_start = intent.getExtras().getLong(m_tagpos_start);
			pos_end = intent.getExtras().getLong(m_tagpos_end);
			Log2.v(Log2.tag, "Service:onStartCommand:url:" + url + "path:" + path+",pos_start:"+String.valueOf(pos_start)+",pos_end:"+String.valueOf(pos_end));
			// One Downloader lasts for the service's life; later starts only reset its url, path
			// and range through init and keep the listener.
			if (downloader == null)
			{
				downloader = new Downloader(DownloadService.this, url, path, pos_start, pos_end);
				downloader.setDownloadListener(downListener);
			} else
			{
				downloader.init(DownloadService.this, url, path, pos_start, pos_end);
			}
			// startDownload launches the thread only when the flag is Init, Pause or Done; in Down
			// it does nothing.
			startDownload();
		}

		// Pause, resume and stop need a Downloader, so before the first start they are ignored.
		if (downloader != null)
		{
			if (msg.equals(m_tagpause))
			{
				// Only raises the pause flag; the worker sees it between reads, calls onPause and
				// exits.
				downloader.pause();
			} else if (msg.equals(m_tagresume))
			{
				// A worker that has answered the pause may still be closing its streams: wait for it
				// to end, as a start waits for a running one.
				try
				{
					while(flag == Flag_Pause && downloader.isThreadRunning)
					{
						Thread.sleep(10);
					}
				} catch (Exception e)
				{
				}
				// Clears pause and cancel, and sets the flag back to Down through onResume.
				downloader.resume();
				// the worker ended on pause: a new one carries on after the bytes already written
				if (!downloader.isThreadRunning)
				{
					// Restarts at the offset File_GetSize returns for the file: if it returns
					// 4,000,000, the request asks for bytes=4000000- and Downloader seeks the file
					// to that offset.
					downloader.init(DownloadService.this, url, path, FileUtilities.File_GetSize(path), pos_end);
					mThread = new DownThread();
					mThread.start();
				}
			} else if (msg.equals(m_tagstopdownload))
			{ 
				// Unlike stop, this keeps the service alive and only halts the worker. The flag is
				// reset here because the worker's stop path calls no listener method.
				flag =  Flag_Init;
				downloader.stop(); 
			} else if (msg.equals(m_tagstop))
			{
				// Cancel makes the worker call onCancel (progress 0, flag Init) at its next check;
				// stopSelf then ends the service, and onDestroy waits for the thread.
				downloader.cancel();
				DownloadService.this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	DownThread mThread;
	String     url, path;
	long       pos_start, pos_end;

	class DownThread extends Thread
	{
		@Override
		public void run()
		{

			// After a resume the flag is already Down; from Init or Done it is moved to Down here,
			// before the connection opens.
			if ( flag == Flag_Init ||  flag == Flag_Done)  flag =  Flag_Down; // 第一次或续传
			downloader.start();
		}
	}

	private void startDownload()
	{
		Log2.w(Log2.tag, "service startDownload");
		if ( flag ==  Flag_Init ||  flag == Flag_Pause ||  flag == Flag_Done)
		{ 
			// A Thread object can be started only once, so a finished one is replaced before
			// starting.
			if (mThread != null && !mThread.isAlive()) 	mThread = new DownThread();
			Log2.w(Log2.tag, "service thread start");
			mThread.start();
		}
	}

	@Override
	public void onDestroy()
	{
		Log2.w(Log2.tag, "service onDestroy");
		try
		{
			flag =  Flag_Init;
			// Waits on the calling thread for the worker's run to return before the service is
			// torn down.
			mThread.join();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		mThread = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * super.onStartCommand calls this legacy hook; the empty body means that call does nothing
	 * more.
	 */
	@Override
	public void onStart(Intent intent, int startId)
	{
	}

}
