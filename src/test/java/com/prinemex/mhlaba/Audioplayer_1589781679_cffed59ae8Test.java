/*
 * Runs the shared player-screen checks on the cffed59ae8 screen, with its manager's current
 * playlist, the track_genre field of the info dialog and the media_not_found message.
 */
package com.prinemex.mhlaba;

/**
 * The cffed59ae8 screen; a missing file is told with the resolver's message.
 */
public class Audioplayer_1589781679_cffed59ae8Test extends PlayerScreenTest {

    public Audioplayer_1589781679_cffed59ae8Test() {
        super(Audioplayer_1589781679_cffed59ae8.class, Audioplayer_1589781679_cffed59ae8.PLAYLIST_FILE,
                Audioplayer_1589781679_cffed59ae8_PlaylistManager.getActionPrefix(),
                Audioplayer_1589781679_cffed59ae8_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1589781679_cffed59ae8_PlaylistManager::setCurrentPlaylist,
                R.id.track_genre, R.string.media_not_found);
    }
}
