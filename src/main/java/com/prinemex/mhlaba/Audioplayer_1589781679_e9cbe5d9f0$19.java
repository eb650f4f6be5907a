package com.prinemex.mhlaba;

import android.widget.Toast;

final class Audioplayer_1589781679_e9cbe5d9f0$19 implements Runnable {
	final Audioplayer_1589781679_e9cbe5d9f0 owner;

	Audioplayer_1589781679_e9cbe5d9f0$19(Audioplayer_1589781679_e9cbe5d9f0 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and shows a long toast in place of dialog 2; the dialog fields are left
		// unchanged.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
