package com.prinemex.mhlaba;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time, and reports by broadcasts
 * that carry on the extras of the download intent.
 */
public class FileDownloader extends IntentService {

    /**
     * The uris that CANCEL named and that onHandleIntent has not yet passed.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    private volatile String downloadingUri;

    private volatile HttpURLConnection connection;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is handled here, when it arrives, because onHandleIntent takes intents one at a
     * time. A running download of the uri is stopped at once by disconnecting it; a queued one
     * is skipped when its turn comes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.prinemex.mhlaba.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.prinemex.mhlaba.extra.FROM_URI");
            cancelled.add(uri);
            HttpURLConnection running = connection;
            if (running != null && uri.equals(downloadingUri)) {
                running.disconnect();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra("com.prinemex.mhlaba.extra.FROM_URI");
        if ("com.prinemex.mhlaba.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Downloads queued before this cancel have been passed: later ones go ahead.
            cancelled.remove(uri);
        } else if (cancelled.contains(uri)) {
            broadcast("com.prinemex.mhlaba.FileDownloader.broadcast.CANCELLED", intent);
        } else {
            download(uri, intent);
        }
    }

    /**
     * A status outside 2xx, a response type listed in UNACCEPTABLE_MIME_TYPES, an existing file
     * without OVERWRITE and a failed transfer are errors. The partial file of a failed or
     * cancelled download is removed.
     */
    private void download(String uri, Intent intent) {
        File file = new File(intent.getStringExtra("com.prinemex.mhlaba.extra.TO_PATH"));
        if (file.exists() && !intent.getBooleanExtra("com.prinemex.mhlaba.extra.OVERWRITE", false)) {
            broadcastError(intent, file + " exists");
            return;
        }
        HttpURLConnection http = null;
        boolean writing = false;
        try {
            http = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.prinemex.mhlaba.extra.ACCEPT_HEADER");
            if (accept != null) {
                http.setRequestProperty("Accept", accept);
            }
            int code = http.getResponseCode();
            if (code < 200 || code > 299) {
                broadcastError(intent, "HTTP " + code + " " + http.getResponseMessage());
                return;
            }
            String type = http.getContentType();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra("com.prinemex.mhlaba.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(intent, "Unacceptable type " + type);
                return;
            }
            broadcast("com.prinemex.mhlaba.FileDownloader.broadcast.DOWNLOADING", intent);
            long total = http.getContentLength();
            long done = 0;
            long nextProgress = 0;
            writing = true;
            try (InputStream in = http.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                // Only now may a cancel disconnect it: a connection cut while it connects fails
                // otherwise than with an IOException.
                downloadingUri = uri;
                connection = http;
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0 && !cancelled.contains(uri); ) {
                    out.write(buffer, 0, count);
                    done += count;
                    // At most two progress reports a second.
                    if (SystemClock.uptimeMillis() >= nextProgress) {
                        nextProgress = SystemClock.uptimeMillis() + 500;
                        Intent progress = newBroadcast("com.prinemex.mhlaba.FileDownloader.broadcast.PROGRESS", intent);
                        progress.putExtra("com.prinemex.mhlaba.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.prinemex.mhlaba.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            if (cancelled.contains(uri)) {
                file.delete();
                broadcast("com.prinemex.mhlaba.FileDownloader.broadcast.CANCELLED", intent);
            } else {
                broadcast("com.prinemex.mhlaba.FileDownloader.broadcast.DOWNLOADED", intent);
            }
        } catch (IOException e) {
            if (writing) {
                file.delete();
            }
            if (cancelled.contains(uri)) {
                broadcast("com.prinemex.mhlaba.FileDownloader.broadcast.CANCELLED", intent);
            } else {
                broadcastError(intent, e.toString());
            }
        } finally {
            connection = null;
            if (http != null) {
                http.disconnect();
            }
        }
    }

    private Intent newBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(action, request));
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = newBroadcast("com.prinemex.mhlaba.FileDownloader.broadcast.ERROR", request);
        intent.putExtra("com.prinemex.mhlaba.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
