package com.prinemex.mhlaba;

/**
 * Fills the owner's track-edit fields from the info returned for item, then shows dialog 2.
 */
final class Audioplayer_1589781679_cffed59ae8$17 implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1589781679_cffed59ae8 owner;
    Audioplayer_1589781679_cffed59ae8$17(final Audioplayer_1589781679_cffed59ae8 this$0, final AudioItem item) {
        this.owner = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo track) {
        owner.removeDialog(3);
        Audioplayer_1589781679_cffed59ae8.access$5300(owner);
        owner.trackTitle = this.item.title;
        // Null info leaves album, artist and genre as empty strings, not null. The comment always
        // starts empty.
        if (track != null) {
            owner.trackAlbum = track.album;
            owner.trackArtist = track.artist;
            owner.trackGenre = track.genre;
        }
        else {
            owner.trackAlbum = "";
            owner.trackArtist = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackLocation = this.item.location;
        Audioplayer_1589781679_cffed59ae8.access$5100(owner);
        // Set before showDialog so the dialog setup sees edit mode.
        owner.editingTrackInfo = true;
        Audioplayer_1589781679_cffed59ae8.access$5500(owner);
        owner.showDialog(2);
    }

}
