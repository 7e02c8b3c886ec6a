package com.baidu.mobads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the host SDK's proxy activity, which the host app declares: it starts the remote
 * activity named by extra remote_activity with the same extras, and finishes.
 */
public class AppActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent remote = new Intent(getIntent());
		remote.setClassName(this, getIntent().getStringExtra("remote_activity"));
		startActivity(remote);
		finish();
	}
}
