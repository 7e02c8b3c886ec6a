/*
 * Reacts to two kinds of message, looking each download up by URL in DownloaderManager's shared
 * static maps. A what of 1 refreshes the progress notification for that URL, logs the percentage
 * and then passes the downloaded size to DownloaderManager.onDownloadComplete. A what of 2 asks
 * DownloaderManager to open the file named by the message object. Other what values are ignored.
 */
package com.baidu.mobads.remote.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Handler;
import android.os.Message;

import com.baidu.mobads.remote.util.AdLogger;

final class DownloadHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            String url = (String) msg.obj;
            Downloader d = DownloaderManager.downloaders.get(url);
            // An unknown URL gives null and a zero fileSize would divide by zero in the
            // percentage, so both cases skip the update.
            if (d != null && d.fileSize > 0) {
                d.startTime = System.currentTimeMillis();

                long currentLength = d.downloadedSize;

                Notification noti = DownloaderManager.notifications.get(url);
                PendingIntent contentIntent = DownloaderManager.pendingIntents.get(url);
                // The percentage multiplies before it divides, so 512 of 2048 gives 512 * 100 /
                // 2048 = 25 rather than collapsing to 0, and any fraction is truncated.
                noti.setLatestEventInfo(DownloaderManager.mContext, DownloaderManager.titles.get(url),
                        "正在下载   " + (currentLength * 100 / d.fileSize) + "%",
                        contentIntent);

                AdLogger.log("DownloaderManager.handler 正在下载   "
                        + (currentLength * 100 / d.fileSize) + "%");
                DownloaderManager.notificationManager.notify(
                        DownloaderManager.notifyIds.get(url), noti);
                DownloaderManager.onDownloadComplete(d.downloadedSize, d, url);
            }
        } else if (msg.what == 2) {
            DownloaderManager.openFile((String) msg.obj);
        }

    }


}
