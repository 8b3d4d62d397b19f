/*
 * Downloads a URL to a local file on an AsyncTask while a horizontal progress dialog shows the
 * percent done, then reports to a caller's Handler. StartDownload stores the target path, MD5 URL,
 * handler and message code in fields that the inner task reads from its worker and UI callbacks.
 * The task skips the transfer when a large existing file already matches the remote MD5 text, and
 * after a transfer it checks the file against that text again. The result message carries the
 * local path on success or an error string otherwise.
 */
package com.evrivex.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownload_ProgressDialog {
    //下載成功消息編號
    int mMSG_what_downloadnotify = 2000;
    boolean mCancelable = false;
    String mUrl_md5 = null;
    ProgressDialog mProgressDialog;
    Handler mHandler = null;
    Context context = null;
    String mLocalPath;

    public boolean StartDownload(Context context, String title, String message, String Url, String localPath, String url_md5,boolean cancelable,
                                 Handler nHandler, int MSG_what_downloadnotify){
        this.context = context;
        this.mHandler = nHandler;
        this.mCancelable = cancelable;
        this.mMSG_what_downloadnotify = MSG_what_downloadnotify;
        this.mLocalPath = localPath;
        this.mUrl_md5 = url_md5;
        // Creates the directory part of localPath so the FileOutputStream can open the file there.
        FileUtilities.Dir_CreateFromPathName(localPath);

        mProgressDialog = new ProgressDialog(this.context);
        mProgressDialog.setTitle(title);
        mProgressDialog.setMessage(message);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(mCancelable);


        final DownloadFile downloadFile = new DownloadFile(this.context,nHandler);
        // execute must be called on the UI thread; it shows the dialog through onPreExecute and
        // then runs doInBackground on a worker.
        downloadFile.execute(Url);

        if (mCancelable) {
          mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the handler
              // gets no message.
              downloadFile.cancel(true);
            }
          });
        }
        return true;
    }

    private class DownloadFile extends AsyncTask<String, Integer, String> {
        private PowerManager.WakeLock mWakeLock;
        public DownloadFile(Context context,Handler nHandler) {

        }

        @Override
        protected String doInBackground(String... sUrl) {
            // a pooled thread keeps the Looper that an earlier download prepared
            if (Looper.myLooper() == null) Looper.prepare();
            long nFileSize = FileUtilities.File_GetSize(mLocalPath);
            // A file over 1,000,000 bytes is kept, and the task ends as a success, only when its
            // lowercase hex MD5 exactly equals the fetched text; the check after download only
            // needs the text to contain the digest.
            if ((nFileSize > 1000000) && (mUrl_md5 != null) && (mUrl_md5.length() > 0)) {
                //文件大于1M,判断md5如果下载成功不需要继续下载
                String md5_lo = FileMD5.MD5(mLocalPath);
                if (md5_lo != null) {
                    String md5_online = HttpUtils.doGet(mUrl_md5);
                    if (md5_online != null) if (md5_online.equals(md5_lo)) return null;
                }
            }

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;

            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                //此处获取文件长度
                int fileLength = connection.getContentLength();
                // download the file
                input = new BufferedInputStream(url.openStream());
                output = new FileOutputStream(mLocalPath);
                byte data[] = new byte[40960];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        // Returns early on cancel; the output stream is still open at this point
                        // and is closed in finally.
                        input.close();
                        return null;
                    }
                    total += count;
                    Integer tmpInt;
                    // publishing the progress....
                    if (fileLength > 0) { // only if total length is known
                        // Percent is computed in long arithmetic so big files do not overflow int,
                        // e.g. 20480 of 81920 bytes gives 25; getContentLength returns -1 when the
                        // length is unknown, and then no progress is published.
                        tmpInt = (int) (total * 100 / fileLength);
                        publishProgress(tmpInt);
                    }
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                // Nulling each stream after it is closed keeps finally from closing it a second
                // time.
                output=null;
                input.close();
                input=null;

                //非常重要，判断下载的文件是否有效
                //检查下载是否成功
                if ((mUrl_md5 != null) && (mUrl_md5.length() > 0)) {
                    String md5_lo = FileMD5.MD5(mLocalPath);
                    if (md5_lo != null) {
                        String md5_online = HttpUtils.doGet(mUrl_md5);
                        if (md5_online != null) {
                            // Success needs the fetched MD5 text only to contain the local digest,
                            // so whitespace or a file name around it still matches; each failure
                            // returns a message string that onPostExecute passes on.
                            if (md5_online.indexOf(md5_lo) >= 0) return null;
                            else return "ERR: md5不匹配，需要重新下载";
                        } else return "ERR: 无法获取远程md5，需要重新下载";
                    } else return "ERR: 下载不成功，无法计算md5，请检查";
                } else return null;

            } catch (Exception e) {
                //下载出错
                Toast.makeText(context, "阅读器下载出错，请稍后再试", Toast.LENGTH_LONG).show();
                // The Toast above runs on this worker thread, which is why doInBackground prepares
                // a Looper first; the exception text becomes the result.
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
        }

        //即将运行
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

        //完成后的停止指令
        @Override
        protected void onPostExecute(String result) {
            mProgressDialog.dismiss();
            if (mHandler != null) {
                Message msg1 = new Message();
                msg1.what = mMSG_what_downloadnotify;
                msg1.obj = result;
                // A null result means success, so the message object becomes the local path;
                // otherwise it is the error string.
                if (result == null) msg1.obj = mLocalPath;
                mHandler.sendMessage(msg1);
            }
        }
    }
}
