/*
 * Covers a list with three views inflated from view_loading: a spinner, a message and a retry
 * button. setLoading shows only the spinner, or nothing at all. showMessage shows the text
 * together with either the spinner or the retry button. Every call sets all three views, so the
 * most recent call alone decides what is visible.
 */
package com.lordeno.flute.componentUI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.lordeno.flute.R;

/**
 * Covers a list while it loads: a spinner, or a message with a retry button.
 */
public class LoadingLayout extends LinearLayout {

    private CircularProgressView progressView;
    private TextView messageView;
    private Button retryButton;

    public LoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // inflate attaches view_loading's children to this layout, which is why the lookups that
        // follow must come after it.
        inflate(context, R.layout.view_loading, this);
        progressView = (CircularProgressView) findViewById(R.id.myProgressLoading);
        messageView = (TextView) findViewById(R.id.myTextViewLoadingMessage);
        retryButton = (Button) findViewById(R.id.myButtonRetry);
    }

    public void setOnclick(OnClickListener listener) {
        retryButton.setOnClickListener(listener);
    }

    public void setLoading(boolean loading) {
        // setLoading(false) hides all three views and leaves an empty cover.
        progressView.setVisibility(loading ? VISIBLE : GONE);
        messageView.setVisibility(GONE);
        retryButton.setVisibility(GONE);
    }

    /**
     * Shows the message; the retry button shows when nothing is loading any more.
     */
    public void showMessage(String message, boolean loading) {
        progressView.setVisibility(loading ? VISIBLE : GONE);
        messageView.setText(message);
        messageView.setVisibility(VISIBLE);
        // The spinner and the retry button are never visible together.
        retryButton.setVisibility(loading ? GONE : VISIBLE);
    }
}
