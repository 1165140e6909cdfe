/*
 * Runs the main player screen: a sliding bottom panel with a mini player, seek bar, transport
 * buttons and a two-page pager (song stats plus an ad, and the queue list), kept in step with
 * playback state held in PlaybackQueue's static fields and PlayerPrefs. The activity drives
 * MediaPlayService by starting it through one reused intent or by sending broadcasts, and it
 * listens for three service broadcasts that refresh the views, reveal the panel and toggle the
 * loading spinner. The current song is always addressed as PlaybackQueue.songs at the index stored
 * in PlayerPrefs, so both must agree before anything reads them. initViews binds the views that
 * onResume, the receivers and the refresh methods dereference, so it has to run, after a layout is
 * set, before the activity resumes. Queue and page-0 views exist only once the pager has
 * instantiated its pages, which is why several methods check for null first.
 */
package com.lordeno.flute;

import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.Holder;
import com.orhanobut.dialogplus.ListHolder;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.lordeno.flute.adapter.ActionAdapter;
import com.lordeno.flute.adapter.QueueAdapter;
import com.lordeno.flute.componentUI.MusicPlayer;
import com.lordeno.flute.componentUI.PlayPauseView;
import com.lordeno.flute.componentUI.RepeatButton;
import com.lordeno.flute.config.ApiConstants;
import com.lordeno.flute.database.SongDao;
import com.lordeno.flute.listener.ItemActionListener;
import com.lordeno.flute.listener.OnPlayCheckedListener;
import com.lordeno.flute.listener.OnRepeatModeListener;
import com.lordeno.flute.model.Song;
import com.lordeno.flute.service.MediaPlayService;
import com.lordeno.flute.util.MessageHelper;
import com.lordeno.flute.util.PlaybackQueue;
import com.lordeno.flute.util.PlayerPrefs;
import com.lordeno.flute.util.ServiceHelper;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.util.ArrayList;

import lordeno.ads.component.FaceBookAdsLayout;
import lordeno.ads.loader.AdLoader;
import lordeno.ads.loader.AdPrefs;

/**
 * Implements OnClickListener itself so that one onClick can handle the previous and next buttons.
 */
public class PlayerActivity extends AppCompatActivity implements OnClickListener {
    private LinearLayout dragView;
    private View footerView;
    public MusicPlayer musicPlayer;
    public Context context;
    private TextView curTimeView;
    private TextView maxTimeView;
    private SeekBar progressSeekBar;
    private PlayPauseView playPauseView;
    private RepeatButton repeatButton;
    public SlidingUpPanelLayout slidingLayout;

    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;
    private CircularProgressView loadingView;
    private ImageView favouriteButton;

    private ActionAdapter optionsAdapter;
    private DownloadManager downloadManager;
    private DialogPlus optionsDialog;
    private Holder dialogAdapter;
    public QueueAdapter songAdapter;
    private ListView songListView;
    Intent serviceIntent;

