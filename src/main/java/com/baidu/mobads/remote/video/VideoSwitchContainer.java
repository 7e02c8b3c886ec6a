/*
 * Container for the VIEW_SWITCH ad style. When playback completes or the video wrapper is hidden,
 * it swaps the video for an end frame. The end frame is a grey strip at the bottom holding the ad
 * picture (a GifView for GIF ads, an ImageView otherwise) and a replay button, with a logo above
 * it. Clicking the strip or the button calls relayVideo, which hides the overlay and restarts the
 * video. installComponents must run before the overlay is shown, because it adds the strip and
 * creates the logo.
 */
package com.baidu.mobads.remote.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.RemoteInvoker;

class VideoSwitchContainer extends VideoContainer {
	
	protected ImageView logo;
	protected ImageView replayButton;
	protected RelativeLayout container;
	private boolean replayShown = false;
	/**
	 * GIF end frames are keyed by ad id, so a repeated ad reuses and restarts its view instead of
	 * adding another.
	 */
	private Map<String, GifView> gifViews = new HashMap<String, GifView>();
	
	public VideoSwitchContainer(VideoFloatView host) {
		super(host);
		adStyle = VideoFloatView.AdType.VIEW_SWITCH;
		
		Context ctx = host.getContext();
		container = new RelativeLayout(ctx);
		container.setBackgroundColor(Color.rgb(191, 191, 191));
		
		container.setOnClickListener(new SwitchClickListener(this));
		
		replayButton = new ImageView(ctx);
		Bitmap bitSourceImage = RemoteInvoker.loadBitmap(VideoContainer.getResourceUrl("__videosdk_replay_btn"), false);
		BitmapDrawable bgDrawable = new BitmapDrawable(bitSourceImage);
		// An alpha of 175 out of 255 makes the replay button partly transparent over the picture.
		bgDrawable.setAlpha(175);
		replayButton.setBackgroundDrawable(bgDrawable);
		
		replayButton.setOnClickListener(new ReplayClickListener(this));
	}

	/**
	 * The strip and logo are always shown opposite to the video wrapper; logo is created by
	 * addLogo, so installComponents must have run first.
	 */
	private void showOverlay(boolean on) {
		if(on) {
			container.setVisibility(View.VISIBLE);
			logo.setVisibility(View.VISIBLE);
			videoWrapper.setVisibility(View.GONE);
		} else {
			container.setVisibility(View.GONE);
			logo.setVisibility(View.GONE);
			videoWrapper.setVisibility(View.VISIBLE);
		}
	}
	
	private void showEndFrame() {
		// replayShown is never reset here, so the end frame is built at most once per container.
		if(ad == null || replayShown) return;
		replayShown = true;
		for(Map.Entry<String, GifView> e : gifViews.entrySet()) {
			e.getValue().setVisibility(View.GONE);
			e.getValue().stop();
		}
		BitmapDrawable contentDrawableBack;
		if(ad.isGif()) {	
			AdLogger.log("test", "come into get gif view");
			GifView contentImageViewBack = null;
			if(!gifViews.containsKey(ad.getId())) {
				contentImageViewBack = new GifView(getContext(), new GifFinishListener(this));
				String gifLocation = ad.getPicturePath();
				// Keeps only the part after the last '/', so a path ending in "/ads/a.gif" gives
				// "a.gif", which is what openLocalFile receives.
				String gifName = gifLocation.substring(gifLocation.lastIndexOf('/') + 1);
				contentImageViewBack.setGifSource(RemoteInvoker.openLocalFile(false, getContext(), gifName));
				container.addView(contentImageViewBack);
				gifViews.put(ad.getId(), contentImageViewBack);
			}else{
				contentImageViewBack = gifViews.get(ad.getId());
				contentImageViewBack.setVisibility(View.VISIBLE);
				contentImageViewBack.restart();
			}

			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			p.setMargins(1, 1, 1, 1);
			contentImageViewBack.setLayoutParams(p);
			ViewGroup.LayoutParams lp = container.getLayoutParams();
			// The 1-pixel margin on each side is why 2 is taken off the strip size: with
			// host.width 640 the strip is 640x96, and the GIF is drawn at 638x94.
			contentImageViewBack.setDisplaySize(lp.width - 2,
					lp.height - 2);
		}else{
			contentDrawableBack = new BitmapDrawable(ad.getPicturePath());
			ImageView contentImageViewBack = new ImageView(getContext());
			contentImageViewBack.setBackgroundDrawable(contentDrawableBack);
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			p.setMargins(1, 1, 1, 1);
			container.addView(contentImageViewBack, p);
		}
		// The picture is added after the button, so the button is raised back on top.
		replayButton.bringToFront();
	}
	
	@Override
	public void installComponents() {
		// The button is a square 10% of the host width, so 64x64 for a width of 640, placed 10
		// pixels from the right edge.
		int btnRate = (int)(host.width * 0.1f);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(btnRate, btnRate);
		p.rightMargin = 10;
		p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		p.addRule(RelativeLayout.CENTER_VERTICAL);
		container.addView(replayButton, p);
		container.setVisibility(View.GONE);
		p = new RelativeLayout.LayoutParams(host.width, (int)(host.width * 0.15f));
		p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		p.addRule(RelativeLayout.CENTER_HORIZONTAL);
		addView(container, p);
		// addLogo anchors the logo above the strip and left-aligned to it through this same id.
		container.setId(64457);
		
		addLogo();
		super.installComponents();
	}
	
	@Override
	public void playComplete(boolean needLog) {
		AdLogger.log("VideoSwitchContainer.playComplete");
		super.playComplete(needLog);
		showOverlay(true);
		showEndFrame();
		// The time count is hidden only when needLog is true.
		if(needLog) {
			setTimeCountViewVisible(false);
		}
	}
	
	@Override
	protected void relayVideo() {
		showOverlay(false);
		super.relayVideo();
		// topLayer is raised again so it stays above the restarted video.
		topLayer.bringToFront();
	}
	
	@Override
	public void hideVideoWrapper() {
		super.hideVideoWrapper();
		showOverlay(true);
		showEndFrame();
		setTimeCountViewVisible(false);
	}

	public void addLogo() {
		logo = new ImageView(getContext());
		String logoString = "";
		int logoWidth;
		int logoHeight;
		// Hosts 320 wide or wider use the large logo scaled by host.width/640, so a 200x40 bitmap
		// at width 480 becomes 150x30. Narrower hosts use the small logo at its own size.
		if(host.width >=320) {
			logoString = "__videosdk_tuiguang_logo";
		} else {
			logoString = "__videosdk_tuiguang_logo_l";
		}
		Bitmap bitSourceimage = RemoteInvoker.loadBitmap(VideoContainer.getResourceUrl(logoString), false);
		logoWidth = bitSourceimage.getWidth();
		logoHeight = bitSourceimage.getHeight();
		if(logoString.equals("__videosdk_tuiguang_logo")) {
			logoWidth = host.width*bitSourceimage.getWidth()/640;
			logoHeight = host.width*bitSourceimage.getHeight()/640;
		}
		BitmapDrawable logoDrawable = new BitmapDrawable(bitSourceimage);
		logoDrawable.setAlpha(255);
		logo.setBackgroundDrawable(logoDrawable);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(logoWidth, logoHeight);
		p.addRule(RelativeLayout.ABOVE, 64457);
		p.addRule(RelativeLayout.ALIGN_LEFT, 64457);
		addView(logo, p);
		logo.setVisibility(View.GONE);
	}

}
