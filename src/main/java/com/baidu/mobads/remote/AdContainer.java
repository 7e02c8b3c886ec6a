package com.baidu.mobads.remote;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.RemoteInvoker;

import java.net.URLEncoder;

/**
 * The content of an AdView: loads its ad page, shows it in an AdContentView and reports the ad's
 * events to the listener.
 */
public class AdContainer extends RelativeLayout {
	/** The ad server's page; the system property mobads.adpage points a run at another one. */
	static final String AD_PAGE_URL = "http://adhost.example/ads/page.html";

	private final AdView adView;
	private final boolean containerOption;
	private final String data;
	private final ContentHolder contentHolder;
	private final CallbackListener listener = new CallbackListener();
	private boolean ready = false;
	private boolean active = false;
	/** A fetch is under way; refresh() then only asks for the ad to be presented when it ends. */
	private boolean loading = true;
	/**
	 * This is set when refresh() comes during a fetch for a view that is not preloading. onLoaded
	 * then presents the ad once.
	 */
	private boolean presentOnLoad = false;

	public AdContainer(Context context, boolean containerOption, String containerData, AdView adView) {
		super(context);
		this.adView = adView;
		this.containerOption = containerOption;
		AdContentView contentView = new AdContentView(context);
		contentView.setWebViewClient(new ClickClient());
		contentHolder = new ContentHolder(context, contentView);
		addView(contentHolder, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Given container data is used as the URL as it is. Without it, the URL is built from the
		// app id, ad id and size.
		data = containerData != null ? containerData : adPageUrl(context);
		// The fetch starts here, which is why loading starts as true.
		adView.loadInBackground(data);
	}

	private String adPageUrl(Context context) {
		// For example, app id "a b", ad id "x" and size 0 give
		// AD_PAGE_URL?appsid=a+b&adid=x&size=0.
		return System.getProperty("mobads.adpage", AD_PAGE_URL) + "?appsid=" + encode(AdManager.getAppId(context))
				+ "&adid=" + encode(adView.adId) + "&size=" + adView.adSize;
	}

	/**
	 * A null value, or a failed encoding, gives an empty parameter instead of an exception.
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/** LoadTask's result, on the UI thread: a null page is a failed load. */
	void onLoaded(String url, String html, String error) {
		// This is cleared before the failure check, so a later refresh() fetches again even after
		// a failed load.
		loading = false;
		if (html == null) {
			listener.onAdFailed(error);
			return;
		}
		AdContentView contentView = contentHolder.getContentView();
		// The view is null once the container has been detached; the page is then dropped and
		// ready stays false.
		if (contentView == null) {
			return;
		}
		contentView.loadDataWithBaseURL(url, html, "text/html", "utf-8", null);
		ready = true;
		// A page that arrives while the ad is on screen replaces the one shown and is reported as
		// a switch, not as ready.
		if (active) {
			listener.onAdSwitch();
			return;
		}
		listener.onAdReady(adView);
		if (adView.isPreLoad) {
			listener.onInterstitialPreloadEnd();
		} else if (presentOnLoad) {
			presentOnLoad = false;
			// ready is now set, so refresh() presents the ad unless the view has gone back to
			// preloading.
			refresh();
		} else {
			adView.setVisibility(VISIBLE);
		}
	}

	/**
	 * Presents a loaded ad that is no longer preloading; otherwise loads the ad again, or, while a
	 * fetch is under way, presents the ad when it arrives.
	 */
	void refresh() {
		if (ready && !adView.isPreLoad) {
			adView.setVisibility(VISIBLE);
			listener.onInterstitialAdPresent();
		} else if (loading) {
			// Only a request from a view that is not preloading is remembered; a later call made
			// while preloading clears it.
			presentOnLoad = !adView.isPreLoad;
		} else {
			loading = true;
			adView.loadInBackground(data);
		}
	}

	public boolean isReady() {
		return ready;
	}

	public boolean isActive() {
		return active;
	}

	public ContentHolder getContentHolder() {
		return contentHolder;
	}

	/** A show counts only for a view on screen that is no longer preloading. */
	void onShown() {
		// The show is counted once per activation; onHidden allows the next one.
		if (active || !adView.isAttachedToWindow() || adView.isPreLoad) {
			return;
		}
		active = true;
		AdContentView contentView = contentHolder.getContentView();
		if (contentView != null) {
			// This undoes any onPause from AdContentView.pauseVideo.
			contentView.onResume();
			contentView.resumeTimers();
		}
		listener.onAdShow(data);
		// An empty extra sends the plain stats URL as the show report.
		sendStats("");
	}

	void onHidden() {
		active = false;
	}

	void onDetached() {
		contentHolder.release();
	}

	void onLPFinish(String log) {
		sendStats("&lp=" + encode(log));
	}

	void onVideoPlayEnd(String log) {
		sendStats("&video=" + encode(log));
	}

	private void sendStats(final String extra) {
		final Context context = getContext();
		// The request runs off the UI thread, and its outcome is not checked.
		new Thread(new Runnable() {
			@Override
			public void run() {
				RemoteInvoker.sendRequest(context, AdView.getStatsUrl(context, containerOption) + extra);
			}
		}).start();
	}

	/** The ad click: tells the listener, then opens the landing page. */
	void onAdClick(String url) {
		listener.onAdClick(url);
		Context context = getContext();
		// Without the proxy activity, the landing page goes to RemoteInvoker.openUrl.
		if (RemoteInvoker.hasProxyActivity(context)) {
			Intent intent = new Intent();
			intent.setClassName(context, RemoteInvoker.getProxyActivityName());
			intent.putExtra("remote_activity", AppActivity.class.getName());
			intent.putExtra("curl", url);
			context.startActivity(intent);
		} else {
			RemoteInvoker.openUrl(context, url);
		}
	}

	public void setListener(Handler.Callback callback) {
		// This replaces any earlier callback. With null, events are still logged but not
		// delivered.
		listener.callback = callback;
	}

	public AdViewListener getListener() {
		return listener;
	}

	/** Holds the ad's content view until the container is detached. */
	public static final class ContentHolder extends FrameLayout {
		private AdContentView contentView;

		ContentHolder(Context context, AdContentView contentView) {
			super(context);
			this.contentView = contentView;
			addView(contentView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

		public AdContentView getContentView() {
			return contentView;
		}

		/**
		 * A second call does nothing, and afterwards getContentView returns null.
		 */
		void release() {
			if (contentView != null) {
				removeView(contentView);
				contentView.destroy();
				contentView = null;
			}
		}
	}

	/** A link the ad page opens is the ad click. */
	private final class ClickClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			AdLogger.log("AdContainer click", url);
			onAdClick(url);
			// Returning true stops the web view from loading the link itself, so every link counts
			// as a click.
			return true;
		}
	}

	/**
	 * Hands each event to the host's callback as a Message: its data's "event" is the listener
	 * method's name and obj its argument.
	 */
	static final class CallbackListener implements AdViewListener {
		Handler.Callback callback;

		private void send(String event, Object arg) {
			AdLogger.log("AdViewListener", event, arg);
			if (callback == null) {
				return;
			}
			Message msg = Message.obtain();
			msg.obj = arg;
			msg.getData().putString("event", event);
			// The callback runs at once on the caller's thread; the message never goes through a
			// Handler.
			callback.handleMessage(msg);
		}

		public void onAdClick(String info) {
			send("onAdClick", info);
		}

		public void onAdDismissed() {
			send("onAdDismissed", null);
		}

		public void onAdFailed(String reason) {
			send("onAdFailed", reason);
		}

		public void onAdReady(AdView adView) {
			send("onAdReady", adView);
		}

		public void onAdShow(String info) {
			send("onAdShow", info);
		}

		public void onAdSwitch() {
			send("onAdSwitch", null);
		}

		public void onInterstitialAdPresent() {
			send("onInterstitialAdPresent", null);
		}

		public void onInterstitialPreloadEnd() {
			send("onInterstitialPreloadEnd", null);
		}

		public void onVideoClickAd() {
			send("onVideoClickAd", null);
		}

		public void onVideoClickClose() {
			send("onVideoClickClose", null);
		}

		public void onVideoClickReplay() {
			send("onVideoClickReplay", null);
		}

		public void onVideoError() {
			send("onVideoError", null);
		}

		public void onVideoFinish() {
			send("onVideoFinish", null);
		}

		public void onVideoStart() {
			send("onVideoStart", null);
		}
	}
}
