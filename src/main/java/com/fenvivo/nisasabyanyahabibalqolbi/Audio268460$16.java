package com.fenvivo.nisasabyanyahabibalqolbi;

final class Audio268460$16 implements CallbackHolder.Callback {
	final Audio268460 this$0;

	final AudioItem val$item;

	Audio268460$16(Audio268460 activity, AudioItem audioitem) {
		this$0 = activity;
		val$item = audioitem;
	}

	@Override
	public final void onMessage(String message, int code) {
		// Only codes -3 and -1 keep the message. Other codes are ignored.
		switch(code) {
		case -3: 
		case -1: 
			this$0.errorMessage = message;
			break;
		}
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		Audio268460.access$3100(this$0, val$item, metadata);
	}
}
