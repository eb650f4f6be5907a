package com.prinemex.mhlaba;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService. Each uri has at most one entry in the cache
 * map of the current file.
 */
public interface AudioCacheApi {

    /**
     * Told of each change of an entry's state.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }

    void setStatusListener(StatusListener listener);

    void setCurrentFile(String filename);

    void loadIfNeeded(String filename);

    boolean startDownload(String uri, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String uri);

    void cancelDownload(String uri);

    boolean deleteCachedFile(String uri);

    CacheItem getItem(String uri);

    boolean isCached(String uri);

    boolean hasEntry(String uri);

    String getPath(String uri);

    String getFileName(String uri);

    void setItemState(String uri, int cacheSecs, CacheItem.CacheState state);

    void setState(String uri, CacheItem.CacheState state);

    void setSize(String uri, int size);

    void setComplete(String uri, boolean complete);
}
