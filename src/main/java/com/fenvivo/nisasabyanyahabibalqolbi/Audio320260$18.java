/*
 * Runnable that shows dialog 2 for its AudioItem using only the item's title and description, with
 * artist, album, year and shoutcast left blank.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

final class Audio320260$18 implements Runnable {
  final /* synthetic */ Audio320260 this$0;
  final /* synthetic */ AudioItem item;

  Audio320260$18(Audio320260 paramAudio320260, AudioItem paramAudioItem) {
    this.this$0 = paramAudio320260;
    this.item = paramAudioItem;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    // The views are refreshed after every field is set, so they show the blanked values rather
    // than the ones before the reset.
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
