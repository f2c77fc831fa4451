/*
 * Connects RelatedFragment's seven view fields to views found by id in the inflated layout, and
 * sends add-button clicks to onClick(View) through a debouncing listener. The clicked view is
 * passed on, so the switch in onClick on the view id can match addButton. findRequiredView and
 * findRequiredViewAsType throw when an id is missing or its view has the wrong type, and the
 * message names the field. unbind clears all seven fields and the click listener and works only
 * once; a second call throws IllegalStateException.
 */
package io.caldelia.Fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.caldelia.R;

public class RelatedFragment_ViewBinding implements Unbinder {
  private RelatedFragment target;

  /**
   * Kept so unbind can remove the click listener from the add button.
   */
  private View addButtonView;

  public RelatedFragment_ViewBinding(final RelatedFragment target, View source) {
    this.target = target;

    View view;
    target.mTracksListView = Utils.findRequiredViewAsType(source, R.id.relatedListView, "field 'mTracksListView'", ListView.class);
    target.mProgressBarContainer = Utils.findRequiredViewAsType(source, R.id.progressBarContainer, "field 'mProgressBarContainer'", LinearLayout.class);
    target.mNowPlayingLabel = Utils.findRequiredViewAsType(source, R.id.nowPlayingLabel, "field 'mNowPlayingLabel'", TextView.class);
    target.mTrackImage = Utils.findRequiredViewAsType(source, R.id.trackImage, "field 'mTrackImage'", ImageView.class);
    target.mTrackTitle = Utils.findRequiredViewAsType(source, R.id.trackTitle, "field 'mTrackTitle'", TextView.class);
    target.mTrackArtist = Utils.findRequiredViewAsType(source, R.id.trackArtist, "field 'mTrackArtist'", TextView.class);
    view = Utils.findRequiredView(source, R.id.addButton, "field 'mAddButton' and method 'onClick'");
    target.mAddButton = Utils.castView(view, R.id.addButton, "field 'mAddButton'", ImageView.class);
    addButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    RelatedFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared first, so a repeated unbind fails on the check above instead of
    // nulling the fields again.
    this.target = null;

    target.mTracksListView = null;
    target.mProgressBarContainer = null;
    target.mNowPlayingLabel = null;
    target.mTrackImage = null;
    target.mTrackTitle = null;
    target.mTrackArtist = null;
    target.mAddButton = null;

    addButtonView.setOnClickListener(null);
    addButtonView = null;
  }
}
