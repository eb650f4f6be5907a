package com.prinemex.mhlaba;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Capacity given to every AudioCacheMap this service creates: at field initialisation, in
     * onCreate and in selectFile.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Name of the cache file whose map is held in cache, or empty before any file is selected. It
     * is sent as AUDIO_CACHE_FILENAME with each download and cancel request. Downloader broadcasts
     * carrying the same name count as belonging to the current map.
     */
    private String currentFile = "";

    /**
     * Static registry from cache file name to its map, shared by all instances of the service and
     * kept after onDestroy. It stays null until the first registerMap call, so findMap must handle
     * a null registry.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Stores a persistent "not found" flag for a cache file name in the private preferences file
     * "AudioCacheService". loadIfNeeded reads the same flag and skips the loader for that file.
     * Null or empty keys are ignored. apply() writes the flag asynchronously.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences preferences =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // For a key "a.cache" the stored key is "notfound_a.cache". loadIfNeeded
                    // builds its lookup key with the same prefix, so the two must stay in step.
                    String noCacheKey = "notfound_" + key;
                    editor.putBoolean(noCacheKey, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers map under key, or removes the entry when map is null. The registry is a
     * ConcurrentHashMap, which rejects null values, so a null map has to go through remove. Empty
     * or null keys leave the registry untouched.
     */
    public static void registerMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            // The registry is created lazily on first registration. Until then findMap returns
            // null for every key.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns the map registered for key. Returns null for a null or empty key, for an unknown
     * key, or when nothing has been registered yet.
     */
    public static AudioCacheMap findMap(String key) {
        if (key != null && key.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(key);
            }
        }
        return null;
    }

    /**
     * URIs this service is waiting on, set by startDownload and by DOWNLOADING broadcasts. A URI
     * in this set holds one foreground slot. The set goes back to null whenever it empties, which
     * is why isPending and every removal check for null first.
     */
    private Set<String> pendingUrls;

    /**
     * Receives FileDownloader broadcasts. An event changes the current map when the download was
     * tagged with currentFile (active) or when the current map already reports the URI as cached.
     * Terminal events (downloaded, cancelled, error) also release a foreground slot when the
     * download is active or pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // active stays false when the broadcast has no cache file name, so such events act
            // only through isCached and isPending.
            boolean active = false;
            String filename =
                    intent.getStringExtra("com.prinemex.mhlaba.extra.AUDIO_CACHE_FILENAME");
            if (filename != null) {
                active = filename.equals(currentFile);
            }
            // This is a plain if rather than part of the else-if chain below. It cannot clash with
            // the chain because each broadcast has exactly one action.
            if ("com.prinemex.mhlaba.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.prinemex.mhlaba.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (active || cache.isCached(uri)) {
                        String path = intent.getStringExtra("com.prinemex.mhlaba.extra.TO_PATH");
                        cache.setState(uri, CacheItem.CacheState.DOWNLOADING);
                        // Marking the URI pending here lets the terminal handlers below release a
                        // foreground slot for it even when it was not started under currentFile.
                        addPending(uri);
                        // broadcast downloading
                        Intent bintent = new Intent();
                        // Re-announced under the AudioCache action, so listeners only need to
                        // follow this service and not FileDownloader.
                        bintent.setAction("com.prinemex.mhlaba.AudioCache.broadcast.DOWNLOADING");
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        bintent.putExtra("com.prinemex.mhlaba.extra.FROM_URI", uri);
                        bintent.putExtra("com.prinemex.mhlaba.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(bintent);
                    }
                }
            }
            // A finished download is recorded in the current map when it matches. A download
            // tagged with another cache file is also forwarded to AudioCacheUpdater further down.
            if ("com.prinemex.mhlaba.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.prinemex.mhlaba.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (active || cache.isCached(uri)) {
                        String path = intent.getStringExtra("com.prinemex.mhlaba.extra.TO_PATH");
                        cache.setComplete(uri, true);
                        cache.setState(uri, CacheItem.CacheState.DOWNLOADED);
                        // The PendingIntent comes from the extras that startDownload attached. A
                        // CanceledException is swallowed so that a target that is gone does not
                        // stop the bookkeeping below.
                        boolean autoplay = intent.getBooleanExtra("com.prinemex.mhlaba.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent =
                                    intent.getParcelableExtra("com.prinemex.mhlaba.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // Worked out before the URI is removed from pendingUrls, because after
                        // removal isPending would always be false. Example: active=false and the
                        // URI is pending gives true and one slot is released; active=false and not
                        // pending gives false and foregroundCount is untouched.
                        boolean stopForeground = active ? true : isPending(uri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // broadcast download
                        broadcastDownloaded(uri, path);
                        // foregroundCount is clamped at zero. When it reaches zero, unsaved
                        // changes are written before stopForeground(true) removes the
                        // notification.
                        if (stopForeground) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the block above did, so a URI that is both cached here
                    // and tagged with another file is handled in both places.
                    if (!active) {
                        String audioCacheFilename = intent.getStringExtra("com.prinemex.mhlaba.extra.AUDIO_CACHE_FILENAME");
                        String path = intent.getStringExtra("com.prinemex.mhlaba.extra.TO_PATH");
                        // the download belongs to another cache file, so record it there
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                                uri != null && !uri.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.prinemex.mhlaba.AudioCacheUpdater.action.SET_DOWNLOADED");
                            updateIntent.setClass(getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            // These are put after putExtras, so they replace any same-named extras
                            // copied from the downloader's intent.
                            updateIntent.putExtra("com.prinemex.mhlaba.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updateIntent.putExtra("com.prinemex.mhlaba.extra.KEY", uri);
                            updateIntent.putExtra("com.prinemex.mhlaba.extra.PATH", path);
                            // Started as a foreground service, so it can run while the app is in
                            // the background on newer Android versions. Its results come back
                            // through AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.prinemex.mhlaba.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only updates the shared notification. It changes no cache state and no
                // foregroundCount.
                String uri = intent.getStringExtra("com.prinemex.mhlaba.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (active || cache.isCached(uri)) {
                        long progress =
                                intent.getLongExtra("com.prinemex.mhlaba.extra.PROGRESS_BYTES", 0);
                        long total =
                                intent.getLongExtra("com.prinemex.mhlaba.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.prinemex.mhlaba.extra.TO_PATH");
                        if (path != null) {
                            // Keeps just the file name for the notification text. Example:
                            // "/data/files/audio/abc.mp3" becomes "abc.mp3". '\\' is tried only
                            // when there is no '/'. A path with neither separator is shown whole.
                            int index = path.lastIndexOf('/');
                            if (index < 0) {
                                index = path.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                path = path.substring(index + 1);
                            }
                        } else {
                            path = "";
                        }
                        // update the progress notification
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        // The builder is shared, so this text stays on the notification until
                        // startDownload resets it to "" or another progress event replaces it.
                        builder.setContentText(path);
                        // Missing byte counts default to 0. Passing indeterminate=false shows a
                        // determinate bar of progress out of total.
                        builder.setProgress((int) total, (int) progress, false);
                        Notification notification = builder.build();
                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(
                                R.id.audio_download_notification,
                                notification);
                    }
                }
            } else if ("com.prinemex.mhlaba.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Only the state is written for a matching URI. Slot release below follows the
                // same active-or-pending rule as in the downloaded branch.
                String uri = intent.getStringExtra("com.prinemex.mhlaba.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (active || cache.isCached(uri)) {
                        cache.setState(uri, CacheItem.CacheState.CANCELLED);
                    }
                    // Cancelled and failed downloads release foreground slots by the same rule
                    // as successful ones, also when they were started under another file.
                    if (active ? true : isPending(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.prinemex.mhlaba.FileDownloader.broadcast.ERROR".equals(action)) {
                // A failed download sets ERROR on a matching URI. Listeners get either the
                // downloader's message or a bare error.
                String uri = intent.getStringExtra("com.prinemex.mhlaba.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (active || cache.isCached(uri)) {
                        cache.setState(uri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.prinemex.mhlaba.extra.ERROR_MESSAGE");
                        // The downloader's message travels in the FILE extra here, unlike
                        // broadcastErrorFor, which puts it in ERROR_MESSAGE and the URI in FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // broadcast error
                            Intent bintent = new Intent();
                            bintent.setAction("com.prinemex.mhlaba.AudioCache.broadcast.ERROR");
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            bintent.putExtra("com.prinemex.mhlaba.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(bintent);
                        } else {
                            broadcastError();
                        }
                    }
                    // active is read first, so for the current file the slot is released even if
                    // the URI was never marked pending.
                    if (active ? true : isPending(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only a result for the save last started here, whose name is
     * in saveFileName, is acted on. Every outcome clears saveFileName so a later save of that name
     * is not skipped, and starts the load waiting in queuedFile, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prinemex.mhlaba.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.prinemex.mhlaba.extra.FILENAME");
                // A result for an older save, whose name has since been replaced in saveFileName,
                // fails this check and is ignored.
                if (filename != null && filename.equals(saveFileName)) {
                    // Set at receive time. Example: lastChangeTime 1000 and a save confirmed at
                    // 1500 make hasChangedSinceSave false until the next change.
                    lastSaveTime = System.currentTimeMillis();
                    // broadcast save
                    Intent bintent = new Intent();
                    bintent.setAction("com.prinemex.mhlaba.AudioCache.broadcast.SAVED");
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra("com.prinemex.mhlaba.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(bintent);
                    // Clearing the name lets startSaving accept the same file name again.
                    saveFileName = "";
                    // The queued load waits until the save has finished before it starts.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.prinemex.mhlaba.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.prinemex.mhlaba.extra.FILENAME");
                if (filename != null && filename.equals(saveFileName)) {
                    // broadcast cancelled
                    broadcastCancelled(filename);
                    saveFileName = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.prinemex.mhlaba.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra("com.prinemex.mhlaba.extra.FILENAME");
                if (filename != null && filename.equals(saveFileName)) {
                    // broadcast error
                    broadcastError();
                    saveFileName = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheLoader results in two modes. A merge-and-delete load, started by
     * loadIfNeeded, folds another file's entries into the current map and removes that file. A
     * plain load, started by loadFile, makes the loaded map current if its file is still the
     * selected one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prinemex.mhlaba.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.prinemex.mhlaba.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // MERGE_AND_DELETE is set only by loadIfNeeded, which does not record
                    // loadFileName, so this branch never checks loadFileName.
                    boolean mergeAndDelete =
                            intent.getBooleanExtra("com.prinemex.mhlaba.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merging the current file into itself is skipped. Nothing happens unless
                        // a map for filename is registered.
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap map = findMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    // Listeners are attached to the adopted map so its state
                                    // changes and deletions reach this service.
                                    map.deleteListener = deleteListener;
                                    map.statusListener = internalListener;
                                    // The current entries are merged into the loaded map, and that
                                    // map becomes the current one. The reverse is not done.
                                    if (map != cache) {
                                        if (cache != null) {
                                            map.mergeFrom(cache);
                                        }
                                    }
                                    cache = map;
                                    // Registered under currentFile, not filename, so later lookups
                                    // for the current file find the merged map. currentFile itself
                                    // does not change.
                                    registerMap(currentFile, cache);
                                }
                                File cacheFile = getFileStreamPath(filename);
                                String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // The merged file is deleted on a background FileDeleter. The
                                    // callback ignores the result.
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // nothing to do once the merged file is gone
                                        }
                                    }).execute(cacheFilePath);
                                }
                                // Flagging the file as not found stops loadIfNeeded from starting
                                // the loader for it again.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // Bumping lastChangeTime makes the next saveIfChanged write the
                                // merged map under currentFile.
                                lastChangeTime = System.currentTimeMillis();
                                // broadcast load
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A plain load is only adopted when its file is still the selected one.
                        if (filename.equals(currentFile)) {
                            // loadFileName is cleared only after this call. If no map is
                            // registered, selectFile calls loadFile for the same name, finds it
                            // already in loadFileName and starts no second load.
                            selectFile(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            // broadcast load
                            broadcastLoaded(filename);
                            loadFileName = "";
                        } else if (filename.equals(loadFileName)) {
                            // A load for a file that is no longer current only frees loadFileName.
                            // Its map is not adopted and nothing is broadcast.
                            loadFileName = "";
                        }
                    }
                }
            } else if ("com.prinemex.mhlaba.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.prinemex.mhlaba.extra.FILENAME");
                // Only the load in flight is reported as cancelled.
                if (filename != null && filename.equals(loadFileName)) {
                    // broadcast cancelled
                    broadcastCancelled(filename);
                    loadFileName = "";
                }
            } else if ("com.prinemex.mhlaba.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename =
                        intent.getStringExtra("com.prinemex.mhlaba.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.prinemex.mhlaba.extra.MERGE_AND_DELETE", false);
                // A missing merge source only gets its not-found flag, with no error broadcast.
                // markNotFound ignores a null name.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadFileName)) {
                        // broadcast error
                        broadcastError();
                        loadFileName = "";
                    }
                }
            } else if ("com.prinemex.mhlaba.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra("com.prinemex.mhlaba.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.prinemex.mhlaba.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are dropped without any broadcast. Plain-load
                // errors are reported only for the load in flight.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadFileName)) {
                        // broadcast error
                        broadcastError();
                        loadFileName = "";
                    }
                }
            }

        }

    }

    /**
     * Handles AudioCacheUpdater results for downloads that FileDownloaderReceiver forwarded
     * because they belonged to another cache file. A foreground slot is released here only when
     * the URI is still pending in this instance.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prinemex.mhlaba.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.prinemex.mhlaba.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path =
                            intent.getStringExtra("com.prinemex.mhlaba.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.prinemex.mhlaba.extra.AUTOPLAY", false);
                    // Autoplay is read from the updater's broadcast. The PendingIntent is sent
                    // only when autoplay is set and the intent is present.
                    if (autoplay) {
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.prinemex.mhlaba.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches. The pending branch also removes
                    // the URI and releases its slot.
                    if (isPending(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // broadcast download
                        broadcastDownloaded(uri, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // broadcast download
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.prinemex.mhlaba.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.prinemex.mhlaba.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // A cancelled update only releases the slot. Nothing is broadcast.
                    if (isPending(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.prinemex.mhlaba.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.prinemex.mhlaba.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // A failed update only releases the slot, with no error broadcast.
                    if (isPending(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Each call takes one slot and re-posts the foreground notification under the shared id. Each
     * slot must be given back by hideForeground or by one of the terminal handlers, or the
     * notification stays up.
     */
    private void showForeground(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Gives back the slot that showForeground took for a download that did not start.
     */
    private void hideForeground() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * The receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Time in milliseconds of the last confirmed save. It starts at 0, so any recorded change
     * counts as unsaved.
     */
    private long lastSaveTime;
    /**
     * Time in milliseconds of the last state change, merge or load. Comparing it with lastSaveTime
     * decides whether saveIfChanged writes.
     */
    private long lastChangeTime;
    /**
     * Name of the save in flight, or empty when none. It is null until onCreate, and the equals
     * checks still work with that.
     */
    private String saveFileName;
    /**
     * Name of the plain load in flight, or empty when none. loadFile uses it to avoid starting the
     * same load twice, and the loader receiver uses it to match results.
     */
    private String loadFileName;
    /**
     * File name whose load waits for the save in flight. It is consumed in AudioCacheSaverReceiver
     * and cleared when loadFile starts that name.
     */
    private String queuedFile = "";
    /**
     * Number of foreground slots held. It is never left below zero, and reaching zero stops the
     * foreground state.
     */
    private int foregroundCount;


    /**
     * Attached to every map this service creates or adopts. It turns map deletions into a DELETED
     * broadcast, or an ERROR broadcast with a localized message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public void onDeleted(String key, String path, boolean success) {
                    if (success) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Map for currentFile, created when the instance is constructed. It is null after onDestroy,
     * which is why each API method below checks for null.
     */
    private AudioCacheMap cache =
            new AudioCacheMap(defaultCapacity(), deleteListener);

    /**
     * Optional outside listener set through setStatusListener. It is called after the
     * STATUS_CHANGE broadcast.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Status listener attached to every map in use. Each change marks the cache as changed,
     * broadcasts the file and the state's enum name, then forwards to statusListener.
     */
    private AudioCacheApi.StatusListener internalListener =
            new AudioCacheApi.StatusListener() {
                @Override
                public void onStatusChanged(String filename, CacheItem.CacheState state) {
                    // This timestamp is what makes saveIfChanged and ONLY_IF_CHANGED saves pick up
                    // item state changes.
                    lastChangeTime = System.currentTimeMillis();
                    Intent intent = new Intent();
                    intent.setAction("com.prinemex.mhlaba.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.prinemex.mhlaba.extra.FILE", filename);
                    intent.putExtra("com.prinemex.mhlaba.extra.STATUS", state.name());
                    broadcastManager.sendBroadcast(intent);
                    if (statusListener != null) {
                        statusListener.onStatusChanged(filename, state);
                    }
                }
            };


    /**
     * Set in onCreate. All events from this service go through it, so they stay inside the app
     * process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Returns "" instead of failing when the map has been dropped by onDestroy.
     */
    public String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * Writes the current map under currentFile only when something changed since the last
     * confirmed save. startSaving ignores an empty name, so nothing is written before a file is
     * selected.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            saveCache(currentFile);
        }
    }

    /**
     * A strict comparison: a change stamped in the same millisecond as the save counts as saved.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused by startDownload and the progress handler. The channel id
     * "audio_cache" must match the channel created in onCreate on Android O and later, or the
     * notification cannot be shown there.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(
                            getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on first use and duplicates are ignored, so a URI holds at most one
     * pending mark.
     */
    private void addPending(String uri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(uri);
    }

    /**
     * Each bind returns a new ServiceBinder typed to AudioCacheApi around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheApi>(this);
    }

    /**
     * Sets up the notification channel, makes sure a usable map with the internal listener exists,
     * and registers the four receivers, each once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Low importance with no badge, lights or
        // vibration keeps download progress quiet, and the notification is hidden on the lock
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            android.app.NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A null map or the shared EMPTY map is replaced by a fresh one, so the rest of the
        // service always works on its own map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCapacity(), deleteListener);
        }
        cache.statusListener = internalListener;
        // The null checks keep a receiver from being registered twice if onCreate runs again on
        // the same object.
        if (downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.prinemex.mhlaba.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.prinemex.mhlaba.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.prinemex.mhlaba.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.prinemex.mhlaba.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.prinemex.mhlaba.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.prinemex.mhlaba.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.prinemex.mhlaba.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.prinemex.mhlaba.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing the name at registration means no old save is matched against this
                // instance.
                saveFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.prinemex.mhlaba.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.prinemex.mhlaba.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.prinemex.mhlaba.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.prinemex.mhlaba.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.prinemex.mhlaba.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.prinemex.mhlaba.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.prinemex.mhlaba.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters the receivers, saves unsaved changes and detaches this instance's listeners from
     * every map. The maps stay in the static registry after the service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Called while cache is still set, because startSaving ignores a null map. The saver
        // receiver is already unregistered at this point, so the result of this last save is not
        // observed here.
        saveIfChanged();
        // Detaching listeners keeps registry maps, which outlive this instance, from calling back
        // into a destroyed service.
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                map.statusListener = null;
                map.deleteListener = null;
            }
        }
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches start requests by action. START and SET_ITEM do nothing beyond starting the
     * service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.prinemex.mhlaba.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.prinemex.mhlaba.AudioCache.action.SAVE_CACHE")) {
            String filename =
                    intent.getStringExtra("com.prinemex.mhlaba.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty,
            // startSaving or loadFile ignore the request.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            boolean onlyIfChanged =
                    intent.getBooleanExtra("com.prinemex.mhlaba.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save is skipped when nothing changed since the last
            // confirmed save. Without it the save always goes ahead.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.prinemex.mhlaba.AudioCache.action.LOAD_CACHE")) {
            String filename =
                    intent.getStringExtra("com.prinemex.mhlaba.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            loadFile(filename);
        } else if (action.equals("com.prinemex.mhlaba.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.prinemex.mhlaba.AudioCache.action.DOWNLOAD")) {
            // The DOWNLOAD extras map one to one onto startDownload. A missing OVERWRITE or
            // AUTOPLAY reads as false.
            String uri = intent.getStringExtra("com.prinemex.mhlaba.extra.FROM_URI");
            boolean overwriteExisting = intent.getBooleanExtra("com.prinemex.mhlaba.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.prinemex.mhlaba.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.prinemex.mhlaba.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwriteExisting, autoplay, autoplayIntent);
        } else if (action.equals("com.prinemex.mhlaba.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.prinemex.mhlaba.extra.FROM_URI");
            deleteCachedFile(uri);
        }
        // START_NOT_STICKY: the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * filename must not be null. Before switching, the outgoing map is registered and saved under
     * its own name, unless its file is still loading, and the new file is selected without merging.
     * When no file was selected yet, the entries gathered so far are merged into the new file's map.
     */
    @Override
    public void setCurrentFile(String filename) {
        // An empty name is ignored. Reselecting the current file does nothing.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile != null && currentFile.length() > 0) {
                    // A file that is still loading is neither registered nor saved when leaving
                    // it, so its disk copy is not overwritten by a map that has not finished
                    // loading.
                    if (!currentFile.equals(loadFileName)) {
                        registerMap(currentFile, cache);
                        saveCache(currentFile);
                    }
                } else {
                    selectFile(filename, true);
                    return;
                }
            }
            // select the file
            selectFile(filename, false);
        }
    }

    /**
     * Makes filename current. A registered map is adopted with this service's listeners and, when
     * merge is true, the outgoing map's entries are merged into it. With no registered map, a
     * fresh map is created and registered, and its file is loaded from disk.
     */
    private void selectFile(String filename, boolean merge) {
        AudioCacheMap map = findMap(filename);
        // The fresh map is registered before loadFile runs, so its file name already resolves to a
        // map while the load is in flight.
        if (map == null) {
            cache = new AudioCacheMap(defaultCapacity(), deleteListener);
            cache.statusListener = internalListener;
            registerMap(filename, cache);
            loadFile(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = internalListener;
            // The map != cache check skips merging a map into itself, which happens when the
            // file's registered map is already current.
            if (merge) {
                if (cache != null) {
                    if (map != cache) {
                        map.mergeFrom(cache);
                    }
                }
            }
            cache = map;
        }
        // currentFile changes in both branches, so later downloads are tagged with the new file at
        // once.
        currentFile = filename;
    }

    /**
     * Asks the loader to merge another cache file into the current map and then delete that file.
     * Files flagged by markNotFound and the current file are skipped. loadFileName is not
     * recorded, so repeated calls each start a loader.
     */
    @Override
    public void loadIfNeeded(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences =
                        getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    String noCacheKey = "notfound_" + filename;
                    notFound = preferences.getBoolean(noCacheKey, false);
                }
            }
            // The flag lasts across app runs because it sits in shared preferences. A flagged file
            // is never merged again through this method.
            if (!notFound) {
                if (!filename.equals(currentFile)) {
                    // Plain startService is used, not the foreground variant used for saves and
                    // updates.
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.prinemex.mhlaba.extra.FILENAME", filename);
                    intent.putExtra("com.prinemex.mhlaba.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Starts a plain load of filename. A null or empty name, or the name of the load already in
     * flight, is ignored.
     */
    void loadFile(String filename) {

        if (filename != null && filename.length() > 0) {
            // check if already loading this one
            if (!filename.equals(loadFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.prinemex.mhlaba.extra.FILENAME", filename);
                // Recorded before the loader starts, so a repeated call for the same name in the
                // meantime is ignored.
                loadFileName = filename;
                startService(intent);
                // A queued name is cleared once its load starts, so the saver receiver will not
                // start it again.
                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Always saves the map that is current at call time, under the given name.
     */
    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Starts AudioCacheSaver for a named map. The intent carries only the name, and the map is
     * registered under that name just before.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        // check if already saving this one
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                // A second save of the same name while one is in flight is dropped, not queued.
                // Saving a different name replaces saveFileName, so the earlier save's result is
                // then ignored by AudioCacheSaverReceiver.
                if (!filename.equals(saveFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerMap(filename, map);
                    intent.putExtra("com.prinemex.mhlaba.extra.FILENAME", filename);
                    saveFileName = filename;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Returns true when the uri is already pending, is already on disk, or a download was started.
     * Returns false for a null cache, an empty uri, or no connection. The foreground notification
     * is raised before these checks, and its slot is given back when no download starts.
     */
    @Override
    public boolean startDownload(String uri, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent) {
        if (!isPending(uri)) {
            // The slot is taken before the checks, so every path below that starts no download
            // must call hideForeground. Example: a null uri takes a slot, fails the guard and
            // gives it back at the end, returning false.
            showForeground(getNotificationBuilder().setContentText("").build());
            if (cache != null && uri != null && uri.length() > 0) {
                boolean startDownload = true;
                // With overwriteExisting false, an entry whose file still exists is reported as
                // already cached instead of downloaded again. An entry whose file is missing falls
                // through to a fresh download.
                if (!overwriteExisting && cache.hasEntry(uri)) {
                    String toPath = cache.getPath(uri);
                    File file = new File(toPath);
                    if (file.exists()) {
                        cache.setState(uri, CacheItem.CacheState.READY);
                        startDownload = false;
                        // notify the listener
                        broadcastAlreadyCached(uri, toPath);
                    }
                }
                if (startDownload) {
                    // With no connection nothing is queued. Control reaches the hideForeground
                    // after this block and the method returns false.
                    if (NetworkUtil.isConnected()) {
                        cache.setState(uri, CacheItem.CacheState.QUEUED);
                        // Makes sure the cache directory exists before the downloader writes to
                        // it. The result of mkdirs is not checked.
                        new File(cache.getDirectory()).mkdirs();
                        // A new target path is assigned and stored on the entry before the
                        // downloader is started, so getPath already returns it while the file
                        // downloads.
                        String toPath = cache.newPath(uri);
                        cache.setPath(uri, toPath);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.prinemex.mhlaba.extra.FROM_URI", uri);
                        intent.putExtra("com.prinemex.mhlaba.extra.TO_PATH", cache.getPath(uri));
                        intent.putExtra("com.prinemex.mhlaba.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.prinemex.mhlaba.extra.AUTOPLAY", autoplay);
                        // The tag lets FileDownloaderReceiver tell, when the download finishes,
                        // whether it still belongs to the current map or must go to
                        // AudioCacheUpdater.
                        intent.putExtra("com.prinemex.mhlaba.extra.AUDIO_CACHE_FILENAME", currentFile);
                        intent.putExtra("com.prinemex.mhlaba.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra("com.prinemex.mhlaba.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        intent.putExtra("com.prinemex.mhlaba.extra.OVERWRITE", false);
                        ArrayList<String> stringArrayList = new ArrayList<>();
                        stringArrayList.add("text/html");
                        intent.putStringArrayListExtra("com.prinemex.mhlaba.extra.UNACCEPTABLE_MIME_TYPES", stringArrayList);
                        startService(intent);
                        // Marked pending only after the downloader is started. A repeat call for
                        // the same URI then returns true at once without taking another slot.
                        addPending(uri);
                        return true;
                    }
                } else {
                    hideForeground();
                    return true;
                }
            }
            // Reached when the guard fails or there is no connection. The slot taken above is
            // given back.
            hideForeground();
        } else {
            return true;
        }
        return false;
    }

    @Override
    public boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Asks FileDownloader to cancel, but only for items in QUEUED or DOWNLOADING state. The state
     * is not changed here; it changes when the CANCELLED broadcast comes back.
     */
    @Override
    public void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState cancellable = cache.getState(uri);
            // Other states, including an unknown URI, make this call do nothing.
            if (cancellable == CacheItem.CacheState.QUEUED ||
                    cancellable == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.prinemex.mhlaba.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.prinemex.mhlaba.extra.FROM_URI", uri);
                intent.putExtra("com.prinemex.mhlaba.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.prinemex.mhlaba.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Removes a cached file and resets its entry to READY and not complete. It returns true
     * whenever the current map has an entry, even when the stored path is empty and nothing is
     * done. It returns false when offline.
     */
    @Override
    public boolean deleteCachedFile(final String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            // The network check applies to deletes too, so offline this returns false without
            // touching the file.
            if (NetworkUtil.isConnected()) {
                if (cache.hasEntry(uri)) {
                    final String path = cache.getPath(uri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        // An existing file is deleted on a background FileDeleter, and the entry
                        // is updated in the callback once the result is known.
                        if (file.exists()) {
                            // The callback may come after onDestroy, which sets cache to null.
                            final AudioCacheMap map = cache;
                            FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        map.setComplete(uri, false);
                                        map.setState(uri, CacheItem.CacheState.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            fileDeleter.execute(path);
                        } else {
                            // The file is already gone, so the entry is reset right away and
                            // nothing is broadcast.
                            cache.setComplete(uri, false);
                            cache.setState(uri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public CacheItem getItem(String uri) {
        // Like isCached, hasEntry, getPath and getFileName below, this returns an empty fallback
        // when cache is null, as it is after onDestroy.
        if (cache != null) {
            return cache.getItem(uri);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        } else {
            return false;
        }
    }

    @Override
    public boolean hasEntry(String uri) {
        if (cache != null) {
            return cache.hasEntry(uri);
        } else {
            return false;
        }
    }

    @Override
    public String getPath(String uri) {
        if (cache != null) {
            return cache.getPath(uri);
        } else {
            return "";
        }
    }

    @Override
    public String getFileName(String uri) {
        if (cache != null) {
            return cache.getFileName(uri);
        } else {
            return "";
        }
    }

    @Override
    public void setItemState(String uri, int cacheSecs, CacheItem.CacheState state) {
        // These setters pass through to the current map and do nothing once cache is null. State
        // changes reach listeners through internalListener.
        if (cache != null) {
            cache.setItemState(uri, cacheSecs, state);
        }
    }

    @Override
    public void setState(String uri, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(uri, state);
        }
    }

    @Override
    public void setSize(String uri, int size) {
        if (cache != null) {
            cache.setSize(uri, size);
        }
    }

    @Override
    public void setComplete(String uri, boolean complete) {
        if (cache != null) {
            cache.setComplete(uri, complete);
        }
    }

    @Override
    public void setStatusListener(AudioCacheApi.StatusListener listener) {
        // Replaces any previous listener. Passing null stops forwarding, but the STATUS_CHANGE
        // broadcasts continue.
        statusListener = listener;
    }

    // ---------------- broadcast methods ----------------------------------

    void broadcastError() {
        // broadcast error
        Intent intent = new Intent();
        // A generic error carries an empty FILE extra and no message. It is used for failed saves
        // and loads, and for download errors without a message.
        intent.setAction("com.prinemex.mhlaba.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinemex.mhlaba.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An error for one URI carries a localized message. It is used when deleting a file fails.
     */
    void broadcastErrorFor(String uri, String message) {
        // broadcast error
        Intent intent = new Intent();
        intent.setAction("com.prinemex.mhlaba.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinemex.mhlaba.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.prinemex.mhlaba.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false for a null URI or while no download is pending, because pendingUrls is null
     * then.
     */
    boolean isPending(String uri) {
        return pendingUrls != null && uri != null && pendingUrls.contains(uri);
    }

    /**
     * Sent by startDownload when the file already exists and no download is started.
     */
    private void broadcastAlreadyCached(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.prinemex.mhlaba.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinemex.mhlaba.extra.FROM_URI", uri);
        intent.putExtra("com.prinemex.mhlaba.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a successful delete, either from the map's delete listener or from
     * deleteCachedFile's callback.
     */
    void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.prinemex.mhlaba.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinemex.mhlaba.extra.FROM_URI", uri);
        intent.putExtra("com.prinemex.mhlaba.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for both merged and plain loads. Listeners can tell them apart only by comparing
     * FILENAME with the current file.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.prinemex.mhlaba.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinemex.mhlaba.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Cancelled saves and cancelled loads share this action. Only FILENAME tells them apart.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.prinemex.mhlaba.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinemex.mhlaba.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for downloads finished under the current file and, after AudioCacheUpdater confirms,
     * for those recorded in another file.
     */
    void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.prinemex.mhlaba.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinemex.mhlaba.extra.FROM_URI", uri);
        intent.putExtra("com.prinemex.mhlaba.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

}
