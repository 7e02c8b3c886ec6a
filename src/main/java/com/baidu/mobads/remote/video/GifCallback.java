package com.baidu.mobads.remote.video;

/**
 * Told when a GifView has played its GIF to the end.
 */
interface GifCallback {
	/**
	 * Called from onDraw on the UI thread, once for each play started by restart or setGifSource.
	 */
	void onFinish();
}
