package com.lordeno.flute.fragment.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.lordeno.flute.MainActivity;
import com.lordeno.flute.R;
import com.lordeno.flute.adapter.QueueAdapter;
import com.lordeno.flute.database.SongDao;
import com.lordeno.flute.listener.ItemActionListener;
import com.lordeno.flute.model.Song;
import com.lordeno.flute.util.PlaybackQueue;

import java.util.ArrayList;
import java.util.List;

/**
 * Interface trang mục bài hát đã thích
 */
public class FavouriteFragment extends Fragment {
    private GridView gridView;
    private TextView errorText;
    private MainActivity activity;
    public QueueAdapter adapter;
    List<Song> songs;
    private static boolean offline = false;

    /**
     * The activity is kept per fragment (onCreateView takes it again); the offline flag is stored
     * in a static field, shared by every instance of this fragment.
     */
    public static FavouriteFragment newInstance(boolean isOffline, MainActivity mainActivity) {
        FavouriteFragment fragment = new FavouriteFragment();
        fragment.activity = mainActivity;
        offline = isOffline;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //initialize view
        View root = inflater.inflate(R.layout.fragment_favourite, container, false);
        activity = (MainActivity) getActivity();
        //initialize views
        initViews(root);
        //create root view
        return root;
    }

    protected void initViews(View view) {
        songs = new ArrayList<>();
        errorText = (TextView) view.findViewById(R.id.tv_error_message);
        gridView = (GridView) view.findViewById(R.id.myGridview);
        adapter = new QueueAdapter(activity, songs, new ItemActionListener() {
            @Override
            public void onItemAction(int position) {
                // clear player lists
                activity.scheduleRefresh();
                adapter.notifyDataSetChanged();
                //set player queue
                activity.showLoadingThenRefresh();
            }
        }, new ItemActionListener() {
            @Override
            public void onItemAction(int position) {
                Song song = songs.get(position);
                // add to player lists
                activity.showSongOptions(song, false);
            }
        });
        gridView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    //load bài hát
    public void loadFavourites() {
        SongDao database = SongDao.getInstance(activity);
        List<Song> temp;
        if (offline) {
            temp = database.getOfflineSongs();
        } else {
            temp = database.getOnlineSongs();
        }

        // Clears the list rather than creating a new one, since the adapter holds this same list
        // object.
        if (songs != null && songs.size() > 0) {
            songs.removeAll(songs);
        }
        if (temp != null && temp.size() > 0) {
            // A stored song reads back with its row's id; the list names it by its own.
            for (Song song : temp)
                song.setId(song.getSongId());
            songs.addAll(temp);
        }
        adapter.notifyDataSetChanged();
        // The empty message shows whenever no songs were found, including when the query returned
        // null.
        if (songs != null && songs.size() > 0) {
            errorText.setVisibility(View.GONE);
        } else {
            errorText.setVisibility(View.VISIBLE);
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
