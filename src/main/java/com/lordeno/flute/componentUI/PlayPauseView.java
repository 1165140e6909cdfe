/*
 * An image button that keeps a playing flag and its icon in step: play() and pause() set both, and
 * isPlaying reads the flag. It is clickable and starts in the paused state, so isPlaying is false
 * until play() is called.
 */
package com.lordeno.flute.componentUI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lordeno.flute.R;

/**
 * The player's big play/pause button: shows pause while playing and play while paused.
 */
public class PlayPauseView extends ImageView {

    private boolean playing;

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        pause();
    }

    public boolean isPlaying() {
        return playing;
    }

    public void play() {
        playing = true;
        setImageResource(R.drawable.ic_pause);
    }

    public void pause() {
        playing = false;
        setImageResource(R.drawable.ic_play);
    }
}
