/*
 * Lays out a vertical column in code: an optional close button, an optional description, and an
 * AdWebView that fills the rest. It then loads extra curl into the web view. The client hides the
 * description once a page finishes, and the button finishes the activity.
 */
package com.baidu.mobads.remote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobads.remote.util.AdWebView;

/**
 * The landing page: shows the page at extra curl. Extra close (true by default) adds a close
 * button; extra refreshDesc, when given, is shown until the page has loaded.
 */
public class AppActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		// With no "close" extra the default true applies, so the button is shown.
		if (intent.getBooleanExtra("close", true)) {
			Button close = new Button(this);
			close.setText("关闭");
			close.setOnClickListener(this);
			root.addView(close);
		}
		// Created even without refreshDesc because onPageFinished captures it; left out of the
		// layout, hiding it changes nothing.
		final TextView desc = new TextView(this);
		String refreshDesc = intent.getStringExtra("refreshDesc");
		if (refreshDesc != null) {
			desc.setText(refreshDesc);
			root.addView(desc);
		}
		AdWebView webView = new AdWebView(this, false, true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				desc.setVisibility(View.GONE);
			}
		});
		// Height 0 with weight 1 gives the web view all the height the views above leave.
		root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		setContentView(root);
		webView.loadUrl(intent.getStringExtra("curl"));
	}

	@Override
	public void onClick(View view) {
		finish();
	}
}
