package com.prinemex.mhlaba;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays a track with a MediaPlayer, in the foreground with a now-playing notification that shows
 * the title of the playlist it plays from and of the track. Started with ACTION_PLAY, the track's
 * uri as data and its title in EXTRA_TITLE; a new track replaces the one playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    static final String ACTION_PLAY = "com.prinemex.mhlaba.AudioService.action.PLAY";
    static final String EXTRA_TITLE = "com.prinemex.mhlaba.extra.TITLE";

    /**
     * Set by the playlist services on their worker threads, hence volatile.
     */
    private static volatile Playlist playlist;

    private MediaPlayer player;
    private int lastStartId;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static Intent newPlayIntent(Context context, String title, Uri uri) {
        Intent intent = new Intent(ACTION_PLAY, uri, context, AudioService.class);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("now_playing",
                    getString(R.string.now_playing_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getData(), intent.getStringExtra(EXTRA_TITLE));
        }
        return START_NOT_STICKY;
    }

    /**
     * Goes to the foreground at once, as Android requires of a service started that way, and
     * starts the track once the player has prepared it.
     */
    private void play(Uri uri, String title) {
        Playlist current = playlist;
        Notification notification = new NotificationCompat.Builder(this, "now_playing")
                .setContentTitle(current != null ? current.title : getString(R.string.app_name))
                .setContentText(title)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOngoing(true)
                .build();
        startForeground(R.id.now_playing_notification, notification);
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        try {
            player.setDataSource(this, uri);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            stop();
        }
    }

    /**
     * Leaves the foreground and stops, unless a later start has come in.
     */
    private void stop() {
        stopForeground(true);
        stopSelf(lastStartId);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        return true;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
