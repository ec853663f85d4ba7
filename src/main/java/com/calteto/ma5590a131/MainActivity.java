/*
 * Gives the application context to ConfigSingleton, then controls PlayerService only through
 * service intents. The play button's text follows the local broadcasts the service sends, not the
 * click itself. The sleep and history buttons put their screens into R.id.content on the back
 * stack. A launch whose action is INTENT_ALARM or INTENT_HISTORY opens the matching screen on
 * first creation.
 */
package com.calteto.ma5590a131;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * Main screen: a play control that follows the player service, and the sleep timer and song
 * history screens, which the notification's Alarm and Song History actions open too.
 */
public class MainActivity extends AppCompatActivity {
    private Button playButton;

    /**
     * Registered in onCreate and unregistered in onDestroy; any other action leaves the text as it
     * is.
     */
    private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlayerService.BROADCAST_AUDIO_PLAY.equals(intent.getAction())) {
                playButton.setText("Pause");
            } else if (PlayerService.BROADCAST_AUDIO_BUFFERING.equals(intent.getAction())) {
                playButton.setText("Buffering...");
            } else if (PlayerService.BROADCAST_AUDIO_STOP.equals(intent.getAction())) {
                playButton.setText("Play");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final ConfigSingleton config = ConfigSingleton.getInstance();
        // Must come before every ConfigSingleton getter and before the service starts, since they
        // read resources through this context.
        config.setParentContext(getApplicationContext());
        // While playback is wanted the service is already running with its notification.
        if (!config.getIsMusicPlaying()) {
            sendToPlayer(PlayerService.INTENT_START);
        }

        playButton = findViewById(R.id.playButton);
        // Based on the wanted flag, so during buffering or a reconnect the button already reads
        // Pause.
        playButton.setText(config.getIsMusicPlaying() ? "Pause" : "Play");
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Also chosen by the wanted flag, so a click during buffering sends a pause.
                sendToPlayer(config.getIsMusicPlaying() ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY);
            }
        });
        findViewById(R.id.sleepButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new SleepFragment());
            }
        });
        findViewById(R.id.historyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new SongHistoryContentFragment());
            }
        });

        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        LocalBroadcastManager.getInstance(this).registerReceiver(playerReceiver, filter);

        // After re-creation the fragment manager restores the back stack itself, so opening the
        // screen again would add a second copy.
        if (savedInstanceState == null) {
            if (PlayerService.INTENT_ALARM.equals(getIntent().getAction())) {
                show(new SleepFragment());
            } else if (PlayerService.INTENT_HISTORY.equals(getIntent().getAction())) {
                show(new SongHistoryContentFragment());
            }
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
        super.onDestroy();
    }

    private void sendToPlayer(String action) {
        startService(new Intent(this, PlayerService.class).setAction(action));
    }

    private void show(Fragment fragment) {
        // addToBackStack lets Back return to the previous content.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, fragment)
                .addToBackStack(null)
                .commit();
    }
}
