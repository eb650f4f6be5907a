/*
 * Runs the shared player-screen checks on the e9cbe5d9f0 screen, with its manager's current
 * playlist, the track_year field of the info dialog and the media_not_playable message.
 */
package com.prinemex.mhlaba;

/**
 * The e9cbe5d9f0 screen; a missing file is told with its location.
 */
public class Audioplayer_1589781679_e9cbe5d9f0Test extends PlayerScreenTest {

    public Audioplayer_1589781679_e9cbe5d9f0Test() {
        super(Audioplayer_1589781679_e9cbe5d9f0.class, Audioplayer_1589781679_e9cbe5d9f0.PLAYLIST_FILE,
                Audioplayer_1589781679_e9cbe5d9f0_PlaylistManager.getActionPrefix(),
                Audioplayer_1589781679_e9cbe5d9f0_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1589781679_e9cbe5d9f0_PlaylistManager::setCurrentPlaylist,
                R.id.track_year, R.string.media_not_playable);
    }
}
