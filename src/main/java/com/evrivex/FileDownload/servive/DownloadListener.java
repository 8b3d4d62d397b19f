/*
 * Callbacks through which Downloader reports a transfer's size, progress, pause, resume, success,
 * failure and cancellation.
 */
package com.evrivex.FileDownload.servive;

public interface DownloadListener
{
	void onSuccess(String url, String filePath);

	public void onStart(long fileSize);

	public void onResume();

	public void onProgress(long receivedBytes);

	public void onPause();

	public void onFail();

	public void onCancel();
}
