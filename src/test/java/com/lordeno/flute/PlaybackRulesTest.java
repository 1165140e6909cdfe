/*
 * Tests MediaPlayService's rules directly: which queue index follows a song's end under each
 * repeat mode and under shuffle, wrapping on next and previous, a second start and destroy,
 * errors, and mapping media keys to broadcasts. setUp fills the static PlaybackQueue with three
 * offline songs, registers each path with ShadowMediaPlayer and creates and starts the service.
 * Tests set the index in PlayerPrefs, call playCurrent or onCompletion or send broadcasts, and
 * advance the looper with idle; they read the service's private mediaPlayer through reflection and
 * check the index and playing flag kept in PlayerPrefs.
 */
package com.lordeno.flute;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lordeno.flute.model.Song;
import com.lordeno.flute.reciever.NotificationBroadcast;
import com.lordeno.flute.service.MediaPlayService;
import com.lordeno.flute.util.PlaybackQueue;
import com.lordeno.flute.util.PlayerPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.lordeno.flute.FluteTestSupport.app;
import static com.lordeno.flute.FluteTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules playback rests on: advancing at a song's end, wrapping, errors, media keys. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {

    private ServiceController<MediaPlayService> controller;
    private MediaPlayService service;

    @Before
    public void setUp() throws Exception {
        FluteTestSupport.freshProcess();
        for (int i = 0; i < 3; i++) {
            Song song = new Song();
            song.setId(10L + i);
            song.setName("Song " + i);
            song.setPath("/sdcard/Music/" + i + ".mp3");
            song.setOffline(true);
            PlaybackQueue.songs.add(song);
            // Each path is registered as 200000 ms long, with preparation finishing 100 ms after
            // it starts.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()),
                    new ShadowMediaPlayer.MediaInfo(200000, 100));
        }
        // Start flags 0 and start id 1; the test keeps the controller so it can start the service
        // again or destroy it later.
        controller = Robolectric.buildService(MediaPlayService.class).create().startCommand(0, 1);
        service = controller.get();
    }

    @Test
    public void songEndAdvancesByRepeatAndShuffle() throws Exception {
        // Repeat mode 0: index 0 ends into 1 and keeps playing, but the last index 2 stays at 2
        // and playback stops.
        assertEquals(1, endOf(0));
        assertTrue(player().isPlaying());
        assertEquals(2, endOf(2));
        assertFalse(PlayerPrefs.isPlaying(app()));
        // Mode 1 wraps from 2 back to 0; mode 2 replays the same index from its start, so the
        // position is under 1000 ms.
        PlayerPrefs.setRepeatMode(app(), 1);
        assertEquals(0, endOf(2));
        assertTrue(player().isPlaying());
        PlayerPrefs.setRepeatMode(app(), 2);
        assertEquals(1, endOf(1));
        assertTrue(player().getCurrentPosition() < 1000);
        assertTrue(player().isPlaying());

        PlayerPrefs.setRepeatMode(app(), 0);
        PlayerPrefs.setShuffle(app(), true);
        // Sixty ends of index 2 under shuffle must reach all three indexes, index 2 itself
        // included.
        Set<Integer> reached = new HashSet<>();
        for (int i = 0; i < 60; i++)
            reached.add(endOf(2));
        assertEquals(3, reached.size());

        // An end with no recorded position is a failed start: the queue stays where it is.
        play(1);
        PlaybackQueue.currentPosition = 0;
        service.onCompletion(player());
        idle(50);
        assertEquals(1, PlayerPrefs.getCurrentIndex(app()));
        assertFalse(PlayerPrefs.isPlaying(app()));
    }

    @Test
    public void notificationNextAndPreviousWrap() throws Exception {
        play(2);
        app().sendBroadcast(new Intent("com.lordeno.flute.service.NOTIFY_NEXT"));
        idle(700);
        assertEquals(0, PlayerPrefs.getCurrentIndex(app()));
        assertTrue(player().isPlaying());
        app().sendBroadcast(new Intent("com.lordeno.flute.service.NOTIFY_PREVIOUS"));
        idle(700);
        assertEquals(2, PlayerPrefs.getCurrentIndex(app()));
        assertEquals(DataSource.toDataSource("/sdcard/Music/2.mp3"), shadowOf(player()).getDataSource());
    }

    @Test
    public void serviceStartedAgainOrStoppedLeavesNoStaleStateAndHearsEachBroadcastOnce() throws Exception {
        play(0);
        // Started again, the service resets its player: play loads the song again, where a
        // device's player, started unprepared, fails and the song ends.
        shadowOf(player()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Start id 2 is the second start; EMULATE makes the shadow player react to calls in the
        // wrong state as a device would.
        controller.startCommand(0, 2);
        app().sendBroadcast(new Intent("com.lordeno.flute.service.NOTIFY_PLAY"));
        idle(300);
        assertTrue(player().isPlaying());
        assertEquals(0, PlayerPrefs.getCurrentIndex(app()));
        app().sendBroadcast(new Intent("com.lordeno.flute.service.NOTIFY_NEXT"));
        idle(700);
        assertEquals(1, PlayerPrefs.getCurrentIndex(app()));

        // Paused while buffering, the song stays paused when buffering ends.
        shadowOf(player()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        app().sendBroadcast(new Intent("com.lordeno.flute.service.NOTIFY_PAUSE"));
        idle(100);
        shadowOf(player()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertFalse(player().isPlaying());

        // A next still pending when the service is destroyed starts nothing.
        app().sendBroadcast(new Intent("com.lordeno.flute.service.NOTIFY_NEXT"));
        idle(100);
        controller.destroy();
        // No assertion follows; the looper runs past the delayed next after destroy, and the test
        // fails only if that work throws.
        idle(700);
    }

    @Test
    public void errorStopsPlaybackWithItsMessage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Song 0 stays preparing, with the buffering spinner showing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/0.mp3"),
                new ShadowMediaPlayer.MediaInfo(200000, -1));
        PlayerPrefs.setCurrentIndex(app(), 0);
        service.playCurrent();
        idle(50);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_view).getVisibility());
        // The error must show the toast, clear the playing flag, keep index 0 and hide the
        // spinner.
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle(50);
        assertEquals("This song can't be played", toast());
        assertFalse(PlayerPrefs.isPlaying(app()));
        assertEquals(0, PlayerPrefs.getCurrentIndex(app()));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_view).getVisibility());

        // With no active network, the same error must give the network message instead.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        service.playCurrent();
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("Network not available, tap to retry", toast());
    }

    @Test
    public void mediaKeysBecomePlaybackBroadcasts() {
        PlayerPrefs.setPlaying(app(), true);
        assertEquals("com.lordeno.flute.service.NOTIFY_PAUSE", key(KeyEvent.KEYCODE_HEADSETHOOK));
        PlayerPrefs.setPlaying(app(), false);
        assertEquals("com.lordeno.flute.service.NOTIFY_PLAY", key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals("com.lordeno.flute.service.NOTIFY_PLAY", key(KeyEvent.KEYCODE_MEDIA_PLAY));
        assertEquals("com.lordeno.flute.service.NOTIFY_PAUSE", key(KeyEvent.KEYCODE_MEDIA_PAUSE));
        assertEquals("com.lordeno.flute.service.NOTIFY_NEXT", key(KeyEvent.KEYCODE_MEDIA_NEXT));
        assertEquals("com.lordeno.flute.service.NOTIFY_PREVIOUS", key(KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        // An ACTION_UP key event must send no broadcast, so the count before and after is the
        // same.
        int sent = shadowOf(app()).getBroadcastIntents().size();
        new NotificationBroadcast().onReceive(app(), new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT)));
        assertEquals(sent, shadowOf(app()).getBroadcastIntents().size());
    }

    /**
     * Sends a key-down media button event and returns the action of the broadcast sent last.
     */
    private String key(int code) {
        new NotificationBroadcast().onReceive(app(), new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    /** Plays the queue's song at this index and lets it run a second. */
    private void play(int index) {
        PlayerPrefs.setCurrentIndex(app(), index);
        service.playCurrent();
        // 1100 ms covers the 100 ms preparation plus about a second of playing.
        idle(1100);
    }

    /** Lets the song at this index end after playing, and gives the index that follows. */
    private int endOf(int index) throws Exception {
        play(index);
        // The player's position and duration are copied into the queue before onCompletion,
        // because an end with position 0 counts as a failed start and leaves the index unchanged.
        PlaybackQueue.currentPosition = player().getCurrentPosition();
        PlaybackQueue.duration = player().getDuration();
        service.onCompletion(player());
        // 200 ms lets the next song's 100 ms preparation finish before the index is read.
        idle(200);
        return PlayerPrefs.getCurrentIndex(app());
    }

    private MediaPlayer player() throws Exception {
        // mediaPlayer is private, so it is read by reflection; each call returns the player the
        // service holds at that moment.
        Field field = MediaPlayService.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(service);
    }

    private static String toast() {
        // The toast uses a custom view whose message text view is read here.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.myTextViewMessage))
                .getText().toString();
    }
}
