package com.baidu.mobads.remote.video;

import android.view.View;

/**
 * Pause-type panel; the host view is hidden whenever playback completes or is paused.
 */
class PausePanel extends VideoPanel {
	
	public PausePanel(VideoFloatView host) {
		super(host);
		adType = VideoFloatView.AdType.PAUSE;
	}
	
	@Override
	public void playComplete(boolean successFully) {
		super.playComplete(successFully);
		host.setVisibility(View.GONE);
	}

	@Override
	public void pause() {
		super.pause();
		host.setVisibility(View.GONE);
	}	
}
