package io.caldelia.Util;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Rows drag up and down and swipe sideways to delete; both go to the adapter. Drags start from
 * the row's handle (ItemTouchHelper.startDrag), not by long press. Rows that are not
 * ItemTouchViewHolders, like the footer, neither move nor swipe, and nothing is dropped on them.
 */
public class PlaylistTouchCallback extends ItemTouchHelper.Callback {

  private final ItemTouchAdapter adapter;

  public PlaylistTouchCallback(ItemTouchAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public boolean isLongPressDragEnabled() {
    return false;
  }

  @Override
  public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    if (!(viewHolder instanceof ItemTouchViewHolder)) {
      return makeMovementFlags(0, 0);
    }
    return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
  }

  @Override
  public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
    if (!(target instanceof ItemTouchViewHolder)) {
      return false;
    }
    return adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
  }

  @Override
  public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    adapter.onItemDismiss(viewHolder.getAdapterPosition());
  }

  @Override
  public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
    if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchViewHolder) {
      ((ItemTouchViewHolder) viewHolder).onItemSelected();
    }
    super.onSelectedChanged(viewHolder, actionState);
  }

  @Override
  public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    super.clearView(recyclerView, viewHolder);
    if (viewHolder instanceof ItemTouchViewHolder) {
      ((ItemTouchViewHolder) viewHolder).onItemClear();
    }
  }
}
