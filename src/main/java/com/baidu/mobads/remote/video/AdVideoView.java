/*
 * Full-screen ad view that loadVideo attaches to the hosting Activity's decor view. For a non-null
 * ad it builds a fresh VideoContainer2 on this view, adds the view to the decor view, switches the
 * window to fullscreen and sends onVideoStart to the AdView listener. A null ad, or
 * setVisibility(GONE) while an ad is set, runs releaseView instead. releaseView detaches the view,
 * releases the container, restores the window flag and reports onVideoFinish. videoAd, container
 * and wasFullscreen are shared by these paths, and a non-null videoAd gates the visibility and
 * colour handling. The context must be an Activity, because every window access casts it.
 */
package com.baidu.mobads.remote.video;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.baidu.mobads.remote.AdView;
import com.baidu.mobads.remote.util.AdLogger;

class AdVideoView extends RelativeLayout {
	private AdView adView;
	
	
	protected AdVideoView(Context context, AdView adView) {
		super(context);
		// Calls the superclass directly because the override below sends colours to the container
		// and ignores them while no ad is set.
		super.setBackgroundColor(VideoContainer2.backgroundColor);
		AdLogger.log("VideoAdView.VideoAdView");
		this.adView = adView;
	}

	/**
	 * Null means no ad is loaded; hasVideoAd reads it to decide whether visibility changes,
	 * colours and showVideoAds act at all.
	 */
	private VideoAdInfo videoAd = null;
	private VideoContainer2 container;
	// True until showVideoAds sets the flag, so a view never shown clears none.
	private boolean wasFullscreen = true;
	
	private void initContainer() {
		AdLogger.log("VideoAdView.initContainer");
		// The container is built on this view and must exist before showVideoAds, which passes it
		// the ad.
		container = new VideoContainer2(this);
		container.installComponents();
	}

	/**
	 * Does nothing without an ad; when this view is already a child of the decor view, only hands
	 * the ad to the container.
	 */
	private void showVideoAds() {
		AdLogger.log("VideoAdView.showVideoAds");
		if (hasVideoAd()) { 
			ViewGroup totalView = (ViewGroup) ((Activity) getContext())
					.getWindow().getDecorView();
			AdLogger.log("VideoAdView.showVideoAds:totalView.getChildCount() is:",
					totalView.getChildCount());
			// Scans the decor view's direct children so the view is not added a second time, since
			// a view that already has a parent cannot be added again.
			for (int i = 0; i < totalView.getChildCount(); i++) {
				if (totalView.getChildAt(i) == this) {
					AdLogger.warn("VideoAdView.showVideoAds: add video view again, not add");
					container.setVideoAd(videoAd);
					return;
				}
			}
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			totalView.addView(this, lp);
			if (videoAd != null) {
				container.setVideoAd(videoAd);
			}

			this.setVisibility(View.VISIBLE);
			// Records whether the window was already fullscreen, so releaseView clears the flag
			// only when this view set it.
			if ((((Activity) this.getContext()).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != WindowManager.LayoutParams.FLAG_FULLSCREEN) {
				wasFullscreen = false;
				((Activity) this.getContext()).getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				wasFullscreen = true;
			}
			// Taking focus lets key events reach dispatchKeyEvent below.
			this.requestFocus();
			this.setOnClickListener(clickListener);
		}
		
	}

	private void releaseView() {
		AdLogger.log("VideoAdView.releaseView");
		((ViewGroup) ((Activity) this.getContext()).getWindow()
				.getDecorView()).removeView(this);
		// Clearing the ad first makes hasVideoAd false, so later visibility changes no longer
		// reach the released container or call releaseView again.
		videoAd = null;
		if (container != null) {
			container.releaseContainer();
			container = null;
		}
		this.removeAllViews();
		if(!wasFullscreen) {
			((Activity) this.getContext()).getWindow()
					.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		if(adView!=null && adView.getAdContainer() != null){
			adView.getListener().onVideoFinish();
		}
	}
	
	public AdView getAdView() {
		return adView;
	}

	protected void loadVideo(VideoAdInfo videoAd) {
		AdLogger.log("VideoAdView.loadPositionAndSize");
		// Stored before branching because showVideoAds and hasVideoAd read the field.
		this.videoAd = videoAd;
		if (this.videoAd == null) {
			AdLogger.log("VideoAdView.loadPositionAndSize: videoAd=null");
			releaseView();
		}else{
			// An earlier container is released and removed from this view before a fresh one
			// replaces it.
			if (container != null) {
				container.releaseContainer();
				removeView(container);
			}
			initContainer();
			showVideoAds();	
			if(adView!=null && adView.getAdContainer() != null){
				adView.getListener().onVideoStart();
			}
		}
	}
	
	/**
	 * Muting saves the music volume to preferences, unless it is already 0, and sets it to 0.
	 * Unmuting restores it only while the volume is still 0 and the saved value is positive.
	 */
	public void setMuted(boolean m) {
		 AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);  
		  
		  SharedPreferences prefs = this.getContext().getSharedPreferences("__BaiduVideoSdk_VideoAds__", Context.MODE_PRIVATE);
		  
	        // 返当前的音乐音量  
	        int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);  
	        AdLogger.log("test","Current Volume:"+ streamVolume);
	        // Example: at volume 7, muting saves 7 and sets 0, and unmuting at 0 restores 7; if
	        // the volume was raised to 3 in the meantime, unmuting leaves it at 3. The default -1
	        // means nothing was saved.
	        if(m){
	        	if(streamVolume>0) {
	        		prefs.edit().putInt("volumeBeforeMuted", streamVolume).commit();
	        	}
	        	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
	        }else{
	        	if(streamVolume==0){
	        		int vol = prefs.getInt("volumeBeforeMuted", -1);
	        		if(vol>0) {
	        			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
	        		}
	        	}
	        }
        
	}

