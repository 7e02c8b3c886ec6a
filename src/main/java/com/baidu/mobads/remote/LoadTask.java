package com.baidu.mobads.remote;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.RemoteInvoker;

/**
 * Fetches an ad page off the UI thread, then runs again on the UI thread to hand the page, or the
 * reason it failed, to the view's container.
 */
class LoadTask implements Runnable {

	private final AdView adView;
	private final String url;
	private boolean fetched = false;
	private String html;
	private String error;

	LoadTask(AdView adView, String url) {
		this.adView = adView;
		this.url = url;
	}

	@Override
	public void run() {
		// On the second run, on the main thread, this same object has been posted back, so the
		// fields written by the fetch are read here.
		if (fetched) {
			adView.getAdContainer().onLoaded(url, html, error);
			return;
		}
		try {
			// A failed fetch leaves html null, which onLoaded reports as a failure with the
			// exception text.
			html = RemoteInvoker.httpGet(url);
		} catch (Exception e) {
			AdLogger.log("LoadTask", url, e);
			error = e.toString();
		}
		fetched = true;
		new Handler(Looper.getMainLooper()).post(this);
	}
}
