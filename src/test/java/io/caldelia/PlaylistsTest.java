/*
 * End-to-end Robolectric tests that launch MainActivity through AppHost before each test, drive
 * its tabs, lists, swipe and drag gestures and dialogs, then check the outcome through AppSettings
 * and the views. After most UI actions, AppHost.idle or waitFor lets posted work and background
 * loads finish before anything is read. The playlists dialog is a fragment found by the tag
 * "dialog" in the Playlists fragment's manager. Persistence is checked by restart, which shuts the
 * app down, clears the settings singleton and launches again so state is read back from prefs.
 */
package io.caldelia;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import io.caldelia.Activity.MainActivity;
import io.caldelia.Fragment.HostFragment;
import io.caldelia.Fragment.PlaylistsFragment;
import io.caldelia.Fragment.RelatedFragment;
import io.caldelia.Model.Playlist;
import io.caldelia.Model.Track;
import io.caldelia.Util.AppSettings;
import io.caldelia.start.AppHost;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 8-11: the add buttons, the Playlists tab, the playlists dialog, backup and restore.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    /**
     * Replaced by restart, so it must be re-read after each restart.
     */
    MainActivity activity;

    @Before
    public void setUp() {
        // A fresh activity per test; AppHost.shutdown in tearDown ends it.
        activity = AppHost.launch().get();
    }

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    // Helpers shared with RelatedAndShareTest.

    static Fragment tab(MainActivity activity, int index) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        // The page is set without animation and the looper idled so the page's fragment is
        // attached. The pager's item is a HostFragment whose hosted fragment is the real tab
        // content. The tests use 0 for Browse, 2 for Playlists and 3 for Related.
        pager.setCurrentItem(index, false);
        AppHost.idle();
        return ((HostFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(index)).getHostedFragment();
    }

    /** Opens the Rock genre in Browse and returns its loaded track list. */
    static ListView openRock(MainActivity activity) throws Exception {
        ListView genres = (ListView) activity.findViewById(R.id.browserListView);
        // Position 1 is clicked next, so the genre adapter must be loaded with at least two
        // entries first.
        AppHost.waitFor(() -> genres.getAdapter() != null && genres.getAdapter().getCount() > 1);
        genres.performItemClick(null, 1, 1);
        AppHost.idle();
        // The track list lives in the view of the Browse host's parent fragment, not in the hosted
        // fragment's own view.
        View browse = tab(activity, 0).getParentFragment().getView();
        ListView list = (ListView) browse.findViewById(R.id.tracksListView);
        // Loaded tracks land in recentTracks, so waiting on that list marks the end of the load.
        AppHost.waitFor(() -> !AppSettings.getInstance().recentTracks.isEmpty());
        return list;
    }

    static Track rockTrack(int position) {
        // Valid only after openRock has filled recentTracks.
        return AppSettings.getInstance().recentTracks.get(position);
    }

    static int icon(ImageView view) {
        // The resource id the drawable was created from, compared with R.drawable ids to tell
        // which icon is shown.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static void click(View view) {
        view.performClick();
        AppHost.idle();
    }

    static List<String> ids(List<Track> tracks) {
        List<String> ids = new ArrayList<>();
        for (Track track : tracks) {
            ids.add(track.getId());
        }
        return ids;
    }

    static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Playlist playlist : AppSettings.getInstance().playlists) {
            titles.add(playlist.title);
        }
        return titles;
    }

    // Job 8
    @Test
    public void addButtonsToggleTrackInPlaylist() throws Exception {
        ListView list = openRock(activity);
        Track track = rockTrack(0);
        // getView with a null convertView builds a fresh row, which is why it is called again
        // after the click to see the updated icon.
        ImageView add = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.addButton);
        assertEquals(R.drawable.add_button, icon(add));

        click(add);
        assertEquals(Collections.singletonList(track.getId()), ids(AppSettings.getInstance().getCurrentPlaylist().tracks));
        add = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.addButton);
        assertEquals(R.drawable.ic_done, icon(add));
        click(add);
        assertTrue(AppSettings.getInstance().getCurrentPlaylist().tracks.isEmpty());

        // The Related header's button, for the track playing.
        list.performItemClick(null, 2, 2);
        RelatedFragment related = (RelatedFragment) tab(activity, 3);
        ImageView header = (ImageView) related.getView().findViewById(R.id.addButton);
        assertEquals(R.drawable.add_button, icon(header));
        click(header);
        assertEquals(Collections.singletonList(rockTrack(2).getId()), ids(AppSettings.getInstance().getCurrentPlaylist().tracks));
        assertEquals(R.drawable.ic_done, icon(header));
        // The count rising from 1 to 2 shows the Playlists tab picked up the track added from the
        // Related header.
        assertEquals(2, playlistRows());
        // playlistRows switched the pager to tab 2, so Related is shown again before its header is
        // tapped.
        tab(activity, 3);
        click(header);
        assertTrue(AppSettings.getInstance().getCurrentPlaylist().tracks.isEmpty());
        assertEquals(R.drawable.add_button, icon(header));
        assertEquals(1, playlistRows());
    }

    /** The Playlists tab's rows once it is shown: its tracks and the footer. */
    int playlistRows() {
        View tab = tab(activity, 2).getView();
        return ((RecyclerView) tab.findViewById(R.id.playlistTracksRecyclerView)).getAdapter().getItemCount();
    }

    /** A finger put down at (x, y) on the list, moved by (dx, dy) in ten steps and lifted; animations then end. */
    static void gesture(RecyclerView rv, float x, float y, float dx, float dy) {
        // Every event shares down time t; moves are 20 ms apart and the lift comes at t + 300.
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Step i covers i/10 of the distance, so the last move reaches the full (dx, dy) where
            // the finger is lifted.
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
            AppHost.idle();
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Idling two seconds of main-looper time lets the release and settle animations run out.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // A frame drawn, as the screen would, lets the touch helper drop its ended animations.
        rv.draw(new Canvas(Bitmap.createBitmap(rv.getWidth(), rv.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The row at position dragged by its handle by rows' heights (negative: up). */
    static void drag(RecyclerView rv, int position, float rows) {
        View row = rv.findViewHolderForAdapterPosition(position).itemView;
        View handle = row.findViewById(R.id.handleView);
        // The finger starts at the centre of the handle horizontally and the row's middle
        // vertically; for example, 1.5 rows down carries the row past one neighbour.
        gesture(rv, handle.getLeft() + handle.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0, row.getHeight() * rows);
    }

    /** Closes the app and starts it again, with AppSettings read anew from prefs. */
    void restart() throws Exception {
        AppHost.shutdown();
        // The static field is nulled after shutdown and before launch, so the next getInstance
        // builds a new AppSettings from prefs.
        Field instance = AppSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = AppHost.launch().get();
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first over the view tree; the first match in child order wins, and null means none
        // was found.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // Job 9
    @Test
    public void playlistsTabPlaysMovesDeletesAndRenames() throws Exception {
        openRock(activity);
        // A copy of the first three tracks, so the expected values do not depend on recentTracks
        // changing later.
        List<Track> rock = new ArrayList<>(AppSettings.getInstance().recentTracks.subList(0, 3));
        for (Track track : rock) {
            AppSettings.getInstance().addTrack(track);
        }
        PlaylistsFragment fragment = (PlaylistsFragment) tab(activity, 2);
        RecyclerView rv = (RecyclerView) fragment.getView().findViewById(R.id.playlistTracksRecyclerView);
        // Four rows are three tracks plus the footer. Row 2 must also be laid out before rows are
        // tapped or dragged.
        AppHost.waitFor(() -> rv.getAdapter().getItemCount() == 4 && rv.findViewHolderForAdapterPosition(2) != null);

        click(rv.findViewHolderForAdapterPosition(1).itemView);
        assertEquals(rock.get(1).getId(), AppSettings.getInstance().currentTrack.getId());
        // Playing from the Playlists tab marks the track source as local.
        assertTrue(AppSettings.getInstance().isLocalTrackSource());

        // Row 0 dragged by its handle below row 1; the playing track is now row 0.
        drag(rv, 0, 1.5f);
        // Rows 0 and 1 have swapped, and playlistTrackIndex must follow the playing track from 1
        // to 0.
        List<String> moved = ids(Arrays.asList(rock.get(1), rock.get(0), rock.get(2)));
        assertEquals(moved, ids(AppSettings.getInstance().getCurrentPlaylist().tracks));
        assertEquals(0, AppSettings.getInstance().playlistTrackIndex);

        // Row 2 swiped away.
        View row = rv.findViewHolderForAdapterPosition(2).itemView;
        // A horizontal swipe across 80% of the row's width dismisses it.
        gesture(rv, row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, row.getWidth() * 0.8f, 0);
        assertEquals(moved.subList(0, 2), ids(AppSettings.getInstance().getCurrentPlaylist().tracks));
        // Three rows are the two tracks left plus the footer.
        assertEquals(3, rv.getAdapter().getItemCount());

        // Tapping the title renames the playlist.
        TextView title = (TextView) fragment.getView().findViewById(R.id.toolbar_title);
        click(title);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The EditText is found by type anywhere in the dialog's decor view.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Road Trip");
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Road Trip", AppSettings.getInstance().getCurrentPlaylist().title);
        assertEquals("Road Trip", title.getText().toString());
        // After restart, the new name is read from prefs.
        restart();
        assertEquals("Road Trip", AppSettings.getInstance().getCurrentPlaylist().title);
    }

    /** Opens the playlists dialog from the Playlists tab's toolbar menu; returns the dialog's view. */
    static View openDialog(PlaylistsFragment fragment) {
        Toolbar toolbar = (Toolbar) fragment.getView().findViewById(R.id.toolbar);
        // The menu item is triggered by id as if picked, and the dialog fragment is then looked up
        // by its tag.
        toolbar.getMenu().performIdentifierAction(R.id.actionPlaylistsMenu, 0);
        AppHost.idle();
        return fragment.getFragmentManager().findFragmentByTag("dialog").getView();
    }

    // Job 10
    @Test
    public void playlistsDialogCreatesChoosesMovesDeletesAndCloses() throws Exception {
        PlaylistsFragment fragment = (PlaylistsFragment) tab(activity, 2);
        TextView title = (TextView) fragment.getView().findViewById(R.id.toolbar_title);
        EditText name = (EditText) openDialog(fragment).findViewById(R.id.newPlaylistEditText);
        name.setText("Gym");
        // The done action on the field creates the playlist and makes it current; the toolbar
        // title follows.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppHost.idle();
        assertEquals(1, AppSettings.getInstance().playlistIndex);
        assertEquals("Gym", title.getText().toString());

        name = (EditText) openDialog(fragment).findViewById(R.id.newPlaylistEditText);
        name.setText("Run");
        // The cursor is set at the end of "Run", so the typed 9 appends and gives "Run9".
        name.setSelection(3);
        // A digit is typed, then Enter creates.
        for (int key : new int[] {KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_ENTER}) {
            name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        AppHost.idle();
        assertEquals(Arrays.asList("My Playlist", "Gym", "Run9"), titles());
        assertEquals(2, AppSettings.getInstance().playlistIndex);
        assertEquals("Run9", title.getText().toString());
        assertNull(fragment.getFragmentManager().findFragmentByTag("dialog"));

        // The current playlist dragged up one row, then the first one swiped away.
        View dialog = openDialog(fragment);
        RecyclerView rv = (RecyclerView) dialog.findViewById(R.id.playlistsRecyclerView);
        AppHost.waitFor(() -> rv.findViewHolderForAdapterPosition(2) != null);
        // Dragging 1.2 rows up moves the current playlist from 2 to 1, and playlistIndex must
        // follow.
        drag(rv, 2, -1.2f);
        assertEquals(Arrays.asList("My Playlist", "Run9", "Gym"), titles());
        assertEquals(1, AppSettings.getInstance().playlistIndex);
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        // Swiping away "My Playlist" at row 0 shifts the current "Run9" from index 1 to 0.
        gesture(rv, row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, row.getWidth() * 0.8f, 0);
        assertEquals(Arrays.asList("Run9", "Gym"), titles());
        assertEquals(0, AppSettings.getInstance().playlistIndex);

        // Choosing a playlist closes the dialog and shows it.
        click(rv.findViewHolderForAdapterPosition(1).itemView);
        assertEquals(1, AppSettings.getInstance().playlistIndex);
        assertEquals("Gym", title.getText().toString());
        assertNull(fragment.getFragmentManager().findFragmentByTag("dialog"));

        // The close button dismisses the dialog without changing the current playlist.
        click(openDialog(fragment).findViewById(R.id.closeButton));
        assertNull(fragment.getFragmentManager().findFragmentByTag("dialog"));
        assertEquals(1, AppSettings.getInstance().playlistIndex);
    }

    // Job 11
    @Test
    public void backupThenRestoreRoundTripsAndNeedsAnAccount() throws Exception {
        AccountManager accounts = AccountManager.get(activity);
        // A Google-type account on the shadow AccountManager; the backup file name is derived from
        // it.
        shadowOf(accounts).addAccount(new Account("Me@Example.com", "com.google"));
        Track track = new com.google.gson.Gson().fromJson("{'id':'7','title':'Song'}", Track.class);
        AppSettings.getInstance().addTrack(track);
        AppSettings.getInstance().createPlaylist("Gym");
        PlaylistsFragment fragment = (PlaylistsFragment) tab(activity, 2);

        // Both finish after the dialog is closed.
        closeAfter(fragment, R.id.save);
        AppHost.waitFor(() -> "Playlists successfully backed up!".equals(ShadowToast.getTextOfLatestToast()));
        // The name is lowercased before Base64 encoding without line wraps; the backup lands under
        // the app's files directory at firebase-storage/playlists.
        String email = Base64.encodeToString("me@example.com".getBytes(), Base64.NO_WRAP);
        assertTrue(new File(activity.getFilesDir(), "firebase-storage/playlists/" + email + ".txt").isFile());

        // The state is changed after the backup, so the restore's effect can be seen: the playlist
        // holding track 7 is deleted and "Later" is added.
        AppSettings.getInstance().deletePlaylist(0);
        AppSettings.getInstance().createPlaylist("Later");
        closeAfter(fragment, R.id.restore);
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog found = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt counts what the backup held: two playlists and the one song.
        assertEquals("2 playlists and 1 songs found", ((TextView) found.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        click(found.getButton(DialogInterface.BUTTON_POSITIVE));
        // The restore replaces the local playlists, so "Later" is gone.
        assertEquals(Arrays.asList("My Playlist", "Gym"), titles());
        assertEquals("7", AppSettings.getInstance().playlists.get(0).tracks.get(0).getId());
        assertEquals("Playlists restored!", ShadowToast.getTextOfLatestToast());

        shadowOf(accounts).removeAllAccounts();
        // With no account, restore fails right away with an error toast, so the dialog is not
        // closed first here.
        click(openDialog(fragment).findViewById(R.id.restore));
        assertEquals("Error restoring playlist", ShadowToast.getTextOfLatestToast());
        // The restored list is what prefs hold after the failed attempt and a restart.
        restart();
        assertEquals(Arrays.asList("My Playlist", "Gym"), titles());
    }

    /** Taps the dialog's button, then closes the dialog before the answer arrives. */
    static void closeAfter(PlaylistsFragment fragment, int button) {
        // The dialog is dismissed before idling, so the background result arrives only after it is
        // closed; executePendingTransactions completes the dismissal at once.
        openDialog(fragment).findViewById(button).performClick();
        ((DialogFragment) fragment.getFragmentManager().findFragmentByTag("dialog")).dismiss();
        fragment.getFragmentManager().executePendingTransactions();
    }

    // Jobs 9 and 10: drags that leave the current track and playlist in place are kept too.
    @Test
    public void draggedOrdersSurviveARestart() throws Exception {
        // All three tracks go into the current "My Playlist", and creating "Gym" and "Run" keeps
        // it current.
        for (String id : Arrays.asList("1", "2", "3")) {
            AppSettings.getInstance().addTrack(new com.google.gson.Gson().fromJson("{'id':'" + id + "','title':'Song'}", Track.class));
        }
        AppSettings.getInstance().createPlaylist("Gym");
        AppSettings.getInstance().createPlaylist("Run");
        PlaylistsFragment fragment = (PlaylistsFragment) tab(activity, 2);
        RecyclerView rv = (RecyclerView) fragment.getView().findViewById(R.id.playlistTracksRecyclerView);
        AppHost.waitFor(() -> rv.findViewHolderForAdapterPosition(2) != null);
        // Dragging row 2 up 1.2 rows gives the order 1, 3, 2; no track is playing, so no track
        // index is involved.
        drag(rv, 2, -1.2f);
        RecyclerView playlists = (RecyclerView) openDialog(fragment).findViewById(R.id.playlistsRecyclerView);
        AppHost.waitFor(() -> playlists.findViewHolderForAdapterPosition(2) != null);
        // "Run" moves above "Gym" while the current playlist at index 0 stays in place.
        drag(playlists, 2, -1.2f);

        restart();
        // Both orders are read back from prefs after the restart.
        assertEquals(Arrays.asList("1", "3", "2"), ids(AppSettings.getInstance().getCurrentPlaylist().tracks));
        assertEquals(Arrays.asList("My Playlist", "Run", "Gym"), titles());
    }
}
