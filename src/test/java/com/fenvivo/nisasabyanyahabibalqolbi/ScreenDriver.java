/*
 * Drives one screen as a person would, starting from the launcher and sharing one Host, and with
 * it one player service, across every screen it opens. Each action (tap, click, pick, menu,
 * confirm, grant) is followed by host.run() so the work it queued finishes before the test looks.
 * The driver also prepares what screens read: tags for bundled assets through Robolectric's media
 * retriever, saved playlists, and managed dialogs across a rotation. controller and activity
 * always refer to the screen open now; close() clears the controller, and open() and rotate()
 * replace both.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Opens a screen from the launcher, as a tap does, and works it as a person would. */
final class ScreenDriver {
    static final String P = "com.fenvivo.nisasabyanyahabibalqolbi.";
    /**
     * One host for the driver's lifetime, so closing a screen does not stop the player.
     */
    final Host host = new Host();
    final String screen;
    /**
     * Null when no screen is open; close() relies on that to do nothing twice.
     */
    ActivityController<? extends Activity> controller;
    Activity activity;

    ScreenDriver(String screen) {
        this.screen = screen;
        // player() asks the host for this same class, so the tests read the service set up here.
        host.service(AudioService.class);
        // A file descriptor is known by the file it opens, as the device knows its files.
        DataSource.setFileDescriptorTransform((fd, offset) -> path(fd) + "@" + offset);
    }

