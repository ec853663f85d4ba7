/*
 * Checks the sleep timer screen end to end. Each test launches with INTENT_ALARM, so MainActivity
 * opens SleepFragment at once, and playback starts before any timer is set. The tests set the hour
 * and minute pickers, press the timer button and move Robolectric's main-looper clock. When a
 * timer ends, its pause reaches PlayerService only through Host.deliver.
 */
package com.calteto.ma5590a131;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SleepFragmentTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host(PlayerService.INTENT_ALARM);
        // 100000000 ms, about 27.8 hours, so the stream outlasts the two-hour advance below.
        host.stream(100_000_000);
        host.click(R.id.playButton);
    }

    @After
    public void tearDown() {
        // Resets ConfigSingleton, which also drops any timer still set.
        host.service.get().onTaskRemoved(null);
    }

    private String text(int id) {
        return ((TextView) host.activity.get().findViewById(id)).getText().toString();
    }

    private void start(int hours, int minutes) {
        ((NumberPicker) host.activity.get().findViewById(R.id.hourPicker)).setValue(hours);
        ((NumberPicker) host.activity.get().findViewById(R.id.minutePicker)).setValue(minutes);
        host.click(R.id.sleepTimerBtn);
    }

    /**
     * deliver hands the INTENT_PAUSE sent by the timer's onFinish to PlayerService.
     */
    private void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.deliver();
    }

    @Test
    public void timerCountsDownThenStopsPlayback() {
        start(0, 1);
        assertEquals("Sleep Timer Set", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(View.INVISIBLE, host.activity.get().findViewById(R.id.hourPicker).getVisibility());
        // The dialog's first frame takes a few ms of Robolectric's clock, as a device's would.
        assertEquals("00:00:59", text(R.id.sleepTimerView));
        assertEquals("Stop", text(R.id.sleepTimerBtn));
        advance(1);
        assertEquals("00:00:58", text(R.id.sleepTimerView));

        // Sixty more seconds passes the end of a one-minute timer, so onFinish sends the pause.
        advance(60);
        assertEquals("Play", host.notification().actions[1].title.toString());
        assertEquals("Stopped", host.notificationText(Notification.EXTRA_INFO_TEXT));
        assertEquals("Play", text(R.id.playButton));
        assertEquals("Start", text(R.id.sleepTimerBtn));
        assertEquals(View.VISIBLE, host.activity.get().findViewById(R.id.hourPicker).getVisibility());
    }

    @Test
    public void stopCancelsAndReopeningResumes() {
        start(1, 0);
        // A second press while the timer runs cancels it.
        host.click(R.id.sleepTimerBtn);
        assertEquals("Start", text(R.id.sleepTimerBtn));
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        // Two hours pass with no timer, and playback goes on.
        advance(2 * 3600);
        assertEquals("Pause", host.notification().actions[1].title.toString());

        start(0, 2);
        advance(30);
        host.click(R.id.historyButton);
        host.click(R.id.sleepButton);
        // Reopening rebuilds the view from getCountDownRemains: 120 s minus the 30 s passed leaves
        // 90 s, shown as 00:01:29 once the screen's few milliseconds have passed.
        assertEquals("00:01:29", text(R.id.sleepTimerView));
        assertEquals("Stop", text(R.id.sleepTimerBtn));

        host.click(R.id.sleepTimerBtn);
        // A zero-length timer is started after the stop; one second later the button reads Start
        // again.
        start(0, 0);
        advance(1);
        assertEquals("Start", text(R.id.sleepTimerBtn));
    }
}
