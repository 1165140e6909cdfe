/*
 * Acts only on media button intents and only on key-down events, so a press, which sends both a
 * down and an up, acts once. Play/pause and the headset hook flip the playing state stored in
 * PlayerPrefs through PlaybackQueue.setPlaying. The play, pause, next and previous keys send their
 * broadcast directly, and any other key is ignored.
 */
package com.lordeno.flute.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.lordeno.flute.util.PlaybackQueue;
import com.lordeno.flute.util.PlayerPrefs;

/**
 * Receives the media buttons (headset, remote control) and turns each key into the playback
 * service's play, pause, next or previous broadcast.
 */
public class NotificationBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
            return;
        KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
        if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN)
            return;
        switch (keyEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // The toggle is based on the stored flag, not on the key, so one button both
                // starts and stops playback.
                PlaybackQueue.setPlaying(context, !PlayerPrefs.isPlaying(context));
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                PlaybackQueue.sendPlayBroadcast(context);
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                PlaybackQueue.sendPauseBroadcast(context);
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                PlaybackQueue.sendNextBroadcast(context);
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                PlaybackQueue.sendPreviousBroadcast(context);
                break;
        }
    }

    public String getReceiverName() {
        // Returns the fully qualified class name,
        // "com.lordeno.flute.reciever.NotificationBroadcast".
        return NotificationBroadcast.class.getName();
    }
}
