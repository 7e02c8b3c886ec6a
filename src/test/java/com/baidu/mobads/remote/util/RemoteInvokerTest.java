/*
 * Runs RemoteInvoker's helpers and AdManager's network checks under Robolectric against the shared
 * application context, shaping the environment through shadows before each assertion. The
 * download-status test builds its state one step at a time: a saved record, then a file on
 * external storage, then an installed package. Each assertion therefore sees one more input than
 * the one before. Downloads go to a local AdServer that is stopped in a finally block. Tests that
 * change static AdView state restore it afterwards, so later tests see the default package.
 */
package com.baidu.mobads.remote.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.baidu.mobads.patch.ExtraQuery;
import com.baidu.mobads.remote.AdManager;
import com.baidu.mobads.remote.AdView;
import com.baidu.mobads.remote.download.DLPrefsHelper;
import com.baidu.mobads.stub.AdServer;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class RemoteInvokerTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Replaces the connectivity service's active network through its Robolectric shadow. Passing
	 * null leaves no active network at all.
	 */
	private void setNetwork(NetworkInfo info) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/**
	 * Both the detailed state and the state follow connected, so a disconnected network is still
	 * reported as the active one, just not connected. The subtype is fixed at 0 and the available
	 * flag at true.
	 */
	private static NetworkInfo network(int type, boolean connected) {
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected ? NetworkInfo.State.CONNECTED
				: NetworkInfo.State.DISCONNECTED);
	}

	@Test
	public void theNetworkTypeFollowsTheActiveConnection() {
		setNetwork(network(ConnectivityManager.TYPE_WIFI, true));
		assertEquals("wifi", AdManager.getActiveType(app));
		setNetwork(network(ConnectivityManager.TYPE_MOBILE, true));
		assertEquals("mobile", AdManager.getActiveType(app));
		assertTrue(AdManager.networkAvailable(app));
		// An active network that is not connected counts as no network, the same as having none,
		// which the null case below checks.
		setNetwork(network(ConnectivityManager.TYPE_WIFI, false));
		assertEquals("none", AdManager.getActiveType(app));
		assertFalse(AdManager.networkAvailable(app));
		setNetwork(null);
		assertEquals("none", AdManager.getActiveType(app));
	}

	@Test
	public void cacheFileNamesAreSdkNamesInTheFilesDir() {
		// The name depends only on the URL: the same URL gives the same name and a different URL
		// gives a different one. Every name has the __sdk_ prefix that the video cache uses to
		// find its files.
		String name = RemoteInvoker.getFileName("http://127.0.0.1/v.mp4");
		assertTrue(name.startsWith("__sdk_"));
		assertEquals(name, RemoteInvoker.getFileName("http://127.0.0.1/v.mp4"));
		assertNotEquals(name, RemoteInvoker.getFileName("http://127.0.0.1/w.mp4"));
		assertEquals(new File(app.getFilesDir(), name).getPath(), RemoteInvoker.getFilePath(app, name));
	}

	@Test
	public void theDownloadStatusComesFromPackageRecordListAndFile() throws Exception {
		String file = "f1";
		// With no record, no file and no installed package, the status is NONE, unless the file
		// name is in the list passed in, which reports DOWNLOADING.
		assertEquals("NONE", RemoteInvoker.getDownloadStatus(app, "p", file, Collections.<String>emptyList()));
		assertEquals("DOWNLOADING", RemoteInvoker.getDownloadStatus(app, "p", file, Arrays.asList(file)));
		// A saved record alone is not enough for DOWNLOADED. The status changes only once the file
		// also exists under bddownload on external storage.
		DLPrefsHelper.saveDownloadStatus(app, "p", 3, 1, "u", file, "t", 1, false, false, 0, 0, false, 0, 0);
		assertEquals("NONE", RemoteInvoker.getDownloadStatus(app, "p", file, Collections.<String>emptyList()));
		File apk = new File(Environment.getExternalStorageDirectory(), "bddownload/" + file);
		apk.getParentFile().mkdirs();
		apk.createNewFile();
		assertEquals("DOWNLOADED", RemoteInvoker.getDownloadStatus(app, "p", file, Collections.<String>emptyList()));
		// An installed package outranks the downloaded file.
		install("p");
		assertEquals("INSTALLED", RemoteInvoker.getDownloadStatus(app, "p", file, Collections.<String>emptyList()));
		install("other");
		// Package other is installed but has no record, and file f2 does not exist; that
		// combination is expected to give INSTALLED_BY_OTHER.
		assertEquals("INSTALLED_BY_OTHER", RemoteInvoker.getDownloadStatus(app, "other", "f2", Collections.<String>emptyList()));
	}

	private void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void theProxyActivityIsLookedUpUnderTheHostPackage() {
		// The package name is static state on AdView, so the finally block puts the default value
		// back for the other tests.
		AdView.setPackageName("com.example.host");
		try {
			assertEquals("com.example.host.AppActivity", RemoteInvoker.getProxyActivityName());
			assertFalse(RemoteInvoker.hasProxyActivity(app));
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(
					new ComponentName(app, "com.example.host.AppActivity"));
			assertTrue(RemoteInvoker.hasProxyActivity(app));
		} finally {
			AdView.setPackageName("com.baidu.mobads");
		}
	}

	@Test
	public void invokeCallsTheHostSdkWithTheActivity() {
		// The proxy loader is pointed at the test's own class loader so ExtraQuery can be found by
		// name. ExtraQuery.calls is static, so it is cleared first and only this test's calls are
		// counted.
		AdView.setProxyLoader(AdView.class.getClassLoader());
		ExtraQuery.calls.clear();
		// Only the JSON after the ||| separator is expected to reach sendActivation. The second
		// call names a class that cannot be found; it must add nothing to the list and must not
		// throw.
		RemoteInvoker.invoke(app, "com.baidu.mobads.patch.ExtraQuery", "sendActivation", "{activity}|||{\"pk\":\"p\"}");
		RemoteInvoker.invoke(app, "com.example.Missing", "sendActivation", "{activity}|||{}");
		assertEquals(Arrays.asList("sendActivation {\"pk\":\"p\"}"), ExtraQuery.calls);
	}

	@Test
	public void theArtIsVisible() {
		Bitmap close = RemoteInvoker.loadBitmap(
				com.baidu.mobads.remote.util.RemoteInvoker.class.getResource("/res/__videosdk_close_btn"), false);
		Bitmap add = RemoteInvoker.decodeBitmap(RemoteInvoker.loadResource("floating_add_png"), false);
		assertEquals(48, close.getWidth());
		assertEquals(96, add.getHeight());
	}

	@Test
	public void aFailedDownloadLeavesNoFile() throws Exception {
		AdServer server = new AdServer();
		try {
			server.put("/icon.png", new byte[] { 1, 2, 3 });
			// With true, the file is written under the given folder on external storage, here
			// bddownload/icons/a.png, and all three served bytes arrive unchanged.
			RemoteInvoker.downloadFile(true, app, new URL(server.url("/icon.png")), "a.png", "bddownload/icons");
			assertEquals(3, new File(Environment.getExternalStorageDirectory(), "bddownload/icons/a.png").length());
			try {
				// The server answers 404 for /none, so download must throw IOException. fileExists
				// must then find no file named b, so a failed download leaves nothing behind.
				RemoteInvoker.download(false, app, new URL(server.url("/none")), "b");
				fail("a missing file was downloaded");
			} catch (IOException expected) {
			}
			assertFalse(RemoteInvoker.fileExists(false, app, "b"));
		} finally {
			server.stop();
		}
	}
}
