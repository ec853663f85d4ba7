/*
 * Reconnects the stream when the network comes back while playback is wanted but the player is
 * silent.
 */
package com.calteto.ma5590a131;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reconnects the stream when the network comes back while playback is wanted but silent.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        ConfigSingleton config = ConfigSingleton.getInstance();
        // The active network is null when there is none; reconnecting only when the player is
        // silent leaves a stream that is already sounding alone.
        if (network != null && network.isConnected() && config.isPlaying && !config.getMediaPlayerPlaying()) {
            config.reconnectMedia();
        }
    }
}
