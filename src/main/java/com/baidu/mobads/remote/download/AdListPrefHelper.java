/*
 * Stores one ad JSON string per package name in the "__sdk_remote_adlist" preferences and answers
 * batched lookups for them. saveJson writes an entry and getAdFromPkg reads one back as a parsed
 * object. getAdList joins these entries with the download records from
 * DLPrefsHelper.getAllPkgPref, which supply each package's ts, and walks packages newest first.
 * Each package is matched to a requested key by the URL RemoteInvoker reports for it, or otherwise
 * by its download status.
 */
package com.baidu.mobads.remote.download;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.baidu.mobads.remote.DownloaderTask;
import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.RemoteInvoker;

public class AdListPrefHelper {
	public static JSONObject getAdFromPkg(Context context, String pkg) {
		SharedPreferences prefs = context.getSharedPreferences(
				"__sdk_remote_adlist", Context.MODE_PRIVATE);
		// A package with no entry yields "{}", and unparsable stored text falls back to an empty
		// object, so the result is never null.
		String adjson = prefs.getString(pkg, "{}");
		JSONObject ret = null;
		try {
			ret = new JSONObject(adjson);
		} catch (Exception e) {
			ret = new JSONObject();
		}

		return ret;
	}
	
	
	/**
	 * req maps a download URL, or a download status such as DOWNLOADED, to a maximum count, for
	 * example {"u1":2}. Keys with non-integer values are skipped. The result maps each requested
	 * key to an array of at most that many stored ad JSON strings of the packages with that URL or
	 * in that status, newest ts first.
	 */
	public static JSONObject getAdList(Context context, String req) {
		JSONObject ret = new JSONObject();
		// A key whose value is not an integer is logged and skipped on its own; if req itself
		// cannot be parsed, need stays empty and the method returns an empty object.
		HashMap<String, Integer> need = new HashMap<String, Integer>();
		AdLogger.debug("AdListPrefHelper.getAdList:需要：" + req);
		try {
			JSONObject jnee = new JSONObject(req);
			Iterator<String> keys  = jnee.keys();
			while (keys.hasNext()) {
				try {
					String key = keys.next();
					int v = jnee.getInt(key);
					need.put(key, v);
				} catch (Exception e) {
					AdLogger.debug(e);
				}
			}
		} catch (Exception e) {
			AdLogger.debug(e);
		}

		try {
			JSONObject sds = DLPrefsHelper.getAllPkgPref(context);
			Iterator<String> keys = sds.keys();
			// Keyed by ts with a descending comparator, so iteration runs newest first; two
			// packages with the same ts share one slot and the later one read replaces the
			// earlier.
			TreeMap<Long, String> tree = new TreeMap<Long, String>(
					new DescendingLongComparator());
			while (keys.hasNext()) {
				try {
					String pkg = keys.next();
					JSONObject info = (JSONObject) sds.get(pkg);
					long ts = info.optLong("ts", 0);
					AdLogger.debug("AdListPrefHelper.get ts:" + pkg + ":" + ts);
					// Records with no ts, or a ts of 0, never take part in the list.
					if (ts != 0) {
						tree.put(ts, pkg);
					}

				} catch (Exception e) {
					AdLogger.debug(e);
				}
			}
			
			Iterator<Long> tss = tree.keySet().iterator();

			while (tss.hasNext()) {
				try {
					long ts = tss.next();
					String pkg = tree.get(ts);
					
					String downloadURL = RemoteInvoker.invoke(context, pkg, "{originalUrl}", new HashMap<String, String>());
					AdLogger.debug("AdListPrefHelper.getAdList:" + pkg +":"+ downloadURL);
					if (!need.containsKey(downloadURL)) {
						// not asked for by its URL: the key is then its download status
						downloadURL = RemoteInvoker.getDownloadStatus(context, pkg, sds.getJSONObject(pkg).optString("name"),
								DownloaderTask.downloadList);
					}
					if ( need.containsKey(downloadURL) ) {
						JSONArray child = ret.optJSONArray(downloadURL);
						if ( child == null ) {
							child = new JSONArray();
						}
						// Once a key's array holds the requested count, older matches are skipped:
						// for {"u1":2} and three packages with URL u1 at ts 30, 20 and 10, only
						// the ads of 30 and 20 are returned.
						if (child.length() < need.get(downloadURL)) {
							SharedPreferences prefs = context.getSharedPreferences(
								"__sdk_remote_adlist", Context.MODE_PRIVATE);
							String adjson = prefs.getString(pkg, "");
							if ( adjson.equals("") ) {
								// A package with no saved ad string adds nothing, and the key is
								// only put into the result if another package filled it.
								continue;
							}
							child.put(adjson);
						}
						ret.put(downloadURL, child);
					}
				} catch (Exception e) {
					AdLogger.debug(e);
				}
				
	
			}
			AdLogger.debug("AdListPrefHelper.getAdList:返回" + ret);

		} catch (Exception e) {
			AdLogger.debug(e);
		}
		return ret;
	}

	public static void saveJson(Context context, String pkg, String adjson) {
		if (pkg == null || "".equals(pkg)) {
			return;
		}

		try {
			AdLogger.debug("AdListPrefHelper.getAdList:保存：" + pkg + ":adJson"+ adjson);
			SharedPreferences prefs = context.getSharedPreferences("__sdk_remote_adlist", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(pkg, adjson);
			edit.commit();
		} catch (Exception e) {
			AdLogger.debug("PrefsHelper", e.toString());
		}
	}
}
