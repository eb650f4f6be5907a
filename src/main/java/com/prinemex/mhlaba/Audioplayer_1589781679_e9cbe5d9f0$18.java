package com.prinemex.mhlaba;

final class Audioplayer_1589781679_e9cbe5d9f0$18 implements Runnable {
	final AudioItem item;
	final Audioplayer_1589781679_e9cbe5d9f0 owner;

	Audioplayer_1589781679_e9cbe5d9f0$18(Audioplayer_1589781679_e9cbe5d9f0 owner, AudioItem track) {
		this.owner = owner;
		this.item = track;
	}

	@Override
	public final void run() {
		// Fills the same fields as the track-info callback, but always blank. Here access$5500
		// runs before the fields are set, not after showingTrackInfo.
		owner.removeDialog(3);
		Audioplayer_1589781679_e9cbe5d9f0.access$5300(owner);
		Audioplayer_1589781679_e9cbe5d9f0.access$5500(owner);
		owner.dialogTitle = item.title;
		owner.dialogArtist = "";
		owner.dialogAlbum = "";
		owner.dialogYear = "";
		owner.dialogComment = "";
		owner.dialogPath = item.location;
		Audioplayer_1589781679_e9cbe5d9f0.access$5100(owner);

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
