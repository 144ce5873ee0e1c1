/*
 * Listener that removes dialog 3, fills the activity's track-info fields for one captured item and
 * then shows dialog 2. Title and description always come from the item, artist, album and year
 * come from the TrackInfo or are blank when it is null, and the shoutcast field is always cleared.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

final class Audio326382$17 implements TrackInfoListener {

    final Audio326382 activity;
    final AudioItem val$item;

    Audio326382$17(Audio326382 audio, AudioItem audioitem) {
        activity = audio;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = val$item.title;
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$item.description;
        // The fields are all set before updateTrackInfoViews and before the dialog is prepared and
        // shown.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
