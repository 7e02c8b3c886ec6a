/*
 * Does the same as the replay button: a click on the switch strip notifies the host listener of a
 * replay and then restarts the video.
 */
package com.baidu.mobads.remote.video;

import android.view.View;

class SwitchClickListener implements View.OnClickListener {
	final VideoSwitchContainer container;
	
	SwitchClickListener(VideoSwitchContainer container) {
		this.container = container;
	}

	/*
	 * the contentOnClickListener
	 */
	@Override
	public void onClick(View v) {
		container.host.getListener().onReplay();
		container.relayVideo();		
	}

}
