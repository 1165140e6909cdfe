/*
 * Stores and reads Song records in the song table through the shared DatabaseHelper. Every public
 * method opens a writable database, runs its statement, then closes the helper, so no connection
 * stays open between calls. save works as an upsert keyed on path: it looks the row up with
 * findByPath, then updates it by id or inserts a new one. Paths pass through SqlUtils.escapeString
 * before being concatenated into SQL, and cursorToSong maps each row back into a Song.
 */
package com.lordeno.flute.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lordeno.flute.model.Song;
import com.lordeno.flute.util.SqlUtils;

import java.util.ArrayList;
import java.util.List;

public class SongDao {
    /**
     * Created on the first getInstance call; the context passed then is the one kept, and later
     * arguments are not used.
     */
    private static SongDao instance;
    Context context;
    DatabaseHelper dbHelper;
    /**
     * Reassigned by every openDatabase call and usable only until the following closeDatabase.
     */
    public SQLiteDatabase database;

    public static SongDao getInstance(Context context) {
        if (instance == null) {
            instance = new SongDao(context);
        }
        return instance;
    }

    private SongDao(Context context) {
        this.context = context;
        dbHelper = DatabaseHelper.getInstance(context);
    }

    private void openDatabase() {
        try {
            database = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            // failure is ignored; the previously opened database stays in use
        }
    }

    /**
     * Closing the helper closes the database it handed out, so each public method ends with no
     * open connection and must call openDatabase again before any further query.
     */
    private void closeDatabase() {
        dbHelper.close();
    }

    // Updates the row with the same path, or inserts a new one
    public void save(Song song) {
        // The lookup runs before openDatabase because findByPath opens and closes the helper
        // itself; opening first would leave database closed by the time the update or insert runs.
        Song stored = findByPath(song.getPath());
        ContentValues values = new ContentValues();
        openDatabase();
        if (stored != null) {
            values.put(DatabaseHelper.COL_NAME, song.getName());
            values.put(DatabaseHelper.COL_ARTIST, song.getArtist());
            values.put(DatabaseHelper.COL_THUMB, song.getThumb());
            values.put(DatabaseHelper.COL_DURATION, song.getDuration());
            // Booleans are stored as 1 or 0; cursorToSong turns them back by comparing with 1.
            values.put(DatabaseHelper.COL_FAVOURITE, song.isFavourite() ? 1 : 0);
            values.put(DatabaseHelper.COL_PATH, song.getPath());
            values.put(DatabaseHelper.COL_SONG_ID, song.getSongId());
            values.put(DatabaseHelper.COL_DOWNLOADABLE, song.getDownloadable());
            values.put(DatabaseHelper.COL_OFFLINE, song.isOffline() ? 1 : 0);
            values.put(DatabaseHelper.COL_PLAY_COUNT, song.getPlayCount());
            values.put(DatabaseHelper.COL_FAVOURITE_COUNT, song.getFavouriteCount());
            values.put(DatabaseHelper.COL_ITEM_ID, song.getItemId());
            // Targets the existing row by its id, so the row keeps its id while every other column
            // is overwritten from song.
            database.update(DatabaseHelper.TABLE_SONG, values, DatabaseHelper.COL_ID + "=" + stored.getId(), null);
        } else {
            values.put(DatabaseHelper.COL_NAME, song.getName());
            values.put(DatabaseHelper.COL_ARTIST, song.getArtist());
            values.put(DatabaseHelper.COL_THUMB, song.getThumb());
            values.put(DatabaseHelper.COL_DURATION, song.getDuration());
            values.put(DatabaseHelper.COL_FAVOURITE, song.isFavourite() ? 1 : 0);
            values.put(DatabaseHelper.COL_PATH, song.getPath());
            values.put(DatabaseHelper.COL_SONG_ID, song.getSongId());
            values.put(DatabaseHelper.COL_DOWNLOADABLE, song.getDownloadable());
            values.put(DatabaseHelper.COL_OFFLINE, song.isOffline() ? 1 : 0);
            values.put(DatabaseHelper.COL_PLAY_COUNT, song.getPlayCount());
            values.put(DatabaseHelper.COL_FAVOURITE_COUNT, song.getFavouriteCount());
            values.put(DatabaseHelper.COL_ITEM_ID, song.getItemId());
            // Reached only when no row has this path, so the UNIQUE path constraint is not hit by
            // a duplicate; SQLiteDatabase.insert returns the new row id, or -1 on failure.
            database.insert(DatabaseHelper.TABLE_SONG, null,
                    values);
        }
        closeDatabase();
    }

