package io.caldelia.Adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.caldelia.R;

/**
 * Looks up the drag handle, artwork image, title and artist views of a playlist track row by id
 * and stores them in a RecyclerListAdapter.ItemViewHolder, throwing if any is missing or of
 * another type. unbind nulls all four fields and clears the stored holder, so a second call throws
 * IllegalStateException.
 */
public class RecyclerListAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  private RecyclerListAdapter.ItemViewHolder target;

  public RecyclerListAdapter$ItemViewHolder_ViewBinding(RecyclerListAdapter.ItemViewHolder target,
      View source) {
    // Held only so unbind can reach the holder's fields.
    this.target = target;

    target.handleView = Utils.findRequiredViewAsType(source, R.id.handleView, "field 'handleView'", ImageView.class);
    target.trackImage = Utils.findRequiredViewAsType(source, R.id.trackImage, "field 'trackImage'", ImageView.class);
    target.trackTitle = Utils.findRequiredViewAsType(source, R.id.trackTitle, "field 'trackTitle'", TextView.class);
    target.trackArtist = Utils.findRequiredViewAsType(source, R.id.trackArtist, "field 'trackArtist'", TextView.class);
  }

  @Override
  public void unbind() {
    RecyclerListAdapter.ItemViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.handleView = null;
    target.trackImage = null;
    target.trackTitle = null;
    target.trackArtist = null;
  }
}
