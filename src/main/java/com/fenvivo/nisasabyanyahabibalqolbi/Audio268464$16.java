package com.fenvivo.nisasabyanyahabibalqolbi;

/**
 * Hands metadata results for one AudioItem back to its Audio268464.
 */
final class Audio268464$16 implements CallbackHolder.Callback {
	final Audio268464 owner;
	final AudioItem item           ;
	Audio268464$16(Audio268464 audio, AudioItem audioItem) 
  {
		super();
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void onSuccess(TrackMetadata result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -1 and -3 keep the URL in lastBadHtml; every failure shows the track without
		// stream data.
		switch (code) {
			case -1:
			case -3:
				owner.lastBadHtml = html;
				break;
		}
		owner.showTrackInfo(item, TrackMetadata.emptyInfo());
	}
}
