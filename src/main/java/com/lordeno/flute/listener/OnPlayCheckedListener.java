package com.lordeno.flute.listener;

/**
 * Told when the player bar's play button is switched; true means play.
 */
public interface OnPlayCheckedListener {
    /**
     * Fired only by a tap on the button; MusicPlayer.setPlay never calls it.
     */
    void onCheckedChanged(boolean isChecked);
}
