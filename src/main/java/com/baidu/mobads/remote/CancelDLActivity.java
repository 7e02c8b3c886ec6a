/*
 * Turns each saved download record from DLPrefsHelper into a row placed by its dl code, and shows
 * every group expanded. A main-thread message reschedules itself each second to refresh the
 * adapter until onDestroy. Taps change both the saved record and the row.
 */
package com.baidu.mobads.remote;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;

import com.baidu.mobads.remote.download.AdListPrefHelper;
import com.baidu.mobads.remote.download.DLObject;
import com.baidu.mobads.remote.download.DLPrefsHelper;
import com.baidu.mobads.remote.download.DownloaderManager;
import com.baidu.mobads.remote.download.MgrExpandableListAdapter;
import com.baidu.mobads.remote.util.RemoteInvoker;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The download manager screen: group 0 holds unfinished downloads, group 1 finished ones and
 * group 2 those stopped here (record dl 2 or 5). A tap stops a running download, starts a stopped
 * one again or installs a finished one.
 */
public class CancelDLActivity extends Activity implements Handler.Callback,
		ExpandableListView.OnChildClickListener {
	/**
	 * The index is the groupId set in toDLObject: 0 for unfinished, 1 for finished, 2 for stopped.
	 */
	public static String[] groups = { "正在下载", "下载完成", "已停止" };

	/**
	 * Bound to the main looper with this as callback, so handleMessage runs on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper(), this);
	private MgrExpandableListAdapter adapter;
	private ExpandableListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JSONObject records = DLPrefsHelper.getAllPkgPref(this);
		JSONArray rows = new JSONArray();
		// Keys are package names; a key whose value is not a JSON object gets no row.
		for (Iterator<String> keys = records.keys(); keys.hasNext();) {
			String pkg = keys.next();
			JSONObject record = records.optJSONObject(pkg);
			if (record != null) {
				rows.put(toDLObject(pkg, record));
			}
		}
		adapter = new MgrExpandableListAdapter(this, handler, groups, rows);
		listView = new ExpandableListView(this);
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(this);
		for (int i = 0; i < groups.length; i++) {
			listView.expandGroup(i);
		}
		setContentView(listView);
		// arg1 carries the message kind; this first progress message starts the one-second loop in
		// handleMessage.
		handler.sendMessage(handler.obtainMessage(0, MgrExpandableListAdapter.MSG.UPDATE_PROGRESS_MSG.value, 0));
	}

	private DLObject toDLObject(String pkg, JSONObject record) {
		DLObject row = new DLObject();
		row.setPkg(pkg);
		row.setTitle(record.optString("title"));
		row.setUrl(record.optString("url"));
		row.setName(record.optString("name"));
		row.setAdid(record.optInt("adid", -1));
		row.setContentLength(record.optLong("contentLength", -1));
		row.setDlWay(record.optInt("dlWay"));
		row.setDlCnt(record.optInt("dlCnt"));
		String icon = AdListPrefHelper.getAdFromPkg(this, pkg).optString("icon", "");
		if (icon.lastIndexOf('.') > 0) {
			row.setIconPath(RemoteInvoker.md5(icon) + icon.substring(icon.lastIndexOf('.')));
		}
		// A missing dl reads as 0 and so falls to group 0, where the status depends on whether
		// DownloaderManager is running the package.
		int dl = record.optInt("dl");
		if (dl == 3) {
			row.setGroupId(1);
			row.setStatus("DOWNLOADED");
		} else if (dl == 2 || dl == 5) {
			row.setGroupId(2);
			row.setStatus("CANCELED");
		} else {
			row.setGroupId(0);
			row.setStatus(DownloaderManager.isDownloading(pkg) ? "DOWNLOADING" : "CANCELED");
			// A negative progress from getProgress shows as 0.
			row.setProgress(Math.max(0, DownloaderManager.getProgress(this, row)));
		}
		return row;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Any other kind is a request to expand the group in arg2.
		if (msg.arg1 == MgrExpandableListAdapter.MSG.UPDATE_PROGRESS_MSG.value) {
			adapter.tryUpdateList();
			// The same kind is reposted each second, so refreshes continue until onDestroy clears
			// the queue.
			handler.sendMessageDelayed(handler.obtainMessage(0, msg.arg1, 0), 1000);
		} else {
			listView.expandGroup(msg.arg2);
		}
		adapter.notifyDataSetChanged();
		return true;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		DLObject row = (DLObject) adapter.getChild(groupPosition, childPosition);
		String pkg = row.getPkg();
		JSONObject record = DLPrefsHelper.getDownloadPrefs(this, pkg);
		if (groupPosition == 1) {
			// This is the same external-storage bddownload directory that StartDownloadTask writes
			// to.
			File apk = new File(Environment.getExternalStorageDirectory(), "bddownload/" + record.optString("name"));
			AdManager.installApp(this, pkg, apk, true);
		} else if ("DOWNLOADING".equals(row.getStatus())) {
			// The record's dl becomes 2, so on the next open toDLObject puts the row in group 2;
			// on this screen it keeps its group.
			DownloaderManager.reset(row);
			HashMap<String, String> stopped = new HashMap<String, String>();
			stopped.put("dl", "2");
			DLPrefsHelper.saveAkey(this, pkg, stopped);
			row.setStatus("CANCELED");
		} else {
			// Restarts from the saved record with pkg added; if that throws, the tap is not
			// consumed and the row is left unchanged.
			try {
				record.put("pkg", pkg);
				DownloaderManager.startFromJson(this, record);
			} catch (Exception e) {
				return false;
			}
			row.setStatus("DOWNLOADING");
			// A restarted row from the stopped group moves to group 0.
			if (groupPosition == 2) {
				adapter.chgGroup(row, 2, 0);
			}
		}
		adapter.notifyDataSetChanged();
		return true;
	}

	@Override
	protected void onDestroy() {
		// Removes the pending refresh so that the loop stops with the activity.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
