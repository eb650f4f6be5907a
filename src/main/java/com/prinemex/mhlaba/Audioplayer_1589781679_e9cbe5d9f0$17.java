package com.prinemex.mhlaba;

final class Audioplayer_1589781679_e9cbe5d9f0$17 implements TrackInfoCallback {
	final AudioItem item;
	final Audioplayer_1589781679_e9cbe5d9f0 owner;

	Audioplayer_1589781679_e9cbe5d9f0$17(Audioplayer_1589781679_e9cbe5d9f0 owner, AudioItem track) {
		this.owner = owner;
		this.item = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields for dialog 2 are filled and it is shown.
		owner.removeDialog(3);
		Audioplayer_1589781679_e9cbe5d9f0.access$5300(owner);
		owner.dialogTitle = item.title;
		// A null trackInfo gives empty artist, album and year, so values from an earlier track are
		// never shown.
		if (trackInfo != null) {
			owner.dialogArtist = trackInfo.artist;
			owner.dialogAlbum = trackInfo.album;
			owner.dialogYear = trackInfo.year;
		} else {
			owner.dialogArtist = "";
			owner.dialogAlbum = "";
			owner.dialogYear = "";
		}
		// Comment and path are set whether or not trackInfo is present.
		owner.dialogComment = "";
		owner.dialogPath = item.location;
		Audioplayer_1589781679_e9cbe5d9f0.access$5100(owner);

		owner.showingTrackInfo = true;
		Audioplayer_1589781679_e9cbe5d9f0.access$5500(owner);
		owner.showDialog(2);
	}
}
