package io.caldelia.Util;

/**
 * View holder side of PlaylistTouchCallback: told when its row is picked up and when it is let go.
 */
public interface ItemTouchViewHolder {
  void onItemSelected();

  void onItemClear();
}
