/*
 * Callbacks an upload task reports each stage to, plus a query on whether that task should stop.
 */
package com.evrivex.FileUpload;

public interface FileUploadInterface {

	public void onFileUploadFinish(FileUploadTask task);
	public void onFileUploadError(FileUploadTask task);
	public void onFileUploadUploading(FileUploadTask task);
	public void onFileUploadConnecting(FileUploadTask task);
	public void onFileUploadStoped(FileUploadTask task);
	boolean OnIsStopRequired(FileUploadTask task);
	

}
