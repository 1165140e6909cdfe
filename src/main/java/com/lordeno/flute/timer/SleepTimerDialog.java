/*
 * A dialog where the user drags a circular bar to pick a number of minutes after which a pause
 * broadcast is sent. Closing it with Back either stores the minutes and the current second in
 * PlayerPrefs and schedules a wake-up alarm, or, with no minutes chosen, clears the stored length
 * and cancels the alarm. refreshRemaining recomputes the time left from those stored values, so
 * the dialog can be reopened on a running timer. setAlarm and cancelAlarm build the same broadcast
 * with the same request code, so a cancel matches the alarm an earlier set scheduled.
 */
package com.lordeno.flute.timer;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.lordeno.flute.R;
import com.lordeno.flute.util.PlayerPrefs;
import com.lordeno.flute.componentUI.CircularSeekBar;

import java.util.Calendar;

public class SleepTimerDialog extends Dialog {

    private Context context;

    private final int maxMinutes = 90;
    /**
     * Shared by setAlarm and cancelAlarm; the same action and request code are what let a cancel
     * find the scheduled PendingIntent.
     */
    private final int requestCode = 1002;


    private CircularSeekBar timeSeekBar;


    private TextView remainingText;

    /**
     * Reused: startTimer leaves it at the alarm moment, while refreshRemaining resets it to the
     * current time.
     */
    Calendar alarmTime;

    public SleepTimerDialog(Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_time_picker);

        // A non-cancelable dialog is not closed by Back on its own, so onBackPressed ends each
        // branch with dismiss.
        setCancelable(false);
        this.context = context;

        bindViews();
    }

    private void bindViews() {

        remainingText = (TextView) findViewById(R.id.myTextViewRemain);


        timeSeekBar = (CircularSeekBar) findViewById(R.id.myCircularSeekBarTime);


        timeSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnProgressListener() {
            @Override
            public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {
                // Each move of the bar sets the minutes Back will act on and shows them in the
                // text.
                selectedMinutes = progress;
                remainingText.setText(context.getString(R.string.stop_mic_after) + " " + progress + " " + context.getString(R.string.minute));
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {

            }
        });

    }

    /**
     * Back acts as the confirm action: a positive choice restarts the timer from now, and anything
     * else clears it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if(selectedMinutes > 0){

            // Clearing any earlier alarm first leaves only the new one pending.
            cancelAlarm(context);

            PlayerPrefs.setSleepTimerMinutes(context,selectedMinutes);

            // startTimer must run before setAlarm, since it moves alarmTime to now plus the chosen
            // minutes; choosing 30 schedules the alarm 30 minutes from now.
            startTimer(selectedMinutes);

            setAlarm(context, alarmTime);

            dismiss();

        }else{

            // -1 marks no timer; refreshRemaining then shows 0 because it needs a positive stored
            // length.
            PlayerPrefs.setSleepTimerMinutes(context,-1);

            cancelAlarm(context);

            dismiss();

        }



    }

    /**
     * Shows the whole minutes still left from the stored start second and length. With a 30-minute
     * timer started 125 s ago, 30 - 125/60 = 28 is shown.
     */
    public void refreshRemaining(){

        alarmTime = Calendar.getInstance();

        int remainMinutes = 0;

        if(PlayerPrefs.getSleepTimerStart(context) > 0 && PlayerPrefs.getSleepTimerMinutes(context) > 0){

            int elapsedSeconds = (int) (alarmTime.getTimeInMillis() / 1000 - PlayerPrefs.getSleepTimerStart(context));

            // A stored start in the future or at this very second shows 0 instead of a time left.
            if(elapsedSeconds > 0){

                if(elapsedSeconds < PlayerPrefs.getSleepTimerMinutes(context) * 60){

                    remainMinutes = PlayerPrefs.getSleepTimerMinutes(context) - elapsedSeconds/60;

                    remainingText.setText(context.getString(R.string.stop_mic_after) + " " + remainMinutes + " " + context.getString(R.string.minute));

                }else{

                    // Once the whole length has passed, 0 minutes is shown.
                    remainingText.setText(context.getString(R.string.stop_mic_after) + " 0 " + context.getString(R.string.minute));

                }

            }else{

                remainingText.setText(context.getString(R.string.stop_mic_after) + " 0 " + context.getString(R.string.minute));

            }

        }else{

            remainingText.setText(context.getString(R.string.stop_mic_after) + " 0 " + context.getString(R.string.minute));

        }

        selectedMinutes = PlayerPrefs.getSleepTimerMinutes(context);

        timeSeekBar.setProgress(remainMinutes);
    }

    /**
     * Minutes that Back acts on: a positive value schedules a timer, and 0 or less clears it.
     */
    private int selectedMinutes = 0;

    private void startTimer(int minutes){

        alarmTime = Calendar.getInstance();

        // The start is stored in whole seconds since the epoch, the unit refreshRemaining
        // subtracts from the current time.
        PlayerPrefs.setSleepTimerStart(context,(int)(alarmTime.getTimeInMillis() / 1000));

        alarmTime.add(Calendar.MINUTE, minutes);

    }

    public void setAlarm(Context context, Calendar alarmTime){

        // Set the alarm to start at the given time.
        Intent intent = new Intent("com.lordeno.flute.service.NOTIFY_PAUSE");

        Bundle bundle = new Bundle();
        // The ALARM extra travels with the broadcast, but extras take no part in PendingIntent
        // matching, so the bare intent in cancelAlarm still matches this one.
        bundle.putBoolean("ALARM", true);
        intent.putExtras(bundle);

        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras with these.
        PendingIntent operation = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device if it is asleep when the
        // time comes.
        manager.set(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), operation);

    }


    /**
     * Rebuilds the PendingIntent with the same action and request code as setAlarm and cancels any
     * alarm scheduled with it.
     */
    public void cancelAlarm(Context context){

        Intent intent = new Intent("com.lordeno.flute.service.NOTIFY_PAUSE");
        PendingIntent operation = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if(manager != null)
            manager.cancel(operation);

    }


}
