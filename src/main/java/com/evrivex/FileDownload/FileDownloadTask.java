/*
 * Holds the state of one download: its URL, local path, requested byte range, callback and a
 * combined status code whose two low bits give a coarse idle, processing or finished state. The
 * manager claims and retries tasks by reading m_downloadStatus and m_dateAction, and the worker
 * updates them through SetDownloadStatus. TaskStatus carries the size and progress that are
 * written to and read back from a JSON status file.
 */
package com.evrivex.FileDownload;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FileDownloadTask
{
	public static class TaskStatus {
		public long m_sizeFile=0;
		public long m_sizeDownloaded = 0;
		public boolean m_bInTaskQueue=true;
		public long pos_start=0;    //begin position
		public long pos_end=-1;    //end position,-1 means to file end.
        public long m_taskStatus=0;
        TaskStatus(){

        }
        /**
         * Serialises only status, total and processed, so the byte range and queue flag are not
         * saved. Returns null if building the JSON fails.
         */
        public String JSONFromMe(){
	        JSONObject jo;
	        try {
		        jo = new JSONObject();
		        jo.put("status",m_taskStatus);
		        jo.put("total",m_sizeFile);
		        jo.put("processed",m_sizeDownloaded);
		        return jo.toString();
	        }catch (Exception ea){
		        ea.printStackTrace();
	        }
	        return null;
        }
        /**
         * Parses a string made by JSONFromMe; a missing key or bad JSON prints the trace and
         * returns null. A loaded status is marked as not in the task queue.
         */
        public static TaskStatus JSONToTaskStatus(String strJSON) {
	        TaskStatus ts=new TaskStatus();
	        JSONObject jo;
	        try {
		        jo = new JSONObject(strJSON);
		        ts.m_bInTaskQueue=false;
		        ts.m_taskStatus=jo.getInt("status");
		        //a saved task that was still processing is treated as idle
		        if(ts.m_taskStatus== FileDownloadTask.TASK_STATUS_PROCESSING)
			        ts.m_taskStatus=FileDownloadTask.TASK_STATUS_IDLE;
		        ts.m_sizeFile = jo.getLong("total");
		        ts.m_sizeDownloaded=jo.getLong("processed");
		        return ts;
	        }catch (Exception ea) {
		        ea.printStackTrace();
	        }
	        return null;
        }

	};

	/**
	 * The low two bits of each DOWNLOAD_STATUS code give the coarse state. CONNECTING 0x0102 and
	 * DOWNLOADING 0x0202 mask to 2 (processing), and DOWNLOADFINISH 0x0401 masks to 1 (finish).
	 * STOPPED 0x0800, STOPPEDBECAUSEERROR 0x1000 and WAITING 0x10000 mask to 0 (idle), which is
	 * what lets the manager start them again.
	 */
	public final static int TASK_STATUS_MASK=0x0003;
	public final static int TASK_STATUS_IDLE=0x0;
	public final static int TASK_STATUS_PROCESSING=0x0002;
	public final static int TASK_STATUS_FINISH=0x0001;

	public final static int DOWNLOAD_STATUS_STOPPED=0x0800;
	public final static int DOWNLOAD_STATUS_STOPPEDBECAUSEERROR=0x1000;  //error while uploading/downloading
	public final static int DOWNLOAD_STATUS_WAITING=0x10000; //created,waiting to start
	public final static int DOWNLOAD_STATUS_DOWNLOADING=0x0202;
	public final static int DOWNLOAD_STATUS_CONNECTING=0x0102; //connecting to server

	public final static int DOWNLOAD_STATUS_DOWNLOADFINISH=0x0401;


	public final static int DOWNLOAD_STATUS_DOWNLOADOK=0x2001;

	public Object m_callbackPara;
	public boolean m_bStop=false;
	Map<String,String> m_mapDownloadPara;  //request headers;"timeoutzoom" scales the connection timeouts

	//File download
	public String m_TaskID;
	String m_TaskGroupID;
	FileDownloadInterface m_callback;
	String m_url;
	public String  m_filePath;  //file path on local
	long m_downloadStatus;
	Date m_dateAction=null; //time of the last status change
	public String m_lastError;

	TaskStatus m_TaskStatus = null;

	/**
	 * The caller's parameter map is copied, so later changes to it do not reach the task; a null
	 * map leaves an empty one.
	 */
	FileDownloadTask(String strTaskGroupID,String strTaskID,String strURL,String strFilePath,long pos_start,long pos_end,Map<String,String> mapDownloadPara,FileDownloadInterface cb_task,Object callbackPara)
	{
		m_TaskStatus=new TaskStatus();
		m_callback=cb_task;
		m_callbackPara=callbackPara;
		m_mapDownloadPara = new HashMap<String,String>();
		if(mapDownloadPara!=null)
			m_mapDownloadPara.putAll(mapDownloadPara);
		m_TaskGroupID=strTaskGroupID;
		m_TaskID=strTaskID;
		m_url=strURL;
		m_filePath=strFilePath;
		m_lastError=null;
		m_downloadStatus=DOWNLOAD_STATUS_WAITING; //created,waiting to be started
		m_dateAction=new Date(System.currentTimeMillis());

		m_TaskStatus.pos_start = pos_start;
		m_TaskStatus.pos_end = pos_end;

		m_bStop=false;
	}
	/**
	 * Keeps the coarse state in TaskStatus in step and stamps the time, which the manager uses to
	 * hold back retries of failed tasks.
	 */
	public void SetDownloadStatus(int nDownloadStatus)
	{
		m_downloadStatus=nDownloadStatus;
		m_TaskStatus.m_taskStatus=m_downloadStatus&TASK_STATUS_MASK;
		m_dateAction=new Date(System.currentTimeMillis());
	}

	/**
	 * Returns the task's own TaskStatus object after refreshing its coarse state, so callers see,
	 * and can change, live values.
	 */
	public TaskStatus GetTaskStatus(){
		m_TaskStatus.m_taskStatus=m_downloadStatus&FileDownloadTask.TASK_STATUS_MASK;
		return  m_TaskStatus;
	}
	
	
}
