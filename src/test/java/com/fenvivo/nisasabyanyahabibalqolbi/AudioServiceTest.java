/*
 * Tests playback in AudioService and sound setting in SetRingtoneService, with both services run
 * by Host and media faked by ShadowMediaPlayer, which Host sets to report every source as 1000 ms
 * long. Commands go in as intents, and results are read from service getters and from the
 * broadcasts the services send. The media store is Robolectric's content resolver, whose recorded
 * inserts and deletes are read back.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.fenvivo.nisasabyanyahabibalqolbi.";
    private final Host host = new Host();
    /**
     * Created through Host, so the intents sent below reach this same instance.
     */
    private final AudioService service = host.service(AudioService.class);

    /** Sends the command and returns the last state or error broadcast. */
    private Intent command(String action) {
        host.app.startService(new Intent(action, null, host.app, AudioService.class));
        host.run();
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        for (int i = sent.size() - 1; ; i--) {
            if (!sent.get(i).getAction().endsWith("POSITION_CHANGED")) {
                return sent.get(i);
            }
        }
    }

    /**
     * Passes the track names to PlaylistExpander with the titles Tone 1 and Tone 2 and empty
     * descriptions. A name containing :// gets the type file and any other gets asset; track1.wav,
     * for example, is an asset.
     */
    private static Playlist playlist(String... tracks) {
        String[] types = new String[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            types[i] = tracks[i].contains("://") ? "file" : "asset";
        }
        return new Playlist.PlaylistExpander("Audio268460/list", "List")
                .expand(tracks, new String[] {"Tone 1", "Tone 2"}, new String[] {"", ""}, types).build();
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() {
        service.setPlaylist(playlist("track1.wav", "track2.wav"));
        // TRACK_INDEX picks the track to start, here the first.
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 0));
        host.run();
        assertTrue(service.isPlaying());
        assertEquals("Tone 1", service.getNowPlayingText());
        // 1000 ms is the length that Host gives every source.
        assertEquals(1000, service.getDuration());
        // Index 1: the now-playing change is the second broadcast since the test began.
        Intent nowPlaying = shadowOf(host.app).getBroadcastIntents().get(1);
        assertEquals(P + "broadcast.NOW_PLAYING_TEXT_CHANGED", nowPlaying.getAction());
        assertEquals("Tone 1", nowPlaying.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));

        assertEquals("Paused", command(service.getPauseAction()).getStringExtra(P + "extra.STATE"));
        assertEquals("Playing", command(service.getPlayAction()).getStringExtra(P + "extra.STATE"));
        command(service.getNextAction());
        assertEquals("Tone 2", service.getCurrentItem().title);
        command(service.getPrevAction());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        // seekTo is called directly, then the host runs so that the position is updated.
        service.seekTo(500);
        host.run();
        assertEquals(500, service.getPosition());
        assertEquals("Stopped", command(service.getStopAction()).getStringExtra(P + "extra.STATE"));
        // After a stop the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void followsTheRepeatModeAtTheEndOfATrack() {
        service.setPlaylist(playlist("track1.wav", "track2.wav"));
        // With ONE_TRACK, moving the clock 1100 ms past the start of the one-second track leaves
        // index 1 selected and playing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1));
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        // ALL_TRACKS wraps from the last track, index 1, back to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        // With repeat off, next moves from index 0 to the last track, and the end of that track
        // stops the service.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        command(service.getNextAction());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isStopped());
    }

    @Test
    public void reportsAnUnplayableSource() {
        // Makes the fake player throw this IOException for that source, so play fails with the
        // message gone.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:9/gone.mp3"), new IOException("gone"));
        service.setPlaylist(playlist("http://127.0.0.1:9/gone.mp3"));
        // The track is selected by index here instead of through a TRACK_INDEX extra.
        service.getPlaylist().setCurrentIndex(0);
        Intent error = command(service.getPlayAction());
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("gone"));
        assertTrue(service.isStopped());
    }

    @Test
    public void setsEachKindOfSoundAndRefusesALiveStream() {
        AudioItem tone = new AudioItem("Tone 1", "track1.wav", "", AudioItem.TrackType.ASSET);
        // Each of the three sound types is set from the same asset tone and must become the
        // default sound for that type.
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertEquals(P + "SetRingtoneService.RINGTONE_SET", setSound(tone, type).getAction());
            // lastAdded rebuilds the URI of the entry just inserted from the number of inserts.
            assertEquals(lastAdded(), RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        }
        // A STREAM item cannot become a sound, and the service answers with its ERROR broadcast.
        AudioItem live = new AudioItem("Radio", "http://127.0.0.1:9/live", "", AudioItem.TrackType.STREAM);
        assertEquals(P + "SetRingtoneService.ERROR", setSound(live, RingtoneManager.TYPE_RINGTONE).getAction());
    }

    @Test
    public void aFailedCopyLeavesNoEmptySound() throws Exception {
        // No path is registered on this server, so the copy of this FILE item fails.
        try (TestServer server = new TestServer()) {
            AudioItem gone = new AudioItem("Gone", server.url("/gone.mp3"), "", AudioItem.TrackType.FILE);
            assertEquals(P + "SetRingtoneService.ERROR", setSound(gone, RingtoneManager.TYPE_RINGTONE).getAction());
            List<ShadowContentResolver.DeleteStatement> removed = shadowOf(host.app.getContentResolver()).getDeleteStatements();
            // The entry inserted for the sound is deleted again after the failure.
            assertEquals(lastAdded(), removed.get(removed.size() - 1).getUri());
        }
    }

    /** The entry the media store made last: it numbers its entries 1, 2, ... */
    private Uri lastAdded() {
        // The n-th insert is taken to have id n, so after three inserts the last URI ends in /3.
        List<ShadowContentResolver.InsertStatement> added = shadowOf(host.app.getContentResolver()).getInsertStatements();
        return ContentUris.withAppendedId(added.get(added.size() - 1).getUri(), added.size());
    }

    /**
     * Starts SetRingtoneService with the item, its folder and the sound type, runs the host, and
     * returns the last broadcast sent.
     */
    private Intent setSound(AudioItem item, int type) {
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "Audio268460")
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", type));
        host.run();
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }
}
