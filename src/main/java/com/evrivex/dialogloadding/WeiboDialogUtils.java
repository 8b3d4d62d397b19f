/*
 * Builds a plain loading dialog in code, a spinner beside one line of text, and shows it at once.
 * The caller keeps the returned dialog so it can dismiss it.
 */
package com.evrivex.dialogloadding;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载中对话框：转圈与一行文字。
 */
public class WeiboDialogUtils
{
	public static Dialog createLoadingDialog(Context context, String msg, boolean cancelable)
	{
		LinearLayout layout = new LinearLayout(context);
		layout.setPadding(48, 48, 48, 48);
		layout.addView(new ProgressBar(context));
		TextView text = new TextView(context);
		text.setText(msg);
		layout.addView(text);
		Dialog dialog = new Dialog(context);
		dialog.setContentView(layout);
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}
}