    /**
     * Main-thread handler that debounces queue-list refreshes through refreshListTask.
     */
    Handler mainHandler = new Handler();
    /**
     * Rebuilds the queue list; it is posted only through scheduleRefresh, which cancels any
     * pending post first, so a burst of requests within 200 ms produces a single refresh.
     */
    Runnable refreshListTask = new Runnable() {
        public void run() {
            refreshSongList();
            mainHandler.removeCallbacks(this);
        }
    };
    private LinearLayout soundCloudLayout;
    private TextView playCountView;
    private TextView likesCountView;
    private ImageButton shuffleButton;
    /**
     * progressHandler carries the delayed playback restart (playerUpdateTask), and updateHandler
     * carries the delayed like (addCurrentSongTask); keeping them separate lets each be cancelled
     * without touching the other.
     */
    Handler progressHandler = new Handler();
    Handler updateHandler = new Handler();
    // The song whose heart was tapped, kept for its like.
    private Song likedSong;
    /**
     * Only the favourite tap handler posts this task, and it removes any pending copy before
     * posting, so at most one like is queued at a time.
     */
    Runnable addCurrentSongTask = new Runnable() {
        public void run() {
            // The tapped song is liked even if the queue or the track changed during the
            // one-second delay after the favourite tap.
            PlaybackQueue.likeSong(likedSong);
            updateHandler.removeCallbacks(addCurrentSongTask);
        }
    };
    PlayerPagerAdapter pagerAdapter;
    /**
     * Shows the spinner when the "buffering" extra is 0 and hides it for any other value. A
     * broadcast with no extras hides it, but one with extras and no "buffering" key reads as 0
     * through Bundle.getInt's default and shows it.
     */
    private BroadcastReceiver bufferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                int buffering = bundle.getInt("buffering");
                if (buffering == 0) {
                    loadingView.setVisibility(View.VISIBLE);
                } else {
                    loadingView.setVisibility(View.INVISIBLE);
                }
            } else {
                loadingView.setVisibility(View.INVISIBLE);
            }
        }
    };
    /**
     * Deferred playback start used by showLoadingThenRefresh, so rapid prev, next or queue taps
     * within 500 ms start playback only once, for the last chosen index.
     */
    Runnable playerUpdateTask = new Runnable() {
        public void run() {
            progressHandler.removeCallbacks(playerUpdateTask);
            startPlaybackService();
        }
    };
    /**
     * Fires on the service's BROADCAST_ACTION and reveals the collapsed panel when a current index
     * is set.
     */
    private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showPlayerIfPlaying();
        }
    };
    /**
     * Counts panel collapses while ads are enabled. Odd counts reload the ad and even counts hide
     * it, so the ad reloads on every other collapse.
     */
    private int adCounter = 0;
    FaceBookAdsLayout adsLayout;
    /**
     * Fires on UPDATE_UI: redraws the player views at once and queues a debounced queue-list
     * refresh.
     */
    private BroadcastReceiver uiUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshPlayerView();
            scheduleRefresh();
        }
    };

    /**
     * Registers the three receivers here and unregisters them in onDestroy, so they keep firing
     * while the activity is paused. No layout is set in this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = PlayerActivity.this;

        registerReceiver(uiUpdateReceiver, new IntentFilter(
                "com.lordeno.flute.service.UPDATE_UI"));

        registerReceiver(playbackReceiver, new IntentFilter(
                "com.lordeno.flute.service.BROADCAST_ACTION"));

        registerReceiver(bufferReceiver, new IntentFilter(
                "com.lordeno.flute.service.BROADCAST_BUFFER"));

        // The holder and the service intent are created once and reused by every options dialog
        // and every startService call.
        initDialogAdapter();
        createServiceIntent();
    }

    /**
     * The ListHolder becomes the content holder of each options dialog built in showSongOptions.
     */
    private void initDialogAdapter() {
        dialogAdapter = new ListHolder();
    }

    /**
     * Builds and shows a bottom options dialog for one song. The rows come from ActionAdapter,
     * which is given the download flag and the song's local flag, and the click handler maps
     * positions the same way. For local songs in download mode the position goes straight to
     * ServiceHelper.handleSongAction. For local songs otherwise, row 0 adds to the playlist and
     * later rows shift down by one, so row 2 becomes action 1. For remote songs, every row
     * downloads except row 0 outside download mode, which adds to the playlist.
     */
    public void showSongOptions(final Song song, final boolean download) {


        optionsAdapter = new ActionAdapter(context, download, song.isLocal());
        optionsDialog = DialogPlus.newDialog(this).setContentHolder(dialogAdapter)
                .setHeader(R.layout.header_bottom_dlg).setCancelable(true).setGravity(Gravity.BOTTOM)
                .setAdapter(optionsAdapter)
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(DialogPlus dialog, Object item, View view,
                                  int position) {
                        if (song.isLocal()) {
                            if (download) {
                                ServiceHelper.handleSongAction(context, song, position);
                            } else {
                                if (position == 0)
                                    addToPlaylist(song);
                                else
                                    ServiceHelper.handleSongAction(context, song, position - 1);
                            }
                        } else {
                            // Any exception thrown by downloadSong, such as a bad URL or a failing
                            // enqueue, is logged and shown as the "not available" message instead
                            // of reaching the dialog.
                            if (download) {
                                try {
                                    downloadSong(song);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    MessageHelper.getInstance(context).show(getString(R.string.file_download_is_not_available));
                                }
                            } else {
                                if (position == 0)
                                    addToPlaylist(song);
                                else {
                                    try {
                                        downloadSong(song);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        MessageHelper.getInstance(context).show(getString(R.string.file_download_is_not_available));
                                    }
                                }
                            }
                        }
                        // The dialog closes after any row, whichever branch ran.
                        optionsDialog.dismiss();
                    }

                }).setExpanded(false).setContentHeight(-2)
                .setContentBackgroundResource(android.R.color.transparent).create();
        // The title view lives in the header_bottom_dlg header, so it can only be looked up after
        // create() has inflated the dialog.
        TextView titleView = (TextView) optionsDialog.findViewById(R.id.myTiexViewTitle);

        titleView.setText(song.getTitle());

        optionsDialog.show();
    }

    /**
     * Adds a song to the queue. An absent or empty queue is replaced by a new one-song list, the
     * index is set to 0 and playback starts at once. A non-empty queue gets the song appended only
     * if contains, which uses Song.equals, finds no match, so duplicates are skipped and the
     * current track keeps playing.
     */
    private void addToPlaylist(Song song) {
        if (PlaybackQueue.songs == null || PlaybackQueue.songs.size() == 0) {
            PlaybackQueue.songs = new ArrayList<Song>();
            PlaybackQueue.songs.add(song);
            songAdapter.setItems(PlaybackQueue.songs);
            songAdapter.notifyDataSetChanged();
            PlayerPrefs.setCurrentIndex(context, 0);
            startPlaybackService();
            scheduleRefresh();
        } else {
            if (!PlaybackQueue.songs.contains(song)) {
                PlaybackQueue.songs.add(song);
                songAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Binds every player view and wires its listeners, then restores the shuffle, repeat, seek and
     * play/pause states from PlayerPrefs and PlaybackQueue.
     */
    protected void initViews() {
        loadingView = (CircularProgressView) findViewById(R.id.progress_view);
        loadingView.setVisibility(View.INVISIBLE);
        footerView = findViewById(R.id.myViewFooter);
        musicPlayer = (MusicPlayer) findViewById(R.id.myMusicPlayer);
        dragView = (LinearLayout) findViewById(R.id.dragView);
        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // Only the mini player acts as the drag handle, so touches elsewhere in the panel don't
        // slide it.
        slidingLayout.setDragView(musicPlayer);
        slidingLayout.addPanelSlideListener(new PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, PanelState previousState,
                                            PanelState newState) {
                // Collapsing switches the mini player to control mode and cycles the ad. With ads
                // on, the first collapse makes adCounter 1 (odd), keeps the ad's space as
                // INVISIBLE and reloads it; the second makes it 2 and removes the ad with GONE.
                // Expanding refreshes the stats before switching to info mode.
                if (newState == PanelState.COLLAPSED) {
                    musicPlayer.setState(MusicPlayer.PlayerMode.MODE_CONTROL);
                    if (adsLayout != null) {
                        if (AdPrefs.getKitidiShow(context) == 1) {
                            adCounter++;
                            if (adCounter % 2 == 0) {
                                adsLayout.setVisibility(View.GONE);
                            } else {
                                adsLayout.setVisibility(View.INVISIBLE);
                                adsLayout.loadAd();
                            }

                        } else {
                            adsLayout.setVisibility(View.GONE);
                        }

                    }
                } else if (newState == PanelState.EXPANDED) {
                    updateSongInfo();
                    musicPlayer.setState(MusicPlayer.PlayerMode.MODE_INFOR);
                }
            }
        });
        // A tap on the faded area above an expanded panel collapses it.
        slidingLayout.setFadeOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                slidingLayout.setPanelState(PanelState.COLLAPSED);

            }
        });
        curTimeView = (TextView) findViewById(R.id.myTextViewCurTime);
        maxTimeView = (TextView) findViewById(R.id.myTextViewMaxTime);
        progressSeekBar = (SeekBar) findViewById(R.id.mySeekBar);
        playPauseView = (PlayPauseView) findViewById(R.id.myTogglePlaying);
        shuffleButton = (ImageButton) findViewById(R.id.myToggleShuffle);
        // Flips the stored shuffle preference; the button image and message show the new state.
        shuffleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PlayerPrefs.isShuffle(context)) {
                    PlayerPrefs.setShuffle(context, false);
                    shuffleButton
                            .setBackgroundResource(R.drawable.ic_shuffle_white);
                    MessageHelper.getInstance(context).show(
                            getString(R.string.shuffer_off));
                } else {
                    PlayerPrefs.setShuffle(context, true);
                    shuffleButton
                            .setBackgroundResource(R.drawable.ic_shuffle_active);
                    MessageHelper.getInstance(context).show(getString(R.string.shuffer_on));
                }
                ServiceHelper.animateClick(shuffleButton);
            }
        });
        favouriteButton = (ImageView) findViewById(R.id.myImageViewFavourite);
        favouriteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the current song's favourite flag and saves it: favourites go to
                // SongDao, and un-favouriting deletes the stored row by the song's URL. The heart
                // image and the like animation then follow the new flag.
                Song song = PlaybackQueue.songs.get(PlayerPrefs.getCurrentIndex(context));
                song.setFavourite(!song.isFavourite());
                SongDao dao = SongDao.getInstance(context);
                if (song.isFavourite())
                    dao.save(song);
                else
                    dao.deleteByPath(song.getUrl());
                PlaybackQueue.songs.get(PlayerPrefs.getCurrentIndex(context)).setFavourite(song.isFavourite());

                if (PlaybackQueue.songs.get(PlayerPrefs.getCurrentIndex(context)).isFavourite()) {
                    favouriteButton
                            .setImageResource(R.drawable.ic_heart_outline_white1);
                    updateHandler.removeCallbacks(addCurrentSongTask);
                    // Liking the tapped song is posted one second later, and an earlier pending
                    // like is cancelled, so quick repeated toggles record at most one like;
                    // un-favouriting cancels it.
                    likedSong = song;
                    updateHandler.postDelayed(addCurrentSongTask, 1000);

                } else {
                    favouriteButton
                            .setImageResource(R.drawable.ic_heart_outline_white);
                    updateHandler.removeCallbacks(addCurrentSongTask);

                }
                ServiceHelper.animateClick(favouriteButton);
                // The ivLike view's selected state drives the like animation's look, so it is set
                // to the new flag before animateLike runs.
                findViewById(R.id.ivLike).setSelected(
                        PlaybackQueue.songs.get(PlayerPrefs.getCurrentIndex(context)).isFavourite());
                ServiceHelper
                        .animateLike(findViewById(R.id.vBgLike),
                                findViewById(R.id.ivLike));
            }
        });

        repeatButton = (RepeatButton) findViewById(R.id.myRepeatButton);
        // Stores the new repeat mode and names it in a message: 0 off, 1 all, 2 one. Any other
        // value is stored without a message.
        repeatButton.setOnRepeatButtonClickListener(new OnRepeatModeListener() {
            @Override
            public void onRepeatModeChanged(int mode) {
                PlayerPrefs.setRepeatMode(context, mode);
                switch (mode) {
                    case 0:
                        MessageHelper.getInstance(context).show(getString(R.string.repeat_off));
                        break;
                    case 1:
                        MessageHelper.getInstance(context).show(getString(R.string.repeat_all));
                        break;
                    case 2:
                        MessageHelper.getInstance(context).show(getString(R.string.repeat_one));
                        break;
                }
                ServiceHelper.animateClick(repeatButton);
            }
        });
        // Starts the shuffle and repeat buttons from the stored preferences so they match the
        // service after a restart.
        if (PlayerPrefs.isShuffle(this)) {
            shuffleButton.setBackgroundResource(R.drawable.ic_shuffle_active);
        } else {
            shuffleButton.setBackgroundResource(R.drawable.ic_shuffle_white);
        }

        repeatButton.setRepeatMode(PlayerPrefs.getRepeatMode(this));
        // The bar is primed only while playing with a known duration; a duration of 0 means the
        // service hasn't reported the track yet.
        if (PlayerPrefs.isPlaying(this) && PlaybackQueue.duration > 0) {

            // The new max goes first, so the position isn't clamped to the last song's.
            progressSeekBar.setMax(PlaybackQueue.duration);
            progressSeekBar.setProgress(PlaybackQueue.currentPosition);
        }

        progressSeekBar
                .setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Only drags by the user seek. Programmatic setProgress calls from
                        // refreshPlayerView arrive with fromUser false, so redrawing the bar never
                        // sends a seek back.
                        if (fromUser) {
                            seekTo(progress);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

        // When paused, the icon switches to play first; a service that isn't running is started
        // with NEW=true, otherwise the playing flag is set through PlaybackQueue. When playing, a
        // pause broadcast is sent and the icon switches back. Either way a list refresh is queued
        // so the queue rows show the new state.
        playPauseView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!playPauseView.isPlaying()) {
                    playPauseView.play();
                    if (!ServiceHelper.isServiceRunning(context,
                            MediaPlayService.class.getName())) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("NEW", true);
                        serviceIntent.putExtras(bundle);
                        startService(serviceIntent);
                    } else {
                        PlaybackQueue.setPlaying(context, playPauseView.isPlaying());
                    }
                } else {
                    PlaybackQueue.sendPauseBroadcast(context);
                    playPauseView.pause();
                }
                scheduleRefresh();
            }
        });
        // The button starts in the stored play state, not the view's default.
        if (PlayerPrefs.isPlaying(this))
            playPauseView.play();
        else
            playPauseView.pause();

        // Both buttons go to this activity's onClick, which switches on the view id.
        findViewById(R.id.myImageButtonPrev).setOnClickListener(this);
        findViewById(R.id.myImageButtonNext).setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.mySubViewPage);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        pagerAdapter = new PlayerPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setCurrentItem(0);
        // Selecting page 0 hands the adapter the current queue list, so the adapter points at
        // PlaybackQueue.songs even if that list was replaced. No redraw is requested here; later
        // refreshSongList calls do that.
        pageIndicator
                .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int pos, float v, int pixelOffset) {
                    }

                    @Override
                    public void onPageSelected(int pos) {
                        if (pos == 0 && songAdapter != null) {
                            songAdapter.setItems(PlaybackQueue.songs);
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int pos) {
                    }
                });

        // The mini player listeners are set last, after the panel and buttons they touch are
        // bound.
        setupPlayerControls();
    }

    /**
     * Wires the mini player: its play toggle goes to the service the same way as the main play
     * button, its tap expands or collapses the panel, and its download button opens the options
     * dialog for the current song in download mode.
     */
    private void setupPlayerControls() {
        musicPlayer
                .setOncheckChangListener(new OnPlayCheckedListener() {

                    @Override
                    public void onCheckedChanged(boolean isChecked) {
                        // Checking starts the service with NEW=true when it isn't running,
                        // otherwise it sets the playing flag. Unchecking always just sets the flag
                        // to false.
                        if (isChecked) {
                            if (!ServiceHelper.isServiceRunning(context,
                                    MediaPlayService.class.getName())) {
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("NEW", true);
                                serviceIntent.putExtras(bundle);
                                startService(serviceIntent);
                            } else {
                                PlaybackQueue.setPlaying(context, isChecked);
                            }
                        } else {
                            PlaybackQueue.setPlaying(context, isChecked);
                        }
                        scheduleRefresh();
                    }
                });
        musicPlayer.setPanelOnclickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (slidingLayout.getPanelState() == PanelState.COLLAPSED)
                    slidingLayout.setPanelState(PanelState.EXPANDED);
                else
                    slidingLayout.setPanelState(PanelState.COLLAPSED);
            }
        });
        musicPlayer.setDownloadOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Song song = PlaybackQueue.songs.get(PlayerPrefs.getCurrentIndex(context));
                showSongOptions(song, true);
            }
        });
    }

    /**
     * Fills the page-0 play and like counts for the current song. It does nothing until page 0 has
     * been instantiated, which is when likesCountView is set. Local songs, an absent queue and an
     * index outside the queue all hide the stats block.
     */
    private void updateSongInfo() {
        if (likesCountView != null) {
            if (PlaybackQueue.songs != null && PlayerPrefs.getCurrentIndex(context) >= 0
                    && PlaybackQueue.songs.size() > PlayerPrefs.getCurrentIndex(context)) {
                Song song = PlaybackQueue.songs.get(PlayerPrefs.getCurrentIndex(context));
                if (song.isLocal()) {
                    soundCloudLayout.setVisibility(View.GONE);
                } else {
                    soundCloudLayout.setVisibility(View.VISIBLE);
                    // The empty-string concatenation turns the numeric counts into text for
                    // setText.
                    playCountView.setText("" + song.getPlayCount());
                    likesCountView.setText("" + song.getLikesCount());
                }

            } else {
                soundCloudLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Seeking while paused first restarts playback through startPlaybackService, which resets the
     * stored position to 0, and then sends the seek broadcast so the service lands on the
     * requested position, given in the seek bar's units.
     */
    private void seekTo(final int position) {
        if (!playPauseView.isPlaying())
            startPlaybackService();
        PlaybackQueue.sendSeekBroadcast(this, position);
    }

    /**
     * Shows the spinner at once but delays the actual playback start by 500 ms, cancelling any
     * earlier pending start, so only the last of several quick track changes starts. It also asks
     * AdLoader to schedule a full-screen ad on each call.
     */
    public void showLoadingThenRefresh() {
        loadingView.setVisibility(View.VISIBLE);
        progressHandler.removeCallbacks(playerUpdateTask);
        progressHandler.postDelayed(playerUpdateTask, 500);
        AdLoader.scheduleFullScreenAd(this);
    }

    /**
     * Starts the song at the stored index. Position, duration and buffer are zeroed first so the
     * bar and times redraw empty until the service reports the new track. A non-negative index
     * shows the panel collapsed and either starts the service with NEW=true or, if it is already
     * running, sends a play broadcast. A negative index hides the player.
     */
    private void startPlaybackService() {
        int lastPlay = PlayerPrefs.getCurrentIndex(this);
        PlaybackQueue.currentPosition = 0;
        PlaybackQueue.duration = 0;
        PlaybackQueue.bufferPercent = 0;
        if (lastPlay >= 0) {
            // The mini player only gets a song when the index is inside the queue; the start
            // request below is still sent for an out-of-range index.
            if (PlaybackQueue.songs != null && lastPlay >= 0
                    && PlaybackQueue.songs.size() > lastPlay)
                musicPlayer.setSong(PlaybackQueue.songs.get(lastPlay));
            if (dragView.getVisibility() != View.VISIBLE) {

                dragView.setVisibility(View.VISIBLE);
                footerView.setVisibility(View.VISIBLE);
                slidingLayout.setPanelState(PanelState.COLLAPSED);
            }
            if (!ServiceHelper.isServiceRunning(this, MediaPlayService.class.getName())) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("NEW", true);
                serviceIntent.putExtras(bundle);
                startService(serviceIntent);
            } else {
                PlaybackQueue.sendPlayBroadcast(this);
            }
            refreshPlayerView();
        } else {
            if (dragView.getVisibility() == View.VISIBLE) {
                dragView.setVisibility(View.GONE);
                footerView.setVisibility(View.GONE);
                slidingLayout.setPanelState(PanelState.HIDDEN);
            }
        }
    }

    /**
     * Builds the one intent targeting MediaPlayService. Each later putExtras call overwrites its
     * "NEW" value before startService, so every start carries the flag its caller chose.
     */
    private void createServiceIntent() {
        try {
            serviceIntent = new Intent(this, MediaPlayService.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reveals the panel in its collapsed state when a current index is stored, then redraws it.
     * With no index, nothing changes.
     */
    private void showPlayerIfPlaying() {
        int lastPlay = PlayerPrefs.getCurrentIndex(this);
        if (lastPlay >= 0) {
            if (dragView.getVisibility() != View.VISIBLE) {
                dragView.setVisibility(View.VISIBLE);
                footerView.setVisibility(View.VISIBLE);
                slidingLayout.setPanelState(PanelState.COLLAPSED);
            }
            refreshPlayerView();

        }
    }

    /**
     * Redraws the player from the shared state when the stored index points inside the queue, and
     * otherwise hides the panel. Example: with duration 200000 and bufferPercent 40, the secondary
     * progress is 40 * 200000 / 100 = 80000, and the labels show formatTime(200) and the current
     * position divided by 1000.
     */
    private void refreshPlayerView() {
        int lastPlay = PlayerPrefs.getCurrentIndex(this);
        if (lastPlay >= 0 && PlaybackQueue.songs != null
                && PlaybackQueue.songs.size() > lastPlay) {
            musicPlayer.refresh();
            musicPlayer.setPlay(PlayerPrefs.isPlaying(this));
            // The new max goes first, so the position isn't clamped to the last song's.
            progressSeekBar.setMax(PlaybackQueue.duration);
            progressSeekBar.setProgress(PlaybackQueue.currentPosition);
            // the buffer value is a percentage of the track duration
            progressSeekBar.setSecondaryProgress((PlaybackQueue.bufferPercent
                    * PlaybackQueue.duration / 100));
            maxTimeView.setText(ServiceHelper.formatTime(PlaybackQueue.duration / 1000));
            curTimeView.setText(ServiceHelper.formatTime(PlaybackQueue.currentPosition / 1000));
            // The icon is toggled only when it differs from the stored state, so redraws don't
            // restart its animation.
            if (PlayerPrefs.isPlaying(this)) {
                if (!playPauseView.isPlaying())
                    playPauseView.play();
            } else {
                if (playPauseView.isPlaying())
                    playPauseView.pause();
            }
            // A hidden panel is revealed collapsed, so a redraw never expands it.
            if (dragView.getVisibility() != View.VISIBLE) {

                dragView.setVisibility(View.VISIBLE);
                footerView.setVisibility(View.VISIBLE);
                slidingLayout.setPanelState(PanelState.COLLAPSED);
            }
            // The filled heart image marks a favourite song and the outline marks the rest,
            // matching the images set by the favourite tap handler.
            if (PlaybackQueue.songs.get(PlayerPrefs.getCurrentIndex(context)).isFavourite())
                favouriteButton
                        .setImageResource(R.drawable.ic_heart_outline_white1);
            else
                favouriteButton
                        .setImageResource(R.drawable.ic_heart_outline_white);
        } else {
            if (dragView.getVisibility() == View.VISIBLE) {
                dragView.setVisibility(View.GONE);
                footerView.setVisibility(View.GONE);
                slidingLayout.setPanelState(PanelState.HIDDEN);
            }
        }
        // Stats are refreshed in both branches, so they are cleared when the index falls outside
        // the queue.
        updateSongInfo();
    }

    /**
     * Moves the stored index with wrap-around. In a 5-song queue, prev from 0 goes to 4 and next
     * from 4 goes to 0. The playing flag is cleared and the list redrawn at once, while the actual
     * restart is deferred by showLoadingThenRefresh.
     */
    @Override
    public void onClick(View v) {
        int lastPlay = PlayerPrefs.getCurrentIndex(context);
        switch (v.getId()) {
            case R.id.myImageButtonPrev:
                if (lastPlay > 0) {
                    lastPlay--;
                } else {
                    lastPlay = PlaybackQueue.songs.size() - 1;
                }
                PlayerPrefs.setCurrentIndex(context, lastPlay);
                PlaybackQueue.setPlaying(context, false);
                refreshSongList();
                showLoadingThenRefresh();
                break;
            case R.id.myImageButtonNext:
                if (lastPlay < PlaybackQueue.songs.size() - 1) {
                    lastPlay++;
                } else {
                    lastPlay = 0;
                }
                PlayerPrefs.setCurrentIndex(context, lastPlay);
                PlaybackQueue.setPlaying(context, false);
                refreshSongList();
                showLoadingThenRefresh();
                break;
        }
    }

    /**
     * Debounces queue-list refreshes: each call cancels the pending one and reposts it 200 ms
     * later.
     */
    public void scheduleRefresh() {
        mainHandler.removeCallbacks(refreshListTask);
        mainHandler.postDelayed(refreshListTask, 200);
    }

    /**
     * Unregisters all three receivers registered in onCreate; each registerReceiver must be
     * matched here or the activity leaks them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(playbackReceiver);

        unregisterReceiver(uiUpdateReceiver);
        unregisterReceiver(bufferReceiver);
    }

    /**
     * The mini player is told when the screen is in the background and can stop its own updates.
     */
    @Override
    protected void onPause() {
        super.onPause();
        musicPlayer.setActive(false);
    }

    /**
     * On every return to the screen the panel is rebuilt from the service state, then the queue
     * list is refreshed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        musicPlayer.setActive(true);
        restorePlayerState();
        scheduleRefresh();
    }

    /**
     * Downloads a song only when getDownloadable() returns 1, and otherwise shows the "not
     * available" message. The file goes to the public Music directory under
     * ApiConstants.MUSIC_FOLDER, named after the song title with ".mp3", with media scanning
     * allowed. DownloadManager is fetched once and cached. Exceptions from parsing or enqueueing
     * propagate to the caller.
     */
    public void downloadSong(Song song) throws Exception {
        if (song.getDownloadable() == 1) {
            File dir = new File(Environment.DIRECTORY_MUSIC
                    + ApiConstants.MUSIC_FOLDER);

            if (!dir.exists()) {
                dir.mkdir();
            }
            Request request = new Request(Uri.parse(song.getUrl()));
            request.setDescription(song.getDescription());
            request.setTitle(getString(R.string.app_name));
            request.allowScanningByMediaScanner();
            request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_MUSIC + ApiConstants.MUSIC_FOLDER,
                    song.getTitle() + ".mp3");
            if (downloadManager == null)
                downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);
        } else {
            MessageHelper.getInstance(context).show(getString(R.string.file_download_is_not_available));
        }

    }

    /**
     * Syncs the panel with the service when the activity resumes. If the service isn't running, it
     * is started with NEW=false and the panel is hidden and shown as stopped. If it is running,
     * the panel shows the current song collapsed when the stored index is inside the queue, and is
     * hidden otherwise.
     */
    private void restorePlayerState() {

        if (!ServiceHelper.isServiceRunning(this, MediaPlayService.class.getName())) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("NEW", false);
            serviceIntent.putExtras(bundle);
            startService(serviceIntent);
            dragView.setVisibility(View.GONE);
            footerView.setVisibility(View.GONE);
            slidingLayout.setPanelState(PanelState.HIDDEN);
            musicPlayer.setPlay(false);
        } else {
            if (PlaybackQueue.songs != null && PlaybackQueue.songs.size() >= 0) {
                if (PlayerPrefs.getCurrentIndex(context) >= 0
                        && PlayerPrefs.getCurrentIndex(context) < PlaybackQueue.songs.size()) {
                    dragView.setVisibility(View.VISIBLE);
                    footerView.setVisibility(View.VISIBLE);
                    musicPlayer.setSong(PlaybackQueue.songs.get(PlayerPrefs.getCurrentIndex(context)));
                    slidingLayout.setPanelState(PanelState.COLLAPSED);
                    refreshPlayerView();
                } else {
                    dragView.setVisibility(View.GONE);
                    footerView.setVisibility(View.GONE);
                    slidingLayout.setPanelState(PanelState.HIDDEN);
                }
            } else {
                dragView.setVisibility(View.GONE);
                footerView.setVisibility(View.GONE);
                slidingLayout.setPanelState(PanelState.HIDDEN);
            }
        }
    }

    /**
     * Does nothing until page 1 has created songAdapter. After that it rebinds the adapter to the
     * current queue list and redraws it.
     */
    protected void refreshSongList() {
        if (songAdapter != null) {
            songAdapter.setItems(PlaybackQueue.songs);
            songAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Supplies the pager's two fixed pages: page 0 holds the ad and the song stats, and page 1
     * holds the queue list. Instantiating a page assigns the activity's fields for that page's
     * views, and the null checks in updateSongInfo and refreshSongList depend on that.
     */
    public class PlayerPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater = null;

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup pager, int position) {
            View view = null;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (position == 0) {
                view = inflater.inflate(R.layout.viewpage_first, pager, false);
                adsLayout = (FaceBookAdsLayout) view
                        .findViewById(R.id.myFaceBookAdsLayout);
                // The ad loads on creation only when AdPrefs.getKitidiShow returns 1; otherwise
                // the ad view is removed from the layout.
                adsLayout.setAdEnabled(true);
                if (adsLayout != null) {
                    if (AdPrefs.getKitidiShow(context) == 1) {
                        adsLayout.loadAd();
                    } else {
                        adsLayout.setVisibility(View.GONE);
                    }

                }
                playCountView = (TextView) view
                        .findViewById(R.id.myTextViewPlayCount);
                likesCountView = (TextView) view
                        .findViewById(R.id.myTextViewLikesCount);
                soundCloudLayout = (LinearLayout) view
                        .findViewById(R.id.myLayoutSongSoundCloud);
                // The stats block starts hidden, and updateSongInfo shows it only for a remote
                // current song.
                soundCloudLayout.setVisibility(View.GONE);
                updateSongInfo();
            } else {
                view = inflater.inflate(R.layout.viewpage_second, pager, false);
                songListView = (ListView) view.findViewById(R.id.myListView);
                // The queue adapter gets two callbacks. A row tap restarts playback through the
                // debounced start and refreshes the list; a row's options action opens the
                // download-mode dialog for that row's song.
                songAdapter = new QueueAdapter(context,
                        PlaybackQueue.songs, new ItemActionListener() {
                    @Override
                    public void onItemAction(int i) {

                        showLoadingThenRefresh();
                        scheduleRefresh();
                    }
                }, new ItemActionListener() {
                    @Override
                    public void onItemAction(int i) {
                        Song song = songAdapter.itemAt(i);
                        showSongOptions(song, true);
                    }
                });
                songListView.setAdapter(songAdapter);
            }
            // The page must be added to the container here, because ViewPager only displays views
            // that instantiateItem adds.
            pager.addView(view, LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            return view;
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            // The page view itself is the key returned by instantiateItem, so identity comparison
            // matches a key to its view.
            return v == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object v) {
            // Removes the page view that instantiateItem added, as PagerAdapter requires.
            container.removeView((View) v);
        }
    }

}
