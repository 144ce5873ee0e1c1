/*
 * Fills the activity's track info fields for one audio item, then removes dialog 3 and shows
 * dialog 2. Title and description always come from the item. Artist, album and year come from
 * trackinfo, or are blank when it is null, and the shoutcast field is always blank.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

final class Audio268458$17 implements TrackInfoListener {
    final Audio268458 audio;
    final AudioItem item;

    Audio268458$17(Audio268458 activity, AudioItem audioitem) {
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
