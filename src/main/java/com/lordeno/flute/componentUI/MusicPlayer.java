/*
 * Keeps its own playing flag in step with the play icon. A tap on the play button flips the flag
 * and then tells the OnPlayCheckedListener; setPlay called from code changes only the icon and the
 * flag. refresh takes the current index from PlayerPrefs and the list from the shared
 * PlaybackQueue, and shows that song only when the index falls inside the list. Thumbnails of
 * online songs are loaded with Picasso.
 */
package com.lordeno.flute.componentUI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordeno.flute.R;
import com.lordeno.flute.listener.OnPlayCheckedListener;
import com.lordeno.flute.model.Song;
import com.lordeno.flute.util.PlaybackQueue;
import com.lordeno.flute.util.PlayerPrefs;
import com.squareup.picasso.Picasso;

/**
 * The player panel's bar: the playing song with a play button while the panel is collapsed
 * (MODE_CONTROL), and with the song options button while it is expanded (MODE_INFOR).
 */
public class MusicPlayer extends LinearLayout {

    public enum PlayerMode {
        MODE_CONTROL, MODE_INFOR
    }

    private ImageView thumbView;
    private TextView titleView;
    private TextView artistView;
    private ImageButton playButton;
    private ImageButton optionsButton;
    /**
     * Only setPlay writes this flag, and it always sets the icon in the same step.
     */
    private boolean playing;
    private OnPlayCheckedListener checkedListener;

    public MusicPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(context, R.layout.view_music_player, this);
        thumbView = (ImageView) findViewById(R.id.myImageViewPlayerThumb);
        titleView = (TextView) findViewById(R.id.myTextViewPlayerTitle);
        artistView = (TextView) findViewById(R.id.myTextViewPlayerArtist);
        playButton = (ImageButton) findViewById(R.id.myImageButtonPlayerPlay);
        optionsButton = (ImageButton) findViewById(R.id.myImageButtonPlayerOptions);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // setPlay runs first, so the listener receives the new state.
                setPlay(!playing);
                if (checkedListener != null)
                    checkedListener.onCheckedChanged(playing);
            }
        });
        // The bar starts paused and in control mode until the panel says otherwise.
        setPlay(false);
        setState(PlayerMode.MODE_CONTROL);
    }

    public void setState(PlayerMode mode) {
        // In each mode exactly one of the two buttons is visible.
        playButton.setVisibility(mode == PlayerMode.MODE_CONTROL ? VISIBLE : GONE);
        optionsButton.setVisibility(mode == PlayerMode.MODE_INFOR ? VISIBLE : GONE);
    }

    public void setSong(Song song) {
        titleView.setText(song.getTitle());
        artistView.setText(song.getArtist());
        // Local songs, and songs whose thumb is null or empty, get the default art with no load.
        // Otherwise Picasso shows the default art while loading and again on error.
        if (song.isLocal() || song.getThumb() == null || song.getThumb().isEmpty())
            thumbView.setImageResource(R.drawable.ic_default_albulm);
        else
            Picasso.with(getContext()).load(song.getThumb())
                    .placeholder(R.drawable.ic_default_albulm)
                    .error(R.drawable.ic_default_albulm)
                    .into(thumbView);
    }

    /**
     * Shows the queue's current song again.
     */
    public void refresh() {
        int current = PlayerPrefs.getCurrentIndex(getContext());
        // A null list or an index out of range, such as -1 or one left over from a longer queue,
        // leaves the shown song unchanged.
        if (PlaybackQueue.songs != null && current >= 0 && current < PlaybackQueue.songs.size())
            setSong(PlaybackQueue.songs.get(current));
    }

    public void setPlay(boolean play) {
        playing = play;
        playButton.setBackgroundResource(play ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    /**
     * The title scrolls only while the screen is active.
     */
    public void setActive(boolean active) {
        titleView.setSelected(active);
    }

    public void setOncheckChangListener(OnPlayCheckedListener listener) {
        checkedListener = listener;
    }

    public void setPanelOnclickListener(OnClickListener listener) {
        // Clicks land on the bar itself; the two buttons handle their own clicks.
        setOnClickListener(listener);
    }

    public void setDownloadOnClickListener(OnClickListener listener) {
        // This is the options button, which is visible only in MODE_INFOR.
        optionsButton.setOnClickListener(listener);
    }
}
