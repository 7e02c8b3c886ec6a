package com.baidu.mobads.remote.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the download_info rows of DownloadDbHelper. The download threads share one
 * Dao, so each call holds it; a call after closeDb opens the database again.
 */
class Dao {
	private final DownloadDbHelper helper;

	Dao(Context context) {
		helper = new DownloadDbHelper(context);
	}

	/** True when no rows are saved for the url, so that its download starts from nothing. */
	synchronized boolean hasNoInfos(String url) {
		Cursor cursor = helper.getReadableDatabase().rawQuery(
				"select count(*) from download_info where url=?", new String[] { url });
		try {
			// A count query that returns no row counts as zero rows.
			return !cursor.moveToFirst() || cursor.getInt(0) == 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * There is one insert per info and no transaction, so a failure partway leaves the earlier
	 * rows saved.
	 */
	synchronized void saveInfos(List<DownloadInfo> infos) {
		SQLiteDatabase db = helper.getWritableDatabase();
		for (DownloadInfo info : infos) {
			db.execSQL("insert into download_info(thread_id,start_pos,end_pos,compelete_size,url) values (?,?,?,?,?)",
					new Object[] { info.getThreadId(), info.getStartPos(), info.getEndPos(),
							info.getCompeleteSize(), info.getUrl() });
		}
	}

	synchronized List<DownloadInfo> getInfos(String url) {
		List<DownloadInfo> infos = new ArrayList<DownloadInfo>();
		Cursor cursor = helper.getReadableDatabase().rawQuery(
				"select thread_id,start_pos,end_pos,compelete_size,url from download_info where url=?",
				new String[] { url });
		try {
			while (cursor.moveToNext()) {
				// Positions and sizes are read as int, which limits them to 2^31-1 bytes.
				infos.add(new DownloadInfo(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2),
						cursor.getInt(3), cursor.getString(4)));
			}
		} finally {
			cursor.close();
		}
		return infos;
	}

	/**
	 * Only the completed size changes; the range stored by saveInfos stays as it was.
	 */
	synchronized void updateInfos(int threadId, int completeSize, String url) {
		helper.getWritableDatabase().execSQL(
				"update download_info set compelete_size=? where thread_id=? and url=?",
				new Object[] { completeSize, threadId, url });
	}

	synchronized void deleteInfos(String url) {
		helper.getWritableDatabase().execSQL("delete from download_info where url=?", new Object[] { url });
	}

	synchronized void closeDb() {
		helper.close();
	}
}
