/*
 * Plays the song at the saved current index of the shared static queue through one MediaPlayer, as
 * a service that is started and never bound. A start command with the extra "NEW" runs
 * playCurrent, then playUrl, which prepares asynchronously, and onPrepared starts the player;
 * onCompletion moves on through advanceTrack according to the repeat and shuffle preferences.
 * Notification buttons, the seek bar, headset plugging and phone calls arrive as broadcasts or
 * listener callbacks and become pause, resume, seek or index changes. Playback state is shared
 * through static fields of PlaybackQueue and through PlayerPrefs, and a handler polls the position
 * every second while it is scheduled. onStartCommand must run before onDestroy, because onDestroy
 * unregisters what the first start command registered.
 */
package com.lordeno.flute.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.lordeno.flute.R;
import com.lordeno.flute.util.MessageHelper;
import com.lordeno.flute.util.PlayerPrefs;
import com.lordeno.flute.util.PlaybackQueue;
import com.lordeno.flute.model.Song;
import com.lordeno.flute.reciever.NotificationBroadcast;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import lordeno.ads.loader.NetworkChecker;

/**
 * The service is itself every MediaPlayer listener, since initMediaPlayer registers this instance
 * for each callback, so all player events land in the methods below.
 */
@SuppressWarnings("deprecation")
public class MediaPlayService extends Service implements AudioManager.OnAudioFocusChangeListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {

	/**
	 * Static, so the prepared state is visible without a service reference; it is true only
	 * between onPrepared and the next playUrl, start command or error.
	 */
	public static boolean prepared = false;
	/**
	 * Used for media-button and remote-control registration and for the focus request made in
	 * updateRemoteMetadata.
	 */
	AudioManager audioManager;
	private ComponentName mediaButtonReceiver;
	/**
	 * Set in onCreate from AlbumArtLoader.supportsRemoteControl(); every use of
	 * remoteControlClient is gated on it.
	 */
	private static boolean remoteControlSupported = false;
	/**
	 * Created once by registerRemoteControl and reused by later start commands; it stays null if
	 * registration threw.
	 */
	private RemoteControlClient remoteControlClient;
	private MediaPlayer mediaPlayer;
	private NotificationManager notificationManager;

	/**
	 * A new task is made on each playUrl whose song has a non-empty image URL; earlier tasks are
	 * not cancelled, and each one that finishes assigns cover.
	 */
	CoverLoadTask coverTask;

	/**
	 * Decoded again on every updateRemoteMetadata call and recycled in onDestroy.
	 */
	private Bitmap defaultAlbumArt;
	/**
	 * Downloaded cover for the notification; playUrl sets it to null, and it stays null until a
	 * download succeeds.
	 */
	private Bitmap cover;
	/**
	 * With 1000 ms, progressUpdater sends one notifyProgress per second while the player is
	 * playing.
	 */
	private final int progressIntervalMs = 1000;
	/**
	 * Created when the service object is constructed, so it posts to that thread's looper.
	 */
	private final Handler handler = new Handler();
	private TelephonyManager telephonyManager;
	private PhoneStateListener phoneStateListener;
	/**
	 * Set only when a call interrupted active playback, so the idle state resumes only in that
	 * case.
	 */
	private boolean resumeAfterCall = false;
	/**
	 * Starts as HEADSET_PLUGIN, so broadcasts before any real unplug never pause.
	 */
	private int headsetState = 1;
	private static final int HEADSET_UNPLUG = 0;
	private static final int HEADSET_PLUGIN = 1;

	/**
	 * Reposts itself after each update and keeps running until a removeCallbacks in stopPlayback,
	 * pause, seekFromBroadcast or onDestroy; scheduleProgressUpdates restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			updateProgress();
			handler.postDelayed(this, progressIntervalMs);
		}
	};

	/**
	 * Density factor of the display, for example 2.0 on an xhdpi screen, which turns the 100dp
	 * cover size into 200 pixels.
	 */
	private static float getScreenDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Creates the player before any start command can use it, and clears initialized so that the
	 * first onStartCommand registers the receivers and the phone listener.
	 */
	@Override
	public void onCreate() {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		initMediaPlayer();
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		remoteControlSupported = AlbumArtLoader.supportsRemoteControl();
		initialized = false;
		super.onCreate();
	}

