/*
 * Screen that drives DownloadService by sending it start intents and shows the download's
 * progress. The buttons go through onClick and send start, pause/resume or stop as a flag extra.
 * The service's current state is read from its static instance to decide which command fits. A
 * receiver, registered only between onStart and onStop, moves the progress bar on progress
 * broadcasts. On success it shows the saved path and enables a button that opens the file in a
 * viewer app. Pressing back while a download is running or paused asks whether to cancel it or
 * keep it going in the background.
 */
package com.evrivex.FileDownload;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.briderel.R;
import com.briderel.web.ShareDataToApp;
import com.evrivex.FileDownload.servive.DownloadService;
import com.evrivex.util.FileProvider7;

import java.io.File;

public class MainActivity extends Activity {
	ProgressBar progBar;
	TextView textView;
	Button btnOpen;
	/**
	 * Registered only while the activity is started, so progress sent while it is stopped is
	 * missed; onCreate seeds the bar from the service's stored percentage instead.
	 */
	MyReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_main);
		progBar = (ProgressBar) this.findViewById(R.id.progressBar1);
		textView = (TextView) this.findViewById(R.id.text_desc);
		btnOpen = (Button) this.findViewById(R.id.btn_open);
		// When a service already exists, for example one left downloading in the background, the
		// bar starts at its last computed percentage rather than zero.
		if (DownloadService.getInstance() != null) progBar.setProgress(DownloadService.getInstance().getProgress());
		receiver = new MyReceiver();
		// the address to fetch can be given as the "url" extra instead of the built-in one
		if (getIntent().hasExtra("url")) url = getIntent().getStringExtra("url");
	}

	/**
	 * Read by startDownloadService when it builds the start intent.
	 */
	String url = "http://203.0.113.10:8082/dtm/data/1604122011.zip";

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadService.ACTION_DOWNLOAD_PROGRESS);
		filter.addAction(DownloadService.ACTION_DOWNLOAD_SUCCESS);
		filter.addAction(DownloadService.ACTION_DOWNLOAD_FAIL);
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(receiver);
	}

	/**
	 * Dispatches by view id; any other id is ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_down:// start download
			startDownloadService();
			break;
		case R.id.button_pause:// pause/resume
			pauseDownloadService();
			break;
		case R.id.button_cancel:// stop download
			stopDownloadService();
			break;
		}
	}

	void startDownloadService() {
		// The service rejects a new start in any state but Flag_Init, and that includes Done, so a
		// finished download must be stopped before another can start.
		if (DownloadService.getInstance() != null && DownloadService.getInstance().getFlag() != DownloadService.Flag_Init) {
			Toast.makeText(this, "已经在下载", Toast.LENGTH_SHORT).show();
		} else {
			// The start offset is 0, so the file at this path is written from its first byte.
			String path = Environment.getExternalStoragePublicDirectory("/download/").toString() + "/download.zip";
			Intent intent = new Intent(MainActivity.this, DownloadService.class);
			intent.putExtra(DownloadService.m_tagflag, DownloadService.m_tagstart);
			intent.putExtra(DownloadService.m_tagurl, url);
			intent.putExtra(DownloadService.m_tagpath, path);
			// An end of 0 leaves the range open, so Downloader asks for "bytes=0-", the whole
			// file.
			intent.putExtra(DownloadService.m_tagpos_start, 0);
			intent.putExtra(DownloadService.m_tagpos_end, 0);
			startService(intent);
		}
	}

	void pauseDownloadService() {
		if (DownloadService.getInstance() != null) {
			String msg = null;
			// Works as a toggle: a paused service is sent resume and a downloading one is sent
			// pause; in Init or Done nothing is sent.
			int flag = DownloadService.getInstance().getFlag();
			if (flag == DownloadService.Flag_Pause)
				msg = DownloadService.m_tagresume;
			else if (flag == DownloadService.Flag_Down)
				msg = DownloadService.m_tagpause;
			else
				return;
			Intent intent = new Intent(MainActivity.this, DownloadService.class);
			intent.putExtra(DownloadService.m_tagflag, msg);
			startService(intent);
		}
	}

	/**
	 * Stop cancels the worker and ends the service; the bar is reset at once, without waiting for
	 * the service to confirm.
	 */
	void stopDownloadService()// 必须在主线程中进行，注意没有使用线程的异步执行
	{
		Intent intent = new Intent(MainActivity.this, DownloadService.class);
		intent.putExtra(DownloadService.m_tagflag, DownloadService.m_tagstop);
		startService(intent);
		progBar.setProgress(0);
	}

	/**
	 * Opens the file in an app that handles its MIME type; the URI comes from FileProvider7, and
	 * the read-grant flag lets the other app read it.
	 */
	private void openFile(File file) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Uri uri = FileProvider7.getUriForFile(this, file);
		intent.setDataAndType(uri, ShareDataToApp.getMimeType(file.getPath()));
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// With no service instance, the state counts as Flag_Init.
		final int f = DownloadService.getInstance() != null ? DownloadService.getInstance().getFlag() : DownloadService.Flag_Init;
		if (f == DownloadService.Flag_Down || f == DownloadService.Flag_Pause) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			// The negative button cancels the download before leaving; the positive one leaves it
			// running, and first resumes it if it was paused.
			builder.setTitle("确定退出程序？").setMessage("你有未完成的下载任务").setNegativeButton("取消下载", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					stopDownloadService();
					MainActivity.super.onBackPressed();
				}
			}).setPositiveButton("后台下载", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (f == DownloadService.Flag_Pause) {
						Intent intent = new Intent(MainActivity.this, DownloadService.class);
						intent.putExtra(DownloadService.m_tagflag, DownloadService.m_tagresume);
						startService(intent);
					}
					MainActivity.super.onBackPressed();
				}
			});
			builder.create().show();
		} else {
			// No download is pending, so a leftover service, for example one in Done, is stopped
			// before leaving.
			if (DownloadService.getInstance() != null) DownloadService.getInstance().stopSelf();

			super.onBackPressed();
		}
	}

	class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(DownloadService.ACTION_DOWNLOAD_PROGRESS))// 更新进度条
			{
				// A percentage from 0 to 100, computed by the service from the bytes received
				// against the reported total.
				int progress = intent.getExtras().getInt(DownloadService.m_tagprogress);
				progBar.setProgress(progress);
				long filesize = intent.getExtras().getLong(DownloadService.m_tagfilesize);
				long downloadsize = intent.getExtras().getLong(DownloadService.m_tagdownloadsize);
			} else if (action.equals(DownloadService.ACTION_DOWNLOAD_SUCCESS))// 下载完成,可安装或打开
			{
				Toast.makeText(MainActivity.this, "下载成功", Toast.LENGTH_SHORT).show();
				// The success broadcast carries the path the Downloader wrote to, and the open
				// button is bound to that file.
				final File f = new File(intent.getExtras().getString(DownloadService.m_tagpath));
				btnOpen.setVisibility(View.VISIBLE);
				textView.setText("文件已保存在：" + f.getAbsolutePath());
				btnOpen.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openFile(f);
					}
				});
			} else if (action.equals(DownloadService.ACTION_DOWNLOAD_FAIL))// 出错
			{
				// Only a toast is shown; the progress bar stays where it was.
				Toast.makeText(MainActivity.this, "下载失败.", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
