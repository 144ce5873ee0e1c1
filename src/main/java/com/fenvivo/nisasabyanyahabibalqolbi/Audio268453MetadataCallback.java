package com.fenvivo.nisasabyanyahabibalqolbi;

        /**
         * Forwards a metadata lookup result to Audio268453. On error, the stream's URL is kept
         * only for status -3 or -1, and other codes drop it.
         */
        final class Audio268453MetadataCallback implements CallbackHolder.Callback {
            final Audio268453 owner;
            final AudioItem item;

            Audio268453MetadataCallback(final Audio268453 owner, final AudioItem item) {
                this.owner = owner;
                this.item = item;
            }

            @Override
            public final void onSuccess(final TrackMetadata metadata) {
                owner.showTrackInfo(item, metadata);
            }

            @Override
            public final void onError(final String html, final int status) {
                // Only these two error codes keep the URL
                if (status == -3 || status == -1) {
                    owner.lastBadHtml = html;
                }
            }
        }
