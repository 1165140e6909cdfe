/*
 * Shows the device's albums in a grid. AlbumArtLoader reads them on a background AsyncTask, and
 * the results are copied into the list on the main thread. Tapping an album opens ListSongActivity
 * with TYPE 0 and the album's id, name, artist and track count. loadAlbums depends on the list and
 * adapter that initViews creates in onCreateView, and it fetches only while that list is empty, so
 * repeated calls keep the first result.
 */
package com.lordeno.flute.fragment.library;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lordeno.flute.ListSongActivity;
import com.lordeno.flute.MainActivity;
import com.lordeno.flute.R;
import com.lordeno.flute.adapter.AlbumGridAdapter;
import com.lordeno.flute.model.Album;
import com.lordeno.flute.service.AlbumArtLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Interface trang album
 */

public class AlbumFragment extends Fragment {
    private GridView gridView;

    public AlbumGridAdapter adapter;

    private MainActivity mainActivity;
    /**
     * The list handed to the adapter; it is always refilled in place and never replaced, so grid
     * positions index it directly.
     */
    private List<Album> albums;
    private AsyncTask<Void, Void, List<Album>> loadTask;

    /**
     * The activity is kept per fragment; onCreateView takes it again from a fragment that the
     * system recreated without this factory.
     */
    public static AlbumFragment newInstance(MainActivity mainActivity) {
        AlbumFragment fragment = new AlbumFragment();
        fragment.mainActivity = mainActivity;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_album, container, false);
        mainActivity = (MainActivity) getActivity();
        //initialize views
        initViews(root);
        //create root view
        return root;
    }

    protected void initViews(View view) {
        albums = new ArrayList<>();
        gridView = (GridView) view.findViewById(R.id.myGridview);
        adapter = new AlbumGridAdapter(mainActivity, albums);
        gridView.setAdapter(adapter);
        setupListeners();
    }

    /**
     * load albums
     */
    public void loadAlbums() {
        // Skips the query once albums are shown, so the albums are read only once per view.
        if (albums == null || albums.size() <= 0) {
            loadTask = new AsyncTask<Void, Void, List<Album>>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                }

                @Override
                protected List<Album> doInBackground(Void... params) {
                    // Runs on a worker thread, so the media query does not block the UI.
                    return fetchAlbums(params);
                }

                @Override
                protected void onPostExecute(List<Album> albums) {
                    // Runs on the main thread, where touching the list and the adapter is allowed.
                    showAlbums(albums);
                }

                protected List<Album> fetchAlbums(Void... params) {
                    return AlbumArtLoader.getAlbums(mainActivity);
                }

                protected void showAlbums(List<Album> items) {
                    // Cleared and refilled rather than reassigned, so the field still names the
                    // list the adapter was given.
                    albums.removeAll(albums);
                    albums.addAll(items);
                    adapter.notifyDataSetChanged();
                    super.onPostExecute(items);
                }
            };
            loadTask.execute();
        }

    }

    /**
     * set the on item click listener in grid view
     */
    private void setupListeners() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Type 0 tells ListSongActivity that the ids in the extras describe an album.
                startSongList(0, position);
            }
        });
    }

    /**
     * start list song activity
     */
    private void startSongList(int type, int position) {
        // Reads the album at the tapped grid position from the same list the adapter shows, then
        // passes its fields under the keys TYPE, ALBUM_ID, ALBUM, ARTIST and TRACK.
        Intent intent = new Intent(mainActivity, ListSongActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("TYPE", type);
        bundle.putLong("ALBUM_ID", albums.get(position).getId());
        bundle.putString("ALBUM", albums.get(position).getName());
        bundle.putString("ARTIST", albums.get(position).getArtist());
        bundle.putInt("TRACK", albums.get(position).getTrackCount());
        intent.putExtras(bundle);
        mainActivity.startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
