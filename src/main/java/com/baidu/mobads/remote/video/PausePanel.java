/*
 * A VideoContainer for the PAUSE ad type that hides its host VideoFloatView once playback
 * completes or the video wrapper is hidden.
 */
package com.baidu.mobads.remote.video;

import android.view.View;

class PausePanel extends VideoContainer {
	
	public PausePanel(VideoFloatView host) {
		super(host);
		adStyle = VideoFloatView.AdType.PAUSE;
	}
	
	@Override
	public void playComplete(boolean successFully) {
		super.playComplete(successFully);
		host.setVisibility(View.GONE);
	}

	@Override
	public void hideVideoWrapper() {
		super.hideVideoWrapper();
		host.setVisibility(View.GONE);
	}	
}
