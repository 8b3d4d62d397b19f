/*
 * Keeps upload tasks keyed by source file path and hands them to worker threads, with a lock
 * guarding the task map. AddTask registers a file or requeues it, and Start launches HTTPUpload
 * threads up to the maximum count. GetTaskSetStatus picks the next task and marks it connecting,
 * so a later call under the lock does not return it again. Each task's TaskStatus can be saved as
 * JSON in a ".status" file beside the source file and loaded back.
 */
package com.evrivex.FileUpload;

import com.evrivex.FileUpload.FileUploadTask.TaskStatus;
import com.evrivex.util.FileUtilities;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FileUploadTaskManager {

	public FileUploadTaskManager()
	{
		m_HTTPUpload = new HTTPUpload(this);
	}

	public boolean OnIsStopAllRequred()
	{
		return m_bStopAll;
	}

	public synchronized void OnThreadStart()
	{
		m_nCurThreadCount++;
	}
	
	public synchronized void OnThreadStop()
	{
		m_nCurThreadCount--;
	}
	
	public synchronized void Start()
	{
		// Clears an earlier Stop, so OnIsStopAllRequred returns false again.
		m_bStopAll = false;
		// Only enough threads are started to reach the maximum; for example, 1 running with a
		// maximum of 3 starts 2. A thread is counted as it is made.
		for (int i = m_nCurThreadCount;i < m_nMaxThreadCount; i++)
		{
			OnThreadStart();
			Thread thr = new Thread(new HTTPUpload(this));
			
			thr.start();
		}
	}
	
	public void Stop()
	{
		// Only sets the flag returned by OnIsStopAllRequred; it does not interrupt or join any
		// thread.
		m_bStopAll = true;
	}

	public void SetMaxThread(int n)
	{
		// Values below 1 are ignored, keeping the previous maximum.
		if(n < 1) return;
		m_nMaxThreadCount = n;
	}
	
	public void SetMinTimegap(int nSecond)
	{
		m_nMinTimegap = nSecond;
	}
	
	int m_nMaxThreadCount = 3;
	int m_nCurThreadCount = 0;
	
	int m_nMinTimegap = 600;
	
	boolean m_bStopAll = false;
	
	HTTPUpload m_HTTPUpload = null;
	
	private Lock m_lock = new ReentrantLock();  
	  
	Map<String,FileUploadTask> m_mapFileUploadTask = new HashMap<String,FileUploadTask>();
 
	
	public int AddTask(
			String strTaskGroupID,
			String strUploadURL,
			String filePath_source,
			Map<String, String> para,
			FileUploadInterface callback, Object para_callback,
			boolean bUseStream
			)
	{
		// Return codes: 0 means a new task was added, 1 means a task for this path already exists,
		// 2 means the file is missing or empty or an exception occurred.
		int retCode = 2;
		
		m_lock.lock();
		FileUploadTask task = null;
		try {
			task = m_mapFileUploadTask.get(filePath_source);
			if (task == null)
			{
				File fileSource = new File(filePath_source);
				if (fileSource.exists())
				{
					// Zero-length files are not queued and leave the code at 2.
					if (fileSource.length() != 0)
					{
						
						task = new FileUploadTask(
								strTaskGroupID,
								strUploadURL,
								filePath_source, 
								para,
								callback, para_callback);
			
						task.m_TaskStatus.m_sizeFile = fileSource.length();
						task.m_TaskStatus.m_bUseStream = bUseStream;
						m_mapFileUploadTask.put(filePath_source,task);
						retCode = 0;
					}
				}
			}
			else
			{
				// An existing task keeps its group, URL, parameters and callback; only the stream
				// flag changes, and the task goes back to waiting unless it is connecting or
				// uploading.
				task.m_TaskStatus.m_bUseStream = bUseStream;
				if (task.m_uploadStatus != FileUploadTask.UPLOAD_STATUS_CONNECTING 
					&& task.m_uploadStatus != FileUploadTask.UPLOAD_STATUS_UPLOADING)
					task.SetUploadStatus(FileUploadTask.UPLOAD_STATUS_WAITING);
				
				retCode = 1;
			}
		} catch (Exception e) {
			task = null;
			retCode = 2;
		}
		finally
		{
			m_lock.unlock();
		}
		
		
		return retCode;
	}

	public String GetTaskStatusFilePath(String strUploadFile)
	{
		// Must build the same path as GetTaskStatusPathFromFilePath, because saving uses this one
		// and loading uses that one; for example, a.jpg gives a.jpg.status.
		return strUploadFile + ".status";
	}
	
	public FileUploadTask GetTaskSetStatus(boolean bIncludeError,int nErrorDelay)
	{
		FileUploadTask ret = null;
		m_lock.lock();
		try {
			
			FileUploadTask taskErrorReadyForRetry = null;
			FileUploadTask taskStopped = null;
			Date dateNow = new Date(System.currentTimeMillis());
			
			Iterator<Entry<String,FileUploadTask>> it = m_mapFileUploadTask.entrySet().iterator();
			while (it.hasNext()) 
			{
				Entry<String,FileUploadTask> entry = it.next();
				FileUploadTask task = entry.getValue();
				// The first waiting task in HashMap iteration order is taken at once, and that
				// order is not insertion order.
				if (task.m_uploadStatus == FileUploadTask.UPLOAD_STATUS_WAITING)
				{
					ret = task;
					// Assigned directly rather than through SetUploadStatus, so m_dateAction and
					// the TaskStatus state are not refreshed here.
					ret.m_uploadStatus = FileUploadTask.UPLOAD_STATUS_CONNECTING;
					break;
				}

				if (taskStopped == null 
					&& task.m_uploadStatus == FileUploadTask.UPLOAD_STATUS_STOPPED)
				{
					taskStopped = entry.getValue();
				}
				
				if (bIncludeError && taskErrorReadyForRetry == null 
					&& task.m_uploadStatus == FileUploadTask.UPLOAD_STATUS_STOPPEDBECAUSEERROR)
				{
					taskErrorReadyForRetry = entry.getValue();
					
					if (taskErrorReadyForRetry.m_dateAction != null)
					{
						long timeGap;
						timeGap = dateNow.getTime() - taskErrorReadyForRetry.m_dateAction.getTime();
						// Elapsed milliseconds are divided by 10000; for example, 65,000 ms gives
						// 6, so with nErrorDelay 10 this task is dropped and the next errored task
						// is checked. A task with no date is eligible at once.
						timeGap /= 10000;
						
						if (timeGap < nErrorDelay)
						{
							taskErrorReadyForRetry = null;
						}
					}
				}
			}

			// When no task is waiting, the first stopped task comes next, then an errored task
			// past its delay, the latter only when bIncludeError is true.
			if (ret == null && taskStopped != null)
			{
				ret = taskStopped;
				ret.m_uploadStatus = FileUploadTask.UPLOAD_STATUS_CONNECTING;
			}
			else if (bIncludeError 
					&& ret == null && taskErrorReadyForRetry != null)
			{
				ret = taskErrorReadyForRetry;
				ret.m_uploadStatus = FileUploadTask.UPLOAD_STATUS_CONNECTING;
			}
			
		} catch (Exception e) {
		}
		finally
		{
			
			m_lock.unlock();
		}
		return ret;
	}
	
	static public String GetTaskStatusPathFromFilePath(String filePath)
	{
		return filePath + ".status";
	}
	
	/**
	 * Returns null when readString gives null or the JSON cannot be parsed.
	 */
	static public TaskStatus  LoadTaskStatusFromFilePath(String filePath)
	{
		TaskStatus ret = null;
		String strFile = GetTaskStatusPathFromFilePath(filePath);
		String strJSON = FileUtilities.readString(strFile);
		
		if (strJSON != null)
		{
			ret = TaskStatus.JSONToTaskStatus(strJSON);
		}
		
		return ret;
	}
	
	public boolean saveTaskStatus(FileUploadTask task)
	{
		boolean bRet = false;
		// GetTaskStatus refreshes the state bits before the status is serialised.
		TaskStatus taskStatus = task.GetTaskStatus();
		String strTaskStatus = taskStatus.JSONFromMe();
		
		if (strTaskStatus != null)
		{
			bRet = FileUtilities.writeString(GetTaskStatusFilePath(task.m_filePath), strTaskStatus);
		}
	
		return bRet;
	}

}
