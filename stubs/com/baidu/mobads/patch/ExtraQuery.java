package com.baidu.mobads.patch;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the host SDK's patch module: each call is logged and kept, as "method json", for a
 * run to read.
 */
public final class ExtraQuery {
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private ExtraQuery() {
	}

	public static void initMonitor(Context context, String json) {
		keep("initMonitor " + json);
	}

	public static void sendActivation(Context context, String json) {
		keep("sendActivation " + json);
	}

	private static void keep(String call) {
		System.out.println("ExtraQuery." + call);
		calls.add(call);
	}
}
