/*
 * Keeps a map of download tasks keyed by task ID and runs a pool of HTTPDownload worker threads
 * that pull tasks from it. Adding a task stores it and tops the pool up to m_nMaxThreadCount. Each
 * worker repeatedly calls GetWaitingTask, which under m_lock picks a task and marks it CONNECTING
 * so no other worker takes it, until none is left. The thread count changes through the
 * synchronized OnThreadStart and OnThreadStop, and workers poll the stop flags rather than being
 * interrupted. Task progress can be saved to and loaded from a ".status" file next to the
 * download.
 */
package com.evrivex.FileDownload;

import com.evrivex.util.FileUtilities;
import com.evrivex.util.Log2;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FileDownloadTaskManager
{
	/**
	 * Guards the task map and the claiming of tasks in GetWaitingTask; the thread counter uses the
	 * object's monitor instead.
	 */
	private Lock m_lock=null;

	int m_nMaxThreadCount=3;
	int m_nCurThreadCount=0;
	/**
	 * With the default of 600, a failed task waits at least 6000 seconds (100 minutes) after its
	 * last status change before a worker retries it.
	 */
	int m_nMinTimegap=600; //the time before restarting a task that failed before,the unit is 10 seconds
	
	boolean m_bStopAll=false;
	Map<String, FileDownloadTask> m_mapFileDownloadTask=null;

	public FileDownloadTaskManager()
	{
		m_nMaxThreadCount=3;
		m_nCurThreadCount=0;
		m_nMinTimegap=600;
		m_bStopAll=false;
		m_lock=new ReentrantLock();
		m_mapFileDownloadTask=new HashMap<String, FileDownloadTask>();
	}
	

	public boolean OnIsStopAllRequred(){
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

	/**
	 * Example: with two workers running and a maximum of 3, one new worker is made; with three or
	 * more running, none is.
	 */
	public synchronized void Start()
	{
		m_bStopAll=false;
		
		// A worker is counted as it is made, so a second Start right after sees it.
		for(int nThread=m_nCurThreadCount; nThread<m_nMaxThreadCount; nThread++)
		{
			OnThreadStart();
			HTTPDownload download=new HTTPDownload(this);
			Thread thread=new Thread(download);
			thread.start();
		}
	}
	/**
	 * Starts one extra worker that first tries the given task. It does not check
	 * m_nMaxThreadCount, so the pool can grow past the maximum.
	 */
	public void Start(String strTaskID_Specified)
	{
		m_bStopAll=false;
		OnThreadStart();
		HTTPDownload download=new HTTPDownload(this,strTaskID_Specified);
		Thread thread=new Thread(download);
		thread.start();
	}

	/**
	 * Only sets a flag. Workers see it before taking the next task and after each chunk they read,
	 * so running downloads end at the next chunk.
	 */
	public void Stop()
	{
		m_bStopAll=true;
	}
	/**
	 * The flag is read after each chunk of a running download. download() clears it when it takes
	 * a task, so it has no effect on a task not yet started.
	 */
	public void Stop(String strTaskID_Specified)
	{
		FileDownloadTask task=GetTask(strTaskID_Specified);
		if(task==null)
			return ;
		task.m_bStop=true;
	}


	/**
	 * Values below 1 are ignored; lowering the maximum does not end workers already running.
	 */
	public void SetMaxThread(int nMaxThreadCout)
	{
		if(nMaxThreadCout<1)
			return ;
		m_nMaxThreadCount=nMaxThreadCout;
	}

	/**
	 * The unit is 10 seconds, matching the division in GetWaitingTask.
	 */
	public void SetMinTimegap(int nMinTimegap)
	{
		m_nMinTimegap=nMinTimegap;
	}

	/**
	 * Only a task still in the WAITING state gets its own worker; an unknown ID, any other state
	 * or an exception returns false.
	 */
	public boolean TaskSpeedup(String strTaskGroupID,String strTaskID)
	{
		m_lock.lock();
		try
		{
			FileDownloadTask task=m_mapFileDownloadTask.get(strTaskID);
			if(task==null)
				return false;
			if(task.m_downloadStatus!=FileDownloadTask.DOWNLOAD_STATUS_WAITING)
				return false;
			
			Start(strTaskID);
			return true;
		}
		catch(Exception e)
		{}
		finally
		{
			m_lock.unlock();
		}
		
		return false;
	}
	/*
		AddTask
		@param :pos_start,0:totalfile,>0:the begin position
	 */
	public int AddTask(String strTaskGroupID,String strTaskID,String strURL,String strFilePath,long pos_start,long pos_end,Map<String,String> mapDownloadPara,FileDownloadInterface cb_task,Object callbackPara)
	{
		// Returns 0 on success and 2 if an exception is thrown. A new task takes its m_sizeFile
		// from the local file's length, which is 0 when the file does not exist, and the pool is
		// then topped up. For an existing ID only the URL and start position are replaced, and the
		// task is requeued as WAITING unless it is connecting or downloading.
		Log2.d(Log2.tag,"FileDownloadTaskManager:AddTask");
		m_lock.lock();
		try
		{
			FileDownloadTask task=m_mapFileDownloadTask.get(strTaskID);
			if(task==null)
			{
				Log2. d(Log2.tag,"FileDownloadTaskManager:"+strFilePath);
				File fp=new File(strFilePath);

				task = new FileDownloadTask(strTaskGroupID,strTaskID,strURL,strFilePath,pos_start,pos_end,mapDownloadPara,cb_task,callbackPara);
				task.m_TaskStatus.m_sizeFile=fp.length();

				Log2.d(Log2.tag,"FileDownloadTaskManager:TaskID="+strTaskID);
				m_mapFileDownloadTask.put(strTaskID,task);
				
				this.Start();				
			}
			else
			{
				task.m_url=strURL;
				task.m_TaskStatus.pos_start = pos_start;
				if(task.m_downloadStatus!=FileDownloadTask.DOWNLOAD_STATUS_CONNECTING && task.m_downloadStatus!=FileDownloadTask.DOWNLOAD_STATUS_DOWNLOADING)
				{
					task.SetDownloadStatus(FileDownloadTask.DOWNLOAD_STATUS_WAITING);
					this.Start();
				}
			}

		}
		catch(Exception e){
			e.printStackTrace();
			return 2;
		}
		finally
		{
			m_lock.unlock(); 
		}
		return 0;
	}
	
	public FileDownloadTask GetTask(String strTaskID)
	{
		m_lock.lock();
		FileDownloadTask rv=null;
		try
		{
			rv=m_mapFileDownloadTask.get(strTaskID);
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
		finally 
		{
			m_lock.unlock();
		}
		return rv;
		
	}

	/**
	 * Returns a task already marked CONNECTING, or null. Without a specified ID, the first WAITING
	 * task wins at once. Otherwise the first STOPPED task is taken, then, if
	 * bIncludingErrorStatus, the first failed task whose last change is at least nMinTimeGap
	 * ten-second units old. HashMap iteration order decides which task counts as first.
	 */
	public FileDownloadTask GetWaitingTask(boolean bIncludingErrorStatus,int nMinTimeGap,String strTaskID_Specified)
	{
		FileDownloadTask taskWaitingTask_Waiting=null;
		FileDownloadTask taskWaitingTask_Stopped=null;
		FileDownloadTask taskWaitingTask_StoppedBecauseError=null;
		
		m_lock.lock();
		try
		{
			
			Date now=new Date();
			if(strTaskID_Specified==null)
			{
				for(Map.Entry<String, FileDownloadTask> entry : m_mapFileDownloadTask.entrySet()) 
				{
					FileDownloadTask task=entry.getValue();
					if(task.m_downloadStatus==FileDownloadTask.DOWNLOAD_STATUS_WAITING)
					{
						task.SetDownloadStatus(FileDownloadTask.DOWNLOAD_STATUS_CONNECTING);
						taskWaitingTask_Waiting=task;
						break;
					}
					else
					{
						if(taskWaitingTask_Stopped==null && task.m_downloadStatus==FileDownloadTask.DOWNLOAD_STATUS_STOPPED)
						{
							taskWaitingTask_Stopped=entry.getValue();
						}
						
						if(bIncludingErrorStatus)
						{
							if(taskWaitingTask_StoppedBecauseError==null && task.m_downloadStatus==FileDownloadTask.DOWNLOAD_STATUS_STOPPEDBECAUSEERROR)
							{
								taskWaitingTask_StoppedBecauseError=entry.getValue();
								if(taskWaitingTask_StoppedBecauseError!=null && taskWaitingTask_StoppedBecauseError.m_dateAction!=null)
								{
									// Example: a task that failed 5 minutes ago gives 300000/10000
									// = 30, below the default 600, so it is dropped and a later
									// failed task may still be chosen.
									long tminTimeGap=(now.getTime()-taskWaitingTask_StoppedBecauseError.m_dateAction.getTime())/(1000*10);
									if(tminTimeGap < nMinTimeGap)
										taskWaitingTask_StoppedBecauseError=null;
								}
							}
						}
					}
				}

				if(taskWaitingTask_Waiting==null && taskWaitingTask_Stopped!=null)
				{
					taskWaitingTask_Stopped.SetDownloadStatus(FileDownloadTask.DOWNLOAD_STATUS_CONNECTING);
					taskWaitingTask_Waiting=taskWaitingTask_Stopped;
				}
				if(taskWaitingTask_Waiting==null && bIncludingErrorStatus && taskWaitingTask_StoppedBecauseError!=null)
				{
					taskWaitingTask_StoppedBecauseError.SetDownloadStatus(FileDownloadTask.DOWNLOAD_STATUS_CONNECTING);
					taskWaitingTask_Waiting=taskWaitingTask_StoppedBecauseError;
				}
				
			}
			else
			{
				try
				{
					FileDownloadTask task=m_mapFileDownloadTask.get(strTaskID_Specified);
					// A specified task is taken from any idle state, including a recent failure,
					// with no time-gap check. A processing or finished task gives null, and an
					// unknown ID throws here and also gives null.
					if((task.m_downloadStatus & FileDownloadTask.TASK_STATUS_MASK)==0)
						task.SetDownloadStatus(FileDownloadTask.DOWNLOAD_STATUS_CONNECTING);
					else
						task=null;
					
					taskWaitingTask_Waiting=task;
				}
				catch(Exception e)
				{
				}
			}
				
		}
		catch(Exception e) 
		{
		}
		finally 
		{
			m_lock.unlock(); 
		}
		return taskWaitingTask_Waiting;		
	}
	
	public String GetTaskStatusPathFromTaskID(String strTaskID){
		m_lock.lock();
		FileDownloadTask rv=null;
		try
		{
			rv=m_mapFileDownloadTask.get(strTaskID);
			if(rv==null)
				return null;
			// Example: a task file "a.zip" gives "a.zip.status".
			return rv.m_filePath+".status";
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			m_lock.unlock();
		}
		return null;


	}
	public static String GetTaskStatusPathFromFilePath(String strFilePath){
		return strFilePath+".status";
	}
	/**
	 * Returns the task's live TaskStatus, not a copy, marked as being in the queue; null for an
	 * unknown ID.
	 */
	public FileDownloadTask.TaskStatus GetTaskStatus(String strTaskID){
		m_lock.lock();
		FileDownloadTask.TaskStatus rv=null;
		try
		{
			FileDownloadTask task=m_mapFileDownloadTask.get(strTaskID);
			if(task==null)
				return null;
			rv=task.GetTaskStatus();
			rv.m_bInTaskQueue=true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			m_lock.unlock();
		}

		return rv;

	}
	/**
	 * A missing status file gives null; a loaded status has any processing state turned back to
	 * idle by JSONToTaskStatus.
	 */
	public FileDownloadTask.TaskStatus LoadTaskStatusFromTaskID(String strTaskID){
		String strStatus=FileUtilities.readString(GetTaskStatusPathFromTaskID(strTaskID));
		if(strStatus==null)
			return null;
		return FileDownloadTask.TaskStatus.JSONToTaskStatus(strStatus);
	}
	public static FileDownloadTask.TaskStatus LoadTaskStatusFromFilePath(String strFilePath){
		String strStatus=FileUtilities.readString(GetTaskStatusPathFromFilePath(strFilePath));
		if(strStatus==null)
			return null;
		return FileDownloadTask.TaskStatus.JSONToTaskStatus(strStatus);
	}

	/**
	 * Goes through the task map and lock, so it returns false for an unknown ID.
	 */
	public boolean SaveTaskStatus(String strTaskID){
		FileDownloadTask.TaskStatus ts =GetTaskStatus(strTaskID);
		if(ts==null)
			return false;
		String strJSON=ts.JSONFromMe();
		if(strJSON!=null)
			return FileUtilities.writeString(GetTaskStatusPathFromTaskID(strTaskID),strJSON);
		else
			return false;
	}
	/**
	 * Works on the task object directly, without the map or lock, and writes beside
	 * task.m_filePath.
	 */
	public boolean SaveTaskStatus(FileDownloadTask task){
		FileDownloadTask.TaskStatus ts=task.GetTaskStatus();
		String strJSON=ts.JSONFromMe();
		if(strJSON!=null)
			return FileUtilities.writeString(GetTaskStatusPathFromFilePath(task.m_filePath),strJSON);
		else
			return false;
	}

}
