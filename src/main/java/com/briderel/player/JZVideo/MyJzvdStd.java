/*
 * JzvdStd whose back button, inside an ActivityPlayer, goes through that activity's onBackPressed,
 * so playback is released and the activity closes; in any other context it keeps the library's own
 * behavior.
 */
package com.briderel.player.JZVideo;

import android.content.Context;
import android.util.AttributeSet;

import cn.jzvd.JzvdStd;

/**
 * 页面里嵌入的播放器（system/play 带 width/height/top/left 时），也是 ActivityPlayer 的全屏播放器。
 */
public class MyJzvdStd extends JzvdStd {

    public MyJzvdStd(Context context) {
        super(context);
    }

    public MyJzvdStd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void clickBack() {
        if (getContext() instanceof ActivityPlayer) {
            ((ActivityPlayer) getContext()).onBackPressed();
        } else {
            super.clickBack();
        }
    }
}
