package com.baidu.mobads.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.baidu.mobads.remote.util.RemoteInvoker;
import com.baidu.mobads.remote.util.SdkInfo;
import com.baidu.mobads.stub.AdServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private final Handler.Callback callback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			events.add(msg.getData().getString("event") + " " + (msg.obj instanceof AdView ? "adView" : msg.obj));
			return true;
		}
	};
	private AdServer server;
	private Application app;
	private Activity activity;
	private RelativeLayout parent;

	@Before
	public void setUp() throws Exception {
		server = new AdServer();
		System.setProperty("mobads.adpage", server.url(AdServer.AD_PAGE));
		AdView.statsUrl = server.url("/stats?");
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(app, RemoteInvoker.getProxyActivityName()));
		AdView.setAppSid("app1");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		parent = new RelativeLayout(activity);
		activity.setContentView(parent);
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("mobads.adpage");
	}

	private AdView addAdView(int adSize) {
		AdView adView = new AdView(activity, null, false, adSize, "ad7");
		adView.setListener(callback);
		parent.addView(adView);
		return adView;
	}

	private void await(String event) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (events) {
				for (String e : events) {
					if (e.startsWith(event)) {
						return;
					}
				}
			}
			Thread.sleep(10);
		}
		fail("no " + event + " in " + events);
	}

	private void awaitRequest(String prefix) throws InterruptedException {
		for (int i = 0; i < 500 && !hasRequest(prefix); i++) {
			Thread.sleep(10);
		}
		assertTrue(server.requests.toString(), hasRequest(prefix));
	}

	private boolean hasRequest(String prefix) {
		synchronized (server.requests) {
			for (String r : server.requests) {
				if (r.startsWith(prefix)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void loadsShowsAndClicksTheAd() throws Exception {
		AdView adView = addAdView(0);
		await("onAdShow");
		assertEquals("onAdReady adView", events.get(0));
		String page = server.url(AdServer.AD_PAGE) + "?appsid=app1&adid=ad7&size=0";
		assertEquals("onAdShow " + page, events.get(1));
		assertEquals(View.VISIBLE, adView.getVisibility());
		assertTrue(adView.getAdContainer().isActive());
		awaitRequest("/stats");

		AdContentView content = adView.getAdContainer().getContentHolder().getContentView();
		ShadowWebView web = shadowOf(content);
		assertTrue(web.getLastLoadDataWithBaseURL().data.contains("/landing?appsid=app1&adid=ad7&size=0"));
		String landing = server.url("/landing?adid=ad7");
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(content, landing));
		assertTrue(events.contains("onAdClick " + landing));

		Intent proxy = shadowOf(activity).getNextStartedActivity();
		assertEquals(RemoteInvoker.getProxyActivityName(), proxy.getComponent().getClassName());
		Robolectric.buildActivity(com.baidu.mobads.AppActivity.class, proxy).create();
		Intent remote = shadowOf(app).getNextStartedActivity();
		assertEquals(AppActivity.class.getName(), remote.getComponent().getClassName());
		AppActivity lp = Robolectric.buildActivity(AppActivity.class, remote).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) lp.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(landing, shadowOf((android.webkit.WebView) root.getChildAt(1)).getLastLoadedUrl());
	}

	@Test
	public void aFailedFetchReportsTheFailure() throws Exception {
		System.setProperty("mobads.adpage", server.url("/missing"));
		AdView adView = addAdView(0);
		await("onAdFailed");
		assertEquals("onAdFailed java.io.IOException: HTTP 404", events.get(0));
		assertFalse(adView.getAdContainer().isReady());
	}

	@Test
	public void withoutTheProxyActivityTheBrowserOpens() throws Exception {
		shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, RemoteInvoker.getProxyActivityName()));
		AdView adView = addAdView(0);
		await("onAdShow");
		adView.getAdContainer().onAdClick("http://127.0.0.1/x");
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://127.0.0.1/x", intent.getDataString());
	}

	@Test
	public void oneRegisteredViewPerActivity() {
		AdView adView = addAdView(0);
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
		shadowOf(app).denyPermissions("android.permission.ACCESS_NETWORK_STATE");
		try {
			new AdView(activity, null, false, 0);
			fail("registered without permission");
		} catch (SecurityException e) {
			assertTrue(e.getMessage().contains("ACCESS_NETWORK_STATE"));
		}
	}

	@Test
	public void aHideStopsTheContentAndTheSharedDialog() throws Exception {
		AdView adView = addAdView(0);
		await("onAdShow");
		Dialog dialog = new Dialog(activity);
		dialog.show();
		RemoteInvoker.dialog = dialog;
		adView.setVisibility(View.INVISIBLE);
		assertFalse(dialog.isShowing());
		assertFalse(adView.getAdContainer().isActive());
		assertTrue(shadowOf(adView.getAdContainer().getContentHolder().getContentView()).wasOnPauseCalled());
		RemoteInvoker.dialog = null;
	}

	@Test
	public void spamChecksRefuseAShow() throws Exception {
		AdView adView = addAdView(0);
		await("onAdShow");
		assertEquals("false", adView.checkSpam());
		adView.setVisibility(View.INVISIBLE);
		parent.setVisibility(View.INVISIBLE);
		adView.setVisibility(View.VISIBLE);
		assertEquals(SdkInfo.SPAM_PARENT_INVISIBLE, adView.checkSpam());
		// the view stays shown while its parent is invisible
		adView.setVisibility(View.INVISIBLE);
		assertEquals(View.VISIBLE, adView.getVisibility());
		adView.setStopped(true);
		assertEquals(SdkInfo.SPAM_STOPPED, adView.checkSpam());
		adView.onWindowVisibilityChanged(View.GONE);
		adView.setVisibility(View.VISIBLE);
		assertEquals(View.GONE, adView.getVisibility());
	}

	@Test
	public void aBannerKeepsItsSmallestSize() {
		AdView adView = addAdView(0);
		float density = app.getResources().getDisplayMetrics().density;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(10, 10);
		adView.setLayoutParams(params);
		assertEquals((int) (200 * density), params.width);
		assertEquals((int) (30 * density), params.height);
		int side = Math.min(AdManager.getWindowWidth(app), AdManager.getWindowHeight(app));
		params = new RelativeLayout.LayoutParams(-1, -2);
		adView.setLayoutParams(params);
		assertEquals(side, params.width);
		assertEquals((int) (side * 0.15f), params.height);
	}

	@Test
	public void anInterstitialPreloadsUntilItIsPresented() throws Exception {
		AdView adView = addAdView(6);
		await("onInterstitialPreloadEnd");
		assertEquals("onAdReady adView", events.get(0));
		assertFalse(adView.getAdContainer().isActive());
		adView.prepareForInterstitial(true);
		assertTrue(events.contains("onInterstitialAdPresent null"));
		assertTrue(adView.getAdContainer().isActive());
	}

	@Test
	public void aNewAdOverAShownOneIsASwitch() throws Exception {
		AdView adView = addAdView(0);
		await("onAdShow");
		adView.prepareForInterstitial(false);
		await("onAdSwitch");
	}

	@Test
	public void videoLogsGoToTheStatsUrl() throws Exception {
		AdView adView = addAdView(0);
		adView.onVideoPlayEnd("{\"show\":1}");
		adView.onLPFinish("{\"click\":1}");
		awaitRequest("/stats");
		for (int i = 0; i < 500 && server.requests.size() < 3; i++) {
			Thread.sleep(10);
		}
		assertEquals(3, server.requests.size());
	}
}
