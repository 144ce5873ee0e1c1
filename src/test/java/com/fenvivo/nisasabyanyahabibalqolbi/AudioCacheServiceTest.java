/*
 * Drives AudioCacheService with intents that Host delivers, against a local TestServer, and reads
 * back the cache state and the files it writes. send starts one action with one string extra, runs
 * the host until it is idle, and returns the suffixes of the cache broadcasts sent meanwhile, in
 * order. The tests cover a download, a cache hit, a delete, a delete still running when the
 * service is destroyed, an overwrite, a refused HTML page, saving and loading the cache file, and
 * cancelling a download under way.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by the action, extra and broadcast names.
     */
    private static final String P = "com.fenvivo.nisasabyanyahabibalqolbi.";
    /**
     * Eight bytes beginning with the letters ID3; downloaded files are compared against them byte
     * by byte.
     */
    private static final byte[] AUDIO = {'I', 'D', '3', 0, 1, 2, 3, 4};
    private final Host host = new Host();

    private List<String> send(String action, String extra, String value) {
        // Counting the broadcasts first means only those sent for this action are returned.
        int before = shadowOf(host.app).getBroadcastIntents().size();
        host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value));
        host.run();
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents().subList(before,
                shadowOf(host.app).getBroadcastIntents().size())) {
            // Other broadcasts are skipped, and only the part after the prefix is kept, such as
            // DOWNLOADED.
            if (intent.getAction().startsWith(P + "AudioCache.broadcast.")) {
                sent.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
            }
        }
        return sent;
    }

    @Test
    public void downloadsOnceThenAnswersFromTheCacheAndDeletes() throws Exception {
        try (TestServer server = new TestServer().serve("/song.mp3", "audio/mpeg", AUDIO)) {
            AudioCacheService cache = host.service(AudioCacheService.class);
            String url = server.url("/song.mp3");
            List<String> sent = send("DOWNLOAD", "FROM_URI", url);
            // The last broadcast of the first download is DOWNLOADED, with DOWNLOADING somewhere
            // before it.
            assertEquals("DOWNLOADED", sent.get(sent.size() - 1));
            assertTrue(sent.contains("DOWNLOADING"));
            assertTrue(cache.isCached(url));
            assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(url));
            File file = new File(cache.getFilePath(url));
            assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));

            // A second download of the same URL is answered from the cache: its second broadcast
            // is ALREADY_IN_CACHE, and the status becomes READY rather than DOWNLOADED.
            assertEquals("ALREADY_IN_CACHE", send("DOWNLOAD", "FROM_URI", url).get(1));
            assertEquals(CacheItem.CacheState.READY, cache.getStatus(url));

            assertTrue(send("DELETE", "FROM_URI", url).contains("DELETED"));
            assertFalse(file.exists());
            assertFalse(cache.isCached(url));

            // A delete still running when the service goes ends all the same.
            send("DOWNLOAD", "FROM_URI", url);
            // The path is read again for the fresh download.
            file = new File(cache.getFilePath(url));
            List<Runnable> held = new ArrayList<>();
            // Tasks are held instead of run, so the delete is still pending when onDestroy is
            // called; running them afterwards checks that the file is removed all the same.
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            send("DELETE", "FROM_URI", url);
            cache.onDestroy();
            held.forEach(Runnable::run);
            host.run();
            assertFalse(file.exists());
        }
    }

    @Test
    public void downloadsAnewWhenToldToOverwrite() throws Exception {
        // Cloned so that AUDIO stays as it is when byte 3 is changed below.
        byte[] served = AUDIO.clone();
        try (TestServer server = new TestServer().serve("/song.mp3", "audio/mpeg", served)) {
            AudioCacheService cache = host.service(AudioCacheService.class);
            String url = server.url("/song.mp3");
            send("DOWNLOAD", "FROM_URI", url);
            // The served bytes change before the overwrite, and the cached file must then hold the
            // changed bytes.
            served[3] = 9;
            host.app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                    .putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.OVERWRITE", true));
            host.run();
            assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(url));
            assertArrayEquals(served, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
        }
    }

    @Test
    public void refusesAnHtmlPage() throws Exception {
        // An HTML content type that carries a charset parameter.
        try (TestServer server = new TestServer().serve("/page", "text/html; charset=utf-8", "<html/>".getBytes())) {
            AudioCacheService cache = host.service(AudioCacheService.class);
            String url = server.url("/page");
            assertTrue(send("DOWNLOAD", "FROM_URI", url).contains("ERROR"));
            assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(url));
            assertFalse(cache.isCached(url));
            // The refused URL leaves nothing on disk.
            assertFalse(new File(cache.getFilePath(url)).exists());
        }
    }

    @Test
    public void savesAndLoadsTheCache() throws Exception {
        try (TestServer server = new TestServer().serve("/song.mp3", "audio/mpeg", AUDIO)) {
            AudioCacheService cache = host.service(AudioCacheService.class);
            String url = server.url("/song.mp3");
            // Loading is reported as LOADED even as the first action of the test.
            assertEquals("LOADED", send("LOAD_CACHE", "FILENAME", "screen_cache.dat").get(0));
            send("DOWNLOAD", "FROM_URI", url);
            assertEquals("SAVED", send("SAVE_CACHE", "FILENAME", "screen_cache.dat").get(0));

            // Destroying and recreating the same instance drops what it held in memory, so only
            // loading the saved file can bring the entry back.
            cache.onDestroy();
            cache.onCreate();
            assertFalse(cache.hasItem(url));
            assertEquals("LOADED", send("LOAD_CACHE", "FILENAME", "screen_cache.dat").get(0));
            assertTrue(cache.isCached(url));
            assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(url));
        }
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        // Sends up to 100 blocks of 8192 zero bytes and waits up to 50 ms after each, so the
        // download is still running when it is cancelled. Once the latch is released the waits end
        // at once, and a write to a client that has gone away throws and ends the loop.
        try (TestServer server = new TestServer().handle("/long.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try {
                for (int i = 0; i < 100; i++) {
                    exchange.getResponseBody().write(new byte[8192]);
                    exchange.getResponseBody().flush();
                    cancelled.await(50, TimeUnit.MILLISECONDS);
                }
            } catch (Exception e) {
                // The client went away.
            }
            exchange.close();
        })) {
            AudioCacheService cache = host.service(AudioCacheService.class);
            String url = server.url("/long.mp3");
            host.app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                    .putExtra(P + "extra.FROM_URI", url));
            // Stops as soon as the download is under way, without waiting for it to end.
            host.runUntil(() -> cache.getStatus(url) == CacheItem.CacheState.DOWNLOADING);
            cache.cancelDownload(url);
            // Releasing the latch lets the server finish quickly, so that host.run can end.
            cancelled.countDown();
            host.run();
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(url));
            // A cancelled download leaves no partial file.
            assertFalse(new File(cache.getFilePath(url)).exists());
        }
    }
}
