package com.evrivex.FileDownload;

/**
 * Callbacks run on the manager's worker threads, not on the thread that added the task.
 */
public interface FileDownloadInterface
{
	public void onFileDownloadError(FileDownloadTask task);	 //request failed
	public void onFileDownloadTip(FileDownloadTask task,String strTipMsg,int errorcode); //file downloading status,such as:Connecting...,found file on server...,downloading...
	public void onFileDownloadConnecting(FileDownloadTask task); //connecting to server
	public void onFileDownloadDownloading(FileDownloadTask task); //downloading
	public void onFileDownloadStoped(FileDownloadTask task);   //file download stoped by user
	public void onFileDownloadFinish(FileDownloadTask task); //file download finished.
	/**
	 * Polled after each buffer is written; returning true ends the task as STOPPED.
	 */
	public boolean OnIsStopRequired(FileDownloadTask task);  //check whether the download should be stopped
}
