/*
 * SQLite store of resume data. It keeps one row per download id and segment, holding the byte
 * position reached and a state shared by all rows of that id. DownService reads the state when a
 * download starts. The data methods are synchronized, so concurrent download threads take turns.
 */
package com.lanlaria.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 下载记录：每个下载元素各线程下载到的位置及其状态
 */
public class DownloadDb extends SQLiteOpenHelper {

    /** 最多的线程数 */
    private static final int MAX_SEGMENTS = 5;

    public DownloadDb(Context context) {
        // The database file is download.db, at schema version 1.
        super(context, "download.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // New rows get state 1 by default; (item_id, seg) is the primary key, so each segment has
        // at most one row.
        db.execSQL("CREATE TABLE segment (item_id TEXT NOT NULL, seg INTEGER NOT NULL,"
            + " position INTEGER NOT NULL, state INTEGER NOT NULL DEFAULT 1, PRIMARY KEY (item_id, seg))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void savePosition(String id, int segment, long position) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("position", position);
        String[] args = {id, String.valueOf(segment)};
        // Updates first and inserts only if no row matched, so an existing row keeps its state.
        // Example: the first save for (demo, 0) inserts a row with state 1, and later saves only
        // move the position.
        if (db.update("segment", values, "item_id = ? AND seg = ?", args) == 0) {
            values.put("item_id", id);
            values.put("seg", segment);
            db.insert("segment", null, values);
        }
    }

    /**
     * @return 各线程下载到的位置，没有记录的为0
     */
    public synchronized long[] getPositions(String id) {
        // MAX_SEGMENTS slots indexed directly by seg, so segment numbers run from 0 to 4.
        long[] positions = new long[MAX_SEGMENTS];
        Cursor cursor = getReadableDatabase().rawQuery(
            "SELECT seg, position FROM segment WHERE item_id = ?", new String[]{id});
        try {
            while (cursor.moveToNext()) {
                positions[cursor.getInt(0)] = cursor.getLong(1);
            }
        } finally {
            cursor.close();
        }
        return positions;
    }

    /**
     * @return 记录的状态（1：下载中，2：已下载完），没有记录时为0
     */
    public synchronized int getState(String id) {
        Cursor cursor = getReadableDatabase().rawQuery(
            "SELECT state FROM segment WHERE item_id = ? LIMIT 1", new String[]{id});
        try {
            // Reads one arbitrary row; this works because updateState writes the same state to
            // every row of the id.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public boolean contains(String id) {
        // Not synchronized itself, but it goes through the synchronized getState; true when a row
        // exists with a non-zero state.
        return getState(id) != 0;
    }

    public synchronized void updateState(int state, String id) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        // Changes every segment row of the id at once; an id with no rows is left untouched.
        getWritableDatabase().update("segment", values, "item_id = ?", new String[]{id});
    }

    public synchronized void delete(String id) {
        getWritableDatabase().delete("segment", "item_id = ?", new String[]{id});
    }
}
