/*
 * Draws a ring with a progress arc and turns touches into progress. The point of a touch becomes
 * an angle measured clockwise from twelve o'clock and is scaled to 0..max. The result is clamped
 * and stored, the view is redrawn, and the listener is told with fromUser true. The public
 * setProgress reports fromUser false. onStartTrackingTouch and onStopTrackingTouch bracket each
 * touch from down to up or cancel.
 */
package com.lordeno.flute.componentUI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A dial: a touch sets the progress from its angle, clockwise from the top, up to the max that
 * the layout gives in android:max.
 */
public class CircularSeekBar extends View {

    public interface OnProgressListener {
        void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(CircularSeekBar seekBar);

        void onStopTrackingTouch(CircularSeekBar seekBar);
    }

    /**
     * Read once at construction from android:max, or 100 if the layout omits it. progressAt and
     * onDraw both divide by it.
     */
    private final int max;
    private int progress;
    private OnProgressListener listener;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
        // The stroke is 8 dp converted to pixels, for example 16 px at density 2.
        float stroke = 8 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.DKGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(Color.rgb(0, 188, 212));
    }

    public void setOnSeekBarChangeListener(OnProgressListener listener) {
        this.listener = listener;
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    private void setProgress(int value, boolean fromUser) {
        // Clamps the value to 0..max: with max 100, -5 becomes 0 and 130 becomes 100. The listener
        // is called even when the value is unchanged.
        progress = Math.max(0, Math.min(max, value));
        invalidate();
        if (listener != null)
            listener.onProgressChanged(this, progress, fromUser);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the gesture once it moves, so a
                // circular drag turns the dial instead of scrolling.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null)
                    listener.onStartTrackingTouch(this);
                // A single tap jumps straight to the touched angle; no drag is needed.
                setProgress(progressAt(event.getX(), event.getY()), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                setProgress(progressAt(event.getX(), event.getY()), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null)
                    listener.onStopTrackingTouch(this);
                return true;
        }
        // Any other action falls through to View's default handling.
        return super.onTouchEvent(event);
    }

    /**
     * The progress of a touch: its angle around the centre, 0 at the top, going clockwise.
     */
    private int progressAt(float x, float y) {
        // atan2(dx, -dy) with screen y growing downward gives 0° above the centre, 90° to the
        // right and 180° below; points on the left give negatives, such as -90°. Example: on a
        // 200×200 view, a touch at (200,100) has dx 100 and -dy 0, so the angle is 90°.
        double angle = Math.toDegrees(Math.atan2(x - getWidth() / 2f, getHeight() / 2f - y));
        if (angle < 0)
            angle += 360;
        // That 90° with max 100 gives 25. Rounding lets the last half step before the top reach
        // max: 359° gives 99.7, which rounds to 100.
        return (int) Math.round(angle / 360 * max);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The oval is inset by the stroke width so the stroke, which is drawn centred on the oval,
        // stays inside the view.
        float inset = trackPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        // The oval is the largest square centred in the view, for example x 50..250 in a 300×200
        // view before the inset.
        arcBounds.set((getWidth() - size) / 2 + inset, (getHeight() - size) / 2 + inset,
                (getWidth() + size) / 2 - inset, (getHeight() + size) / 2 - inset);
        canvas.drawArc(arcBounds, 0, 360, false, trackPaint);
        // The sweep starts at -90°, the top, to match progressAt's zero, and covers progress/max
        // of the full circle.
        canvas.drawArc(arcBounds, -90, 360f * progress / max, false, progressPaint);
    }
}
