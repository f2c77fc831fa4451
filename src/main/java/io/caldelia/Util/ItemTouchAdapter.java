package io.caldelia.Util;

/**
 * Adapter side of PlaylistTouchCallback: a row dragged from one position to another, or swiped
 * away.
 */
public interface ItemTouchAdapter {
  boolean onItemMove(int fromPosition, int toPosition);

  void onItemDismiss(int position);
}
