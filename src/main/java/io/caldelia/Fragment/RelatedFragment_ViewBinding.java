package io.caldelia.Fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.a.a_2;
import butterknife.a.b_2;

import io.caldelia.R;

/**
 * Wires RelatedFragment's seven view fields and routes add-button clicks to onClick. unbind nulls
 * every one of them.
 */
public class RelatedFragment_ViewBinding implements Unbinder {
  private RelatedFragment target;

  private View addButtonView;

  public RelatedFragment_ViewBinding(final RelatedFragment target, View source) {
    this.target = target;

    View view;
    target.mTracksListView = b_2.a(source, R.id.relatedListView, "field 'mTracksListView'", ListView.class);
    target.mProgressBarContainer = b_2.a(source, R.id.progressBarContainer, "field 'mProgressBarContainer'", LinearLayout.class);
    target.mNowPlayingLabel = b_2.a(source, R.id.nowPlayingLabel, "field 'mNowPlayingLabel'", TextView.class);
    target.mTrackImage = b_2.a(source, R.id.trackImage, "field 'mTrackImage'", ImageView.class);
    target.mTrackTitle = b_2.a(source, R.id.trackTitle, "field 'mTrackTitle'", TextView.class);
    target.mTrackArtist = b_2.a(source, R.id.trackArtist, "field 'mTrackArtist'", TextView.class);
    // The add button is fetched once as a plain View for the click listener, then cast to
    // ImageView for the field.
    view = b_2.a(source, R.id.addButton, "field 'mAddButton' and method 'onClick'");
    target.mAddButton = b_2.b(view, R.id.addButton, "field 'mAddButton'", ImageView.class);
    addButtonView = view;
    view.setOnClickListener(new a_2() {
      @Override
      public void a(View clicked) {
        // The clicked view is passed on because onClick switches on its id.
        target.onClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    RelatedFragment target = this.target;
    // Allowed once only; a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTracksListView = null;
    target.mProgressBarContainer = null;
    target.mNowPlayingLabel = null;
    target.mTrackImage = null;
    target.mTrackTitle = null;
    target.mTrackArtist = null;
    target.mAddButton = null;

    // Clearing the listener drops the anonymous class's reference to the fragment.
    addButtonView.setOnClickListener(null);
    addButtonView = null;
  }
}
