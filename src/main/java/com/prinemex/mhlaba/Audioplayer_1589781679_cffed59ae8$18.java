package com.prinemex.mhlaba;

/**
 * Opens the track editor for item with only title and location filled. Album, artist, genre and
 * comment start empty.
 */
final class Audioplayer_1589781679_cffed59ae8$18 implements Runnable {
    final AudioItem item;
    final Audioplayer_1589781679_cffed59ae8 owner;
    Audioplayer_1589781679_cffed59ae8$18(final Audioplayer_1589781679_cffed59ae8 this$0, final AudioItem item) {
        this.owner = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1589781679_cffed59ae8.access$5300(owner);
        Audioplayer_1589781679_cffed59ae8.access$5500(owner);
        owner.trackTitle = this.item.title;
        owner.trackAlbum = "";
        owner.trackArtist = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackLocation = this.item.location;
        Audioplayer_1589781679_cffed59ae8.access$5100(owner);
        // Edit mode must be set before showDialog, as in the path that has track info.
        owner.editingTrackInfo = true;
        owner.showDialog(2);
    }

}
