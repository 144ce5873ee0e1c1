/*
 * Shows dialog 2 for one AudioItem with only its title and description, blanking artist, album,
 * year and shoutcast after removing dialog 3; unlike the TrackInfo listener, it prepares the
 * dialog before filling the fields.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

final class Audio268465$18 implements Runnable {
  final Audio268465 this$0;
  final AudioItem val$item;

  Audio268465$18(Audio268465 activity, AudioItem item) {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
