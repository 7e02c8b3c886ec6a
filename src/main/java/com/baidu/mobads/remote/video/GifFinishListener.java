package com.baidu.mobads.remote.video;

/**
 * The finish callback does nothing, so the end frame stays as it is.
 */
class GifFinishListener implements GifCallback {
	final VideoSwitchContainer container;

	GifFinishListener(VideoSwitchContainer container) {
		this.container = container;
	}
	
	@Override
	public void onFinish() {
		// nothing to do when the GIF finishes
	}
	
	
}
