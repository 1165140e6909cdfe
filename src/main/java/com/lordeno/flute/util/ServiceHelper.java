/*
 * Groups unrelated static helpers used by the player: JSON unwrapping, service and intent
 * utilities, time formatting, button animations, and registering a song in the media store as a
 * system sound. The interpolators are created once and shared by every animation call.
 */
package com.lordeno.flute.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.lordeno.flute.R;
import com.lordeno.flute.model.Song;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceHelper {

    private static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    private static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    private static final OvershootInterpolator overshootInterpolator = new OvershootInterpolator(4);

    /**
     * optString gives an empty string, not null, when data is missing; text that isn't valid JSON
     * throws JSONException.
     */
    public static String unwrapResponse(String rawData) throws JSONException {
        JSONObject result = new JSONObject(rawData);
        return result.optString("data");
    }

    /**
     * serviceName must be the fully qualified class name; the match ignores case and stops at the
     * first running service found.
     */
    public static boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equalsIgnoreCase(serviceName)) {
                return true;
            }
        }
        return false;
    }

    public static void shareText(Context context, String title, String text) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        // Wrapping the intent in a chooser shows the app picker every time.
        context.startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    /**
     * Tries the store app's market scheme first; when no activity handles it,
     * ActivityNotFoundException switches to the store's web page.
     */
    public static void openInMarket(Context context, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }


    /**
     * Builds mm:ss, or hh:mm:ss when there is at least one hour, with each part padded to two
     * digits; hours of 10 or more are not padded. For example, 3725 gives hours 1, remainder 125,
     * minutes 2 and seconds 5, so "01:02:05"; 65 gives "01:05" and 0 gives "00:00".
     */
    public static String formatTime(int totalSeconds) {

        int hours, secondsOfHour;
        int seconds, minutes;
        String min, sec;
        hours = (totalSeconds / 3600);
        secondsOfHour = totalSeconds % 3600;
        minutes = (secondsOfHour / 60);
        // Equals totalSeconds % 60, since 3600 is a multiple of 60.
        seconds = totalSeconds % 3600 % 60;

        String timeText = "";
        if (hours > 0) {
            if (hours < 10)
                timeText = "0" + String.valueOf(hours) + ":";
            else
                timeText = String.valueOf(hours) + ":";
        }

        if (minutes > 0) {
            if (minutes < 10) min = "0" + String.valueOf(minutes) + ":";
            else min = String.valueOf(minutes) + ":";
            timeText += min;
        } else {
            // Zero minutes still print as 00, so the text is never shorter than mm:ss.
            min = "00:";
            timeText += min;
        }
        if (seconds < 10) sec = "0" + String.valueOf(seconds);
        else sec = String.valueOf(seconds);
        timeText += sec;

        return timeText;
    }


    /**
     * Spins the view once over 300 ms, then scales it from 0.2 back to full size on both axes,
     * overshooting before it settles.
     */
    public static void animateClick(View view) {
        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(view, "rotation", 0f, 360f);
        rotateAnimator.setDuration(300);
        rotateAnimator.setInterpolator(accelerateInterpolator);

        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", 0.2f, 1f);
        scaleXAnimator.setDuration(300);
        scaleXAnimator.setInterpolator(overshootInterpolator);

        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", 0.2f, 1f);
        scaleYAnimator.setDuration(300);
        scaleYAnimator.setInterpolator(overshootInterpolator);

        scaleYAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });

        // after() makes the scaling start only once the rotation ends, so the whole effect lasts
        // about 600 ms.
        animatorSet.play(scaleXAnimator).with(scaleYAnimator).after(rotateAnimator);
        animatorSet.start();
    }

    /**
     * Plays a two-view like burst and hides both views at the end. Both start visible at 0.1
     * scale. currentView grows to full size in 200 ms while fading out from 150 to 350 ms. newView
     * grows over 300 ms, then shrinks to nothing from 300 to 600 ms.
     */
    public static void animateLike(final View currentView, final View newView) {
        // prepare
        currentView.setVisibility(View.VISIBLE);
        newView.setVisibility(View.VISIBLE);
        currentView.setScaleY(.1f);
        currentView.setScaleX(.1f);
        currentView.setAlpha(1f);
        newView.setScaleY(.1f);
        newView.setScaleX(.1f);

        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator scaleYAnimator1 = ObjectAnimator.ofFloat(currentView, "scaleY", .1f, 1f);
        scaleYAnimator1.setDuration(200);
        scaleYAnimator1.setInterpolator(decelerateInterpolator);

        ObjectAnimator scaleXAnimator1 = ObjectAnimator.ofFloat(currentView, "scaleX", .1f, 1f);
        scaleXAnimator1.setDuration(200);
        scaleXAnimator1.setInterpolator(decelerateInterpolator);

        ObjectAnimator alphaAnimator1 = ObjectAnimator.ofFloat(currentView, "alpha", 1f, 0f);
        alphaAnimator1.setDuration(200);
        alphaAnimator1.setStartDelay(150);
        alphaAnimator1.setInterpolator(decelerateInterpolator);

        ObjectAnimator scaleYAnimator2 = ObjectAnimator.ofFloat(newView, "scaleY", .1f, 1f);
        scaleYAnimator2.setDuration(300);
        scaleYAnimator2.setInterpolator(decelerateInterpolator);

        ObjectAnimator scaleXAnimator2 = ObjectAnimator.ofFloat(newView, "scaleX", .1f, 1f);
        scaleXAnimator2.setDuration(300);
        scaleXAnimator2.setInterpolator(decelerateInterpolator);

        ObjectAnimator scaleYAnimator3 = ObjectAnimator.ofFloat(newView, "scaleY", 1f, 0f);
        scaleYAnimator3.setDuration(300);
        scaleYAnimator3.setInterpolator(accelerateInterpolator);

        ObjectAnimator scaleXAnimator3 = ObjectAnimator.ofFloat(newView, "scaleX", 1f, 0f);
        scaleXAnimator3.setDuration(300);
        scaleXAnimator3.setInterpolator(accelerateInterpolator);

        animatorSet.playTogether(scaleYAnimator1, scaleXAnimator1, alphaAnimator1,
                scaleYAnimator2, scaleXAnimator2);
        // Chaining after scaleYAnimator2 delays the shrink until the grow finishes; each stage's X
        // animator runs together with its Y animator.
        animatorSet.play(scaleYAnimator3).with(scaleXAnimator3).after(scaleYAnimator2);

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // INVISIBLE keeps the views' layout space, so neighbouring views don't move when
                // the effect ends.
                currentView.setVisibility(View.INVISIBLE);
                newView.setVisibility(View.INVISIBLE);
            }
        });
        animatorSet.start();
    }

    /**
     * Registers the song's file in the media store as a ringtone-capable music entry, then makes
     * it the system default sound: type 0 sets the ringtone, 1 the alarm, and any other value the
     * notification sound. A toast reports failure or completion.
     */
    public static void handleSongAction(Context context, Song song, int type) {
        File file = new File(song.getPath());

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, song.getTitle());
        // file.length() gives 0 for a missing file rather than throwing, so no existence check
        // happens before the store is touched.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.DURATION, song.getDuration());
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);

        Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // The song's own row is updated in place, so it stays in the library with its file; a file
        // that the media store doesn't list gets a row of its own.
        Uri toneUri = ContentUris.withAppendedId(uri, song.getId());
        // The id in the URI and the path in the selection must both match, so a row with this id
        // but a different file counts as zero rows updated.
        if (context.getContentResolver().update(toneUri, values,
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}) == 0)
            toneUri = context.getContentResolver().insert(uri, values);
        // insert returns null when the provider rejects the row; the error toast is then shown and
        // no default sound changes.
        if (toneUri == null) {
            MessageHelper.getInstance(context).show(context.getString(R.string.error_set_tone));
            return;
        }
        if (type == 0) {
            // Setting a default sound writes to system settings, which needs the app's
            // write-settings permission.
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, toneUri);
        } else if (type == 1) {
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, toneUri);
        } else {
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, toneUri);
        }
        MessageHelper.getInstance(context).show(context.getString(R.string.complete));
    }

}
