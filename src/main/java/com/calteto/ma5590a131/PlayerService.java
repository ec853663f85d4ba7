/*
 * Runs radio playback as a started, foreground service and keeps one media-style notification in
 * step with it. onStartCommand handles the start, play, pause and quit actions. Play and pause go
 * to the shared ConfigSingleton, whose stop, play, error and audio-cut callbacks are registered in
 * bindAudioEvents; those callbacks swap the notification's actions, send local broadcasts and set
 * the media session state. A looper thread polls the now-playing data every 5 seconds and rewrites
 * the notification's title, artist and image. Every notification state changes one shared builder,
 * so its getters are synchronized between the main thread and the poller.
 */
package com.calteto.ma5590a131;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {
    private NotificationManager notificationManager;
    /**
     * Action set on the intent that opens MainActivity when the notification body is tapped.
     */
    public static final String ACTION_MAIN = "com.calteto.ma5590a131.player.action.main";

    /**
     * START, PLAY, PAUSE and QUIT are handled in onStartCommand; HISTORY and ALARM are only set on
     * the intents that the notification buttons send to MainActivity.
     */
    public static final String INTENT_START = "com.calteto.ma5590a131.player.intent.start";
    public static final String INTENT_PLAY = "com.calteto.ma5590a131.player.intent.play";
    public static final String INTENT_PAUSE = "com.calteto.ma5590a131.player.intent.pause";
    public static final String INTENT_QUIT = "com.calteto.ma5590a131.player.intent.quit";
    public static final String INTENT_HISTORY = "com.calteto.ma5590a131.player.intent.history";
    public static final String INTENT_ALARM = "com.calteto.ma5590a131.player.intent.alarm";

    /**
     * Sent through LocalBroadcastManager so screens in this app can follow playback; UPDATE goes
     * out after each now-playing refresh that parses.
     */
    public static final String BROADCAST_AUDIO_BUFFERING = "com.calteto.ma5590a131.player.broadcast.audio.buffering";
    public static final String BROADCAST_AUDIO_STOP = "com.calteto.ma5590a131.player.broadcast.audio.stop";
    public static final String BROADCAST_AUDIO_PLAY = "com.calteto.ma5590a131.player.broadcast.audio.play";
    public static final String BROADCAST_UPDATE = "com.calteto.ma5590a131.player.broadcast.update";

    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;

    private ConfigSingleton configSingleton;

    /**
     * Poller started by INTENT_START and null before that; interrupting it makes the poller stop
     * rescheduling itself and quit its looper.
     */
    private Thread thread;

    /**
     * One id for startForeground, every notify and the cancel, so each update replaces the same
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1337;

    private PendingIntent alarmIntent;
    private PendingIntent historyIntent;

    /**
     * Shared by every notification state; each state getter clears and re-adds its actions, while
     * title, text and icon carry over between states.
     */
    private NotificationCompat.Builder builder;

    private MediaSessionCompat mSession;

    /**
     * Bitmaps keyed by URL, so polling every 5 seconds does not download the same logo or artwork
     * again.
     */
    private MemoryCache cache = new MemoryCache();

    public PlayerService() {
        thread = null;
    }

    /**
     * Runs when the app's task is removed from recents: tears down playback, the poller and the
     * receivers, then ends the whole process rather than only the service.
     */
    @Override
    public void onTaskRemoved(Intent intent) {
        configSingleton.stopMedia();
        notificationManager.cancel(NOTIFICATION_ID);

        if (thread != null) {
            thread.interrupt();
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, as after INTENT_QUIT has already unregistered it; catching lets the teardown
        // continue.
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        stopForeground(true);
        stopSelf();
        // Clears the shared ConfigSingleton before the process is killed below.
        ConfigSingleton.resetInstance();
        super.onTaskRemoved(intent);
        // Kills this app's process, which ends every thread in it, such as a running
        // ReconnectThread.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Started-only service; returning null means no client can bind to it.
     */
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        networkStateReceiver = new NetworkStateReceiver();
        phoneStateReceiver = new PhoneStateReceiver();

        // Both receivers are registered here and unregistered in onTaskRemoved and on quit.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        configSingleton = ConfigSingleton.getInstance();

        // Tapping the notification body opens MainActivity in a new, cleared task.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(ACTION_MAIN);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Intent quitIntent = new Intent(this, PlayerService.class);
        quitIntent.setAction(INTENT_QUIT);
        // Sends INTENT_QUIT back to this service; it is wired below as the MediaStyle cancel
        // button.
        PendingIntent quitPendingIntent = PendingIntent.getService(this, 0, quitIntent, PendingIntent.FLAG_UPDATE_CURRENT );

        Intent alarmIntent = new Intent(this, MainActivity.class);
        alarmIntent.setAction(INTENT_ALARM);
        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The alarm and history intents share request code 0 with the main intent but remain
        // distinct PendingIntents because their actions differ; FLAG_UPDATE_CURRENT refreshes an
        // existing one in place.
        this.alarmIntent = PendingIntent.getActivity(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent historyIntent = new Intent(this, MainActivity.class);
        historyIntent.setAction(INTENT_HISTORY);
        historyIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.historyIntent = PendingIntent.getActivity(this, 0, historyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Channels exist only from API 26; the id must match the one given to the builder below,
        // and low importance shows the notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("media_playback_channel", "Playback Notification", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setShowBadge(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Its token goes into the MediaStyle below; onStartCommand and the audio callbacks set its
        // playback state to buffering, playing or stopped, always with position 0 and speed 0.
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
                MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        // Compact view indexes 0, 1 and 2 refer to the three actions each state getter adds, so
        // every getter must add at least three, in the same order.
        builder = new NotificationCompat.Builder(this, "media_playback_channel")
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                    .setCancelButtonIntent(quitPendingIntent)
                    .setShowCancelButton(true)
                    .setShowActionsInCompactView(0, 1, 2)
                    .setMediaSession(mSession.getSessionToken()))
                .setContentInfo("Stopped")
                .setShowWhen(false);

        super.onCreate();
    }

    /**
     * Stopped state: the middle button sends INTENT_PLAY back to this service. It is synchronized
     * with the other getters and updateNowPlaying because the main thread and the poller both
     * change builder.
     */
    private synchronized NotificationCompat.Builder getPlayNotification() {
        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);
        PendingIntent pendingPlayIntent = PendingIntent.getService(this, 0, playIntent, 0);

        // addAction appends, so without clearing, each state change would stack three more
        // buttons.
        builder.mActions.clear();
        return builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pendingPlayIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Stopped");
    }

    /**
     * Same buttons as the stopped state, including Play, with a bold "Buffering..." content info;
     * shown after INTENT_PLAY until the play callback switches to the playing state.
     */
    private synchronized NotificationCompat.Builder getBufferingNotification() {
        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);
        PendingIntent pendingPlayIntent = PendingIntent.getService(this, 0, playIntent, 0);

        builder.mActions.clear();
        return builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pendingPlayIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
    }

    /**
     * Playing state: the middle button sends INTENT_PAUSE, and the content info reads "Now
     * Playing".
     */
    private synchronized NotificationCompat.Builder getPauseNotification() {
        Intent pauseIntent = new Intent(this, PlayerService.class);
        pauseIntent.setAction(INTENT_PAUSE);
        PendingIntent pendingPauseIntent = PendingIntent.getService(this, 0, pauseIntent, 0);

        builder.mActions.clear();
        return builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_pause_white, "Pause", pendingPauseIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Now Playing");
    }

    /**
     * Changes only title, text and large icon, keeping whatever actions the current state set; it
     * takes no lock itself, and its one caller, updateNowPlaying, is synchronized.
     */
    private NotificationCompat.Builder getUpdatedNotification(String title, String artist, Bitmap b) {
        return builder
                .setContentTitle(title)
                .setContentText(artist)
                .setLargeIcon(b);
    }

    /**
     * Called from the poller thread; b is null when the image download failed.
     */
    private synchronized void updateNowPlaying(String title, String artist, Bitmap b) {
        notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(title, artist, b).build());
    }

    /**
     * A sticky service restarted by the system gets a null intent, which is ignored here; every
     * path returns START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) {
            return START_STICKY;
        }
        // Set on every command, before any ConfigSingleton media call below.
        configSingleton.setParentContext(getBaseContext());

        // Order: go foreground with the stopped-state notification, start the poller, then
        // register the callbacks through which later play and stop events update the notification.
        if (intent.getAction().equals(INTENT_START)) {
            startForeground(NOTIFICATION_ID, getPlayNotification().build());
            startUpdaterThread();
            bindAudioEvents();
        }

        if (intent.getAction().equals(INTENT_PLAY)) {
            android.media.session.PlaybackState.Builder playbackStateBuilder = new android.media.session.PlaybackState.Builder();

            // Buffering is announced to the UI and the media session before startMedia; the play
            // callback later moves both to playing.
            LocalBroadcastManager.getInstance(getApplicationContext()).
                    sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
            mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder
                    .setState(android.media.session.PlaybackState.STATE_BUFFERING, 0, 0)
                    .build()));

            configSingleton.startMedia();
            notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
        }
        // Only stops the media; this branch itself changes neither the notification nor the
        // session state.
        if (intent.getAction().equals(INTENT_PAUSE)) {
            configSingleton.stopMedia();
        }
        // Quit stops media, the updater thread, the receivers and the service but, unlike
        // onTaskRemoved, keeps the process.
        if (intent.getAction().equals(INTENT_QUIT)) {
            configSingleton.stopMedia();
            if (thread != null) {
                thread.interrupt();
            }
            try {
                unregisterReceiver(networkStateReceiver);
                unregisterReceiver(phoneStateReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            stopForeground(true);
            stopSelf();
        }
        return START_STICKY;
    }

    /**
     * Registers ConfigSingleton's callbacks; one PlaybackState builder is reused, with each
     * callback setting its own state before building.
     */
    private void bindAudioEvents() {
        final android.media.session.PlaybackState.Builder playbackStateBuilder = new android.media.session.PlaybackState.Builder();
        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                // Leaves the foreground state but keeps the notification, which now shows the Play
                // button.
                stopForeground(false);
                LocalBroadcastManager.getInstance(getApplicationContext()).
                        sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder
                        .setState(android.media.session.PlaybackState.STATE_STOPPED, 0, 0)
                        .build()));
            }
        });
        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());
                LocalBroadcastManager.getInstance(getApplicationContext()).
                        sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder
                        .setState(android.media.session.PlaybackState.STATE_PLAYING, 0, 0)
                        .build()));
            }
        });
        // Connection error: returns to the stopped notification and leaves the foreground, with no
        // broadcast and no session state change.
        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
            }
        });
        configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
            @Override
            public void onCompletion() {
                // Audio cut: the UI shows buffering while a new ReconnectThread retries the stream
                // every 5 seconds.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                new ReconnectThread(configSingleton).start();
            }
        });
    }

    /**
     * The poller is a thread with its own Looper, so the Handler's delayed runnables run on it and
     * the network and image fetches stay off the main thread; the first run comes 5 seconds after
     * start, then every 5 seconds.
     */
    private void startUpdaterThread() {
        this.thread = new Thread() {
            @Override
            public void run() {
                // Must run before new Handler() on this thread; creating a Handler on a thread
                // without a Looper throws.
                Looper.prepare();
                final Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Once quit or task removal has interrupted the thread, nothing is shown
                        // again and the looper quits.
                        if (thread.isInterrupted()) {
                            h.getLooper().quit();
                            return;
                        }
                        if (configSingleton.isPlaying) {
                            JSONObject json = APIManager.getDataFromServer("NowPlaying");
                            // A null response skips this cycle; the next poll is still scheduled
                            // below.
                            if (json != null) {
                                JSONObject currentTrack;
                                try {
                                    currentTrack = json.getJSONObject("current_track");
                                    String title;
                                    String artist = "";

                                    // "Artist - Title" splits into artist and title; "Artist -
                                    // Title - Extra" uses only the first two parts; "X - " splits
                                    // to one part and gives title X with no artist; " - " alone
                                    // splits to nothing and gives an empty title.
                                    if (!currentTrack.getString("title").contains(" - ")) {
                                        title = currentTrack.getString("title");
                                    } else {
                                        String[] song = currentTrack.getString("title").split(" - ");
                                        if (song.length == 0) {
                                            title = "";
                                        }
                                        else if (song.length == 1) {
                                            title = song[0];
                                        } else {
                                            title = song[1];
                                            artist = song[0];
                                        }
                                    }

                                    // The logo is shown when the stream is not live or the artwork
                                    // setting is null or "none"; otherwise the track's large
                                    // artwork URL is used.
                                    if (!configSingleton.getLive() || configSingleton.getArtwork() == null || configSingleton.getArtwork().equals("none")) {
                                        updateNowPlaying(title, artist, getBitmapFromURL(configSingleton.getLogoImage()));
                                    } else {
                                        updateNowPlaying(title, artist, getBitmapFromURL(currentTrack.getString("artwork_url_large")));
                                    }

                                    LocalBroadcastManager.getInstance(getApplicationContext()).
                                            sendBroadcast(new Intent(BROADCAST_UPDATE));

                                } catch (JSONException e) {
                                    // A missing key such as current_track or title drops only this
                                    // update; the polling loop goes on.
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // While nothing is playing, the text is blanked and the logo is shown.
                            updateNowPlaying("", "", getBitmapFromURL(configSingleton.getLogoImage()));
                        }

                        // The next poll is scheduled only while the thread is not interrupted;
                        // onTaskRemoved and quit interrupt it to end the cycle.
                        if (!thread.isInterrupted()) {
                            h.postDelayed(this, 5000);
                        } else {
                            h.getLooper().quit();
                        }
                    }
                }, 5000);
                // Blocks and dispatches the posted runnables until the looper is quit above.
                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * Returns the cached bitmap when present; otherwise it downloads and decodes the URL and
     * caches the result. Any IOException, including a malformed URL, gives null, and the
     * notification then shows no large icon.
     */
    private Bitmap getBitmapFromURL(String imageUrl) {
        try {
            Bitmap b = cache.get(imageUrl);

            if (b != null) return b;

            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            b = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            cache.put(imageUrl, b);

            return b;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
