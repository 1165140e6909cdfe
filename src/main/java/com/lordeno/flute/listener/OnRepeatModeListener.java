package com.lordeno.flute.listener;

/**
 * Told of the repeat mode a tap moved to: 0 off, 1 all, 2 one.
 */
public interface OnRepeatModeListener {
    /**
     * Called after the button already shows the new mode, never by setRepeatMode.
     */
    void onRepeatModeChanged(int mode);
}
