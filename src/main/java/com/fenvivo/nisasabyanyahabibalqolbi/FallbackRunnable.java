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
        outer.resetTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are filled. TrackInfoHandler calls it
        // after updateTrackInfoViews instead.
        outer.prepareTrackInfoDialog();
        // Only the title and location come from the item. Artist, album, year and comment stay
        // empty.
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
