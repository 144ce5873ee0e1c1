/*
 * Listener that fills the activity's track-info fields for one item, then refreshes the views and
 * opens dialog 2 after removing dialog 3; the fields are set before prepareTrackInfoDialog and
 * showDialog run.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

final class Audio268461$17
implements TrackInfoListener {
    final Audio268461 activity;
    final AudioItem item;

    Audio268461$17(Audio268461 audio268461, AudioItem audioItem) {
        this.activity = audio268461;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog: artist, album and year become empty strings, while
        // title and description always come from the item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
