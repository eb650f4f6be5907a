/*
 * Handles each queued intent in turn on the IntentService worker thread: the cache file named by
 * the FILENAME extra is read and, only on success, its map is registered with AudioCacheService.
 * One broadcast follows every intent, LOADED, FILE_NOT_FOUND or ERROR, carrying the file name and
 * the caller's MERGE_AND_DELETE flag.
 */
package com.prinemex.mhlaba;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a map, registers the map with AudioCacheService under the file's name,
 * and reports by broadcast.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.prinemex.mhlaba.extra.FILENAME");
        String action = "com.prinemex.mhlaba.AudioCacheLoader.broadcast.LOADED";
        try {
            AudioCacheService.registerMap(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            action = "com.prinemex.mhlaba.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.prinemex.mhlaba.AudioCacheLoader.broadcast.ERROR";
        }
        Intent bintent = new Intent(action);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra("com.prinemex.mhlaba.extra.FILENAME", filename);
        // Only passed through, false when absent; the receiver decides what to do with it.
        bintent.putExtra("com.prinemex.mhlaba.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.prinemex.mhlaba.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(bintent);
    }
}