    /**
     * Reads the descriptor's private int and resolves /proc/self/fd/<n> to the file it opens; if
     * either step fails, the descriptor's own string is used. With the key path@offset, the
     * descriptor opened by tag() and the one the app opens later for the same asset give the same
     * key, so the tags are found.
     */
    private static String path(FileDescriptor fd) {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString();
        } catch (ReflectiveOperationException | IOException e) {
            return fd.toString();
        }
    }

    /** The tags the device's retriever finds in a bundled asset. */
    void tag(String asset, String artist, String album, String year) throws IOException {
        try (AssetFileDescriptor fd = host.app.getAssets().openFd(asset)) {
            // Keyed with the asset's start offset and length inside the package, the way the app's
            // retriever will see it.
            DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        }
    }

    /** Back to the launcher: the screen that was open goes. */
    void close() {
        if (controller != null) {
            // Torn down in order so the screen's pause and stop handling runs before it goes.
            controller.pause().stop().destroy();
            controller = null;
            // Lets work queued by the teardown finish before the next screen opens.
            host.run();
        }
    }

    /** A playlist the screen saved before: its manager loads it on the next start. */
    void saved(AudioItem... items) throws IOException {
        String number = screen.substring("Audio".length());
        // The same id form the manager's playlists use, with the number after "Audio"; for
        // Audio268460 it ends in _268460.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(screen + "/playlist_751157_495624_" + number, "");
        String[] files = new String[items.length];
        String[] titles = new String[items.length];
        String[] descriptions = new String[items.length];
        String[] types = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            files[i] = items[i].url;
            titles[i] = items[i].title;
            descriptions[i] = items[i].description;
            // Types are written by enum name, as the playlist builder reads them.
            types[i] = items[i].type.name();
        }
        new Playlist.PlaylistLoader(builder.expand(files, titles, descriptions, types).build())
                .save(host.app, screen + "_playlist.json");
    }

    /** The dialog on top, and the text of one of its views. */
    String dialogText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden view yields null, so a test can tell a missing field from an empty one.
        return view.getVisibility() == View.VISIBLE ? String.valueOf(((TextView) view).getText()) : null;
    }

    /** Answers the confirm dialog on top with its positive button. */
    void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
    }

    /** The person grants what the screen asked for last. */
    void grantRequestedPermission() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(host.app).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and zero is PERMISSION_GRANTED, so every requested
        // permission is reported as granted.
        int[] granted = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        host.run();
    }

    Activity open() {
        return open(screen);
    }

    /** Opens another screen from the launcher, with the same host and player. */
    Activity open(String screen) {
        // Closes whatever screen was open first, so only one screen is alive at a time.
        close();
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        ListView list = launcher.getListView();
        // Clicks the launcher row whose entry is the screen's full class name; a name not in the
        // array gives index -1.
        shadowOf(list).performItemClick(Arrays.asList(launcher.getResources()
                .getStringArray(R.array.activity_000_screens)).indexOf(P + screen));
        Intent tap = shadowOf(launcher).getNextStartedActivity();
        try {
            // The screen is built from the launcher's own intent and taken through create, start
            // and resume.
            controller = Robolectric.buildActivity(Class.forName(tap.getComponent().getClassName())
                    .asSubclass(Activity.class), tap).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        activity = controller.get();
        host.run();
        // Lays the screen out so the list has rows before any test touches them.
        layOut();
        return activity;
    }

    void layOut() {
        View decor = activity.getWindow().getDecorView();
        // A fixed 720 by 1280 size, so the same rows are laid out on every run.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    View row(int position) {
        // Laid out again first, so rows moved by a scroll or a refresh are found where they are
        // now.
        layOut();
        return list().getLayoutManager().findViewByPosition(position);
    }

    String text(int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void tap(int position) {
        row(position).performClick();
        host.run();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    /** Long-presses a row and picks the entry of that group from its context menu. */
    void pick(int position, int group) {
        // The row's createContextMenu fills this menu, as a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The first entry whose group matches is picked; entries are told apart by group, not
            // by item id.
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                host.run();
                return;
            }
        }
        throw new AssertionError("no entry of group " + group + " in the context menu of row " + position);
    }

    /** Picks an entry of the options menu. */
    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    /**
     * Rotates the screen: the activity is made anew from its saved state, and so is each managed
     * dialog that showed, as the device does before the screen's manager has answered (Robolectric's
     * recreate leaves the dialogs out).
     */
    void rotate() {
        Bundle dialogs = new Bundle();
        List<Integer> ids = new ArrayList<>();
        // Only dialog ids 0 to 9 are checked, so a managed dialog with a higher id would not be
        // carried over.
        for (int id = 0; id < 10; id++) {
            Dialog dialog = shadowOf(activity).getDialogById(id);
            if (dialog != null && dialog.isShowing()) {
                ids.add(id);
                // Saved under the keys Activity's restoreManagedDialogs reads, and the old dialog
                // is dismissed so it does not stay on screen.
                dialogs.putBundle("android:dialog_" + id, dialog.onSaveInstanceState());
                dialog.dismiss();
            }
        }
        dialogs.putIntArray("android:savedDialogIds", ids.stream().mapToInt(Integer::intValue).toArray());
        // Builds the new activity from the saved state; the driver must then point at the new
        // instance.
        controller.recreate();
        activity = controller.get();
        try {
            // restoreManagedDialogs is not public, so it is called by reflection with the saved
            // dialogs under android:savedDialogs.
            Method restore = Activity.class.getDeclaredMethod("restoreManagedDialogs", Bundle.class);
            restore.setAccessible(true);
            Bundle state = new Bundle();
            state.putBundle("android:savedDialogs", dialogs);
            restore.invoke(activity, state);
        } catch (InvocationTargetException e) {
            // Unwrapped so the test shows the dialog's own failure rather than the reflection
            // wrapper.
            throw new AssertionError(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        host.run();
        layOut();
    }

    /** Asks for a row's track info and rotates the screen while the lookup still runs. */
    void rotateDuringLookup(int position) {
        // An executor that never runs its task keeps the lookup unfinished when the rotation
        // comes.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        pick(position, 6);
        // Tasks run at once again, so the lookup asked after the rotation completes inside it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        rotate();
    }

    /** Whether a progress spinner shows anywhere on the screen. */
    boolean spinning() {
        layOut();
        return spinning(activity.getWindow().getDecorView());
    }

    private static boolean spinning(View view) {
        // A hidden view hides all its children, so the search stops there.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // SeekBar is a ProgressBar too, so the player's seek bar is excluded.
        if (view instanceof android.widget.ProgressBar && !(view instanceof android.widget.SeekBar)) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (spinning(((android.view.ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    List<String> broadcastsSince(int before) {
        List<String> actions = new java.util.ArrayList<>();
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        for (Intent intent : sent.subList(before, sent.size())) {
            // Keeps only the part after the last dot, so "…broadcast.PLAYLIST_LOADED" becomes
            // PLAYLIST_LOADED.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    AudioService player() {
        return host.service(AudioService.class);
    }
}
