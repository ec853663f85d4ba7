/*
 * Retries the stream every 5 seconds on its own looper thread until the player plays or five
 * attempts fail, then stops the media.
 */
package com.calteto.ma5590a131;

import android.os.Handler;
import android.os.Looper;

public class ReconnectThread extends Thread {
    private ConfigSingleton config;

    public ReconnectThread(ConfigSingleton config) {
        this.config = config;
    }

    @Override
    public void run() {
        // An array so the anonymous runnable can change the count. Attempts at 5 to 25 seconds
        // raise it to 5; at 30 seconds, if still not playing, the media is stopped and the looper
        // quits.
        final int[] timesTried = {0};

        Looper.prepare();

        final Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (config.getMediaPlayerPlaying()) {
                    Thread.currentThread().interrupt();
                }

                if (!config.getMediaPlayerPlaying() && timesTried[0] > 4) {
                    config.stopMedia();
                    config.forceStop();
                    Thread.currentThread().interrupt();
                }

                if (!isInterrupted() && timesTried[0] <= 4) {
                    timesTried[0]++;
                    config.reconnectMedia();
                    h.postDelayed(this, 5000);
                } else {
                    // Nothing is posted again, so the looper quits and the thread ends.
                    h.getLooper().quit();
                }
            }
        }, 5000);

        Looper.loop();
    }
}
