/*
 * Shows the item's track info with only its title and description, clearing artist, album, year
 * and shoutcast. Dialog 3 is removed, the owner's info is reset and prepared, the fields are
 * filled, the views refreshed, and dialog 2 shown.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

final class ShowTrackInfoTask implements Runnable {
    final Audio268463 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio268463 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The fields must be filled before updateTrackInfoViews reads them.
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
