package com.baidu.mobads.remote;

import android.app.Activity;

import com.baidu.mobads.remote.util.AdWebView;

/**
 * Base of the JavaScript interfaces that an ad page in a web view of an activity reaches.
 */
public class JsInterfaceParent {

	/**
	 * Neither argument is stored here.
	 */
	public JsInterfaceParent(Activity activity, AdWebView webView) {
	}
}
