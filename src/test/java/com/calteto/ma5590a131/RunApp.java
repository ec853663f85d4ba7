package com.calteto.ma5590a131;

import android.app.Notification;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, with the station stand-in running
 * (java stubs/StationServer.java): mvn test -Dtest=RunApp. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() {
        Host host = new Host(Intent.ACTION_MAIN);
        show(host);
        // Integer.MAX_VALUE ms means the stream never ends during the run.
        host.stream(Integer.MAX_VALUE);
        host.click(R.id.playButton);
        // Lets the app run for twelve seconds of its clock: the now-playing poll runs twice.
        host.runUntil(() -> false, 12);
        show(host);
    }

    private static void show(Host host) {
        StringBuilder screen = new StringBuilder("Main screen:");
        for (int id : new int[] {R.id.playButton, R.id.sleepButton, R.id.historyButton}) {
            // The labels print in the order play, sleep, history.
            screen.append(" [").append(((TextView) host.activity.get().findViewById(id)).getText()).append("]");
        }
        System.out.println(screen);
        // The service posts a notification at launch, so this is not null here.
        Notification n = host.notification();
        StringBuilder actions = new StringBuilder();
        for (Notification.Action action : n.actions) {
            actions.append(" [").append(action.title).append("]");
        }
        System.out.println("Notification: " + host.notificationText(Notification.EXTRA_INFO_TEXT)
                + " | title: " + host.notificationText(Notification.EXTRA_TITLE)
                + " | text: " + host.notificationText(Notification.EXTRA_TEXT)
                + " | artwork: " + (n.getLargeIcon() != null) + " | actions:" + actions);
    }
}
