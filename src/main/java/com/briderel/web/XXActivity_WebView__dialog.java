package com.briderel.web;

/**
 * 旧的对话框（Activity_WebView.dlg，已不再使用）。
 */
public class XXActivity_WebView__dialog {
}
