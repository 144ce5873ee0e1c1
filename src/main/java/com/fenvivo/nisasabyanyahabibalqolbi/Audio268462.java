/*
 * Binds playlist 268462 to AudioListActivity. It reads status through getStatus, answers the busy
 * checks with the manager's isLoading and isSaving, and keeps the current playlist in
 * Audio268462_PlaylistManager. It builds the Audio268462$16 to $19 helpers for this screen.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

/** The screen of playlist 268462: its list, its playlist manager and its track-info helpers. */
public class Audio268462 extends AudioListActivity
{
    @Override
    int[] trackArrays()
    {
        // A track is one entry across the four arrays, so files, titles, descriptions and types
        // keep the same length and order.
        return new int[] {R.array.Audio268462_track_files, R.array.Audio268462_track_titles,
            R.array.Audio268462_track_descriptions, R.array.Audio268462_track_types};
    }

    @Override
    int titleRes()
    {
        return R.string.Audio268462_activity_title;
    }

    @Override
    int rowLayout()
    {
        return R.layout.audio_list_row_audio268462;
    }

    @Override
    Class<?> manager()
    {
        return Audio268462_PlaylistManager.class;
    }

    @Override
    PlaylistStatus readStatus()
    {
        return Audio268462_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isLoadingOrExpanding()
    {
        // This check goes to Audio268462_PlaylistManager.isLoading, and isSavingOrExpanding below
        // goes to isSaving.
        return Audio268462_PlaylistManager.isLoading(this);
    }

    @Override
    boolean isSavingOrExpanding()
    {
        return Audio268462_PlaylistManager.isSaving(this);
    }

    @Override
    Playlist getManagerPlaylist()
    {
        // This static call takes no screen, so all instances share this playlist.
        return Audio268462_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        Audio268462_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    CallbackHolder.Callback liveInfoHelper(AudioItem item)
    {
        // Each call makes a new Audio268462$16 holding this screen and the item.
        return new Audio268462$16(this, item);
    }

    @Override
    TrackInfoListener fileInfoHelper(AudioItem item)
    {
        return new Audio268462$17(this, item);
    }

    @Override
    Runnable fallbackHelper(AudioItem item)
    {
        return new Audio268462$18(this, item);
    }

    @Override
    Runnable errorHelper()
    {
        return new Audio268462$19(this);
    }
}
