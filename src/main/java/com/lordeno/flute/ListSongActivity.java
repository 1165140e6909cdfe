/*
 * Lists the local songs that share one album id or one artist id, read from the media store by
 * AlbumArtLoader and shown in a grid through a QueueAdapter. The intent extras choose which column
 * to match, and they carry the header text and the track count. The layout must be set and
 * initViews called before the views are looked up.
 */
package com.lordeno.flute;

import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;

import com.lordeno.flute.adapter.QueueAdapter;
import com.lordeno.flute.listener.ItemActionListener;
import com.lordeno.flute.model.Song;
import com.lordeno.flute.service.AlbumArtLoader;

import java.util.List;

/**
 * The songs of one album (TYPE 0) or one artist (TYPE 1) of the media store.
 */
public class ListSongActivity extends PlayerActivity {

    private QueueAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_song);
        initViews();
        Bundle extras = getIntent().getExtras();
        // getInt returns 0 when TYPE is absent, so a missing TYPE lists by album.
        boolean byAlbum = extras.getInt("TYPE") == 0;
        String album = extras.getString("ALBUM");
        String artist = extras.getString("ARTIST");
        ((TextView) findViewById(R.id.myTextViewAlbum)).setText(byAlbum ? album : artist);
        ((TextView) findViewById(R.id.myTextViewTracks)).setText(extras.getInt("TRACK") + " tracks");

        // The "ALBUM_ID" extra holds the id for either column: with TYPE 1 it is matched against
        // artist_id.
        final List<Song> songs = AlbumArtLoader.getSongs(this, byAlbum ? MediaStore.Audio.Media.ALBUM_ID
                : MediaStore.Audio.Media.ARTIST_ID, extras.getLong("ALBUM_ID"));
        // A row tap repaints the adapter between PlayerActivity's scheduleRefresh and
        // showLoadingThenRefresh. The adapter field is set before any tap can arrive, so the
        // listener can read it.
        adapter = new QueueAdapter(this, songs, new ItemActionListener() {
            @Override
            public void onItemAction(int position) {
                scheduleRefresh();
                adapter.notifyDataSetChanged();
                showLoadingThenRefresh();
            }
        }, new ItemActionListener() {
            @Override
            public void onItemAction(int position) {
                // songs is final so this listener can capture it; the position indexes the same
                // list that the adapter shows.
                showSongOptions(songs.get(position), false);
            }
        });
        ((GridView) findViewById(R.id.myGridview)).setAdapter(adapter);
    }
}
