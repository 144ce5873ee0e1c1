package com.fenvivo.nisasabyanyahabibalqolbi;

final class Audio268460$17 implements TrackInfoCallback {
	final Audio268460 this$0;

	final AudioItem val$item;

	Audio268460$17(Audio268460 activity, AudioItem audioitem) {
		this$0 = activity;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audio268460.access$5100(this$0);
		this$0.infoTitle = val$item.title;
		if(trackinfo != null) {
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoYear = trackinfo.year;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		this$0.infoComment = "";
		this$0.infoPath = val$item.path;
	
		Audio268460.access$4900(this$0);
		// Set before dialog 2 is shown.
		this$0.trackInfoShown = true;
		Audio268460.access$5300(this$0);
		this$0.showDialog(2);
	}
}
