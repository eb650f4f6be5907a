package com.prinemex.mhlaba;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Resolves a track's location to media that a MediaPlayer can play: a file path or file uri that
 * names a readable file, or a uri of a scheme that MediaPlayer opens itself.
 */
public class MediaResolver {

    /** The location was resolved; the listeners ignore this state. */
    static final int STATE_RESOLVED = 0;
    /** The location cannot be played. */
    static final int ERROR_NOT_PLAYABLE = -1;
    /** The location is not there. */
    static final int ERROR_NOT_FOUND = -3;

    private static final List<String> PLAYABLE_SCHEMES =
            Arrays.asList("http", "https", "rtsp", "content", "android.resource");

    /**
     * Told how a resolution went. A failure comes through onError and onStateChanged with its
     * code, and then onResult with no uri.
     */
    public interface PlaylistItemListener {

        void onResult(MediaResult result);

        /**
         * Ignored unless overridden.
         */
        default void onError(String message, int code) {
        }

        /**
         * Ignored unless overridden.
         */
        default void onStateChanged(String location, int state) {
        }
    }

    private final Context context;

    MediaResolver(Context context) {
        this.context = context;
    }

    /**
     * Reports the result to listener before it returns.
     */
    void resolve(String location, PlaylistItemListener listener) {
        Uri uri = Uri.parse(location);
        String scheme = uri.getScheme();
        int code = ERROR_NOT_PLAYABLE;
        if (scheme == null || "file".equals(scheme)) {
            File file = new File(scheme == null ? location : uri.getPath());
            if (!file.exists()) {
                code = ERROR_NOT_FOUND;
                uri = null;
            } else if (!file.isFile() || !file.canRead()) {
                uri = null;
            } else {
                uri = Uri.fromFile(file);
            }
        } else if (!PLAYABLE_SCHEMES.contains(scheme)) {
            uri = null;
        }
        if (uri == null) {
            int message = code == ERROR_NOT_FOUND ? R.string.media_not_found : R.string.media_not_playable;
            listener.onError(context.getString(message, location), code);
            listener.onStateChanged(location, code);
        } else {
            listener.onStateChanged(location, STATE_RESOLVED);
        }
        listener.onResult(new MediaResult(location, uri));
    }
}
