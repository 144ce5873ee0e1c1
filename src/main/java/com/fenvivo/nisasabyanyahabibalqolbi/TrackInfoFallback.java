package com.fenvivo.nisasabyanyahabibalqolbi;

/**
 * A {@link Runnable} that updates track info display with lack of info.
 */
final class TrackInfoFallback implements Runnable {
    /** The owning activity. */
    final Audio320325 owner;

    /** The audio item for the track info request. */
    final AudioItem item;

    /**
     * Constructor for a {@link Runnable} to show track info display
     * with lack of info.
     * @param audioActivity the owning activity
     * @param audioItem the audio item corresponding to the track info request
     */
    TrackInfoFallback (Audio320325 audioActivity,
                              AudioItem audioItem) {
        owner = audioActivity;
        item = audioItem;
    }

    /** Method invoked to show track info with lack of info. */
    @Override
    public final void run () {
        // show the track info
        owner.removeDialog (3);
        // Dialog views must be touched on the UI thread, so this runnable is meant to be posted
        // there.
        owner.resetTrackInfo ();
        owner.prepareTrackInfoDialog ();
        owner.trackInfoTitle = item.title;
        // Only title and description come from the item; every other field is shown blank.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews ();
        // indicate that track info is being shown
        owner.showingTrackInfo = true;
        // once all done, show the dialog
        owner.showDialog (2);
    }
}
