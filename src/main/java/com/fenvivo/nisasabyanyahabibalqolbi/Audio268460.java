/*
 * Runs the audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService whose broadcasts update the now-playing bar (title,
 * seek bar, times, play and pause buttons). The two central pieces of shared state are the
 * `playlist` and `audioService` fields, and most actions first check, through
 * isCurrentPlaylistPlaying, that the service holds this activity's playlist. Expandable playlists
 * go through Audio268460_PlaylistManager: load, expand and save requests are started as intents,
 * and the results come back as broadcasts to PlaylistManagerReceiver, which replaces `playlist`
 * and merges it into the service. onStart binds the service and registers the three receivers, and
 * onStop saves, cancels, unbinds and unregisters them in the reverse order. The row context menu
 * leads to a track info lookup (progress dialog 3, then info dialog 2), a permission chain for
 * setting system sounds, sharing, and cache commands.
 */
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
 * The activity is its own click listener for the now-playing buttons, and the playlist adapter
 * calls back into it for row taps (onItemClick) and for building row context menus
 * (onCreateContextMenu), so all user input funnels through the methods below.
 */
public class Audio268460 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{

    /**
     * One helper is shared by every instance because the field is static; in this class it is used
     * only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * -1 means the app name id has not been looked up yet; onCreate resolves it once, and the
     * share actions pass it to AppInfo.getAppName for the fallback message.
     */
    int appNameIndex = -1;
    /**
     * Set only when onToolbarSwatchReady receives a real background color (not -1), and then
     * painted onto the now-playing controls layout.
     */
    private int toolbarColor;
    private View trackInfoView;      // view for metadata and track info
    /**
     * Vertical scroll offset of the track info dialog's scroll view; captured in
     * onSaveInstanceState only while that dialog is showing, restored in onCreate (default 0),
     * reset to 0 by showTrackInfo, and applied in updateTrackInfoViews after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the contents of the track info dialog: populateTrackInfo fills
     * them, onSaveInstanceState and onCreate carry them across recreation, and
     * updateTrackInfoViews hides every section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;       // information about the stream
                                     // obtained from Shoutcast servers
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; non-null means a lookup is under way, which is why
     * it is saved as a parcelable and, in onCreate, forces a fresh playlist load. showTrackInfo,
     * resetTrackInfo and cancelling the progress dialog set it back to null.
     */
    AudioItem pendingItem;
    /**
     * Task currently fetching track info; it is cancelled with interruption in onDestroy and when
     * the user cancels the progress dialog.
     */
    InfoTaskBase infoTask;
    /**
     * hasNewInfoHtml compares a live item's URL with this value, and when they are equal
     * onPrepareDialog skips the lookup task and opens the dialog with empty metadata; it is
     * declared volatile and carried through saved state.
     */
    volatile String lastInfoHtml;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so that
     * onSaveInstanceState can store it; several branches compare it with the no_track placeholder
     * to decide whether to blank the title.
     */
    private String statusText;

    /**
     * The list shown by the adapter; it may be swapped for the service's own instance in
     * onServiceConnected, or for the manager's current playlist when a load or expand finishes.
     */
    private Playlist playlist;
    /**
     * True when Playlist.isExpandable accepts the track type and file arrays; it decides whether
     * the playlist is built directly from resources or obtained through the manager service, and
     * whether onStop saves and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList and onServiceConnected each start track 0 once and then clear it;
     * onCreate always sets it to false.
     */
    private boolean refreshPending;
    /**
     * Set true when the framework asks for state to keep across a configuration change, and set
     * back to false in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept only while needRefreshAction is true; expanding its action view
     * serves as the busy indicator during an expand.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress made before the options menu existed (or before
     * it was recreated); onCreateOptionsMenu replays it and showRefreshAction or
     * stopRefreshAnimation clears it.
     */
    private boolean progressPending;
    /**
     * Whether the refresh item stays in the options menu; it follows playlistExpandable and is
     * carried across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is meant to be visible; its OK and cancel handlers
     * clear it, updateTrackInfoViews does nothing without it, and onCreate uses it to request a
     * playlist load with maximum age 0.
     */
    boolean showingTrackInfo;
    /**
     * Looked up again by updateSeekBar on every call and set to null in onStop, which also ends
     * the progressRunnable loop at its next tick.
     */
    private SeekBar seekBar;

