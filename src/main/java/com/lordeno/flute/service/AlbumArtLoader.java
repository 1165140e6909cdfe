/*
 * Queries the media store on the calling thread through the content resolver. Each cursor row is
 * mapped into a Song, Album or Artist, and the cursor is closed in a finally block. A null cursor
 * yields an empty list rather than null. Album art is opened as a stream by album id and decoded
 * into a bitmap. The two support checks compare the device's SDK level against the first release
 * with each notification feature.
 */
package com.lordeno.flute.service;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.lordeno.flute.model.Album;
import com.lordeno.flute.model.Artist;
import com.lordeno.flute.model.Song;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the device's media store: local songs, albums, artists and album art.
 */
public class AlbumArtLoader {

    /**
     * Appending an album id to this URI, for example 5, gives the art of that one album.
     */
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    // Expanded notifications (bigContentView) exist from Jelly Bean.
    public static boolean supportsBigView() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    // RemoteControlClient exists from Ice Cream Sandwich.
    public static boolean supportsRemoteControl() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    // The album's art, or null when it has none or it can't be read.
    public static Bitmap loadAlbumArt(Context context, long albumId) {
        Uri uri = ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // decodeStream returns null for data it cannot decode. Any exception, such as the one
            // thrown for an album with no art, also gives null.
            return in != null ? BitmapFactory.decodeStream(in) : null;
        } catch (Exception e) {
            return null;
        } finally {
            // The stream is closed on every path. A failure to close is swallowed, so it can
            // neither replace the returned bitmap nor turn it into an exception.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // nothing to do
                }
            }
        }
    }

    // Music only (no ringtones or notifications), sorted by title.
    public static List<Song> getSongs(Context context) {
        // With a null column the filter is dropped, and the id 0 is never used.
        return getSongs(context, null, 0);
    }

    // As above; with a column (album_id or artist_id), only the songs whose column holds this id.
    public static List<Song> getSongs(Context context, String column, long id) {
        List<Song> songs = new ArrayList<>();
        // The loop reads these columns by index 0 to 5 in this order, so adding or moving a column
        // means changing the getters below.
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA};
        // Example: column album_id with id 12 gives "is_music != 0 AND album_id = ?" with the
        // argument "12". The id is bound as an argument, but the column is concatenated into the
        // SQL, so it must be a column name constant. Rows are sorted by title.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Audio.Media.IS_MUSIC + " != 0" + (column == null ? "" : " AND " + column + " = ?"),
                column == null ? null : new String[]{String.valueOf(id)}, MediaStore.Audio.Media.TITLE);
        if (cursor == null) {
            return songs;
        }
        try {
            while (cursor.moveToNext()) {
                Song song = new Song();
                // Every media store song is marked local, so MusicPlayer shows the default art for
                // it.
                song.setOffline(true);
                // The media store _id becomes the id, which getSongId falls back to.
                song.setId(cursor.getLong(0));
                song.setName(cursor.getString(1));
                song.setArtist(cursor.getString(2));
                song.setAlbum(cursor.getString(3));
                // The media store gives the duration in milliseconds.
                song.setDuration(cursor.getInt(4));
                song.setPath(cursor.getString(5));
                songs.add(song);
            }
        } finally {
            cursor.close();
        }
        return songs;
    }

    // Sorted by album name.
    public static List<Album> getAlbums(Context context) {
        List<Album> albums = new ArrayList<>();
        // The loop reads these four columns by index 0 to 3 in this order.
        String[] projection = {
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS};
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Audio.Albums.ALBUM);
        if (cursor == null) {
            return albums;
        }
        try {
            while (cursor.moveToNext()) {
                Album album = new Album();
                album.setId(cursor.getLong(0));
                album.setName(cursor.getString(1));
                album.setArtist(cursor.getString(2));
                album.setTrackCount(cursor.getInt(3));
                albums.add(album);
            }
        } finally {
            cursor.close();
        }
        return albums;
    }

    // Sorted by artist name. The media store's artists have no album column, so album stays null.
    public static List<Artist> getArtists(Context context) {
        List<Artist> artists = new ArrayList<>();
        // The loop reads these three columns by index 0 to 2 in this order.
        String[] projection = {
                MediaStore.Audio.Artists._ID,
                MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Artists.NUMBER_OF_TRACKS};
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Audio.Artists.ARTIST);
        if (cursor == null) {
            return artists;
        }
        try {
            while (cursor.moveToNext()) {
                Artist artist = new Artist();
                artist.setId(cursor.getLong(0));
                artist.setName(cursor.getString(1));
                // NUMBER_OF_TRACKS counts all of the artist's tracks in the media store.
                artist.setTrackCount(cursor.getInt(2));
                artists.add(artist);
            }
        } finally {
            cursor.close();
        }
        return artists;
    }
}
