/*
 * Binds the three view fields of GenreResultsFragment from its inflated layout and clears them
 * again on unbind. Each field is looked up by id and type.
 */
package io.caldelia.Fragment;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.caldelia.R;

public class GenreResultsFragment_ViewBinding implements Unbinder {
  private GenreResultsFragment target;

  public GenreResultsFragment_ViewBinding(GenreResultsFragment target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mListView = Utils.findRequiredViewAsType(source, R.id.tracksListView, "field 'mListView'", ListView.class);
    target.mToolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'mToolbarTitle'", TextView.class);
  }

  @Override public void unbind() {
    GenreResultsFragment target = this.target;
    // target is nulled on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mListView = null;
    target.mToolbarTitle = null;
  }
}
