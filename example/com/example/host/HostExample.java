/*
 * Drives HostActivity end to end under Robolectric. It serves the ad page from an AdServer, grants
 * the host's permissions and registers the proxy activity, then waits for the page to reach the
 * WebView. It then taps the page's first link and follows the resulting intents into the landing
 * screen. Each step is printed through print, which HostActivity's callback also uses.
 */
package com.example.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.baidu.mobads.remote.util.RemoteInvoker;
import com.baidu.mobads.stub.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs HostActivity under Robolectric against the stand-in ad server, taps the link of the ad
 * page it shows, and prints the events and the landing page's intents.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	static void print(String line) {
		System.out.println("HOST> " + line);
	}

	@Test
	public void run() throws Exception {
		AdServer server = new AdServer();
		// Must be set before the activity is built, because AdContainer's constructor reads this
		// property when it composes the page URL.
		System.setProperty("mobads.adpage", server.url(AdServer.AD_PAGE));
		Application app = RuntimeEnvironment.getApplication();
		// what the host app's manifest declares
		shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
		// onAdClick puts the curl extra only on the proxy intent, which is the intent read back
		// below.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(app, RemoteInvoker.getProxyActivityName()));

		HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		WebView page = activity.adView.getAdContainer().getContentHolder().getContentView();
		// LoadTask fetches off the main thread and posts onLoaded to the main looper, so idle() is
		// what delivers the page; the loop gives up after 500 rounds of 10 ms.
		for (int i = 0; i < 500 && shadowOf(page).getLastLoadDataWithBaseURL() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// the system shows the activity's window, which Robolectric leaves GONE
		activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		print("ad page: " + html);
		String link = html.substring(html.indexOf("href=\"") + 6, html.indexOf("\">"));
		print("tap on " + link);
		// ClickClient turns this into onAdClick, which reports onAdClick to HostActivity and
		// starts the proxy intent.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
		Intent proxy = shadowOf(activity).getNextStartedActivity();
		print("started " + proxy + " curl=" + proxy.getStringExtra("curl"));
		Robolectric.buildActivity(com.baidu.mobads.AppActivity.class, proxy).create();
		Intent landing = shadowOf(app).getNextStartedActivity();
		print("the proxy started " + landing + " curl=" + landing.getStringExtra("curl"));
		server.stop();
	}
}
