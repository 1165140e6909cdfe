/*
 * Lists every track on the device. AlbumArtLoader reads them on a background AsyncTask. loadTracks
 * runs on every onResume and can also be started by tapping the loading overlay, with no check for
 * earlier results, so the list is read again each time the fragment is shown. While a load runs,
 * the overlay shows a spinner. If no tracks come back, it shows an empty-list message and leaves
 * the list as it was. The list actions go back to the activity: one schedules a refresh, the other
 * opens the options for the tapped song.
 */
package com.lordeno.flute.fragment.library;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.lordeno.flute.MainActivity;
import com.lordeno.flute.R;
import com.lordeno.flute.adapter.QueueAdapter;
import com.lordeno.flute.componentUI.LoadingLayout;
import com.lordeno.flute.listener.ItemActionListener;
import com.lordeno.flute.model.Song;
import com.lordeno.flute.service.AlbumArtLoader;
import com.lordeno.flute.util.PlaybackQueue;

import java.util.ArrayList;
import java.util.List;

/**
 * Interface trang mục bài hát
 */
public class TrackFragment extends Fragment {
    private GridView gridView;
    private LoadingLayout loadingLayout;
    private MainActivity mainActivity;
    public QueueAdapter adapter;
    /**
     * The list handed to the adapter; it is refilled in place, so the position passed to the item
     * listeners indexes it directly.
     */
    private List<Song> songs;
    private AsyncTask<Void, Void, List<Song>> loadTask;
    private boolean isLoaded = false;

    /**
     * The activity is kept per fragment; onCreateView takes it again from a fragment that the
     * system recreated without this factory.
     */
    public static TrackFragment newInstance(MainActivity mainActivity) {
        TrackFragment fragment = new TrackFragment();
        fragment.mainActivity = mainActivity;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_track, container, false);
        mainActivity = (MainActivity) getActivity();
        //initialize views
        initViews(root);
        //create root view
        return root;
    }

    protected void initViews(View view) {
        songs = new ArrayList<>();
        // The error text in this layout stays hidden; empty and error states go through
        // loadingLayout instead.
        view.findViewById(R.id.tv_error_message).setVisibility(View.GONE);
        gridView = (GridView) view.findViewById(R.id.myGridview);
        adapter = new QueueAdapter(mainActivity, songs, new ItemActionListener() {
            @Override
            public void onItemAction(int position) {
                // clear player lists
                mainActivity.scheduleRefresh();
                adapter.notifyDataSetChanged();
                //set player queue
                mainActivity.showLoadingThenRefresh();
            }
        }, new ItemActionListener() {
            @Override
            public void onItemAction(int position) {
                // The position comes from the adapter and is looked up in the same songs list it
                // shows.
                Song song = songs.get(position);
                // add to player lists
                mainActivity.showSongOptions(song, false);
            }
        });
        gridView.setAdapter(adapter);
        loadingLayout = (LoadingLayout) view.findViewById(R.id.myLoadingLayout);
        // Tapping the overlay, for example after the empty-list message, runs the load again.
        loadingLayout.setOnclick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTracks();
            }
        });
        hideLoading();
    }

    /**
     * Builds a new task on every call, so a tap during a load can start a second query alongside
     * the first.
     */
    public void loadTracks() {
        loadTask = new AsyncTask<Void, Void, List<Song>>() {
            @Override
            protected void onPreExecute() {
                // Runs on the main thread before the background work, so the spinner appears
                // first.
                showLoading();
                super.onPreExecute();
            }

            @Override
            protected List<Song> doInBackground(Void... params) {
                // Runs on a worker thread, so the media query does not block the UI.
                return fetchTracks(params);
            }

            @Override
            protected void onPostExecute(List<Song> tracks) {
                showTracks(tracks);
            }

            protected List<Song> fetchTracks(Void... params) {
                return AlbumArtLoader.getSongs(mainActivity);
            }

            protected void showTracks(List<Song> items) {
                hideLoading();
                // A null or empty result shows the empty-list message and leaves the current songs
                // unchanged; otherwise the list is replaced in place.
                if (items == null || items.size() <= 0) {
                    showError(getString(R.string.empty_list));
                } else {
                    songs.removeAll(songs);
                    songs.addAll(items);
                    adapter.notifyDataSetChanged();
                }
                super.onPostExecute(items);
            }
        };
        loadTask.execute();


    }

    protected void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        loadingLayout.setLoading(true);
    }

    protected void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    protected void showError(String message) {
        loadingLayout.setVisibility(View.VISIBLE);
        loadingLayout.showMessage(message, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads every time the fragment resumes, so tracks added or removed while it was hidden
        // appear on return.
        loadTracks();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
