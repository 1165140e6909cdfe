/*
 * Tests NewSongsFragment on MainActivity's Online tab and the Favourite tab next to it. Each test
 * starts a SongServer on a free port and points ApiConstants.SERVER_URL at it; some tests then
 * point the URL at the local HttpServer so they can script each page's body and count requests.
 * start builds the activity and returns the fragment; since loads finish on other threads, the
 * tests wait with idleUntil on adapter counts or views. scrollToEnd asks for the next page by
 * selecting the last row, pullToRefresh calls the refresh listener directly, and page builds
 * encrypted bodies with the app's AES key and IV.
 */
package com.lordeno.flute;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lordeno.flute.config.ApiConstants;
import com.lordeno.flute.database.SongDao;
import com.lordeno.flute.fragment.home.FavouriteFragment;
import com.lordeno.flute.fragment.home.NewSongsFragment;
import com.lordeno.flute.model.Song;
import com.lordeno.flute.music.LocalMusicFragment;
import com.lordeno.flute.util.AesCipher;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntFunction;

import javax.crypto.Cipher;

import stubs.SongServer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Online songs and favourites: NewSongsFragment in MainActivity's Online tab against the song
 * server stand-in, and the Favourite tab. The rules run against {@code fake}, a tiny server that
 * counts requests and answers each page with what {@code answer} gives (null: HTTP 500).
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineSongsTest {

    private SongServer server;
    private HttpServer fake;
    /**
     * Handler threads increment the count while the test thread reads it, so it is atomic; answer
     * is volatile because the test swaps it while those threads read it.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private volatile IntFunction<String> answer;

    @Before
    public void setUp() throws Exception {
        FluteTestSupport.freshProcess();
        FluteTestSupport.registerMediaStore();
        // Port 0 lets the system choose any free port; url() returns the address that results.
        server = SongServer.start(0);
        ApiConstants.SERVER_URL = server.url();
        // Bound to loopback on a free port; a backlog of 0 means the system default.
        fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/", ex -> {
            String query = ex.getRequestURI().getQuery();
            // Takes the digits after page= wherever that parameter sits in the query, so
            // "a=1&page=3" gives 3; the page number is what answer receives.
            int page = Integer.parseInt(query.replaceAll(".*(?:^|&)page=(\\d+).*", "$1"));
            requests.incrementAndGet();
            String text = answer.apply(page);
            // A null answer is sent as HTTP 500 with a one-byte body; the length passed to
            // sendResponseHeaders must match the bytes written.
            byte[] body = text == null ? new byte[1] : text.getBytes(UTF_8);
            ex.sendResponseHeaders(text == null ? 500 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        fake.start();
    }

    @After
    public void tearDown() {
        // Stops whichever SongServer the field holds last, including one restarted inside a test.
        server.stop();
        fake.stop(0);
    }

    @Test
    public void onlineTabPagesThroughTheServerMarksFavouritesAndFavouriteTabListsThem() throws Exception {
        // Saved before the list loads, so the marking on load can be checked: row 1 (id 1002) is a
        // favourite and row 0 is not.
        Song liked = new Song();
        liked.setId(1002L);
        liked.setTitle("Endless Rain");
        liked.setUrl(server.url() + "/audio/1002.mp3");
        liked.setOffline(false);
        SongDao.getInstance(FluteTestSupport.app()).save(liked);

        NewSongsFragment online = start();
        MainActivity activity = (MainActivity) online.getActivity();
        // The first page adds 40 rows, after which the loading layout is gone.
        FluteTestSupport.idleUntil(() -> online.adapter.getCount() == 40);
        assertEquals(40, online.adapter.getCount());
        assertEquals(View.GONE, online.getView().findViewById(R.id.myLoadingLayout).getVisibility());
        GridView grid = online.getView().findViewById(R.id.myGridview);
        View row = grid.getChildAt(1);
        assertEquals("Endless Rain", text(row, R.id.title));
        assertEquals("Various Artists", text(row, R.id.description));
        assertEquals("11", text(row, R.id.myTextViewLikes));
        assertTrue(online.adapter.itemAt(1).isFavourite());
        assertFalse(online.adapter.itemAt(0).isFavourite());

        scrollToEnd(online);
        FluteTestSupport.idleUntil(() -> online.adapter.getCount() == 80);
        // Row 40, the first row of page two, shows that the next page was appended to the list
        // rather than replacing it.
        assertEquals(1041L, (long) online.adapter.itemAt(40).getId());
        scrollToEnd(online);
        // The third request adds 20 rows, making 100 in total.
        FluteTestSupport.idleUntil(() -> online.adapter.getCount() == 100);
        assertEquals(100, online.adapter.getCount());

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.myTabs);
        // The favourite grid is found before its tab is selected so the wait below can watch its
        // children.
        GridView favouriteGrid = child(activity, FavouriteFragment.class).getView().findViewById(R.id.myGridview);
        tabs.getTabAt(1).select();
        FluteTestSupport.idleUntil(() -> favouriteGrid.getChildCount() > 0);
        assertEquals(1, favouriteGrid.getCount());
        assertEquals("Endless Rain", text(favouriteGrid.getChildAt(0), R.id.title));

        // Played and hearted from the Favourite tab, the like names the song's server id.
        favouriteGrid.getChildAt(0).findViewById(R.id.root).performClick();
        FluteTestSupport.idle(100);
        activity.findViewById(R.id.myImageViewFavourite).performClick();
        FluteTestSupport.idleUntil(() -> server.count(ApiConstants.actionLike, 1002) == 1);
        assertEquals(1, server.count(ApiConstants.actionLike, 1002));
    }

    @Test
    public void pagingStopsAfterAShortPageOrAtTotalPageAndRefreshStartsOverAtPageOne() throws Exception {
        ApiConstants.SERVER_URL = "http://127.0.0.1:" + fake.getAddress().getPort();
        // Three pages of 40, 40 and 20 rows: 100 rows after three requests. The fourth scrollToEnd
        // sends nothing, because page 3 is both short and the last page.
        answer = page -> page(page, 3, page == 3 ? 20 : 40);
        NewSongsFragment online = start();
        FluteTestSupport.idleUntil(() -> online.adapter.getCount() == 40);
        scrollToEnd(online);
        FluteTestSupport.idleUntil(() -> online.adapter.getCount() == 80);
        scrollToEnd(online);
        FluteTestSupport.idleUntil(() -> online.adapter.getCount() == 100);
        scrollToEnd(online);
        FluteTestSupport.settle();
        assertEquals(100, online.adapter.getCount());
        assertEquals(3, requests.get());

        // After a refresh the list starts again at page 1 (first title p1-0) with a total of 2
        // pages, so two loads give 80 rows and the next scroll sends nothing: 3 + 2 = 5 requests.
        answer = page -> page(page, 2, 40);
        pullToRefresh(online);
        FluteTestSupport.idleUntil(() -> online.adapter.getCount() != 100);
        assertEquals(40, online.adapter.getCount());
        assertEquals("p1-0", online.adapter.itemAt(0).getTitle());
        scrollToEnd(online);
        FluteTestSupport.idleUntil(() -> online.adapter.getCount() == 80);
        scrollToEnd(online);
        FluteTestSupport.settle();
        assertEquals(80, online.adapter.getCount());
        assertEquals(5, requests.get());
    }

    @Test
    public void errorTextWithRetryShowsOnlyWhileNothingIsListed() throws Exception {
        // With the server stopped, the first load fails and the full-screen error with its retry
        // button appears.
        server.stop();
        NewSongsFragment online = start();
        View loading = online.getView().findViewById(R.id.myLoadingLayout);
        View retry = loading.findViewById(R.id.myButtonRetry);
        FluteTestSupport.idleUntil(() -> retry.isShown());
        assertErrorShown(online.getView(), R.string.network_not_available);

        ApiConstants.SERVER_URL = "http://127.0.0.1:" + fake.getAddress().getPort();
        // A 200 whose data cannot be decrypted into a page counts as a failure too: the same
        // message after exactly one request.
        answer = page -> "{\"data\":\"garbage\"}";
        retry.performClick();
        // The retry button is hidden as soon as it is tapped, before any reply arrives.
        assertFalse(retry.isShown());
        FluteTestSupport.idleUntil(() -> retry.isShown());
        assertEquals(1, requests.get());
        assertErrorShown(online.getView(), R.string.network_not_available);

        // A new server on a new port; the retry must load 40 rows and hide the loading layout.
        server = SongServer.start(0);
        ApiConstants.SERVER_URL = server.url();
        retry.performClick();
        FluteTestSupport.idleUntil(() -> online.adapter.getCount() == 40);
        assertEquals(View.GONE, loading.getVisibility());

        // The footer that shows while a further page is loading.
        View loadingMore = online.getView().findViewById(R.id.myLayoutRootView);
        ApiConstants.SERVER_URL = "http://127.0.0.1:" + fake.getAddress().getPort();
        // One run with HTTP 500 and one with an undecryptable body. In each, the 40 rows stay and
        // the full-screen error stays hidden, because the list is not empty.
        for (String failing : new String[]{null, "{\"data\":\"garbage\"}"}) {
            answer = page -> failing;
            int before = requests.get();
            scrollToEnd(online);
            // Small steps: the answer is checked before the next frame lays the list out again
            // (the footer's hiding does) and, still at the end, asks for the page once more.
            for (int i = 0; i < 500 && !(requests.get() > before && loadingMore.getVisibility() == View.GONE); i++) {
                FluteTestSupport.idle(1);
                Thread.sleep(10);
            }
            assertEquals(40, online.adapter.getCount());
            assertEquals(View.GONE, loading.getVisibility());
        }
    }

    @Test
    public void maintenanceStatusEmptiesTheListAndSwitchesToMyMusic() throws Exception {
        NewSongsFragment online = start();
        FluteTestSupport.idleUntil(() -> online.adapter.getCount() == 40);
        MainActivity activity = (MainActivity) online.getActivity();
        View view = online.getView();
        // A service_status of 0 on the next load must empty the list, show the maintenance message
        // and switch the drawer to My Music.
        server.setServiceStatus(0);
        pullToRefresh(online);
        FluteTestSupport.idleUntil(() -> activity.navigationView.getMenu().getItem(1).isChecked());
        assertEquals(0, online.adapter.getCount());
        assertErrorShown(view, R.string.server_is_maintain);
        assertTrue(activity.navigationView.getMenu().getItem(1).isChecked());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LocalMusicFragment);
    }

    private NewSongsFragment start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the posted fragment work run so NewSongsFragment exists among the screen's
        // children.
        FluteTestSupport.idle(50);
        return child(activity, NewSongsFragment.class);
    }

    /**
     * Searches the child fragments of the fragment in the container; the AssertionError fails the
     * test when the type is absent.
     */
    private static <T> T child(MainActivity activity, Class<T> type) {
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        for (Fragment f : screen.getChildFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The loading layout shows the message and its retry button. */
    private static void assertErrorShown(View fragmentView, int message) {
        View loading = fragmentView.findViewById(R.id.myLoadingLayout);
        for (View v : new View[]{loading, loading.findViewById(R.id.myButtonRetry), loading.findViewById(R.id.myTextViewLoadingMessage)})
            assertEquals(View.VISIBLE, v.getVisibility());
        assertEquals(FluteTestSupport.app().getString(message), text(loading, R.id.myTextViewLoadingMessage));
    }

    private static void scrollToEnd(NewSongsFragment online) {
        GridView grid = online.getView().findViewById(R.id.myGridview);
        // Selecting the last row brings the list to its end, which is what asks for the next page.
        grid.setSelection(grid.getCount() - 1);
        FluteTestSupport.idle(50);
    }

    /**
     * Pull to refresh. SwipeRefreshLayout calls its listener when its spinner's view animation
     * ends, which Robolectric never reports (it draws no frames), so the test calls it as the
     * layout would, with the list at its top as a pull needs.
     */
    private static void pullToRefresh(NewSongsFragment online) throws Exception {
        ((GridView) online.getView().findViewById(R.id.myGridview)).setSelection(0);
        FluteTestSupport.idle(50);
        // mListener is SwipeRefreshLayout's private listener field, read by reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(online.getView().findViewById(R.id.swipe_container))).onRefresh();
    }

    /** The server's answer for a page: {"data": encrypted JSON}, as ResponseUtils decrypts it. */
    private static String page(int page, int totalPages, int size) {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < size; i++)
            items.append(i > 0 ? "," : "").append("{\"id\":").append(page * 100 + i)
                    .append(",\"title\":\"p").append(page).append('-').append(i).append("\",\"url\":\"u").append(i).append("\",\"thumb\":\"t\"}");
        String json = "{\"service_status\":1,\"total_page\":" + totalPages + ",\"current_page\":" + page
                + ",\"items\":[" + items + "]}";
        try {
            byte[] raw = json.getBytes(UTF_8);
            // NoPadding needs whole 16-byte blocks, so the JSON is padded with spaces up to the
            // next multiple: 33 bytes become (33+15)/16*16 = 48.
            byte[] padded = Arrays.copyOf(raw, (raw.length + 15) / 16 * 16);
            Arrays.fill(padded, raw.length, padded.length, (byte) ' ');
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, AesCipher.keySpec, AesCipher.ivSpec);
            // The ciphertext is sent in URL-safe Base64 inside the data field.
            return "{\"data\":\"" + Base64.getUrlEncoder().encodeToString(cipher.doFinal(padded)) + "\"}";
        } catch (Exception e) {
            // Wraps the cipher's checked exceptions so page can be used inside the answer lambdas.
            throw new IllegalStateException(e);
        }
    }
}
