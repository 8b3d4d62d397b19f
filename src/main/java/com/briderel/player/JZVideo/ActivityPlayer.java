/*
 * Full-screen player activity that plays the intent's "url" with its "title" in a MyJzvdStd. It
 * shows "url_thumb" as the poster when that extra is non-empty, and starts playback only when
 * "autoplay" is exactly "1". sActivity points at the most recently created instance, and only that
 * instance clears it. Leaving through back or pause releases all Jzvd players.
 */
package com.briderel.player.JZVideo;

import android.app.Activity;
import android.os.Bundle;

import com.bumptech.glide.Glide;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

/**
 * 全屏播放 intent 中的 url（system/play 不带位置参数时）；sActivity 是正在播放的界面。
 */
public class ActivityPlayer extends Activity {

    public static ActivityPlayer sActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
        JzvdStd player = new MyJzvdStd(this);
        setContentView(player);
        player.setUp(getIntent().getStringExtra("url"), getIntent().getStringExtra("title"), Jzvd.SCREEN_FULLSCREEN);
        String thumb = getIntent().getStringExtra("url_thumb");
        if (thumb != null && thumb.length() > 0) {
            Glide.with(this).load(thumb).into(player.posterImageView);
        }
        if ("1".equals(getIntent().getStringExtra("autoplay"))) {
            player.startVideo();
        }
    }

    @Override
    public void onBackPressed() {
        Jzvd.releaseAllVideos();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing also releases playback, so the video does not keep playing behind other screens.
        Jzvd.releaseAllVideos();
    }

    @Override
    protected void onDestroy() {
        // The check stops an older instance, destroyed after a newer one was created, from
        // clearing the newer one's reference.
        if (sActivity == this) {
            sActivity = null;
        }
        super.onDestroy();
    }
}
