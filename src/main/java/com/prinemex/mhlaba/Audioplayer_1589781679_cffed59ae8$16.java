package com.prinemex.mhlaba;

/**
 * Listener bound to one AudioItem; every result is handed to the owner together with that item.
 */
final class Audioplayer_1589781679_cffed59ae8$16 implements MediaResolver.PlaylistItemListener   {
    final AudioItem item;
    final Audioplayer_1589781679_cffed59ae8 owner;
    Audioplayer_1589781679_cffed59ae8$16(final Audioplayer_1589781679_cffed59ae8 this$0, final AudioItem item) {
        this.owner = this$0;
        this.item = item;
    }

    @Override
    public final void onError(String errorMsg, int diagnosticCode) {
        // Only codes -3 and -1 store the message on the owner. All other codes are ignored here.
        if (diagnosticCode == -3 || diagnosticCode == -1) {
            owner.errorMessage = errorMsg;
        }
    }

    @Override
    public final void onResult(MediaResult result) {
        Audioplayer_1589781679_cffed59ae8.access$3300(owner, this.item, result);
    }
}
