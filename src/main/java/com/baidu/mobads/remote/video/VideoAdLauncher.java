/*
 * Creating a launcher builds an AdVideoView and loads the ad at once; a null ad goes straight to
 * release.
 */
package com.baidu.mobads.remote.video;

import android.content.Context;

import com.baidu.mobads.remote.AdView;

/**
 * 试播视频发起方
 * 控制整个试播视频的播放过程
 */
public final class VideoAdLauncher {
	private AdVideoView videoView;
	public VideoAdLauncher(Context ctx, VideoAdInfo ad, AdView view) {
		videoView = new AdVideoView(ctx, view);
		videoView.loadVideo(ad);
	}
}
