package com.fenvivo.nisasabyanyahabibalqolbi;

/**
 * Fills the track fields from the fetched track info (or with empty
 * text when there is none) and shows the info dialog.
 */
final class TrackInfoHandler implements TrackInfoListener {

    private final Audio320334 outer;
    private final AudioItem item;

    TrackInfoHandler(Audio320334 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio320334.resetDisplay(outer);
        outer.trackTitle = item.title;
        // A null trackInfo is not treated as an error. The dialog is still shown, with empty
        // artist, album and year.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackComment = "";
        outer.trackLocation = item.location;
        Audio320334.applyTrackInfo(outer);
        // trackInfoReady is set after applyTrackInfo and before prepareNewTrack and showDialog.
        outer.trackInfoReady = true;
        Audio320334.prepareNewTrack(outer);
        outer.showDialog(2);
    }
}
