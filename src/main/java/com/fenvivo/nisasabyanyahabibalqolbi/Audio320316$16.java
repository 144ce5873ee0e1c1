package com.fenvivo.nisasabyanyahabibalqolbi;

final class Audio320316$16
	implements CallbackHolder.Callback
{

    final Audio320316 owner;
    final AudioItem item;

    Audio320316$16(Audio320316 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onSuccess(TrackMetadata metadata)
    {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // For codes -1 and -3 the URL in s is stored in owner.lastBadHtml. Code -2 and all other
        // codes are not stored. Every failure shows the track without stream data.
        switch (i)
        {
        case -2: 
        default:
            break;

        case -3: 
        case -1: 
            owner.lastBadHtml = s;
            break;
        }
        owner.showTrackInfo(item, TrackMetadata.emptyInfo());
    }
}
