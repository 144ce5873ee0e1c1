package com.fenvivo.nisasabyanyahabibalqolbi;

/**
 * Forwards MetadataFetchTask results to the activity for the given item.
 */
final class Audio268461$16
implements CallbackHolder.Callback {
    final Audio268461 activity;
    final AudioItem item;

    Audio268461$16(Audio268461 audio268461, AudioItem audioItem) {
        this.activity = audio268461;
        this.item = audioItem;
    }

    @Override
    public final void onSuccess(TrackMetadata trackResult) {
        this.activity.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onError(String string, int n) {
        // Case -3 falls through to -1, so both codes store the URL in lastBadHtml. Every failure
        // shows the track without stream data.
        switch (n) {
            case -3: {
            }
            case -1: {
                this.activity.lastBadHtml = string;
            }
        }
        this.activity.showTrackInfo(this.item, TrackMetadata.emptyInfo());
    }

}
