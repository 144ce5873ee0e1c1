/*
 * Listener that fills the owning screen's track-info fields from a lookup result and the captured
 * item, then refreshes the views and shows dialog 2 after removing dialog 3.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

final class Audio320329$17
  implements TrackInfoListener
{
  final Audio320329 this$0;
  final AudioItem item;
  
  Audio320329$17(Audio320329 audio, AudioItem item)
  {
    this$0 = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    this$0.trackInfoTitle = item.title;
    // A null result still shows the dialog, with artist, album and year set to empty strings.
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.updateTrackInfoViews();
    // Views are refreshed before the showing flag is set and the dialog is prepared and shown.
    this$0.showingTrackInfo = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }
}