	protected boolean hasVideoAd() {
		return videoAd != null;
	}

	OnClickListener clickListener = new VideoAdClickListener(this);

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		AdLogger.log("VideoAdView.dispatchKeyEvent");

		// deal with key-event
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// Only key-down events are filtered; the matching key-up always reaches super.
			int keyCode = event.getKeyCode();
			// Swallows menu, search and back when the matching VideoContainer2 flag is false;
			// other keys pass through.
			if ((KeyEvent.KEYCODE_MENU == keyCode && !VideoContainer2.pauseOnTouchFlag)
					|| (KeyEvent.KEYCODE_SEARCH == keyCode && !VideoContainer2.muteFlag)
					|| (KeyEvent.KEYCODE_BACK == keyCode && !VideoContainer2.fullScreenFlag)) {
				AdLogger.log("VideoAdView.dispatchKeyEvent: in(back,search,menu),don't act");
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDetachedFromWindow() {
		AdLogger.log("VideoAdView.onDetachedFromWindow");
		super.onDetachedFromWindow();
	}

	/*
	 * called when change visibility
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		AdLogger.log("VideoAdView.onWindowVisibilityChanged",
				String.format("visibility: %s dim(%d, %d)", visibility,
						getWidth(), getHeight()));
		// VISIBLE resumes the container, while GONE hides it and sends its log; INVISIBLE, or a
		// call with no ad or no container, does nothing.
		if (hasVideoAd()) {
			if (container != null) {
				if (visibility == View.VISIBLE) {
					container.changeToVisible();
				} else if (visibility == View.GONE) {
					container.hideVideoWrapper();
					container.sendLog();
				}
			}
		}
	}

	@Override
	public void setBackgroundColor(int color) {
		if (hasVideoAd()) {
			if (container != null) {
				container.setBackgroundColor(color);
			}
		}
	}

	@Override
	public void setVisibility(int visibility) {
		AdLogger.log("VideoAdView.setVisibility:" + visibility);
		// Setting the current value again is ignored, so a repeated GONE cannot release twice.
		// With an ad set, the change is forwarded as a window visibility change, and GONE then
		// releases the view.
		if (getVisibility() != visibility) {
			AdLogger.log("VideoAdView.setVisibility--start change visibility");
			super.setVisibility(visibility);
			if (hasVideoAd()) {
				onWindowVisibilityChanged(visibility);
				if (visibility == View.GONE) {
					releaseView();
				}
			}
		}
	}
}
