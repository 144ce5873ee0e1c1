/*
 * Tests the metadata lookups: CallbackHolder, which reads a live stream's status page, and
 * AssetInfoTask and StreamInfoTask, which read file tags. Results land in this test's fields
 * through the callback or a lambda listener, and host.run lets each task finish before the checks.
 * Fields keep their values between lookups within one test, so each check reads what the latest
 * lookup left.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class InfoTasksTest {
    private final Host host = new Host();
    private TrackMetadata found;
    private String errorUrl;
    private int errorCode;
    private TrackInfo info;

    /**
     * Stores whatever a lookup reports: success in found, failure in errorUrl and errorCode.
     */
    private final CallbackHolder.Callback callback = new CallbackHolder.Callback() {
        @Override
        public void onSuccess(TrackMetadata metadata) {
            found = metadata;
        }

        @Override
        public void onError(String url, int code) {
            errorUrl = url;
            errorCode = code;
        }
    };

    /**
     * The page is served at /7.html with the given status, while the lookup is given the /stream
     * URL of the same server; the tests expect the page to be read from there.
     */
    private void lookUp(TestServer server, String page, int status) throws Exception {
        server.handle("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        new CallbackHolder(callback).execute(server.url("/stream"));
        host.run();
    }

    @Test
    public void readsTheStatusPageOfALiveStream() throws Exception {
        try (TestServer server = new TestServer()) {
            // The body holds comma-separated figures. The assertions map them in order to current
            // listeners, online, peak, max, unique listeners and bitrate, and everything after
            // them, commas included, is the song title.
            lookUp(server, "<html><body>12,1,40,100,30,128,Band - Song, live</body></html>", 200);
            assertEquals(12, found.currentListeners);
            assertEquals(1, found.online);
            assertEquals(40, found.peakListeners);
            assertEquals(100, found.maxListeners);
            assertEquals(30, found.uniqueListeners);
            assertEquals(128, found.bitrate);
            assertEquals("Band - Song, live", found.getSongTitle());
        }
    }

    @Test
    public void givesAnUnreadablePageOrAnHttpErrorToOnError() throws Exception {
        try (TestServer server = new TestServer()) {
            // A page without the figures gives no success and error code -1.
            lookUp(server, "<html>not a status</html>", 200);
            assertNull(found);
            assertEquals(-1, errorCode);
            assertEquals(server.url("/stream"), errorUrl);
        }
        try (TestServer server = new TestServer()) {
            // An HTTP 403 gives code -3; both errors report the stream URL, not the page URL.
            lookUp(server, "<html>Forbidden</html>", 403);
            assertEquals(-3, errorCode);
            assertEquals(server.url("/stream"), errorUrl);
        }
    }

    @Test
    public void readsTheTagsOfAnAssetAndOfARemoteFile() throws Exception {
        // The shadow retriever answers by data source, so the tags are keyed on the asset's
        // descriptor, offset and length.
        AssetFileDescriptor asset = host.app.getAssets().openFd("Audio268460/track1.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        new AssetInfoTask(result -> info = result).execute(asset);
        host.run();
        assertEquals("Band", info.artist);
        assertEquals("Album", info.album);
        assertEquals("2019", info.year);

        String url = "http://127.0.0.1:9/song.mp3";
        // Only the artist is registered for this URL, with empty headers, so the album comes back
        // as an empty string.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, Collections.emptyMap()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        new StreamInfoTask(result -> info = result).execute(url);
        host.run();
        assertEquals("Singer", info.artist);
        assertEquals("", info.album);

        // A URL with no registered tags gives empty strings, not null.
        new StreamInfoTask(result -> info = result).execute("http://127.0.0.1:9/untagged.mp3");
        host.run();
        assertEquals("", info.artist);
        assertEquals("", info.year);
    }
}
