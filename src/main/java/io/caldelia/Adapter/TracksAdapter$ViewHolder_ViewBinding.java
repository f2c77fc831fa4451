/*
 * Binds the four views of a TracksAdapter.ViewHolder from a row view and clears them again. The
 * constructor looks up each view by id and checks its class, and fails if the view is missing or
 * of another type. unbind nulls the same fields and may run only once per binding.
 */
package io.caldelia.Adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.caldelia.R;

public class TracksAdapter$ViewHolder_ViewBinding implements Unbinder {
  private TracksAdapter.ViewHolder target;

  public TracksAdapter$ViewHolder_ViewBinding(TracksAdapter.ViewHolder target, View source) {
    this.target = target;

    // The quoted field name only appears in the error message when the lookup fails.
    target.trackImage = Utils.findRequiredViewAsType(source, R.id.trackImage, "field 'trackImage'", ImageView.class);
    target.trackTitle = Utils.findRequiredViewAsType(source, R.id.trackTitle, "field 'trackTitle'", TextView.class);
    target.trackArtist = Utils.findRequiredViewAsType(source, R.id.trackArtist, "field 'trackArtist'", TextView.class);
    target.addButton = Utils.findRequiredViewAsType(source, R.id.addButton, "field 'addButton'", ImageView.class);
  }

  @Override
  public void unbind() {
    TracksAdapter.ViewHolder target = this.target;
    // target is nulled below, so a second unbind call lands here and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.trackImage = null;
    target.trackTitle = null;
    target.trackArtist = null;
    target.addButton = null;
  }
}
