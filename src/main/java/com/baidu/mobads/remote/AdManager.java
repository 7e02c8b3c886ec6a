/*
 * Keeps the app id and secret in static fields set by the host, and answers device, display and
 * network questions from the Context it is given. checkPermissions throws on the first missing
 * permission, while checkSdk only logs. installApp and openApp start system activities for a
 * downloaded apk or an installed package.
 */
package com.baidu.mobads.remote;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.RemoteInvoker;
import com.baidu.mobads.remote.util.SdkInfo;

import java.io.File;

/**
 * The app's ad settings and the facts about the device and network that the ads use.
 */
public final class AdManager {
	/** Permissions every ad needs; AdView refuses to register without them. */
	private static final String[] PERMISSIONS = { "android.permission.INTERNET",
			"android.permission.ACCESS_NETWORK_STATE" };
	/**
	 * Both are process-wide and empty until set; their getters ignore the Context, so every caller
	 * sees the last value set.
	 */
	private static String appId = "";
	private static String appSec = "";

	private AdManager() {
	}

	public static void setAppId(String id) {
		appId = id;
	}

	public static String getAppId(Context context) {
		return appId;
	}

	public static void setAppSec(String sec) {
		appSec = sec;
	}

	public static String getAppSec(Context context) {
		return appSec;
	}

	public static String getAppPackage(Context context) {
		return context.getPackageName();
	}

	public static String getDeviceId(Context context) {
		// ANDROID_ID may come back null, and it becomes "" so that callers such as URL builders
		// can append it directly.
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	/** "wifi", "mobile" for any other connected network, or "none". */
	public static String getActiveType(Context context) {
		NetworkInfo info = activeNetwork(context);
		// A network that is active but not connected counts as "none"; any other connected type,
		// such as ethernet, reports "mobile".
		if (info == null || !info.isConnected()) {
			return "none";
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	public static boolean networkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This is null when there is no default network, and both callers test for that.
		return cm.getActiveNetworkInfo();
	}

	public static DisplayMetrics getMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	public static int getWindowWidth(Context context) {
		return getMetrics(context).widthPixels;
	}

	public static int getWindowHeight(Context context) {
		return getMetrics(context).heightPixels;
	}

	public static String getPhoneOSBuildVersionSdk() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	/** Opens the install prompt for the apk, in a new task when asked. */
	public static void installApp(Context context, String pkg, File apk, boolean newTask) {
		AdLogger.log("AdManager.installApp", pkg, apk);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an activity;
		// CancelDLActivity passes true.
		if (newTask) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static void openApp(Context context, String pkg) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
		// The launch intent is null when pkg is not installed or has no launcher activity, and
		// then nothing is started.
		if (intent == null) {
			AdLogger.log("AdManager.openApp no launcher for", pkg);
			return;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void checkPermissions(Context context) {
		// Checked in array order, so when both permissions are missing the exception names
		// INTERNET.
		for (String permission : PERMISSIONS) {
			if (!RemoteInvoker.hasPermission(context, permission)) {
				throw new SecurityException("Cannot request ads without permission " + permission);
			}
		}
	}

	/** Logs the versions in use, and warns when the app lacks the host SDK's proxy activity. */
	public static void checkSdk(Context context) {
		AdLogger.log("AdManager.checkSdk remote", SdkInfo.VERSION, "os", getPhoneOSBuildVersionSdk());
		if (!RemoteInvoker.hasProxyActivity(context)) {
			AdLogger.warn("AdManager.checkSdk: no activity", RemoteInvoker.getProxyActivityName(),
					"declared, landing pages open in the browser");
		}
	}
}
