/*
 * Keeps every download record as one JSON object, keyed by package name, stored as a string under
 * "pkgs" in the "__sdk_remote_dl" preferences. Every reader parses that string afresh, and every
 * writer parses it, changes one record and writes the whole object back with commit.
 * getNotCompletePkg and getNotCompleteUrl scan the records and skip those whose "dl" state is 2, 3
 * or 5. The ts written by saveDownloadStatus is what AdListPrefHelper.getAdList sorts on.
 */
package com.baidu.mobads.remote.download;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.mobads.remote.AdManager;
import com.baidu.mobads.remote.util.AdLogger;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DLPrefsHelper {

	int state = 0;

	// 获取安装包进度信息
	public static JSONObject getAllPkgPref(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("__sdk_remote_dl", Context.MODE_PRIVATE);
		JSONObject sds = new JSONObject();
		try {
			// Unparsable stored text is logged and an empty object is returned, so callers can
			// always iterate the result.
			sds = new JSONObject(prefs.getString("pkgs", "{}"));
		} catch (Exception e) {
			AdLogger.debug("PrefsHelper", e.getMessage());
		}
		return sds;
	}

	public static JSONObject getDownloadPrefs(Context context, String pkg) {

		SharedPreferences prefs = context.getSharedPreferences("__sdk_remote_dl", Context.MODE_PRIVATE);

		JSONObject pinfo = new JSONObject();
		try {
			JSONObject sds = new JSONObject(prefs.getString("pkgs", "{}"));
			JSONObject found = sds.optJSONObject(pkg);
			if (found != null) {
				// Returns the live stored record when there is one; otherwise an empty object,
				// never null.
				return found;
			}
		} catch (Exception e) {
			AdLogger.debug("PrefsHelper ", e.getMessage());
		}
		return pinfo;
	}

	// 拿到未完成的安装包信息
	public static JSONArray getNotCompletePkg(Context context) {

		JSONArray ret = new JSONArray();
		SharedPreferences prefs = context.getSharedPreferences("__sdk_remote_dl", Context.MODE_PRIVATE);

		try {
			JSONObject sds = new JSONObject(prefs.getString("pkgs", "{}"));
			Iterator<String> keys = sds.keys();

			while (keys.hasNext()) {
				try {
					String pkg = keys.next();
					JSONObject info = (JSONObject) sds.get(pkg);

					// A record without an integer "dl" throws here and is skipped by the inner
					// catch, so one bad record does not hide the rest.
					int state = info.getInt("dl");
					// Records with dlWay 1 are listed only while AdManager reports the active
					// network type as "wifi".
					if ((info.optInt("dlWay", 0) == 1) &&
							(!AdManager.getActiveType(context).equals("wifi"))) {
						continue;
					}
					// A record in any state other than 2, 3 or 5 counts as not complete.
					if (state == 3 || state == 5 || state == 2) {
						continue;
					} else {
						ret.put(pkg);
					}

				} catch (Exception e) {
					AdLogger.debug("PrefsHelper", e.getMessage());
				}
			}

		} catch (Exception e) {
			AdLogger.debug("PrefsHelper.getNotCompletePkg", e.getMessage());
		}
		AdLogger.debug("PrefsHelper.getNotCompletePkg:" + ret);
		return ret;
	}

	public static JSONArray getNotCompleteUrl(Context context) {

		JSONArray ret = new JSONArray();
		SharedPreferences prefs = context.getSharedPreferences("__sdk_remote_dl", Context.MODE_PRIVATE);

		try {
			JSONObject sds = new JSONObject(prefs.getString("pkgs", "{}"));
			Iterator<String> keys = sds.keys();

			while (keys.hasNext()) {
				try {
					String pkg = keys.next();
					JSONObject info = (JSONObject) sds.get(pkg);

					// Unlike getNotCompletePkg, this applies no network check; a record missing
					// adid, url, name or title makes get throw, so it is left out.
					int state = info.getInt("dl");

					if (state == 3 || state == 5 || state == 2) {
						continue;
					} else {

						JSONObject item = new JSONObject();
						item.put("adid", info.get("adid"));
						item.put("url", info.get("url"));
						item.put("name", info.get("name"));
						item.put("title", info.get("title"));
						item.put("pkg", pkg);
						// Optional fields fall back to the same defaults saveDownloadStatus and
						// DLObject use, such as -1 for an unknown content length.
						item.put("autoOpen", info.optBoolean("autoOpen", false));
						item.put("popNotif", info.optBoolean("popNotif", false));
						item.put("dlWay", info.optInt("dlWay", 0));
						item.put("dlCnt", info.optInt("dlCnt", 0));
						item.put("bdl", info.optBoolean("bdl", false));
						item.put("contentLength", info.optLong("contentLength", -1));
						item.put("cancelState", info.optInt("cancelState", 0));
						item.put("canDelete", info.optInt("canDelete", 0));
						ret.put(item);
					}

				} catch (Exception e) {
					AdLogger.debug("PrefsHelper", e.getMessage());
				}
			}

		} catch (Exception e) {
			AdLogger.debug("PrefsHelper", e.getMessage());
		}
		AdLogger.debug("PrefsHelper.getNotCompleteUrl:" + ret);
		return ret;
	}

	public static void saveAkey(Context context, String pkg, HashMap<String, String> akeys) {
		if (pkg == null || "".equals(pkg) || akeys == null) {
			return;
		}

		try {
			SharedPreferences prefs = context.getSharedPreferences("__sdk_remote_dl", Context.MODE_PRIVATE);
			JSONObject sds = new JSONObject(prefs.getString("pkgs", "{}"));

			JSONObject info = null;
			// A missing record is created and put into sds before it is filled, so the new keys
			// are saved with it.
			if (sds.has(pkg)) {
				info = sds.getJSONObject(pkg);
			} else {
				info = new JSONObject();
				sds.put(pkg, info);
			}
			Iterator<String> it = akeys.keySet().iterator();
			while(it.hasNext()){
			String key = it.next();
			String data = akeys.get(key);
			if ( ! info.optString(key, "not_exist").equals("not_exsit")) {
				info.put(key, data);
			}

			}
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("pkgs", sds.toString());
			edit.commit();
		} catch (Exception e) {
			AdLogger.debug(e);
		}
	}

	public static void saveDownloadStatus(Context context, String pkg, int status, int adid, String url, String name,
			String title, long contentLength, boolean autoOpen, boolean popNotif, 
			int dlWay, int dlCnt, boolean bdl, int cancelState, int canDelete) {
		if (pkg == null || "".equals(pkg)) {
			return;
		}
		// -1 is the "no ad" default, as in DLObject; without a real adid nothing is stored.
		if (adid == -1) {
			return;
		}

		try {

			SharedPreferences prefs = context.getSharedPreferences("__sdk_remote_dl", Context.MODE_PRIVATE);
			JSONObject sds = new JSONObject(prefs.getString("pkgs", "{}"));

			JSONObject savePage = null;
			// The existing record is updated in place, so keys this method does not set, such as
			// those written by saveAkey, survive.
			if (sds.has(pkg)) {
				savePage = sds.getJSONObject(pkg);
			} else {
				savePage = new JSONObject();
			}
			savePage.put("dl", status);
			savePage.put("is", 0);
			savePage.put("adid", adid);
			savePage.put("url", url);
			savePage.put("name", name);
			savePage.put("title", title);
			savePage.put("dlTunnel", 3);
			savePage.put("autoOpen", autoOpen);
			savePage.put("popNotif", popNotif);
			savePage.put("dlWay", dlWay);
			// ts keeps the time of the first save, and dlTime is the time since then: first saved
			// at 1000 gives ts 1000 and dlTime about 0, and a save at 6000 keeps ts 1000 and sets
			// dlTime to about 5000.
			long ts = savePage.optLong("ts", System.currentTimeMillis());
			savePage.put("ts", ts);
			savePage.put("dlCnt", dlCnt);
			savePage.put("dlTime", System.currentTimeMillis()-ts);
			// A length of 0 or below leaves any earlier stored length in place.
			if (contentLength > 0) {
				savePage.put("contentLength", contentLength);
			}
			savePage.put("bdl", bdl);
			savePage.put("cancelState", cancelState);
			savePage.put("canDelete", canDelete);

			sds.put(pkg, savePage);

			AdLogger.debug("DLPrefsHelper.saveDownloadStatus savePage:" + savePage,
					"contentLength:" + contentLength);

			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("pkgs", sds.toString());
			edit.commit();
		} catch (Exception e) {
			AdLogger.debug("PrefsHelper", e.toString());
		}
	}

}
