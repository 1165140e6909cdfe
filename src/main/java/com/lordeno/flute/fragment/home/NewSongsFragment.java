/*
 * Loads a paged list of songs from the server into a grid, with three ways in: a first load,
 * pull-to-refresh, and fetching the next page when the user scrolls to the bottom. loadData is the
 * single entry point. It sets up the screen for the mode and uses the loading flag so only one
 * request runs at a time. On success it decodes the response, checks service_status, stores the
 * page counters and hands the JSON to parseSongs. parseSongs builds Song objects, marks favourites
 * and appends them to the songs list that the adapter shows. The loading layout serves as spinner,
 * error message and retry button.
 */
package com.lordeno.flute.fragment.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.lordeno.flute.MainActivity;
import com.lordeno.flute.R;
import com.lordeno.flute.adapter.QueueAdapter;
import com.lordeno.flute.componentUI.LoadingLayout;
import com.lordeno.flute.config.ApiConstants;
import com.lordeno.flute.database.SongDao;
import com.lordeno.flute.listener.ItemActionListener;
import com.lordeno.flute.model.Song;
import com.lordeno.flute.network.ApiClient;
import com.lordeno.flute.service.MediaPlayService;
import com.lordeno.flute.util.PlaybackQueue;
import com.lordeno.flute.util.PlayerPrefs;
import com.lordeno.flute.util.ResponseUtils;
import com.lordeno.flute.util.ServiceHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Trang tab danh sách bài hát mới
 */

public class NewSongsFragment extends Fragment {
    /**
     * Static, so it is shared by every instance of this fragment; onCreateView sets it again each
     * time a view is created.
     */
    private static MainActivity activity;
    private GridView gridView;
    private LoadingLayout loadingLayout;
    private LinearLayout rootLayout;
    private SongDao database;
    /**
     * Mode values for loadData: a first load with the full-screen spinner, a swipe refresh, or an
     * append of the next page.
     */
    private final int MODE_INIT = 0;
    private final int MODE_REFRESH = 1;
    private final int MODE_MORE = 2;
    /**
     * Sent to the server as the page size; onScroll also uses it to work out how many full pages
     * are already in the list.
     */
    private final int PAGE_SIZE = 40;
    public QueueAdapter adapter;
    List<Song> songs;
    /**
     * True from the start of a request until either callback runs; loadData ignores calls while it
     * is set.
     */
    private boolean loading = false;
    /**
     * Page number of the next request: reset to 1 for a first load or a refresh, and set to
     * current_page + 1 after each successful response.
     */
    private int nextPage = 1;
    private int totalPages = 1;
    SwipeRefreshLayout swipeContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //initialize view
        View root = inflater.inflate(R.layout.fragment_gridview, container, false);
        // Taken before initViews because the adapter and every listener below use this activity.
        activity = (MainActivity) getActivity();
        database = SongDao.getInstance(activity);

        //initialize views
        initViews(root);

