package com.lordeno.flute.componentUI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's text view, used for the message toast.
 */
public class MyTextView extends TextView {

    /**
     * Adds nothing to TextView.
     */
    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
