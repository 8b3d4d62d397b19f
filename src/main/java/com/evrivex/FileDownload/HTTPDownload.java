/*
 * Runs as one worker thread that takes tasks from the manager one after another and downloads each
 * over HTTP GET into its local file, starting at the task's byte offset. For each task it sends a
 * Range header, reads the total size from Content-Range or the content length, and writes the body
 * at the offset with RandomAccessFile. It reports progress and the end state through the task's
 * callback. The loop ends when no task is available, when a stop is requested during a download,
 * or when the manager's stop-all flag is set; run then lowers the manager's thread count.
 */
package com.evrivex.FileDownload;

import com.briderel.app.Application_helper;
import com.evrivex.util.FileUtilities;
import com.evrivex.util.Log2;

import java.io.BufferedInputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HTTPDownload implements Runnable
{
	FileDownloadTaskManager m_FileDownloadTaskManager;
	
	
	HTTPDownload(FileDownloadTaskManager manager)
	{
		m_FileDownloadTaskManager=manager;
	}
	
	
	/**
	 * Used only for the first task taken; it is cleared after that, so the worker goes on with the
	 * general queue.
	 */
	String taskID_Specified=null;
	HTTPDownload(FileDownloadTaskManager manager,String specifiedTaskID)
	{
		m_FileDownloadTaskManager=manager;
		taskID_Specified=specifiedTaskID;
	}
	
	@Override
	public void run() 
	{ 
		// The counter, raised by Start when it made this worker, is what Start uses to decide how
		// many workers to add.
		download();
		
		m_FileDownloadTaskManager.OnThreadStop();
	}
	
	/*
	 Ended status include:1,success:DOWNLOAD_STATUS_DOWNLOADFINISH,stoped by user:DOWNLOAD_STATUS_STOPPED
	 */
	private void download()
	{
		while(!m_FileDownloadTaskManager.OnIsStopAllRequred())
		{
			// GetWaitingTask has already set the task to CONNECTING under the manager's lock, so
			// no other worker gets it.
			FileDownloadTask task=m_FileDownloadTaskManager.GetWaitingTask(true,m_FileDownloadTaskManager.m_nMinTimegap,taskID_Specified);
			taskID_Specified=null;
			if(task==null)
			{
				break;
			}
			task.m_bStop=false;
			task.m_callback.onFileDownloadConnecting(task);
			
			// Each timeout is 3000 ms times this value: the default 3 gives 9000 ms, and "5" gives
			// 15000 ms.
			int nTimeoutZoom=3;  //Timeout zoom
			{
				String strTimeoutZoom=task.m_mapDownloadPara.get("timeoutzoom");
				if(strTimeoutZoom != null && strTimeoutZoom.length()>0)
				{
					nTimeoutZoom=Integer.parseInt(strTimeoutZoom);
				}
				
			}

			try 
			{ 
				URL url =new URL(task.m_url);
				Log2.v(Log2.tag, "start():"+task.m_url);

				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(1000*3*nTimeoutZoom);
				connection.setReadTimeout(1000*3*nTimeoutZoom); 

				connection.setDoInput(true);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
				// Example: pos_start 100 and pos_end 199 give "bytes=100-199", while a pos_end of
				// 0 or -1 gives "bytes=100-", to the end of the file. Entries of m_mapDownloadPara
				// are sent after this and may replace it; "timeoutzoom" is sent as a header too.
				connection.setRequestProperty("Range","bytes="+task.m_TaskStatus.pos_start+"-"+(task.m_TaskStatus.pos_end>0?task.m_TaskStatus.pos_end:""));
				for(Map.Entry<String, String> entry : task.m_mapDownloadPara.entrySet()) 
				{
					String strKey=entry.getKey();
					String strValue=entry.getValue();
					Log2.d(Log2.tag, "task.m_mapHeaders:k="+strKey+",v="+strValue);
					connection.setRequestProperty(strKey, strValue);
				}
				task.SetDownloadStatus(FileDownloadTask.DOWNLOAD_STATUS_CONNECTING);
				task.m_callback.onFileDownloadConnecting(task);
				
				task.m_callback.onFileDownloadTip(task,"正在连接服务器",0);
				
                connection.connect();
                
                long filesize=0;
                // A Content-Range such as "bytes 100-199/1000" gives the full size 1000, taken
                // from after the last slash. Without it the content length is used, which is -1
                // when the server sends none. A non-numeric total throws and the task ends in the
                // error state.
                String strContentRange=connection.getHeaderField("Content-Range");
                if(strContentRange==null)
                {
                	filesize=connection.getContentLength();
                }
                else
                {
                	int n=strContentRange.lastIndexOf('/');
                	if(n>0)
                	{
                		filesize=Long.parseLong(strContentRange.substring(n+1));
                	}
                	
                	
                }
                Log2.w(Log2.tag, "filesize="+String.valueOf(filesize)+",pos_start="+String.valueOf(task.m_TaskStatus.pos_start)+"."+strContentRange);
				//if file already downloaded or downloaded part
				if(filesize>0 && filesize<=task.m_TaskStatus.pos_start)
				{
					// The task counts as finished and the loop moves on to the next task.
					task.SetDownloadStatus(FileDownloadTask.DOWNLOAD_STATUS_DOWNLOADFINISH);
					task.m_bStop=false;
				    task.m_callback.onFileDownloadFinish(task);
					continue;
				}

				Log2.w(Log2.tag, "filesize="+String.valueOf(filesize)+",pos_start="+String.valueOf(task.m_TaskStatus.pos_start));

                long receivedBytes=0;
				
				// The size taken from the headers is stored before the response code is checked,
				// so it is kept even for an error response.
				int nResponseCode=connection.getResponseCode();
				task.m_TaskStatus.m_sizeFile=filesize;
				
                if(nResponseCode>=HttpURLConnection.HTTP_OK && nResponseCode<300) 
                {
                    // 200 instead of 206: the server ignored Range and sends the whole file from its start
                    if(nResponseCode==HttpURLConnection.HTTP_OK) task.m_TaskStatus.pos_start=0;
                    // 网络连接成功，服务器成功响应请求
                    BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
                    
            		// Creates the parent directories first. The file is opened in "rwd" mode so
            		// each write reaches the device, and bytes already past the offset are
            		// overwritten, not cut off.
            		FileUtilities.Dir_CreateFromPathName(task.m_filePath);
        			RandomAccessFile rf = new RandomAccessFile(task.m_filePath, "rwd");
        			rf.seek(task.m_TaskStatus.pos_start);
        			
        			// A buffer of 2,048,000 bytes; progress, status and the callback run once per
        			// read, not per byte.
        			byte[] buf = new byte[1024 * 1000 * 2];
        			int len = 0;
        			receivedBytes=task.m_TaskStatus.pos_start;
        			while ((len = bis.read(buf)) > 0) {
        				rf.write(buf, 0, len);                       

        				receivedBytes += len;
        				Log2.w(Log2.tag, "receivedBytes:"+String.valueOf(receivedBytes)+",total="+String.valueOf(task.m_TaskStatus.m_sizeFile));
        				// Example: 800 bytes received with no known size gives an estimate of
        				// 1000, so progress stays below 100% until the end.
        				if(filesize<=0)
        				{
        					task.m_TaskStatus.m_sizeFile=receivedBytes*10/8;//size unknown,estimate it from the bytes received so far
        				}
        				task.m_TaskStatus.m_sizeDownloaded = receivedBytes;
        				task.SetDownloadStatus(FileDownloadTask.DOWNLOAD_STATUS_DOWNLOADING); 
        				task.m_callback.onFileDownloadDownloading(task);
        				// With a known size the loop stops at the total rather than waiting for
        				// the stream to end.
        				if(filesize>0 && receivedBytes>=filesize)
        					break;

        				// Stop is checked after each chunk is written, so the bytes read so far
        				// stay in the file. The return ends this worker, not just the task.
        				if(task.m_bStop || m_FileDownloadTaskManager.OnIsStopAllRequred() || (task.m_callback!=null && task.m_callback.OnIsStopRequired(task)))
        				{
        					task.SetDownloadStatus(FileDownloadTask.DOWNLOAD_STATUS_STOPPED);  //stopped by user
        					task.m_callback.onFileDownloadStoped(task);
        					task.m_bStop=false;
        					bis.close();
        					rf.close();
        					return;	
        				}
        			}
        			if(filesize<=0)
        				task.m_TaskStatus.m_sizeFile=task.m_TaskStatus.m_sizeDownloaded;//download finished,set fileze as the size of downloaded file
        			bis.close();
        			rf.close();
                	
                	Log2.w(Log2.tag, "download end,receivedBytes="+String.valueOf(filesize)+",real file size="+String.valueOf(task.m_TaskStatus.m_sizeFile));
                	
                	task.SetDownloadStatus(FileDownloadTask.DOWNLOAD_STATUS_DOWNLOADFINISH);
                	task.m_bStop=false;
                	task.m_callback.onFileDownloadFinish(task);
                } 
                else 
                {
		    	    // 416 means the requested range lies past the end of the file, which is taken
		    	    // as already complete; the loop then moves on to the next task.
		    	    if(416==nResponseCode)
					{
						task.SetDownloadStatus(FileDownloadTask.DOWNLOAD_STATUS_DOWNLOADFINISH);          /* Announcement of download end */     
						task.m_callback.onFileDownloadFinish(task);
						Log2.w(Log2.tag, "download end,return 416,error pos_start,receivedBytes="+String.valueOf(filesize)+",real file size="+String.valueOf(task.m_TaskStatus.m_sizeFile));
						Log2.w(Log2.tag, "download end,error pos_start");
						task.m_bStop=false;
						continue;
					}
                	// Any other non-2xx code records the server's message as the last error and
                	// leaves the task in the error state, where GetWaitingTask retries it after
                	// the time gap.
                	Log2.e(Application_helper.m_taguzuz, "ResponseCode:"+connection.getResponseCode()+", msg:"+connection.getResponseMessage());
                	task.m_lastError=connection.getResponseMessage();
		    	    task.SetDownloadStatus(FileDownloadTask.DOWNLOAD_STATUS_STOPPEDBECAUSEERROR);   
                	task.m_bStop=false;
                	task.m_callback.onFileDownloadError(task);
                }
            } 
            catch (Exception e)  
            {
				// Any exception, such as a bad URL, a timeout or a read failure, is handled like
				// an error response, and the loop goes on to the next task.
				e.printStackTrace();
            	Log2.d(Log2.tag, "upload exception:"+e.toString());
            	task.m_lastError=e.toString();
		        task.SetDownloadStatus(FileDownloadTask.DOWNLOAD_STATUS_STOPPEDBECAUSEERROR);   
		        task.m_bStop=false;
		        task.m_callback.onFileDownloadError(task);
            }	
		}
	}
	
	public void Stop()
	{
		
	}
	
}
