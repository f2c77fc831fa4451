/*
 * Looks up the four views of a playlist row (image, title, track count and drag handle) by id and
 * stores them in a PlaylistsAdapter.ItemViewHolder, throwing if any is missing or of another type.
 * unbind nulls the same four fields and marks the binding as cleared, so a second unbind throws
 * IllegalStateException instead of touching the holder again.
 */
package io.caldelia.Adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.caldelia.R;

public class PlaylistsAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  private PlaylistsAdapter.ItemViewHolder target;

  public PlaylistsAdapter$ItemViewHolder_ViewBinding(PlaylistsAdapter.ItemViewHolder target,
      View source) {
    // Held only so unbind knows which holder to clear.
    this.target = target;

    target.playlistImage = Utils.findRequiredViewAsType(source, R.id.playlistImage, "field 'playlistImage'", ImageView.class);
    target.playlistTitle = Utils.findRequiredViewAsType(source, R.id.playlistTitle, "field 'playlistTitle'", TextView.class);
    target.trackCount = Utils.findRequiredViewAsType(source, R.id.trackCount, "field 'trackCount'", TextView.class);
    target.handleView = Utils.findRequiredViewAsType(source, R.id.handleView, "field 'handleView'", ImageView.class);
  }

  @Override
  public void unbind() {
    PlaylistsAdapter.ItemViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.playlistImage = null;
    target.playlistTitle = null;
    target.trackCount = null;
    target.handleView = null;
  }
}