	/**
	 * Returning null means clients cannot bind; the service is driven only by start intents and
	 * broadcasts.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Stops the whole service when the saved index is outside the list; for example, with 3 songs,
	 * index 3 or -1 stops it. Local songs always play. Remote songs play only when the network is
	 * available; otherwise the play status is set to 2, a message is shown, the playing flag is
	 * cleared, and the notification is refreshed without a cover.
	 */
	public void playCurrent() {
		int current = PlayerPrefs.getCurrentIndex(this);
		if (PlaybackQueue.songs == null || current < 0
				|| current >= PlaybackQueue.songs.size()) {
			stopPlayback();
			return;
		}
		Song currentSong = PlaybackQueue.songs.get(current);
		if (currentSong == null) {
			stopPlayback();
			return;
		}
		if (currentSong.isLocal()) {
			playUrl(currentSong.getPath());
		} else {
			if (NetworkChecker.getInstance(this).isNetworkAvailable()) {
				playUrl(currentSong.getPath());
			} else {
				PlaybackQueue.setPlayStatus(this, 2);
				MessageHelper.getInstance(this).show(
						getString(R.string.network_not_available));
				PlayerPrefs.setPlaying(this, false);
				PlaybackQueue.notifyStateChanged(this);
				PlaybackQueue.updateNotification(this, null);
			}
		}
	}

	/**
	 * Clears the playing flag, pushes one last progress update and stops the polling, then stops
	 * this service, which leads to onDestroy releasing the player.
	 */
	private void stopPlayback() {
		PlayerPrefs.setPlaying(this, false);
		PlaybackQueue.notifyProgress(this);
		handler.removeCallbacks(progressUpdater);
		stopService(new Intent(this, MediaPlayService.class));
	}

	/**
	 * Clears the duration so progress restarts from nothing, and marks playing before preparing.
	 * stop and reset return the player to its idle state so that setDataSource is allowed.
	 * prepareAsync returns at once, and onPrepared starts playback later. Any of the three caught
	 * exceptions ends the service.
	 */
	private void playUrl(String url) {
		PlaybackQueue.duration = 0;
		PlayerPrefs.setPlaying(this, true);
		mediaPlayer.stop();
		mediaPlayer.reset();
		try {
			mediaPlayer.setDataSource(url);
			mediaPlayer.prepareAsync();
			// resume() reads this flag to choose between a plain start() and a full reload through
			// playCurrent.
			prepared = false;
			PlaybackQueue.setPlayStatus(this, 0);
			PlaybackQueue.updateNotification(this, cover);
			cover = null;
			// The cover is fetched only for a non-null, non-empty image URL, read from the song at
			// the saved index.
			if (PlaybackQueue.songs.get(PlayerPrefs.getCurrentIndex(this)).getImageUrl() != null) {
				if (!PlaybackQueue.songs.get(PlayerPrefs.getCurrentIndex(this)).getImageUrl().equals("")) {
					coverTask = new CoverLoadTask(this);
					coverTask.execute();
				}
			}
		} catch (IllegalArgumentException e) {
			stopPlayback();
		} catch (IllegalStateException e) {
			stopPlayback();
		} catch (IOException e) {
			stopPlayback();
		}
	}

