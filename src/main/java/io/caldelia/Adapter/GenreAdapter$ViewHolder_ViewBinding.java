/*
 * Looks up the trackImage and genreTitle views by id in a genre row and stores them in a
 * GenreAdapter.ViewHolder, throwing if either is missing or of another type. unbind nulls both
 * fields again, and calling it twice throws IllegalStateException.
 */
package io.caldelia.Adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.caldelia.R;

public class GenreAdapter$ViewHolder_ViewBinding implements Unbinder {
  private GenreAdapter.ViewHolder target;

  public GenreAdapter$ViewHolder_ViewBinding(GenreAdapter.ViewHolder target, View source) {
    this.target = target;

    target.trackImage = Utils.findRequiredViewAsType(source, R.id.trackImage, "field 'trackImage'", ImageView.class);
    target.genreTitle = Utils.findRequiredViewAsType(source, R.id.genreTitle, "field 'genreTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    GenreAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.trackImage = null;
    target.genreTitle = null;
  }
}
