package com.baidu.mobads.remote;

import android.content.Context;

import com.baidu.mobads.remote.download.AdListPrefHelper;
import com.baidu.mobads.remote.download.DownloaderManager;
import com.baidu.mobads.remote.util.RemoteInvoker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * An ad's download action: keeps the ad json and starts downloading the app. The file is named
 * by the md5 of the ad's originUrl (its url when it has none).
 */
public class DownloaderTask {
	/** File names of the downloads started in this process. */
	public static final List<String> downloadList = new ArrayList<String>();

	public DownloaderTask(Context context, String url, String title, String pkg, String adJson) {
		JSONObject ad;
		try {
			ad = new JSONObject(adJson);
		} catch (Exception e) {
			// Ad json that cannot be parsed gives the defaults below, while the raw text is still
			// saved.
			ad = new JSONObject();
		}
		AdListPrefHelper.saveJson(context, pkg, adJson);
		DownloaderManager.StartDownloadInfo info = new DownloaderManager.StartDownloadInfo();
		info.url = url;
		info.title = title;
		info.pkg = pkg;
		// The name comes from originUrl when the ad has one, so two download URLs with the same
		// originUrl share one file name.
		info.fileName = RemoteInvoker.md5(ad.optString("originUrl", url));
		info.adid = ad.optInt("adid", -1);
		info.autoOpen = ad.optBoolean("autoOpen", false);
		info.ifPopNotif = ad.optBoolean("popNotif", false);
		info.dlWay = ad.optInt("dlWay", 0);
		info.contentLength = ad.optLong("contentLength", -1);
		// Names are added before the start and never removed here, so a repeated ad adds its name
		// again.
		downloadList.add(info.fileName);
		DownloaderManager.startDownload(context, info);
	}
}
