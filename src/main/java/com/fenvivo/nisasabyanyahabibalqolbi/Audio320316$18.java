/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description. Artist,
 * album, year and shoutcast are set to empty strings, so the dialog opens without any fetched
 * track data.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

final class Audio320316$18
	implements Runnable
{

    final Audio320316 owner;
    final AudioItem item;

    Audio320316$18(Audio320316 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
