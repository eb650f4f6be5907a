package com.prinemex.mhlaba;

/**
 * Bound to one AudioItem, which is handed to the owner with every result.
 */
final class Audioplayer_1589781679_e9cbe5d9f0$16 implements MediaResolver.PlaylistItemListener {
	final AudioItem item;
	final Audioplayer_1589781679_e9cbe5d9f0 owner;
	Audioplayer_1589781679_e9cbe5d9f0$16(Audioplayer_1589781679_e9cbe5d9f0 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(MediaResult result) {
		Audioplayer_1589781679_e9cbe5d9f0.access$3300(owner, item, result);
	}

	@Override
	public final void onStateChanged(String uniqueId, int state) {
		// Only states -3 and -1 record uniqueId in owner.failedUtteranceId; every other state is
		// ignored.
		if (state == -3 || state == -1) {
			owner.failedUtteranceId = uniqueId;
		}
	}
}
