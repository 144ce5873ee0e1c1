/*
 * Callback for one captured item: on success it asks the activity to show that item's track info,
 * and for error codes -3 or -1 it stores the returned string in the activity's lastBadHtml; other
 * errors are ignored.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

final class Audio326382$16 implements CallbackHolder.Callback {

    final Audio326382 activity;
    final AudioItem val$item;

    Audio326382$16(Audio326382 audio, AudioItem audioitem) {
        activity = audio;
        val$item = audioitem;
    }

    @Override
    public final void onSuccess(TrackMetadata result) {
        activity.showTrackInfo(val$item, result);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            activity.lastBadHtml = s;
        }
    }
}
