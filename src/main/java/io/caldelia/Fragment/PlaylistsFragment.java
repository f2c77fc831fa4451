/*
 * Shows the current playlist from AppSettings in a RecyclerView whose rows can be dragged through
 * an ItemTouchHelper. Above it is a toolbar: its title shows and renames the playlist, and its
 * menu opens EditPlaylistsDialogFragment. A row tap stores track source 1 and the row index in
 * AppSettings, passes the track to the host's TrackPlayListener, then reloads the adapter and
 * scrolls to the stored index. The host must implement TrackPlayListener or onAttach throws; after
 * onDetach a no-op listener takes its place. Between onStart and onStop the fragment is on the
 * default EventBus, where a PlaylistRefresh event repeats the reload and scroll.
 */
package io.caldelia.Fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;

import io.caldelia.Adapter.RecyclerListAdapter;
import io.caldelia.Fragment.Dialog.EditPlaylistsDialogFragment;
import io.caldelia.Model.MessageEvent;
import io.caldelia.Model.Track;
import io.caldelia.R;
import io.caldelia.Util.AnalyticsTracker;
import io.caldelia.Util.AppSettings;
import io.caldelia.Util.PlaylistTouchCallback;
import io.caldelia.Util.SmoothScrollLinearLayoutManager;
import io.caldelia.Util.ViewHolderActionListener;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PlaylistsFragment extends Fragment implements RecyclerListAdapter.OnItemClickListener, ViewHolderActionListener {

  @BindView(R.id.playlistTracksRecyclerView)
  RecyclerView mRecyclerView;

  @BindView(R.id.toolbar)
  Toolbar mToolbar;

  @BindView(R.id.toolbar_title)
  TextView mToolbarTitle;

  /**
   * Set from the host activity in onAttach and replaced by emptyListener in onDetach, so a tap
   * handled after detach reaches a no-op rather than the old host.
   */
  private TrackPlayListener trackListener;
  private static TrackPlayListener emptyListener = new TrackPlayListener() {
    @Override
    public void onTrackPlay(Track track) {

    }
  };

  /**
   * Created in onCreateView, so it is null until the first view exists; refreshUi and
   * refreshAdapter check for that.
   */
  RecyclerListAdapter adapter;
  private ItemTouchHelper touchHelper;

  /**
   * Handles only actionPlaylistsMenu and returns false for any other item id, leaving that item
   * unhandled.
   */
  Toolbar.OnMenuItemClickListener menuItemListener = new Toolbar.OnMenuItemClickListener() {
    @Override
    public boolean onMenuItemClick(MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
        case R.id.actionPlaylistsMenu:
          EditPlaylistsDialogFragment dialog = new EditPlaylistsDialogFragment();
          // Once the dialog closes, the list and the toolbar title are read again from
          // AppSettings.
          dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
              refreshUi();
            }
          });
          // Unlike commit(), commitAllowingStateLoss does not throw if the activity state was
          // already saved; the dialog may then be missing after a restore.
          getFragmentManager().beginTransaction().add(dialog, "dialog").commitAllowingStateLoss();
          AnalyticsTracker.trackEvent("Playlist", "Open Playlists Menu");
          handled = true;
          break;
      }
      return handled;
    }
  };

  public interface TrackPlayListener {
    void onTrackPlay(Track track);
  }

  public PlaylistsFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    View view = inflater.inflate(R.layout.fragment_playlists, container, false);
    // Must run before the lines below, which use the fields bound here.
    ButterKnife.bind(this, view);
    mToolbarTitle.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.FuturaStdCondensedMedium)));
    mToolbarTitle.setText(AppSettings.getInstance().getCurrentPlaylist().title);
    mToolbar.inflateMenu(R.menu.menu_playlist);
    mToolbar.setOnMenuItemClickListener(menuItemListener);
    // The fragment is passed as the ViewHolderActionListener, so rows can request drags through
    // onViewHolderAction; it is also registered for row clicks.
    adapter = new RecyclerListAdapter(getActivity(), this);
    adapter.setOnItemClickListener(this);
    mRecyclerView.setHasFixedSize(true);
    mRecyclerView.setAdapter(adapter);
    mRecyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(getActivity()));
    // The callback wraps the same adapter that the RecyclerView shows, so gestures the helper
    // detects act on that list.
    PlaylistTouchCallback callBack = new PlaylistTouchCallback(adapter);
    touchHelper = new ItemTouchHelper(callBack);
    touchHelper.attachToRecyclerView(mRecyclerView);
    return view;
  }

  @OnClick(R.id.toolbar_title)
  public void onPlaylistTitleClick() {
    showEditTitleDialog();
    AnalyticsTracker.trackEvent("Playlist", "Tap Edit Playlist Title");
  }

  /**
   * Posts to the UI thread so it can be called from dialog callbacks. It does nothing once the
   * fragment has no activity, and it skips the adapter or the title if the view was never built.
   */
  private void refreshUi() {
    if (getActivity() != null) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (adapter != null) {
            adapter.reloadTracks();
          }
          if (mToolbarTitle != null) {
            mToolbarTitle.setText(AppSettings.getInstance().getCurrentPlaylist().title);
          }
        }
      });
    }
  }

  /**
   * Builds an EditText prefilled with the current name inside a LinearLayout padded 20dp on each
   * side, then shows it in an AlertDialog.
   */
  private void showEditTitleDialog() {
    LinearLayout container = new LinearLayout(getActivity());
    container.setPadding(AppSettings.dpToPx(20), 0, AppSettings.dpToPx(20), 0);
    final EditText titleInput = new EditText(getActivity());
    titleInput.setText(AppSettings.getInstance().getCurrentPlaylist().title);
    titleInput.setMaxLines(1);
    titleInput.setSingleLine(true);
    titleInput.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    container.addView(titleInput);
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle("Edit Playlist Name");
    builder.setView(container);
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The text is stored on the current playlist exactly as typed, so an empty field gives an
        // empty title.
        AppSettings.getInstance().getCurrentPlaylist().title = titleInput.getText().toString();
        refreshUi();
        AnalyticsTracker.trackEvent("Playlist", "Update Playlist Name");
      }
    });
    builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        AnalyticsTracker.trackEvent("Playlist", "Cancel Playlist Name Update");
      }
    });
    // Android dismisses the dialog after either button, so this event is also logged after the OK
    // or CANCEL event, not only when the dialog is closed some other way.
    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        AnalyticsTracker.trackEvent("Playlist", "Dismiss Playlist Name Update");
      }
    });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * AppSettings is updated before the listener runs, so the host sees source 1 and the new index.
   * Any exception, such as an index past the end of the track list, is logged to Crashlytics and
   * the tap is ignored.
   */
  @Override
  public void onItemClick(View view, int index) {
    try {
      List<Track> tracks = AppSettings.getInstance().getCurrentPlaylist().tracks;
      Track track = tracks.get(index);
      AppSettings.getInstance().setTrackSource(1);
      AppSettings.getInstance().setPlaylistTrackIndex(index);
      trackListener.onTrackPlay(track);
      // Reloads after the host has started the track, so rows read the new playing index.
      refreshAdapter();
      scrollToPlayingTrack();
      AnalyticsTracker.trackEvent("Playlist", "Play Track", track.title);
    } catch (Exception e) {
      Crashlytics.logException(e);
    }
  }

  private void refreshAdapter() {
    if (adapter != null) {
      adapter.reloadTracks();
    }
  }

  /**
   * Scrolls only when the stored index lies inside the list: with 5 tracks, index 4 scrolls and
   * index 5 does nothing.
   */
  private void scrollToPlayingTrack() {
    if (AppSettings.getInstance().playlistTrackIndex < AppSettings.getInstance().getCurrentPlaylist().tracks.size()) {
      final float rowHeight = getResources().getDimension(R.dimen.track_row_height);
      int rowsToScroll = Math.round(rowHeight);
      mRecyclerView.smoothScrollToPosition(AppSettings.getInstance().playlistTrackIndex);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
  }

  /**
   * Called from the adapter's rows; hands the holder to the ItemTouchHelper to start a drag.
   */
  @Override
  public void onViewHolderAction(RecyclerView.ViewHolder viewHolder) {
    touchHelper.startDrag(viewHolder);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof TrackPlayListener) {
      trackListener = (TrackPlayListener) context;
    } else {
      throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    trackListener = emptyListener;
  }

  @Override
  public void onResume() {
    super.onResume();
    refreshAdapter();
    scrollToPlayingTrack();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Registered only while started; onStop unregisters, so events posted while the fragment is
    // stopped do not reach it.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    EventBus.getDefault().unregister(this);
  }

  @Subscribe
  public void onEvent(MessageEvent event) {
    switch (event.eventType) {
      case PlaylistRefresh:
        if (getActivity() != null) {
          getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              refreshAdapter();
              scrollToPlayingTrack();
            }
          });
        }
        break;
    }
  }
}
