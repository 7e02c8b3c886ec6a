/*
 * Keeps static, URL-keyed registries of running Downloader instances and their package, title,
 * path and notification data, and starts download tasks from stored JSON records.
 * startDownload(Context) sets the application context, then resumes each stored unfinished record
 * not marked bdl or cancelState 3. startFromJson checks a record and hands a StartDownloadInfo to
 * a StartDownloadTask on a new thread. On completion the byte count is checked, "dl" state 3 is
 * saved for the package, the installer opens for the file, the URL's entries are cleared and a
 * notification may follow. getProgress reads a live downloader, else stored slice records, else
 * the stored state.
 */
package com.baidu.mobads.remote.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.baidu.mobads.remote.AdManager;
import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.RemoteInvoker;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloaderManager {
	static int startFlag = 1;
	static Map<String, Downloader> downloaders = new HashMap<String, Downloader>();
	static Map<String, PendingIntent> pendingIntents = new HashMap<String, PendingIntent>();
	static Map<String, Notification> notifications = new HashMap<String, Notification>(); // <url,Notification>
	static Map<String, Integer> notifyIds = new HashMap<String, Integer>();
	static Map<String, String> pkgNames = new HashMap<String, String>(); // <url,pkgName>
	static Map<String, String> titles = new HashMap<String, String>(); // <url,title>

	static Map<String, String> localPaths = new HashMap<String, String>(); // <url,localPath>

	static Map<String, Integer> dlCounts = new HashMap<String, Integer>(); // <url,count>

	static NotificationManager notificationManager;
	/**
	 * Incremented for every completion notification, so each one gets its own id.
	 */
	static int notificationId = 109321;
	static Object lock = new Object();
	/**
	 * Set only by startDownload(Context); notifications, installs and stored settings all rely on
	 * it, so that call has to happen first.
	 */
	protected static Context mContext;

	static Handler handler = new DownloadHandler();

	public static class StartDownloadInfo {
		public long contentLength;
		public String url;
		public String fileName;
		public String title;
		public String pkg;
		public int adid;
		public boolean autoOpen;
		public boolean ifPopNotif;
		public int dlWay;
		public int dlCnt;
		public boolean ifFromUnfinished = false; // 是否从未完成下载任务队列中开启
		public boolean bdl = false;
		public int cancelState = 0;
		public int canDelete = 0;
	}

	public static void startFromJson(Context context, JSONObject json) {
		String url = json.optString("url", "");
		String fileName = json.optString("name", "");
		String title = json.optString("title", "");
		String pkg = json.optString("pkg", "");
		int adid = json.optInt("adid", -1);
		boolean autoOpen = json.optBoolean("autoOpen", false);
		boolean ifPopNotif = json.optBoolean("popNotif", false);
		int dlWay = json.optInt("dlWay", 0);
		int dlCnt = json.optInt("dlCnt", 0);
		boolean bdl = json.optBoolean("bdl", false);
		long contentLength = json.optLong("contentLength", -1);
		int cancelState = json.optInt("cancelState", 0);
		int canDelete = json.optInt("canDelete", 0);

		AdLogger.log("DownloaderManager.startDownload json=" + json + " dlCnt=" + dlCnt,
				"contentLength=" + contentLength);

		// Any missing required field, or an adid left at -1, ends the call silently.
		if (url.equals("") || fileName.equals("") || title.equals("")
				|| pkg.equals("") || adid == -1)
			return;
		// -1 is also the default when the record has no contentLength key, so such records are
		// skipped.
		if (contentLength == -1) {
			return;
		}
		// dlWay 1 means wifi only; on any other active connection the URL's entries are cleared
		// instead of starting.
		if (dlWay == 1) {
			if (!AdManager.getActiveType(context).equals("wifi")) {
				AdLogger.log("DownloaderTask.startDownload wifi is not on,dlWay="
						+ dlWay);
				reset(url);
				return;
			}
		}

		StartDownloadInfo info = new StartDownloadInfo();
		info.contentLength = contentLength;
		info.url = url;
		info.fileName = fileName;
		info.title = title;
		info.pkg = pkg;
		info.adid = adid;
		info.autoOpen = autoOpen;
		info.ifPopNotif = ifPopNotif;
		info.dlWay = dlWay;
		info.dlCnt = dlCnt;
		// Every task started from a stored record is marked as coming from the unfinished queue.
		info.ifFromUnfinished = true;
		info.bdl = bdl;
		info.cancelState = cancelState;
		info.canDelete = canDelete;

		startDownload(context, info);
	}

	private static void notifyDownloaded(String title, String localfile) {
		AdLogger.log("notifyDownloadedInfo: title=" + title + ";localfile="
				+ localfile);
		Notification notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download_done;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		String tickerTextFinish = title + "下载完成";
		notification.tickerText = tickerTextFinish;

		Intent intent = createInstallIntent(localfile);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
				intent, 0);
		// Set the info for the views that show in the notification panel.
		notification
				.setLatestEventInfo(mContext, tickerTextFinish, "点击安装",
						contentIntent);
		notificationManager.notify(notificationId++, notification);
	}

	/**
	 * Returns the first URL registered for the package, or an empty string when none matches; with
	 * several matches the HashMap's iteration order decides.
	 */
	private static String findUrlByPkg(String pkg) {
		String liveUrl = "";
		for (String url : pkgNames.keySet()) {
			String apkname = pkgNames.get(url);
			if (pkg.equals(apkname)) {
				liveUrl = url;
				break;
			}
		}
		return liveUrl;
	}

	static void onDownloadComplete(int retCode, Downloader downloader,
			String url) {
		// retCode is compared with fileSize as a byte count; it is accepted within 1 byte, so for
		// fileSize 1000 a retCode of 999 passes but 998 does not.
		if (retCode <= 0) {
			return;
		}

		// 校验文件大小
		if (downloader.fileSize <= 0 || Math.abs(retCode - downloader.fileSize) >= 2) {
			return;
		}
		AdLogger.log("下载完成:" + downloader.filePath + downloader.fileSize + " "
				+ retCode);

		String pkg = pkgNames.get(url);
		boolean ifPopNotif = DLPrefsHelper.getDownloadPrefs(mContext, pkg)
				.optBoolean("popNotif", false);
		String title = titles.get(url);

		HashMap<String, String> akeyInfo = new HashMap<String, String>();
		// State 3 is what getProgress later reports as 100 once no downloader is left.
		akeyInfo.put("dl", "3");
		DLPrefsHelper.saveAkey(mContext, pkg, akeyInfo);

		AdLogger.log("DownloaderManager 开启监控");
		RemoteInvoker.invoke(mContext, "com.baidu.mobads.patch.ExtraQuery",
				"initMonitor", "{activity}|||{}");
		openFile(downloader.filePath);

		// Stops any remaining workers and removes every registry entry for the URL.
		if (downloaders.containsKey(url)) {
			reset(url);
		}

		// Read from the stored settings for the package rather than from the start request.
		if (ifPopNotif) {
			notifyDownloaded(title, downloader.filePath);
		}
	}

	static void openFile(String localfile) {
		Intent intent = createInstallIntent(localfile);
		mContext.startActivity(intent);
	}

	private static Intent createInstallIntent(String localfile) {
		// The package-archive MIME type routes the file to the installer; FLAG_ACTIVITY_NEW_TASK
		// is needed because mContext is the application context, not an Activity.
		Uri uri = Uri.fromFile(new File(localfile));
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setDataAndType(uri, "application/vnd.android.package-archive");
		return i;
	}

	public static int getDLs() {
		return downloaders.size();
	}

	public static Downloader getDownLoader(String url) {
		return downloaders.get(url);
	}

	public static int getProgress(Context context, DLObject dlObject) {
		int progress = 0;

		String thisPkg = dlObject.getPkg();

		Downloader downloader = downloaders.get(dlObject.getUrl());
		// Example: stored slices holding 250 of 1000 bytes give 25. With no records fileSize is 0,
		// so the live registry is searched by package instead and dlObject takes the URL found.
		if (downloader == null) { // 如果没有下载任务了，去db里查一下看完成度
			ProgressInfo taskInfo = Downloader.getTaskInfo(context,
					dlObject.getUrl());
			int fileSize = taskInfo.getFileSize();
			long downloadSize = taskInfo.getCompleteSize();
			AdLogger.log("DownloaderManager.getProgress from db:"
					+ dlObject.getPkg() + "    " + downloadSize + " / "
					+ fileSize);
			if (fileSize > 0) {
				return (int) (downloadSize * 100 / fileSize);
			} else {
				String myUrl = findUrlByPkg(thisPkg);
				downloader = downloaders.get(myUrl);
				dlObject.setUrl(myUrl);
				AdLogger.log("getProgress myUrl ：" + myUrl);
			}
		}

		if (downloader != null) {
			// The 100L keeps the multiplication in long, since downloadedSize * 100 overflows int
			// once downloadedSize passes about 21 million bytes.
			progress = (int) (downloader.downloadedSize * 100L / downloader.fileSize);
		} else {
			int currentState = DLPrefsHelper.getDownloadPrefs(context, thisPkg)
					.optInt("dl");
			// With no live task, 100 means a finished download and -1 means nothing is known.
			if (currentState == 3) {
				progress = 100;
			} else {
				progress = -1;
			}
		}

		return progress;
	}

	public static boolean isDownloading(String pkg) {
		boolean ret = false;
		// True when any registered download carries this package name.
		for (String apkname : pkgNames.values()) {
			if (apkname.equals(pkg)) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	public static void pause(String url) {
		AdLogger.log("DownloaderManager.pause");
		Downloader loader = downloaders.get(url);
		if (loader != null) {
			loader.pause();
		}
	}

	public static void reset(DLObject dlObject) {
		String url = dlObject.getUrl();
		// A URL with no live downloader is swapped for one found through the package name.
		if (!DownloaderManager.downloaders.containsKey(dlObject.getUrl())) {
			url = findUrlByPkg(dlObject.getPkg());
		}
		reset(url);
	}

	public static void reset(String url) {
		AdLogger.log("DownloaderManager.reset");
		// Any exception, such as a URL with no registered downloader, is only logged, and the
		// removals after it are skipped.
		try {
			Downloader loader = downloaders.get(url);
			loader.reset();
			downloaders.remove(url);
			pendingIntents.remove(url);
			notifications.remove(url);
			notificationManager.cancel(notifyIds.get(url));
			notifyIds.remove(url);
			pkgNames.remove(url);
			dlCounts.remove(url);
			titles.remove(url);
			localPaths.remove(url);
		} catch (Exception e) {
			AdLogger.log(e);
		}
	}

	public static void startDownload(Context context) {
		mContext = context.getApplicationContext();
		String connection = AdManager.getActiveType(context);
		// 网络类型为none时不进行下载
		if (connection.equals("none")) {
			return;
		}
		JSONArray jsonArray = DLPrefsHelper.getNotCompleteUrl(mContext);
		int len = jsonArray.length();
		for (int i = 0; i < len; i++) {
			try {
				JSONObject json = (JSONObject) jsonArray.get(i);
				boolean bdl = json.optBoolean("bdl", false);
				int cancelState = json.optInt("cancelState", 0);
				// Records marked bdl or with cancelState 3 are left alone.
				if (!bdl && cancelState != 3) {
					startFromJson(mContext, json);
				}
			} catch (JSONException e) {
				AdLogger.log("DonwnloaderManager", "获取json失败:" + i);
			}
		}
	}

	/**
	 * dlWay: 0无限制；1：wifi
	 * */
	public static void startDownload(Context context, StartDownloadInfo info) {
		// Each call starts its own thread running StartDownloadTask and returns at once.
		new Thread(new StartDownloadTask(info, context)).start();
	}
}
