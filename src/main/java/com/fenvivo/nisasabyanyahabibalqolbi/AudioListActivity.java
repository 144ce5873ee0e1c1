/*
 * Lists one playlist and looks up a track's details on request; nothing plays from this screen.
 * The playlist either comes straight from the track arrays or goes through a per-screen manager
 * service. That service is sent LOAD, EXPAND and SAVE intents, and its answers arrive as
 * broadcasts to a receiver that lives from onStart to onStop. An expandable playlist is loaded on
 * create, expanded again or reloaded on restart, and saved on stop. Picking a row's menu item sets
 * pendingItem and shows dialog 3, whose preparation starts the lookup task; showTrackInfo later
 * swaps in dialog 2, filled from the trackInfo fields. Those fields, pendingItem, lastBadHtml and
 * the scroll offset survive through the saved state.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * What the screens without player controls share: the list of their playlist, which their own
 * playlist manager loads, expands and saves, and a track's info from the row's context menu
 * (dialog 3 while the lookup runs, then dialog 2). Each screen names its resources, its manager's
 * members and its four track-info helpers.
 */
public abstract class AudioListActivity extends AndromoActivity
    implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Prefix of every action, broadcast and extra name used here and by the manager intents.
     */
    private static final String P = "com.fenvivo.nisasabyanyahabibalqolbi.";

    /**
     * Texts that dialog 2 shows; a null or empty one hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from just before dialog 2 is shown until its OK button or cancel; updateTrackInfoViews
     * and the scroll save do nothing while it is false.
     */
    boolean showingTrackInfo;
    /** The URL of the last live stream whose lookup failed. */
    volatile String lastBadHtml;

    /**
     * The track whose lookup dialog 3 runs; resetTrackInfo sets it back to null.
     */
    private AudioItem pendingItem;
    /**
     * Kept so that cancelling dialog 3 can cancel the running lookup.
     */
    private InfoTaskBase infoTask;
    /**
     * Created with the activity, so everything posted to it runs on the main thread.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    private int trackInfoScrollY;
    private Playlist playlist;
    /**
     * Decided once in onCreate; it picks the manager path in onRestart and onStop.
     */
    private boolean playlistExpandable;
    private RecyclerView recyclerView;
    private BroadcastReceiver playlistReceiver;

    /** The track arrays: files, titles, descriptions, types. */
    abstract int[] trackArrays();

    abstract int titleRes();

    abstract int rowLayout();

    abstract Class<?> manager();

    /**
     * Read in onRestart to pick between expanding and reloading.
     */
    abstract PlaylistStatus readStatus();

    /**
     * Checked in onCreate so a load or expansion already under way is not started twice.
     */
    abstract boolean isLoadingOrExpanding();

    /**
     * Checked in onStop so no save is sent while the manager is saving or expanding.
     */
    abstract boolean isSavingOrExpanding();

    abstract Playlist getManagerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    abstract CallbackHolder.Callback liveInfoHelper(AudioItem item);

    abstract TrackInfoListener fileInfoHelper(AudioItem item);

    abstract Runnable fallbackHelper(AudioItem item);

    abstract Runnable errorHelper();

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(titleRes());
        // The track info state that onSaveInstanceState wrote: a pending lookup starts again here.
        if (savedInstanceState != null)
        {
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Falls back to 0 when the state was saved with dialog 2 hidden, because the offset is
            // then not written.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, rowLayout()));
        final int[] arrays = trackArrays();
        // Uses the types array and the files array, indexes 3 and 0.
        playlistExpandable = Playlist.isExpandable(this, arrays[3], arrays[0]);
        // A load or expansion already running, for example after a rotation, reports back itself.
        if (!isLoadingOrExpanding())
        {
            if (playlistExpandable)
                loadPlaylist(86400000L);
            else
                setPlaylist(newPlaylist().withResources(this, arrays[0], arrays[1], arrays[2], arrays[3]).build());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is kept only while the track info dialog is up; otherwise onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // For a subclass AudioFoo this is
        // "com.fenvivo.nisasabyanyahabibalqolbi.AudioFoo.PlaylistManager.broadcast.", followed by
        // each action name.
        final String broadcast = managerPrefix() + "broadcast.";
        final IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_SAVED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addAction(broadcast + "ERROR");
        // An intent matches a filter only if the filter holds every category the intent carries,
        // so broadcasts tagged CATEGORY_DEFAULT need it listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                final String action = intent.getAction();
                // Both answers mean the manager now holds the playlist, so it is read back from
                // there. SAVED and ERROR are received but change nothing.
                if ((broadcast + "PLAYLIST_LOADED").equals(action) || (broadcast + "PLAYLIST_EXPANDED").equals(action))
                    setPlaylist(getManagerPlaylist());
                else if ((broadcast + "PLAYLIST_NOT_LOADED").equals(action))
                    expandPlaylist();
            }
        };
        // A new receiver object is made on each start; onStop unregisters exactly that one.
        registerReceiver(playlistReceiver, filter);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            // An expanded playlist that was not saved is expanded again; a saved one is reloaded.
            final PlaylistStatus status = readStatus();
            // Any other status does nothing.
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Expansion already saves afterwards because SAVE_AFTER_EXPANDING is true, so no separate
        // save is sent while the manager is busy. The save is sent before the receiver goes away.
        if (playlistExpandable && !isSavingOrExpanding())
            savePlaylist();
        unregisterReceiver(playlistReceiver);
    }

    private String managerPrefix()
    {
        return P + getClass().getSimpleName() + ".PlaylistManager.";
    }

    private Playlist.PlaylistExpander newPlaylist()
    {
        final String name = getClass().getSimpleName();
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // For a class AudioFoo this gives "AudioFoo/playlist_751157_495624_Foo". The first five
        // characters are dropped whatever they are, so the simple name must be at least five
        // characters long.
        builder.playlistId = name + "/playlist_751157_495624_" + name.substring("Audio".length());
        builder.title = getString(titleRes());
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.ownerClassName = getClass().getName();
        return builder;
    }

    private void setPlaylist(Playlist newPlaylist)
    {
        // A null result is ignored, so the list already shown stays in place.
        if (newPlaylist == null) return;
        playlist = newPlaylist;
        ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
    }

    private Intent managerIntent(String action)
    {
        // An explicit intent to the manager() class, whose action is, for example, the prefix plus
        // "action.LOAD". The file name for AudioFoo is "AudioFoo_playlist.json".
        return new Intent(managerPrefix() + "action." + action, null, this, manager())
            .putExtra(P + "PlaylistManager.extra.FILENAME", getClass().getSimpleName() + "_playlist.json");
    }

    /** Loads the saved playlist; the result is broadcast. */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        startService(managerIntent("LOAD").putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs));
    }

    /** Expands the playlist from the track arrays and saves it; the result is broadcast. */
    private void expandPlaylist()
    {
        final int[] arrays = trackArrays();
        // The manager gets a new, empty playlist with this screen's id and title before EXPAND, so
        // it has something to fill.
        setManagerPlaylist(newPlaylist().build());
        startService(managerIntent("EXPAND")
            .putExtra(P + "PlaylistManager.extra.FILES_RES_ID", arrays[0])
            .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", arrays[1])
            .putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", arrays[2])
            .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", arrays[3])
            .putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
    }

    private void savePlaylist()
    {
        // Hands over the list this screen shows, which is still null if no playlist ever arrived.
        setManagerPlaylist(playlist);
        startService(managerIntent("SAVE"));
    }

    @Override
    public void onItemClick(int position)
    {
        // Nothing plays here: a row's actions are in its context menu.
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        final AudioItem item = playlist == null ? null : playlist.getItem(position);
        // No menu is built for a position that has no item.
        if (item == null) return;
        menu.setHeaderTitle(item.title);
        // The item id carries the row position back to onContextItemSelected; group 6 tells this
        // entry apart from any other menu item.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item is looked up again at selection time, and only an existing one starts a lookup.
        if (item.getGroupId() == 6 && playlist != null && playlist.getItem(item.getItemId()) != null)
        {
            // Preparing dialog 3 starts the lookup for the pending item.
            pendingItem = playlist.getItem(item.getItemId());
            // showDialog runs onPrepareDialog on every call, even when the dialog already exists,
            // so each choice starts a new lookup.
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == 2)
        {
            // Kept so that updateTrackInfoViews and onSaveInstanceState can reach the views; it is
            // made once for each created dialog 2.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            final DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int button)
                {
                    showingTrackInfo = false;
                }
            };
            return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, closed).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
        }
        if (id == 3)
        {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (infoTask != null)
                        infoTask.cancel(true);
                    // Clears the pending item, so a dialog 3 shown later does not resume the
                    // cancelled lookup.
                    resetTrackInfo();
                    // Drops the managed dialog, so the next lookup creates dialog 3 afresh.
                    removeDialog(3);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Dialog 2 is filled each time it is shown, because the managed dialog is reused.
            updateTrackInfoViews();
            return;
        }
        final AudioItem item = pendingItem;
        if (id != 3) return;
        if (item == null)
        {
            // Dialog 3 with no pending item ends through the error helper.
            handler.post(errorHelper());
        }
        else if (item.type.isLive())
        {
            // A stream whose last lookup failed is shown without asking its server again.
            if (item.url != null && !item.url.equals(lastBadHtml))
            {
                final CallbackHolder.Callback helper = liveInfoHelper(item);
                // Wraps the helper so that an error also clears the lookup state.
                final CallbackHolder task = new CallbackHolder(new CallbackHolder.Callback()
                {
                    @Override
                    public void onSuccess(TrackMetadata metadata)
                    {
                        helper.onSuccess(metadata);
                    }

                    @Override
                    public void onError(String html, int code)
                    {
                        // The helper keeps the URL; the lookup then ends with the error toast.
                        helper.onError(html, code);
                        resetTrackInfo();
                        handler.post(errorHelper());
                    }
                });
                // Set before execute, so a cancel of dialog 3 reaches this task.
                infoTask = task;
                task.execute(item.url);
            }
            else
                showTrackInfo(item, TrackMetadata.emptyInfo());
        }
        else if (item.isAsset())
        {
            final AssetInfoTask task = new AssetInfoTask(fileInfoHelper(item));
            infoTask = task;
            try
            {
                final String folder = playlist != null ? playlist.folder : null;
                final AssetFileDescriptor descriptor = getAssets().openFd(
                    folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
                task.execute(descriptor);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // When the asset cannot be opened, the task is never run and the fallback helper
                // reports the item instead.
                handler.post(fallbackHelper(item));
            }
        }
        else
        {
            // Any track that is neither live nor an asset is looked up by its URL.
            final StreamInfoTask task = new StreamInfoTask(fileInfoHelper(item));
            infoTask = task;
            task.execute(item.url);
        }
    }

    /** Shows what a live-stream lookup found; the dialog work is posted, as the lookup may call from elsewhere. */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // Runs at once, before the post, so pendingItem is already null by the time dialog 3
        // closes.
        resetTrackInfo();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(3);
                final String eol = System.getProperty("line.separator");
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // Compared by identity with the object emptyInfo() returns; only other, non-null
                // metadata adds the server data.
                if (metadata != null && metadata != TrackMetadata.emptyInfo())
                {
                    if (metadata.getSongTitle().length() > 0)
                        trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                    // A non-zero online value picks the online text. Five lines follow: status,
                    // current and unique listeners, peak, maximum and bitrate.
                    trackInfoShoutcast = getString(metadata.online != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                        + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol
                        + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol
                        + getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol
                        + getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                // Emptied so that these three sections hide for a live stream.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                prepareTrackInfoDialog();
                // Must be set before showDialog(2), because its onPrepareDialog fills nothing
                // while this is false.
                showingTrackInfo = true;
                showDialog(2);
            }
        });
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
        // Only a fresh lookup resets the offset; after a restore the value read in onCreate is
        // used.
        trackInfoScrollY = 0;
    }

    /** Fills the track info view (dialog 2) from the fields, when that view exists. */
    void updateTrackInfoViews()
    {
        if (!showingTrackInfo || trackInfoView == null) return;
        final TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        // A null or empty title shows the no-title text instead.
        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
            trackInfoTitle : getString(R.string.track_has_no_title));
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        // Posted to the scroll view so that the scroll runs after the new texts are laid out.
        scrollView.post(new Runnable()
        {
            @Override
            public void run()
            {
                scrollView.scrollTo(0, trackInfoScrollY);
            }
        });
    }

    /** A section's heading, line and text show together when it has a text, and hide otherwise. */
    private void showSection(int heading, int line, int text, String value)
    {
        // A null or empty value gives GONE; any other value gives VISIBLE.
        final int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(heading).setVisibility(visibility);
        trackInfoView.findViewById(line).setVisibility(visibility);
        final TextView textView = (TextView) trackInfoView.findViewById(text);
        textView.setText(value);
        textView.setVisibility(visibility);
    }
}
