/*
 * Binds playlist 268453 to AudioListActivity. The overrides return its resource ids and manager
 * class, send status, busy checks and current-playlist reads and writes to static methods of
 * Audio268453_PlaylistManager, and build track-info helpers tied to this screen.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

/** The screen of playlist 268453: its list, its playlist manager and its track-info helpers. */
public class Audio268453 extends AudioListActivity
{
    @Override
    int[] trackArrays()
    {
        // A track is one entry across all four arrays, so they keep the same length and order:
        // files, titles, descriptions, types.
        return new int[] {R.array.Audio268453_track_files, R.array.Audio268453_track_titles,
            R.array.Audio268453_track_descriptions, R.array.Audio268453_track_types};
    }

    @Override
    int titleRes()
    {
        return R.string.Audio268453_activity_title;
    }

    @Override
    int rowLayout()
    {
        return R.layout.audio_list_row_audio268453;
    }

    @Override
    Class<?> manager()
    {
        return Audio268453_PlaylistManager.class;
    }

    @Override
    PlaylistStatus readStatus()
    {
        return Audio268453_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isLoadingOrExpanding()
    {
        return Audio268453_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isSavingOrExpanding()
    {
        return Audio268453_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist()
    {
        // This static call passes no screen, so every instance of this screen sees the same
        // playlist through getCurrentPlaylist.
        return Audio268453_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        Audio268453_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    CallbackHolder.Callback liveInfoHelper(AudioItem item)
    {
        // Each call makes a new helper holding this screen and the item.
        return new Audio268453MetadataCallback(this, item);
    }

    @Override
    TrackInfoListener fileInfoHelper(AudioItem item)
    {
        return new Audio268453TrackInfoCallback(this, item);
    }

    @Override
    Runnable fallbackHelper(AudioItem item)
    {
        return new Audio268453ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable errorHelper()
    {
        return new Audio268453UnableToGetInfoRunnable(this);
    }
}
