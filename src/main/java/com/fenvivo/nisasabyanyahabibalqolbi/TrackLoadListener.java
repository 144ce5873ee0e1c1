package com.fenvivo.nisasabyanyahabibalqolbi;

final class TrackLoadListener implements CallbackHolder.Callback {
    final Audio268463 owner;
    final AudioItem item;

    TrackLoadListener(Audio268463 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onSuccess(TrackMetadata result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String message, int errCode) {
        // Only codes -3 and -1 keep the stream's URL as lastErrorHtml. Every failure shows the
        // track without stream data.
        if (errCode == -3 || errCode == -1)
            this.owner.lastErrorHtml = message;
        this.owner.showTrackInfo(this.item, TrackMetadata.emptyInfo());
    }
}
