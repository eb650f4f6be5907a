package com.prinemex.mhlaba;

/**
 * Receives the track info read from a track's tags, or null when it holds none.
 */
public interface TrackInfoCallback {

    void onTrackInfo(TrackInfo info);
}
