package com.prinemex.mhlaba;

import android.net.Uri;

/**
 * What MediaResolver found for a location: the uri that a MediaPlayer can play, or null when it
 * cannot be played.
 */
public class MediaResult {

    final String location;
    final Uri uri;

    MediaResult(String location, Uri uri) {
        this.location = location;
        this.uri = uri;
    }
}
