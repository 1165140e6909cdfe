/*
 * Creates and versions the SQLite file that holds song rows, defining one table whose column names
 * are public constants used by queries elsewhere. Android calls onCreate when the file does not
 * exist yet and onUpgrade when the stored version is below DATABASE_VERSION. getInstance hands out
 * one shared helper per process.
 */
package com.lordeno.flute.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "song.db";

    /**
     * Raising this number makes onUpgrade run on the next open, which discards all stored songs.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * TABLE_SONG
     */
    // table name
    public static final String TABLE_SONG = "table_song";
    // Fields
    public static final String COL_ID = "id";
    public static final String COL_NAME = "name";
    public static final String COL_ARTIST = "artist";
    public static final String COL_THUMB = "thumb";
    public static final String COL_FAVOURITE = "favourite";
    /**
     * Declared NOT NULL UNIQUE in the create statement, so each path identifies at most one row;
     * SongDao looks songs up by this column.
     */
    public static final String COL_PATH = "path";
    public static final String COL_SONG_ID = "songId";
    public static final String COL_OFFLINE = "ofline";
    public static final String COL_DOWNLOADABLE = "downloadable";
    public static final String COL_PLAY_COUNT = "play_count";
    public static final String COL_FAVOURITE_COUNT = "favourite_count";
    public static final String COL_ITEM_ID = "item_id";
    public static final String COL_DURATION = "duration";

    // Database creation sql statement
    private static final String TABLE_SONG_CREATE = "create table "
            + TABLE_SONG
            + "("
            + COL_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_NAME
            + " text NOT NULL, "
            + COL_ARTIST
            + " text, "
            + COL_THUMB
            + " text , "
            + COL_FAVOURITE
            + " INTEGER , "
            + COL_PATH
            + " text NOT NULL UNIQUE, "
            + COL_SONG_ID
            + " INTEGER , "
            + COL_OFFLINE
            + " INTEGER , "
            + COL_DOWNLOADABLE
            + " INTEGER , "
            + COL_PLAY_COUNT
            + " INTEGER , "
            + COL_FAVOURITE_COUNT
            + " INTEGER , "
            + COL_ITEM_ID
            + " text , "
            + COL_DURATION
            + " INTEGER "
            + ");";


    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_SONG_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The upgrade keeps no data: the table is dropped and rebuilt empty, whatever the old and
        // new versions are.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SONG);
        onCreate(db);
    }

    private static DatabaseHelper instance;

    /**
     * Synchronized so concurrent first calls cannot build two helpers; the application context is
     * stored so the cached instance does not hold on to the caller's context.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }
}
