/*
 * Runs on a worker thread that FileUploadTaskManager starts. run loops in upload, taking one task
 * at a time from the manager until none is left or stop-all is set, and then reports the thread's
 * end through OnThreadStop. Each task moves from connecting to uploading and ends as finished,
 * stopped or error, and every status change also goes to the task's callback. The request is a
 * fixed-length POST whose body is either the raw file or the file wrapped in one multipart part.
 * Progress is kept in m_TaskStatus.m_sizeProcessed on the task, where the callbacks can read it.
 */
package com.evrivex.FileUpload;

import com.evrivex.util.FileUtilities;
import com.evrivex.util.Log2;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Worker: uploads tasks one after another until none can be picked or stop-all is set.
 * The upload parameters go out as request headers; with m_bUseStream the body is the file
 * itself, otherwise a multipart/form-data body with the file in the part "file".
 */
public class HTTPUpload implements Runnable
{
	/**
	 * Supplies the tasks, the stop-all flag and the minimum time gap that this worker passes when
	 * it asks for a task.
	 */
	FileUploadTaskManager m_FileUploadTaskManager;

	HTTPUpload(FileUploadTaskManager manager)
	{
		m_FileUploadTaskManager = manager;
	}

	@Override
	public void run()
	{
		// counted by FileUploadTaskManager.Start when it made this thread
		upload();

		// Also reached after a stop, because upload returns in that case; exceptions from a single
		// task are caught inside upload.
		m_FileUploadTaskManager.OnThreadStop();
	}

	private void upload()
	{
		while (!m_FileUploadTaskManager.OnIsStopAllRequred())
		{
			// A null task means nothing is ready now, and this worker then ends instead of
			// waiting.
			FileUploadTask task = m_FileUploadTaskManager.GetTaskSetStatus(true, m_FileUploadTaskManager.m_nMinTimegap);
			if (task == null)
			{
				break;
			}
			task.SetUploadStatus(FileUploadTask.UPLOAD_STATUS_CONNECTING);
			task.m_callback.onFileUploadConnecting(task);
			// The millisecond time makes the boundary differ from one task to the next.
			String boundary = "----briderel" + System.currentTimeMillis();
			InputStream in = null;
			try
			{
				in = new FileInputStream(task.m_filePath);
				HttpURLConnection connection = (HttpURLConnection) new URL(task.m_url).openConnection();
				connection.setConnectTimeout(9000);
				connection.setReadTimeout(9000);
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				byte[] head = new byte[0];
				byte[] tail = new byte[0];
				if (task.m_TaskStatus.m_bUseStream)
				{
					connection.setRequestProperty("Content-Type", "application/octet-stream");
				}
				else
				{
					connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
							+ FileUtilities.Name_FromPath(task.m_filePath) + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
					tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
				}
				for (Map.Entry<String, String> entry : task.m_mapUploadPara.entrySet())
				{
					connection.setRequestProperty(entry.getKey(), entry.getValue());
				}
				// The declared length must match the bytes written: head, then m_sizeFile file
				// bytes, then tail. In stream mode head and tail are empty, so a 1000-byte file
				// declares 1000.
				connection.setFixedLengthStreamingMode(head.length + task.m_TaskStatus.m_sizeFile + tail.length);

				task.m_TaskStatus.m_sizeProcessed = 0;
				OutputStream out = connection.getOutputStream();
				out.write(head);
				byte[] buf = new byte[64 * 1024];
				for (int len; (len = in.read(buf)) > 0; )
				{
					out.write(buf, 0, len);
					task.m_TaskStatus.m_sizeProcessed += len;
					task.SetUploadStatus(FileUploadTask.UPLOAD_STATUS_UPLOADING);
					task.m_callback.onFileUploadUploading(task);
					// Checked after each 64 KB chunk. The return leaves upload entirely, so this
					// worker stops taking tasks, while the finally block still closes the file.
					if (m_FileUploadTaskManager.OnIsStopAllRequred() || task.m_callback.OnIsStopRequired(task))
					{
						connection.disconnect();
						task.SetUploadStatus(FileUploadTask.UPLOAD_STATUS_STOPPED);
						task.m_callback.onFileUploadStoped(task);
						return;
					}
				}
				out.write(tail);
				out.close();

				int nResponseCode = connection.getResponseCode();
				// Any 2xx code counts as finished. Other codes, such as 404, store the code and
				// the server's reason text in m_lastError.
				if (nResponseCode >= HttpURLConnection.HTTP_OK && nResponseCode < 300)
				{
					task.SetUploadStatus(FileUploadTask.UPLOAD_STATUS_UPLOADFINISH);
					task.m_callback.onFileUploadFinish(task);
				}
				else
				{
					task.m_lastError = nResponseCode + " " + connection.getResponseMessage();
					task.SetUploadStatus(FileUploadTask.UPLOAD_STATUS_STOPPEDBECAUSEERROR);
					task.m_callback.onFileUploadError(task);
				}
				connection.disconnect();
			}
			catch (Exception e)
			{
				// Any failure, such as a missing file or a 9 s timeout, marks only this task as
				// failed, and the loop goes on to the next task.
				Log2.d(Log2.tag, "upload exception:" + e.toString());
				task.m_lastError = e.toString();
				task.SetUploadStatus(FileUploadTask.UPLOAD_STATUS_STOPPEDBECAUSEERROR);
				task.m_callback.onFileUploadError(task);
			}
			finally
			{
				try
				{
					if (in != null) in.close();
				}
				catch (IOException e)
				{
					Log2.d(Log2.tag, "upload close:" + e.toString());
				}
			}
		}
	}
}
