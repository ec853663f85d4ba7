/*
 * Sleep timer screen: two pickers choose hours and minutes. Start hands the duration to
 * ConfigSingleton and runs a local CountDownTimer that only displays the remaining time, and Stop
 * cancels both. The button's label is the mode flag, switched by hidePickers and showPickers. When
 * the screen is reopened while ConfigSingleton still holds a timer, the display resumes from its
 * remaining time instead of showing the pickers.
 */
package com.calteto.ma5590a131;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {
    View rootView;

    NumberPicker hours;
    NumberPicker minutes;

    TextView hourText;
    TextView minuteText;
    TextView sleepTimer;

    Button timerBtn;

    /**
     * Local display timer, separate from the one ConfigSingleton holds; it is null after it
     * finishes.
     */
    CountDownTimer countDownTimer;

    ConfigSingleton config;

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sleep, container, false);

        hours = rootView.findViewById(R.id.hourPicker);
        minutes = rootView.findViewById(R.id.minutePicker);

        hourText = rootView.findViewById(R.id.hourText);
        minuteText = rootView.findViewById(R.id.minuteText);

        // Ranges are 0-23 and 0-59 without wrapping, so the longest timer is 23 h 59 m.
        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setWrapSelectorWheel(false);

        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);

        sleepTimer = rootView.findViewById(R.id.sleepTimerView);
        timerBtn = rootView.findViewById(R.id.sleepTimerBtn);

        config = ConfigSingleton.getInstance();

        // A timer still held by ConfigSingleton means one was set earlier; only the display is
        // rebuilt here.
        if (config.getCountDownTimer() != null) {
            hidePickers();
            startTimer(config.getCountDownRemains());
        } else {
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getText returns a CharSequence, hence contentEquals; the label reads "Stop" only
                // while a countdown is shown.
                if ("Stop".contentEquals(timerBtn.getText())) {
                    showPickers();
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                } else {
                    hidePickers();
                    showMsg();
                    // Example: 1 h and 30 m give 3,600,000 + 1,800,000 = 5,400,000 ms, the same
                    // sum passed to startTimer below.
                    config.setCountDownTimer(
                                TimeUnit.HOURS.toMillis(hours.getValue()) +
                                TimeUnit.MINUTES.toMillis(minutes.getValue()),
                            getContext());
                    startTimer(
                            TimeUnit.HOURS.toMillis(hours.getValue()) +
                            TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }
        });

        return rootView;
    }

    /**
     * Display only: it ticks every 1000 ms and shows the pickers again when done; it does not act
     * on playback itself.
     */
    private void startTimer(long time) {
        countDownTimer = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Example: 3,725,000 ms gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3720 = 5
                // seconds, shown as 01:02:05.
                String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

                sleepTimer.setText(hms);
            }

            @Override
            public void onFinish() {
                // Cleared so onDestroyView does not cancel a timer that has already finished.
                countDownTimer = null;
                showPickers();
            }
        }.start();
    }

    private void hidePickers() {
        timerBtn.setText("Stop");

        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);

        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers() {
        timerBtn.setText("Start");

        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);

        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    /**
     * Confirmation only; OK just closes the dialog.
     */
    public void showMsg() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        alertDialogBuilder.setTitle("Sleep Timer Set");
        alertDialogBuilder.setMessage("Your sleep timer has been set.");

        alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {

            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onDestroyView() {
        // The display timer belongs to these views; reopening the screen starts a new one.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
