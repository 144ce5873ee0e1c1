/*
 * Removes dialog id 3, then shows dialog id 2 with the item's title and description. Artist,
 * album, year and shoutcast are set to empty strings.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

        final class Audio268456ShowTrackInfoRunnable implements Runnable {
            final Audio268456 owner;
            final AudioItem item;

            Audio268456ShowTrackInfoRunnable(final Audio268456 owner, final AudioItem item) {
                this.owner = owner;
                this.item = item;
            }

            @Override
            public final void run() {
                owner.removeDialog(3);

                owner.resetTrackInfo();
                // The dialog is prepared before the fields are filled, which is the reverse of the
                // order in the track-info callback.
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
