/*
 * Bridges VideoView events to VideoContainer2: prepared starts playback only while PREPARING,
 * completion and error hide the player, and every touch counts as a user click.
 */
package com.baidu.mobads.remote.video;

import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mobads.remote.util.AdLogger;

class VideoPlayListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, View.OnTouchListener {

    private VideoContainer2 container;

    public void setVideoContainer(VideoContainer2 container) {
        this.container = container;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A null player comes from changeToVisible, so completion is not marked in the log.
        container.playComplete(mp != null);
    }

    public boolean onError(MediaPlayer player, int what, int extra) {
        container.onPlayError();
        AdLogger.debug("VideoPlayListener:onError:what=", what, " and extra is:", extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true;
    }

    public void onPrepared(MediaPlayer mp) {
        if (container.getPlayState().equals(VideoContainer2.PlayState.PREPARING)) {
            AdLogger.debug("test", "Come into onPrepared");
            container.startPlay();
        }
    }

    public boolean onTouch(View v, MotionEvent event) {
        container.clickVideo(false);
        // Returning false leaves the event unconsumed for the view's own handling.
        return false;
    }
}
