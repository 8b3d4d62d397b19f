/*
 * Shows a horizontal progress dialog while an AsyncTask downloads a URL to a local file, then
 * reports success or an error message through ProgressDialog_Interface. StartDownload stores the
 * URL, target path, md5 URL, callback and caller parameter in fields. The inner DownloadFile task
 * reads these fields from its background and UI-thread methods, so they must be set before execute
 * is called. A file larger than 1,000,000 bytes is kept without downloading when its MD5 appears
 * in the text fetched from the md5 URL. Otherwise the file is rewritten and, when an md5 URL is
 * given, checked the same way after the download.
 */
package com.evrivex.FileDownloadDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.evrivex.util.FileMD5;
import com.evrivex.util.FileUtilities;
import com.evrivex.util.HttpUtils;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ProgressDialog
{
	ProgressDialog_Interface m_callback = null;
    android.app.ProgressDialog mProgressDialog;


	String mLocalPath;
	boolean mCancelable = false;
	
	String mUrl = null;
	String mUrl_md5 = null;
	/**
	 * Caller-supplied value, passed back unchanged to both callback methods.
	 */
	Object mPara = null;
	Context context = null;

    public boolean StartDownload(
    						Context context,
    						String strTitle,
    						String strContent,
    						String strUrl,
    						String strLocalPath,
    						String strUrl_md5,
                            boolean bCancelAble,
                            ProgressDialog_Interface callback,
                            Object para 
                            )
    {
    	this.context = context;
    	mCancelable = bCancelAble;
    	mLocalPath = strLocalPath;
    	mUrl = strUrl;
    	mUrl_md5 = strUrl_md5;
    	m_callback = callback;
    	mPara = para;
    	
    	// Creates the directories of the target path before the FileOutputStream in the task opens
    	// it.
    	FileUtilities.Dir_CreateFromPathName(mLocalPath);

        mProgressDialog = new android.app.ProgressDialog(context);
        mProgressDialog.setTitle(strTitle);
        mProgressDialog.setMessage(strContent);
        mProgressDialog.setIndeterminate(false);
        // Progress is shown as a percentage, so the values passed to publishProgress run from 0 to
        // 100.
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(mCancelable);
        
        // start download file..
        DownloadFile downloadFile = new DownloadFile(context,callback);
        // execute runs onPreExecute, which shows the dialog, on this thread before returning; the
        // download itself runs on a background thread.
        downloadFile.execute(mUrl);

        // if is cancelable
        if (mCancelable)
        {
	        // if cancel 
	        mProgressDialog.setOnCancelListener(
	        	new DialogInterface.OnCancelListener() {
	
	                @Override
	                public void onCancel(DialogInterface dialog) {
	
	                    // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the
	                    // callback gets neither success nor error, and a partly written file stays
	                    // at the local path.
	                    downloadFile.cancel(true);
	
	                }
	            });
        }
        
        // Always returns true; failures are reported later through the callback.
        return true;
    }

    private class DownloadFile extends AsyncTask<String, Integer, String> {

        private PowerManager.WakeLock mWakeLock;
        ProgressDialog_Interface m_callback = null;

        public DownloadFile(Context context,ProgressDialog_Interface callback)
        {
            this.m_callback = callback;
        }

        @Override
        protected String doInBackground(String... sUrl)
        {
            // if exist..
            
            long nSize = FileUtilities.File_GetSize(mLocalPath);
            // Only an existing file larger than 1,000,000 bytes can skip the download.
            if (nSize > 1000000)
            {
                // small files are not checked against the remote md5
            	if (mUrl_md5 != null && mUrl_md5.length() > 0)
            	{
            		String strMD5 = FileMD5.MD5(mLocalPath);
            		if (strMD5 != null)
            		{
            			// The remote text only has to contain the local hash, so it may hold other
            			// text as well; a match returns null, which onPostExecute reports as
            			// success.
            			String strOnlineMD5 = HttpUtils.doGet(mUrl_md5);
            			if (strOnlineMD5 != null
            				&& strOnlineMD5.indexOf(strMD5) >= 0)
            			{
            				// already downloaded, skip
            				return null;
            			}
            		}
            	}
            }

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;

        	String strResult = null;

            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = new BufferedInputStream(url.openStream());
                // Opens without append, so any existing file at the path is truncated and
                // rewritten.
                output = new FileOutputStream(mLocalPath);

                byte data[] = new byte[40960];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1)
                {
                    // allow canceling with back button
                    if (isCancelled())
                    {
                        input.close();
                        // This null never reaches onPostExecute, because a cancelled task goes to
                        // onCancelled.
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                    {
                        // total is a long, so total * 100 cannot overflow an int; for example,
                        // 20,480 of 81,920 bytes gives 25.
                        int nPercent = (int) (total * 100 / fileLength);
                        publishProgress(nPercent);
                    }
                    output.write(data, 0, count);
                }
            	output.flush();
            	output.close();
            	input.close();
            	
            	// check md5
            	do
            	{
	            	// The do/while(false) lets the first failed check set its message and break
	            	// past the rest; without an md5 URL, strResult stays null, which means
	            	// success.
	            	if (mUrl_md5 != null && mUrl_md5.length() > 0)
	            	{
	            		String strMD5 = FileMD5.MD5(mLocalPath);
	            		if (strMD5 == null)
	            		{
	            			strResult = "ERR: 下载不成功，无法计算md5，请检查";
	            			break;
	            		}
	            		
	            		
	            		String strOnlineMD5 = HttpUtils.doGet(mUrl_md5);
	            		if (strOnlineMD5 == null)
	            		{
	            			strResult = "ERR: 无法获取远程md5，需要重新下载";
	            			break;
	            		}
	            		else if (strOnlineMD5.indexOf(strMD5) < 0)
	            		{
	            			strResult = "ERR: md5不匹配，需要重新下载";
	            			break;
	            		}
	            	}
            	}	while(false);
            	
            	// ok, download OK..
            }
            catch (Exception e) 
            {
            	// Any exception while opening, reading or writing becomes an error message
            	// carrying the exception text, which goes to the error callback.
            	strResult = "阅读器下载出错：" + e.toString();
            } 
            finally 
            {
                // Runs on every exit, including the cancel return; errors while closing are
                // ignored.
                try 
                {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } 
                catch (IOException ignored) 
                {
                	
                }

                if (connection != null)
                {
                    connection.disconnect();
                }
            }
            
            return strResult;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
        	// Runs on the UI thread; a null result means success, and any other value is the error
        	// text.
        	mProgressDialog.dismiss();
            if (m_callback != null)
            {
            	if (result == null)
            		m_callback.OnProgressDialogDownloadSuccess(context,mUrl,mLocalPath,mPara);
            	else
            		m_callback.onProgressDialogDownloadError(context,mUrl,mLocalPath,result,mPara);
            }
        }
    }

}
