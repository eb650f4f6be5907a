package com.prinemex.mhlaba;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a file name to that cache file, and
 * reports by broadcast. It is started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the cache's workers show while they run in the foreground, on the
     * channel that AudioCacheService makes.
     */
    static Notification newNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    /**
     * startForeground is called for each start, as Android requires of startForegroundService.
     * The notification id is the saver's own, so that its end leaves the others' notifications.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(2, newNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.prinemex.mhlaba.extra.FILENAME");
        String action = "com.prinemex.mhlaba.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap map = AudioCacheService.findMap(filename);
        if (map != null) {
            try {
                map.write(this, filename);
                action = "com.prinemex.mhlaba.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent bintent = new Intent(action);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra("com.prinemex.mhlaba.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bintent);
    }
}
