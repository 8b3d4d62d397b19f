/*
 * Button listener that closes its dialog and asks again for install-package permission; a grant
 * posts nReturnmsg with oMsgobj to the activity's handler, while a refusal only shows err, since 0
 * is passed as the failure message.
 */
package com.briderel.web;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

class Activity_WebView_RetryInstallPermissionListener implements View.OnClickListener {
    final Activity_WebView activity;
    final AlertDialog dialog;
    final int nReturnmsg;
    final Object oMsgobj;
    final String err;

    Activity_WebView_RetryInstallPermissionListener(Activity_WebView activity, AlertDialog d, int nReturnmsg, Object oMsgobj, String err) {
        this.activity = activity;
        this.dialog = d;
        this.nReturnmsg = nReturnmsg;
        this.oMsgobj = oMsgobj;
        this.err = err;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        activity.getPermissions_installpackage_returnmsg(nReturnmsg, oMsgobj, 0, null, err);
    }
}
