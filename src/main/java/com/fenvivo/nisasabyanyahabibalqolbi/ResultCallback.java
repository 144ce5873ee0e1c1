package com.fenvivo.nisasabyanyahabibalqolbi;

/**
 * Forwards metadata results to the activity and remembers the URI
 * of a request that failed with error type -3 or -1.
 */
final class ResultCallback implements CallbackHolder.Callback {

    private final Audio320334 outer;
    private final AudioItem item;

    ResultCallback(Audio320334 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onSuccess(TrackMetadata result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String uri, int errorType) {
        // Only error types -3 and -1 record the URI. Other error types leave lastBadHtml
        // unchanged. Every failure shows the track without stream data.
        if (errorType == -3 || errorType == -1) {
            outer.lastBadHtml = uri;
        }
        outer.showTrackInfo(item, TrackMetadata.emptyInfo());
    }
}
