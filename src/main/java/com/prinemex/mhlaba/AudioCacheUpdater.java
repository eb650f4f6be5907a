package com.prinemex.mhlaba;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one in that file's
 * map, saves the file, and reports by broadcast. It is started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * As in AudioCacheSaver, with a notification id of its own.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(3, AudioCacheSaver.newNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The map registered under AUDIO_CACHE_FILENAME is used, else the one read from that file.
     * The broadcast carries on the extras it was given: KEY, PATH and AUTOPLAY among them.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.prinemex.mhlaba.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.prinemex.mhlaba.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.prinemex.mhlaba.extra.KEY");
            String action = "com.prinemex.mhlaba.AudioCacheUpdater.broadcast.SAVED";
            try {
                AudioCacheMap map = AudioCacheService.findMap(filename);
                if (map == null) {
                    map = AudioCacheMap.read(this, filename);
                }
                map.setPath(key, intent.getStringExtra("com.prinemex.mhlaba.extra.PATH"));
                map.setComplete(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                map.write(this, filename);
            } catch (IOException e) {
                e.printStackTrace();
                action = "com.prinemex.mhlaba.AudioCacheUpdater.broadcast.ERROR";
            }
            Intent bintent = new Intent(action);
            bintent.addCategory(Intent.CATEGORY_DEFAULT);
            bintent.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(bintent);
        }
    }
}
