package com.baidu.mobads.remote.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.baidu.mobads.remote.CancelDLActivity;
import com.baidu.mobads.remote.util.AdLogger;

import java.io.File;

/**
 * Starts one download into external storage bddownload/: registers it with DownloaderManager,
 * posts its progress notification, which opens the download manager screen, and saves its
 * record. The record is saved once the file size is known, so that the download can resume; a
 * download whose size cannot be had is dropped.
 */
class StartDownloadTask implements Runnable {
	/** The ranges a new download is split into. */
	static final int THREAD_COUNT = 3;

	private final DownloaderManager.StartDownloadInfo info;
	private final Context context;

	StartDownloadTask(DownloaderManager.StartDownloadInfo info, Context context) {
		this.info = info;
		// Only the application context is kept, so the task holds no activity.
		this.context = context.getApplicationContext();
	}

	@Override
	public void run() {
		String url = info.url;
		// The whole start runs under the lock, so two starts for one URL cannot both pass the
		// check below.
		synchronized (DownloaderManager.lock) {
			if (DownloaderManager.downloaders.containsKey(url)) {
				AdLogger.log("StartDownloadTask: already downloading", url);
				return;
			}
			// The first start's context is kept; later starts only refresh the notification
			// manager.
			if (DownloaderManager.mContext == null) {
				DownloaderManager.mContext = context;
			}
			DownloaderManager.notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			File dir = new File(Environment.getExternalStorageDirectory(), "bddownload");
			dir.mkdirs();
			String path = new File(dir, info.fileName).getPath();
			DownloaderManager.titles.put(url, info.title);
			DownloaderManager.pkgNames.put(url, info.pkg);
			DownloaderManager.localPaths.put(url, path);
			DownloaderManager.dlCounts.put(url, info.dlCnt);

			Notification notification = new Notification();
			notification.icon = android.R.drawable.stat_sys_download;
			notification.tickerText = info.title;
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			Intent intent = new Intent(context, CancelDLActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
			notification.setLatestEventInfo(context, info.title, "正在下载   0%", contentIntent);
			// Each download gets the next id, so its notification does not replace another's.
			int notifyId = DownloaderManager.notificationId++;
			DownloaderManager.notifications.put(url, notification);
			DownloaderManager.pendingIntents.put(url, contentIntent);
			DownloaderManager.notifyIds.put(url, notifyId);
			DownloaderManager.notificationManager.notify(notifyId, notification);

			Downloader downloader = new Downloader(url, info.contentLength, path, THREAD_COUNT, context,
					DownloaderManager.handler);
			DownloaderManager.downloaders.put(url, downloader);
			if (!info.ifFromUnfinished) {
				// a new start, not a resume: ranges saved for the url belong to an earlier download
				Dao dao = new Dao(context);
				dao.deleteInfos(url);
				dao.closeDb();
			}
			// prepare and start run while the lock is held, so other starts wait until they
			// return.
			ProgressInfo progress = downloader.prepare();
			if (progress.getFileSize() <= 0) {
				AdLogger.log("StartDownloadTask: no file size", url);
				// The download is dropped before any record is saved, so nothing resumes it.
				DownloaderManager.reset(url);
				return;
			}
			// It is saved as dl 1, which the download manager screen lists as unfinished.
			DLPrefsHelper.saveDownloadStatus(context, info.pkg, 1, info.adid, url, info.fileName, info.title,
					progress.getFileSize(), info.autoOpen, info.ifPopNotif, info.dlWay, info.dlCnt, info.bdl,
					info.cancelState, info.canDelete);
			downloader.start();
		}
	}
}
