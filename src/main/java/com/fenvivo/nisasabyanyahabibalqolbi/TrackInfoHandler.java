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
        outer.resetTrackInfo();
        outer.infoTitle = item.title;
        // A null trackInfo is not treated as an error. The dialog is still shown, with empty
        // artist, album and year.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfoViews();
        // showingTrackInfo is set after updateTrackInfoViews and before prepareTrackInfoDialog and
        // showDialog.
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
