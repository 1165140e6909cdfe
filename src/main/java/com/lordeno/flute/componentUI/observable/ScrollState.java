/*
 * Scroll direction values passed to ScrollListener.onStateChanged, with STOP for no movement.
 */
package com.lordeno.flute.componentUI.observable;

public enum ScrollState {
    STOP,
    UP,
    DOWN,
}
