package com.briderel.view.callback;

/**
 * AlertView 的选项点击：o 是 AlertView，position 是选项序号（取消为 -1）。
 */
public interface OnItemClickListener {
    void onItemClick(Object o, int position);
}
