/*
 * Wraps an AlertDialog.Builder. The destructive and other labels form one item list whose tapped
 * index goes to the listener, and an optional cancel button reports CANCELPOSITION. The builder is
 * complete after the constructor; show builds the dialog and keeps it, so dismiss can close it.
 */
package com.briderel.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.briderel.view.callback.OnItemClickListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 选择框：ActionSheet 为一列选项，Alert 为对话框；点击回调 OnItemClickListener。
 */
public class AlertView {

    public enum Style {
        ActionSheet, Alert
    }

    /**
     * Item positions start at 0, so -1 cannot be confused with an item.
     */
    public static final int CANCELPOSITION = -1;

    private final AlertDialog.Builder builder;
    private AlertDialog dialog;

    public AlertView(String title, String msg, String cancel, String[] destructive, String[] others,
                     Context context, Style style, final OnItemClickListener onItemClickListener) {
        final List<String> items = new ArrayList<>();
        // Destructive labels come first: with destructive {"Delete"} and others {"Copy","Share"},
        // "Copy" is position 1.
        if (destructive != null) items.addAll(Arrays.asList(destructive));
        if (others != null) items.addAll(Arrays.asList(others));
        builder = new AlertDialog.Builder(context).setTitle(title);
        // msg is used only in Alert style; otherwise the two styles build the same dialog.
        if (style == Style.Alert && msg != null) builder.setMessage(msg);
        builder.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (onItemClickListener != null) onItemClickListener.onItemClick(AlertView.this, which);
            }
        });
        if (cancel != null) {
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (onItemClickListener != null) onItemClickListener.onItemClick(AlertView.this, CANCELPOSITION);
                }
            });
        }
    }

    public void show() {
        dialog = builder.show();
    }

    public void dismiss() {
        // Before show there is no dialog, so this does nothing.
        if (dialog != null) dialog.dismiss();
    }
}
