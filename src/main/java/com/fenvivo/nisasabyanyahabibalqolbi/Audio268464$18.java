/*
 * Shows the track info dialog for an item using only its title and description, after closing the
 * progress dialog. The artist, album, year and shoutcast fields are left blank.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

final class Audio268464$18
  implements Runnable
{
  final Audio268464 owner;
  final AudioItem item;

  Audio268464$18(Audio268464 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    // close the "getting track info" progress dialog
    owner.removeDialog(3);
    owner.resetTrackInfo();
    // Here prepareTrackInfoDialog runs before the fields are filled; the listener version calls it
    // after updateTrackInfoViews.
    owner.prepareTrackInfoDialog();

    owner.trackInfoTitle            = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription        = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    // show the track info dialog
    owner.showDialog(2);
  }
}
