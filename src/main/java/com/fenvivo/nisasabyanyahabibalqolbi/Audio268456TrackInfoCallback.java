/*
 * Copies a TrackInfo result into the owner's fields and shows dialog id 2. The title and
 * description come from the item, while artist, album and year come from the track, or are empty
 * when the track is null.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

        final class Audio268456TrackInfoCallback implements TrackInfoListener {
            final Audio268456 owner;
            final AudioItem item;

            Audio268456TrackInfoCallback(final Audio268456 owner, final AudioItem item) {
                this.owner = owner;
                this.item = item;
            }

            @Override
            public final void onTrackInfo(final TrackInfo track) {
                // Update the track info dialog
                owner.removeDialog(3);

                owner.resetTrackInfo();

                owner.trackInfoTitle = item.title;

                // The track's values are assigned as they are, with no replacement of null fields
                // inside a non-null track.
                if (track != null) {
                    owner.trackInfoArtist = track.artist;
                    owner.trackInfoAlbum = track.album;
                    owner.trackInfoYear = track.year;
                }
                else {
                    owner.trackInfoArtist = "";
                    owner.trackInfoAlbum = "";
                    owner.trackInfoYear = "";
                }

                // Shoutcast is cleared on both paths, so any value left from an earlier dialog
                // never shows.
                owner.trackInfoShoutcast = "";
                owner.trackInfoDescription = item.description;

                owner.updateTrackInfoViews();

                owner.showingTrackInfo = true;
                // Preparation comes after the views are updated and the showing flag is set, just
                // before showDialog.
                owner.prepareTrackInfoDialog();
                owner.showDialog(2);
            }
        }
