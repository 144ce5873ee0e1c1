/*
 * Fills the owner's track-info fields when info arrives and shows dialog 2. Title and description
 * come from the item; artist, album and year come from trackInfo, or are empty strings when it is
 * null; shoutcast is always cleared.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio268463 owner;
    final AudioItem item;

    TrackInfoCallback(Audio268463 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Every field is set before updateTrackInfoViews reads them and dialog 2 is shown.
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        // Here the dialog is prepared after the views are updated, whereas ShowTrackInfoTask
        // prepares it before filling the fields.
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
