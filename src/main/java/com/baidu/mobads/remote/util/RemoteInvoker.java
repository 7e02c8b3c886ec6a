package com.baidu.mobads.remote.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;

import com.baidu.mobads.remote.AdView;
import com.baidu.mobads.remote.download.DLPrefsHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shared helpers: calls into the host SDK, class resources, files, HTTP and intents. A boolean
 * "external" chooses external storage when true and the app's files dir when false.
 */
public final class RemoteInvoker {

	/** The one dialog an ad shows at a time; AdView dismisses it when it is hidden. */
	public static Dialog dialog;

	private RemoteInvoker() {
	}

	/**
	 * Calls the static method of the host SDK's class with the "|||"-separated arguments, where
	 * "{activity}" stands for the context. A missing class or method is only logged.
	 */
	public static void invoke(Context context, String className, String methodName, String args) {
		try {
			// A limit of -1 keeps trailing empty parts, so "a|||" gives two arguments. The
			// argument count then decides which method is chosen.
			String[] parts = args.split("\\|\\|\\|", -1);
			Object[] values = new Object[parts.length];
			for (int i = 0; i < parts.length; i++) {
				// All other arguments stay Strings, so parameters must accept a String or a
				// Context. Any other type fails in invoke and is only logged.
				values[i] = "{activity}".equals(parts[i]) ? context : parts[i];
			}
			// The class is loaded and initialised through the host SDK's loader, not this class's
			// own.
			Class<?> cls = Class.forName(className, true, AdView.getProxyLoader());
			for (Method method : cls.getMethods()) {
				// The first public method with this name and arity wins; getMethods gives no fixed
				// order among same-arity overloads.
				if (method.getName().equals(methodName) && method.getParameterTypes().length == values.length) {
					// The receiver is null, so only static methods work. An instance method
					// throws, and that is only logged.
					method.invoke(null, values);
					return;
				}
			}
			AdLogger.log("RemoteInvoker.invoke no method", className, methodName);
		} catch (Exception e) {
			AdLogger.log("RemoteInvoker.invoke", className, methodName, e);
		}
	}

	/**
	 * Answers "{originalUrl}": the url the package was downloaded from, as its saved download
	 * record holds it, or "" without a record. The map carries no values for it.
	 */
	public static String invoke(Context context, String pkg, String template, Map<String, String> values) {
		// The template and the map are not read.
		return DLPrefsHelper.getDownloadPrefs(context, pkg).optString("url", "");
	}

	/** The bytes of the class resource /res/NAME, or null when there is none. */
	public static byte[] loadResource(String name) {
		// The leading slash looks the name up from the classpath root, not this class's package.
		InputStream in = RemoteInvoker.class.getResourceAsStream("/res/" + name);
		if (in == null) {
			return null;
		}
		try {
			return readAll(in);
		} catch (IOException e) {
			AdLogger.log("RemoteInvoker.loadResource", name, e);
			return null;
		}
	}

	public static Bitmap loadBitmap(URL url, boolean mutable) {
		try {
			// readAll closes the stream, including on failure.
			return decodeBitmap(readAll(url.openStream()), mutable);
		} catch (Exception e) {
			AdLogger.log("RemoteInvoker.loadBitmap", url, e);
			return null;
		}
	}

