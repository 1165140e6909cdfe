package com.lordeno.flute.listener;

/**
 * Told of a tap on a list row, or on the row's menu button, by its position.
 */
public interface ItemActionListener {
    /**
     * position is the row's index in the adapter's list.
     */
    void onItemAction(int position);
}
