/*
 * One object serves as the MediaPlayer completion, error and prepared listener and as a touch
 * listener. Each callback forwards to the VideoContainer given to setPlayer and to its host's
 * listener. setPlayer must run before any callback, because every handler uses player.
 */
package com.baidu.mobads.remote.video;

import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mobads.remote.util.AdLogger;

class VideoPlayerListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, View.OnTouchListener {
	private VideoContainer player;
	private boolean released = false;
	

	public VideoFloatView getPanel() {
		return player.host;
	}
	
	public void setPlayer(VideoContainer p) {
		player = p;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		player.playComplete(mp != null);
		getPanel().getListener().onVideoComplete();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		player.onError();
		AdLogger.log("VideoPlayListener:onError:what=", what, " and extra is:", extra);
		getPanel().getListener().onError();
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Playback starts only while the state is still PREPARING, so a prepare that arrives after
		// another state change is ignored.
		if (player.getState().equals(VideoContainer.PlayState.PREPARING)) {
			getPanel().getListener().onStart();
			AdLogger.log("test", "Come into onPrepared");
			player.startPlay();
		}
	}
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		getPanel().getListener().onClickAd();
		player.clickVideo(false);
		return false;
	}
	
	
	
}
