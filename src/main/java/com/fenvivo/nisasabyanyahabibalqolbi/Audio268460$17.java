/*
 * Fills the activity's track-info fields from a TrackInfo result for one item, then replaces
 * dialog 3 with dialog 2. Title and description always come from the item.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

final class Audio268460$17 implements TrackInfoListener {
	final Audio268460 this$0;

	final AudioItem val$item;

	Audio268460$17(Audio268460 activity, AudioItem audioitem) {
		this$0 = activity;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if(trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
	
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
