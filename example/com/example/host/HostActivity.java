package com.example.host;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import com.baidu.mobads.remote.AdView;

/**
 * The host app's part: sets its app id and places a banner AdView whose callback prints each
 * event it hears.
 */
public class HostActivity extends Activity implements Handler.Callback {
	AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AdView.setAppSid("example-app");
		AdView.setProxyLoader(HostActivity.class.getClassLoader());
		RelativeLayout layout = new RelativeLayout(this);
		setContentView(layout);
		// With no container data, the container builds its ad page URL from the app id and ad id
		// set here.
		adView = new AdView(this, null, false, 0, "banner-1");
		adView.setListener(this);
		layout.addView(adView);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The event name comes from the message data and its argument from obj, as
		// CallbackListener fills them.
		HostExample.print("event " + msg.getData().getString("event") + ": " + msg.obj);
		// CallbackListener ignores the result, so returning false would change nothing.
		return true;
	}
}
