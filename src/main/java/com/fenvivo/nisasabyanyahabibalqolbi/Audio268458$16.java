/*
 * Handles one item's metadata request. On success it passes the item and metadata to
 * showTrackInfo; on error, only codes -3 and -1 keep the error text in lastBadHtml, and other
 * codes are dropped.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

final class Audio268458$16 implements CallbackHolder.Callback {
    final Audio268458 audio;
    final AudioItem item;

    Audio268458$16(Audio268458 activity, AudioItem audioitem) {
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void onSuccess(TrackMetadata trackmetadata) {
        audio.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String error, int code) {
        if (code == -3 || code == -1)
            audio.lastBadHtml = error;
    }
}
