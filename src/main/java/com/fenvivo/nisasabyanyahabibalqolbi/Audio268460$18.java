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
		Audio268460.access$5100(this$0);
		Audio268460.access$5300(this$0);
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoPath = val$item.path;
		Audio268460.access$4900(this$0);
		this$0.trackInfoShown = true;
		this$0.showDialog(2);
	}
}
