/*
 * Fills the owner's track-info fields from the looked-up metadata and the chosen item, then
 * replaces the progress dialog with the track info dialog. A null result leaves artist, album and
 * year blank.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

final class Audio268464$17 implements TrackInfoListener {
	final Audio268464 owner;
  final AudioItem item;
	Audio268464$17(Audio268464 audio, AudioItem audioItem) 
  {
	  super();
	  owner = audio;
	  item = audioItem;
  }
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// close the "getting track info" progress dialog
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// Title and description always come from the item; only artist, album and year come from
		// trackInfo.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		// show the track info dialog
		owner.showDialog(2);
	}
}