    public void deleteByPath(String path) {
        openDatabase();
        // The escaped value is appended without added quotes, so escapeString's result serves as
        // the whole SQL literal.
        String encodePath = SqlUtils.escapeString(path);
        database.execSQL("DELETE FROM " + DatabaseHelper.TABLE_SONG + " WHERE path = " + encodePath);
        closeDatabase();
    }

    public Song findByPath(String path) {
        openDatabase();
        String encodePath = SqlUtils.escapeString(path);
        Cursor cursor = database.rawQuery("SELECT * FROM " + DatabaseHelper.TABLE_SONG + " WHERE path = " + encodePath,
                null);
        Song song = null;
        // The cursor is closed before the database.
        if (cursor.moveToFirst())
            song = cursorToSong(cursor);
        cursor.close();
        closeDatabase();
        return song;
    }

    /**
     * Columns are found by name, so their order in the SELECT * result does not matter; a missing
     * column makes getColumnIndexOrThrow throw IllegalArgumentException.
     */
    private Song cursorToSong(Cursor cursor) {
        Song entity = new Song();
        entity.setId((long) cursor.getInt(cursor.getColumnIndexOrThrow(DatabaseHelper.COL_ID)));
        entity.setName(cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COL_NAME)));
        entity.setArtist(cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COL_ARTIST)));
        entity.setThumb(cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COL_THUMB)));
        entity.setDuration(cursor.getInt(cursor.getColumnIndexOrThrow(DatabaseHelper.COL_DURATION)));
        // Only a stored value of exactly 1 yields true; 0 or any other number yields false.
        entity.setFavourite(cursor.getInt(cursor.getColumnIndexOrThrow(DatabaseHelper.COL_FAVOURITE)) == 1);
        entity.setPath(cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COL_PATH)));
        entity.setSongId((long) cursor.getInt(cursor.getColumnIndexOrThrow(DatabaseHelper.COL_SONG_ID)));
        entity.setDownloadable(cursor.getInt(cursor.getColumnIndexOrThrow(DatabaseHelper.COL_DOWNLOADABLE)));
        entity.setPlayCount(cursor.getInt(cursor.getColumnIndexOrThrow(DatabaseHelper.COL_PLAY_COUNT)));
        entity.setFavouriteCount(cursor.getInt(cursor.getColumnIndexOrThrow(DatabaseHelper.COL_FAVOURITE_COUNT)));
        entity.setItemId(cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COL_ITEM_ID)));
        entity.setOffline(cursor.getInt(cursor.getColumnIndexOrThrow(DatabaseHelper.COL_OFFLINE)) == 1);
        return entity;
    }

    public List<Song> getOnlineSongs() {
        List<Song> result = new ArrayList<>();
        openDatabase();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM ");
        sql.append(DatabaseHelper.TABLE_SONG);
        // Rows whose offline column is NULL match neither this query nor the one in
        // getOfflineSongs, since NULL = 0 is not true in SQL.
        sql.append(" WHERE ").append(DatabaseHelper.COL_OFFLINE).append(" = 0");
        try {
            Cursor cursor = database.rawQuery(sql.toString(), null);
            // moveToFirst returns false for an empty result, leaving the returned list empty
            // rather than null.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    result.add(cursorToSong(cursor));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * Same as getOnlineSongs but with the offline column equal to 1; for example, rows with
     * offline values 1, 0 and 1 give a two-item list.
     */
    public List<Song> getOfflineSongs() {
        List<Song> result = new ArrayList<>();
        openDatabase();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM ");
        sql.append(DatabaseHelper.TABLE_SONG);
        sql.append(" WHERE ").append(DatabaseHelper.COL_OFFLINE).append(" = 1");
        try {
            Cursor cursor = database.rawQuery(sql.toString(), null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    result.add(cursorToSong(cursor));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } finally {
            closeDatabase();
        }

        return result;
    }

}
