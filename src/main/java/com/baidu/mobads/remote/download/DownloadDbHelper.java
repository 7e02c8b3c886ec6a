/*
 * Opens a SQLite database at schema version 1, named download.db unless another name is passed. On
 * first creation it builds a download_info table whose columns mirror the fields of DownloadInfo:
 * thread id, start and end positions, completed size and URL.
 */
package com.baidu.mobads.remote.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DownloadDbHelper extends SQLiteOpenHelper {
    public DownloadDbHelper(Context context) {
        super(context, "download.db", null, 1);
    }

    public DownloadDbHelper(Context context, String dbName) {
        super(context, dbName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table download_info(_id integer PRIMARY KEY AUTOINCREMENT, "
                + "thread_id integer, start_pos integer, end_pos integer, compelete_size integer,url char)");
    }

    /**
     * Both constructors fix the version at 1, so SQLiteOpenHelper has no higher version to upgrade
     * to and never calls this.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // do nothing
    }
}
