/*
 * Robolectric tests of AdView against a stub ad server owned by TestHost. Each test adds a view to
 * a fresh activity, waits for a listener event or a server request, and then checks the recorded
 * events, the view state and the intents that were started. host.events holds the callbacks as
 * "name argument" strings in order, so an equality check pins both their order and their count.
 * tearDown closes the host after every test.
 */
package com.baidu.mobads.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.baidu.mobads.remote.util.RemoteInvoker;
import com.baidu.mobads.remote.util.SdkInfo;
import com.baidu.mobads.stub.AdServer;

import java.net.URLDecoder;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {
	private TestHost host;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		host = new TestHost();
		activity = host.activity();
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void loadsShowsAndClicksTheAd() throws Exception {
		AdView adView = host.addAdView(activity, 0);
		host.awaitEvent("onAdShow");
		String page = host.server.url(AdServer.AD_PAGE) + "?appsid=app1&adid=ad7&size=0";
		assertEquals("[onAdReady adView, onAdShow " + page + "]", host.events.toString());
		assertEquals(View.VISIBLE, adView.getVisibility());
		host.awaitRequest("/stats?");

		AdContentView content = adView.getAdContainer().getContentHolder().getContentView();
		ShadowWebView web = shadowOf(content);
		assertTrue(web.getLastLoadDataWithBaseURL().data.contains("/landing?appsid=app1&adid=ad7&size=0"));
		String landing = host.server.url("/landing?adid=ad7");
		// A click on the landing url is handled by the view itself rather than loaded, and it is
		// reported as onAdClick.
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(content, landing));
		assertTrue(host.events.contains("onAdClick " + landing));

		// The click starts the host's proxy activity. Building that activity with the intent
		// starts the remote AppActivity, whose second child is the web view loading the landing
		// url.
		Intent proxy = shadowOf(activity).getNextStartedActivity();
		assertEquals(RemoteInvoker.getProxyActivityName(), proxy.getComponent().getClassName());
		Robolectric.buildActivity(com.baidu.mobads.AppActivity.class, proxy).create();
		Intent remote = shadowOf(host.app).getNextStartedActivity();
		assertEquals(AppActivity.class.getName(), remote.getComponent().getClassName());
		AppActivity lp = Robolectric.buildActivity(AppActivity.class, remote).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) lp.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(landing, shadowOf((WebView) root.getChildAt(1)).getLastLoadedUrl());
	}

	@Test
	public void theLandingPageShowsItsWaitTextUntilLoadedAndMayHaveNoCloseButton() {
		// With close set to false and a refreshDesc, the root holds only the wait text and the web
		// view. The text hides when the page finishes loading.
		Intent intent = new Intent(host.app, AppActivity.class).putExtra("curl", "http://127.0.0.1/lp")
				.putExtra("close", false).putExtra("refreshDesc", "wait");
		AppActivity lp = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) lp.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, root.getChildCount());
		View desc = root.getChildAt(0);
		assertEquals(View.VISIBLE, desc.getVisibility());
		WebView web = (WebView) root.getChildAt(1);
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1/lp");
		assertEquals(View.GONE, desc.getVisibility());
	}

	@Test
	public void aFailedFetchReportsTheFailure() throws Exception {
		// The system property points the ad page at a missing path, so the fetch fails with the
		// stub's 404 and the container never becomes ready.
		System.setProperty("mobads.adpage", host.server.url("/missing"));
		AdView adView = host.addAdView(activity, 0);
		host.awaitEvent("onAdFailed");
		assertEquals("[onAdFailed java.io.IOException: HTTP 404]", host.events.toString());
		assertFalse(adView.getAdContainer().isReady());
	}

	@Test
	public void withoutTheProxyActivityTheBrowserOpens() throws Exception {
		// Without a resolvable proxy activity, a click falls back to a plain ACTION_VIEW intent
		// for the url.
		shadowOf(host.app.getPackageManager()).removeActivity(new ComponentName(host.app, RemoteInvoker.getProxyActivityName()));
		AdView adView = host.addAdView(activity, 0);
		adView.getAdContainer().onAdClick("http://127.0.0.1/x");
		Intent intent = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://127.0.0.1/x", intent.getDataString());
	}

	@Test
	public void oneRegisteredViewPerActivity() {
		AdView adView = host.addAdView(activity, 0);
		assertSame(adView, AdView.getInstance(activity));
		try {
			new AdView(activity, null, false, 0);
			fail("a second view was registered");
		} catch (SecurityException expected) {
		}
		AdView.removeInstance(activity, adView);
		assertNull(AdView.getInstance(activity));
		assertNull(adView.getParent());
	}

	@Test
	public void registeringNeedsThePermissions() {
		// Registration checks the permissions, and the exception message names the one that is
		// missing.
		shadowOf(host.app).denyPermissions("android.permission.ACCESS_NETWORK_STATE");
		try {
			new AdView(activity, null, false, 0);
			fail("registered without permission");
		} catch (SecurityException e) {
			assertTrue(e.getMessage().contains("ACCESS_NETWORK_STATE"));
		}
	}

	@Test
	public void aHideStopsTheContentAndTheSharedDialog() throws Exception {
		AdView adView = host.addAdView(activity, 0);
		host.awaitEvent("onAdShow");
		Dialog dialog = new Dialog(activity);
		dialog.show();
		RemoteInvoker.dialog = dialog;
		adView.setVisibility(View.INVISIBLE);
		// The shared static is cleared right after the hide so that later tests do not see this
		// dialog.
		RemoteInvoker.dialog = null;
		assertFalse(dialog.isShowing());
		assertFalse(adView.getAdContainer().isActive());
		assertTrue(shadowOf(adView.getAdContainer().getContentHolder().getContentView()).wasOnPauseCalled());
	}

	@Test
	public void spamChecksRefuseAShow() throws Exception {
		AdView adView = host.addAdView(activity, 0);
		host.awaitEvent("onAdShow");
		assertEquals("false", adView.checkSpam());
		adView.setVisibility(View.INVISIBLE);
		((View) adView.getParent()).setVisibility(View.INVISIBLE);
		adView.setVisibility(View.VISIBLE);
		assertEquals(SdkInfo.SPAM_PARENT_INVISIBLE, adView.checkSpam());
		// the view stays shown while its parent is invisible
		adView.setVisibility(View.INVISIBLE);
		assertEquals(View.VISIBLE, adView.getVisibility());
		// a window the system hid is shown once more, then refused
		adView.onWindowVisibilityChanged(View.GONE);
		adView.setVisibility(View.VISIBLE);
		assertEquals(SdkInfo.SPAM_GONE, adView.checkSpam());
		adView.setVisibility(View.INVISIBLE);
		adView.setStopped(true);
		assertEquals(SdkInfo.SPAM_STOPPED, adView.checkSpam());
		adView.setVisibility(View.VISIBLE);
		// Once the view is stopped, a request to show it is refused and the view stays INVISIBLE.
		assertEquals(View.INVISIBLE, adView.getVisibility());
	}

	@Test
	public void aBannerKeepsItsSmallestSize() {
		AdView adView = host.addAdView(activity, 0);
		float density = host.app.getResources().getDisplayMetrics().density;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(10, 10);
		adView.setLayoutParams(params);
		assertEquals((int) (200 * density), params.width);
		assertEquals((int) (30 * density), params.height);
		int side = Math.min(AdManager.getWindowWidth(host.app), AdManager.getWindowHeight(host.app));
		params = new RelativeLayout.LayoutParams(-1, -2);
		adView.setLayoutParams(params);
		assertEquals(side, params.width);
		assertEquals((int) (side * 0.15f), params.height);
	}

	@Test
	public void anInterstitialPreloadsUntilItIsPresented() throws Exception {
		// Size 6 is an interstitial that only preloads. Sending the window to the background and
		// back shows nothing, and prepareForInterstitial(true) is what adds the show and present
		// events.
		AdView adView = host.addAdView(activity, 6);
		host.awaitEvent("onInterstitialPreloadEnd");
		// the app sent to the background and back shows no preloading ad
		adView.onWindowVisibilityChanged(View.GONE);
		adView.onWindowVisibilityChanged(View.VISIBLE);
		assertEquals("[onAdReady adView, onInterstitialPreloadEnd null]", host.events.toString());
		assertFalse(adView.getAdContainer().isActive());
		adView.prepareForInterstitial(true);
		String page = host.server.url(AdServer.AD_PAGE) + "?appsid=app1&adid=ad7&size=6";
		assertEquals("[onAdReady adView, onInterstitialPreloadEnd null, onAdShow " + page
				+ ", onInterstitialAdPresent null]", host.events.toString());
		assertTrue(adView.getAdContainer().isActive());
	}

	@Test
	public void anInterstitialPresentedWhileItsPageIsOnItsWayShowsWhenItArrives() throws Exception {
		// The stub holds its answer on the latch, so the interstitial is presented while its page
		// is still on the way. The finally block releases the latch even if the test fails, so the
		// server is never left waiting.
		host.server.dropAfter = 0;
		host.server.hold = new CountDownLatch(1);
		try {
			AdView adView = host.addAdView(activity, 6);
			host.awaitRequest(AdServer.AD_PAGE);
			adView.prepareForInterstitial(true);
		} finally {
			host.server.hold.countDown();
		}
		host.awaitEvent("onInterstitialAdPresent");
		String page = host.server.url(AdServer.AD_PAGE) + "?appsid=app1&adid=ad7&size=6";
		assertEquals("[onAdReady adView, onAdShow " + page + ", onInterstitialAdPresent null]", host.events.toString());
		// Presenting early does not fetch the page again; exactly one ad page request is made.
		assertEquals(1, host.server.requests.stream().filter(r -> r.startsWith(AdServer.AD_PAGE)).count());
	}

	@Test
	public void aViewNotOnScreenCountsNoShowUntilItIsAttached() throws Exception {
		// A view made with an ad id but not attached reports ready only. It stays inactive until
		// it is added and its window becomes visible.
		AdView adView = new AdView(activity, null, false, 0, "ad7");
		adView.setListener(host);
		host.awaitEvent("onAdReady");
		assertEquals("[onAdReady adView]", host.events.toString());
		assertFalse(adView.getAdContainer().isActive());
		((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).addView(adView);
		// Robolectric's window stays GONE: the system shows it
		adView.dispatchWindowVisibilityChanged(View.VISIBLE);
		host.awaitEvent("onAdShow");
		assertTrue(adView.getAdContainer().isActive());
	}

	@Test
	public void anActionValueOfNoSingleConstantIsALandingPage() {
		// The value 32 maps to PHONE, while 3 matches no single constant and falls back to LP.
		assertEquals(Act.PHONE, Act.parse(32));
		assertEquals(Act.LP, Act.parse(3));
	}

	@Test
	public void aNewAdOverAShownOneIsASwitch() throws Exception {
		// Preparing a new ad while one is already shown reports onAdSwitch.
		AdView adView = host.addAdView(activity, 0);
		host.awaitEvent("onAdShow");
		adView.prepareForInterstitial(false);
		host.awaitEvent("onAdSwitch");
	}

	@Test
	public void videoLogsGoToTheStatsUrl() throws Exception {
		// Video and landing-page logs go out as stats requests with their json url-encoded at the
		// end under video= and lp=, so each request is decoded before it is compared.
		AdView adView = host.addAdView(activity, 0);
		adView.onVideoPlayEnd("{\"show\":1}");
		adView.onLPFinish("{\"click\":1}");
		assertTrue(URLDecoder.decode(host.awaitRequest("/stats?&video="), "UTF-8").endsWith("{\"show\":1}"));
		assertTrue(URLDecoder.decode(host.awaitRequest("/stats?&lp="), "UTF-8").endsWith("{\"click\":1}"));
	}
}
