/*
 * Background job for one ad's JSON. It first trims the cache through VideoPool.validateResources,
 * then makes sure the "vurl" file is stored locally, plus the "w_picurl" file for type "video". A
 * missing file is downloaded only while the network is available, and a file already present is
 * passed to touchFile instead.
 */
package com.baidu.mobads.remote.video;

import java.net.URL;

import org.json.JSONObject;

import com.baidu.mobads.remote.AdManager;
import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.RemoteInvoker;

class VideoDownloadThread extends Thread {
	final String json;
	final VideoService.VideoPool pool;
	VideoDownloadThread(VideoService.VideoPool pool, String json) {
		this.pool = pool;
		this.json = json;
	}

	@Override
	public void run() {

		// Paths stay empty until they are resolved, so the catch block deletes only files whose
		// names were reached.
		String vPath = "";
		String pPath = "";
		try {
			pool.validateResources();
			JSONObject jsonObj = new JSONObject(json);

			String v_url = jsonObj.getString("vurl").trim();
			vPath = RemoteInvoker.getFileName(v_url);
			if (!RemoteInvoker.fileExists(false, pool.context, vPath)) {
				if (AdManager.networkAvailable(pool.context))
					RemoteInvoker.download(false, pool.context, new URL(v_url), vPath);
			} else {
				RemoteInvoker.touchFile(false, pool.context, vPath);
			}
			String typeStr = jsonObj.getString("type");
			if (typeStr.equals("video")) {
				String w_pic_url = jsonObj.getString("w_picurl").trim();
				pPath = RemoteInvoker.getFileName(w_pic_url);
				if (!RemoteInvoker.fileExists(false, pool.context, pPath)) {
					if (AdManager.networkAvailable(pool.context))
						RemoteInvoker.download(false, pool.context, new URL(w_pic_url), pPath);
				} else {
					RemoteInvoker.touchFile(false, pool.context, pPath);
				}
			}
			
			// Reading "id" here can still throw, and then the files just fetched are deleted as
			// well.
			AdLogger.log("VideoPool.update new", jsonObj.getString("id"), vPath, pPath);
			AdLogger.log("new videos added");
		} catch (Exception e) {
			AdLogger.log(e);
			// drop partially downloaded files
			if (!pPath.equals("")) {
				RemoteInvoker.deleteFile(false, pool.context,pPath);
			}

			if (!vPath.equals("")) {
				RemoteInvoker.deleteFile(false, pool.context, vPath);
			}
		}
	}

}
