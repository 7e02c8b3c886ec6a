/*
 * Drives TurnplateIcon and TurnplateDialog against the local server that TestHost runs, which
 * serves the icon image, landing pages and the log and fee requests these tests wait for. An
 * update JSON fills the icon's ad list and icon files. showIcons then places one of several
 * buttons (floating icon, "more", "rtop", radar, side bar or dial) on the activity's decor view,
 * and a tap opens a dialog whose ads are checked. setUp clears the singleton and the static
 * showing state through reflection and points external storage at the icon's own directory, so
 * each test starts from an empty icon. Touch tests feed MotionEvents by hand and read the started
 * intents and ExtraQuery calls.
 */
package com.baidu.mobads.remote.turnplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.baidu.mobads.patch.ExtraQuery;
import com.baidu.mobads.remote.AdView;
import com.baidu.mobads.remote.TestHost;
import com.baidu.mobads.remote.download.AdListPrefHelper;
import com.baidu.mobads.remote.download.DLPrefsHelper;
import com.baidu.mobads.remote.util.AdWebView;
import com.baidu.mobads.remote.util.RemoteInvoker;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TurnplateTest {
	private TestHost host;
	private Activity activity;
	private ViewGroup decor;
	private TurnplateIcon icon;
	private String iconDir;

	@Before
	public void setUp() throws Exception {
		host = new TestHost();
		// externalDir is private, so it is read by reflection and made the emulated external
		// storage, keeping the icon's paths and the test's files in one tree.
		Field external = TurnplateIcon.class.getDeclaredField("externalDir");
		external.setAccessible(true);
		ShadowEnvironment.setExternalStorageDirectory(Paths.get((String) external.get(null)));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		iconDir = external.get(null) + "/bddownload/icons";
		new File(iconDir).mkdirs();
		// Clearing the private singleton makes getInstance build a fresh icon for each test.
		Field instance = TurnplateIcon.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// These statics outlive a test, so they are reset to the not-showing state.
		TurnplateIcon.iconStates.clear();
		TurnplateIcon.jcShowing = TurnplateIcon.rtShowing = TurnplateIcon.pinPaiShowing = false;
		TurnplateIcon.lastRect = new Rect();
		ExtraQuery.calls.clear();
		activity = host.activity();
		decor = (ViewGroup) activity.getWindow().getDecorView();
		icon = TurnplateIcon.getInstance(activity);
		// The served image is the one every ad built by ad() points at.
		host.server.put("/i.png", RemoteInvoker.loadResource("floating_more_png"));
	}

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * Every ad shares one icon url, while its landing url is /lp followed by the id.
	 */
	private JSONObject ad(int id, int act, String pkg) throws Exception {
		return new JSONObject().put("id", id).put("tit", "ad" + id).put("desc", "").put("act", act).put("pk", pkg)
				.put("icon", host.server.url("/i.png")).put("url", host.server.url("/lp" + id)).put("adid", id);
	}

	/**
	 * dataLogUrl points at the server so the log requests can be awaited; the wait ends when the
	 * icon stops updating.
	 */
	private void update(JSONArray ads, String from, String styles) throws Exception {
		JSONObject json = new JSONObject().put("v", "9").put("sn", "s1").put("from", from).put("styles", styles)
				.put("dataLogUrl", host.server.url("/log")).put("ad", ads);
		icon.updateIcons(activity, json.toString());
		TestHost.waitFor(() -> !icon.updating);
	}

	private void updateOne() throws Exception {
		update(new JSONArray().put(ad(1, 1, "a")), "", "lunpan");
	}

	/**
	 * A down and an up at the same point, with no move between, counts as a tap rather than a
	 * drag.
	 */
	private static void tap(View view, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	private TurnplateDialog latestDialog() {
		return (TurnplateDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void anUpdateDownloadsEachAdsIconOncePerPackage() throws Exception {
		// Ads 1 and 2 share pkg "a", so only ad 1 of the pair is kept: the list is 1, 3, 4, and
		// index 1 holds ad 3.
		update(new JSONArray().put(ad(1, 1, "a")).put(ad(2, 1, "a")).put(ad(3, 2, "b")).put(ad(4, 1, "")), "", "lunpan");
		assertEquals(3, icon.adList.size());
		assertEquals(3, icon.adList.get(1).adId);
		// Icons are stored as the md5 of their url plus .png, so the one shared url yields one
		// file.
		String path = iconDir + "/" + RemoteInvoker.md5(host.server.url("/i.png")) + ".png";
		assertEquals(path, icon.adList.get(0).iconPath);
		assertTrue(new File(path).exists());
		assertEquals("9", icon.totalV);
		assertTrue(icon.isIconsReady());
	}

	@Test
	public void theRadarUsesItsOwnAdsAndShowsItsButton() throws Exception {
		String[] urls = { "http://bcs.duapp.com/mobapp/ysld/icon.png", "http://bcs.duapp.com/mobapp/ysld/icon_move.png",
				"http://bcs.duapp.com/mobapp/ysld/closed.png", "http://bcs.duapp.com/mobapp/ysld%2Fanr.png",
				"http://bcs.duapp.com/mobapp/ysld%2Fmlzy.png", "http://bcs.duapp.com/mobapp/ysld%2Fdrfx.png" };
		for (String url : urls) {
			// The radar's icons are written ahead under their md5 names, so the update finds them
			// on disk without fetching.
			try (FileOutputStream out = new FileOutputStream(iconDir + "/" + RemoteInvoker.md5(url) + ".png")) {
				out.write(RemoteInvoker.loadResource("floating_add_png"));
			}
		}
		// from "ysld" with no ads still yields three ads and puts the radar button on the decor
		// view.
		update(new JSONArray(), "ysld", "lunpan");
		assertEquals(3, icon.adList.size());
		assertSame(decor, TurnplateIcon.pinPaiLayout.getParent());
		host.awaitRequest("/log?type=340&from=ysld");
		// Tapping the radar button opens a dialog holding six ads.
		tap(TurnplateIcon.pinPaiIcon, 5, 5);
		assertEquals(6, latestDialog().ads.size());
	}

	@Test
	public void anUpdateWithoutAdsLetsTheNextOneIn() throws Exception {
		// An update with no ads must still end updating, or the next update would not be taken.
		update(new JSONArray(), "", "lunpan");
		updateOne();
		assertEquals(1, icon.adList.size());
	}

	@Test
	public void aDraggedIconFollowsTheFingerWithinTheScreenAndOpensNoDial() throws Exception {
		updateOne();
		icon.showIcons(activity, new Rect(), "icon", "{\"top\":250}");
		shadowOf(Looper.getMainLooper()).idle();
		View view = TurnplateIcon.iconStates.get(icon.getActivityKey(activity)).view;
		int top = view.getTop();
		// Down at (5,5) and a move to (45,35) shifts the view by the same 40 and 30.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 45, 35, 0));
		assertEquals(40, view.getLeft());
		assertEquals(top + 30, view.getTop());
		// Moving far below the screen stops the view with its bottom at screenHeight.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 45, 100000, 0));
		assertEquals(icon.screenHeight, view.getBottom());
		// On release the view returns to leftMargin 0 with its top at screenHeight minus its
		// height, and a drag opens no dialog.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 45, 100000, 0));
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		assertEquals(0, params.leftMargin);
		assertEquals(icon.screenHeight - view.getHeight(), params.topMargin);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void theFloatingIconGoesLeftOrRightByTop() throws Exception {
		updateOne();
		// top 130 places the icon on the right at 30 percent of screen height; top 250 below puts
		// it on the left at 50 percent.
		icon.showIcons(activity, new Rect(), "icon", "{\"top\":130,\"tag\":\"t\"}");
		TurnplateIcon.IconState right = TurnplateIcon.iconStates.get(icon.getActivityKey(activity));
		assertFalse(right.onLeft);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) right.view.getLayoutParams();
		assertEquals(30 * icon.screenHeight / 100, params.topMargin);
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
		assertSame(decor, right.layout.getParent());
		// Showing the icon sends a log with type 340, from and the given tag.
		host.awaitRequest("/log?type=340&from=icon&tag=t");

		icon.removeIconFromActivity(activity);
		assertNull(TurnplateIcon.iconStates.get(icon.getActivityKey(activity)));
		icon.showIcons(activity, new Rect(), "icon", "{\"top\":250}");
		TurnplateIcon.IconState left = TurnplateIcon.iconStates.get(icon.getActivityKey(activity));
		assertTrue(left.onLeft);
		assertEquals(50 * icon.screenHeight / 100, ((RelativeLayout.LayoutParams) left.view.getLayoutParams()).topMargin);

		// Tapping opens the dial with the single ad and logs type 35.
		tap(left.view, 5, 5);
		assertEquals(1, latestDialog().ads.size());
		host.awaitRequest("/log?type=35&from=icon");
	}

	@Test
	public void theMoreButtonFollowsTheAdView() throws Exception {
		updateOne();
		AdView adView = host.addAdView(activity, 0);
		// The button sits just above the given rect: topMargin 400 minus jcHeight.
		icon.showIcons(activity, new Rect(0, 400, 320, 450), "more", "{\"tag\":\"m\"}");
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) TurnplateIcon.jcIcon.getLayoutParams();
		assertEquals(400 - TurnplateIcon.jcHeight, params.topMargin);
		// Repositioning moves the button to just below the AdView, at its window y plus its
		// height.
		icon.calRePositionMore(adView);
		int[] xy = new int[2];
		adView.getLocationInWindow(xy);
		assertEquals(xy[1] + adView.getHeight(), TurnplateIcon.jcIcon.getTop());

		// Hiding only sets INVISIBLE, so showing again needs no re-layout.
		icon.hideForJC(activity);
		assertEquals(View.INVISIBLE, TurnplateIcon.jcLayout.getVisibility());
		icon.showAgainForJC(activity);
		assertEquals(View.VISIBLE, TurnplateIcon.jcLayout.getVisibility());

		TurnplateIcon.jcIcon.performClick();
		assertEquals(1, latestDialog().ads.size());
	}

	@Test
	public void theTopRightButtonNeedsRoomAboveTheAd() throws Exception {
		updateOne();
		// With the rect's top at 10 there is no room above, so nothing is shown; at 300 the button
		// is added.
		icon.showIcons(activity, new Rect(0, 10, 320, 60), "rtop", "{}");
		assertFalse(TurnplateIcon.rtShowing);
		icon.showIcons(activity, new Rect(0, 300, 320, 350), "rtop", "{\"tag\":\"r\"}");
		assertSame(decor, TurnplateIcon.rtLayout.getParent());
		TurnplateIcon.rtIcon.performClick();
		assertEquals(1, latestDialog().ads.size());
		host.awaitRequest("/log?type=35&from=rtop&tag=r");
	}

	@Test
	public void theSideBarClosesFromItsPageOrWithBack() throws Exception {
		updateOne();
		// The leftbar style adds an AdWebView as the decor's last child, loading the more page
		// with from=adserv.
		icon.showIcons(activity, new Rect(), "adserv", "{\"style\":\"leftbar\"}");
		AdWebView sideBar = (AdWebView) decor.getChildAt(decor.getChildCount() - 1);
		assertTrue(shadowOf(sideBar).getLastLoadedUrl().startsWith("https://adhost.example/ads/more.html?from=adserv"));
		// the web view hands its keys to its OnKeyListener, which Robolectric's WebView does not call
		Field listeners = View.class.getDeclaredField("mListenerInfo");
		// The key listener is read from View's private listener info and called directly; back
		// must be consumed and remove the side bar.
		listeners.setAccessible(true);
		Object info = listeners.get(sideBar);
		Field keys = info.getClass().getDeclaredField("mOnKeyListener");
		keys.setAccessible(true);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(((View.OnKeyListener) keys.get(info)).onKey(sideBar, KeyEvent.KEYCODE_BACK, back));
		assertNull(sideBar.getParent());

		icon.showIcons(activity, new Rect(), "adserv", "{\"style\":\"leftbar\"}");
		sideBar = (AdWebView) decor.getChildAt(decor.getChildCount() - 1);
		((TurnplateIcon.MyJsInterface) shadowOf(sideBar).getJavascriptInterface("MobadsSdk")).close();
		assertNull(sideBar.getParent());
	}

	@Test
	public void theDialHoldsAtMostEightAdsWithoutFinishedOnes() throws Exception {
		// Ad 0 is a download ad for "gone", installed below, and ads 1 to 8 follow it.
		JSONArray ads = new JSONArray().put(ad(0, 2, "gone").put("originUrl", "http://127.0.0.1/gone.apk"));
		for (int i = 1; i <= 8; i++) {
			ads.put(ad(i, 1, "p" + i));
		}
		update(ads, "", "lunpan");
		PackageInfo installed = new PackageInfo();
		installed.packageName = "gone";
		shadowOf(host.app.getPackageManager()).installPackage(installed);
		// The regular list is rebuilt after the install so the installed ad drops out.
		icon.regularList = icon.getRegularList(activity);
		icon.showIcons(activity, new Rect(), "adserv", "{\"style\":\"lunpan\"}");
		List<TurnplateIcon.Ad> dial = latestDialog().ads;
		// Eight slots: ads 1 to 7 fill the first seven and the last holds an ad with source 1, so
		// ad 8 is not shown.
		assertEquals(8, dial.size());
		assertEquals(1, dial.get(0).adId);
		assertEquals(7, dial.get(6).adId);
		assertEquals(1, dial.get(7).source);
	}

	@Test
	public void theDialShowsDownloadedAppsFirst() throws Exception {
		updateOne();
		// A dl 3 record, its saved ad JSON, an apk file and a cached icon keyed by the md5 of the
		// apk path make this app appear downloaded.
		DLPrefsHelper.saveDownloadStatus(host.app, "dl", 3, 4, "http://127.0.0.1/dl.apk", "dl.apk", "Got", 1, false,
				false, 0, 0, false, 0, 0);
		AdListPrefHelper.saveJson(host.app, "dl", "{\"pk\":\"dl\"}");
		String apk = Environment.getExternalStorageDirectory() + "/bddownload/dl.apk";
		new File(apk).createNewFile();
		// the icon read from the apk before
		try (FileOutputStream out = new FileOutputStream(iconDir + "/" + RemoteInvoker.md5(apk) + ".png")) {
			out.write(RemoteInvoker.loadResource("floating_add_png"));
		}
		icon.showIcons(activity, new Rect(), "adserv", "{\"style\":\"lunpan\"}");
		TurnplateIcon.Ad first = latestDialog().ads.get(0);
		assertEquals("dl", first.pkg);
		// The downloaded app leads the dial with state 1.
		assertEquals(1, first.state);
	}

	@Test
	public void theRadarDialShowsEachAdOnceAndTurnsWithADrag() throws Exception {
		List<TurnplateIcon.Ad> ads = new ArrayList<TurnplateIcon.Ad>();
		for (int i = 0; i < 3; i++) {
			ads.add(dialAd(1, -1, "{\"act\":1,\"url\":\"http://127.0.0.1/lp" + i + "\"}"));
		}
		// Three ads listed twice give six slots.
		ads.addAll(new ArrayList<TurnplateIcon.Ad>(ads));
		TurnplateDialog dialog = new TurnplateDialog(activity, ads, 100, "ysld", "t", true);
		dialog.show();
		TurnplateCircleView dial = (TurnplateCircleView) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		List<TurnplateIcon.Ad> shown = new ArrayList<TurnplateIcon.Ad>();
		// Each distinct ad must sit once within the dialog's width; every other slot lies off to
		// the left.
		for (int i = 0; i < ads.size(); i++) {
			if (dial.iconRect(i).centerX() > 0 && dial.iconRect(i).centerX() < dialog.dialogWidth && !shown.contains(ads.get(i))) {
				shown.add(ads.get(i));
			} else {
				assertTrue(dial.iconRect(i).centerX() < 0);
			}
		}
		assertEquals(3, shown.size());

		Rect before = dial.iconRect(0);
		// A 120-pixel drag turns the dial and starts no activity.
		dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 100, 0));
		dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 50, 220, 0));
		dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 220, 0));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNotEquals(before, dial.iconRect(0));
		// Slot 4 is the second copy of ad 1, so tapping it opens lp1.
		tap(dial, dial.iconRect(4).centerX(), dial.iconRect(4).centerY());
		assertEquals("http://127.0.0.1/lp1", shadowOf(activity).getNextStartedActivity().getStringExtra("curl"));
	}

	private TurnplateDialog dialOf(TurnplateIcon.Ad ad) {
		List<TurnplateIcon.Ad> ads = new ArrayList<TurnplateIcon.Ad>();
		ads.add(ad);
		TurnplateDialog dialog = new TurnplateDialog(activity, ads, 100, "icon", "t", true);
		dialog.show();
		return dialog;
	}

	private void touchTheAd(TurnplateDialog dialog) {
		ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		// The tap falls at five eighths of the dialog's width and half its height on its first
		// content view, where the single ad is hit.
		tap(content.getChildAt(0), dialog.dialogWidth * 5 / 8, dialog.dialogHeight / 2);
	}

	private TurnplateIcon.Ad dialAd(int act, int state, String extraJson) {
		// Ad is an inner class, so it is built on the icon instance; feeUrl points at the server
		// so the fee request can be awaited.
		TurnplateIcon.Ad ad = icon.new Ad();
		ad.actType = act;
		ad.state = state;
		ad.pkg = "com.example.app";
		ad.title = "app";
		ad.adId = 3;
		ad.feeUrl = host.server.url("/fee");
		ad.extraJson = extraJson;
		return ad;
	}

	@Test
	public void touchingAnAdOpensItsLandingPage() throws Exception {
		updateOne();
		TurnplateDialog dialog = dialOf(dialAd(1, -1, "{\"act\":1,\"url\":\"http://127.0.0.1/lp\"}"));
		touchTheAd(dialog);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The landing page opens through the proxy activity with the url in "curl", closes the
		// dialog and logs type 36.
		assertEquals(RemoteInvoker.getProxyActivityName(), intent.getComponent().getClassName());
		assertEquals("http://127.0.0.1/lp", intent.getStringExtra("curl"));
		assertFalse(dialog.isShowing());
		host.awaitRequest("/log?type=36&from=icon");
	}

	@Test
	public void touchingADownloadAdStartsTheDownload() throws Exception {
		updateOne();
		host.server.put("/app.apk", new byte[1000]);
		String json = new JSONObject().put("act", 2).put("url", host.server.url("/app.apk")).put("tit", "App")
				.put("pk", "com.example.app").put("adid", 3).toString();
		// act 2 with state 0 starts a download, and its saved url gains iconfrom=icon.
		touchTheAd(dialOf(dialAd(2, 0, json)));
		TestHost.waitFor(() -> DLPrefsHelper.getDownloadPrefs(host.app, "com.example.app").optInt("dl") == 3);
		assertEquals(host.server.url("/app.apk?iconfrom=icon"), DLPrefsHelper.getDownloadPrefs(host.app, "com.example.app").getString("url"));
		assertTrue(ExtraQuery.calls.get(0).contains("\"adid\":3"));
	}

	@Test
	public void touchingADownloadedAdInstallsItAndSendsTheFeeLog() throws Exception {
		updateOne();
		DLPrefsHelper.saveDownloadStatus(host.app, "com.example.app", 3, 3, "u", "app.apk", "app", 1, false, false, 0,
				0, false, 0, 0);
		// State 1 with a dl 3 record opens the installer on the saved apk, reports DOWNLOADED and
		// sends the fee request.
		touchTheAd(dialOf(dialAd(2, 1, "{}")));
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Environment.getExternalStorageDirectory() + "/bddownload/app.apk", install.getData().getPath());
		assertTrue(ExtraQuery.calls.get(0).contains("\"status\":\"DOWNLOADED\""));
		host.awaitRequest("/fee");
	}

	@Test
	public void touchingAnInstalledAdOpensTheApp() throws Exception {
		updateOne();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.app");
		ResolveInfo main = new ResolveInfo();
		main.activityInfo = new ActivityInfo();
		main.activityInfo.packageName = "com.example.app";
		main.activityInfo.name = "com.example.app.Main";
		shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(launcher, main);
		// State 2 launches the app's main activity, resolved by the package manager, and reports
		// INSTALLED.
		touchTheAd(dialOf(dialAd(2, 2, "{}")));
		assertEquals("com.example.app.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ExtraQuery.calls.get(0).contains("\"status\":\"INSTALLED\""));
	}

	@Test
	public void theInstallStatusGivesTheAdsState() throws Exception {
		String url = "http://127.0.0.1/x.apk";
		// 0 without a record, 1 once a dl 3 record and its apk file exist, 2 after the package is
		// installed.
		assertEquals(0, icon.getInstallStatus(host.app, "p", url));
		DLPrefsHelper.saveDownloadStatus(host.app, "p", 3, 1, url, RemoteInvoker.md5(url), "p", 1, false, false, 0, 0,
				false, 0, 0);
		File apk = new File(Environment.getExternalStorageDirectory(), "bddownload/" + RemoteInvoker.md5(url));
		apk.getParentFile().mkdirs();
		apk.createNewFile();
		assertEquals(1, icon.getInstallStatus(host.app, "p", url));
		PackageInfo info = new PackageInfo();
		info.packageName = "p";
		shadowOf(host.app.getPackageManager()).installPackage(info);
		assertEquals(2, icon.getInstallStatus(host.app, "p", url));
	}
}
