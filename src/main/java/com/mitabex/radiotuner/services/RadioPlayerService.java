/*
 * Runs a foreground service around one ExoPlayer kept in Constant.simpleExoPlayer; onCreate builds
 * it and a STOP intent releases it. Each command arrives as an intent action in onStartCommand.
 * STOP tears everything down, TOGGLE flips play and pause, NEXT and PREVIOUS step
 * Constant.position through Constant.item_radio, and any other action plays the initialized
 * station. Every action except STOP then refreshes the notification. As a Player.Listener, the
 * service forwards buffering, play-state and ICY title changes to the stored MainActivity, and
 * skips them while none is set.
 */
package com.mitabex.radiotuner.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.mitabex.radiotuner.R;
import com.mitabex.radiotuner.activities.MainActivity;
import com.mitabex.radiotuner.models.ItemRadio;
import com.mitabex.radiotuner.utils.Constant;

/**
 * Plays the selected station's stream in the foreground. Callers create and initialize an instance
 * before they start the service, and Android then makes its own object, so the station and the
 * activity are kept in static fields that every instance shares. onCreate makes the started service
 * the one getInstance returns.
 */
public class RadioPlayerService extends Service implements Player.Listener {

    private static final String ACTION_TOGGLE = "com.mitabex.radiotuner.action.TOGGLE_PLAYPAUSE";
    private static final String ACTION_NEXT = "com.mitabex.radiotuner.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.mitabex.radiotuner.action.PREVIOUS";
    /**
     * SleepTimeReceiver sends this same string as a literal, so the two must stay equal.
     */
    private static final String ACTION_STOP = "com.mitabex.radiotuner.action.STOP";
    private static final String CHANNEL_ID = "radio_player";
    /**
     * The id is fixed, so each startForeground call replaces the earlier notification instead of
     * adding one.
     */
    private static final int NOTIFICATION_ID = 1;

    private static RadioPlayerService service;
    private static ItemRadio radioStation;
    private static MainActivity mainActivity;

    public static RadioPlayerService getInstance() {
        return service;
    }

    /**
     * Android does not run the object made here; onCreate overwrites the static field with the
     * started instance.
     */
    public static RadioPlayerService createInstance() {
        service = new RadioPlayerService();
        return service;
    }

    public static void initNewContext(MainActivity activity) {
        mainActivity = activity;
    }

    /**
     * radioStation is static, so a station set on any instance is the one that play and the
     * notification use. Only a MainActivity context replaces the stored activity. NEXT and
     * PREVIOUS pass the service itself, which leaves the stored activity as it was.
     */
    public void initialize(Context context, ItemRadio item) {
        radioStation = item;
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
    }

    public ItemRadio getPlayingRadioStation() {
        return radioStation;
    }

    public boolean isPlaying() {
        // The null check covers the time before onCreate and the time after STOP has released the
        // player.
        return Constant.simpleExoPlayer != null && Constant.simpleExoPlayer.isPlaying();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        service = this;
        Constant.simpleExoPlayer = new ExoPlayer.Builder(this).build();
        Constant.simpleExoPlayer.addListener(this);
        // On Android O and later the channel must exist before a notification can use CHANNEL_ID;
        // low importance keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // STOP returns before startForeground, so a stopping service posts no new notification.
        if (ACTION_STOP.equals(action)) {
            Constant.simpleExoPlayer.stop();
            Constant.simpleExoPlayer.release();
            Constant.simpleExoPlayer = null;
            service = null;
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_TOGGLE.equals(action)) {
            // Only playWhenReady flips; the current media item stays loaded.
            Constant.simpleExoPlayer.setPlayWhenReady(!Constant.simpleExoPlayer.getPlayWhenReady());
        } else {
            // PLAY plays the initialized station. NEXT and PREVIOUS wrap around the list first; for
            // example, NEXT from the last item plays the first.
            if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
                int size = Constant.item_radio.size();
                // Adding size - 1 instead of subtracting 1 keeps the sum non-negative, so % never
                // gives a negative index. With 5 stations, PREVIOUS from 0 gives (0 + 4) % 5 = 4.
                Constant.position = (Constant.position + (ACTION_NEXT.equals(action) ? 1 : size - 1)) % size;
                initialize(this, Constant.item_radio.get(Constant.position));
            }
            play();
        }
        startForeground();
        return START_NOT_STICKY;
    }

    private void play() {
        // Clears the earlier station's song title before the new stream starts.
        Constant.metadata = null;
        if (mainActivity != null) {
            mainActivity.changeText(radioStation);
        }
        Constant.simpleExoPlayer.setMediaItem(MediaItem.fromUri(radioStation.getRadio_url()));
        Constant.simpleExoPlayer.prepare();
        Constant.simpleExoPlayer.play();
    }

    private void startForeground() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.radio_icon)
                .setContentTitle(radioStation.getRadio_name())
                .setContentText(getString(R.string.app_name))
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, builder.build());
        }
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (mainActivity != null) {
            // Every state other than STATE_BUFFERING, including ready, ended and idle, passes
            // false.
            mainActivity.setBuffer(playbackState == Player.STATE_BUFFERING);
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        if (mainActivity != null) {
            mainActivity.changePlayPause(isPlaying);
        }
    }

    @Override
    public void onMetadata(Metadata metadata) {
        for (int i = 0; i < metadata.length(); i++) {
            // Only ICY entries that carry a title count. When one batch holds several, the
            // activity receives each of them in order.
            if (metadata.get(i) instanceof IcyInfo && ((IcyInfo) metadata.get(i)).title != null && mainActivity != null) {
                mainActivity.changeSongName(((IcyInfo) metadata.get(i)).title);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only, so clients cannot bind to it.
        return null;
    }
}
