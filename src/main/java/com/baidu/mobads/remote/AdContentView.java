package com.baidu.mobads.remote;

import android.content.Context;

import com.baidu.mobads.remote.util.AdWebView;

/**
 * The web view that shows an ad page. AdView stops it through these calls when it is hidden.
 */
public class AdContentView extends AdWebView {

	public AdContentView(Context context) {
		super(context, true, false);
	}

	public void stopAnimation() {
		clearAnimation();
	}

	public void pauseVideo() {
		// This pauses the whole web view, not only its media. AdContainer.onShown resumes it.
		onPause();
	}

	public void closeBrowser() {
		stopLoading();
	}

	public void dismissDialogs() {
		cancelLongPress();
	}

	public void stopAudio() {
		setSoundEffectsEnabled(false);
	}

	public void cancelCountdown() {
		cancelPendingInputEvents();
	}

	public void hideToolbar() {
		clearFocus();
	}

	public void clearTouchState() {
		setPressed(false);
	}

	public void releaseResources() {
		// false keeps files on disk and clears only the in-memory cache.
		clearCache(false);
	}
}