	public static Bitmap decodeBitmap(byte[] data, boolean mutable) {
		if (data == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = mutable;
		// Data that cannot be decoded yields null, just as null data does.
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	public static String md5(String text) {
		try {
			// Every Java platform provides MD5 and UTF-8, so the IllegalStateException is not
			// expected in practice.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff keeps negative bytes from sign-extending. Each byte gives two
				// digits, 32 in all.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The cache file name for a url; VideoService evicts only names with this prefix. */
	public static String getFileName(String url) {
		return "__sdk_" + md5(url);
	}

	public static String getFilePath(Context context, String name) {
		return localFile(false, context, name).getPath();
	}

	public static boolean fileExists(boolean external, Context context, String name) {
		return localFile(external, context, name).exists();
	}

	public static void touchFile(boolean external, Context context, String name) {
		localFile(external, context, name).setLastModified(System.currentTimeMillis());
	}

	public static void deleteFile(boolean external, Context context, String name) {
		localFile(external, context, name).delete();
	}

	public static InputStream openLocalFile(boolean external, Context context, String name) {
		try {
			return new FileInputStream(localFile(external, context, name));
		} catch (IOException e) {
			AdLogger.log("RemoteInvoker.openLocalFile", name, e);
			return null;
		}
	}

	public static void download(boolean external, Context context, URL url, String name) throws IOException {
		fetch(url, localFile(external, context, name));
	}

	public static void downloadFile(boolean external, Context context, URL url, String name, String folder)
			throws IOException {
		// The folder is relative to the chosen storage directory and is created by fetch.
		fetch(url, localFile(external, context, folder + "/" + name));
	}

	public static boolean saveBitmap(Context context, Bitmap bitmap, String path, Bitmap.CompressFormat format) {
		if (bitmap == null) {
			return false;
		}
		File file = new File(path);
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG ignores the quality of 100; lossy formats use it.
			return bitmap.compress(format, 100, out);
		} catch (IOException e) {
			AdLogger.log("RemoteInvoker.saveBitmap", path, e);
			return false;
		}
	}

	/** An HTTP GET whose answer is read and dropped. */
	public static void sendRequest(Context context, String url) {
		try {
			httpGet(url);
		} catch (Exception e) {
			AdLogger.log("RemoteInvoker.sendRequest", url, e);
		}
	}

	/** The body of a successful HTTP GET; any other answer throws. */
	public static String httpGet(String url) throws IOException {
		HttpURLConnection conn = open(new URL(url));
		try {
			// Any answer but 200, including 204, throws. sendRequest logs that failure; other
			// callers get the IOException.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			// The body is decoded as UTF-8 whatever charset the server names.
			return new String(readAll(conn.getInputStream()), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets a non-activity context, such as the application, start the activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void callPhone(Context context, String number) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static boolean isPackageInstalled(Context context, String pkg) {
		try {
			return context.getPackageManager().getPackageInfo(pkg, 0) != null;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The icon of an apk file, or null when it cannot be read. */
	public static Bitmap loadApkIcon(Context context, File apk) {
		PackageManager pm = context.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), 0);
		if (info == null) {
			return null;
		}
		ApplicationInfo app = info.applicationInfo;
		// Pointing both source dirs at the archive lets loadIcon read the icon from an apk that is
		// not installed.
		app.sourceDir = apk.getPath();
		app.publicSourceDir = apk.getPath();
		Drawable icon = app.loadIcon(pm);
		if (icon instanceof BitmapDrawable) {
			return ((BitmapDrawable) icon).getBitmap();
		}
		// A drawable with no intrinsic size reports -1, and createBitmap rejects sizes below 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()),
				Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		icon.draw(canvas);
		return bitmap;
	}

	public static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/** The host SDK's activity that starts the remote activity named by extra remote_activity. */
	public static String getProxyActivityName() {
		return AdView.getProxyPackName() + ".AppActivity";
	}

	public static boolean hasProxyActivity(Context context) {
		Intent intent = new Intent();
		intent.setClassName(context, getProxyActivityName());
		return context.getPackageManager().resolveActivity(intent, 0) != null;
	}

	/**
	 * INSTALLED (downloaded here and installed), INSTALLED_BY_OTHER (installed, no download record),
	 * DOWNLOADED (record done and its file in external bddownload/), DOWNLOADING (file name in the
	 * list), else NONE.
	 */
	public static String getDownloadStatus(Context context, String pkg, String fileName, List<String> downloading) {
		JSONObject record = DLPrefsHelper.getDownloadPrefs(context, pkg);
		if (isPackageInstalled(context, pkg)) {
			// Only the presence of "dl" matters here, not its value.
			return record.has("dl") ? "INSTALLED" : "INSTALLED_BY_OTHER";
		}
		// optInt gives 0 when "dl" is missing, so only a record marked 3 together with an existing
		// file counts as done.
		if (record.optInt("dl") == 3 && fileExists(true, context, "bddownload/" + fileName)) {
			return "DOWNLOADED";
		}
		// The list is matched on the file name, not the package name.
		return downloading.contains(fileName) ? "DOWNLOADING" : "NONE";
	}

	private static File localFile(boolean external, Context context, String name) {
		File dir = external ? Environment.getExternalStorageDirectory() : context.getFilesDir();
		return new File(dir, name);
	}

	private static HttpURLConnection open(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// The connect and read timeouts are each 10 seconds, so a stalled server fails the call
		// instead of blocking its thread for good.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		return conn;
	}

	/**
	 * An HTTP GET into a temporary file beside the file, renamed to it once whole, so that the file
	 * exists only complete; a failed fetch leaves no file behind.
	 */
	private static void fetch(URL url, File file) throws IOException {
		file.getParentFile().mkdirs();
		File part = new File(file.getPath() + ".part");
		HttpURLConnection conn = open(url);
		// getInputStream throws for 4xx and 5xx answers, so error pages are never saved as the
		// file.
		try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
			copy(in, out);
		} catch (IOException e) {
			// The partial file is removed before the exception goes on to the caller.
			part.delete();
			throw e;
		} finally {
			conn.disconnect();
		}
		part.renameTo(file);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		// The caller's stream is closed here, whether or not the read succeeds.
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(input, out);
			return out.toByteArray();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		// A read of 0 bytes simply loops; only -1 ends the copy.
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
	}
}
