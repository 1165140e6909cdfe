/*
 * Shows the device's artists in a grid. AlbumArtLoader reads them on a background AsyncTask, and
 * the results are copied into the list on the main thread. Tapping an artist opens
 * ListSongActivity with TYPE 1 and the same extra keys the album screen uses. loadArtists needs
 * the list and adapter created in initViews, and it queries only while that list is empty, so
 * later calls keep the first result.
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
import com.lordeno.flute.adapter.ArtistGridAdapter;
import com.lordeno.flute.model.Artist;
import com.lordeno.flute.service.AlbumArtLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Interface trang của nghệ sĩ
 */
public class ArtistFragment extends Fragment {
    private GridView gridView;
    public ArtistGridAdapter adapter;
    private MainActivity mainActivity;
    /**
     * The list handed to the adapter; it is refilled in place, so grid positions index it
     * directly.
     */
    private List<Artist> artists;
    private AsyncTask<Void, Void, List<Artist>> loadTask;

    /**
     * The activity is kept per fragment; onCreateView takes it again from a fragment that the
     * system recreated without this factory.
     */
    public static ArtistFragment newInstance(MainActivity mainActivity) {
        ArtistFragment fragment = new ArtistFragment();
        fragment.mainActivity = mainActivity;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the album grid layout, so the ids looked up in initViews are the same as on the
        // album screen.
        View root = inflater.inflate(R.layout.fragment_album, container, false);
        mainActivity = (MainActivity) getActivity();
        initViews(root);
        return root;
    }

    //Khởi tạo các giao diện cần thiết
    protected void initViews(View view) {
        artists = new ArrayList<>();
        gridView = (GridView) view.findViewById(R.id.myGridview);
        adapter = new ArtistGridAdapter(mainActivity, artists);
        gridView.setAdapter(adapter);
        setupListeners();
    }

    //Hàm bắt sự kiện khi click vào nghệ sĩ
    private void setupListeners() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startSongList(1, position);
            }
        });
    }

    //Hàm khởi tạo khi load danh sách nghệ sĩ
    public void loadArtists() {
        // After the first successful load the list is not empty, so later calls do nothing.
        if (artists == null || artists.size() <= 0) {
            loadTask = new AsyncTask<Void, Void, List<Artist>>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected List<Artist> doInBackground(Void... params) {
                    // Runs on a worker thread, so the media query does not block the UI.
                    return fetchArtists(params);
                }

                @Override
                protected void onPostExecute(List<Artist> artists) {
                    // Runs on the main thread, where the list and adapter can be changed.
                    showArtists(artists);
                }

                protected List<Artist> fetchArtists(Void... params) {
                    return AlbumArtLoader.getArtists(mainActivity);
                }

                protected void showArtists(List<Artist> items) {
                    // Cleared and refilled rather than reassigned, so the adapter and
                    // startSongList keep using the same list.
                    artists.removeAll(artists);
                    artists.addAll(items);
                    adapter.notifyDataSetChanged();
                    super.onPostExecute(items);
                }
            };
            loadTask.execute();
        }

    }

    /**
     * Type 1 marks an artist. The artist's id goes under ALBUM_ID, its album under ALBUM and its
     * name under ARTIST, so ListSongActivity reads both screens through one set of keys.
     */
    private void startSongList(int type, int position) {
        Intent intent = new Intent(mainActivity, ListSongActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("TYPE", type);
        bundle.putLong("ALBUM_ID", artists.get(position).getId());
        bundle.putString("ALBUM", artists.get(position).getAlbum());
        bundle.putString("ARTIST", artists.get(position).getName());
        bundle.putInt("TRACK", artists.get(position).getTrackCount());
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
