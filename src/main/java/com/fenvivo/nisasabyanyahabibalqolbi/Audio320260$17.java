/*
 * Listener that fills the outer activity's track-info fields from its AudioItem and the received
 * TrackInfo, then opens the info dialog.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

final class Audio320260$17 implements TrackInfoListener {
  final /* synthetic */ Audio320260 this$0;
  final /* synthetic */ AudioItem item;

  Audio320260$17(Audio320260 paramAudio320260, AudioItem paramAudioItem) {
    this.this$0 = paramAudio320260;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    // Dialog 3 is removed and the fields are reset first, so values from an earlier track do not
    // carry over.
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    this.this$0.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year empty, while title and description always come
    // from the item.
    if (paramTrackInfo != null) {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    // The fields and views are filled before dialog 2 is prepared and shown, so it opens with this
    // item's values.
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
