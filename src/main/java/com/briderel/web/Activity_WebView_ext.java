/*
 * Holds the owning Activity_WebView passed in at construction.
 */
package com.briderel.web;

public class Activity_WebView_ext
{
    Activity_WebView activity_WebView;
    public Activity_WebView_ext(Activity_WebView context)
    {
        this.activity_WebView = context;
    }

}
