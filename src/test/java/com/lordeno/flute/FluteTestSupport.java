package com.lordeno.flute;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.lordeno.flute.database.DatabaseHelper;
import com.lordeno.flute.database.SongDao;
import com.lordeno.flute.service.MediaPlayService;
import com.lordeno.flute.util.MessageHelper;
import com.lordeno.flute.util.PlaybackQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import stubs.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part shared by the tests: a fresh process for each test (the app's singletons and
 * static queue cleared), frames that run as the clock moves, the media store stand-in, and the
 * playback service built from the intent that the app started.
 */
public class FluteTestSupport {

    /**
     * Clears the app's singletons and static playback state so no database, message helper, queue
     * or prepared flag reaches the next test. Frames are paused so they run only as the looper's
     * clock moves.
     */
    public static void freshProcess() throws Exception {
        ShadowChoreographer.setPaused(true);
        for (Class<?> type : new Class<?>[]{SongDao.class, DatabaseHelper.class, MessageHelper.class}) {
            // Each of these classes must hold its singleton in a static field named "instance", or
            // getDeclaredField throws NoSuchFieldException.
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        PlaybackQueue.songs = new ArrayList<>();
        PlaybackQueue.currentPosition = 0;
        PlaybackQueue.duration = 0;
        PlaybackQueue.bufferPercent = 0;
        // Without this, a new service would start as if an earlier test's player were still
        // prepared.
        MediaPlayService.prepared = false;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper for the given time, frames included, in 10 ms steps: with the app's
     * views on screen one idleFor runs its tasks only at the end of the time, so a delayed task's
     * broadcast or a player's prepare would come late.
     */
    public static void idle(long millis) {
        long step;
        do {
            // The last step takes what is left: idle(25) runs 10, 10 and 5 ms. Because this is a
            // do-while, idle(0) still runs one step of zero length.
            step = Math.min(10, millis);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            millis -= step;
        } while (millis > 0);
    }

    /** Runs the main looper while background work (AsyncTasks, requests) finishes. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            idle(50);
            Thread.sleep(30);
        }
    }

    /** Runs the main looper until a condition holds or about five seconds of real time pass. */
    public static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of 50 ms looper time and 50 ms sleep, about five seconds of real
        // time. A condition that never holds does not throw here; the caller's assertion reports
        // it.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle(50);
            Thread.sleep(50);
        }
        // One more run, so work posted when the condition became true also completes.
        idle(50);
    }

    public static void registerMediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** Adds an audio row to the media store stand-in. */
    public static void addAudio(String title, String album, String artist, boolean music, String albumArt) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        // Every row lasts 200000 ms.
        values.put(MediaStore.Audio.Media.DURATION, 200000);
        values.put(MediaStore.Audio.Media.DATA, "/sdcard/Music/" + title + ".mp3");
        values.put(MediaStore.Audio.Media.IS_MUSIC, music ? 1 : 0);
        values.put(MediaStore.Audio.Albums.ALBUM_ART, albumArt);
        app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Creates the playback service from the last intent the app started it with, as Android would,
     * and lists it as running. Null when the app started none.
     */
    public static MediaPlayService startRequestedService() {
        // Each call takes the intent off the list, so a second call gives the next start or null.
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null)
            return null;
        ServiceController<MediaPlayService> controller =
                Robolectric.buildService(MediaPlayService.class, intent).create().startCommand(0, 1);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = intent.getComponent();
        ActivityManager manager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        // setServices replaces the whole list, so this service is the only one listed as running.
        shadowOf(manager).setServices(Collections.singletonList(info));
        return controller.get();
    }

    /** A finger put on a dial (CircularSeekBar) at an angle, clockwise from the top, and lifted. */
    public static void touchDial(View dial, double degrees) {
        // The touch radius is 80% of half the width, which keeps it on the ring. For a 100 px
        // dial: c = 50, r = 40, and 90° gives x = 90 at half the height.
        float c = dial.getWidth() / 2f, r = c * 0.8f;
        float x = c + r * (float) Math.sin(Math.toRadians(degrees));
        float y = dial.getHeight() / 2f - r * (float) Math.cos(Math.toRadians(degrees));
        long now = SystemClock.uptimeMillis();
        dial.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        dial.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }
}
