package com.baidu.mobads.remote;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.RelativeLayout;

import com.baidu.mobads.remote.download.DownloaderManager;
import com.baidu.mobads.remote.util.RemoteInvoker;
import com.baidu.mobads.stub.AdServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What a host app gives the library in a test: permissions, the proxy activity, the host SDK's
 * class loader, the stand-in ad server (for the ad page and the stats url), and a callback that
 * keeps each event as "name argument".
 */
public class TestHost implements Handler.Callback {
	/**
	 * Synchronized because the handler and the test thread both touch it; find() holds its lock
	 * while iterating, as a synchronized list requires.
	 */
	public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	public final AdServer server;
	public final Application app;

	public TestHost() throws Exception {
		server = new AdServer();
		// close() clears this property again, so a later test never reads a stopped server's
		// address.
		System.setProperty("mobads.adpage", server.url(AdServer.AD_PAGE));
		AdView.statsUrl = server.url("/stats?");
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
				"android.permission.WRITE_EXTERNAL_STORAGE");
		// Registered so that intents aimed at the proxy activity resolve under Robolectric.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(app, RemoteInvoker.getProxyActivityName()));
		AdView.setProxyLoader(AdView.class.getClassLoader());
		AdView.setAppSid("app1");
		// as each AdView does: downloads then report to this test's application
		DownloaderManager.startDownload(app);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// An AdView argument is logged as "adView" so tests can match a fixed string. Any other
		// object is logged by its string form, and null as "null".
		events.add(msg.getData().getString("event") + " " + (msg.obj instanceof AdView ? "adView" : msg.obj));
		return true;
	}

	/** An activity whose content is a RelativeLayout, as AdView's checks expect of its parent. */
	public Activity activity() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(new RelativeLayout(activity));
		return activity;
	}

	public AdView addAdView(Activity activity, int adSize) {
		AdView adView = new AdView(activity, null, false, adSize, "ad7");
		adView.setListener(this);
		RelativeLayout parent = (RelativeLayout) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		parent.addView(adView);
		return adView;
	}

	public static void waitFor(Callable<Boolean> done) throws Exception {
		// At most 1000 rounds with a 10 ms sleep each, so roughly ten seconds plus idling time
		// pass before it fails.
		for (int i = 0; i < 1000; i++) {
			// Runs posted main-thread work each round; background threads advance during the
			// sleep.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	public void awaitEvent(final String event) throws Exception {
		waitFor(() -> find(events, event) != null);
	}

	/** Waits for a request to the stand-in server whose path and query start with prefix. */
	public String awaitRequest(final String prefix) throws Exception {
		waitFor(() -> find(server.requests, prefix) != null);
		return find(server.requests, prefix);
	}

	private static String find(List<String> list, String prefix) {
		synchronized (list) {
			for (String item : list) {
				if (item.startsWith(prefix)) {
					return item;
				}
			}
		}
		return null;
	}

	public void close() {
		server.stop();
		System.clearProperty("mobads.adpage");
	}
}
