/*
 * Runs the ad download path end to end against a local HTTP server that serves a seeded
 * 300000-byte apk. Downloads start through DownloaderTask or the manager screen, run in ranged
 * threads under DownloaderManager with per-thread progress kept in Dao, and are recorded by pkg in
 * DLPrefsHelper, where dl 3 is the state every completion wait looks for. Waits go through
 * TestHost.waitFor, which idles the main looper between checks. setUp and tearDown rebuild the
 * server and reset every running downloader and the static lists, so no threads or rows cross
 * tests.
 */
package com.baidu.mobads.remote.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.ExpandableListView;

import com.baidu.mobads.patch.ExtraQuery;
import com.baidu.mobads.remote.AdView;
import com.baidu.mobads.remote.CancelDLActivity;
import com.baidu.mobads.remote.DownloaderTask;
import com.baidu.mobads.remote.TestHost;
import com.baidu.mobads.remote.util.RemoteInvoker;
import com.baidu.mobads.stub.AdServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Package under which each ad download in these tests is recorded and looked up.
	 */
	private static final String PKG = "com.example.game";
	private final byte[] apk = new byte[300000];
	private AdServer server;
	private Application app;
	private String url;

	@Before
	public void setUp() throws Exception {
		// A fixed seed gives the same bytes on every run, so the byte-for-byte checks against the
		// downloaded file are repeatable.
		new Random(7).nextBytes(apk);
		server = new AdServer();
		server.put("/app.apk", apk);
		url = server.url("/app.apk");
		app = RuntimeEnvironment.getApplication();
		AdView.setProxyLoader(AdView.class.getClassLoader());
		// Hands the manager the application context before any task is created, as TestHost does
		// for AdView tests.
		DownloaderManager.startDownload(app);
		// ExtraQuery.calls is static, so it is emptied here so that contains checks only see calls
		// made by this test.
		ExtraQuery.calls.clear();
	}

	@After
	public void tearDown() {
		// Walks a copy of the running keys so every downloader the test started is reset before
		// the server stops, leaving no thread writing into the next test.
		for (String running : new ArrayList<String>(DownloaderManager.downloaders.keySet())) {
			DownloaderManager.reset(running);
		}
		// downloadList is static and would otherwise carry rows into the next test's status
		// lookups.
		DownloaderTask.downloadList.clear();
		server.stop();
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		TestHost.waitFor(done);
	}

	private void waitForDone() throws Exception {
		// optInt yields 0 while no record exists yet, so the wait keeps polling until the record
		// for PKG reaches dl 3.
		waitFor(() -> DLPrefsHelper.getDownloadPrefs(app, PKG).optInt("dl") == 3);
	}

	/**
	 * The finished apk is named by the md5 of its url under bddownload; the same md5 is the key
	 * passed to getDownloadStatus below.
	 */
	private File apkFile() {
		return new File(Environment.getExternalStorageDirectory(), "bddownload/" + RemoteInvoker.md5(url));
	}

	private String adJson() throws Exception {
		// adid 5 is what AdListPrefHelper later returns for PKG, and pk ties the ad to the saved
		// download.
		return new JSONObject().put("adid", 5).put("originUrl", url).put("popNotif", true).put("pk", PKG).toString();
	}

	private void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Only state, dlWay and cancelState vary; url, name and a contentLength of 10 derive from pkg,
	 * so pkg "done" gets a url ending in /done and the name done.apk.
	 */
	private static void save(Context context, String pkg, int dl, int dlWay, int cancelState) {
		DLPrefsHelper.saveDownloadStatus(context, pkg, dl, 1, "http://127.0.0.1:1/" + pkg, pkg + ".apk", pkg, 10,
				false, false, dlWay, 0, false, cancelState, 0);
	}

	@Test
	public void anAdDownloadArrivesWholeAndOpensTheInstallPrompt() throws Exception {
		new DownloaderTask(app, url, "Game", PKG, adJson());
		waitForDone();
		assertArrayEquals(apk, Files.readAllBytes(apkFile().toPath()));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apkFile().getPath(), install.getData().getPath());
		assertTrue(ExtraQuery.calls.contains("initMonitor {}"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals(1, posted.size());
		// The ticker is the task title "Game" followed by fixed text.
		assertEquals("Game下载完成", posted.get(0).tickerText.toString());
		assertEquals(5, AdListPrefHelper.getAdFromPkg(app, PKG).getInt("adid"));
		assertEquals(0, DownloaderManager.getDLs());
		// Once complete, progress reads 100 and the manager counts no running downloads.
		assertEquals(100, DownloaderManager.getProgress(app, dlObject()));
		assertEquals("DOWNLOADED", RemoteInvoker.getDownloadStatus(app, PKG, RemoteInvoker.md5(url), DownloaderTask.downloadList));
	}

	private DLObject dlObject() {
		DLObject row = new DLObject();
		row.setPkg(PKG);
		row.setUrl(url);
		return row;
	}

	@Test
	public void aDownloadStoppedHalfWayResumesFromItsRanges() throws Exception {
		// The server cuts each response after 20000 bytes. Three threads over 300000 bytes take
		// 0-99999, 100000-199999 and 200000-299999, so each stops 20000 in: 60000 of 300000 is the
		// 20 percent asserted below.
		server.dropAfter = 20000;
		new DownloaderTask(app, url, "Game", PKG, adJson());
		// Three requests and no live threads means every range was cut and its thread has ended.
		waitFor(() -> DownloaderManager.getDownLoader(url) != null && server.requests.size() >= 3
				&& DownloaderManager.getDownLoader(url).threads.isEmpty());
		assertEquals(20, DownloaderManager.getProgress(app, dlObject()));
		assertTrue(DownloaderManager.isDownloading(PKG));
		// While running, the manager keeps a pending intent whose saved intent opens
		// CancelDLActivity.
		Intent screen = shadowOf(DownloaderManager.pendingIntents.get(url)).getSavedIntent();
		assertEquals(CancelDLActivity.class.getName(), screen.getComponent().getClassName());

		// reset stops tracking the url but keeps the saved progress, which is why 20 is still read
		// back.
		DownloaderManager.reset(url);
		assertFalse(DownloaderManager.isDownloading(PKG));
		assertEquals(20, DownloaderManager.getProgress(app, dlObject()));
		server.dropAfter = -1;
		server.requests.clear();
		// Restarting the manager resumes the unfinished record from its saved ranges.
		DownloaderManager.startDownload(app);
		waitForDone();
		// Each range restarts 20000 past its original start. Requests are sorted as strings, which
		// puts 120000 ahead of 20000.
		assertEquals("[/app.apk bytes=120000-199999, /app.apk bytes=20000-99999, /app.apk bytes=220000-299999]",
				sortedRequests());
		assertArrayEquals(apk, Files.readAllBytes(apkFile().toPath()));
	}

	private String sortedRequests() {
		List<String> sorted = new ArrayList<String>(server.requests);
		sorted.sort(null);
		return sorted.toString();
	}

	@Test
	public void aNewDownloadIsSplitAndASavedOneIsResumed() {
		String path = new File(app.getFilesDir(), "split").getPath();
		// Size 10 over 3 threads: each gets 10/3 = 3 bytes and the last takes the remainder,
		// giving 0-2, 3-5 and 6-9; the file is also sized to 10 bytes up front.
		ProgressInfo first = new Downloader("u", 10, path, 3, app, DownloaderManager.handler).prepare();
		assertEquals(10, first.getFileSize());
		assertEquals(0, first.getCompleteSize());
		assertEquals("[DownloadInfo [threadId=0, startPos=0, endPos=2, compeleteSize=0], "
				+ "DownloadInfo [threadId=1, startPos=3, endPos=5, compeleteSize=0], "
				+ "DownloadInfo [threadId=2, startPos=6, endPos=9, compeleteSize=0]]", new Dao(app).getInfos("u").toString());
		assertEquals(10, new File(path).length());
		// Records 3 bytes done for thread 2; a second prepare with size -1 then reuses the saved
		// rows, reporting size 10 and 3 complete instead of splitting again.
		new Dao(app).updateInfos(2, 3, "u");
		ProgressInfo again = new Downloader("u", -1, path, 3, app, DownloaderManager.handler).prepare();
		assertEquals(10, again.getFileSize());
		assertEquals(3, again.getCompleteSize());
	}

	@Test
	public void recordsAreFilteredByStateAndNetwork() throws Exception {
		// dl 1 counts as not complete while 2, 3 and 5 do not; dlWay 1 marks a wifi-only record,
		// left out on a mobile network.
		save(app, "running", 1, 0, 0);
		save(app, "wifionly", 1, 1, 0);
		save(app, "stopped", 2, 0, 0);
		save(app, "done", 3, 0, 0);
		save(app, "failed", 5, 0, 0);
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		assertEquals("[\"running\"]", DLPrefsHelper.getNotCompletePkg(app).toString());
		setNetwork(ConnectivityManager.TYPE_WIFI);
		// On wifi both dl 1 records count, and the contentLength of 10 written by save comes back
		// in the url list.
		assertEquals(2, DLPrefsHelper.getNotCompletePkg(app).length());
		JSONArray urls = DLPrefsHelper.getNotCompleteUrl(app);
		assertEquals(2, urls.length());
		assertEquals(10, urls.getJSONObject(0).getLong("contentLength"));
	}

	@Test
	public void resumingSkipsCancelledAndWifiOnlyDownloadsOffWifi() throws Exception {
		// On mobile, wifionly (dlWay 1) and cancelled (cancelState 3) must stay idle while
		// resumed, sized to the served apk, runs to dl 3.
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		DLPrefsHelper.saveDownloadStatus(app, "wifionly", 1, 1, url + "?w", "w.apk", "w", 10, false, false, 1, 0,
				false, 0, 0);
		DLPrefsHelper.saveDownloadStatus(app, "cancelled", 1, 1, url + "?c", "c.apk", "c", 10, false, false, 0, 0,
				false, 3, 0);
		DLPrefsHelper.saveDownloadStatus(app, "resumed", 1, 1, url + "?r", "r.apk", "r", apk.length, false, false, 0,
				0, false, 0, 0);
		DownloaderManager.startDownload(app);
		waitFor(() -> DLPrefsHelper.getDownloadPrefs(app, "resumed").optInt("dl") == 3);
		assertFalse(DownloaderManager.isDownloading("wifionly"));
		assertFalse(DownloaderManager.isDownloading("cancelled"));
		// Skipping leaves the wifi-only record at its saved dl 1.
		assertEquals(1, DLPrefsHelper.getDownloadPrefs(app, "wifionly").getInt("dl"));
	}

	@Test
	public void theAdListHoldsTheNewestAdsOfEachUrl() throws Exception {
		save(app, "a", 1, 0, 0);
		Thread.sleep(5);
		save(app, "b", 1, 0, 0);
		AdListPrefHelper.saveJson(app, "a", "{\"pk\":\"a\"}");
		AdListPrefHelper.saveJson(app, "b", "{\"pk\":\"b\"}");
		// Keys are download urls mapped to counts, and "x" matches no record. The result holds two
		// keys, and a's array carries its saved JSON as a single string.
		String req = "{\"http://127.0.0.1:1/a\":1,\"http://127.0.0.1:1/b\":2,\"x\":\"y\"}";
		JSONObject list = AdListPrefHelper.getAdList(app, req);
		assertEquals("[\"{\\\"pk\\\":\\\"a\\\"}\"]", list.getJSONArray("http://127.0.0.1:1/a").toString());
		assertEquals(2, list.length());
		java.util.HashMap<String, String> akeys = new java.util.HashMap<String, String>();
		akeys.put("dl", "3");
		// saveAkey writes only the given keys: dl becomes 3 while name stays a.apk, and an unknown
		// pkg such as "new" gets a fresh record.
		DLPrefsHelper.saveAkey(app, "a", akeys);
		assertEquals(3, DLPrefsHelper.getDownloadPrefs(app, "a").getInt("dl"));
		assertEquals("a.apk", DLPrefsHelper.getDownloadPrefs(app, "a").getString("name"));
		DLPrefsHelper.saveAkey(app, "new", akeys);
		assertEquals(3, DLPrefsHelper.getDownloadPrefs(app, "new").getInt("dl"));
	}

	@Test
	public void theManagerScreenListsDownloadsAndActsOnATap() throws Exception {
		save(app, "finished", 3, 0, 0);
		DLPrefsHelper.saveDownloadStatus(app, PKG, 2, 5, url, RemoteInvoker.md5(url), "Game", apk.length, false,
				false, 0, 0, false, 0, 0);
		CancelDLActivity screen = Robolectric.buildActivity(CancelDLActivity.class).setup().get();
		ExpandableListView list = (ExpandableListView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		MgrExpandableListAdapter adapter = (MgrExpandableListAdapter) list.getExpandableListAdapter();
		// Group 1 lists dl 3 records and group 2 dl 2 records, each title ending in its count.
		assertEquals("下载完成    (1)", adapter.getGroup(1));
		assertEquals("已停止    (1)", adapter.getGroup(2));

		// Tapping the finished row opens the installer on bddownload/finished.apk, named after the
		// record's name.
		screen.onChildClick(list, null, 1, 0, 0);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertTrue(install.getData().getPath().endsWith("bddownload/finished.apk"));

		// Tapping the stopped row restarts it, and the row moves to group 0 as DOWNLOADING.
		screen.onChildClick(list, null, 2, 0, 0);
		DLObject row = adapter.children[0].get(0);
		assertEquals("DOWNLOADING", row.getStatus());
		waitForDone();
		waitFor(() -> {
			// idleFor runs delayed main-looper work, letting the adapter move the row into the
			// finished group.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
			return adapter.children[1].contains(row);
		});
		assertEquals("DOWNLOADED", row.getStatus());
		PackageInfo info = new PackageInfo();
		info.packageName = PKG;
		// Installing the package turns the same row INSTALLED once the looper has run.
		shadowOf(app.getPackageManager()).installPackage(info);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals("INSTALLED", row.getStatus());
	}

	@Test
	public void aDownloadWithoutSizeIsDropped() throws Exception {
		// Nothing is served at /missing.apk, so no size is learned and the task is dropped without
		// a notification.
		new DownloaderTask(app, server.url("/missing.apk"), "Game", PKG, adJson());
		waitFor(() -> !server.requests.isEmpty());
		waitFor(() -> DownloaderManager.getDLs() == 0);
		assertFalse(DownloaderManager.isDownloading(PKG));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		// Opening the screen and pausing the unknown url afterwards must not throw.
		Robolectric.buildActivity(CancelDLActivity.class).setup();
		DownloaderManager.pause(server.url("/missing.apk"));
	}

	@Test
	public void theSameAppDownloadedAgainArrivesWholeAgain() throws Exception {
		new DownloaderTask(app, url, "Game", PKG, adJson());
		waitForDone();
		apkFile().delete();
		ExtraQuery.calls.clear();
		new DownloaderTask(app, url, "Game", PKG, adJson());
		// The record already reads dl 3 from the first run, so the fresh initMonitor call marks
		// the second completion instead of waitForDone.
		waitFor(() -> ExtraQuery.calls.contains("initMonitor {}"));
		assertArrayEquals(apk, Files.readAllBytes(apkFile().toPath()));
	}

	@Test
	public void theManagerScreenStartsAStoppedDownloadBeforeAnyAdView() throws Exception {
		DLPrefsHelper.saveDownloadStatus(app, PKG, 2, 5, url, RemoteInvoker.md5(url), "Game", apk.length, false,
				false, 0, 0, false, 0, 0);
		// Clears the manager's context so the tap must start the download without one.
		DownloaderManager.mContext = null;
		CancelDLActivity screen = Robolectric.buildActivity(CancelDLActivity.class).setup().get();
		ExpandableListView list = (ExpandableListView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		screen.onChildClick(list, null, 2, 0, 0);
		waitForDone();
		assertArrayEquals(apk, Files.readAllBytes(apkFile().toPath()));
	}

	@Test
	public void aTapStopsARunningDownload() throws Exception {
		// A 1000-byte cut keeps the download unfinished, so its row is still DOWNLOADING at the
		// tap.
		server.dropAfter = 1000;
		new DownloaderTask(app, url, "Game", PKG, adJson());
		// Waits until a record exists so the screen has a row to list.
		waitFor(() -> DLPrefsHelper.getDownloadPrefs(app, PKG).has("dl"));
		CancelDLActivity screen = Robolectric.buildActivity(CancelDLActivity.class).setup().get();
		ExpandableListView list = (ExpandableListView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		MgrExpandableListAdapter adapter = (MgrExpandableListAdapter) list.getExpandableListAdapter();
		DLObject row = adapter.children[0].get(0);
		assertEquals("DOWNLOADING", row.getStatus());
		// Tapping a downloading row cancels it: status CANCELED, no longer downloading, record
		// back to dl 2.
		screen.onChildClick(list, null, 0, 0, 0);
		assertEquals("CANCELED", row.getStatus());
		assertFalse(DownloaderManager.isDownloading(PKG));
		assertEquals(2, DLPrefsHelper.getDownloadPrefs(app, PKG).getInt("dl"));
	}
}
