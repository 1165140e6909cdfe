package com.lordeno.flute.componentUI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.lordeno.flute.R;
import com.lordeno.flute.listener.OnRepeatModeListener;

/**
 * Repeat mode button: 0 off, 1 all, 2 one. A tap moves to the next mode and tells the listener.
 */
public class RepeatButton extends ImageButton {

    private int repeatMode;
    private OnRepeatModeListener listener;

    public RepeatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts off until a stored mode is set.
        setRepeatMode(0);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cycles 0, 1, 2 and back to 0.
                setRepeatMode((repeatMode + 1) % 3);
                if (listener != null)
                    listener.onRepeatModeChanged(repeatMode);
            }
        });
    }

    public void setOnRepeatButtonClickListener(OnRepeatModeListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the given mode; an unset mode (-1 in the preferences) shows as off.
     */
    public void setRepeatMode(int mode) {
        // Modes above 2 show as off but are kept, so the next tap goes to (mode + 1) % 3, e.g. 5
        // moves to 0.
        repeatMode = Math.max(mode, 0);
        if (repeatMode == 1)
            setImageResource(R.drawable.ic_repeat_all);
        else if (repeatMode == 2)
            setImageResource(R.drawable.ic_repeat_one);
        else
            setImageResource(R.drawable.ic_repeat_off);
    }
}
