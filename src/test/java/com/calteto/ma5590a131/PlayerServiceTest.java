/*
 * Drives the app end to end through Host, with TestStation answering the JSON API and
 * ShadowMediaPlayer's MediaInfo deciding how long each stream takes to prepare and when it ends.
 * Each test launches from the launcher, presses play, and checks the notification, the play
 * button's text and the player's state. The setup records the actions of the stop and update
 * broadcasts. Teardown removes the task, which resets ConfigSingleton so the next test starts
 * fresh.
 */
package com.calteto.ma5590a131;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.Button;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private Host host;
    private TestStation station;
    /**
     * Collects the actions of BROADCAST_AUDIO_STOP and BROADCAST_UPDATE in arrival order.
     */
    private final List<String> broadcasts = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        station = new TestStation();
        host = new Host(Intent.ACTION_MAIN);
        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_UPDATE);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Task removal kills the process, resets ConfigSingleton and unregisters the receivers, as
        // the quit test checks, so no player or listener leaks into the next test.
        host.service.get().onTaskRemoved(null);
        station.stop();
    }

    private String control() {
        return ((Button) host.activity.get().findViewById(R.id.playButton)).getText().toString();
    }

    /**
     * Index 1 is the middle action, Play or Pause, after Alarm and before Song History.
     */
    private String middleAction() {
        return host.notification().actions[1].title.toString();
    }

    /**
     * Reads Pause right after the click because a preparation delay of 0 finishes while deliver
     * idles the looper.
     */
    private void play() {
        host.click(R.id.playButton);
        assertEquals("Pause", control());
    }

    /**
     * Looks through every live thread for a ReconnectThread, to check that no reconnect loop
     * outlives the test.
     */
    private boolean reconnecting() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof ReconnectThread);
    }

    @Test
    public void launcherStartsServiceWithStoppedNotification() {
        Notification n = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals("Stopped", n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        assertEquals("Alarm", n.actions[0].title.toString());
        assertEquals("Play", n.actions[1].title.toString());
        assertEquals("Song History", n.actions[2].title.toString());
    }

    @Test
    public void playBuffersThenPlaysTheStream() {
        // A 500 ms preparation delay holds the player in buffering until Robolectric's clock moves
        // by 500 ms.
        ShadowMediaPlayer.addMediaInfo(host.streamSource(), new ShadowMediaPlayer.MediaInfo(600_000, 500));
        host.click(R.id.playButton);
        assertEquals("Buffering...", host.notificationText(Notification.EXTRA_INFO_TEXT));
        assertEquals("Buffering...", control());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Now Playing", host.notificationText(Notification.EXTRA_INFO_TEXT));
        assertEquals("Pause", middleAction());
        assertEquals("Pause", control());
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
    }

    @Test
    public void pauseStopsAndLeavesForeground() {
        host.stream(600_000);
        play();
        host.click(R.id.playButton);
        assertEquals("Stopped", host.notificationText(Notification.EXTRA_INFO_TEXT));
        assertEquals("Play", middleAction());
        assertEquals("Play", control());
        assertTrue(broadcasts.contains(PlayerService.BROADCAST_AUDIO_STOP));
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
    }

    @Test
    public void quitStopsTheServiceAndTaskRemovalTearsDown() {
        host.stream(600_000);
        play();
        // The quit intent goes straight to the service controller with its own start id, bypassing
        // Host.deliver.
        host.service.withIntent(new Intent(host.app, PlayerService.class).setAction(PlayerService.INTENT_QUIT)).startCommand(0, 9);
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        // Six seconds of app time pass without the notification coming back, so nothing posts it
        // again after quit.
        assertFalse(host.runUntil(() -> host.notification() != null, 6));

        ConfigSingleton config = ConfigSingleton.getInstance();
        // Kept so its identity can be compared after the reset.
        host.service.get().onTaskRemoved(null);
        assertNull(host.notification());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertNotSame(config, ConfigSingleton.getInstance());
        assertTrue(shadowOf(host.app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void nowPlayingSplitsTheTitleAndSurvivesMissingArtwork() {
        // The artwork address answers 404, so the image fails to load.
        station.bodies.put("NowPlaying", "{\"current_track\": {\"title\": \"Artist - Song\","
                + " \"artwork_url_large\": \"http://localhost:8090/missing.png\"}}");
        host.stream(600_000);
        play();
        // The now-playing poll runs on the app's clock, so runUntil moves it on for up to twelve
        // seconds.
        assertTrue(host.runUntil(() -> "Song".equals(host.notificationText(Notification.EXTRA_TITLE)), 12));
        assertEquals("Artist", host.notificationText(Notification.EXTRA_TEXT));
        // The artwork failed, yet the title and text were still updated; only the large icon is
        // missing.
        assertNull(host.notification().getLargeIcon());
        assertTrue(broadcasts.contains(PlayerService.BROADCAST_UPDATE));

        // A title without a separator goes whole into the title, leaving the text empty.
        station.bodies.put("NowPlaying", "{\"current_track\": {\"title\": \"Station Jingle\","
                + " \"artwork_url_large\": \"http://localhost:8090/logo.png\"}}");
        assertTrue(host.runUntil(() -> "Station Jingle".equals(host.notificationText(Notification.EXTRA_TITLE)), 12));
        assertEquals("", host.notificationText(Notification.EXTRA_TEXT));
        assertNotNull(host.notification().getLargeIcon());

        host.click(R.id.playButton);
        // After a pause the title is emptied but the earlier artwork stays as the large icon.
        assertTrue(host.runUntil(() -> "".equals(host.notificationText(Notification.EXTRA_TITLE)), 12));
        assertNotNull(host.notification().getLargeIcon());

        // Robolectric decodes any bytes; on a device an image that does not decode is null.
        MemoryCache cache = new MemoryCache();
        cache.put("http://localhost:8090/logo.png", null);
        assertNull(cache.get("http://localhost:8090/logo.png"));
    }

    @Test
    public void streamEndReconnectsAndPlaysOn() {
        AtomicInteger connects = new AtomicInteger();
        // The first connection ends after 1000 ms; every later one lasts 600000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo(connects.incrementAndGet() == 1 ? 1000 : 600_000, 0));
        play();
        // The stream ending turns the control back to Buffering while it reconnects.
        assertTrue(host.runUntil(() -> "Buffering...".equals(control()), 3));
        assertTrue(host.runUntil(() -> "Pause".equals(control()), 8));
        assertEquals("Now Playing", host.notificationText(Notification.EXTRA_INFO_TEXT));
        // The result is ignored on purpose: a third connection is not expected, and the next line
        // checks the count.
        host.runUntil(() -> connects.get() > 2, 12);
        assertEquals(2, connects.get());
        assertFalse(reconnecting());
    }

    @Test
    public void reconnectGivesUpAfterFiveTries() {
        AtomicInteger connects = new AtomicInteger();
        // The first connection plays for a second; every reconnect never gets ready.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo(1000, connects.incrementAndGet() == 1 ? 0 : -1));
        play();
        assertTrue(host.runUntil(() -> !ConfigSingleton.getInstance().getIsMusicPlaying(), 40));
        // One first connection plus five reconnect attempts gives six.
        assertEquals(6, connects.get());
        // Real time for the reconnect thread to finish before the thread check.
        Host.pause(200);
        assertFalse(reconnecting());
        assertEquals("Play", middleAction());
        assertEquals("Play", control());
    }

    @Test
    public void playerErrorShowsPlayAndReturningNetworkReconnects() {
        ShadowMediaPlayer.MediaInfo stream = new ShadowMediaPlayer.MediaInfo(600_000, 0);
        // The player reports an error 1000 ms into the stream.
        stream.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(host.streamSource(), stream);
        play();
        // The error shows Play and Stopped, but the wanted flag stays set, so a returning network
        // still reconnects.
        assertTrue(host.runUntil(() -> "Play".equals(middleAction()), 3));
        assertEquals("Stopped", host.notificationText(Notification.EXTRA_INFO_TEXT));

        // The new MediaInfo lets the next preparation succeed.
        host.stream(600_000);
        // Reaches NetworkStateReceiver, which reconnects because playback is wanted and the player
        // is silent.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.deliver();
        assertEquals("Pause", middleAction());
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
    }

    @Test
    public void ringingCallStopsPlayback() {
        host.stream(600_000);
        play();
        host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        host.deliver();
        assertEquals("Play", middleAction());
        assertEquals("Play", control());
    }

    @Test
    public void serverDownOrNotJsonLeavesTheNotification() {
        station.bodies.put("NowPlaying", "<html>maintenance</html>");
        // An HTML body is not a JSON object, so the parse throws and getDataFromServer returns
        // null.
        assertNull(APIManager.getDataFromServer("NowPlaying"));
        host.stream(600_000);
        play();
        // At least two requests means the service has polled the bad body more than once.
        assertTrue(host.runUntil(() -> station.requests.get() >= 2, 12));
        Host.pause(200);
        // The bad answers leave the title empty and the playing state unchanged.
        assertEquals("", host.notificationText(Notification.EXTRA_TITLE));
        assertEquals("Now Playing", host.notificationText(Notification.EXTRA_INFO_TEXT));

        station.stop();
        // With the station stopped the connection fails, which also gives null.
        assertNull(APIManager.getDataFromServer("NowPlaying"));
    }
}
