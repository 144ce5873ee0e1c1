/*
 * Binds playlist 320329 to AudioListActivity. The overrides give its resource ids and manager
 * class, and route status and busy checks to Audio320329_PlaylistManager. The playlist is read and
 * written through getLoadedPlaylist and setLoadedPlaylist, and the Audio320329$16 to $19 helpers
 * are built for this screen.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

/** The screen of playlist 320329: its list, its playlist manager and its track-info helpers. */
public class Audio320329 extends AudioListActivity
{
    @Override
    int[] trackArrays()
    {
        // A track is one entry across all four arrays, so they keep the same length and order:
        // files, titles, descriptions, types.
        return new int[] {R.array.Audio320329_track_files, R.array.Audio320329_track_titles,
            R.array.Audio320329_track_descriptions, R.array.Audio320329_track_types};
    }

    @Override
    int titleRes()
    {
        return R.string.Audio320329_activity_title;
    }

    @Override
    int rowLayout()
    {
        return R.layout.audio_list_row_audio320329;
    }

    @Override
    Class<?> manager()
    {
        return Audio320329_PlaylistManager.class;
    }

    @Override
    PlaylistStatus readStatus()
    {
        return Audio320329_PlaylistManager.readStatus(this);
    }

    @Override
    boolean isLoadingOrExpanding()
    {
        return Audio320329_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isSavingOrExpanding()
    {
        return Audio320329_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist()
    {
        // This static call passes no screen, so every instance of this screen sees the same
        // playlist.
        return Audio320329_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        Audio320329_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    CallbackHolder.Callback liveInfoHelper(AudioItem item)
    {
        // Each call makes a new Audio320329$16 holding this screen and the item.
        return new Audio320329$16(this, item);
    }

    @Override
    TrackInfoListener fileInfoHelper(AudioItem item)
    {
        return new Audio320329$17(this, item);
    }

    @Override
    Runnable fallbackHelper(AudioItem item)
    {
        return new Audio320329$18(this, item);
    }

    @Override
    Runnable errorHelper()
    {
        return new Audio320329$19(this);
    }
}
