/*
 * Runnable that shows the track-info dialog for an item using only its title and description, with
 * artist, album, year and shoutcast left empty.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

final class Audio320329$18
  implements Runnable
{
  final Audio320329 this$0;
  final AudioItem item;
  
  Audio320329$18(Audio320329 audio, AudioItem item)
  {
    this$0 = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    // Unlike the listener in Audio320329$17, this prepares the dialog before the fields are
    // filled.
    this$0.prepareTrackInfoDialog();
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
