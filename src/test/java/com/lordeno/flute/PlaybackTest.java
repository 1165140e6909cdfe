/*
 * Robolectric tests run MainActivity and the real MediaPlayService against a SongServer stub, with
 * ApiConstants.SERVER_URL pointed at the stub. Setup registers one local audio file and gives
 * every fetched online song fake media info in ShadowMediaPlayer. It then taps online row 1 and
 * takes the service the activity asked to start, so each test begins with that song playing. The
 * tests act through the panel's views, the notification's RemoteViews and system broadcasts.
 * Shared helpers then check PlayerPrefs, PlaybackQueue, the panel title and the notification,
 * which is rebuilt from the service's last foreground notification on each call.
 */
package com.lordeno.flute;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lordeno.flute.config.ApiConstants;
import com.lordeno.flute.fragment.home.NewSongsFragment;
import com.lordeno.flute.fragment.library.TrackFragment;
import com.lordeno.flute.model.Song;
import com.lordeno.flute.service.MediaPlayService;
import com.lordeno.flute.util.PlaybackQueue;
import com.lordeno.flute.util.PlayerPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Collections;
import java.util.List;

import stubs.SongServer;

import static com.lordeno.flute.FluteTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playing: a row's tap plays its song through the real service; the panel, the
 * notification and outside events (headset, call, media keys) control it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private SongServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MediaPlayService service;
    /**
     * Songs the new-songs adapter holds after setup; expected titles are picked by index, e.g.
     * index 1 is the row setup taps.
     */
    private List<Song> online;

    @Before
    public void setUp() throws Exception {
        FluteTestSupport.freshProcess();
        FluteTestSupport.registerMediaStore();
        FluteTestSupport.addAudio("Harbour Song", "Harbour", "Mara Quinn", true, null);
        // ShadowMediaPlayer can only prepare a data source that has media info registered; this
        // one is 200000 ms long with a 100 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/Harbour Song.mp3"),
                new ShadowMediaPlayer.MediaInfo(200000, 100));
        server = SongServer.start(0);
        // The static URL has to be set before the activity is built, so that its first fetch
        // reaches the stub.
        ApiConstants.SERVER_URL = server.url();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        FluteTestSupport.settle();
        NewSongsFragment fragment = child(NewSongsFragment.class);
        online = fragment.adapter.items;
        // Every online song is 5000 ms long, which is why the panel's max time reads 00:05 and why
        // a seek to 3000 ms later runs to the song's end within the test's idles.
        for (Song song : online)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()),
                    new ShadowMediaPlayer.MediaInfo(5000, 100));
        // Row 1 rather than 0, so Prev can be checked stepping to row 0 and then wrapping to the
        // last row.
        tapRow(fragment.getView(), 1);
        idle(600);
        // The service the activity asked to start is taken here so the tests can read its
        // foreground notification.
        service = FluteTestSupport.startRequestedService();
        idle(200);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void tappedOnlineAndLocalRowsPlayInPanelAndNotification() throws Exception {
        assertPlaying(online.get(1).getName());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_view).getVisibility());
        idle(2000);
        assertEquals("00:05", text(R.id.myTextViewMaxTime));
        assertEquals("00:01", text(R.id.myTextViewCurTime));
        // The play count shown is the one the server sent with the song.
        assertEquals("" + online.get(1).getPlayCount(), text(R.id.myTextViewPlayCount));
        ListView queue = (ListView) activity.findViewById(R.id.myListView);
        // The queue holds the whole online list of 40 songs, and row 1, the playing one, carries
        // the selected mark.
        assertEquals(40, queue.getAdapter().getCount());
        View row = queue.getAdapter().getView(1, null, queue);
        ImageView mark = (ImageView) row.findViewById(R.id.myImageViewStart);
        assertEquals(R.drawable.ic_list_selected, shadowOf(mark.getDrawable()).getCreatedFromResId());
        // The playing notification is posted in the foreground under id 9911.
        assertEquals(9911, shadowOf(service).getLastForegroundNotificationId());

        // Menu item 1 opens the library. Tapping its first track shows the progress view while the
        // song loads, replaces the queue with that single track, and hides the online-only layout.
        activity.selectMenuItem(1);
        FluteTestSupport.settle();
        tapRow(child(TrackFragment.class).getView(), 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_view).getVisibility());
        idle(700);
        assertPlaying("Harbour Song");
        assertEquals(1, PlaybackQueue.songs.size());
        assertEquals(View.GONE, activity.findViewById(R.id.myLayoutSongSoundCloud).getVisibility());
    }

    @Test
    public void panelAndNotificationControlPlayback() throws Exception {
        // Each control is checked in both directions, alternating between panel and notification
        // buttons, with a short idle after each click so the service can react.
        activity.findViewById(R.id.myTogglePlaying).performClick();
        idle(100);
        assertPaused();
        notificationButton(R.id.btnPlay).performClick();
        idle(100);
        assertPlaying(online.get(1).getName());
        notificationButton(R.id.btnPause).performClick();
        idle(100);
        assertPaused();
        activity.findViewById(R.id.myImageButtonPlayerPlay).performClick();
        idle(300);
        assertPlaying(online.get(1).getName());

        // From row 1, Prev gives row 0, then wraps to row 39. Next from 39 wraps back to row 0.
        for (int index : new int[]{0, 39}) {
            activity.findViewById(R.id.myImageButtonPrev).performClick();
            idle(700);
            assertPlaying(online.get(index).getName());
        }
        activity.findViewById(R.id.myImageButtonNext).performClick();
        idle(700);
        assertPlaying(online.get(0).getName());

        SeekBar bar = (SeekBar) activity.findViewById(R.id.mySeekBar);
        // The listener is called directly with fromUser true, seeking to 3000 ms of the 5000 ms
        // song. The idles then let it finish: the service reports one play of row 0 to the server,
        // and playback moves on to row 1.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        idle(1000);
        assertTrue(PlaybackQueue.currentPosition >= 3000);
        idle(1500);
        // The play report reaches the stub asynchronously, so the test waits for it before
        // counting.
        FluteTestSupport.idleUntil(() -> server.count("play", online.get(0).getId()) == 1);
        assertEquals(1, server.count("play", online.get(0).getId()));
        assertPlaying(online.get(1).getName());

        // Shuffle toggles on and off. Repeat cycles through three modes in a fixed order, and each
        // change is announced in the custom toast layout.
        activity.findViewById(R.id.myToggleShuffle).performClick();
        assertEquals("Shuffle on", toast());
        activity.findViewById(R.id.myToggleShuffle).performClick();
        assertEquals("Shuffle off", toast());
        for (String message : new String[]{"Repeat all", "Repeat one", "Repeat off"}) {
            activity.findViewById(R.id.myRepeatButton).performClick();
            assertEquals(message, toast());
        }

        // Delete in the notification clears the playing flag and asks the application to stop the
        // service.
        notificationButton(R.id.btnDelete).performClick();
        idle(100);
        assertFalse(PlayerPrefs.isPlaying(activity));
        assertEquals(MediaPlayService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        // The host's part of stopping a service; the panel hides when the screen comes back.
        service.onDestroy();
        // With the ActivityManager reporting no running services, a pause and resume of the
        // activity must hide the drag panel.
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(Collections.emptyList());
        controller.pause().resume();
        assertEquals(View.GONE, activity.findViewById(R.id.dragView).getVisibility());
    }

    @Test
    public void headsetCallAndMediaKeysPauseAndResume() {
        // Plug then unplug: after the unplug, playback is paused.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle(100);
        assertPaused();
        // Each play/pause key toggles the state. Starting from paused, presses 0 and 2 resume and
        // press 1 pauses, so the loop ends playing.
        for (int i = 0; i < 3; i++) {
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
            idle(100);
            if (i % 2 == 0)
                assertPlaying(online.get(1).getName());
            else
                assertPaused();
        }
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses; when the call state returns to idle, the same song resumes.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle(100);
        assertPaused();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(100);
        assertPlaying(online.get(1).getName());
    }

    /**
     * Playing means the shared flag is on, the panel and notification both show the title, the
     * notification offers Pause, and the panel is visible.
     */
    private void assertPlaying(String name) {
        assertTrue(PlayerPrefs.isPlaying(activity));
        assertEquals(name, text(R.id.myTextViewPlayerTitle));
        View notification = notification();
        assertEquals(name, ((TextView) notification.findViewById(R.id.textSongName)).getText().toString());
        assertEquals(View.VISIBLE, notification.findViewById(R.id.btnPause).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dragView).getVisibility());
    }

    /**
     * Paused means the flag is off and the notification offers Play.
     */
    private void assertPaused() {
        assertFalse(PlayerPrefs.isPlaying(activity));
        assertEquals(View.VISIBLE, notification().findViewById(R.id.btnPlay).getVisibility());
    }

    /**
     * Reapplies the latest foreground notification's RemoteViews into a new FrameLayout on each
     * call, so the views reflect the newest state after every action.
     */
    private View notification() {
        return shadowOf(service).getLastForegroundNotification().contentView
                .apply(activity.getApplication(), new FrameLayout(activity));
    }

    private View notificationButton(int id) {
        return notification().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Toasts use a custom layout, so their text is read from its message view.
     */
    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.myTextViewMessage))
                .getText().toString();
    }

    /**
     * Searches the children of the screen fragment in R.id.container for one of the given type;
     * throws an AssertionError naming the type when none matches.
     */
    private <T extends Fragment> T child(Class<T> type) {
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        for (Fragment fragment : screen.getChildFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return type.cast(fragment);
        throw new AssertionError(type.getSimpleName());
    }

    /**
     * Clicks the root of the row-th child of the list's grid, so only rows already laid out as
     * grid children can be tapped.
     */
    private static void tapRow(View list, int row) {
        GridView grid = (GridView) list.findViewById(R.id.myGridview);
        grid.getChildAt(row).findViewById(R.id.root).performClick();
    }
}
