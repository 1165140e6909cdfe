/*
 * Tests the sleep timer dialog that menu item 3 opens. Setting a time on its circular dial and
 * closing it with Back saves the minutes and schedules an alarm, which is inspected through
 * ShadowAlarmManager. The first test starts a local song through the real service, fires that
 * alarm, and checks that the player stops and both timer prefs return to -1. The other tests check
 * the remaining-minutes text and that a zero setting cancels the alarm.
 */
package com.lordeno.flute;

import android.app.AlarmManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.widget.TextView;

import com.lordeno.flute.service.AlbumArtLoader;
import com.lordeno.flute.service.MediaPlayService;
import com.lordeno.flute.timer.SleepTimerDialog;
import com.lordeno.flute.util.PlaybackQueue;
import com.lordeno.flute.util.PlayerPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The sleep timer. */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerDialogTest {

    private MainActivity activity;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        FluteTestSupport.freshProcess();
        FluteTestSupport.registerMediaStore();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void thirtyMinutesOnTheDialPausePlaybackWhenTheAlarmComes() throws Exception {
        FluteTestSupport.addAudio("Night Song", "Album", "Artist", true, null);
        // 200000 ms long with a 10 ms preparation delay, so the player is ready within the idles
        // that follow.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/Night Song.mp3"),
                new ShadowMediaPlayer.MediaInfo(200000, 10));
        // What a tapped row of My music does: its list becomes the queue and its row plays.
        PlaybackQueue.songs.addAll(AlbumArtLoader.getSongs(activity));
        // Index 0 with the playing flag marks the queue's first song as current and playing before
        // the activity refreshes and requests the service.
        PlayerPrefs.setCurrentIndex(activity, 0);
        PlayerPrefs.setPlaying(activity, true);
        activity.showLoadingThenRefresh();
        FluteTestSupport.idle(600);
        MediaPlayService service = FluteTestSupport.startRequestedService();
        FluteTestSupport.idle(100);
        // The service's own player is read by reflection, because the prefs flag alone would not
        // show whether the player stopped.
        assertTrue(player(service).isPlaying());

        SleepTimerDialog dialog = open();
        // A touch at 120 on the dial gives the 30 minutes asserted below; Back both closes the
        // dialog and applies the setting.
        FluteTestSupport.touchDial(dialog.findViewById(R.id.myCircularSeekBarTime), 120);
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        assertEquals(30, PlayerPrefs.getSleepTimerMinutes(activity));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The trigger must be now plus 30 minutes, within a 5000 ms tolerance for the time the
        // steps take.
        assertEquals(System.currentTimeMillis() + 30 * 60000, alarm.getTriggerAtMs(), 5000);
        Thread.sleep(1100); // reopened a second later: the timer keeps its start in whole seconds
        assertEquals("Stop music after 30 minutes", remaining(open()));

        // Firing the alarm must stop the real player, clear the playing flag and reset both timer
        // prefs to -1.
        alarms.fireAlarm(alarm);
        FluteTestSupport.idle(100);
        assertFalse(player(service).isPlaying());
        assertFalse(PlayerPrefs.isPlaying(activity));
        assertEquals(-1, PlayerPrefs.getSleepTimerMinutes(activity));
        assertEquals(-1, PlayerPrefs.getSleepTimerStart(activity));
    }

    @Test
    public void dialogShowsTheWholeMinutesLeft() {
        // The timer start is kept in seconds. With 150 s gone of 30 minutes, 1650 s remain, i.e.
        // 27.5 minutes, shown as 28. With all 1800 s gone, 0 is shown.
        int now = (int) (System.currentTimeMillis() / 1000);
        PlayerPrefs.setSleepTimerMinutes(activity, 30);
        PlayerPrefs.setSleepTimerStart(activity, now - 150);
        assertEquals("Stop music after 28 minutes", remaining(open()));
        PlayerPrefs.setSleepTimerStart(activity, now - 30 * 60);
        assertEquals("Stop music after 0 minutes", remaining(open()));
    }

    @Test
    public void zeroMinutesCancelsTheAlarm() {
        // A non-zero setting schedules an alarm; reopening and setting zero removes it, sets the
        // minutes pref to -1, and the dialog then reads 0 minutes.
        SleepTimerDialog dialog = open();
        FluteTestSupport.touchDial(dialog.findViewById(R.id.myCircularSeekBarTime), 120);
        dialog.onBackPressed();
        assertNotNull(alarms.peekNextScheduledAlarm());
        dialog = open();
        FluteTestSupport.touchDial(dialog.findViewById(R.id.myCircularSeekBarTime), 0);
        dialog.onBackPressed();
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(-1, PlayerPrefs.getSleepTimerMinutes(activity));
        assertEquals("Stop music after 0 minutes", remaining(open()));
    }

    /**
     * Menu item 3 opens the dialog, which is found as the latest dialog Robolectric recorded.
     */
    private SleepTimerDialog open() {
        activity.selectMenuItem(3);
        FluteTestSupport.idle(100);
        return (SleepTimerDialog) ShadowDialog.getLatestDialog();
    }

    private static String remaining(SleepTimerDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.myTextViewRemain)).getText().toString();
    }

    /**
     * Reads the service's private mediaPlayer field by reflection.
     */
    private static MediaPlayer player(MediaPlayService service) throws Exception {
        Field field = MediaPlayService.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(service);
    }
}
