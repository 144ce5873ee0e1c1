/*
 * Opens track-info dialog 2 with only the item's title and description, clearing the other fields
 * after removing dialog 3. Unlike the listener, it calls prepareTrackInfoDialog before the fields
 * are set.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

final class Audio268460$18 implements Runnable {
	final Audio268460 this$0;
	final AudioItem val$item;

	Audio268460$18(Audio268460 activity, AudioItem audioitem) {
		this$0 = activity;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
