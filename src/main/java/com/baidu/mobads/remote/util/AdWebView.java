package com.baidu.mobads.remote.util;

import android.content.Context;
import android.graphics.Color;
import android.webkit.WebView;

/**
 * A WebView for ad pages, with JavaScript on. A transparent one lets the activity show through
 * around the page; a focused one takes the keys, so that its OnKeyListener hears the back key.
 */
public class AdWebView extends WebView implements FloatListener {

	/**
	 * FloatListener has no methods; implementing it only marks this view as one the back key takes
	 * off.
	 */
	public AdWebView(Context context, boolean transparent, boolean focused) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		if (transparent) {
			setBackgroundColor(Color.TRANSPARENT);
		}
		if (focused) {
			setFocusable(true);
			setFocusableInTouchMode(true);
			// Focus is taken at construction, so the back key reaches this view's key listener.
			requestFocus();
		}
	}
}
