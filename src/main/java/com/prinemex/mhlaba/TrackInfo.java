package com.prinemex.mhlaba;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

/**
 * The tags of a track.
 */
public class TrackInfo {

    String album;
    String artist;
    String genre;
    String year;

    /**
     * Reads the tags of the track at location off the main thread. Then, on the activity's main
     * thread, it runs stream for a track on the network, hands callback what was read, or runs
     * failed when the track cannot be read.
     */
    static void readInBackground(final Activity activity, final String location,
            final TrackInfoCallback callback, final Runnable stream, final Runnable failed) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable next = stream;
                if (!isStream(location)) {
                    try {
                        final TrackInfo info = read(activity.getApplicationContext(), location);
                        next = new Runnable() {
                            @Override
                            public void run() {
                                callback.onTrackInfo(info);
                            }
                        };
                    } catch (RuntimeException e) {
                        next = failed;
                    }
                }
                activity.runOnUiThread(next);
            }
        }).start();
    }

    /**
     * A track on the network, a stream, has no tags to read.
     */
    private static boolean isStream(String location) {
        String scheme = Uri.parse(location).getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "rtsp".equals(scheme);
    }

    /**
     * Reads the tags of the track at location, a file path or a uri; null when it holds none.
     * Blocks while it reads, and throws a RuntimeException when the track cannot be read.
     */
    private static TrackInfo read(Context context, String location) {
        Uri uri = Uri.parse(location);
        if (uri.getScheme() == null) {
            uri = Uri.fromFile(new File(location));
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            TrackInfo info = new TrackInfo();
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (info.album == null && info.artist == null && info.genre == null && info.year == null) {
                return null;
            }
            return info;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
