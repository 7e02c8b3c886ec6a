/*
 * On a click, tells the host's listener about a replay and then restarts the video through the
 * container's relayVideo.
 */
package com.baidu.mobads.remote.video;

import android.view.View;

class ReplayClickListener implements View.OnClickListener {
	
	final VideoSwitchContainer container;
	
	ReplayClickListener(VideoSwitchContainer container) {
		this.container = container;
	}

	@Override
	public void onClick(View v) {
		container.host.getListener().onReplay();
		container.relayVideo();		
	}

}
