/*
 * Looks up the shareLabel view in a share row, stores it as the label of a
 * ShareOptionsAdapter.ViewHolder, and throws if the view is missing or not a TextView. unbind
 * nulls that field, and a second call throws IllegalStateException.
 */
package io.caldelia.Adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.caldelia.R;

public class ShareOptionsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ShareOptionsAdapter.ViewHolder target;

  public ShareOptionsAdapter$ViewHolder_ViewBinding(ShareOptionsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.label = Utils.findRequiredViewAsType(source, R.id.shareLabel, "field 'label'", TextView.class);
  }

  @Override
  public void unbind() {
    ShareOptionsAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.label = null;
  }
}
