package com.prinemex.mhlaba;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audioplayer_1589781679_cffed59ae8$19 implements Runnable {
    final Audioplayer_1589781679_cffed59ae8 owner;
    Audioplayer_1589781679_cffed59ae8$19(final Audioplayer_1589781679_cffed59ae8 this$0) {
        this.owner = this$0;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Toast.makeText needs a thread with a Looper, so this Runnable must run on one, such as
        // the main thread.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
