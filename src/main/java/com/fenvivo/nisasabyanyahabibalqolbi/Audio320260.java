/*
 * Binds playlist 320260 to AudioListActivity. The overrides give its resource ids and manager
 * class, route status, busy checks and current-playlist reads and writes to static methods of
 * Audio320260_PlaylistManager, and build the Audio320260$16 to $19 helpers for this screen.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

/** The screen of playlist 320260: its list, its playlist manager and its track-info helpers. */
public class Audio320260 extends AudioListActivity
{
    @Override
    int[] trackArrays()
    {
        // A track is one entry across all four arrays, so they keep the same length and order:
        // files, titles, descriptions, types.
        return new int[] {R.array.Audio320260_track_files, R.array.Audio320260_track_titles,
            R.array.Audio320260_track_descriptions, R.array.Audio320260_track_types};
    }

    @Override
    int titleRes()
    {
        return R.string.Audio320260_activity_title;
    }

    @Override
    int rowLayout()
    {
        return R.layout.audio_list_row_audio320260;
    }

    @Override
    Class<?> manager()
    {
        return Audio320260_PlaylistManager.class;
    }

    @Override
    PlaylistStatus readStatus()
    {
        return Audio320260_PlaylistManager.readStatus(this);
    }

    @Override
    boolean isLoadingOrExpanding()
    {
        return Audio320260_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isSavingOrExpanding()
    {
        return Audio320260_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist()
    {
        // This static call passes no screen, so every instance of this screen sees the same
        // playlist.
        return Audio320260_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        Audio320260_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    CallbackHolder.Callback liveInfoHelper(AudioItem item)
    {
        // Each call makes a new Audio320260$16 holding this screen and the item.
        return new Audio320260$16(this, item);
    }

    @Override
    TrackInfoListener fileInfoHelper(AudioItem item)
    {
        return new Audio320260$17(this, item);
    }

    @Override
    Runnable fallbackHelper(AudioItem item)
    {
        return new Audio320260$18(this, item);
    }

    @Override
    Runnable errorHelper()
    {
        return new Audio320260$19(this);
    }
}
