/*
 * Binds playlist 268456 to AudioListActivity. Its overrides return this playlist's resource ids
 * and manager class, and send status through readStatus, the busy checks and current-playlist
 * access to static methods of Audio268456_PlaylistManager. They also build track-info helpers tied
 * to this screen.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

/** The screen of playlist 268456: its list, its playlist manager and its track-info helpers. */
public class Audio268456 extends AudioListActivity
{
    @Override
    int[] trackArrays()
    {
        // One track is one entry across these four arrays, so files, titles, descriptions and
        // types stay the same length and order.
        return new int[] {R.array.Audio268456_track_files, R.array.Audio268456_track_titles,
            R.array.Audio268456_track_descriptions, R.array.Audio268456_track_types};
    }

    @Override
    int titleRes()
    {
        return R.string.Audio268456_activity_title;
    }

    @Override
    int rowLayout()
    {
        return R.layout.audio_list_row_audio268456;
    }

    @Override
    Class<?> manager()
    {
        return Audio268456_PlaylistManager.class;
    }

    @Override
    PlaylistStatus readStatus()
    {
        return Audio268456_PlaylistManager.readStatus(this);
    }

    @Override
    boolean isLoadingOrExpanding()
    {
        return Audio268456_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isSavingOrExpanding()
    {
        return Audio268456_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist()
    {
        // This static call takes no screen, so all instances of this screen share the playlist it
        // returns.
        return Audio268456_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        Audio268456_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    CallbackHolder.Callback liveInfoHelper(AudioItem item)
    {
        // A new helper is built on every call, holding this screen and the given item.
        return new Audio268456MetadataCallback(this, item);
    }

    @Override
    TrackInfoListener fileInfoHelper(AudioItem item)
    {
        return new Audio268456TrackInfoCallback(this, item);
    }

    @Override
    Runnable fallbackHelper(AudioItem item)
    {
        return new Audio268456ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable errorHelper()
    {
        return new Audio268456UnableToGetInfoRunnable(this);
    }
}
