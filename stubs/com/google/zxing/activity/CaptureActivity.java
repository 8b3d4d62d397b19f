/*
 * Stand-in for the camera QR scanner screen (com.google.zxing.activity.CaptureActivity), a device
 * that this machine lacks. It shows that the scanner would be here; Back cancels it. A scanner
 * answers with the String extra "qr_scan_result".
 */
package com.google.zxing.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("QR scanner (no camera here)");
        setContentView(text);
        setResult(RESULT_CANCELED);
    }
}
