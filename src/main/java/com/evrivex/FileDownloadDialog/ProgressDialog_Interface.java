/*
 * Download-dialog callbacks: one gets the error text, the other signals success; both receive the
 * caller's para.
 */
package com.evrivex.FileDownloadDialog;

import android.content.Context;

public interface ProgressDialog_Interface {
    public void onProgressDialogDownloadError(Context context, String strURL, String strLocalPath, String strError,Object para);
    public void OnProgressDialogDownloadSuccess(Context context, String strURL, String strLocalPath, Object para);
}
