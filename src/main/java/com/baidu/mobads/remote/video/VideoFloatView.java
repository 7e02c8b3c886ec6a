/*
 * Shows one video ad inside a RelativeLayout, using a container chosen by a numeric ad type after
 * the size is checked. The container's life follows the view's visibility: VISIBLE shows it, while
 * GONE hides it, sends its log and releases it. Releasing clears params, so hasParams turns false
 * and later visibility or colour calls do nothing. Video events reach the AdView through a
 * VideoActionAdapter, and setMuted keeps the volume from before muting in preferences so it can be
 * restored.
 */
package com.baidu.mobads.remote.video;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.view.View;
import android.widget.RelativeLayout;

import com.baidu.mobads.remote.AdView;
import com.baidu.mobads.remote.util.AdLogger;

import java.util.Locale;

public class VideoFloatView extends RelativeLayout {

	enum AdType {
		INTERSTITIAL(2), PAUSE(3), VIEW_SWITCH(4);

		private int code;

		AdType(int code) {
			this.code = code;
		}

		public static AdType[] getAll() {
			return AdType.values().clone();
		}

		public int getCode() {
			return code;
		}

		@Override
		public String toString() {
			// Gives the lower-case constant name, for example "view_switch".
			return super.toString().toLowerCase(Locale.ENGLISH);
		}

	}

	private VideoContainer videoView;
	private AdType adType;
	private VideoAdInfo params = null;
	protected int width = 0;
	protected int backgroundColor;

	private VideoActionListener listener = new VideoActionAdapter(this);
	AdView adView;

	public AdView getAdView() {
		return this.adView;
	}

	protected VideoActionListener getListener() {
		return listener;
	}

	public VideoFloatView(Context context,int adtype,VideoAdInfo params, int width, int height, AdView view)
			throws Exception {
		// The default background is ARGB 0x7F000000, black at about half opacity.
		this(context,adtype, params, width, height, 0x7F000000,view);
	}

	public VideoFloatView(Context context, int adtype,VideoAdInfo params, int width, int height,
			int background, AdView view) throws Exception {
		super(context);
		AdLogger.debug("VideoFloatView.VideoFloatView");
		adView = view;
		
		// Maps the numeric code to a type: 2 is interstitial, 3 is pause and 4 is view switch. Any
		// other code is refused: the view is released and the constructor throws.
		for (AdType type : AdType.getAll()) {
			if ( type.getCode() == adtype ) {
				adType = type;
				break;
			}
		}
		if ( adType == null ) {
			AdLogger.debug("VideoFloatView mVideoAdType is null");
			releaseView();
			throw new Exception("ad type is unknown");
		}
		
		this.params = params;
		// The minimum is 120 by 90; the height is only checked and is not stored.
		if (params == null
				|| width < 120
				|| height < 90) {
			AdLogger.warn("baidu videoAd width/height is not enough: minWidth=120;minHeight=90");
			releaseView();
			throw new Exception("width/height is not enough");
		}

		AdLogger.debug("VideoFloatView.VideoFloatView: color value is:", this.backgroundColor);
		this.backgroundColor = background;
		this.width = width;

		AdLogger.debug("VideoFloatView.initContainer");

		switch (adType) {
		case VIEW_SWITCH:
			videoView = new VideoSwitchContainer(this);
			break;
		case INTERSTITIAL:
			videoView = new InterstitialFloatView(this);
			break;
		case PAUSE:
			videoView = new PausePanel(this);
			break;
		}

		videoView.installComponents();

		AdLogger.debug("VideoFloatView.showVideoAds");
		videoView.setVideoAd(params);
		// A new view is already VISIBLE, so the override below normally returns here without
		// notifying the container.
		setVisibility(VISIBLE);
	}

	private void releaseView() {
		AdLogger.debug("VideoFloatView.releaseView");
		// params is cleared first so that hasParams is false for the rest of this view's life.
		params = null;
		if ( videoView != null ) {
			videoView.releaseContainer();
			videoView = null;
		}
		removeAllViews();
	}

	// 控制视屏静音/非静音
	public void setMuted(boolean mute) {
		AudioManager am = (AudioManager) getContext().getSystemService(
				Context.AUDIO_SERVICE);
		SharedPreferences prefs = getContext().getSharedPreferences(
				"__BaiduVideoSdk_VideoAds__", Context.MODE_PRIVATE);
		int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		AdLogger.debug("test", "Current Volume:" + currentVolume);
		if (mute) {
			if (currentVolume > 0) {
				prefs.edit().putInt("volumeBeforeMuted", currentVolume).commit();
			}
			am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		} else {
			if (currentVolume == 0) {
				int v = prefs.getInt("volumeBeforeMuted", -1);
				if (v > 0) {
					am.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0);
				}
			}
		}
	}
	
	protected boolean hasParams() {
		return this.params != null;
	}

	/**
	 * 0 until the first layout that changes the bounds.
	 */
	private int lastRight = 0;
	
	@Override
	protected void onDetachedFromWindow() {
		AdLogger.debug("VideoFloatView.onDetachedFromWindow");
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// The first changed layout only records the right edge; any later change, such as 1080
		// becoming 1920 on rotation, hides the view and so releases the ad.
		if (changed) {
			if ( this.lastRight != 0 ) {
				// 用户自己控制旋转屏幕
				AdLogger.debug("test", "VideoFloatView:onLayout---用户自己控制旋转屏幕");
				this.setVisibility(View.GONE);
			}
			this.lastRight = right;
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		AdLogger.debug("VideoFloatView.onWindowVisibilityChanged",
				String.format("visibility: %s dim(%d, %d)", visibility, getWidth(), getHeight()));

		// VISIBLE shows the container, and GONE hides it and sends its log; INVISIBLE changes
		// nothing.
		if (hasParams() && videoView != null) {
			if (visibility == View.VISIBLE) {
				videoView.changeToVisible();
			} else if (visibility == View.GONE) {
				videoView.hideVideoWrapper();
				videoView.sendLog(false);
			}
		}
	}

	/**
	 * 设置背景透明色
	 */
	@Override
	public void setBackgroundColor(int color) {
		if (hasParams() && videoView != null) {
			videoView.setBackgroundColor(color);
		}
	}

	@Override
	public void setBackgroundDrawable(Drawable drawable) {
		// do nothing
	}

	@Override
	public void setBackgroundResource(int resid) {
		// do nothing
	}

	@Override
	public void setVisibility(int visibility) {
		AdLogger.debug("VideoFloatView.setVisibility");
		// Setting the value the view already has is ignored, so the container is not notified
		// twice.
		if (getVisibility() != visibility) {
			super.setVisibility(visibility);

			if (hasParams()) {
				// The container is told directly, and hidden and logged before releaseView
				// discards it; reversing this order would leave no container to hide or log.
				onWindowVisibilityChanged(visibility);
				if (visibility == View.GONE) {
					releaseView();
				}
			}
		}
	}

	/**
	 * Video event callbacks, implemented by VideoActionAdapter, which passes them to the AdView
	 * listener.
	 */
	interface VideoActionListener {
		void onStart();

		void onError();

		void onReady();

		void onClose();

		void onClickAd();

		void onReplay();

		void onVideoComplete();
	}
}
