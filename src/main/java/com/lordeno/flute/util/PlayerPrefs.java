/*
 * Reads and writes the player's settings and state as typed values in the private music_pref
 * preferences file. Every named getter and setter goes through the four generic helpers at the
 * end. Unset int keys read as -1 and unset boolean keys as false, so callers must treat -1 as
 * never stored.
 */
package com.lordeno.flute.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PlayerPrefs {

    public static boolean isTermAccepted(Context context) {
        return getBoolPref("TermAccept", context);
    }

    public static void setTermAccepted(Context context, boolean termAccept) {
        putBoolPref("TermAccept", termAccept, context);
    }

    public static int getEqualizerPreset(Context context) {
        return getIntPref("Preset", context);
    }

    public static void setEqualizerPreset(Context context, int preset) {
        putIntPref("Preset", preset, context);
    }

    public static int getBassBoostStrength(Context context) {
        return getIntPref("BassBoost", context);
    }

    public static void setBassBoostStrength(Context context, int boost) {
        putIntPref("BassBoost", boost, context);
    }

    public static int getVirtualizerStrength(Context context) {
        return getIntPref("Virtualizer", context);
    }

    public static void setVirtualizerStrength(Context context, int vir) {
        putIntPref("Virtualizer", vir, context);
    }

    /**
     * Each band has its own key built from its number; band 3, for example, is stored under Eq_3.
     */
    public static int getBandLevel(Context context, int band) {
        return getIntPref("Eq_" + band, context);
    }

    public static void setBandLevel(Context context, int band, int level) {
        putIntPref("Eq_" + band, level, context);
    }

    /**
     * Kept as an int rather than a boolean, so -1 means never set.
     */
    public static int getServiceOk(Context context) {
        return getIntPref("SERVICE_OK", context);
    }

    public static void setServiceOk(Context context, int serviceOk) {
        putIntPref("SERVICE_OK", serviceOk, context);
    }

    /**
     * updateNotification reads this flag to choose between the play and pause buttons;
     * PlaybackQueue.setPlaying does not write it.
     */
    public static boolean isPlaying(Context context) {
        return getBoolPref("PLAY_STATUS", context);
    }

    public static void setPlaying(Context context, boolean isPlaying) {
        putBoolPref("PLAY_STATUS", isPlaying, context);
    }

    public static boolean isEqualizerEnabled(Context context) {
        return getBoolPref("Equalizer_enable", context);
    }

    public static void setEqualizerEnabled(Context context, boolean enabled) {
        putBoolPref("Equalizer_enable", enabled, context);
    }

    /**
     * This is the index into PlaybackQueue.songs that updateNotification reads; it stays -1 until
     * first set.
     */
    public static int getCurrentIndex(Context context) {
        return getIntPref("CUR_SONG_ITEM", context);
    }

    public static void setCurrentIndex(Context context, int position) {
        putIntPref("CUR_SONG_ITEM", position, context);
    }

    public static int getSleepTimerMinutes(Context context) {
        return getIntPref("CUR_TIME_ALARM", context);
    }

    public static void setSleepTimerMinutes(Context context, int minutes) {
        putIntPref("CUR_TIME_ALARM", minutes, context);
    }

    public static int getSleepTimerStart(Context context) {
        return getIntPref("START_TIME_ALARM", context);
    }

    public static void setSleepTimerStart(Context context, int seconds) {
        putIntPref("START_TIME_ALARM", seconds, context);
    }

    /**
     * Stored as a plain int with no range check; what each value means is left to the callers.
     */
    public static int getRepeatMode(Context context) {
        return getIntPref("REPEAT_MUSIC", context);
    }

    public static void setRepeatMode(Context context, int repeat) {
        putIntPref("REPEAT_MUSIC", repeat, context);
    }

    public static boolean isShuffle(Context context) {
        return getBoolPref("SHUFFLE_MUSIC", context);
    }

    public static void setShuffle(Context context, boolean shuffle) {
        putBoolPref("SHUFFLE_MUSIC", shuffle, context);
    }

    /**
     * Each write opens the file, edits one key and commits synchronously on the calling thread, so
     * frequent calls from the UI thread wait on disk.
     */
    public static void putIntPref(String key, int value, Context context) {
        SharedPreferences pref = context.getSharedPreferences("music_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * The value is a boxed Boolean, so passing null throws when putBoolean unboxes it.
     */
    public static void putBoolPref(String key, Boolean value, Context context) {
        SharedPreferences pref = context.getSharedPreferences("music_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }


    /**
     * Returns -1 when the key is absent, so a stored -1 can't be told apart from no value.
     */
    public static int getIntPref(String key, Context context) {

        SharedPreferences pref = context.getSharedPreferences("music_pref", Context.MODE_PRIVATE);
        return pref.getInt(key, -1);
    }

    /**
     * Returns false when the key is absent.
     */
    public static boolean getBoolPref(String key, Context context) {

        SharedPreferences pref = context.getSharedPreferences("music_pref", Context.MODE_PRIVATE);
        return pref.getBoolean(key, false);
    }

}
