package com.calteto.ma5590a131;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the Android host's part under Robolectric: launches MainActivity as the launcher does and
 * hands each service intent that the app starts to PlayerService, as Android would.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> activity;
    /**
     * The service is built from the first intent delivered. Later intents go to the same instance,
     * as Android keeps one instance of a service.
     */
    ServiceController<PlayerService> service;
    private int startId;

    Host(String action) {
        Intent launch = new Intent(app, MainActivity.class).setAction(action);
        // setup runs the activity through create, start and resume, so its onCreate has queued the
        // start intent by now.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Delivering here means host.service exists before any test reads it.
        deliver();
    }

    /** The stream address as the device's audio: a stream of the given length in ms. */
    void stream(int durationMs) {
        ShadowMediaPlayer.addMediaInfo(streamSource(), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    DataSource streamSource() {
        return DataSource.toDataSource(app.getString(R.string.stream_url));
    }

    void click(int id) {
        activity.get().findViewById(id).performClick();
        deliver();
    }

    /** Hands every service intent that the app started to PlayerService, then idles the main looper. */
    void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(PlayerService.class, intent).create();
            } else {
                service.withIntent(intent);
            }
            // Start ids rise with each command, as on a device.
            service.startCommand(0, ++startId);
        }
        // Idling runs posted work that is due on the current clock, such as broadcasts and media
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // This is null when no notification is posted under this id.
        return shadowOf(manager).getNotification(1337);
    }

    String notificationText(String key) {
        CharSequence text = notification().extras.getCharSequence(key);
        return text == null ? null : text.toString();
    }

    /**
     * Moves Robolectric's clock on a second at a time, giving the app's own threads a moment of
     * real time after each step, until the condition holds; false if it never does.
     */
    boolean runUntil(BooleanSupplier condition, int maxSeconds) {
        // There are four checks per clock second. With maxSeconds 12 there are 49 rounds, the
        // clock moves 13 times, and about 2.5 s of real time passes.
        for (int i = 0; i <= maxSeconds * 4; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            if (i % 4 == 0) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            // Robolectric's clock does not move the app's own threads, such as the poll and image
            // downloads, so they get real time here.
            pause(50);
            deliver();
        }
        return condition.getAsBoolean();
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
