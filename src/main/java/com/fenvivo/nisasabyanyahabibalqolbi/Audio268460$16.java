package com.fenvivo.nisasabyanyahabibalqolbi;

final class Audio268460$16 implements CallbackHolder.Callback {
	final Audio268460 this$0;

	final AudioItem val$item;

	Audio268460$16(Audio268460 activity, AudioItem audioitem) {
		this$0 = activity;
		val$item = audioitem;
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the stream's URL. Every failure shows the track without stream data.
		switch(code) {
		case -3: 
		case -1: 
			this$0.lastInfoHtml = message;
			break;
		}
		this$0.showTrackInfo(val$item, TrackMetadata.emptyInfo());
	}

	@Override
	public final void onSuccess(TrackMetadata metadata) {
		this$0.showTrackInfo(val$item, metadata);
	}
}
