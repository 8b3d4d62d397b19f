/*
 * Button listener that closes its dialog and then shows err as a long toast on the given activity;
 * it does nothing else.
 */
package com.briderel.web;

import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

class Activity_WebView_ShowErrorToastListener implements View.OnClickListener {

    final Activity_WebView activity;
    final AlertDialog dialog;
    final String err;

    Activity_WebView_ShowErrorToastListener(Activity_WebView activity, AlertDialog d, String err) {
        this.activity = activity;
        this.dialog = d;
        this.err = err;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        Toast.makeText(activity, err, Toast.LENGTH_LONG).show();
    }
}
