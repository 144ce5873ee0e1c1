package com.fenvivo.nisasabyanyahabibalqolbi;

/**
 * A {@link MetadataLoader.Callback} that passes the metadata for a
 * track to the owning activity.
 */
final class MetadataCallback implements CallbackHolder.Callback {
    /** The owning activity. */
    final Audio320325 owner;

    /** The audio item for the metadata request. */
    final AudioItem item;

    /**
     * Constructor for a metadata callback.
     * @param audioActivity the owning activity
     * @param audioItem the audio item corresponding to the metadata request
     */
    MetadataCallback (Audio320325 audioActivity,
                             AudioItem audioItem) {
        owner = audioActivity;
        item = audioItem;
    }

    /**
     * Method invoked when metadata for a given track is available.
     * @param metadata the metadata that was loaded
     */
    @Override
    public final void onSuccess (TrackMetadata metadata) {
        // The item given at construction is passed along, so the activity shows the metadata
        // against the track that requested it.
        owner.showTrackInfo (item, metadata);
    }

    /**
     * Method invoked to notify of an error loading metadata.
     * @param contentType the stream's URL
     * @param responseCode the error code that was received
     */
    @Override
    public final void onError (String contentType, int responseCode) {
        // keep the content only for these error codes
        switch (responseCode) {
            // Only codes -3 and -1 keep the URL, and each such error overwrites the previous
            // value. Any other code is not kept.
            case -3:
            case -1:
                owner.lastBad7Html = contentType;
                break;
        }
        // Every failure shows the track without stream data.
        owner.showTrackInfo (item, TrackMetadata.emptyInfo ());
    }
}
