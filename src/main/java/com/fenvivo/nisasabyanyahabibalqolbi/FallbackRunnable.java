package com.fenvivo.nisasabyanyahabibalqolbi;

/**
 * Shows the info dialog with only the item's own title and location,
 * leaving the other text fields empty.
 */
final class FallbackRunnable implements Runnable {

    private final Audio320334 outer;
    private final AudioItem item;

    FallbackRunnable(Audio320334 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio320334.resetDisplay(outer);
        // Here prepareNewTrack runs before the fields are filled. TrackInfoHandler calls it after
        // applyTrackInfo instead.
        Audio320334.prepareNewTrack(outer);
        // Only the title and location come from the item. Artist, album, year and comment stay
        // empty.
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackLocation = item.location;
        Audio320334.applyTrackInfo(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
