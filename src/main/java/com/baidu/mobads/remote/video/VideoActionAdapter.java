/*
 * Forwards video events from a VideoFloatView to its AdView's listener, but only while the owner
 * has an AdView with an ad container. Any exception in a callback is logged and not passed on to
 * the video code.
 */
package com.baidu.mobads.remote.video;

import com.baidu.mobads.remote.util.AdLogger;

class VideoActionAdapter implements VideoFloatView.VideoActionListener {

	final VideoFloatView owner;

	VideoActionAdapter(VideoFloatView owner) {
		this.owner = owner;
	}

	@Override
	public void onStart() {
		try {
			if (owner.adView != null && owner.adView.getAdContainer() != null) {
				owner.adView.getListener().onVideoStart();
			}
		} catch (Exception e) {
			AdLogger.debug(e);
		}
	}

	@Override
	public void onError() {
		try {
			if (owner.adView != null && owner.adView.getAdContainer() != null) {
				owner.adView.getListener().onVideoError();
			}
		} catch (Exception e) {
			AdLogger.debug(e);
		}
	}

	/**
	 * Readiness is not forwarded to the AdView listener.
	 */
	@Override
	public void onReady() {
	}

	@Override
	public void onClose() {
		try {
			if (owner.adView != null && owner.adView.getAdContainer() != null) {
				owner.adView.getListener().onVideoClickClose();
			}
		} catch (Exception e) {
			AdLogger.debug(e);
		}
	}

	@Override
	public void onClickAd() {
		try {
			if (owner.adView != null && owner.adView.getAdContainer() != null) {
				owner.adView.getListener().onVideoClickAd();
			}
		} catch (Exception e) {
			AdLogger.debug(e);
		}
	}

	@Override
	public void onReplay() {
		try {
			if (owner.adView != null && owner.adView.getAdContainer() != null) {
				owner.adView.getListener().onVideoClickReplay();
			}
		} catch (Exception e) {
			AdLogger.debug(e);
		}
	}

	@Override
	public void onVideoComplete() {
		try {
			if (owner.adView != null && owner.adView.getAdContainer() != null) {
				owner.adView.getListener().onVideoFinish();
			}
		} catch (Exception e) {
			AdLogger.debug(e);
		}
	}
}
