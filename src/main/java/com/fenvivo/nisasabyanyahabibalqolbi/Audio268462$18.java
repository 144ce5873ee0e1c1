/*
 * Shows the track-info dialog for one AudioItem with only its title and description, clearing
 * artist, album, year and shoutcast; unlike the TrackInfo listener, it calls
 * prepareTrackInfoDialog before setting the fields rather than after.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

final class Audio268462$18 implements Runnable {

    final Audio268462 this$0;
    final AudioItem val$currentItem;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.prepareTrackInfoDialog();

        this$0.trackInfoTitle = val$currentItem.title;

        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$currentItem.description;

        this$0.updateTrackInfoViews();

        this$0.showingTrackInfo = true;

        this$0.showDialog(2);
    }

    Audio268462$18(Audio268462 activity, AudioItem audioitem) {

        this.this$0 = activity;
        this.val$currentItem = audioitem;

    }
}
