/*
 * Removes dialog 3 and shows dialog 2 with only the item's title and description, leaving artist,
 * album, year and shoutcast blank. Unlike the listener version, it calls prepareTrackInfoDialog
 * before filling the fields.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

final class Audio268458$18 implements Runnable {
    final Audio268458 audio;
    final AudioItem item;

    Audio268458$18(Audio268458 activity, AudioItem audioitem) {
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
