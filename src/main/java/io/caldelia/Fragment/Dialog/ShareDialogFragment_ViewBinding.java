/*
 * Wires the four views of ShareDialogFragment's layout into its fields and clears them again in
 * unbind. Each lookup fails fast if its id is missing or the view has the wrong type. No click
 * listeners are set here, since ShareDialogFragment sets its own list item listener.
 */
package io.caldelia.Fragment.Dialog;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.caldelia.R;

public class ShareDialogFragment_ViewBinding implements Unbinder {
  private ShareDialogFragment target;

  public ShareDialogFragment_ViewBinding(ShareDialogFragment target, View source) {
    this.target = target;

    target.mTitle = Utils.findRequiredViewAsType(source, R.id.socialShareTitle, "field 'mTitle'", TextView.class);
    target.mMessage = Utils.findRequiredViewAsType(source, R.id.socialShareMessage, "field 'mMessage'", TextView.class);
    target.mSecondaryMessage = Utils.findRequiredViewAsType(source, R.id.socialShareSecondaryMessage, "field 'mSecondaryMessage'", TextView.class);
    target.mListView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'mListView'", ListView.class);
  }

  @Override
  public void unbind() {
    ShareDialogFragment target = this.target;
    // target is nulled on the first unbind, so calling it again throws instead of clearing the
    // fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mMessage = null;
    target.mSecondaryMessage = null;
    target.mListView = null;
  }
}
