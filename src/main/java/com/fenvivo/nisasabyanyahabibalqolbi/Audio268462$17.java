/*
 * Shows one AudioItem's track info in the activity's dialog 2 after removing dialog 3; title and
 * description always come from the item, and artist, album and year come from the TrackInfo or
 * become empty strings when it is null.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

final class Audio268462$17 implements TrackInfoListener {

    final Audio268462 this$0;
    final AudioItem val$currentItem;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);

        this$0.resetTrackInfo();

        this$0.trackInfoTitle = val$currentItem.title;

        if (null != trackinfo) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, and all fields are set before
        // updateTrackInfoViews and prepareTrackInfoDialog so both reflect them.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$currentItem.description;

        this$0.updateTrackInfoViews();

        this$0.showingTrackInfo = true;

        this$0.prepareTrackInfoDialog();

        this$0.showDialog(2);
    }

    Audio268462$17(Audio268462 activity, AudioItem audioitem) {

        this.this$0 = activity;
        this.val$currentItem = audioitem;

    }

}
