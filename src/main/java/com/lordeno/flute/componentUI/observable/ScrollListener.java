/*
 * Callback contract for scroll stops, position updates with a drag flag, and direction changes.
 */
package com.lordeno.flute.componentUI.observable;

public interface ScrollListener {
    void onStop();
    void onScroll(int scrollY, boolean firstScroll, boolean dragging);
    void onStateChanged(ScrollState state);
}
