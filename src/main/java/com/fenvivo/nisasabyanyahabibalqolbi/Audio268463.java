package com.fenvivo.nisasabyanyahabibalqolbi;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item-click and context-menu listener, so the control buttons and
 * the playlist adapter call straight back into this instance.
 */
public class Audio268463 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentNavigator = new AndromoActivity.ActivityHelper();

    private int toolbarColor;
    private String statusText;
    /**
     * serviceBinding is set as soon as bindService is requested and serviceBound once
     * onServiceConnected runs; onStop unbinds when either flag is set, so a bind that has not
     * connected yet is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Filled in from the binder in onServiceConnected and cleared in onDestroy; every use in this
     * class is guarded by a null check or by isCurrentPlaylistActive, which includes one.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Filled in by cacheConnection; while it is null the context-menu download and delete actions
     * fall back to sending intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache reconciliation task; onStop cancels it so its loop stops early and
     * onPostExecute skips the list refresh.
     */
    private CacheSyncTask cacheTask;

    /**
     * Root view of the track info dialog, inflated in onCreateDialog; updateTrackInfoViews and
     * onSaveInstanceState read their views from it.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the track info dialog shows; onSaveInstanceState writes them
     * into the bundle and onCreate reads them back, so the dialog can be rebuilt after the
     * activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while the progress dialog is up; it is saved in the
     * instance state, and onCreate treats a restored value as details still showing.
     */
    AudioItem gettingTrackInfoItem;
    InfoTaskBase trackInfoTask;
    /**
     * Compared with a live item's URL by differsFromLastHtml to decide whether stream info is
     * fetched again; it is also saved and restored with the instance state.
     */
    volatile String lastErrorHtml;

    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand; it
     * decides whether onStop saves and onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshList or service connection starts track 0 and then clears it;
     * onCreate resets it to false.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem is the refresh menu entry once the menu exists; refreshProgressShown records a
     * progress request made before that, so onCreateOptionsMenu can replay it.
     */
    private MenuItem refreshItem;
    private boolean refreshProgressShown;
    /**
     * Decides whether the refresh entry stays in the options menu; it is set for expandable
     * playlists and saved in the instance state.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * This activity's playlist; it may be a different object from the one the service holds, so
     * the two are compared with isSameAs rather than by reference.
     */
    private Playlist playlist;

    private AudioCacheStore pendingLoad;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starts at -1 and onCreate fills it with the app-name id; the share actions pass it to
     * AppInfo.getAppName when there is no now-playing text.
     */
    int shareFormat = -1;
    /**
     * A parked set-sound request: the type is 1 ringtone, 2 notification or 3 alarm sound and the
     * index is a playlist position, with -1 in both meaning nothing is pending.
     */
    private int pendingSoundType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tints for the player controls and indicators; applyToolbarTheme replaces both with
     * colours derived from the toolbar theme.
     */
    private int tintColor = 0xdfffffff;
    private int secondaryTintColor = 0xdfffffff;
    /**
     * These flags decide which context-menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them; share also appears as a toolbar action when
     * shareActionEnabled is set.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Toggled on each blink tick; the current-time text is shown when it is true and hidden when
     * it is false.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread; track info results are posted to it so the
     * dialog work runs there.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Builds share text for an item as title, then an optional parenthesised "album, artist, year"
     * part, then the URL when hasUrl is true. Example: title "Song", no album, artist "A", year
     * "1999" and a URL u give "Song (A, 1999) u". With an empty title only the URL is used, and a
     * null item leaves the text empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String textBase = "";
        boolean hasAlbum = false;
        boolean hasArtist = false;
        boolean hasYear = false;

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                if (album != null && album.length() > 0)
                    hasAlbum = true;

                if (artist != null && artist.length() > 0)
                    hasArtist = true;

                if (year != null && year.length() > 0)
                    hasYear = true;

                String appended = item.title;

                // The parenthesised part joins whichever of album, artist and year are present in
                // that order with ", "; with only a year it is "(1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    appended += " (";
                    if (hasAlbum) {
                        appended += album;

                        if (hasArtist)
                            appended += ", " + artist;

                        if (hasYear)
                            appended += ", " + year;
                    }
                    else if (hasArtist) {
                        appended += artist;

                        if (hasYear)
                            appended += ", " + year;
                    }
                    else if (hasYear) {
                        appended += year;
                    }
                    appended += ")";
                }

                // The URL goes after the title with a space; hasUrl decides this, independently of
                // the url emptiness test used in the no-title branch.
                if (item.hasUrl()) {
                    if (appended.length() > 0)
                        appended += " ";

                    appended += item.url;
                }

                textBase = appended;
            }
            // Only display the URL if the track has no title
            else if (item.url != null && item.url.length() > 0) {
                textBase = item.url;
            }
        }

        // The text is passed through the listening_to format string in every case, including when
        // it is empty.
        return getString(R.string.listening_to, textBase);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); cancelListener handles a dismissal by back press or an
     * outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when the service is playing this activity's own playlist; if the service is
     * playing another screen's playlist, play stays visible. The two buttons are looked up on
     * first use and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean active = playing && isCurrentPlaylistActive();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reconciles the cache service's per-URL entries with the playlist and the current playback:
     * it clears stale cached flags, starts queued downloads and sets the current item's playing,
     * streaming or paused state. The activity field must be set before execute, since
     * doInBackground reads all state through it. The result is a Boolean that tells onPostExecute
     * whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio268463 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set by any change made to a cache entry; it decides whether the adapter is notified
            // afterwards.
            boolean itemChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // cleanCache must be true for a cached flag to survive the check below; autoCache
                // decides whether queued items start downloading.
                boolean cleanCache = CachePrefs.isCacheEnabled();
                boolean autoCache = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // serviceItem is the service's current item only when it is playing this
                    // playlist; otherwise an empty item is used as the comparison value.
                    boolean currentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem = currentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int total = activity.playlist.size();

                    // The loop checks isCancelled on each step, so the cancel in onStop ends it
                    // part way through the playlist.
                    for (int i = 0; i < total && !isCancelled(); ++i) {
                        final AudioItem audio = activity.playlist.getItem(i);

                        if (audio != null) {
                            final String audioUrl = audio.url;
                            final boolean currentAudio = audio.matches(serviceItem);
                            CacheItem.CacheState targetState;

                            // Items the cache service has no entry for skip this block and are
                            // only checked against the current playback further down.
                            if (activity.cacheService.hasItem(audioUrl)) {
                                CacheItem item = activity.cacheService.getCacheItem(audioUrl);
                                // Clear the cached flag unless the cached file is confirmed to exist
                                if (item.cached && !(cleanCache && activity.cachedFileExists(audioUrl))) {
                                    itemChanged = true;
                                    activity.cacheService.setCached(audioUrl, false);
                                }

                                // targetState starts as the stored state and is replaced below
                                // only for the item the service is currently on.
                                targetState = item.state;

                                // A queued item starts downloading only when auto-download is
                                // enabled and the item is cacheable and not live; downloadAudio's
                                // flags match the "queue download" menu action.
                                if (autoCache && targetState == CacheItem.CacheState.QUEUED) {
                                    // Start downloading next queued item
                                    if (audio.isCacheable() && !audio.type.isLive()) {
                                        activity.cacheService.downloadAudio(audio.url, false, false);
                                    }
                                }
                                else if ((targetState == CacheItem.CacheState.PLAYING || targetState == CacheItem.CacheState.STREAMING) && (!currentList || !currentAudio)) {
                                    // Items that don't match the current item must not be marked as playing/streaming
                                    itemChanged = true;
                                    activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                }
                            }

                            // For the service's current item the state is taken from the service:
                            // streaming while playing gives STREAMING, other playback gives
                            // PLAYING, paused gives PAUSED. Any other service state leaves the
                            // entry untouched and does not count as a change.
                            if (currentList && currentAudio) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        targetState = CacheItem.CacheState.STREAMING;
                                    else
                                        targetState = CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused()) {
                                    targetState = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }

                                itemChanged = true;
                                activity.cacheService.setStatus(audioUrl, targetState);
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the cached-flag check runs; no download
                    // is started and no playback state is written.
                    final int total = activity.playlist.size();

                    for (int i = 0; i < total && !isCancelled(); ++i) {
                        final AudioItem audio = activity.playlist.getItem(i);

                        if (audio != null) {
                            final String audioUrl = audio.url;

                            if (activity.cacheService.hasItem(audioUrl)
                                    && activity.cacheService.getCacheItem(audioUrl).cached
                                    && !(cleanCache && activity.cachedFileExists(audioUrl))) {
                                itemChanged = true;
                                activity.cacheService.setCached(audioUrl, false);
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed for the untyped AsyncTask; onPostExecute casts it back to Boolean.
            return new Boolean(itemChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled task or an unchanged cache leaves the list as
            // it is.
            Boolean changed = (Boolean)result;

            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies player broadcasts to the controls and list rows. Every broadcast is ignored while
     * this activity's playlist is not the one in the service, so playback started from another
     * screen does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistActive())
                return;

            if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.STATE");
                intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.PLAYER_TYPE", 0);

                // The state extra is turned into the enum by name; a missing extra makes valueOf
                // throw NullPointerException and an unknown name throws IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the service's title and the pause button, stops blinking and
                    // resets the position to 0:00 before any duration is known.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        // Reset seek bar position
                        resetSeekBar();

                        // Change indicator back to play button
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Reset "Listening to ..." text, except if there's an unresolved error
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    // updateSeekBar reads the new duration and position and starts the one-second
                    // polling again.
                    case Playing:
                        updateSeekBar();

                        // Update indicator
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;
                    // Paused shows play and makes the current time blink until another state stops
                    // it.
                    case Paused:
                        // Update indicator
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Update playlist items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn on every state change so their per-track playing or paused
                // marks follow the service.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.POSITION_CHANGED".equals(action)) {
                // The position serves both as seek bar progress and as formatted time, so it must
                // share units with the service's getDuration, which sets the bar's maximum.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            }
            else if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. While the service is stopped and the title shows
                // something other than no_track, the text is blanked instead, the same rule the
                // Stopped case uses.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track))))
                    nowPlayingText = "";

                setTrackTitle(nowPlayingText);
            }
            else if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.ERROR".equals(action)) {
                // The error message becomes the title and is stored in statusText, so it also
                // survives recreation through the saved state; a null message changes nothing.
                String msg = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.ERROR_MESSAGE");

                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles results from the playlist manager service. After a load or an expansion the new
     * playlist is taken from the manager's static current playlist, because the broadcast does not
     * carry it, and the shuffle and repeat modes stored in preferences override whatever the
     * playlist came with.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist loadedPlaylist;

            if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268463.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is replaced, so it compares the service's playlist
                // with the old one; a service without a playlist also counts as the same.
                boolean sameAsCurrent = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = loadRepeatMode();
                Playlist.ShuffleMode shuffle = loadShuffleMode();
                // A null result keeps the existing playlist and skips the whole refresh.
                loadedPlaylist = Audio268463_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Sync current playlist with other components
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateIndicators();
                    // Only the loaded branch saves here; expandPlaylist already asks the manager
                    // to save after expanding.
                    savePlaylist();

                    // When the service held the old version of this playlist, or none, it is
                    // handed the new object and restarts from startIndex 0.
                    if (sameAsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Sync to loaded state
                    updateSeekBar();

                    // The reload redraws the time text as visible, so blinking is started again if
                    // the service is paused on this playlist.
                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Create new playlist
                expandPlaylist();
            }
            else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268463.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsCurrent = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = loadRepeatMode();
                Playlist.ShuffleMode shuffle = loadShuffleMode();
                loadedPlaylist = Audio268463_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Sync current playlist with other components
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateIndicators();

                    if (sameAsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress is hidden whether or not a playlist came back, so a null result does
                // not leave the refresh spinner running.
                hideRefreshProgress();
            }
            else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268463.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268463.PlaylistManager.broadcast.ERROR".equals(action)) {
                String theStatus = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.STATUS");

                if (theStatus != null) {
                    // The status extra is read by enum name, so an unknown value throws; only
                    // ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(theStatus);

                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Stay on this activity
                            hideRefreshProgress();

                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the service without losing its place. If the service's
     * playlist neither matches the old one nor isSameAs the new one, it belongs to another screen
     * and the service is left alone. Otherwise the current index is carried over, the service's
     * playback state is copied in and the service receives the new playlist. With no playlist in
     * the service it simply receives the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist existing = audioService.getPlaylist();

            if (existing != null) {
                Playlist.reset();

                // The index is only recomputed when the service's playlist no longer matches the
                // activity's current one; when it still matches, only the playback state is
                // copied.
                if (!existing.matches(playlist)) {
                    if (!existing.isSameAs(newPlaylist))
                        return;

                    // Example: the service's playlist has index 4 and its item equals the
                    // service's current item, so 4 is reused; if it differs, the current item is
                    // found in the new list by equality and then by URL, say at 2, and 2 is used.
                    int currentIndex = existing.getCurrentIndex();

                    if (currentIndex == -1 || !AudioItem.areSame(existing.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioCurrentItem = audioService.getCurrentItem();

                        if (audioCurrentItem != null) {
                            currentIndex = newPlaylist.indexOf(audioCurrentItem);

                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUrl(audioCurrentItem.url);
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    // Guards against -1 or an out-of-range index, which would leave the new
                    // playlist's own index untouched.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }

                // Copying the service's state lets the list rows show playing or paused for the
                // carried-over track straight away.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Before the options menu exists there is no item to expand, so the request is remembered in
     * refreshProgressShown and replayed by onCreateOptionsMenu once refreshItem is set.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshProgressShown = false;
        }
        else {
            refreshProgressShown = true;
        }
    }

    /**
     * Clears the remembered request too, so a later menu creation does not bring the spinner back.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        refreshProgressShown = false;
    }

    /**
     * Each tick flips the current-time text between visible and invisible; the tick timing is left
     * to Blinker.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Does nothing until the time view has been found; otherwise it leaves the text visible so a
     * stop in the middle of a blink does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up if it is not cached yet, then zeroes it and the current-time text.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setTimeCurrent("0:00");
    }

    /**
     * Both indicators are driven from the stored preferences, not from the playlist objects.
     */
    private void updateIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and a file exists at the
     * path the service gives for that URL.
     */
    private boolean cachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Polls the service position once a second while it plays. It posts itself again only when
     * isPlaying is true, so the chain ends by itself after a pause or stop and also ends when the
     * service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            // Update seekbar
            int position = audioService.getPosition();

            // A position of -1 shows 0:00; the bar still receives -1, which ProgressBar clamps to
            // its range.
            if (position != -1) {
                seekBar.setProgress(position);
                setTimeCurrent(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(position);
                setTimeCurrent("0:00");
            }

            // The next tick is posted on the seek bar, so it runs on the main thread.
            if (audioService.isPlaying()) {
                // Only continue updating if we're still playing
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Looks the seek bar up again on every call instead of using the cached one, since onStop
     * clears the cache. The bar is disabled while there is no service or the service is playing
     * another playlist. When the service is prepared, the bar maximum and the total time come from
     * getDuration, with -1 shown as 0:00.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Disabling the bar keeps the user from seeking in a track this screen does not own.
            if (audioService == null || !isCurrentPlaylistActive()) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);

                // Until the service is prepared the duration is unknown, so only the progress is
                // reset.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // playTrack clears the cached title view, so after starting a track this call
                    // refreshes the title from the service.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    // Example: getDuration returning -1 before the length is known leaves the
                    // total at 0:00 instead of formatting -1.
                    int duration = audioService.getDuration();
                    String totalString = "0:00";

                    if (duration != -1)
                        totalString = TimeFormatter.format(duration);

                    setTimeTotal(totalString);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else {
                    seekBar.setProgress(0);
                }

                // Listen to changes to the seek bar position
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    // Only user drags seek, and only when this playlist is the active one; the
                    // time text follows the drag in either case.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int percent, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive())
                                audioService.seekTo(percent);
                            setTimeCurrent(TimeFormatter.format(percent));
                        }
                    }
                });

                // Update the buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Reconciles playlists when the player service connects. A service with no playlist or an
     * empty one takes this activity's playlist without autoplay. A service already holding the
     * same playlist gives its own object to the activity and adapter, so both work on one
     * instance. pendingRefresh then starts the first track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // Skipped when the activity has no playlist yet; PlaylistManagerReceiver syncs the
            // service once a playlist arrives.
            if (playlist != null && audioService != null) {
                Playlist update = audioService.getPlaylist();

                // Autoplay is turned off so that handing the playlist over does not start
                // playback.
                if (update == null || update.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(update)) {
                    // We use the new playlist now
                    playlist = update;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Update the adapter with the new playlist
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(update);
                }

                // Starts track 0 and clears the flag, so a later connection does not start it
                // again.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service loads this screen's own cache file; on disconnect the pending
     * load is dropped together with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            cacheService.loadCache("Audio268463_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoad = null;
        }
    };

    private void setTimeCurrent(String time) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    private void setTimeTotal(String time) {
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);

        if (timeTotalView != null)
            timeTotalView.setText(time);
    }

    /**
     * statusText is stored even when the view cannot be found, so the title still reaches
     * onSaveInstanceState and comes back after recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int id;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+type);
        }

        return getString(id);
    }

    /**
     * One Toast object is reused, so a quick series of messages replaces the text shown instead of
     * queueing several toasts; null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Makes index current in the playlist and then asks the service to play it. The item is read
     * through the adapter, so the index must be an adapter position; with no item, or no service
     * yet, it returns after only moving the current index. When the service is not bound, the same
     * intent is used to bind it and the seek bar is updated by onServiceConnected instead.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // Get the selected item
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // A missing adapter gives a null item, so the early return below covers it too.
        final AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (selectedItem == null)
            return;

        if (audioService == null)
            return;

        // Play the selected track
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        // The index travels in the TRACK_INDEX extra; the service receives the playlist through
        // setPlaylist above.
        Intent intent = new Intent(audioService.getPlayAction(), null, Audio268463.this, audioService.getClass());
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.TRACK_INDEX", index);
        startService(intent);
        // Dropping the cached title view lets updateSeekBar set the title from the service's new
        // now-playing text.
        trackTitleView = null;

        // Bind only if not bound yet
        if (!serviceBound) {
            // Set before bindService so that onStop unbinds even if the connection has not been
            // made yet.
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
        }

        updateSeekBar();
    }

    /**
     * Receives fetched track details and shows them in the track info dialog. The task and the
     * pending item are cleared first, so the progress dialog's cancel listener finds no task left
     * to cancel. The rest runs through the handler on the main thread: the progress dialog is
     * removed, the dialog fields are filled and the details dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        // Signal that track info has been obtained
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        // Posting keeps all dialog work on the main thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the progress dialog
                    removeDialog(3);

                    // Add the shoutcast entries
                    String shoutcast = "";

                    // emptyInfo is compared by reference, so only that exact instance counts as no
                    // data; a real result adds the song title and listener statistics.
                    if (info != null && info != TrackMetadata.emptyInfo()) {
                        // Example: title "Station" with song "X" becomes "Station", two line
                        // separators, then "X".
                        String line = System.getProperty("line.separator");
                        String title = item.title;
                        if (info.getSongTitle().length() > 0)
                            title += line+line+info.getSongTitle();
                        trackInfoTitle = title;

                        shoutcast += getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)+line;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)+line;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners)+line;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners)+line;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;

                    // Other fields
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Artist, album and year are blanked, so only the title, the stream statistics
                    // and the description appear.
                    trackInfoDescription = item.description;

                    // Reset scroll y to top
                    trackInfoScrollY = 0;

                    // Ensure that we save this state even if it has been started interactively
                    showingTrackInfo = true;

                    // showingTrackInfo is set first so the dialog is saved and restored even when
                    // it was opened from a lookup rather than a tap.
                    showDialog(2);

                    differsFromLastHtml(item.url);
                }
            });
        }
    }

    /**
     * True when the URL is non-null and differs from lastErrorHtml; while lastErrorHtml is null,
     * any non-null URL differs.
     */
    private boolean differsFromLastHtml(String url) {
        boolean differs = url != null && !url.equals(lastErrorHtml);

        return differs;
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the secondary tint; SHUFFLE keeps the
     * current drawable and switches to the primary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicatorView != null) {
            int shuffleColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffleColor = secondaryTintColor;
                    break;
                case SHUFFLE:
                    shuffleColor = tintColor;
                    break;
                default:
                    shuffleColor = secondaryTintColor;

                    shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            // Change the tint if it's active
            shuffleIndicatorView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service's playlist, then to the
     * indicator, and stores it under PLAYLIST_MODE. SHUFFLE reorders the local playlist and
     * redraws the rows.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Change the current playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
            if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        }

        // Change the shared playlist
        Playlist sharedPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (sharedPlaylist != null) {
            sharedPlaylist.shuffleMode = mode;

            // The service's playlist is shuffled only when its content differs from the local
            // playlist just shuffled, or when there is no local playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !sharedPlaylist.isSameContent(playlist) : true))
                sharedPlaylist.shuffle();
        }

        // Update indicator
        updateShuffleIndicator(mode);

        // Store the updated mode for subsequent launches
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next loadShuffleMode sees the new value
                // right away.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the repeat icon in the secondary tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicatorView = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicatorView != null) {
            int repeatColor;
            switch (mode) {
                case OFF:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatColor = secondaryTintColor;
                    break;
                case ONE_TRACK:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    repeatColor = tintColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The filter set here is replaced by the primary tint applied after the
                    // switch.
                    repeatIndicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

                    repeatColor = tintColor;
                    break;
                default:
                    repeatColor = secondaryTintColor;

                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            // Change the tint if it's active
            repeatIndicatorView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service, the local playlist and the indicator, then stores it
     * under REPEAT_MODE and shows the message if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Change the audio service
        if (audioService != null)
            audioService.setRepeatMode(mode);

        // Change the current playlist
        if (playlist != null)
            playlist.repeatMode = mode;

        // Update indicator
        updateRepeatIndicator(mode);

        // Store the updated repeat mode for subsequent launches
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The central test of whether the service is working on this screen's playlist; it is false
     * while the service or playlist is missing.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Asks the playlist manager to load this screen's saved JSON file and passes the age limit
     * along; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Start playlist manager (load)
        Intent intent = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.Audio268463.PlaylistManager.action.LOAD", null, Audio268463.this, Audio268463_PlaylistManager.class);
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", "Audio268463_playlist.json");
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * A colour of -1 means derive the tint from the text colour of the toolbar_theme attribute;
     * when that attribute is missing the tint stays as it was. The secondary tint is the theme's
     * inactive shade of the main tint, or the main tint itself when there is no theme.
     */
    private void applyToolbarTheme(int toolbarColor) {
        // Convert toolbar color into play button tint color
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));

                this.tintColor = toolbarColor;
            }
        }
        else {
            tintColor = toolbarColor;
        }

        // Reset to the main tint first, so without a toolbar theme the indicators match the
        // buttons.
        secondaryTintColor = tintColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            secondaryTintColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), tintColor);

        // Apply tint
        ImageView buttonImage = (ImageView)findViewById(R.id.play);
        if (buttonImage != null)
            buttonImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        buttonImage = (ImageView)findViewById(R.id.pause);
        if (buttonImage != null)
            buttonImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(tintColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(tintColor);

        // Apply tint to buttons
        buttonImage = (ImageView)findViewById(R.id.prev);
        if (buttonImage != null)
            buttonImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        buttonImage = (ImageView)findViewById(R.id.next);
        if (buttonImage != null)
            buttonImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView indicatorButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null)
            indicatorButton.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);

        ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorView != null)
            indicatorView.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);

        // Apply tint to time total
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(tintColor);
    }

    /**
     * Handles the player bar buttons. Play hands this playlist to the service and plays its
     * current index (0 with no playlist); pause and stop send service actions. Previous and next
     * go through the service when it is active and otherwise only move the local current index.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            String name, category;

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio268463.this, audioService.getClass());
                    // With no playlist the index defaults to 0.
                    intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    name = getEventName();
                    category = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, Audio268463.this, audioService.getClass()));
            }
            else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Audio268463.this, audioService.getClass()));
            }
            else if (id == R.id.prev) {
                // When this playlist is not the active one the service is left alone and only the
                // highlighted row moves.
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getPrevAction(), null, Audio268463.this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio268463.this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not the playlist's, so it stays consistent
                // with the indicator.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentRepeatMode = loadRepeatMode();

                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets a track as a system sound once permissions are in place. It needs mounted external
     * storage, a valid index, a non-live item and, for ringtones, a telephony subsystem; each
     * failure shows its own toast. The work itself is done by SetRingtoneService, which receives
     * the item, the playlist folder and the type.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        final String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(Audio268463.this, text, Toast.LENGTH_LONG).show();
            return;
        }

        // The index is checked with isValidIndex, so a stale context-menu index gives the "could
        // not get item" toast instead of an exception.
        if (playlist != null) {
            // Use the current playlist as the context
            AudioItem item = playlist.isValidIndex(index) ? (AudioItem)playlist.getItem(index) : null;

            if (item != null) {
                if (item.type.isLive()) {
                    Toast.makeText(Audio268463.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else {
                    // Need to have a telephony subsystem to set a ringtone!
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio268463.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Set the ringtone
                        Intent intent = new Intent(Audio268463.this, SetRingtoneService.class);
                        // The folder goes along with the item so that the service can find asset
                        // tracks stored under it.
                        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            }
            else {
                Toast.makeText(Audio268463.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // Playlist not ready
            Toast.makeText(Audio268463.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lower-cases the constant activity type and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return String.format("%s_event", "Audio".toLowerCase());
    }

    /**
     * Parks the request and checks storage write permission. Without it, a rationale dialog or the
     * system prompt is shown, with the sound type as request code so onRequestPermissionsResult
     * can map 1, 2 and 3 back to ringtone types. With it granted, the request runs at once and is
     * cleared.
     */
    private void requestSetSound(final int sound, final int index) {
        this.pendingSoundType = sound;
        this.pendingItemIndex = index;

        // Check if we have write permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog asks again only after OK; Cancel, any other button or a
            // dismissal drop the parked request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Audio268463.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Stop attempting the operation
                                        pendingSoundType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Stop attempting the operation
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, sound);
            }
        }
        else {
            // 1 = ringtone, 2 = notification sound, 3 = alarm sound
            switch (sound) {
                case 1:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // Nothing to do
                    break;
            }

            // Cleared after a direct run so a later permission result cannot repeat it.
            pendingSoundType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the list
     * position saved by savePlaylistState. With pendingRefresh set and a service bound, track 0
     * starts when the service is preparing or is paused on another playlist, and the flag is then
     * cleared.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio268463));
        }
        else {
            // Update list data and selection
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Retrieve last scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top of the list when no position has been saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // The flag is cleared only in this branch, so without a playlist or service it waits for
        // onServiceConnected.
        if (pendingRefresh && playlist != null && audioService != null) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist))
                playTrack(0);
            pendingRefresh = false;
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A playlist built
     * with no resources is placed in the manager's static slot first, and the array ids go in the
     * intent. The manager then expands it, saves it, and answers with PLAYLIST_EXPANDED or ERROR,
     * while the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        // Start playlist manager (expand)
        Intent intent = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.Audio268463.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio268463_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio268463/playlist_751157_495624_268463";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist child = expander.build();
        Audio268463_PlaylistManager.setCurrentPlaylist(child);

        // The manager builds the tracks from these four parallel arrays of files, titles,
        // descriptions and types.
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio268463_track_files);
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio268463_track_titles);
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio268463_track_descriptions);
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio268463_track_types);
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", "Audio268463_playlist.json");
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show progress while the playlist is expanded
        showRefreshProgress();
    }

    /**
     * Binds the player service and registers the three receivers, each only when it is not already
     * registered, so a repeated onStart adds no duplicates. The final updateSeekBar leaves the bar
     * disabled until the service connects.
     */
    @Override protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The guard keeps a bind that is still in progress from being requested a second time.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.audio.action.START", null, Audio268463.this, AudioService.class);
            intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvivo.nisasabyanyahabibalqolbi.Audio268463.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268463.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268463.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268463.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Update UI
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * unbinds, unregisters the receivers and drops the cached views, so the next start looks them
     * up in the current layout.
     */
    @Override protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio268463_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister receivers
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Reset views
        trackTitleView = null;
        // The seek bar is forgotten so updateSeekBar looks it up again.
        seekBar = null;

        // Reset refresh
        hideRefreshProgress();
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot instead of the
     * intent, so that slot is filled before the service is started.
     */
    private void savePlaylist() {
        // Start playlist manager (save)
        Intent intent = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.Audio268463.PlaylistManager.action.SAVE", null, Audio268463.this, Audio268463_PlaylistManager.class);
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", "Audio268463_playlist.json");

        Audio268463_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Cancels any running track info lookup and drops the service reference, so later callbacks
     * see no service.
     */
    @Override protected void onDestroy() {
        super.onDestroy();

        // Stop track info retrieval
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * Saves the list position, playback state and current track on every pause.
     */
    @Override protected void onPause() {
        super.onPause();

        // Save list index and selected item position
        savePlaylistState();

        // Reset state
        retainingInstance = false;
    }

    /**
     * Notes that the instance is being retained across a configuration change; onPause resets it.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * From API 23 writing system settings needs a separate grant; earlier versions have none, so
     * true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Parks the request and explains why the write-settings grant is needed. OK opens the system
     * settings screen for this package with request code 50, which onActivityResult handles;
     * Cancel or a dismissal drop the request.
     */
    private void requestWriteSettings(final int sound, final int itemIndex) {
        this.pendingSoundType = sound;
        this.pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Let the user grant the write settings permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Scopes the settings screen to this app's package so it opens
                                // straight on this app's toggle.
                                intent.setData(Uri.parse("package:com.fenvivo.nisasabyanyahabibalqolbi"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Stop attempting the operation
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Stop attempting the operation
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * After the write-settings screen, a parked request moves on to the storage-permission step in
     * requestSetSound; without the grant it is dropped.
     */
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        switch (requestCode) {
            // Returning from the write settings screen
            case 50: {
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingItemIndex != -1)
                        requestSetSound(pendingSoundType, pendingItemIndex);
                }
                else {
                    pendingSoundType = -1;
                    pendingItemIndex = -1;
                }

                break;
            }
        }

        // The base class still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Pins share as a toolbar action when enabled, keeps the refresh entry only for playlists that
     * need it, and replays a progress request made before the menu existed.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is set before the replay so that showRefreshProgress can expand it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshProgressShown)
                showRefreshProgress();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater to the base activity's three-argument variant so it can add its own
        // entries.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem modeItem;
                // Any mode other than SEQUENTIAL ticks "shuffle on".
                int modeId = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                modeItem = shuffleMenu.findItem(modeId);

                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem modeItem;
                Playlist.RepeatMode mode = loadRepeatMode();
                int modeId = R.id.repeat_mode_off;

                switch (mode) {
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                modeItem = repeatMenu.findItem(modeId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Context-menu entries carry the playlist index as their item id and the action as their group
     * id. Groups 1 to 3 set sounds through the write-settings and storage prompts, 4 shares, 6
     * shows track info, and 11 to 19 handle cache and playback actions. Handled actions return
     * true; an unknown group in the nested switch goes to the base class.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        // An item id of -1 carries no index and goes straight to the base class.
        if (index != -1) {
            AudioItem audioItem;
            int groupId = item.getGroupId();

            // Group 6 shows the track info
            if (groupId != 6) {
                boolean playlistUpdated = false;
                Intent intent = null;

                // The label lets the nested actions leave both switches at once and reach the
                // shared return true at the end.
                groups:
                switch (groupId) {
                    // Ringtone
                    case 1:
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                requestSetSound(1, index);
                            }
                            else {
                                requestWriteSettings(1, index);
                            }

                            return true;
                        }

                        break;
                    // Notification sound
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                requestSetSound(2, index);
                            }
                            else {
                                requestWriteSettings(2, index);
                            }

                            return true;
                        }

                        break;
                    // Alarm sound
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                requestSetSound(3, index);
                            }
                            else {
                                requestWriteSettings(3, index);
                            }

                            return true;
                        }

                        break;
                    // Share
                    case 4:
                        // Shares the same text as the share toolbar action, but for the
                        // long-pressed item instead of the current one.
                        if (shareMenuEnabled) {
                            if (playlist != null) {
                                audioItem = playlist.getItem(index);

                                if (audioItem != null) {
                                    String nowPlaying = buildNowPlayingText(audioItem);
                                    String text = nowPlaying;

                                    // Falls back to a "listening to" text that names the app when
                                    // no text was built.
                                    if (text.length() == 0)
                                        text = getString(R.string.listening_to, AppInfo.getAppName(this, shareFormat));

                                    intent = new Intent(android.content.Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            // Not all apps may necessarily be available
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }

                        break;
                    default:
                        switch (groupId) {
                            // Download and play
                            case 11:
                                // Download-and-play starts the download directly through the cache
                                // service when bound and otherwise through an intent with AUTOPLAY
                                // true; live and non-cacheable items are skipped.
                                if (playlist != null) {
                                    audioItem = playlist.getItem(index);

                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        if (cacheService != null) {
                                            cacheService.downloadAudio(audioItem.url, false, true);
                                            // Leaves the inner switch only, so this path ends at
                                            // the return true after it.
                                            break;
                                        }

                                        Intent intentDownload = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intentDownload.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI", audioItem.url);
                                        intentDownload.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.AUTOPLAY", true);
                                        startService(intentDownload);
                                        break;
                                    }
                                }

                                // Reached when nothing qualified; it still ends in the outer
                                // return true.
                                break groups;
                            // Queue download
                            case 12:
                                if (playlist != null) {
                                    audioItem = playlist.getItem(index);

                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        if (cacheService != null) {
                                            cacheService.downloadAudio(audioItem.url, false, false);
                                            return true;
                                        }

                                        Intent intentDownload = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intentDownload.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI", audioItem.url);
                                        intentDownload.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.AUTOPLAY", false);
                                        startService(intentDownload);
                                        return true;
                                    }
                                }

                                break groups;
                            // Cancel download
                            case 13:
                                if (playlist != null && cacheService != null) {
                                    audioItem = playlist.getItem(index);

                                    if (audioItem != null) {
                                        cacheService.cancelDownload(audioItem.url);
                                        return true;
                                    }
                                }

                                break groups;
                            // Play
                            case 14:
                            // Both play groups start the track through playTrack.
                            case 15:
                                playTrack(index);
                                break;
                            // Pause if current
                            case 16:
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);

                                    intent = new Intent(audioService.getPauseAction(), null, Audio268463.this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }

                                break groups;
                            // Stop if current
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);

                                    intent = new Intent(audioService.getStopAction(), null, Audio268463.this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }

                                break groups;
                            // Seek to start
                            case 18:
                                // Seek-to-start rewinds the service only when the item is the
                                // current track of the active playlist; otherwise it just resets
                                // the stored progress in the cache, and the rows are redrawn
                                // either way.
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);

                                        if (cacheService != null)
                                            cacheService.setProgress(playlist.getUrl(index), 0);

                                        playlistUpdated = true;
                                    }
                                    else if (cacheService != null) {
                                        // Example: a non-current item with 30 seconds saved in the
                                        // cache is reset to 0 there without touching playback.
                                        cacheService.setProgress(playlist.getUrl(index), 0);

                                        playlistUpdated = true;
                                    }

                                    if (playlistUpdated) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }

                                break groups;
                            // Remove file corresponding to this url from cache
                            case 19:
                                if (playlist != null) {
                                    audioItem = playlist.getItem(index);

                                    if (audioItem != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteAudio(audioItem.url);
                                            return true;
                                        }

                                        Intent intentDelete = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intentDelete.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI", audioItem.url);
                                        startService(intentDelete);
                                        return true;
                                    }
                                }

                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }

                        // Every nested action that breaks out of the inner switch ends here and
                        // counts as handled.
                        String name = getEventName();
                        String category = getActivityTitleForAnalytics();
                        return true;
                }
            }
            else if (playlist != null) {
                // Group 6: the item is parked and the progress dialog shown; onPrepareDialog for
                // dialog 3 starts the lookup.
                audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    audioItem.type.isLive();
                    gettingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * On returning to an expandable playlist, the manager's status decides what happens: after an
     * expansion the playlist is expanded again, after a save it is reloaded with a limit of
     * 86400000 ms, that is 24 hours.
     */
    @Override protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            // Other statuses leave the current playlist as it is.
            PlaylistStatus status = Audio268463_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Start playlist manager (load) to make sure we're up to date
                loadPlaylist(86400000L);
            }
        }
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * The request code is the sound type chosen in requestSetSound; a grant runs the parked index,
     * and a denial does nothing.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared after every result, including a denial and unknown codes, so no request lingers.
        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Starts the lookup each time the "getting track info" dialog is shown and fills the details
     * dialog each time it is shown. Live items use the stream task unless their URL equals
     * lastErrorHtml, in which case empty info is shown at once. Asset items are read through an
     * asset file descriptor, and other items through StreamInfoTask on their URL.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Getting track info
            case 3: {
                AudioItem infoItem = gettingTrackInfoItem;

                // With no parked item, an error task is posted instead.
                if (infoItem != null) {
                    if (infoItem.type.isLive()) {
                        // A URL equal to lastErrorHtml is not fetched again.
                        if (differsFromLastHtml(infoItem.url)) {
                            gettingTrackInfoItem = infoItem;
                            CallbackHolder streamTask = new CallbackHolder(new TrackLoadListener(this, infoItem));
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{infoItem.url});
                            return;
                        }

                        showTrackInfo(infoItem, TrackMetadata.emptyInfo());
                        return;
                    }

                    // Asset and file lookups share one callback bound to this activity and item.
                    gettingTrackInfoItem = infoItem;
                    TrackInfoCallback callback = new TrackInfoCallback(this, infoItem);

                    // Asset tracks are opened locally instead of being fetched by URL.
                    if (infoItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;

                        try {
                            String fileName = infoItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and file "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder leaves just "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the lookup state is cleared and the
                            // details are shown without metadata.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (handler != null)
                                handler.post(new ShowTrackInfoTask(this, infoItem));

                            return;
                        }
                    }

                    StreamInfoTask fileTask = new StreamInfoTask(callback);
                    trackInfoTask = fileTask;
                    fileTask.execute(new String[]{infoItem.url});
                    return;
                }

                if (handler != null)
                    handler.post(new TrackInfoErrorTask(this));

                break;
            }
            // Track info
            case 2:
                // The details dialog is refilled from the fields each time it is shown, which also
                // covers a dialog restored after recreation.
                updateTrackInfoViews();
                break;
        }
    }

    /** Fills the track info view (dialog 2) from the fields, when that view exists. */
    void updateTrackInfoViews() {
        // Does nothing until the details dialog has been created and marked as showing. Each
        // section shows its heading, divider and text only when its field is non-empty and hides
        // all three otherwise.
        if (showingTrackInfo && trackInfoView != null) {
            // Title
            TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
            // An empty title shows the track_has_no_title text instead of a blank line.
            if (text != null)
                text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

            // Artist
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            // Album
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            // Year
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            // Shoutcast
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            // Description
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after layout, when the restored description
                    // height is known.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        }

    }

    /** Ends the track info lookup: the running task and the pending item are cleared. */
    void resetTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /** The track info dialog opens scrolled to the top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Builds the details dialog (2) and the progress dialog (3). Closing the details dialog by OK
     * or cancel clears showingTrackInfo so it is not restored later. Cancelling the progress
     * dialog stops a running lookup and removes the dialog so the next showDialog builds it anew.
     */
    @Override protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Track info
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is stored in a field because onPrepareDialog and onSaveInstanceState
                // read it after creation.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            // Getting track info
            case 3:
                ProgressDialog dialog = new ProgressDialog(Audio268463.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, cancelling only closes the dialog and leaves
                        // gettingTrackInfoItem as it is.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * playlistUpdated doubles as "handled": when it is false the base class gets the item, and its
     * answer is returned if it handled it. The shuffle entries report false, so the base class
     * sees them too; the repeat entries do nothing without a playlist.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean playlistUpdated;
        Intent intent = null;
        String name, category;
        int id = item.getItemId();

        // Refresh saves the list position and player state before expanding, so refreshList can
        // scroll back afterwards.
        switch (id) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                playlistUpdated = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                playlistUpdated = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    playlistUpdated = true;
                }
                else
                    playlistUpdated = false;

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    playlistUpdated = true;
                }
                else
                    playlistUpdated = false;

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    playlistUpdated = true;
                }
                else
                    playlistUpdated = false;

                break;
            case R.id.share:
                String nowPlaying = "";

                // While the service has a prepared track, the shared text is its now-playing text
                // in the listening_to format plus the track URL; no_track counts as empty.
                // Otherwise the local current item is described by buildNowPlayingText.
                if (audioService != null && audioService.isPrepared()) {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                    else
                        nowPlaying = getString(R.string.listening_to, nowPlaying);

                    // Example: now-playing "Song" with URL u gives the formatted "Song" text, a
                    // space, then u.
                    AudioItem audio = audioService.getCurrentItem();
                    if (audio != null && audio.hasUrl()) {
                        // Include the url
                        if (nowPlaying.length() > 0)
                             nowPlaying += " ";
                        nowPlaying += audio.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Ensure the source URL is included if it's a stream
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                String text = nowPlaying;

                // With nothing to describe, the app's name is shared through the same listening_to
                // format.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, shareFormat));

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                playlistUpdated = true;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Audio268463.this, audioService.getClass()));
                playlistUpdated = true;
                break;
            case R.id.goto_current_track:
                // Scrolls to the current track, or shows a toast when there is none.
                if (playlist != null && playlist.getCurrentItem() != null)
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                playlistUpdated = true;
                break;
            case R.id.refresh:
                // Save list position and player state
                savePlaylistState();

                // Expand the playlist again
                expandPlaylist();

                name = getEventName();
                category = getActivityTitleForAnalytics();

                playlistUpdated = true;

                break;
            default:
                playlistUpdated = false;
                break;
        }

        if (!playlistUpdated) {
            if (super.onOptionsItemSelected(item))
                return true;
        }

        return playlistUpdated;
    }

    /**
     * The shuffle and repeat modes live in this named preferences file, apart from getPreferences,
     * which holds this activity's list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvivo.nisasabyanyahabibalqolbi.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, and, when
     * there is a playlist, its playback state name and current index.
     */
    private void savePlaylistState() {
        // Save list index and selected item position
        if (layoutManager != null) {
            // Saving the first fully visible row means a partly scrolled row is not restored cut
            // off.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The state is saved by enum name, so it can be read back with valueOf.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF; an unknown stored name makes valueOf throw.
     * The fallbacks to the playlist, the service and OFF are used only when getPrefs returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same scheme as loadRepeatMode for shuffle, with SEQUENTIAL as default and final fallback.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Saves the dialog, status and refresh state read back in onCreate; the pending item is saved
     * only when a lookup is running.
     */
    @Override public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (gettingTrackInfoItem != null)
            state.putParcelable("GettingTrackInfo", gettingTrackInfoItem);

        state.putString("LastBad7Html", lastErrorHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save scrollview y
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll position is read from the live view only while the details dialog is
            // showing; otherwise the key is left out and onCreate falls back to 0.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();

                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // Restoring this flag lets onCreateOptionsMenu restart the spinner for an expansion still
        // running after recreation.
        state.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Inflates the player controls, wires the buttons and the list, restores the saved state and
     * then gets a playlist. If the manager is not busy loading, an expandable playlist is loaded
     * through the manager and a fixed one is built here from the resource arrays. If it is
     * loading, only the flags are set and the spinner is shown while an expansion runs.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the main title
        setToolbarTitle(R.string.Audio268463_activity_title);

        // Show the toolbar play controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls come from a ViewStub; if inflating returns nothing the stub is hidden.
        if (stub != null) {
            // Inflate the play controls
            stub.setLayoutResource(R.layout.music_controls);
            // With the inflated id set to -1 (View.NO_ID) the inflated layout keeps the id from
            // its own XML.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Listen to button presses
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Find the list of entries
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list is looked up without a null check, so the layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only once, since the field starts at -1 and nothing resets it.
        if (shareFormat == -1)
            shareFormat = AppInfo.getAppNameId(this);

        boolean showingDetails = false;

        // A restored details dialog or a pending lookup counts as showing details, which forces a
        // fresh load below.
        if (savedInstanceState != null) {
            // Restore custom state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingDetails = showingTrackInfo;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pending item means a lookup was running before recreation.
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
                showingDetails = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Load playlist
        pendingRefresh = false;
        // A load already running in the manager would report back through the receiver, so no
        // second one is started.
        if (!Audio268463_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,R.array.Audio268463_track_types,R.array.Audio268463_track_files);
            // If expandable, start playlist manager (load); reload immediately if track info is showing
            if (playlistExpandable) {
                // Show the refresh action for expandable playlists
                needRefreshAction = true;
                // Normally loading accepts a saved playlist up to 86400000 ms (24 hours) old;
                // while details are showing the limit is 0 instead.
                loadPlaylist(!showingTrackInfo && !showingDetails ? 86400000L : 0L);
            }
            else {
                // Create the playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio268463/playlist_751157_495624_268463";
                // A fixed playlist is built synchronously from the four parallel resource arrays
                // and shown at once.
                Playlist.PlaylistExpander resources = expander.withResources(this, R.array.Audio268463_track_files, R.array.Audio268463_track_titles, R.array.Audio268463_track_descriptions, R.array.Audio268463_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = loadShuffleMode();
                resources.repeatMode = loadRepeatMode();
                resources.ownerClassName = getClass().getName();
                playlist = resources.build();

                refreshList();
            }
        }
        else {
            // On a fresh start the expandable flags are taken from the resources; after recreation
            // the values restored from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio268463_track_types, R.array.Audio268463_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Create UI state that corresponds to the playlist manager state
            if (Audio268463_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Volume should adjust the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Inflate advertising banner(s)
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Track the initial state of the display
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        // The display might be unavailable, so the rotation stays at -1 until it can be read.
        if (display != null)
            displayRotation = display.getRotation();

        // Customize the theme
        applyToolbarTheme(-1);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    // RecyclerView item click listener
    @Override public void onItemClick(int index) {
        // A negative index, such as RecyclerView's -1 for no position, is ignored.
        if (index < 0)
            return;

        // Play the selected track
        playTrack(index);

        String name = getEventName();
        String category = getActivityTitleForAnalytics();
    }

    /**
     * Adds one entry per enabled action, with group ids 6 and 1 to 4 that onContextItemSelected
     * switches on and the row index as item id. Invalid indexes add nothing; a null item gets a
     * generic header and no track info entry.
     */
    @Override public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist == null)
            return;

        if (!playlist.isValidIndex(index))
            return;

        AudioItem item = (AudioItem)playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is added only on devices with telephony, matching the check in
        // startSetRingtone.
        if (ringtoneMenuEnabled && hasTelephony())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

        if (notificationMenuEnabled)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

        if (alarmMenuEnabled)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

        if (shareMenuEnabled)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    @Override protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio268463_activity_title);
        return title;
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Passes the activity and a fixed style name to the shared helper.
     */
    @Override protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A colour of -1 means none: the controls keep their background and only the complement is
     * passed on.
     */
    @Override protected void onToolbarSwatchReady(int color, int complement) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = ((LinearLayout)findViewById(R.id.music_controls));
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        // The complement becomes the tint; -1 makes applyToolbarTheme derive it from the toolbar
        // theme.
        applyToolbarTheme(complement);
    }

    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override protected boolean isDetailActivity() { return false; }

    @Override protected boolean isToolbarEnabled() { return true; }

    @Override protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Counts the device as having telephony when the TelephonyManager is unavailable or reports
     * any phone type other than PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