        //load songs from server
        loadData(MODE_INIT);
        //create root view
        return root;
    }

    protected void initViews(View view) {
        songs = new ArrayList<>();

        rootLayout = (LinearLayout) view.findViewById(R.id.myLayoutRootView);
        gridView = (GridView) view.findViewById(R.id.myGridview);
        // The first listener handles the item action by scheduling a refresh and showing the
        // activity's loading step. The second opens the options for songs.get(position), so
        // positions must match the order of the songs list.
        adapter = new QueueAdapter(activity, songs, new ItemActionListener() {
            @Override
            public void onItemAction(int position) {
                // clear player lists
                activity.scheduleRefresh();
                //set player queue
                activity.showLoadingThenRefresh();

                adapter.notifyDataSetChanged();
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
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // More pages are fetched only when the list holds a whole number of pages and that
                // number is not totalPages. With 80 items and totalPages 5, 80/40 = 2 ≠ 5, so the
                // next page loads. With 95 items, 95 % 40 ≠ 0, so nothing more loads. With 200
                // items, 200/40 = 5, so loading stops.
                if (adapter.getItems() != null && adapter.getItems().size() > 0
                        && adapter.getItems().size() >= PAGE_SIZE
                        && (adapter.getItems().size() % PAGE_SIZE == 0)
                        && (adapter.getItems().size() / PAGE_SIZE) != totalPages) {
                    // Fires once the last visible row reaches the end of the grid and no request
                    // is running.
                    if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount)
                            && !loading) {
                        loadData(MODE_MORE);
                        // rootLayout works as the footer shown while the next page loads; every
                        // callback hides it again.
                        rootLayout.setVisibility(View.VISIBLE);
                    }
                }

            }
        });
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // Pull-to-refresh reloads from page 1; the old items are cleared only once a good response
        // arrives.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(MODE_REFRESH);
            }
        });
        swipeContainer.setEnabled(true);
        // The footer stays hidden until a page-more load starts.
        rootLayout.setVisibility(View.GONE);
        loadingLayout = (LoadingLayout) view.findViewById(R.id.myLoadingLayout);
        // Tapping the overlay, for example on an error message, starts a fresh first load.
        loadingLayout.setOnclick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData(MODE_INIT);
            }
        });
        // Hidden here; onCreateView calls loadData(MODE_INIT) right after this, which shows it
        // again.
        hideLoading();

    }

    /**
     * Each mode sets up the screen differently: a first load shows the overlay spinner, a refresh
     * shows the swipe indicator, and a page-more load shows the footer and keeps nextPage.
     */
    private void loadData(final int mode) {
        if (!loading) {
            loading = true;
            if (mode == MODE_INIT) {
                rootLayout.setVisibility(View.GONE);
                setRefreshing(false);
                showLoading();
                nextPage = 1;
            } else if (mode == MODE_REFRESH) {
                rootLayout.setVisibility(View.GONE);
                setRefreshing(true);
                hideLoading();
                nextPage = 1;
            } else {
                rootLayout.setVisibility(View.VISIBLE);
                setRefreshing(false);
                hideLoading();
            }

            // Requests page nextPage of PAGE_SIZE items. The callbacks change views directly, and
            // under Retrofit's Android setup they run on the main thread.
            ApiClient.getService(true).getData(ApiConstants.DATA_SOURCE, ApiConstants.DATA_CATEGORY, nextPage, PAGE_SIZE,
                    new Callback<Object>() {
                        @Override
                        public void success(Object data, Response response) {
                            //xử lý JSON trả về từ server

                            hideLoading();
                            // The flag is cleared before parsing, so a later scroll or refresh can
                            // send a request even if the parsing below throws.
                            loading = false;
                            rootLayout.setVisibility(View.GONE);
                            setRefreshing(false);
                            if (data == null) {
                                showError(activity.getString(R.string.server_is_maintain));
                            } else {
                                // The body arrives as a generic Object, so Gson turns it back into
                                // JSON text before it is unwrapped and decoded.
                                String result = new Gson().toJson(data);
                                try {
                                    //decode the server response
                                    String responseData = ResponseUtils.decode(ServiceHelper.unwrapResponse(result));
                                    JSONObject jsonObject = new JSONObject(responseData);
                                    // optInt gives 0 when the key is missing, so a response
                                    // without service_status is treated like status 0. That case
                                    // empties the list, shows the maintenance message and switches
                                    // the navigation to menu item 1.
                                    activity.serviceStatus = jsonObject.optInt("service_status");
                                    PlayerPrefs.setServiceOk(activity, activity.serviceStatus);
                                    if (activity.serviceStatus == 0) {
                                        //clear the list
                                        songs.removeAll(songs);
                                        //update grid view
                                        adapter.notifyDataSetChanged();
                                        showError(activity.getString(R.string.server_is_maintain));
                                        activity.navigationView.getMenu().getItem(1).setChecked(true);
                                        activity.selectMenuItem(1);
                                    } else {
                                        //update total page and current page
                                        totalPages = jsonObject.optInt("total_page");
                                        // A missing current_page reads as 0, so nextPage becomes
                                        // 1.
                                        nextPage = jsonObject.optInt("current_page") + 1;
                                        // The whole decoded object is passed on as text;
                                        // parseSongs reads its "items" array.
                                        String dataString = jsonObject.toString();

                                        //parse json object to data
                                        if (dataString == null || dataString.isEmpty()) {
                                            showError(activity.getString(R.string.network_not_available));
                                        } else {
                                            // Only a refresh replaces the list; the other modes
                                            // append the new page after the existing songs.
                                            if (mode == MODE_REFRESH) {
                                                songs.clear();
                                            }
                                            parseSongs(dataString);
                                        }
                                    }
                                } catch (JSONException jexception) {
                                    // An error is shown only when the grid is empty, so a failed
                                    // page-more load leaves the songs already shown on screen.
                                    if (adapter.getItems().size() == 0) {
                                        showError(activity.getString(R.string.network_not_available));
                                    }
                                } //catch other exceptions
                                catch (Exception exception) {
                                    exception.printStackTrace();
                                    if (adapter.getItems().size() == 0) {
                                        showError(activity.getString(R.string.network_not_available));
                                    }
                                }
                            }

                        }

                        @Override
                        public void failure(RetrofitError error) {
                            hideLoading();
                            loading = false;
                            rootLayout.setVisibility(View.GONE);
                            setRefreshing(false);
                            if (adapter.getItems() == null || adapter.getItems().size() == 0) {
                                showError(activity.getString(R.string.network_not_available));
                            }
                        }
                    }

            );
        }
    }

    /**
     * Guarded because the swipe container exists only after initViews has run.
     */
    public void setRefreshing(boolean isRefreshing) {
        if (swipeContainer != null)
            swipeContainer.setRefreshing(isRefreshing);
    }

    /**
     * Each array item becomes a Song. The artist is always set to the fixed text "Various
     * Artists". A song is marked as a favourite when its URL equals that of a stored online song.
     * The favourites are read once per call and searched in full for each item, so 40 items
     * against 100 favourites can take up to 4000 comparisons.
     */
    private void parseSongs(String dataString) {
        try {

            JSONObject jsonObject = new JSONObject(dataString);
            List<Song> favourites = database.getOnlineSongs();

            List<Song> temp = new ArrayList<>();
            JSONArray items = jsonObject.optJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                Song song = new Song();
                song.setId(item.optLong("id"));
                song.setTitle(item.optString("title"));
                song.setThumb(item.optString("thumb"));
                song.setArtist("Various Artists");
                song.setUrl(item.optString("url"));
                song.setDownloadable(item.optInt("is_download"));
                song.setPlaybackCount(item.optInt("playback_count"));
                song.setFavoritingsCount(item.optInt("favoritings_count"));
                song.setItemId(item.optString("item_id"));

                song.setOffline(false);
                for (Song favourite : favourites) {
                    if (favourite.getUrl().equals(song.getUrl())) {
                        song.setFavourite(true);
                        break;
                    }
                }
                temp.add(song);
            }
            if (temp != null) {
                songs.addAll(temp);
            }

            // If the playback service is not running, the stored playing flag is set to false.
            if (!ServiceHelper.isServiceRunning(activity, MediaPlayService.class.getName())) {
                PlayerPrefs.setPlaying(activity, false);
            }
            adapter.notifyDataSetChanged();
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    protected void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        loadingLayout.setLoading(true);
    }

    protected void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Reuses the overlay to show the message; tapping it then retries through the listener set in
     * initViews.
     */
    protected void showError(String message) {
        loadingLayout.setVisibility(View.VISIBLE);
        loadingLayout.showMessage(message, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows from the current list when the fragment becomes visible again.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        adapter.notifyDataSetChanged();
    }
}
