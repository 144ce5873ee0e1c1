/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the captured item's title and
 * description, clearing artist, album, year and shoutcast; unlike Audio326382$17, it calls
 * prepareTrackInfoDialog before filling the fields.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

final class Audio326382$18 implements Runnable {

    final Audio326382 activity;
    final AudioItem val$item;

    Audio326382$18(Audio326382 audio, AudioItem audioitem) {
        activity = audio;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = val$item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
