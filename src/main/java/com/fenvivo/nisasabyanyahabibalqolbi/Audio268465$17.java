/*
 * Fills the activity's track info fields for one AudioItem from a TrackInfo result, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item; a null info blanks
 * artist, album and year, and shoutcast is always blank.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

final class Audio268465$17 implements TrackInfoListener {
  final Audio268465 this$0;
  final AudioItem val$item;

  Audio268465$17(Audio268465 activity, AudioItem item) {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    this.this$0.trackInfoTitle = this.val$item.title;
    if (info != null) {
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoYear = info.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