	/**
	 * Counts the track as finished only when both the position and the duration are above zero.
	 * playUrl resets the duration to 0, so at least one progress poll must have run during this
	 * track. A track that ends before the first one-second poll leaves the duration at 0, so it is
	 * marked stopped instead of advancing.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mediaPlayer == null) {
			stopPlayback();
			return;
		}
		if (PlaybackQueue.songs == null || PlaybackQueue.songs.size() == 0) {
			stopPlayback();
		} else {
			if (PlaybackQueue.currentPosition > 0 && PlaybackQueue.duration > 0) {
				PlaybackQueue.currentPosition = 0;
				PlaybackQueue.duration = 0;
				PlaybackQueue.bufferPercent = 0;
				PlaybackQueue.reportPlay(PlaybackQueue.songs.get(PlayerPrefs
						.getCurrentIndex(this)));
				advanceTrack();
			} else {
				PlayerPrefs.setPlaying(this, false);
				PlaybackQueue.notifyStateChanged(this);
			}
		}

	}

	/**
	 * Checks in this order: repeat mode 2 replays the same song through seekTo(0), then shuffle,
	 * then the next index, then repeat mode 1 wraps to index 0, and otherwise playback stops at
	 * the end. For example, with 5 songs at index 4 and no shuffle, repeat 1 gives index 0 and
	 * repeat 0 stops. Shuffle may pick the current song again.
	 */
	private void advanceTrack() {
		int repeat = PlayerPrefs.getRepeatMode(this);
		boolean random = PlayerPrefs.isShuffle(this);
		int current = PlayerPrefs.getCurrentIndex(this);
		int playListSize = PlaybackQueue.songs.size();
		if (repeat == 2) {
			// The completed player is not playing, so the resulting onSeekComplete calls resume,
			// and prepared is still true, so start() runs.
			mediaPlayer.seekTo(0);
			PlaybackQueue.notifyProgress(this);
			PlaybackQueue.notifyStateChanged(this);
		} else if (random) {
			// nextInt(playListSize) yields 0..size-1, so shuffle can pick every song, the last
			// one included. A one-song list goes straight to index 0.
			PlayerPrefs.setCurrentIndex(this, playListSize > 1 ? new Random()
					.nextInt(playListSize) : 0);
			playCurrent();
			PlaybackQueue.notifyProgress(this);
			PlaybackQueue.notifyStateChanged(this);
		} else if (current < playListSize - 1) {
			PlayerPrefs.setCurrentIndex(this, current + 1);
			playCurrent();
			PlaybackQueue.notifyProgress(this);
			PlaybackQueue.notifyStateChanged(this);
		} else if (repeat == 1) {
			PlayerPrefs.setCurrentIndex(this, 0);
			playCurrent();
			PlaybackQueue.notifyProgress(this);
			PlaybackQueue.notifyStateChanged(this);
		} else {
			// After completion the player is no longer playing, so pause() does nothing here; the
			// flag and the notifications are therefore set directly.
			pause();
			PlayerPrefs.setPlaying(this, false);
			PlaybackQueue.notifyProgress(this);
			PlaybackQueue.notifyProgress(this);
			PlaybackQueue.notifyStateChanged(this);
			PlaybackQueue.updateNotification(this, cover);
		}
	}

