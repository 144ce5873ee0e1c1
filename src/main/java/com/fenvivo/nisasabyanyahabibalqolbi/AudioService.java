/*
 * Plays a Playlist through one MediaPlayer at a time, driven by intents to onStartCommand and by
 * calls from bound clients. play releases the old player, moves the playlist to the new index, and
 * broadcasts the new track and its text. It then sets the data source, either an asset descriptor
 * or a URL, and prepares asynchronously. onPrepared seeks and starts, and onCompletion advances
 * and plays again. setState copies the state into the playlist, runs the position ticker only
 * while playing, and broadcasts STATE_CHANGED; any failure stops playback and broadcasts ERROR.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the playlist it was given with a MediaPlayer: assets from the playlist's folder, remote
 * files and live streams by URL. Commanded through its actions, it broadcasts each change of
 * state, track, now-playing text and position.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from play() accepting a data source until onPrepared.
     */
    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    private static final String P = "com.fenvivo.nisasabyanyahabibalqolbi.";

    /** Where, in milliseconds, the next track that starts begins. */
    public int startIndex;

    private final Handler handler = new Handler();
    /**
     * Reposts itself every 1000 ms; setState removes it on each change and posts it only for
     * Playing, so at most one copy is queued.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", getPosition()));
            handler.postDelayed(this, 1000);
        }
    };
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only from onPrepared until release; it guards the player calls for duration, position
     * and seeking.
     */
    private boolean prepared;
    private boolean autoPlay;
    private AudioItem current;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and only returns START_NOT_STICKY.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            // Without TRACK_INDEX the current index is used, or -1 when there is no playlist, in
            // which case play finds no item and stops.
            int index = intent.getIntExtra(P + "extra.TRACK_INDEX", playlist == null ? -1 : playlist.getCurrentIndex());
            // A paused track asked for again resumes the same player, which keeps its position.
            if (state == PlaybackState.Paused && playlist != null && index == playlist.getCurrentIndex()) {
                resume();
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Pause acts only while playing; during Preparing it is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action) || getPrevAction().equals(action)) {
            if (playlist != null) {
                if (getNextAction().equals(action)) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                } else {
                    playlist.previous();
                }
                // Plays whatever index advance() or previous() left as current.
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    public String getPlayAction() {
        return P + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return P + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return P + "audio.action.STOP";
    }

    public String getNextAction() {
        return P + "audio.action.NEXT";
    }

    public String getPrevAction() {
        return P + "audio.action.PREV";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist to play; with auto-play on, its current track starts. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A new playlist takes on the service's current state.
            playlist.playbackState = state;
            if (autoPlay && playlist.getCurrentIndex() != -1) {
                play(playlist.getCurrentIndex());
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return current;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** Whether the track comes over the network rather than from the app. */
    public boolean isStreaming() {
        // True for remote files as well as live streams: any non-asset track that is not stopped.
        return current != null && !current.isAsset() && state != PlaybackState.Stopped;
    }

    /** Whether a track is loaded. */
    public boolean isPrepared() {
        return prepared;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public String getNowPlayingText() {
        if (current == null) {
            return "";
        }
        // Artist "A" and title "T" give "A - T"; an empty artist gives "T".
        return TextUtils.isEmpty(current.artist) ? current.title : current.artist + " - " + current.title;
    }

    public int getDuration() {
        // Live streams and unprepared players report -1.
        return prepared && !current.type.isLive() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // The requested position is broadcast at once instead of waiting for the next tick.
            broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    private void play(int index) {
        // Releasing first keeps a single MediaPlayer alive.
        release();
        AudioItem item = playlist == null ? null : playlist.getItem(index);
        if (item == null) {
            stop();
            return;
        }
        // The index and current item change before the broadcasts, so receivers that query the
        // service see the new track.
        playlist.setCurrentIndex(index);
        current = item;
        broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = TextUtils.isEmpty(playlist.folder) ? item.url : playlist.folder + "/" + item.url;
                // The descriptor is closed once setDataSource has taken it.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.url);
            }
            // Preparing is set only after the data source was accepted; an exception skips it and
            // fail() stops playback.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item.title + ": " + e.getMessage());
        }
    }

    private void resume() {
        player.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // Consumed once: with startIndex 30000 the track starts at 30 s, and later tracks start at
        // 0.
        if (startIndex > 0) {
            mediaPlayer.seekTo(startIndex);
            startIndex = 0;
        }
        resume();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Whatever index the playlist advances to is played; one with no item stops playback.
        playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        play(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(current == null ? String.valueOf(what) : current.title + ": " + what);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        stop();
        broadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", message));
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        handler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing) {
            handler.post(positionTicker);
        }
        broadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", newState.name())
                .putExtra(P + "extra.PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        // Adds CATEGORY_DEFAULT to every broadcast from this service.
        sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
