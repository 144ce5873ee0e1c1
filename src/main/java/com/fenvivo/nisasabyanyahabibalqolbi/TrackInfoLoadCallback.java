package com.fenvivo.nisasabyanyahabibalqolbi;

/**
 * A {@link TrackInfoCallback} that updates track info display
 * once the track info has been loaded.
 */
final class TrackInfoLoadCallback implements TrackInfoListener {
    /** The owning activity. */
    final Audio320325 owner;

    /** The audio item for the track info request. */
    final AudioItem item;

    /**
     * Constructor for a track info callback.
     * @param audioActivity the owning activity
     * @param audioItem the audio item corresponding to the track info request
     */
    TrackInfoLoadCallback (Audio320325 audioActivity,
                                  AudioItem audioItem) {
        owner = audioActivity;
        item = audioItem;
    }

    /**
     * Method invoked once a track information has been loaded.
     * @param metadata the track metadata that was loaded
     */
    @Override
    public final void onTrackInfo (TrackInfo metadata) {
        // remove the pending dialog and reset the track info
        owner.removeDialog (3);
        // The fields are cleared before they are filled in, because clearing afterwards would wipe
        // the new values.
        owner.resetTrackInfo ();
        owner.trackInfoTitle = item.title;
        // build the track info
        if (metadata != null) {
            // With null metadata, artist, album and year are shown as empty strings rather than
            // null.
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always blank for this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The views are updated and the showing flag set before the dialog is prepared, then
        // dialog 2 is shown last.
        owner.updateTrackInfoViews ();
        // indicate that track info is being shown
        owner.showingTrackInfo = true;
        // once all done, prepare the dialog
        owner.prepareTrackInfoDialog ();
        // and now show it
        owner.showDialog (2);
    }
}
