/*
 * Exercises the video ad code end to end under Robolectric. VideoService and its VideoPool cache
 * ad files from a local server into the files directory. VideoAdLauncher shows a full-screen trial
 * video over the activity's decor view, and VideoFloatView embeds interstitial, pause and switch
 * ads at a given size. Each test gets a fresh TestHost with an activity, an AdView and a server
 * holding a four-byte video and a picture. Player callbacks are fired by hand through the
 * ShadowVideoView listeners, and the stats requests the code sends are read back from the server
 * to check the logged counters.
 */
package com.baidu.mobads.remote.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.VideoView;

import com.baidu.mobads.remote.AdView;
import com.baidu.mobads.remote.TestHost;
import com.baidu.mobads.remote.util.RemoteInvoker;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
	private TestHost host;
	private Activity activity;
	private AdView adView;

	@Before
	public void setUp() throws Exception {
		host = new TestHost();
		activity = host.activity();
		adView = host.addAdView(activity, 0);
		host.server.put("/v.mp4", new byte[] { 1, 2, 3, 4 });
		host.server.put("/p.png", RemoteInvoker.loadResource("__videosdk_littlelogo"));
		// Registers 100000 blocks, all free and available, for the data directory, so space checks
		// during caching see ample room. The eviction test later shrinks this to 100 to force
		// removal.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
	}

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * Builds the ad JSON with id v1, the given type, and video and picture URLs on the local
	 * server. The more text is spliced in before the closing brace, so it must start with a comma.
	 */
	private String json(String type, String more) {
		return "{\"id\":\"v1\",\"type\":\"" + type + "\",\"vurl\":\"" + host.server.url("/v.mp4") + "\",\"w_picurl\":\""
				+ host.server.url("/p.png") + "\"" + more + "}";
	}

	private VideoAdInfo ad(String more) throws Exception {
		return new VideoAdInfo(host.app, json("video", more));
	}

	private static ShadowVideoView player(VideoView view) {
		return shadowOf(view);
	}

	/**
	 * Waits through TestHost for the stats request built from the given key and URL-decodes it.
	 * Callers cut the result at its first brace to read the JSON counters it carries.
	 */
	private String videoLog(String path) throws Exception {
		return URLDecoder.decode(host.awaitRequest("/stats?&" + path + "="), "UTF-8");
	}

	@Test
	public void theServiceCachesTheAdFilesAndAnswersWhenTheyAreReady() throws Exception {
		// INSTANCE is shared across tests, so its appContext is reset through reflection. This
		// keeps a context left by an earlier test from leaking into this one.
		Field context = VideoService.class.getDeclaredField("appContext");
		context.setAccessible(true);
		Field instance = VideoService.class.getDeclaredField("INSTANCE");
		instance.setAccessible(true);
		context.set(instance.get(null), null);
		VideoService service = VideoService.getInstance(activity);
		String json = json("video", "");
		assertFalse(service.isVideoReady(json));
		assertNull(service.getVideoAd(json));
		service.setVideoAd(json);
		// Caching runs in the background, so the test polls until the service reports the ad ready
		// before reading it back.
		TestHost.waitFor(() -> service.isVideoReady(json));
		VideoAdInfo ad = service.getVideoAd(json);
		assertEquals("v1", ad.getId());
		// The cached video must sit directly in the files directory under an __sdk_ name, and its
		// length must match the four served bytes.
		File video = new File(ad.getVideoPath());
		assertEquals(host.app.getFilesDir(), video.getParentFile());
		assertTrue(video.getName().startsWith("__sdk_"));
		assertEquals(4, video.length());
		assertTrue(new File(ad.getPicturePath()).exists());
		assertFalse(ad.isGif());
	}

	@Test
	public void aCachedVideoIsReadyOnlyWhenWhole() throws Exception {
		// With a 3000000-byte body, dropAfter 155648 and a hold latch, the server sends the first
		// 155648 bytes and then stalls until the latch is released.
		host.server.put("/v.mp4", new byte[3000000]);
		host.server.dropAfter = 155648;
		host.server.hold = new CountDownLatch(1);
		String json = json("text", "");
		String name = RemoteInvoker.getFileName(host.server.url("/v.mp4"));
		VideoService.VideoPool pool = new VideoService.VideoPool(host.app);
		try {
			pool.update(json);
			// Waits until exactly one file starting with the cache name exists and holds the
			// 155648 bytes sent so far. While the file is partial, the resource must not count as
			// valid.
			TestHost.waitFor(() -> {
				File[] files = host.app.getFilesDir().listFiles((dir, file) -> file.startsWith(name));
				return files.length == 1 && files[0].length() == 155648;
			});
			assertFalse(pool.isValidResource(json));
		} finally {
			// Releasing the latch in finally lets the server send the remaining 2844352 bytes. The
			// file then reaches its full 3000000 bytes and the resource becomes valid.
			host.server.hold.countDown();
		}
		TestHost.waitFor(() -> pool.isValidResource(json));
		assertEquals(3000000, new File(host.app.getFilesDir(), name).length());
	}

	@Test
	public void aVideoAdNeedsItsPictureAndOtherTypesOnlyTheVideo() throws Exception {
		VideoService.VideoPool pool = new VideoService.VideoPool(host.app);
		// Only the video is downloaded, under the name the cache derives from its URL; no picture
		// is fetched.
		RemoteInvoker.download(false, host.app, new java.net.URL(host.server.url("/v.mp4")),
				RemoteInvoker.getFileName(host.server.url("/v.mp4")));
		// A video-type ad also needs its picture cached, so it is not valid yet. A text-type ad
		// needs only the video. Input that is not JSON must count as invalid rather than throw.
		assertFalse(pool.isValidResource(json("video", "")));
		assertTrue(pool.isValidResource(json("text", "")));
		assertFalse(pool.isValidResource("not json"));
	}

	@Test
	public void theOldestSdkFilesAreEvictedPastTheSizeLimit() throws Exception {
		// The three __sdk_ files total 7000000 bytes, with modification times 1000, 2000 and 3000.
		// The file named other is the largest but lacks the prefix, so eviction must never touch
		// it.
		File old = cacheFile("__sdk_old", 3000000, 1000);
		File mid = cacheFile("__sdk_mid", 3000000, 2000);
		File recent = cacheFile("__sdk_new", 1000000, 3000);
		File other = cacheFile("other", 5000000, 0);
		// With ample free space, only the oldest __sdk_ file is dropped, leaving 4000000 bytes of
		// __sdk_ files. Once free space is cut to 100 blocks, the rest of the __sdk_ files go too,
		// while other stays.
		new VideoService.VideoPool(host.app).validateResources();
		assertFalse(old.exists());
		assertTrue(mid.exists() && recent.exists() && other.exists());
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 100, 100);
		new VideoService.VideoPool(host.app).validateResources();
		assertFalse(mid.exists() || recent.exists());
		assertTrue(other.exists());
	}

	/**
	 * Writes a zero-filled file of the given size and backdates its modification time, which the
	 * eviction order depends on.
	 */
	private File cacheFile(String name, int size, long modified) throws Exception {
		File file = new File(host.app.getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
		file.setLastModified(modified);
		return file;
	}

	/**
	 * Runs at xhdpi density. The launcher adds its overlay as the decor view's last child, sets
	 * the fullscreen flag and reports onVideoStart.
	 */
	@Test
	@Config(qualifiers = "xhdpi")
	public void theTrialVideoPlaysCountsDownAndCloses() throws Exception {
		new VideoAdLauncher(activity, ad(""), adView);
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		AdVideoView overlay = (AdVideoView) decor.getChildAt(decor.getChildCount() - 1);
		assertTrue(host.events.contains("onVideoStart null"));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		VideoContainer2 container = (VideoContainer2) overlay.getChildAt(0);
		// The 15000 ms duration is set before onPrepared fires, so the countdown text starts at
		// 15.
		player(container.videoView).setDuration(15000);
		player(container.videoView).getOnPreparedListener().onPrepared(null);
		assertEquals(ShadowVideoView.START, player(container.videoView).getCurrentVideoState());
		assertEquals(container.textSize, (int) container.timeCountView.getTextSize());
		TestHost.waitFor(() -> container.timeCountView.getText().toString().contains("15"));
		assertNull(container.closeButtonLayout);
		// The close button exists only after closeDelaySeconds pass on the main looper, so it
		// stays null until the clock is advanced.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(VideoContainer2.closeDelaySeconds));
		assertNotNull(container.closeButtonLayout.getParent());

		// Closing removes the overlay, clears the fullscreen flag, reports onVideoFinish, and logs
		// close 1 with complete 0 under the lp stats key.
		container.closeButtonLayout.performClick();
		assertNull(overlay.getParent());
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertTrue(host.events.contains("onVideoFinish null"));
		JSONObject log = new JSONObject(videoLog("lp").substring(videoLog("lp").indexOf('{')));
		assertEquals(1, log.getInt("close"));
		assertEquals(0, log.getInt("complete"));
	}

	@Test
	public void aTrialVideoLoadedAgainPlaysTheNewAd() throws Exception {
		new VideoAdLauncher(activity, ad(""), adView);
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		AdVideoView overlay = (AdVideoView) decor.getChildAt(decor.getChildCount() - 1);
		VideoContainer2 first = (VideoContainer2) overlay.getChildAt(0);
		// Loading a second ad into the same overlay replaces the first container and releases its
		// video view. The overlay keeps a single child, which carries the new click URL.
		overlay.loadVideo(ad(",\"curl\":\"http://127.0.0.1/lp\""));
		assertEquals(1, overlay.getChildCount());
		assertNull(first.videoView);
		assertEquals("http://127.0.0.1/lp", ((VideoContainer2) overlay.getChildAt(0)).videoAd.getClickUrl());
	}

	@Test
	public void aTrialVideoClickOpensTheLandingPageOrDials() throws Exception {
		new VideoAdLauncher(activity, ad(",\"curl\":\"http://127.0.0.1/lp\""), adView);
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		VideoContainer2 container = (VideoContainer2) ((ViewGroup) decor.getChildAt(decor.getChildCount() - 1)).getChildAt(0);
		player(container.videoView).getOnPreparedListener().onPrepared(null);
		// The tracker counts both clicks, giving 2. The first started activity carries the landing
		// URL as extra curl, and the video wrapper is hidden.
		container.clickVideo(false);
		container.clickVideo(false);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://127.0.0.1/lp", intent.getStringExtra("curl"));
		assertEquals(2, container.clickTracker.clickCount);
		assertEquals(View.GONE, container.videoWrapper.getVisibility());

		// A container built directly, with an ad that has a phone number, dials instead of opening
		// a page. Its tracker records the call with a click duration of 0.
		VideoContainer2 dialer = new VideoContainer2(new AdVideoView(activity, adView));
		dialer.setVideoAd(ad(",\"phone\":\"10086\""));
		dialer.clickVideo(false);
		assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(dialer.clickTracker.phoneCalled);
		assertEquals(0, dialer.clickTracker.clickDuration);
	}

	@Test
	public void theTrialVolumeButtonMutesAndRestores() throws Exception {
		new VideoAdLauncher(activity, ad(""), adView);
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		VideoContainer2 container = (VideoContainer2) ((ViewGroup) decor.getChildAt(decor.getChildCount() - 1)).getChildAt(0);
		AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
		// Volume 5 is set before preparing. volumeButtonEnabled is static and is switched on only
		// while onPrepared runs, so the button gets built; the finally block resets it.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		VideoContainer2.volumeButtonEnabled = true;
		try {
			player(container.videoView).getOnPreparedListener().onPrepared(null);
		} finally {
			VideoContainer2.volumeButtonEnabled = false;
		}
		container.volumeButtonLayout.performClick();
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// The first click mutes the stream to 0. Marking the parent container as muted makes the
		// next click restore the earlier 5.
		container.parentContainer.setMuted(true);
		container.volumeButtonLayout.performClick();
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void aSizeUnder120By90IsRefused() throws Exception {
		try {
			// 160 by 80 is refused because the height is under 90, even though the width exceeds
			// 120. The constructor throws with the checked message.
			new VideoFloatView(activity, 2, ad(""), 160, 80, adView);
			fail("a small view was made");
		} catch (Exception e) {
			assertEquals("width/height is not enough", e.getMessage());
		}
	}

	/**
	 * Makes a 640 by 360 float view of the given type, sets an 8000 ms duration and fires
	 * onPrepared. The tests below use types 2, 3 and 4 for interstitial, pause and switch ads.
	 */
	private VideoContainer startFloat(int type, String more) throws Exception {
		VideoFloatView view = new VideoFloatView(activity, type, ad(more), 640, 360, adView);
		VideoContainer container = (VideoContainer) view.getChildAt(0);
		player(container.videoView).setDuration(8000);
		player(container.videoView).getOnPreparedListener().onPrepared(null);
		assertTrue(host.events.contains("onVideoStart null"));
		return container;
	}

	@Test
	public void anInterstitialCountsDownAndLogsItsCompletion() throws Exception {
		VideoContainer container = startFloat(2, ",\"word\":\"car\"");
		TestHost.waitFor(() -> container.countdownView.getText().toString().contains("08"));
		assertNotNull(container.volumeButton);
		AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// topLayer acts as the volume toggle here. After the host is marked muted, a click
		// restores volume 5.
		container.topLayer.performClick();
		container.host.setMuted(true);
		container.topLayer.performClick();
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		VideoView video = container.videoView;
		// Completion hides the host view, reports onVideoFinish and logs complete 1 under the
		// video stats key.
		player(video).getOnCompletionListener().onCompletion(new MediaPlayer());
		assertEquals(View.GONE, container.host.getVisibility());
		assertTrue(host.events.contains("onVideoFinish null"));
		JSONObject log = new JSONObject(videoLog("video").substring(videoLog("video").indexOf('{')));
		assertEquals(1, log.getInt("complete"));
		assertEquals(VideoFloatView.AdType.INTERSTITIAL.ordinal(), container.adStyle.ordinal());
	}

	@Test
	public void anInterstitialSearchOpensTheSearchPage() throws Exception {
		VideoContainer container = startFloat(2, ",\"word\":\"car\"");
		// The search bar is the video wrapper's last child. Clicking it opens a URL carrying the
		// ad's word and counts one sk click. relayVideo must keep that same bar rather than add
		// another.
		ViewGroup searchBar = (ViewGroup) container.videoWrapper.getChildAt(container.videoWrapper.getChildCount() - 1);
		searchBar.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertTrue(intent.getStringExtra("curl").contains("word=car"));
		assertEquals(1, container.clickLog.sk);
		container.relayVideo();
		assertSame(searchBar, container.videoWrapper.getChildAt(container.videoWrapper.getChildCount() - 1));
	}

	@Test
	public void anInterstitialWithoutWordSearchesForTheDefaultOne() throws Exception {
		VideoContainer container = startFloat(2, "");
		((ViewGroup) container.videoWrapper.getChildAt(container.videoWrapper.getChildCount() - 1)).performClick();
		String curl = shadowOf(activity).getNextStartedActivity().getStringExtra("curl");
		// Without a word, the URL ends with the default word, URL-encoded as UTF-8 with its
		// trailing spaces.
		assertTrue(curl, curl.endsWith("word=" + URLEncoder.encode("可口可乐    ", "UTF-8")));
	}

	@Test
	public void aPauseAdThatDialsLogsTheCall() throws Exception {
		VideoContainer container = startFloat(3, ",\"phone\":\"10086\"");
		// The phone number makes the click dial, and the call is logged as phone 1 under the video
		// key.
		container.clickVideo(false);
		assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals(1, new JSONObject(videoLog("video").substring(videoLog("video").indexOf('{'))).getInt("phone"));
	}

	@Test
	public void aPauseAdHidesWhenItErrs() throws Exception {
		VideoContainer container = startFloat(3, "");
		// A player error reports onVideoError, hides the host and logs error 1.
		player(container.videoView).getOnErrorListener().onError(null, 1, 0);
		assertTrue(host.events.contains("onVideoError null"));
		assertEquals(View.GONE, container.host.getVisibility());
		assertEquals(1, new JSONObject(videoLog("video").substring(videoLog("video").indexOf('{'))).getInt("error"));
	}

	@Test
	public void aSwitchAdShowsItsEndFrameAndPlaysAgain() throws Exception {
		VideoContainer container = startFloat(4, "");
		VideoSwitchContainer panel = (VideoSwitchContainer) container;
		// On completion the switch ad shows its end-frame panel with two children and hides the
		// video. Replay reports onVideoClickReplay, hides the panel and returns to PREPARING until
		// onPrepared moves it to PLAYING.
		player(container.videoView).getOnCompletionListener().onCompletion(new MediaPlayer());
		assertEquals(View.VISIBLE, panel.container.getVisibility());
		assertEquals(View.GONE, container.videoWrapper.getVisibility());
		assertEquals(2, panel.container.getChildCount());
		panel.replayButton.performClick();
		assertTrue(host.events.contains("onVideoClickReplay null"));
		assertEquals(View.GONE, panel.container.getVisibility());
		assertEquals(VideoContainer.PlayState.PREPARING, container.getState());
		player(container.videoView).getOnPreparedListener().onPrepared(null);
		assertEquals(VideoContainer.PlayState.PLAYING, container.getState());
	}

	@Test
	public void aTouchOnTheVideoIsAClick() throws Exception {
		VideoContainer container = startFloat(3, ",\"curl\":\"http://127.0.0.1/lp\"");
		// A single ACTION_DOWN at (1, 1) on the video view counts as an ad click. It fires
		// onVideoClickAd and opens the landing URL.
		container.videoView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 1, 1, 0));
		assertTrue(host.events.contains("onVideoClickAd null"));
		assertEquals("http://127.0.0.1/lp", shadowOf(activity).getNextStartedActivity().getStringExtra("curl"));
	}
}
