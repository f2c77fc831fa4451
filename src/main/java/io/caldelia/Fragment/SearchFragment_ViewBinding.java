/*
 * Connects SearchFragment's bound view fields and its clearSearch handler to an inflated layout,
 * and unbind undoes both. The constructor looks up each view by ID and fails if one is missing or
 * has the wrong type. Clicks on the clear button reach target.clearSearch through a debouncing
 * listener that drops rapid repeats. unbind may run only once.
 */
package io.caldelia.Fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mopub.mobileads.MoPubView;

import io.caldelia.R;

public class SearchFragment_ViewBinding implements Unbinder {
  private SearchFragment target;

  private View clearSearchButtonView;

  public SearchFragment_ViewBinding(final SearchFragment target, View source) {
    this.target = target;

    View view;
    target.mSearchEditText = Utils.findRequiredViewAsType(source, R.id.searchEditText, "field 'mSearchEditText'", EditText.class);
    target.mTracksListView = Utils.findRequiredViewAsType(source, R.id.tracksListView, "field 'mTracksListView'", ListView.class);
    view = Utils.findRequiredView(source, R.id.clearSearchButton, "field 'mClearSearchButton' and method 'clearSearch'");
    target.mClearSearchButton = Utils.castView(view, R.id.clearSearchButton, "field 'mClearSearchButton'", ImageView.class);
    clearSearchButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clearSearch();
      }
    });
    target.mMoPubView = Utils.findRequiredViewAsType(source, R.id.mopubView, "field 'mMoPubView'", MoPubView.class);
  }

  @Override
  public void unbind() {
    SearchFragment target = this.target;
    // target is set to null before anything else, so a second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSearchEditText = null;
    target.mTracksListView = null;
    target.mClearSearchButton = null;
    target.mMoPubView = null;

    // Removing the click listener stops the button from calling into the fragment after unbinding.
    clearSearchButtonView.setOnClickListener(null);
    clearSearchButtonView = null;
  }
}