    /**
     * updatePlayControls keeps exactly one of these two buttons visible at a time: pause while
     * this playlist plays, play otherwise.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Carry a sound request across the permission dialogs and the system settings screen: the type
     * is the context menu group (1 ringtone, 2 notification, 3 alarm) and the index is the row
     * position, with -1 meaning nothing pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;

    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Views looked up lazily and cached; titleView is cleared in onStop and after playTrack so
     * that the next updateSeekBar looks it up again and refreshes the title from the service.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * A single Toast is reused by showToast so that repeated shuffle or repeat toggles replace the
     * text instead of queueing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Starting tints, overwritten by applyToolbarTheme; active tints the main controls and the
     * enabled shuffle or repeat indicator, inactive tints a disabled indicator.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Taken from the binder in onServiceConnected; it stays null until the first connection and is
     * cleared again in onDestroy, so every use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * bindPending marks a bindService call whose connection has not arrived yet, so onStart does
     * not bind twice and onStop still unbinds a connection that is only requested.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * All three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null checks keep each registered at most once.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set by cacheConnection; when it is null the cache commands in onContextItemSelected fall
     * back to starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheStore cacheStore;
    /**
     * Feature switches for the row context menu: each one both hides its entry in
     * onCreateContextMenu and blocks the action in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;       // sharing individual tracks via context menu
    private boolean shareMenuEnabled = true;   // = have 'share' menu item in options menu
    /**
     * Cancelled and dropped in onStop so that a running sync stops looping over the playlist once
     * the screen is gone.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Flipped on every run of the blinker runnable to alternate the current-time view between
     * visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its runnables run on the thread that built the activity;
     * showTrackInfo and onPrepareDialog post dialog work through it so that task callbacks do not
     * touch views directly.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation taken in onCreate; -1 until then or when no display is returned.
     */
    private int lastRotation = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Task that brings the cache state of the playlist items in line with
     * the cache service and the player.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute is called: every step reads the activity's playlist and
         * services through this reference, and the playlist itself is read from the background
         * thread.
         */
        Audio268460 activity;

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Reconciles each playlist row's cache entry with the file on disk, the current settings
         * and the service's playback state, and returns Boolean TRUE when any entry changed so
         * that onPostExecute redraws the list.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            CacheItem cacheItem;
            boolean modified = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // false result means no redraw.
            if (activity.playlist == null || activity.cacheService == null)
            {
                return new Boolean(false);
            }
            // Both settings are read once so that the whole pass works with the same values even
            // if the user changes them meanwhile.
            final boolean cachingEnabled = CachePrefs.isCacheEnabled();
            final boolean queueCache = CachePrefs.isAutoDownloadEnabled();
            if (activity.audioService != null)
            {
                // The service's current item only counts when it plays this same playlist;
                // otherwise AudioItem.empty() is used so that isCurrentSong comes out false for
                // every row.
                final boolean playlistsMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                final AudioItem currentItem = playlistsMatch ?
                    activity.audioService.getCurrentItem() : AudioItem.empty();
                final int count = activity.playlist.size();
                // isCancelled is checked on each item so that the cancel(true) in onStop ends the
                // loop early rather than after the whole list.
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;
                    final String url = item.url;
                    final boolean isCurrentSong = item.matches(currentItem);
                    // Only URLs the cache service already knows are reconciled; a row with no
                    // cache entry can still receive a playing state in the block further down.
                    if (activity.cacheService.hasItem(url))
                    {
                        cacheItem = activity.cacheService.getCacheItem(url);
                        if (cacheItem.cached)
                        {
                            // The user can change the cache settings live
                            if (!(cachingEnabled && activity.isCachedFile(url)))
                            {
                                // A cached flag survives only while caching is enabled and
                                // isCachedFile finds the file at its cache path; otherwise the
                                // flag is cleared and the pass counts as modified.
                                activity.cacheService.setCached(url, false);
                                modified = true;
                            }
                        }
                        final CacheItem.CacheState state = cacheItem.state;
                        // With auto-download on, rows still QUEUED are handed to downloadAudio
                        // with both flags false (the same call as "download only"), except live or
                        // uncacheable items, which stay queued.
                        if (queueCache && state == CacheItem.CacheState.QUEUED)
                        {
                            if (item.isCacheable() && !item.type.isLive())
                            {
                                activity.cacheService.downloadAudio(item.url, false, false);
                            }
                        }
                        else if (state == CacheItem.CacheState.PLAYING ||
                                 state == CacheItem.CacheState.STREAMING)
                        {
                            // Check whether the song is still the current song
                            if (!playlistsMatch || !isCurrentSong)
                            {
                                // A row still marked playing or streaming after playback moved to
                                // another item, or to another playlist, is reset to STOPPED.
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }
                    }
                    // For the current song the cache state mirrors the service: STREAMING or
                    // PLAYING while it plays, PAUSED while paused; in any other service state the
                    // row is left as it is.
                    if (playlistsMatch && isCurrentSong)
                    {
                        if (activity.audioService.isPlaying())
                        {
                            if (activity.audioService.isStreaming())
                            {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                            }
                            else
                            {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                            }
                        }
                        else if (activity.audioService.isPaused())
                        {
                            activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                        }
                        else
                        {
                            // Skips the modified flag, so a stopped or preparing service does not
                            // by itself cause a list redraw.
                            continue;
                        }
                        modified = true;
                    }
                }
            }
            else
            {
                // No audio service
                // The user can change the cache settings live
                final int count = activity.playlist.size();
                // Without a service no playback state is known, so only the cached flags are
                // checked against the settings and the files on disk.
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;
                    final String url = item.url;
                    if (activity.cacheService.hasItem(url) &&
                        activity.cacheService.getCacheItem(url).cached &&
                        !(cachingEnabled && activity.isCachedFile(url)))
                    {
                        activity.cacheService.setCached(url, false);
                        modified = true;
                    }
                }
            }
            // Boxed because the task is raw-typed; onPostExecute casts it back to Boolean.
            return new Boolean(modified);
        }

        /**
         * Runs on the main thread after doInBackground; it redraws the whole list only when
         * something changed and the task was not cancelled in the meantime.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && activity.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    } // end inner class CacheSyncTask

    /**
     * The names come from the string array resource activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * These fixed overrides configure the base activity: not a detail screen, toolbar on, and no
     * custom window color.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Binds the audio service, registers the receivers and refreshes the seek bar each time the
     * activity becomes visible; onStop undoes each of these steps.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is read again on each start, so a preference change made elsewhere takes
        // effect when returning to this screen.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending)
        {
            // Set before bindService so that an onStop arriving before onServiceConnected still
            // unbinds.
            bindPending = true;
            Intent intent = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // PLAYER_TYPE 0 travel in the bind intent, and the result arrives later in
            // audioConnection.
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // Registers for the state, now-playing text, position, track and error broadcasts that
        // AudioServiceReceiver handles.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvivo.nisasabyanyahabibalqolbi.Audio268460.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268460.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268460.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268460.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }
        // Update the seekbar when the activity becomes visible
        updateSeekBar();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: the playlist is saved while `playlist` is still valid, the sync task is
     * cancelled before the service it reads is unbound, and the receivers are removed so that no
     * broadcast reaches views that are about to be dropped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            // No save is requested while the manager is still saving or expanding, so a second
            // write of the same file is not started on top of the running one.
            if (!Audio268460_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindPending)
        {
            // Unbinds even when the connection is only pending, so a bind requested in onStart
            // never outlives the visible activity.
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        // Unregister all receivers when this activity is in the background
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clear UI views, they are looked up again when needed
        titleView = null;
        seekBar = null;
        // Also clears progressPending, so a recreated menu does not restart the spinner for an
        // expand whose result this activity will no longer receive.
        stopRefreshAnimation();
    }

    /**
     * Only expandable playlists are refreshed on return; the manager's stored status decides
     * whether to expand again or just reload the saved file.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refresh();
            // EXPANDED leads to a new expand and an early return; SAVED leads to a load with
            // maximum age 86400000 ms (24 × 60 × 60 × 1000, one day); any other status does
            // nothing here.
            final PlaylistStatus status = Audio268460_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The list position is saved on every pause, and refreshList scrolls back to it the next time
     * the list is filled.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // Save the current list topmost item offset
        savePosition();
        configChanging = false;
    }

    /**
     * Only flags the configuration change; the retained object itself comes unchanged from the
     * base class.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match the reads in onCreate, where this state is restored;
     * onRestoreInstanceState reads nothing itself.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Written only when a lookup is pending, so a missing key reads back as null and no lookup
        // is resumed.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Remember the scroll position of the track info dialog
        if (showingTrackInfo && trackInfoView != null)
        {
            // The scroll offset is captured only while the info dialog is showing; otherwise the
            // key is not written and onCreate falls back to 0.
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Restoration happens in onCreate instead, so this only defers to the base class.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    /**
     * The info task is cancelled with interruption so that its callback does not try to show a
     * dialog on a destroyed activity; the service reference is dropped last.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Stores the list position and player state in the activity-private preferences returned by
     * getPreferences, separate from the shuffle and repeat file used by getPrefs.
     */
    private void savePosition()
    {
        if (layoutManager == null)
        {
            return;
        }
        // Remember the position of the topmost visible list item
        final int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION (for example an empty list, or one with no fully visible row) is stored as
        // 0, so refreshList scrolls back to the top.
        final int listIndex = index == RecyclerView.NO_POSITION ? 0 : index;
        // Save list index and player state
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) return;
        final SharedPreferences.Editor ed = prefs.edit();
        if (ed == null) return;
        ed.putInt("listIndex", listIndex);
        if (playlist != null)
        {
            ed.putString("playerState", playlist.playbackState.name());
            ed.putInt("currentTrack", playlist.getCurrentIndex());
        }
        ed.commit();
    }

    /**
     * Negative positions (no row) are ignored; otherwise the tapped row becomes the current track
     * and starts playing.
     */
    @Override
    public void onItemClick (int position)
    {
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as its item id so that onContextItemSelected can find the
     * row again, and the group id chooses the action: 6 track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position)) return;
        final AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // The track info entry is offered only for rows that return an item; the generic
            // header is used otherwise.
            menu.add(6, position, 0,
                     R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone, notification, alarm tone
        if (ringtoneEnabled && hasPhone())
        {
            menu.add(1, position, 0,
                R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(2, position, 0,
                R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(3, position, 0,
                R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(4, position, 0,
                R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the entry from onCreateContextMenu: getItemId is the row position and getGroupId the
     * action. Groups 11 to 19 act on the cache and playback for that row, and every handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int groupId;
        int position;

        position = item.getItemId();
        // An id of -1 cannot be a row position, so the selection is passed to the base class.
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }
        groupId = item.getGroupId();
        Intent intent;

        switch (groupId)
        {

        // Only records the item and opens the progress dialog; onPrepareDialog then starts the
        // actual lookup for pendingItem.
        case 6:
            // Track info
            if (playlist == null) break;
            final AudioItem trackInfoItem = playlist.getItem(position);
            if (trackInfoItem == null) break;
            trackInfoItem.type.isLive();
            pendingItem = trackInfoItem;
            showDialog(3);
            break;

        // Setting a system sound takes two grants: first the right to write system settings (via
        // the settings screen when missing), then the storage permission in
        // requestRingtonePermission; both paths record the type and row for later.
        case 1:
            if (!ringtoneEnabled) break;
            // Check whether we can write to system settings
            if (canWriteSettings())
            {
                requestRingtonePermission(1, position);
            }
            else
            {
                requestWriteSettingsPermission(1, position);
            }
            break;

        case 2:
            if (!notificationEnabled) break;
            if (canWriteSettings())
            {
                requestRingtonePermission(2, position);
            }
            else
            {
                requestWriteSettingsPermission(2, position);
            }
            break;

        case 3:
            if (!alarmEnabled) break;
            if (canWriteSettings())
            {
                requestRingtonePermission(3, position);
            }
            else
            {
                requestWriteSettingsPermission(3, position);
            }
            break;

        // Shares a plain-text message about the selected row; when buildNowPlayingText yields an
        // empty string, a message with the app name is used instead.
        case 4:
            if (!shareEnabled) break;
            intent = null;
            if (playlist != null)
            {
                final AudioItem shareItem = playlist.getItem(position);
                if (shareItem != null)
                {
                    String msg = buildNowPlayingText(shareItem);
                    // A missing item or a missing playlist produces an error toast and leaves
                    // intent null, so no chooser is started.
                    if (msg.length() == 0)
                    {
                        msg = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameIndex));
                    }
                    intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
            if (intent != null)
            {
                startActivity(intent);
            }
            break;

        // Download and play: live or uncacheable items are skipped, and autoplay is passed as true
        // either directly to the bound cache service or as an extra in a DOWNLOAD intent.
        case 11:
            // Download and play
            if (playlist == null) break;
            final AudioItem downloadItem = playlist.getItem(position);
            if (downloadItem == null ||
                !downloadItem.isCacheable() || downloadItem.type.isLive()) break;
            if (cacheService != null)
            {
                cacheService.downloadAudio(downloadItem.url, false, true);
            }
            else
            {
                intent = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI", downloadItem.url);
                intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.AUTOPLAY", true);
                startService(intent);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

        // Same as the previous case, but with autoplay false, so the file is only fetched.
        case 12:
            // Download only
            if (playlist == null) break;
            final AudioItem queueItem = playlist.getItem(position);
            if (queueItem == null ||
                !queueItem.isCacheable() || queueItem.type.isLive()) break;
            if (cacheService != null)
            {
                cacheService.downloadAudio(queueItem.url, false, false);
            }
            else
            {
                intent = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI", queueItem.url);
                intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.AUTOPLAY", false);
                startService(intent);
            }
            break;

        // Cancelling requires a bound cache service; there is no intent fallback here.
        case 13:
            // Cancel download
            if (playlist == null || cacheService == null) break;
            final AudioItem cancelItem = playlist.getItem(position);
            if (cancelItem != null)
            {
                cacheService.cancelDownload(cancelItem.url);
            }
            break;

        // Groups 14 and 15 both play the row, exactly like a tap on it.
        case 14:
        case 15:
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause applies only when the service holds this playlist and the row is its current item;
        // startIndex 0 and autoplay off are set before the pause action is sent to the service.
        case 16:
            // Pause
            if (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(position))
            {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case 17:
            // Stop
            if (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(position))
            {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
            break;

        // Reset position: for the current row the service seeks to 0 and the cache progress is
        // cleared; for any other row only the cache progress is cleared, which needs a bound cache
        // service. With no cache service and a non-current row nothing changes, so the list is not
        // redrawn.
        case 18:
            // Reset position
            if (audioService != null && playlist != null)
            {
                boolean update = false;
                if (playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUrl(position), 0);
                    }
                    update = true;
                }
                else if (cacheService != null)
                {
                    cacheService.setProgress(playlist.getUrl(position), 0);
                    update = true;
                }
                if (update)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Deletes the row's cached file, directly or by starting the cache service with a DELETE
        // intent when it is not bound.
        case 19:
            // Delete from cache
            if (playlist == null) break;
            final AudioItem deleteItem = playlist.getItem(position);
            if (deleteItem != null)
            {
                if (cacheService != null)
                {
                    cacheService.deleteAudio(deleteItem.url);
                }
                else
                {
                    // Start cache service and pass it the delete command
                    intent = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                    intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI", deleteItem.url);
                    startService(intent);
                }
            }
            break;

        // Unknown groups are left to the base class, which reports whether it handled them.
        default:
            return super.onContextItemSelected(item);

        }
        return true;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL sets the shuffle icon and
     * tints it inactive; any other value gets the same inactive look and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        int color;
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) return;
        switch (shuffleMode)
        {
            case SHUFFLE:
                color = activeColor;
                break;

            case SEQUENTIAL:
                color = inactiveColor;
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, redraws the
     * list, stores the mode under PLAYLIST_MODE, and shows a toast only when text is given (the
     * shuffle button passes text, the menu passes null).
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
            // recyclerView is set in onCreate, so this assumes the activity has been created.
            if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        }
        Playlist audioPlaylist = null;
        if (audioService != null)
        {
            audioPlaylist = audioService.getPlaylist();
        }
        // The service's list is shuffled as well unless it already has the same content as the
        // just-shuffled activity list; with no activity playlist it is always shuffled.
        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !audioPlaylist.isSameContent(playlist) : true))
            {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Save changes to shared preferences
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * OFF shows the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the active
     * tint, ALL_TRACKS the repeat icon; any other value gets the inactive look and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        int color;
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) return;
        switch (repeatMode)
        {
            case OFF:
                color = inactiveColor;
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;

            case ONE_TRACK:
                color = activeColor;
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // The colorPrimary filter set here is replaced by the SRC_IN call at the end of
                // the method, so ALL_TRACKS ends up in the active tint.
                final int bg = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                view.setColorFilter(bg);
                color = activeColor;
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Pushes the mode to the service and the playlist, updates the indicator, stores it under
     * REPEAT_MODE, and toasts only when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        // Save changes to shared preferences
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Creates the adapter on the first call and afterwards only hands it the current playlist;
     * then it scrolls to the listIndex saved by savePosition.
     */
    private void refreshList()
    {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio268460));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Restore list position
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // A missing saved index reads as 0, the top of the list.
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        // A pending refresh starts track 0 only when the service is preparing or is paused on a
        // different playlist; the flag is cleared in every case once both objects exist.
        if (refreshPending && playlist != null && audioService != null)
        {
            final boolean matching = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isPreparing() || (audioService.isPaused() && !matching))
                playTrack(0);
            refreshPending = false;
        }
    }

    /**
     * Marks the row as current, then, when the adapter has an item at that position and the
     * service is set, hands the playlist to the service and sends a play intent with TRACK_INDEX.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            // When the connection was lost but audioService is still set, the same intent is used
            // to bind again; the seek bar is then updated from onServiceConnected instead of here.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio268460_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Builds "audio_event": "Audio".toLowerCase() gives "audio", and "_event" is appended.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the now-playing controls and the list, restores the saved fields, then either
        // requests the playlist from the manager or builds it directly, and finally sets the
        // volume stream, the ad, the rotation and the control colors.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio268460_activity_title);
        // Inflate the now-playing controls
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            viewStub.setInflatedId(View.NO_ID);
            final View view = viewStub.inflate();
            if (view == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Set up the play and pause buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Set up the skip, shuffle and repeat buttons
        final ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null)
            previousButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Show the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // which skips a relayout of the list on each notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameIndex == -1)
            appNameIndex = AppInfo.getAppNameId(this);

        // Becomes true when the saved state shows that a track info lookup was running; together
        // with showingTrackInfo it makes the playlist load use maximum age 0.
        boolean infoTasks = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Check whether we were in the middle of getting some track info
            if (pendingItem != null)
                infoTasks = true;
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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        // When the manager is idle, the playlist source is decided here; when it is already
        // loading or expanding, the result is left to arrive through PlaylistManagerReceiver.
        if (!Audio268460_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio268460_track_types, R.array.Audio268460_track_files);
            if (playlistExpandable)
            {
                // Playlist is expandable, load it from JSON
                needRefreshAction = true;
                // Example: a fresh start with no dialog passes 86400000 ms, while a recreation
                // with the info dialog open passes 0.
                loadPlaylist(showingTrackInfo || infoTasks ? 0L : 86400000L);
            }
            else
            {
                // Playlist is fixed size
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Uses the same playlist id, source and ownerClassName settings as expandPlaylist;
                // the playlist is built from the resource arrays at once and shown immediately.
                builder.playlistId = "Audio268460/playlist_751157_495624_268460";
                final Playlist.PlaylistExpander resourceBuilder = builder.withResources(
                    this,
                    R.array.Audio268460_track_files,
                    R.array.Audio268460_track_titles,
                    R.array.Audio268460_track_descriptions,
                    R.array.Audio268460_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            // The playlist is loading or expanding
            if (savedInstanceState == null)
            {
                // Restored flags are kept after recreation; only a fresh start recomputes whether
                // the playlist is expandable.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio268460_track_types,
                        R.array.Audio268460_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Called before the menu exists, so refreshItem is still null and showRefreshAction
            // only sets progressPending for onCreateOptionsMenu.
            if (Audio268460_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load ad
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Remember the current rotation
        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 means no swatch color yet, so the colors come from the toolbar theme until
        // onToolbarSwatchReady delivers one.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A background of -1 means no swatch color and leaves the layout as it is; the foreground is
     * passed on, where -1 again means "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor)
    {
        if (bgColor != -1)
        {
            toolbarColor = bgColor;
            final LinearLayout nowPlayingLayout =
                (LinearLayout) findViewById(R.id.music_controls);
            if (nowPlayingLayout != null)
            {
                nowPlayingLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(fgColor);
    }

    /**
     * Derives activeColor from the given foreground or the toolbar theme's text color, and
     * inactiveColor from the theme (or equal to activeColor), then tints every control. Example:
     * fg -1 with no toolbar_theme attribute keeps the previous activeColor and sets inactiveColor
     * to that same value.
     */
    private void applyToolbarTheme(int fgColor)
    {
        if (fgColor == -1)
        {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        }
        else
        {
            activeColor = fgColor;
        }
        // Defaults to the active color so that, without a toolbar theme, disabled indicators look
        // the same as enabled ones.
        inactiveColor = activeColor;
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), activeColor);
        }
        // Playback buttons and time texts always get the active color.
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeColor);
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator re-tint them according to the stored mode.
        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeColor);
    }

    /**
     * Checks the submenu entries that match the modes stored in preferences each time the menu is
     * shown, so they follow changes made with the on-screen buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem parent;
        SubMenu childMenu;
        MenuItem modeItem;
        int modeId;

        parent = menu.findItem(R.id.shuffle_mode);
        if (parent != null)
        {
            childMenu = parent.getSubMenu();
            if (childMenu != null)
            {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                modeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                modeItem = childMenu.findItem(modeId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        parent = menu.findItem(R.id.repeat_mode);
        if (parent != null)
        {
            childMenu = parent.getSubMenu();
            if (childMenu != null)
            {
                // repeat_mode_off is the default, so OFF and any value without a case check the
                // "off" entry; ONE_TRACK and ALL_TRACKS pick their own entries.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                modeId = R.id.repeat_mode_off;
                switch (repeatMode) {

                case ONE_TRACK:
                    modeId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    modeId = R.id.repeat_mode_all;
                    break;

                }
                modeItem = childMenu.findItem(modeId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Adjusts the inflated menu, then finishes through the base class's three-argument
     * onCreateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareMenuItem = null;
        // When sharing is enabled the item is always shown as an action with the share icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled)
        {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // refreshItem is captured only while the refresh action is wanted; a progress request
        // saved before recreation is replayed now that the item exists.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                // Show the progress again, the activity was recreated
                showRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Returns true for the items handled here and otherwise defers to the base class; the shuffle
     * entries leave handled false, so the base class also sees them after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        String msg;

        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Shuffle entries work even without a playlist, since setShuffleMode also updates the
            // service's playlist and the preferences.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(),
                                                     null,
                                                     this,
                                                     audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                // Refresh the playlist
                handled = true;
                // The position is saved first because the expand result replaces the playlist and
                // refreshList scrolls back to the stored index.
                savePosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                handled = true;
                if (playlist != null && playlist.getCurrentItem() != null)
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                // Share what the user is listening to
                handled = true;
                // The service's text is used only when it is prepared and the text is not the
                // no_track placeholder, and the URL is appended after a space. Example: text
                // "Song" and URL "u" give the listening_to string for "Song" followed by " u";
                // without a prepared service the playlist's current item is used.
                msg = "";
                // Use the information from the audio service if it's available
                if (audioService != null && audioService.isPrepared())
                {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    {
                        msg = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasUrl())
                    {
                        if (msg.length() > 0) msg += " ";
                        msg += item1.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Fallback when neither the service nor the playlist produced text.
                if (msg.length() == 0)
                {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameIndex));
                }
                final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                break;
            default:
                break;
        }
        // The if/else only passes the base class's result through.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        else
            return true;
    }

    /**
     * Builds "title (album, artist, year) url", keeping only the non-empty parts, and wraps the
     * result in the listening_to string. Example: title "Song", album "Live", artist "Jazz", no
     * year, URL "a.mp3" give "Song (Live, Jazz) a.mp3"; with no title only the URL is used; a null
     * item wraps an empty string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String now = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                now = item.title;
                final String station = item.album;
                final String genre = item.artist;
                final String year = item.year;
                boolean bStation = station != null && station.length() > 0;
                boolean bGenre = genre != null && genre.length() > 0;
                boolean bYear = year != null && year.length() > 0;
                // The brackets appear only when at least one of album, artist or year is present,
                // and ", " is placed only between the parts that exist.
                if (bStation || bGenre || bYear)
                {
                    now += " (";
                    if (bStation)
                    {
                        now += station;
                        if (bGenre)
                            now += ", " + genre;
                        if (bYear)
                            now += ", " + year;
                    }
                    else if (bGenre)
                    {
                        now += genre;
                        if (bYear)
                            now += ", " + year;
                    }
                    else if (bYear)
                        now += year;
                    now += ")";
                }
                // The URL is appended only when there is a title; the title-less branch below uses
                // the URL alone.
                if (item.hasUrl())
                {
                    if (now.length() > 0)
                        now += " ";
                    now += item.url;
                }
            }
            else
            {
                final String streamName = item.url;
                if (streamName != null && streamName.length() > 0)
                {
                    now = item.url;
                }
            }
        }
        // The result always goes through the listening_to format string, so callers get formatted
        // text even for a null item.
        final String msg = getString(R.string.listening_to, now);
        return msg;
    }

    /**
     * Dispatches on the clicked view's id: play, pause and stop become service intents, previous
     * and next either go through the service or only move the local current index, and the two
     * indicators toggle the modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;
        Intent intent;
        final int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands the whole playlist to the service and starts at the playlist's current
            // index, or at 0 when there is no playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.TRACK_INDEX", playlist != null ?
                    playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // Skip to previous track
            if (isCurrentPlaylistPlaying())
            {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                // Without this playlist in the service, skipping only moves the playlist's current
                // index and redraws the rows; nothing is played.
                if (playlist != null)
                {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            // Skip to next track
            if (isCurrentPlaylistPlaying())
            {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                // A manual advance on the local playlist; as with previous, no playback starts.
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggle shuffle mode
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Toggle repeat mode, one track -> all tracks -> off
            final Playlist.RepeatMode repeatMode;
            // Each tap moves one step in the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF, with a
            // toast naming the new mode.
            repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * True only when the cache service is bound, the URL is non-empty, and a file exists at the
     * path the cache service gives for that URL.
     */
    private boolean isCachedFile(String url)
    {
        boolean exists = cacheService != null && url != null && url.length() > 0;
        if (exists)
        {
            final String cacheFilePath = cacheService.getFilePath(url);
            final File cacheFile = new File(cacheFilePath);
            if (!cacheFile.exists())
            {
                exists = false;
            }
        }
        return exists;
    }

    /**
     * True for a non-null value that differs from lastInfoHtml; null always yields false.
     */
    private boolean hasNewInfoHtml(String html)
    {
        if (html != null && !html.equals(lastInfoHtml))
        {
            return true;
        }
        else
            return false;
    }

    /**
     * Fills the Track Info dialog fields
     * @param item
     * @param metadata
     */
    private void populateTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        // With no metadata only the item title is shown and the stream-statistics section is
        // emptied (and so hidden); artist, album and year are always emptied, and the description
        // always comes from the item.
        String content, line;
        final String eol = System.getProperty("line.separator");

        // The empty case is recognised by reference comparison with TrackMetadata.emptyInfo().
        if (metadata == null || metadata == TrackMetadata.emptyInfo())
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else
        {
            // A non-empty song title is placed below the item title after two line separators.
            if (metadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // online != 0 selects the "online" text; after it come current/unique listeners, peak,
            // maximum and bitrate, each on its own line except the last.
            content = getString(metadata.online != 0 ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline) + eol;
            line = getString(R.string.metadata_current_listeners,
                metadata.currentListeners, metadata.uniqueListeners) + eol;
            content += line;
            line = getString(R.string.metadata_peak_listeners,
                metadata.peakListeners) + eol;
            content += line;
            line = getString(R.string.metadata_max_listeners,
                metadata.maxListeners) + eol;
            content += line;
            line = getString(R.string.metadata_bitrate,  metadata.bitrate);
            content += line;
            trackInfoShoutcast = content;
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the Track Info dialog once the track info is available
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // The task and pending item are cleared at once, before the posted work runs, so the
        // progress dialog's cancel handler finds no task to cancel.
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            // Posted through the handler so that a callback from a background task still shows the
            // dialog on the activity's thread.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Remove the 'getting track info' dialog
                    // before showing the track info dialog
                    removeDialog(3);
                    // removeDialog discards the managed progress dialog, so the next showDialog(3)
                    // creates a fresh one; the fields are filled before showDialog(2) so that
                    // onPrepareDialog shows them.
                    populateTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewInfoHtml(item.url);
                }
            });
        }
    }

    /**
     * Turns audio service broadcasts into updates of the now-playing bar and the list; it is
     * registered in onStart and removed in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts are ignored unless the service holds this activity's playlist, so another
            // playlist's playback never changes this screen.
            final String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }
            if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.STATE_CHANGED".equals(action))
            {
                final String state = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.STATE");
                intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState; valueOf throws on null or
                // an unknown name.
                final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                switch (newState)
                {
                    // Playing refreshes the seek bar (which restarts the one-second progress
                    // ticks), shows pause, and stops the blinking so that the time stays visible.
                    case Playing:
                        updateSeekBar();
                        updatePlayControls(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts the blinker, which alternates the
                    // current-time view between visible and invisible.
                    case Paused:
                        updatePlayControls(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    // Stopped resets the bar and time to "0:00", shows play, stops blinking, and
                    // blanks the title unless it already shows the no_track placeholder.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayControls(false);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the service's now-playing text, shows pause even before
                    // audio starts, and resets progress to 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }
                // Update the list to reflect state changes in the current item
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position is in the same units as the seek bar maximum, which updateSeekBar
                // takes from getDuration; nothing changes when the seek bar has been cleared.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String now = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder; a non-empty text arriving while
                // the service is stopped is blanked instead, unless the title is already the
                // placeholder.
                if (now == null || now.length() == 0)
                {
                    now = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track)))
                {
                    now = "";
                }
                setTrackTitle(now);
            }
            else if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.ERROR".equals(action))
            {
                // Errors replace the track title; a broadcast without a message changes nothing.
                final String msg = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    /**
     * Shows the refresh spinner by expanding the item's action view; when the menu item does not
     * exist yet the request is kept in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    /**
     * Collapses the spinner when the item exists and always clears the pending flag.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Looks the bar up again on each call, so it works after onStop cleared it, and disables it
     * unless the service holds this playlist.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;
        if (audioService == null || !isCurrentPlaylistPlaying())
        {
            seekBar.setEnabled(false);
            return;
        }
        seekBar.setEnabled(true);
        // The maximum is the track duration, and position and duration are each shown as "0:00"
        // when the service reports -1. Example: position 65000 becomes TimeFormatter.format(65000)
        // on the bar and the time label.
        if (audioService.isPrepared())
        {
            seekBar.setMax(audioService.getDuration());
            if (titleView == null)
                setTrackTitle(audioService.getNowPlayingText());
            int position = audioService.getPosition();
            int duration;
            String timeFormat;
            if (position != -1)
            {
                seekBar.setProgress(position);
                timeFormat = TimeFormatter.format(position);
            }
            else
            {
                seekBar.setProgress(0);
                timeFormat = "0:00";
            }
            setCurrentTime(timeFormat);
            duration = audioService.getDuration();
            if (duration != -1)
            {
                timeFormat = TimeFormatter.format(duration);
            }
            else
            {
                timeFormat = "0:00";
            }
            setTotalTime(timeFormat);
            // While playing, progressRunnable runs one second later and keeps rescheduling itself
            // until playback stops.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000);
        }
        else
        {
            seekBar.setProgress(0);
        }
        // A new listener replaces the previous one on each call; only drags by the user seek, and
        // only when this playlist is the one in the service, but the time label follows the drag
        // either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStartTrackingTouch(SeekBar bar)
            {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
            {
                if (fromUser && audioService != null)
                {
                    if (isCurrentPlaylistPlaying())
                        audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar)
            {
            }
        });
        // Play controls are synchronised last, after the service and playlist have been checked
        // above.
        updatePlayControls(audioService.isPlaying());
    }

    /**
     * Handles the manager's results: LOADED and EXPANDED replace the activity's playlist and link
     * it to the service, NOT_LOADED falls back to expanding, and ERROR may stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268460.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The modes come from preferences, so the stored user choice wins over whatever
                // the loaded file contains.
                final Playlist.RepeatMode repeatMode;
                final Playlist.ShuffleMode shuffleMode;
                Playlist currentPlaylist;
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // Whether the audio service should take over the newly loaded playlist
                boolean setPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The decision whether the service takes the new list is made before `playlist` is
                // replaced, because it compares the service's list with the old one.
                currentPlaylist = Audio268460_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist runs before refreshList so that the current index and playback
                    // state taken from the service are already set when the rows are drawn.
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list, now carrying the current modes and the merged state, is
                    // written back through the manager.
                    savePlaylist();
                    if (setPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Playback state is re-applied after the swap, including the blinking time
                    // while paused.
                    updateSeekBar();
                    if (audioService != null && isCurrentPlaylistPlaying())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Unable to load playlist from JSON file, expand it instead
                expandPlaylist();
            }
            else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268460.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as LOADED but without a save (the expand intent asked the manager to
                // save) and without a seek bar update; the spinner is stopped even when no
                // playlist arrived.
                final Playlist.RepeatMode repeatMode;
                final Playlist.ShuffleMode shuffleMode;
                Playlist currentPlaylist;
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                boolean setPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                currentPlaylist = Audio268460_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (setPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Hide loading indicator
                stopRefreshAnimation();
            }
            else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268460.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268460.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must be a PlaylistStatus name, since valueOf throws otherwise;
                // this local statusText hides the activity field of the same name.
                final String statusText = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.STATUS");
                if (statusText == null) return;
                boolean stopRefreshAnimation = false;
                // Only an expansion error ends the spinner; load and save errors leave the screen
                // as it is.
                final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                // Check type of error
                switch (status)
                {
                    case ERROR_LOADING:
                        break;

                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation = true;
                        break;
                }
                if (stopRefreshAnimation)
                {
                    stopRefreshAnimation();
                }
            }
        }
    }

    /**
     * Both registered actions are received, but neither branch does anything.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Hands newFileList to the service while keeping playback on the same track. When the
     * service's list does not match the activity's playlist and is not the same set of items
     * either, the method returns without handing anything over; otherwise the current index and
     * playback state are copied across first.
     */
    private void mergePlaylist(Playlist newFileList)
    {
        if (audioService != null && newFileList != null)
        {
            final Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null)
            {
                Playlist.reset();
                // In both receivers `playlist` already refers to newFileList when this is called,
                // so this comparison and the next are both made against the new list.
                if (!playingPlaylist.matches(playlist))
                {
                    // A different set of items means the service keeps its own list and its
                    // current track.
                    if (!playingPlaylist.isSameAs(newFileList))
                    {
                        return;
                    }
                    // The file set hasn't changed but only the order.
                    // Find the current item in the new file list and set it
                    // as the current item.
                    int index = playingPlaylist.getCurrentIndex();
                    // Compared in the currently playing list
                    if (index == -1 || !AudioItem.areSame(playingPlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        final AudioItem oldCurrent = audioService.getCurrentItem();
                        if (oldCurrent != null)
                        {
                            // When the playing list's index no longer points at the service's
                            // current item, that item is searched for in the new list, first as an
                            // item and then by URL. Example: found at 5 gives setCurrentIndex(5);
                            // not found leaves -1, which is rejected below.
                            index = newFileList.indexOf(oldCurrent);
                            if (index == -1)
                                index = newFileList.indexOfUrl(oldCurrent.url);
                        }
                        else
                            index = -1;
                    }
                    // An index that points at the service's current item is applied to the new
                    // list as the same number; an invalid one leaves the new list's current index
                    // unchanged.
                    if (newFileList.isValidIndex(index))
                    {
                        newFileList.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so row indicators show
                // playing or paused correctly.
                newFileList.playbackState = audioService.getPlaybackState();
            }
            // The service receives the new list even when it had no playlist before.
            audioService.setPlaylist(newFileList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Dialog 2 shows the track info and dialog 3 is the indeterminate progress shown while it is
     * fetched; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {

            // The inflated view is kept in trackInfoView because updateTrackInfoViews and
            // onSaveInstanceState reach its children through it.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(
                    trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                        // Both OK and back/outside cancel clear the flag, so the dialog is not
                        // shown again after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            // The same instance is reused by later showDialog(3) calls until removeDialog(3)
            // discards it.
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling only takes effect while a task exists; after showTrackInfo
                        // has cleared infoTask, cancelling leaves the state unchanged.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, so each time dialog 3 opens, a new lookup starts for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        TextView view;
        switch (id)
        {
            // Fills the views from the trackInfo* fields each time dialog 2 is shown.
            case 2:
                updateTrackInfoViews();
                break;

            case 3:
                // Which task runs depends on the item: a live stream uses the callback-holder task
                // (or no task at all), an asset file uses AssetInfoTask, and any other URL uses
                // StreamInfoTask.
                if (pendingItem != null)
                {
                    final AudioItem item = pendingItem;
                    // For live items the lookup runs only when hasNewInfoHtml accepts the URL;
                    // otherwise the dialog opens with empty metadata and no task.
                    if (item.type.isLive())
                    {
                        if (hasNewInfoHtml(item.url))
                        {
                            pendingItem = item;
                            final CallbackHolder bad7InfoTask = new CallbackHolder(
                                new Audio268460$16(this, item));
                            infoTask = bad7InfoTask;
                            bad7InfoTask.execute(item.url);
                        }
                        else
                        {
                            showTrackInfo(item, TrackMetadata.emptyInfo());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        final TrackInfoListener infoCallback = new Audio268460$17(this, item);
                        // Assets are opened through AssetManager.openFd relative to the playlist
                        // folder. Example: folder "music" and URL "a.mp3" give "music/a.mp3"; a
                        // null or empty folder gives "a.mp3".
                        if (item.isAsset())
                        {
                            final AssetInfoTask task = new AssetInfoTask(
                                infoCallback);
                            infoTask = task;
                            try
                            {
                                // The stream is a path relative to the playlist folder
                                final String stream = item.url;
                                final String folder = playlist != null ? playlist.folder : null;
                                final String path = folder != null && !"".equals(folder) ?
                                    folder + "/" + stream : stream;
                                final AssetFileDescriptor descriptor = getAssets().openFd(path);
                                task.execute(descriptor);
                            }
                            catch (IOException exc)
                            {
                                // On an I/O failure the lookup state is cleared before the posted
                                // runnable runs, so it starts with nothing pending.
                                exc.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Audio268460$18(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Any other non-live item is looked up by URL in the background.
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(
                                infoCallback);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(item.url);
                        }
                    }
                }
                else if (handler != null)
                {
                    // With no pending item, for example after a cancelled lookup, a runnable is
                    // posted instead of starting a task.
                    handler.post(new Audio268460$19(this));
                }
                break;

        }
    }

    /** Fills the track info view (dialog 2) from the fields, when that view exists. */
    void updateTrackInfoViews()
    {
        TextView view;
        // Without the flag, or before onCreateDialog has inflated the view, there is nothing to
        // fill.
        if (!showingTrackInfo) return;
        if (trackInfoView == null) return;
        view = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (view != null)
        {
            // A null or empty title falls back to the track_has_no_title text; the title row
            // itself is never hidden.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            {
                view.setText(trackInfoTitle);
            }
            else
            {
                view.setText(getString(R.string.track_has_no_title));
            }
        }
        final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        final TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        // Each section's heading, divider line and text are shown or hidden together, based only
        // on whether its string is non-empty; the same rule repeats for album, year, stream
        // statistics and description.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
            if (artistHeadingView != null)
                artistHeadingView.setVisibility(View.VISIBLE);
            if (artistLineView != null)
                artistLineView.setVisibility(View.VISIBLE);
            if (artistTextView != null)
            {
                artistTextView.setText(trackInfoArtist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeadingView != null)
                artistHeadingView.setVisibility(View.GONE);
            if (artistLineView != null)
                artistLineView.setVisibility(View.GONE);
            if (artistTextView != null)
                artistTextView.setVisibility(View.GONE);
        }
        final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        final View albumLineView = trackInfoView.findViewById(R.id.album_line);
        final TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
            if (albumHeadingView != null)
                albumHeadingView.setVisibility(View.VISIBLE);
            if (albumLineView != null)
                albumLineView.setVisibility(View.VISIBLE);
            if (albumTextView != null)
            {
                albumTextView.setText(trackInfoAlbum);
                albumTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (albumHeadingView != null)
                albumHeadingView.setVisibility(View.GONE);
            if (albumLineView != null)
                albumLineView.setVisibility(View.GONE);
            if (albumTextView != null)
                albumTextView.setVisibility(View.GONE);
        }
        final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        final View yearLineView = trackInfoView.findViewById(R.id.year_line);
        final TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
            if (yearHeadingView != null)
                yearHeadingView.setVisibility(View.VISIBLE);
            if (yearLineView != null)
                yearLineView.setVisibility(View.VISIBLE);
            if (yearTextView != null)
            {
                yearTextView.setText(trackInfoYear);
                yearTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (yearHeadingView != null)
                yearHeadingView.setVisibility(View.GONE);
            if (yearLineView != null)
                yearLineView.setVisibility(View.GONE);
            if (yearTextView != null)
                yearTextView.setVisibility(View.GONE);
        }
        final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        // The stream statistics built by populateTrackInfo are multi-line text in one view.
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
            if (shoutcastHeadingView != null)
                shoutcastHeadingView.setVisibility(View.VISIBLE);
            if (shoutcastLineView != null)
                shoutcastLineView.setVisibility(View.VISIBLE);
            if (shoutcastTextView != null)
            {
                shoutcastTextView.setText(trackInfoShoutcast);
                shoutcastTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (shoutcastHeadingView != null)
                shoutcastHeadingView.setVisibility(View.GONE);
            if (shoutcastLineView != null)
                shoutcastLineView.setVisibility(View.GONE);
            if (shoutcastTextView != null)
                shoutcastTextView.setVisibility(View.GONE);
        }
        // If no description text, then don't show the description heading, bar or text
        final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
        // The saved scroll offset is re-applied only inside this branch, so a dialog with no
        // description opens unscrolled.
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
            if (descriptionHeadingView != null)
                descriptionHeadingView.setVisibility(View.VISIBLE);
            if (descriptionLineView != null)
                descriptionLineView.setVisibility(View.VISIBLE);
            if (descriptionTextView != null)
            {
                descriptionTextView.setText(trackInfoDescription);
                descriptionTextView.setVisibility(View.VISIBLE);
                // Restore the scroll position once the layout is done
                final ScrollView scrollView =
                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    scrollView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else
        {
            if (descriptionHeadingView != null)
                descriptionHeadingView.setVisibility(View.GONE);
            if (descriptionLineView != null)
                descriptionLineView.setVisibility(View.GONE);
            if (descriptionTextView != null)
                descriptionTextView.setVisibility(View.GONE);
        }
    }

    /** Ends the track info lookup: the running task and the pending item are cleared. */
    void resetTrackInfo()
    {
        infoTask = null;
        pendingItem = null;
    }

    /** The track info dialog opens scrolled to the top. */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * The view is found once and cached; unlike titleView, it is not cleared in onStop.
     */
    private void setCurrentTime(String value)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(value);
    }

    private void setTotalTime(String value)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(value);
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state still carries
     * the latest title.
     */
    private void setTrackTitle(String value)
    {
        statusText = value;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(value);
    }

    /**
     * Pause is shown only when playback is reported and the service holds this playlist. Example:
     * playing true while the service plays another playlist still shows the play button.
     */
    private void updatePlayControls(boolean playing)
    {
        final boolean show = playing && isCurrentPlaylistPlaying();
        // Update the play icon visibility
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        // Update the pause icon visibility
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Whether the audio service is playing this activity's playlist.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        // True as soon as the service holds the same playlist, whether it is playing, paused or
        // stopped.
        return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }


    // ---------------------------------------------------------------------------------------------
    // Preferences and settings

    /**
     * Helper method to get the audio activity preferences
     * @return The preferences, if successful, {@code null} otherwise.
     */
    private SharedPreferences getPrefs()
    {
        // A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
        // activity-private file used by savePosition.
        return getSharedPreferences("com.fenvivo.nisasabyanyahabibalqolbi.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Helper method to get the saved Repeat setting.
     * @return The Repeat setting
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null)
        {
            final String name = prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            // The stored name must be a RepeatMode constant, since valueOf throws otherwise; a
            // missing key yields OFF, and the fallbacks below are used only when no preferences
            // object is returned.
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        // Fallback in case preferences read failed
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;

    }

    /**
     * Helper method to get the saved Shuffle setting
     * @return The Shuffle setting
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        final SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null)
        {
            final String name = prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same scheme as getRepeatMode: a missing key yields SEQUENTIAL, and an unknown stored
            // name throws.
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        // Fallback in case preferences read failed
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // ---------------------------------------------------------------------------------------------
    // Helper Methods

    /**
     * Loads the saved playlist, the result is broadcast
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        // The result is not returned here: the manager broadcasts PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
        final Intent intent = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.Audio268460.PlaylistManager.action.LOAD",
            null, this, Audio268460_PlaylistManager.class);
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", "Audio268460_playlist.json");
        // Callers pass 86400000 ms (one day) or 0; the value is passed through unchanged.
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Expands the playlist from the track resources, the result is broadcast
     */
    private void expandPlaylist()
    {
        // The application context is used for this intent, unlike load and save, which use the
        // activity.
        final Intent intent = new Intent(
            "com.fenvivo.nisasabyanyahabibalqolbi.Audio268460.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio268460_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio268460/playlist_751157_495624_268460";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager's current playlist is set to one built with this screen's id, source, modes
        // and owner before the expand starts, while the track resources travel as resource ids in
        // the extras.
        Audio268460_PlaylistManager.setCurrentPlaylist(builder.build());
        // Expand the playlist from the files resource
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio268460_track_files);
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio268460_track_titles);
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio268460_track_descriptions);
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio268460_track_types);
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", "Audio268460_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED branch of the
        // receiver does not save.
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the spinner, which PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops.
        showRefreshAction();
    }

    /**
     * Saves the current playlist
     */
    private void savePlaylist()
    {
        // Only the file name travels in the intent; the playlist object is handed over through the
        // manager's static setCurrentPlaylist just before the service starts.
        final Intent intent = new Intent(
            "com.fenvivo.nisasabyanyahabibalqolbi.Audio268460.PlaylistManager.action.SAVE",
            null, this, Audio268460_PlaylistManager.class);
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", "Audio268460_playlist.json");
        Audio268460_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // ---------------------------------------------------------------------------------------------
    // Service connections
    // ---------------------------------------------------------------------------------------------

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Runs once the bind from onStart or playTrack completes: it takes the service from the
        // binder, refreshes the controls, and then links the activity's playlist and the service's
        // playlist.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is expected to be the app's ServiceBinder; the service comes from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }
            // Link the current playlist to the audio service playlist
            if (playlist != null && audioService != null)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that is the same as ours is adopted, so the activity,
                // the adapter and the service share one instance; a null or empty service list is
                // replaced by ours; a different non-empty list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending refresh starts track 0 once there is a service to play it.
                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag changes; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is asked to use this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.requestCache("Audio268460_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * Blinks the current time view while paused.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        // Each run alternates the time view: the first run hides it because blinkVisible starts
        // false, and the next run shows it again.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the bar and time label from the service's position, and while it plays, posts itself
     * again one second later; the loop ends once playback stops, the service is gone, or the seek
     * bar has been cleared.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;
            else if (seekBar != null)
            {
                final int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    final String timeFormat = TimeFormatter.format(position);
                    setCurrentTime(timeFormat);
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Rescheduling only while playing stops the loop on pause or stop without extra
                // bookkeeping.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * The same click listener handles OK and Cancel and tells them apart by button id; back or
     * outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Second step of setting a sound: it records the request, then either asks for the storage
     * permission (results arrive in onRequestPermissionsResult with the menu group as the request
     * code) or, when it is already granted, applies the sound at once.
     */
    private void requestRingtonePermission(int ringtoneType, int position)
    {
        // Saving the sound file requires the WRITE_EXTERNAL_STORAGE permission
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        pendingRequestType = ringtoneType;
        pendingRequestIndex = position;
        // With the permission missing, a rationale dialog is shown first when the platform
        // suggests one; otherwise the system prompt appears directly.
        if (ContextCompat.checkSelfPermission(this, permission)
            != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                permission))
            {
                final String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg,
                    new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId)
                    {
                        switch (buttonId)
                        {

                            // The request code is the stored menu group, so
                            // onRequestPermissionsResult can map it back to the sound type.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The result will be received in onRequestPermissionsResult()
                                ActivityCompat.requestPermissions(
                                    Audio268460.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;

                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Called when the user cancels the dialog box
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
            }
            else
            {
                // The result will be received in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            }
        }
        else
        {
            // Permission has already been granted
            switch (ringtoneType)
            {
                // Menu groups map to sound types as 1→1 ringtone, 2→2 notification, 3→4 alarm,
                // matching the values accepted by getTypeLabel.
                case 1:
                    setSoundFromItem(position, 1);
                    break;

                case 2:
                    setSoundFromItem(position, 2);
                    break;

                case 3:
                    setSoundFromItem(position, 4);
                    break;
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Checks external storage, the playlist, the row, live status and telephony in that order,
     * each with its own toast, and otherwise starts SetRingtoneService to do the work in the
     * background.
     */
    private void setSoundFromItem(int position, int soundType)
    {
        final String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState))
        {
            if (playlist != null)
            {
                // An out-of-range position, including -1 when nothing was pending, yields a null
                // item and the "could not get selected item" toast.
                final AudioItem item = playlist.isValidIndex(position) ?
                    playlist.getItem(position) : null;
                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones (type 1) need a phone; notification and alarm sounds can be
                    // set on devices without one.
                    if (!hasPhone() && soundType == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Set the sound in the background
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The item, its playlist folder and the sound type are all the service
                    // receives; its outcome is broadcast to SetRingtoneReceiver.
                    intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE counts
     * as none.
     */
    private boolean hasPhone()
    {
        final TelephonyManager telephonyManager = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps sound types 1, 2 and 4 to their labels; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getTypeLabel(int typeValue)
    {
        String typeLabel;

        switch (typeValue)
        {
            case 1:
                typeLabel = getString(R.string.ringtone);
                break;

            case 2:
                typeLabel = getString(R.string.notification_sound);
                break;

            case 4:
                typeLabel = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException(
                    "Invalid type: " + typeValue);
        }
        return typeLabel;
    }

    /**
     * Request codes 1 to 3 are the menu groups passed by requestRingtonePermission; a grant
     * applies the sound for the stored row with the same group-to-type mapping as there.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
    String permissions[], int[] grantResults)
    {
        switch (requestCode) {

            case 1:
            // An empty result array (an interrupted request) or a denial does nothing beyond
            // clearing the pending request.
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setSoundFromItem(pendingRequestIndex, 1);
            }
            break;

            case 2:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setSoundFromItem(pendingRequestIndex, 2);
            }
            break;

            case 3:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setSoundFromItem(pendingRequestIndex, 4);
            }
            break;

            default:
                super.onRequestPermissionsResult(
                    requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, so a stale row is
        // never reused.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * From API 23 writing system settings needs a grant from the user; earlier versions always
     * allow it.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        else
            return true;
    }

    /**
     * First step when the settings grant is missing: it records the request and offers to open the
     * system page where the user can grant it.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int position)
    {
        // Ask the user to grant the WRITE_SETTINGS permission
        pendingRequestType = ringtoneType;
        pendingRequestIndex = position;
        final String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int buttonId)
                {
                    switch (buttonId)
                    {

                        // OK opens the system screen for managing this app's settings-write
                        // permission with request code 50; Cancel, any other button or a dismissal
                        // clears the pending request.
                        case DialogInterface.BUTTON_POSITIVE:
                            // Open the settings page to grant the permission
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.fenvivo.nisasabyanyahabibalqolbi"));
                            // Result returned to onActivityResult
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingRequestIndex = -1;
                            break;

                        default:
                            pendingRequestType = -1;
                            pendingRequestIndex = -1;
                            break;

                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Called when the user cancels the dialog box
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                }
            });
    }

    /**
     * The response code is not used: after the settings screen, canWriteSettings decides whether
     * to continue to the storage permission step with the stored type and row.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent returnedIntent)
    {
        if (requestCode == 50)
        {
            // Continues only when both pending values are still set; a denial clears them.
            if (canWriteSettings())
            {
                // Execute the user's selection
                if (pendingRequestType != -1 && pendingRequestIndex != -1)
                {
                    requestRingtonePermission(
                        pendingRequestType, pendingRequestIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        // The base class sees every result, including code 50.
        super.onActivityResult(requestCode, responseCode, returnedIntent);
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(final String msg)
    {
        if (msg == null || msg.length() <= 0) return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(msg);
            toast.show();
        }
    }
}
