/*
 * Fills BrowseFragment's toolbar, list view and title fields from its root view by id, checking
 * each view's class, and nulls them again on unbind. Each lookup fails if the view is missing or
 * of another type, so the layout must contain all three ids.
 */
package io.caldelia.Fragment;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.caldelia.R;

public class BrowseFragment_ViewBinding implements Unbinder {
  private BrowseFragment target;

  public BrowseFragment_ViewBinding(BrowseFragment target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field \'mToolbar\'", Toolbar.class);
    target.mGenreListView =
        Utils.findRequiredViewAsType(source, R.id.browserListView, "field \'mGenreListView\'", ListView.class);
    target.mToolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field \'mToolbarTitle\'", TextView.class);
  }

  @Override
  public void unbind() {
    BrowseFragment target = this.target;
    // target is cleared below, so only the first unbind succeeds; any later call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mGenreListView = null;
    target.mToolbarTitle = null;
  }
}
