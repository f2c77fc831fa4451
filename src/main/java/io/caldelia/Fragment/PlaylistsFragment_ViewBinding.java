/*
 * Connects PlaylistsFragment's toolbar, list and title fields to views found by id in the inflated
 * layout, and sends clicks on the title to onPlaylistTitleClick through a debouncing listener.
 * findRequiredView and findRequiredViewAsType throw when an id is missing or its view has the
 * wrong type, and the message names the field. unbind clears the fields and the click listener and
 * works only once; a second call throws IllegalStateException.
 */
package io.caldelia.Fragment;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.caldelia.R;

public class PlaylistsFragment_ViewBinding implements Unbinder {
  private PlaylistsFragment target;

  /**
   * Kept so unbind can remove the click listener from the title view.
   */
  private View titleView;

  public PlaylistsFragment_ViewBinding(final PlaylistsFragment target, View source) {
    this.target = target;

    View view;
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.playlistTracksRecyclerView, "field 'mRecyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.toolbar_title, "field 'mToolbarTitle' and method 'onPlaylistTitleClick'");
    target.mToolbarTitle = Utils.castView(view, R.id.toolbar_title, "field 'mToolbarTitle'", TextView.class);
    titleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onPlaylistTitleClick();
      }
    });
  }

  @Override
  public void unbind() {
    PlaylistsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mRecyclerView = null;
    target.mToolbarTitle = null;

    titleView.setOnClickListener(null);
    titleView = null;
  }
}
