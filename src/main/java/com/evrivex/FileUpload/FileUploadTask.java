/*
 * Holds one upload's URL, form parameters, source path, callback and status, with a TaskStatus
 * that can be saved as JSON and loaded back. Each upload status code carries a task state in its
 * low two bits. SetUploadStatus and GetTaskStatus copy those bits into TaskStatus, so the saved
 * status matches the current stage.
 */
package com.evrivex.FileUpload;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FileUploadTask {

	/**
	 * Masking with 3 gives the task state: CONNECTING 0x102 and UPLOADING 0x202 give 2
	 * (processing); UPLOADFINISH 0x401 and UPLOADOK 0x2001 give 1 (finish); WAITING, STOPPED and
	 * STOPPEDBECAUSEERROR give 0 (idle).
	 */
	public final static int UPLOAD_STATUS_CONNECTING = 0x102;
	public final static int UPLOAD_STATUS_UPLOADING = 0x202;
	public final static int UPLOAD_STATUS_WAITING = 0x10000;
	public final static int UPLOAD_STATUS_STOPPED = 0x800;
	public final static int UPLOAD_STATUS_STOPPEDBECAUSEERROR = 0x1000;
	public final static int UPLOAD_STATUS_UPLOADFINISH = 0x401;
	public final static int UPLOAD_STATUS_UPLOADOK = 0x2001;

	public static final int TASK_STATUS_FINISH = 1;
	public static final int TASK_STATUS_MASK = 3;
	public static final int TASK_STATUS_PROCESSING = 2;
	public static final int TASK_STATUS_IDLE = 0;

	public static class TaskStatus {

		public long m_sizeFile = 0;
		public long m_sizeProcessed = 0;
		public boolean m_bInTaskQueue = true;
		public long pos_start = 0;
		public long pos_end = -1;
		public long m_taskStatus = 0;
		public boolean m_bUseStream = false;

		TaskStatus() {

		}

		/**
		 * Writes only status, total and processed; the positions, queue flag and stream flag are
		 * not saved. Returns null if building the JSON throws.
		 */
		public String JSONFromMe() {
			String strJSONRet = null;

			do {

				JSONObject obj;
				try {
					obj = new JSONObject();
					obj.put("status", m_taskStatus);
					obj.put("total", m_sizeFile);
					obj.put("processed", m_sizeProcessed);
					strJSONRet = obj.toString();
					break;
				} catch (Exception e) {
					e.printStackTrace();
				}

			} while (false);

			return strJSONRet;
		}

		public static TaskStatus JSONToTaskStatus(String strJSON) {
			TaskStatus taskStatus = new TaskStatus();
			do {
				try {
					JSONObject obj = new JSONObject(strJSON);
					// A restored status is marked as not in the task queue; a missing key or bad
					// JSON makes the method return null.
					taskStatus.m_bInTaskQueue = false;
					taskStatus.m_taskStatus = obj.getInt("status");
					// a task saved while processing is restored as idle
					if (taskStatus.m_taskStatus == TASK_STATUS_PROCESSING) {
						taskStatus.m_taskStatus = TASK_STATUS_IDLE;
					}
					taskStatus.m_sizeFile = obj.getLong("total");
					taskStatus.m_sizeProcessed = obj
							.getLong("processed");
					return taskStatus;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} while (false);
			return null;
		}
	};

	TaskStatus m_TaskStatus = null;

	/**
	 * Filled by copying the caller's map, so later changes to that map do not reach the task.
	 */
	Map<String, String> m_mapUploadPara;

	FileUploadTask(
			String strTaskGroupID,
			String strUploadUrl,
			String filePath_source, 
			Map<String, String> para,
			FileUploadInterface callback, Object para_callback) {
		m_TaskStatus = new TaskStatus();
		m_callback = callback;
		m_callbackPara = para_callback;
		m_mapUploadPara = new HashMap<String, String>();
		if (para != null)
			m_mapUploadPara.putAll(para);

		m_TaskGroupID = strTaskGroupID;
		m_url = strUploadUrl;

		m_filePath = filePath_source;

		m_lastError = null;
		m_uploadStatus = UPLOAD_STATUS_WAITING;
		m_dateAction = new Date(System.currentTimeMillis());

		m_TaskStatus.m_sizeFile = 0;
		m_TaskStatus.m_sizeProcessed = 0;
	}

	String m_TaskGroupID;
	String m_url;
	long m_uploadStatus;
	public String m_lastError;
	Date m_dateAction;
	public String m_filePath;
	FileUploadInterface m_callback;
	public Object m_callbackPara;

	public void SetUploadStatus(int nUploadStatus) {
		m_uploadStatus = nUploadStatus;

		// Also stamps the action time that the manager's error-retry delay is measured from; for
		// example, UPLOADING 0x202 & 3 gives 2, processing.
		m_TaskStatus.m_taskStatus = (m_uploadStatus & TASK_STATUS_MASK);

		m_dateAction = new Date(System.currentTimeMillis());
	}

	public TaskStatus GetTaskStatus() {
		// Recomputed here because m_uploadStatus can be assigned directly, without going through
		// SetUploadStatus.
		m_TaskStatus.m_taskStatus = (m_uploadStatus & TASK_STATUS_MASK);

		return m_TaskStatus;
	}

}
