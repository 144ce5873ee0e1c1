/*
 * Callback for a metadata request about one AudioItem: success passes the result to the activity's
 * showTrackInfo, and an error with code -3 or -1 stores its string in lastBadHtml.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

final class Audio268462$16 implements CallbackHolder.Callback {

    final Audio268462 this$0;
    final AudioItem val$currentItem;

    @Override
    public final void onSuccess(TrackMetadata result) {
        this$0.showTrackInfo(val$currentItem, result);
    }

    @Override
    public final void onError(String s, int adderror) {
        if (adderror == -3 || adderror == -1)
            this$0.lastBadHtml = s;
    }

    Audio268462$16(Audio268462 activity, AudioItem audioitem) {

        this.this$0 = activity;
        this.val$currentItem = audioitem;

    }

}
