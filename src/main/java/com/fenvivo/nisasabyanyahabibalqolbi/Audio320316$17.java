/*
 * Fills the owner's track-info fields for one AudioItem from a TrackInfo result, then removes
 * dialog 3 and shows dialog 2. The title and description always come from the item; artist, album
 * and year come from the result.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

final class Audio320316$17
	implements TrackInfoListener
{

    final Audio320316 owner;
    final AudioItem item;

    Audio320316$17(Audio320316 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with blank artist, album and year.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Views are refreshed only after every field is assigned.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
