/*
 * Keeps one lazily created instance that receivers, activities and PlayerService share through
 * getInstance. The application Context must be set with setParentContext before any getter or
 * startMedia runs, because the station strings and the stream address are read through it.
 * startMedia, reconnectMedia, stopMedia and forceStop drive a single MediaPlayer, whose prepared,
 * error and completion events go to whichever listeners were set last. The sleep timer records its
 * end on the elapsed-realtime clock, so the time left can be read again after the screen that
 * started it is gone.
 */
package com.calteto.ma5590a131;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.SystemClock;

/**
 * Process-wide state: the station settings, the one MediaPlayer with its listeners, and the sleep
 * timer.
 */
public class ConfigSingleton {
    /**
     * Created and cleared only under the class lock, through getInstance and resetInstance.
     */
    private static ConfigSingleton instance;

    /**
     * Playback is wanted: set by startMedia, cleared by stopMedia. It stays set while the stream
     * reconnects, so it is not the same as the player sounding.
     */
    public boolean isPlaying = false;

    /**
     * Null until setParentContext runs; until then every getter that reads a resource throws
     * NullPointerException.
     */
    private Context parentContext;

    private MediaPlayer mediaPlayer;

    private CountDownTimer countDownTimer;
    /**
     * Elapsed-realtime milliseconds at which the current timer ends. Cancelling does not clear it,
     * so getCountDownTimer, not this value, tells whether a timer is running.
     */
    private long countDownEnd;

    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnAudioCutListener onAudioCutListener;

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    public interface OnAudioCutListener {
        void onCompletion();
    }

    /**
     * The class lock makes receivers and threads that call this concurrently get the same
     * instance.
     */
    public static synchronized ConfigSingleton getInstance() {
        if (instance == null) {
            instance = new ConfigSingleton();
        }
        return instance;
    }

    /**
     * The old instance and its player are not released here; anyone still holding the old
     * reference keeps using it.
     */
    public static synchronized void resetInstance() {
        instance = null;
    }

    public void setParentContext(Context parentContext) {
        this.parentContext = parentContext;
    }

    public boolean getIsMusicPlaying() {
        return isPlaying;
    }

    /**
     * Uses the same lock as forceStop, so the player cannot be released and nulled between the
     * null check and isPlaying.
     */
    public synchronized boolean getMediaPlayerPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public String getApiUrl() {
        return parentContext.getString(R.string.api_url);
    }

    public String getLogoImage() {
        return parentContext.getString(R.string.logo_image);
    }

    public String getArtwork() {
        return parentContext.getString(R.string.artwork);
    }

    public boolean getLive() {
        return parentContext.getResources().getBoolean(R.bool.live);
    }

    public synchronized void startMedia() {
        isPlaying = true;
        prepareStream();
    }

    /**
     * Prepares the stream again, but only while playback is still wanted.
     */
    public synchronized void reconnectMedia() {
        // If stopMedia or forceStop ran while a reconnect was pending, this call does nothing.
        if (isPlaying) {
            prepareStream();
        }
    }

    public synchronized void stopMedia() {
        isPlaying = false;
        if (mediaPlayer != null) {
            // reset, not release, keeps the object and its listeners, so the next prepareStream
            // reuses them.
            mediaPlayer.reset();
        }
        // The stop listener runs while this object's lock is still held.
        if (onStopMediaListener != null) {
            onStopMediaListener.onStop();
        }
    }

    /**
     * Gives up on the stream: the player is released and a later start makes a new one.
     */
    public synchronized void forceStop() {
        isPlaying = false;
        if (mediaPlayer != null) {
            // Nulling the field makes prepareStream build a new player and attach the listeners
            // again.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * The player is made on first use, on the caller's thread, and its events are delivered on
     * that thread's looper.
     */
    private void prepareStream() {
        // The listeners read the listener fields when each event fires, so later setOn calls take
        // effect on an existing player.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    if (onPlayMediaListener != null) {
                        onPlayMediaListener.onPlay();
                    }
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    notifyConnectionError();
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // For a live stream, completion means the audio stopped arriving.
                    if (onAudioCutListener != null) {
                        onAudioCutListener.onCompletion();
                    }
                }
            });
        }
        try {
            // setDataSource is only allowed on an idle player, so reset comes first whatever state
            // the player was left in.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(parentContext.getString(R.string.stream_url));
            // Returns at once; playback starts later in onPrepared.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // Failures in setDataSource or prepareAsync reach the same listener as errors reported
            // by the player.
            notifyConnectionError();
        }
    }

    private void notifyConnectionError() {
        if (onConnectionErrorListener != null) {
            onConnectionErrorListener.onError();
        }
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        onStopMediaListener = listener;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        onPlayMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        onConnectionErrorListener = listener;
    }

    public void setOnAudioCutListener(OnAudioCutListener listener) {
        onAudioCutListener = listener;
    }

    /**
     * Starts the sleep timer; when it ends, the player service is sent INTENT_PAUSE, as the
     * notification's Pause would send it.
     */
    public void setCountDownTimer(long millis, Context context) {
        // Only one timer runs at a time; starting a new one drops the old one.
        cancelCountDownTimer();
        // The application context outlives the screen that set the timer, so the timer can still
        // reach the service after that screen closes.
        final Context appContext = context.getApplicationContext();
        countDownEnd = SystemClock.elapsedRealtime() + millis;
        // Example: millis 60000 sets countDownEnd to now plus 60000; onTick does nothing, and only
        // onFinish acts.
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Cleared before the pause is sent, so getCountDownTimer reads null once the timer
                // has fired.
                countDownTimer = null;
                appContext.startService(new Intent(appContext, PlayerService.class)
                        .setAction(PlayerService.INTENT_PAUSE));
            }
        };
        countDownTimer.start();
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public long getCountDownRemains() {
        // Example: end 100000, now 130000 gives max(0, -30000), which is 0.
        return Math.max(0, countDownEnd - SystemClock.elapsedRealtime());
    }

    public void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
