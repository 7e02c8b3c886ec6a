/*
 * Interstitial video container that, after playback completes, hides its host VideoFloatView,
 * whose setVisibility(GONE) then hides, logs and releases the ad.
 */
package com.baidu.mobads.remote.video;

import android.view.View;

class InterstitialFloatView extends VideoContainer {

	public InterstitialFloatView(VideoFloatView host) {
		super(host);
		adStyle = VideoFloatView.AdType.INTERSTITIAL;
	}

	@Override
	public void playComplete(boolean notifyResponse) {
		super.playComplete(notifyResponse);
		host.setVisibility(View.GONE);
	}
}
