/*
 * Callback for reporting an action on a RecyclerView view holder.
 */
package io.caldelia.Util;

import android.support.v7.widget.RecyclerView;

public interface ViewHolderActionListener {
  public void onViewHolderAction(RecyclerView.ViewHolder holder);
}
