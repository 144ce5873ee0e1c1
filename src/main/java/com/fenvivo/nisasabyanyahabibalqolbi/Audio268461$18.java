/*
 * Runnable that opens the track-info dialog for one item with only its title and description,
 * leaving artist, album, year and shoutcast empty.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

final class Audio268461$18
implements Runnable {
    final Audio268461 activity;
    final AudioItem item;

    Audio268461$18(Audio268461 audio268461, AudioItem audioItem) {
        this.activity = audio268461;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // Here the dialog is prepared before the fields are set.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The views are updated after every field is assigned, so they show these values.
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
