/*
 * Click handler that AdVideoView installs on itself; a click only writes a log line and changes no
 * state.
 */
package com.baidu.mobads.remote.video;

import android.view.View;

import com.baidu.mobads.remote.util.AdLogger;

class VideoAdClickListener implements View.OnClickListener {
	final AdVideoView videoView;
	VideoAdClickListener(AdVideoView videoView) {
		this.videoView = videoView;
	}
	
	@Override
	public void onClick(View v) {
		AdLogger.log("VideoAdView.onClick");
	}
}
