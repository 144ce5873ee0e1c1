/*
 * Binds playlist 268458 to AudioListActivity. The overrides give its resource ids and manager
 * class, route status, busy checks and current-playlist reads and writes to static methods of
 * Audio268458_PlaylistManager, and build the Audio268458$16 to $19 helpers for this screen.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

/** The screen of playlist 268458: its list, its playlist manager and its track-info helpers. */
public class Audio268458 extends AudioListActivity
{
    @Override
    int[] trackArrays()
    {
        // A track is one entry across all four arrays, so they keep the same length and order:
        // files, titles, descriptions, types.
        return new int[] {R.array.Audio268458_track_files, R.array.Audio268458_track_titles,
            R.array.Audio268458_track_descriptions, R.array.Audio268458_track_types};
    }

    @Override
    int titleRes()
    {
        return R.string.Audio268458_activity_title;
    }

    @Override
    int rowLayout()
    {
        return R.layout.audio_list_row_audio268458;
    }

    @Override
    Class<?> manager()
    {
        return Audio268458_PlaylistManager.class;
    }

    @Override
    PlaylistStatus readStatus()
    {
        return Audio268458_PlaylistManager.readStatus(this);
    }

    @Override
    boolean isLoadingOrExpanding()
    {
        return Audio268458_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isSavingOrExpanding()
    {
        return Audio268458_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist()
    {
        // This static call passes no screen, so every instance of this screen sees the same
        // playlist.
        return Audio268458_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        Audio268458_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    CallbackHolder.Callback liveInfoHelper(AudioItem item)
    {
        // Each call makes a new Audio268458$16 holding this screen and the item.
        return new Audio268458$16(this, item);
    }

    @Override
    TrackInfoListener fileInfoHelper(AudioItem item)
    {
        return new Audio268458$17(this, item);
    }

    @Override
    Runnable fallbackHelper(AudioItem item)
    {
        return new Audio268458$18(this, item);
    }

    @Override
    Runnable errorHelper()
    {
        return new Audio268458$19(this);
    }
}
