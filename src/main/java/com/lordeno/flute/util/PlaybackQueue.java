/*
 * Holds the shared playback state in static fields: the song list plus position, duration, buffer
 * and counter values. Any component can drive the player by sending the action broadcasts built
 * here. Play, like and skip reports for non-local songs go to the web API as fire-and-forget
 * calls. The foreground media notification is built from the song at the stored current index, and
 * its buttons are wired to the same broadcast actions the send methods use. The queue is saved as
 * JSON in the same preferences file that PlayerPrefs uses.
 */
package com.lordeno.flute.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.lordeno.flute.MainActivity;
import com.lordeno.flute.R;
import com.lordeno.flute.config.ApiConstants;
import com.lordeno.flute.model.Song;
import com.lordeno.flute.network.ApiClient;
import com.lordeno.flute.service.AlbumArtLoader;
import com.lordeno.flute.service.MediaPlayService;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PlaybackQueue {

    /**
     * The list is static and unsynchronised, shared by every caller in the process;
     * updateNotification indexes into it with the stored current index.
     */
    public static List<Song> songs = new ArrayList<Song>();
    public static int sessionCount = 0;
    public static int errorCount = 0;
    public static int retryCount = 0;
    // The playing song's position and duration in ms, and how much of it is buffered in percent.
    public static int currentPosition = 0;
    public static int duration = 0;
    public static int bufferPercent = 0;

    /**
     * Keeps the queue, as Gson JSON, in the player's preferences.
     */
    public static void saveQueue(Context context) {
        // commit writes synchronously on the calling thread, and the QUEUE key shares the
        // music_pref file with PlayerPrefs, so keys there must not clash.
        context.getSharedPreferences("music_pref", Context.MODE_PRIVATE).edit()
                .putString("QUEUE", new Gson().toJson(songs)).commit();
    }

    public static void sendPlayBroadcast(Context context) {
        // The send methods only broadcast an action; receivers registered for these action strings
        // do the work, and bindNotificationButtons binds the same strings to the notification
        // buttons.
        Intent play = new Intent("com.lordeno.flute.service.NOTIFY_PLAY");
        context.sendBroadcast(play);
    }

    public static void sendPauseBroadcast(Context context) {
        Intent pause = new Intent("com.lordeno.flute.service.NOTIFY_PAUSE");
        context.sendBroadcast(pause);
    }

    public static void sendNextBroadcast(Context context) {
        Intent next = new Intent("com.lordeno.flute.service.NOTIFY_NEXT");
        context.sendBroadcast(next);
    }

    public static void sendPreviousBroadcast(Context context) {
        Intent previous = new Intent("com.lordeno.flute.service.NOTIFY_PREVIOUS");
        context.sendBroadcast(previous);
    }


    public static void sendDeleteBroadcast(Context context) {
        Intent delete = new Intent("com.lordeno.flute.service.NOTIFY_DELETE");
        context.sendBroadcast(delete);
    }

    public static void sendSeekBroadcast(Context context, int position) {
        // The seek position travels in the AUDIO_SEEK_POS int extra, so the key here and in the
        // receiver must match.
        Intent seek = new Intent("com.lordeno.flute.service.BROADCAST_SEEKBAR");
        seek.putExtra("AUDIO_SEEK_POS", position);
        context.sendBroadcast(seek);
    }

    /**
     * Only broadcasts play or pause; the stored play flag in PlayerPrefs is left unchanged.
     */
    public static void setPlaying(Context context, boolean play) {
        if (play) {
            sendPlayBroadcast(context);
        } else {
            sendPauseBroadcast(context);
        }
    }

    public static void setPlayStatus(Context context, int status) {
        Intent buffer = new Intent("com.lordeno.flute.service.BROADCAST_BUFFER");
        buffer.putExtra("buffering", status);
        context.sendBroadcast(buffer);
    }

    public static void notifyProgress(Context context) {
        Intent progress = new Intent("com.lordeno.flute.service.BROADCAST_ACTION");
        context.sendBroadcast(progress);
    }

    public static void notifyStateChanged(Context context) {
        Intent updateUI = new Intent("com.lordeno.flute.service.UPDATE_UI");
        context.sendBroadcast(updateUI);
    }

    /**
     * Returns at once for a null or local song, so only remote songs are reported; the request
     * runs asynchronously and its result and errors are ignored.
     */
    public static void reportPlay(Song song) {

        if(song == null)
            return;
        if (song.isLocal())
            return;

        ApiClient.getService(false).getSubmit(ApiConstants.apiKey, ApiConstants.apiToken, ApiConstants.actionPlay,
                song.getId(), new Callback<Object>() {
                    @Override
                    public void success(Object responseData, Response response) {
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
    }

    /**
     * Sends the same request as reportPlay but with the like action; failures are silent, so a
     * like can be lost without notice.
     */
    public static void likeSong(Song song) {

        if(song == null)
            return;
        if (song.isLocal())
            return;

        ApiClient.getService(false).getSubmit(ApiConstants.apiKey, ApiConstants.apiToken, ApiConstants.actionLike,
                song.getId(), new Callback<Object>() {
                    @Override
                    public void success(Object responseData, Response response) {
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
    }

    /**
     * Sends the same request as reportPlay but with the skip action.
     */
    public static void reportSkip(Song song) {

        if(song == null)
            return;
        if (song.isLocal())
            return;

        ApiClient.getService(false).getSubmit(ApiConstants.apiKey, ApiConstants.apiToken, ApiConstants.actionSkip,
                song.getId(), new Callback<Object>() {
                    @Override
                    public void success(Object responseData, Response response ) {
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
    }

    /**
     * Builds the media notification for the song at PlayerPrefs' current index and moves the
     * service to the foreground with it. The context must be the MediaPlayService itself, or the
     * cast at the end throws. The stored index must lie inside songs; the -1 default returned
     * before any index is saved makes get throw.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void updateNotification(final Context context, Bitmap albumArt) {
        final int currentPos = PlayerPrefs.getCurrentIndex(context);
        final String songName = PlaybackQueue.songs.get(currentPos).getName();
        final String albumName = PlaybackQueue.songs.get(currentPos).getAlbum();

        Intent intent = new Intent(context, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("NEW", false);
        intent.putExtras(bundle);

        // The request code is random in 0 to 99, so successive notifications may get distinct
        // PendingIntents; with FLAG_UPDATE_CURRENT, a matching one has its NEW=false extra
        // replaced.
        PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(),
                (int) (Math.random() * 100), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews contentView = new RemoteViews(context.getApplicationContext().getPackageName(),
                R.layout.custom_notification);
        RemoteViews expandedView = new RemoteViews(context.getApplicationContext().getPackageName(),
                R.layout.big_notification);

        // The builder supplies the icon, title and tap intent; the custom layouts assigned to the
        // content fields below replace its standard content.
        Notification notification = new NotificationCompat.Builder(context.getApplicationContext())
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(contentIntent)
                .build();

        bindNotificationButtons(context, contentView);
        bindNotificationButtons(context, expandedView);

        notification.contentView = contentView;
        // The expanded layout is attached only when AlbumArtLoader reports big-view support, and
        // every later bigContentView access repeats that check, since it is used only when
        // attached here.
        if (AlbumArtLoader.supportsBigView()) {
            notification.bigContentView = expandedView;
        }

        // player playing or paused
        if (PlayerPrefs.isPlaying(context)) {
            notification.contentView.setViewVisibility(R.id.btnPause, View.VISIBLE);
            notification.contentView.setViewVisibility(R.id.btnPlay, View.GONE);
        } else {
            notification.contentView.setViewVisibility(R.id.btnPause, View.GONE);
            notification.contentView.setViewVisibility(R.id.btnPlay, View.VISIBLE);
        }

        // for expanded view
        if (AlbumArtLoader.supportsBigView()) {
            if (PlayerPrefs.isPlaying(context)) {
                notification.bigContentView.setViewVisibility(R.id.btnPause, View.VISIBLE);
                notification.bigContentView.setViewVisibility(R.id.btnPlay, View.GONE);
            } else {
                notification.bigContentView.setViewVisibility(R.id.btnPause, View.GONE);
                notification.bigContentView.setViewVisibility(R.id.btnPlay, View.VISIBLE);
            }
        }

        // set notification album art
        try {
            // A null bitmap falls back to the default album drawable; if anything here fails, the
            // stack trace is printed and the texts are still set.
            if (albumArt != null) {
                notification.contentView.setImageViewBitmap(R.id.imageViewAlbumArt, albumArt);

                if (AlbumArtLoader.supportsBigView()) {
                    notification.bigContentView.setImageViewBitmap(R.id.imageViewAlbumArt, albumArt);
                }

            } else {
                notification.contentView.setImageViewResource(R.id.imageViewAlbumArt, R.drawable.ic_default_albulm);
                if (AlbumArtLoader.supportsBigView()) {
                    notification.bigContentView.setImageViewResource(R.id.imageViewAlbumArt, R.drawable.ic_default_albulm);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // set notification texts
        notification.contentView.setTextViewText(R.id.textSongName, songName);
        notification.contentView.setTextViewText(R.id.textAlbumName, albumName);

        if (AlbumArtLoader.supportsBigView()) {
            notification.bigContentView.setTextViewText(R.id.textSongName, songName);
            notification.bigContentView.setTextViewText(R.id.textAlbumName, albumName);
        }

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        MediaPlayService service = (MediaPlayService)context;
        // Id 9911 names the foreground notification, so each call replaces the previous one
        // instead of adding another.
        service.startForeground(9911, notification);

    }

    /**
     * Points each of the five buttons at a broadcast with the matching action. They all share
     * request code 0 yet stay distinct PendingIntents because their actions differ, and
     * FLAG_UPDATE_CURRENT reuses one that already exists.
     */
    public static void bindNotificationButtons(Context context, RemoteViews views) {
        Intent buttonDeleteIntent = new Intent("com.lordeno.flute.service.NOTIFY_DELETE");
        Intent buttonPreviousIntent = new Intent("com.lordeno.flute.service.NOTIFY_PREVIOUS");
        Intent buttonNextIntent = new Intent("com.lordeno.flute.service.NOTIFY_NEXT");
        Intent buttonPlayIntent = new Intent("com.lordeno.flute.service.NOTIFY_PLAY");
        Intent buttonPauseIntent = new Intent("com.lordeno.flute.service.NOTIFY_PAUSE");

        PendingIntent pendingButtonPrevious = PendingIntent.getBroadcast(context.getApplicationContext(), 0, buttonPreviousIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btnPrevious, pendingButtonPrevious);

        PendingIntent pendingButtonDelete = PendingIntent.getBroadcast(context.getApplicationContext(), 0, buttonDeleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btnDelete, pendingButtonDelete);

        PendingIntent pendingButtonNext = PendingIntent.getBroadcast(context.getApplicationContext(), 0, buttonNextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btnNext, pendingButtonNext);

        PendingIntent pendingButtonPlay = PendingIntent.getBroadcast(context.getApplicationContext(), 0, buttonPlayIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btnPlay, pendingButtonPlay);

        PendingIntent pendingButtonPause = PendingIntent.getBroadcast(context.getApplicationContext(), 0, buttonPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btnPause, pendingButtonPause);

    }
}
