package com.prinemex.mhlaba;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, by uri. Past its capacity the entry used least recently
 * is dropped and its file deleted. The service thread and the workers that save and update the
 * map both use it, so its methods are synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheApi.StatusListener statusListener;

    DeleteListener deleteListener;

    private final int capacity;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasEntry(String uri) {
        return items.containsKey(uri);
    }

    /**
     * True for an entry whose download is complete.
     */
    public synchronized boolean isCached(String uri) {
        return getItem(uri).complete;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    public synchronized String getFileName(String uri) {
        return new File(getPath(uri)).getName();
    }

    public synchronized void setState(String uri, CacheItem.CacheState state) {
        changeState(uri, use(uri), state);
    }

    public synchronized void setItemState(String uri, int cacheSecs, CacheItem.CacheState state) {
        CacheItem item = use(uri);
        item.cacheSecs = cacheSecs;
        changeState(uri, item, state);
    }

    public synchronized void setSize(String uri, int size) {
        use(uri).size = size;
    }

    public synchronized void setComplete(String uri, boolean complete) {
        use(uri).complete = complete;
    }

    public synchronized void setPath(String uri, String path) {
        use(uri).path = path;
    }

    /**
     * The folder that downloads go to: the app's music folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.prinemex.mhlaba/files/" + Environment.DIRECTORY_MUSIC).getPath();
    }

    /**
     * A path in getDirectory() that keeps the uri's file name, with a number put in front when a
     * file or another entry already has that path.
     */
    public synchronized String newPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null) {
            name = "audio";
        }
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || isUsed(file.getPath()); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    /**
     * Adds the entries that only other has; of an entry in both, the one used last wins.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem item = items.get(entry.getKey());
            if (item == null || item.lastUsed < entry.getValue().lastUsed) {
                items.put(entry.getKey(), entry.getValue());
                if (item == null || item.state != entry.getValue().state) {
                    notifyState(entry.getKey(), entry.getValue().state);
                }
            }
        }
        trim();
    }

    /**
     * Reads the cache file filename from the app's private files. Content that is not a cache
     * file is an IOException; a missing file a FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        StringBuilder text = new StringBuilder();
        try (Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8")) {
            char[] buffer = new char[8192];
            for (int count; (count = reader.read(buffer)) > 0; ) {
                text.append(buffer, 0, count);
            }
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        try {
            JSONObject json = new JSONObject(text.toString());
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.path = entry.getString("path");
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.size = entry.getInt("size");
                item.complete = entry.getBoolean("complete");
                item.cacheSecs = entry.getInt("cacheSecs");
                item.lastUsed = entry.getLong("lastUsed");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Writes the map to the cache file filename in the app's private files, as one JSON object
     * of the entries by uri.
     */
    void write(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();
        synchronized (this) {
            try {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject()
                            .put("path", item.path)
                            .put("state", item.state.name())
                            .put("size", item.size)
                            .put("complete", item.complete)
                            .put("cacheSecs", item.cacheSecs)
                            .put("lastUsed", item.lastUsed));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    /**
     * The entry of uri, made when there is none, marked as used now.
     */
    private CacheItem use(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        item.lastUsed = System.currentTimeMillis();
        trim();
        return item;
    }

    private void changeState(String uri, CacheItem item, CacheItem.CacheState state) {
        if (item.state != state) {
            item.state = state;
            notifyState(uri, state);
        }
    }

    private void notifyState(String uri, CacheItem.CacheState state) {
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, state);
        }
    }

    private boolean isUsed(String path) {
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the entries used least recently until the map is within its capacity; the first one
     * added goes first of those used at the same time. The file of each is deleted, which
     * deleteListener hears of.
     */
    private void trim() {
        while (items.size() > capacity) {
            Map.Entry<String, CacheItem> oldest = null;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (oldest == null || entry.getValue().lastUsed < oldest.getValue().lastUsed) {
                    oldest = entry;
                }
            }
            items.remove(oldest.getKey());
            final String key = oldest.getKey();
            final String path = oldest.getValue().path;
            if (new File(path).exists()) {
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (deleteListener != null) {
                            deleteListener.onDeleted(key, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }
}
