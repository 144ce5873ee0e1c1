package com.fenvivo.nisasabyanyahabibalqolbi;

final class TrackLoadListener implements AudioLoader.AudioCallback {
    final Audio268463 owner;
    final AudioItem item;

    TrackLoadListener(Audio268463 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackResult(TrackResult result) {
        Audio268463.showTrackInfo(this.owner, this.item, result);
    }

    @Override
    public final void onError(String message, int errCode) {
        // Only codes -3 and -1 keep the message as lastErrorHtml. Every other error code is
        // dropped.
        if (errCode == -3 || errCode == -1)
            this.owner.lastErrorHtml = message;
    }
}