	/**
	 * Starts playback as soon as preparation ends, then publishes the playing state to the remote
	 * control, the play status and the notification.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		mediaPlayer.start();
		if (remoteControlSupported && remoteControlClient != null) {
			updateRemoteMetadata();
			remoteControlClient
					.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
		}
		PlaybackQueue.setPlayStatus(this, 1);
		PlaybackQueue.updateNotification(this, cover);
	}

	/**
	 * Stores the latest buffered percentage, from 0 to 100, for readers of PlaybackQueue.
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		PlaybackQueue.bufferPercent = percent;
	}

	/**
	 * Restarts a player that is not playing after a seek, as with the seekTo(0) of repeat mode 2;
	 * user seeks happen only while playing, so they never reach resume.
	 */
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if (!mp.isPlaying()) {
			resume();
		}
	}

	/**
	 * Set to true once the first start command has registered the receivers and the phone listener.
	 */
	private boolean initialized = false;

	/**
	 * Every start command resets the player, so whatever was playing stops, even when "NEW" is
	 * absent. START_STICKY makes the system restart a killed service with a null intent, so load
	 * stays false and nothing plays until the next command.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean load = false;
		// Runs on every start; registerRemoteControl creates the client only once and applies the
		// transport flags again each time.
		if (remoteControlSupported) {
			registerRemoteControl();
		}
		// onStartCommand runs on every startService call, so the phone listener and the receivers
		// are registered only on the first one; registered twice, each broadcast would come twice.
		if (!initialized) {
			registerPhoneListener();
			registerReceiver(headsetReceiver, new IntentFilter(
					Intent.ACTION_HEADSET_PLUG));
			registerReceivers();
			registerReceiver(seekReceiver, new IntentFilter(
					"com.lordeno.flute.service.BROADCAST_SEEKBAR"));
			initialized = true;
		}
		mediaPlayer.reset();
		prepared = false;
		scheduleProgressUpdates();
		clearNotifications();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				load = bundle.getBoolean("NEW");
			}
		}
		if (load) {
			playCurrent();
		}
		return Service.START_STICKY;
	}

	/**
	 * Cancels id 9911, then all of this app's notifications, and leaves the foreground state along
	 * with its notification.
	 */
	private void clearNotifications() {
		notificationManager.cancel(9911);
		notificationManager.cancelAll();

		stopForeground(true);

	}

	/**
	 * Sets the play status to 2, then releases the player and sets it to null; the null checks in
	 * resume, pause, updateProgress and onCompletion rely on this to end the service.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		PlaybackQueue.setPlayStatus(this, 2);
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		clearNotifications();
		unregisterReceivers();
		// Each unregisterReceiver throws IllegalArgumentException if onStartCommand never ran and
		// so never registered the receiver; the first start command registered each one once.
		unregisterReceiver(seekReceiver);
		handler.removeCallbacks(progressUpdater);
		playHandler.removeCallbacks(playCurrentRunnable);
		unregisterReceiver(headsetReceiver);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		if (remoteControlClient != null && audioManager != null
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			audioManager.unregisterRemoteControlClient(remoteControlClient);
		}
		if (defaultAlbumArt != null) {
			defaultAlbumArt.recycle();
			defaultAlbumArt = null;
		}
	}

	/**
	 * Focus changes are ignored; calls and headset unplugging are handled by their own listeners.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
	}

	/**
	 * Points media buttons at the NotificationBroadcast receiver, wraps a broadcast PendingIntent
	 * for that receiver in a RemoteControlClient, and registers it. Any exception is swallowed,
	 * which can leave remoteControlClient null; every caller checks for that.
	 */
	@SuppressLint("NewApi")
	private void registerRemoteControl() {
		mediaButtonReceiver = new ComponentName(getApplicationContext(),
				new NotificationBroadcast().getReceiverName());
		try {
			if (remoteControlClient == null) {
				audioManager
						.registerMediaButtonEventReceiver(mediaButtonReceiver);
				Intent mediaButtonIntent = new Intent(
						Intent.ACTION_MEDIA_BUTTON);
				mediaButtonIntent.setComponent(mediaButtonReceiver);
				PendingIntent mediaPendingIntent = PendingIntent
						.getBroadcast(this, 0, mediaButtonIntent, 0);
				remoteControlClient = new RemoteControlClient(
						mediaPendingIntent);
				audioManager
						.registerRemoteControlClient(remoteControlClient);
			}
			remoteControlClient.setTransportControlFlags(
					RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
							| RemoteControlClient.FLAG_KEY_MEDIA_PLAY
							| RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
							| RemoteControlClient.FLAG_KEY_MEDIA_STOP
							| RemoteControlClient.FLAG_KEY_MEDIA_NEXT
							| RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE);
		} catch (Exception e) {
		}
	}

	/**
	 * editMetadata(true) clears the earlier values before album, artist, title and the default
	 * artwork are written. apply() runs only when the artwork decoded, so a failed decode also
	 * drops the text fields. Audio focus is requested again on each call.
	 */
	@SuppressLint("NewApi")
	private void updateRemoteMetadata() {
		if (this.remoteControlClient != null) {
			RemoteControlClient.MetadataEditor metadataEditor = this.remoteControlClient
					.editMetadata(true);
			Song song = PlaybackQueue.songs.get(PlayerPrefs.getCurrentIndex(this));
			metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM,
					song.getAlbum());
			metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST,
					song.getArtist());
			metadataEditor.putString(
					MediaMetadataRetriever.METADATA_KEY_TITLE, song.getTitle());

			defaultAlbumArt = BitmapFactory.decodeResource(getResources(),
					R.drawable.bg_default_albulm);
			if (defaultAlbumArt != null) {
				metadataEditor.putBitmap(
						RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
						defaultAlbumArt);
				metadataEditor.apply();
			}
			audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);
		}
	}

	/**
	 * Ringing or off-hook pauses only while the player really is playing, and records that in
	 * resumeAfterCall. Idle resumes only when that record is set.
	 */
	private void registerPhoneListener() {
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
				case TelephonyManager.CALL_STATE_OFFHOOK:
				case TelephonyManager.CALL_STATE_RINGING:
					if (PlayerPrefs.isPlaying(MediaPlayService.this)
							&& mediaPlayer != null && mediaPlayer.isPlaying()) {
						pause();
						PlayerPrefs.setPlaying(MediaPlayService.this, false);
						resumeAfterCall = true;
					}
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					// The listener is removed in onDestroy, after the player is released; a
					// released player is left alone here.
					if (mediaPlayer == null) {
						return;
					}
					if (resumeAfterCall) {
						resumeAfterCall = false;
						PlayerPrefs.setPlaying(MediaPlayService.this, true);
						resume();
					}
					break;
				default:
					break;
				}
			}
		};
		telephonyManager.listen(phoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * Does nothing while the player is playing. A prepared player simply starts again. An
	 * unprepared one reloads the current song through playCurrent. A released (null) player ends
	 * the service.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void resume() {
		if (mediaPlayer != null) {
			if (!mediaPlayer.isPlaying()) {
				PlayerPrefs.setPlaying(this, true);
				if (prepared) {
					mediaPlayer.start();
					if (remoteControlSupported && remoteControlClient != null) {
						updateRemoteMetadata();
						remoteControlClient
								.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
					}
					PlaybackQueue.updateNotification(this, cover);
				} else {
					playCurrent();
				}
			}
		} else {
			stopPlayback();
		}
	}

	/**
	 * The partial wake lock keeps the CPU running during playback with the screen off.
	 */
	private void initMediaPlayer() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setWakeMode(getApplicationContext(),
				PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
	}

	/**
	 * Acts only while the player is playing, and stops the polling so the last reported position
	 * stays put; a null player ends the service.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void pause() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				if (remoteControlSupported && remoteControlClient != null) {
					updateRemoteMetadata();
					remoteControlClient
							.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
				}
				PlayerPrefs.setPlaying(this, false);
				PlaybackQueue.updateNotification(this, cover);
				handler.removeCallbacks(progressUpdater);
			}
		} else {
			stopPlayback();
		}
	}

	/**
	 * Registers the five notification actions; unregisterReceivers removes the same five in
	 * onDestroy.
	 */
	private void registerReceivers() {
		registerReceiver(previousReceiver, new IntentFilter(
				"com.lordeno.flute.service.NOTIFY_PREVIOUS"));
		registerReceiver(nextReceiver, new IntentFilter(
				"com.lordeno.flute.service.NOTIFY_NEXT"));
		registerReceiver(playReceiver, new IntentFilter(
				"com.lordeno.flute.service.NOTIFY_PLAY"));
		registerReceiver(deleteReceiver, new IntentFilter(
				"com.lordeno.flute.service.NOTIFY_DELETE"));
		registerReceiver(pauseReceiver, new IntentFilter(
				"com.lordeno.flute.service.NOTIFY_PAUSE"));
	}

	private void unregisterReceivers() {
		unregisterReceiver(previousReceiver);
		unregisterReceiver(pauseReceiver);
		unregisterReceiver(playReceiver);
		unregisterReceiver(nextReceiver);
		unregisterReceiver(deleteReceiver);
	}

	/**
	 * Steps back one index and wraps from the first song to the last; for example, with 4 songs,
	 * index 0 becomes 3. playCurrent is delayed by 500 ms, and any pending run is removed first,
	 * so three presses within 500 ms load only the last choice.
	 */
	private BroadcastReceiver previousReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int currentIndex = PlayerPrefs.getCurrentIndex(context);
			if (PlaybackQueue.songs == null
					|| currentIndex >= PlaybackQueue.songs.size()) {
				stopPlayback();
				return;
			}
			if (currentIndex > 0) {
				currentIndex--;
			} else {
				currentIndex = PlaybackQueue.songs.size() - 1;
			}
			PlayerPrefs.setCurrentIndex(context, currentIndex);
			PlaybackQueue.currentPosition = 0;
			PlaybackQueue.duration = 0;
			PlaybackQueue.bufferPercent = 0;
			PlaybackQueue.notifyStateChanged(MediaPlayService.this);
			playHandler.removeCallbacks(playCurrentRunnable);
			playHandler.postDelayed(playCurrentRunnable, 500);
		}

	};

	/**
	 * Steps forward and wraps from the last song to index 0; unlike advanceTrack, it ignores
	 * shuffle and repeat. It uses the same 500 ms delay as previousReceiver.
	 */
	private BroadcastReceiver nextReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int currentIndex = PlayerPrefs.getCurrentIndex(context);
			if (PlaybackQueue.songs == null
					|| currentIndex >= PlaybackQueue.songs.size()) {
				clearNotifications();
				stopPlayback();
				return;
			}
			if (currentIndex < PlaybackQueue.songs.size() - 1) {
				currentIndex++;
			} else {
				currentIndex = 0;
			}
			PlayerPrefs.setCurrentIndex(context, currentIndex);
			PlaybackQueue.currentPosition = 0;
			PlaybackQueue.duration = 0;
			PlaybackQueue.bufferPercent = 0;
			PlaybackQueue.notifyStateChanged(MediaPlayService.this);
			playHandler.removeCallbacks(playCurrentRunnable);
			playHandler.postDelayed(playCurrentRunnable, 500);
		}

	};

	/**
	 * A separate handler, so that cancelling the delayed playCurrent never removes progressUpdater
	 * from the other handler.
	 */
	Handler playHandler = new Handler();
	Runnable playCurrentRunnable = new Runnable() {
		@Override
		public void run() {
			playCurrent();
			playHandler.removeCallbacks(this);
		}

	};

	/**
	 * Resets the shared progress counters and ends the service.
	 */
	private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			PlayerPrefs.setPlaying(context, false);
			PlaybackQueue.currentPosition = 0;
			PlaybackQueue.duration = 0;
			PlaybackQueue.bufferPercent = 0;
			stopPlayback();
		}

	};

	/**
	 * Requires a valid index first. A stopped player with position 0, as after previous or next
	 * reset it, loads the song at the saved index; otherwise it resumes. A playing player at
	 * position 0 reloads the current song. Polling is then rescheduled and the notification and
	 * state are refreshed.
	 */
	private BroadcastReceiver playReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (PlaybackQueue.songs != null
					&& PlaybackQueue.songs.size() > PlayerPrefs.getCurrentIndex(context)) {
				PlayerPrefs.setPlaying(context, true);
			} else {
				stopPlayback();
				return;
			}
			if (mediaPlayer != null) {

				if (!mediaPlayer.isPlaying()) {
					if (PlaybackQueue.currentPosition == 0) {
						playCurrent();
					} else {
						resume();
					}
				} else {
					if (PlaybackQueue.currentPosition == 0) {
						playCurrent();
					}
				}
				scheduleProgressUpdates();
				PlaybackQueue.updateNotification(MediaPlayService.this, cover);
				PlaybackQueue.notifyStateChanged(context);
			} else {
				stopPlayback();
				return;
			}
		}

	};

	/**
	 * Stops the service when the index is outside the list; otherwise it clears the playing flag
	 * and pauses.
	 */
	private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (PlaybackQueue.songs == null
					|| PlaybackQueue.songs.size() <= PlayerPrefs.getCurrentIndex(context)) {
				clearNotifications();
				PlayerPrefs.setPlaying(context, false);
				stopPlayback();
				return;
			}
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				boolean alarm = bundle.getBoolean("ALARM");
				if (alarm) {
					// -1 for both the start and the minutes clears the sleep timer when the pause
					// was triggered by its alarm.
					PlayerPrefs.setSleepTimerStart(context, -1);
					PlayerPrefs.setSleepTimerMinutes(context, -1);
				}
			}
			PlayerPrefs.setPlaying(context, false);
			pause();
			PlaybackQueue.notifyStateChanged(context);
		}

	};

	private BroadcastReceiver seekReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			seekFromBroadcast(intent);
		}
	};

	/**
	 * The target position comes from "AUDIO_SEEK_POS", with a default of 0, and is ignored while
	 * the player is not playing. Polling is stopped and rescheduled, so the next progress report
	 * comes a full interval after the seek.
	 */
	public void seekFromBroadcast(Intent intent) {
		int position = intent.getIntExtra("AUDIO_SEEK_POS", 0);
		if (mediaPlayer.isPlaying()) {
			handler.removeCallbacks(progressUpdater);
			mediaPlayer.seekTo(position);
			scheduleProgressUpdates();
		}
	}

	/**
	 * Removing the runnable first keeps at most one copy pending, so repeated calls never double
	 * the polling rate.
	 */
	private void scheduleProgressUpdates() {
		handler.removeCallbacks(progressUpdater);
		handler.postDelayed(progressUpdater, progressIntervalMs);
	}

	/**
	 * Copies the position and duration only while the player is playing. Any exception from the
	 * player ends the service.
	 */
	private void updateProgress() {
		try {
			if (mediaPlayer == null) {
				stopPlayback();
				return;
			}
			if (mediaPlayer.isPlaying()) {
				PlaybackQueue.currentPosition = mediaPlayer.getCurrentPosition();
				PlaybackQueue.duration = mediaPlayer.getDuration();
				if (!PlayerPrefs.isPlaying(this)) {
					PlayerPrefs.setPlaying(this, true); // Actual playback state overrides
				}
				PlaybackQueue.notifyProgress(this);
			}
		} catch (Exception e) {
			stopPlayback();
		}
	}

	/**
	 * Returning true marks every info event as handled.
	 */
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		switch (what) {
		// Playback is paused while the player fills its buffer and started again once buffering
		// ends, unless the user paused meanwhile.
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			if (PlayerPrefs.isPlaying(this)) {
				mediaPlayer.start();
			}
			break;
		}
		return true;
	}

	/**
	 * Both handled codes do the same work: status 2, a message that depends on the network, and
	 * clearing prepared and playing. Returning false makes the player call onCompletion next,
	 * which advances only if polling had recorded both a position and a duration.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			PlaybackQueue.setPlayStatus(this, 2);
			if (NetworkChecker.getInstance(this).isNetworkAvailable()) {
				MessageHelper.getInstance(this).show(getString(R.string.error_file));
			} else {
				MessageHelper.getInstance(this).show(
						getString(R.string.network_not_available));
			}
			prepared = false;
			PlayerPrefs.setPlaying(this, false);
			PlaybackQueue.notifyStateChanged(this);
			PlaybackQueue.notifyProgress(this);
			PlaybackQueue.updateNotification(this, cover);
			break;
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			PlaybackQueue.setPlayStatus(this, 2);
			if (NetworkChecker.getInstance(this).isNetworkAvailable()) {
				MessageHelper.getInstance(this).show(getString(R.string.error_file));
			} else {
				MessageHelper.getInstance(this).show(
						getString(R.string.network_not_available));
			}
			prepared = false;
			PlayerPrefs.setPlaying(this, false);
			PlaybackQueue.notifyStateChanged(this);
			PlaybackQueue.notifyProgress(this);
			PlaybackQueue.updateNotification(this, cover);
			break;
		}
		return false;
	}

	/**
	 * ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current state at
	 * once. With no headset, that is state 0 while headsetConnected is false, which leaves
	 * headsetState at HEADSET_PLUGIN and does not pause. Only a 1 followed by a 0 counts as an
	 * unplug.
	 */
	private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
		private boolean headsetConnected = false;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("state")) {
				if (headsetConnected && intent.getIntExtra("state", 0) == 0) {
					headsetConnected = false;
					headsetState = HEADSET_UNPLUG;
				} else if (!headsetConnected
						&& intent.getIntExtra("state", 0) == 1) {
					headsetConnected = true;
					headsetState = HEADSET_PLUGIN;
				}
			}
			switch (headsetState) {
			case HEADSET_UNPLUG:
				handleHeadsetUnplug();
				break;
			}
		}
	};

	/**
	 * Clears the playing flag. With 3 songs and index 3, 2 < 3 holds, so the service stops; a
	 * valid index pauses and notifies.
	 */
	private void handleHeadsetUnplug() {
		PlayerPrefs.setPlaying(this, false);
		boolean notPlayList = PlaybackQueue.songs == null
				|| PlaybackQueue.songs.size() - 1 < PlayerPrefs.getCurrentIndex(this);
		if (notPlayList) {
			stopPlayback();
		} else {
			pause();
			PlaybackQueue.notifyStateChanged(this);
			PlaybackQueue.notifyProgress(this);
		}
	}

	/**
	 * Downloads the current song's cover image from its URL, scales it to
	 * 100dp and hands it to the notification.
	 * */

	private class CoverLoadTask extends AsyncTask<Void, Void, Bitmap> {

		/**
		 * The service passed in by playUrl; used for the preferences and for the screen density.
		 */
		Context context;

		public CoverLoadTask(Context context) {
			this.context = context;
		}

		/**
		 * Reads the image URL of the song at the current index when the background work runs, and
		 * waits at most 5 seconds to connect and 5 seconds for each read. The decoded image is
		 * scaled to a square 100dp across, for example 150 by 150 pixels at density 1.5. Any
		 * exception, from the request, the decode or the scaling, yields null.
		 */
		protected Bitmap fetchCover(Void... param) {
			try {
				OkHttpClient client = new OkHttpClient();
				client.setConnectTimeout(5, TimeUnit.SECONDS);
				client.setReadTimeout(5, TimeUnit.SECONDS);
				Request request = new Request.Builder().url(
						PlaybackQueue.songs.get(
								PlayerPrefs.getCurrentIndex(context))
								.getImageUrl()).build();
				com.squareup.okhttp.Response response = client.newCall(request)
						.execute();
				Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
				response.body().close();
				float densityMultiplier = getScreenDensity(context);
				float h = 100 * densityMultiplier;
				float w = 100 * densityMultiplier;
				return Bitmap.createScaledBitmap(bitmap, (int) w, (int) h, true);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Runs on the main thread, assigns cover even when the result is null, and refreshes the
		 * notification with it.
		 */
		protected void applyCover(Bitmap result) {
			super.onPostExecute(result);
			cover = result;
			PlaybackQueue.updateNotification(MediaPlayService.this, cover);
		}

		/**
		 * Runs on a worker thread, so the network request stays off the main thread.
		 */
		protected Bitmap doInBackground(Void... params) {
			return fetchCover(params);
		}

		/**
		 * AsyncTask calls this on the main thread once the background work returns.
		 */
		protected void onPostExecute(Bitmap result) {
			applyCover(result);
		}
	}
}
