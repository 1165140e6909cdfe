/*
 * Stand-in for the phone's media store (the "media" content provider), which only a device has.
 * Register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media"), then add
 * songs with ContentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values).
 * It answers what com.lordeno.flute.service.AlbumArtLoader and ServiceHelper.handleSongAction ask:
 * content://media/<volume>/audio/media[/<id>], .../audio/albums[/<id>], .../audio/artists[/<id>]
 * and .../audio/albumart/<album_id>. All volumes (external, internal, ...) share one audio table;
 * albums and artists are views of its music rows. A row's album_art column is the path of its
 * album's art file, or null.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // is_music defaults to 1, so a plain insert is a song.
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " title TEXT, artist TEXT, album TEXT, album_id INTEGER, artist_id INTEGER,"
                + " duration INTEGER, is_music INTEGER DEFAULT 1, is_ringtone INTEGER DEFAULT 0,"
                + " is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
                + " mime_type TEXT, _size INTEGER, album_art TEXT)");
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, artist,"
                + " COUNT(*) AS numsongs FROM audio WHERE is_music != 0 GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist,"
                + " COUNT(*) AS number_of_tracks FROM audio WHERE is_music != 0 GROUP BY artist_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!"audio".equals(table(uri)) || id(uri) != null) {
            throw new IllegalArgumentException("Can't insert into " + uri);
        }
        ContentValues row = new ContentValues(values);
        // Same name, same id.
        if (row.getAsLong("album_id") == null) {
            row.put("album_id", idFor("album_id", "album", row.getAsString("album")));
        }
        if (row.getAsLong("artist_id") == null) {
            row.put("artist_id", idFor("artist_id", "artist", row.getAsString("artist")));
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow("audio", null, row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), where(uri, selection), selectionArgs);
    }

    // An audio item's mime_type (RingtoneManager checks it); null for anything else.
    @Override
    public String getType(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.size() != 4 || !"audio".equals(s.get(1)) || !"media".equals(s.get(2))) {
            return null;
        }
        return scalar("SELECT mime_type FROM audio WHERE _id = ?", s.get(3));
    }

    // albumart/<album_id>: the album's art, read-only; media/<id>: the song's _data file.
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String table = table(uri);
        String id = id(uri);
        String path = null;
        int fileMode = ParcelFileDescriptor.MODE_READ_ONLY;
        if ("albumart".equals(table) && id != null) {
            // A device's media store may also take art from the song file itself; here only a
            // stored album_art path opens, else FileNotFoundException.
            path = scalar("SELECT album_art FROM audio WHERE album_id = ?"
                    + " AND album_art IS NOT NULL", id);
        } else if ("audio".equals(table) && id != null) {
            path = scalar("SELECT _data FROM audio WHERE _id = ?", id);
            fileMode = ParcelFileDescriptor.parseMode(mode);
        }
        if (path == null || !new File(path).isFile()) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), fileMode);
    }

    // <volume>/audio/<media|albums|artists|albumart>[/<id>] to its table or view.
    private static String table(Uri uri) {
        List<String> s = uri.getPathSegments();
        if ((s.size() == 3 || s.size() == 4) && "audio".equals(s.get(1))) {
            switch (s.get(2)) {
                case "media": return "audio";
                case "albums": return "albums";
                case "artists": return "artists";
                case "albumart": return "albumart";
            }
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static String id(Uri uri) {
        List<String> s = uri.getPathSegments();
        return s.size() == 4 ? String.valueOf(Long.parseLong(s.get(3))) : null;
    }

    // The selection, narrowed to the URI's item if it names one.
    private static String where(Uri uri, String selection) {
        String id = id(uri);
        if (id == null) {
            return selection;
        }
        return "_id = " + id + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
    }

    // The id rows with this name already have (null and "" count as one name), else the next one.
    private long idFor(String idColumn, String nameColumn, String name) {
        return DatabaseUtils.longForQuery(db, "SELECT COALESCE((SELECT " + idColumn + " FROM audio"
                + " WHERE IFNULL(" + nameColumn + ", '') = ? LIMIT 1),"
                + " (SELECT IFNULL(MAX(" + idColumn + "), 0) + 1 FROM audio))",
                new String[]{name == null ? "" : name});
    }

    // The first row's value, or null when there is no row.
    private String scalar(String sql, String arg) {
        return DatabaseUtils.stringForQuery(db, "SELECT (" + sql + " LIMIT 1)", new String[]{arg});
    }
}
