/*
 * A LinearLayoutManager, vertical by default, whose smoothScrollToPosition uses its own scroller.
 * The scroller targets the item just before the requested one, moves at 300 ms per inch, and snaps
 * the target to the start of the list.
 */
package io.caldelia.Util;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

public class SmoothScrollLinearLayoutManager extends LinearLayoutManager {

  public SmoothScrollLinearLayoutManager(Context context) {
    super(context, LinearLayoutManager.VERTICAL, false);
  }

  public SmoothScrollLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
    super(context, orientation, reverseLayout);
  }

  @Override
  public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
    PositionSmoothScroller scroller = new PositionSmoothScroller(recyclerView.getContext());
    // Requesting position 5 snaps item 4 to the top, so item 5 sits just below it; 0 and negative
    // positions map to 0.
    position = (position > 0) ? (position - 1) : 0;
    scroller.setTargetPosition(position);
    startSmoothScroll(scroller);
  }

  private class PositionSmoothScroller extends LinearSmoothScroller {

    public PositionSmoothScroller(Context context) {
      super(context);
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
      return SmoothScrollLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
    }

    @Override
    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
      // At 480 dpi this gives 300 / 480 = 0.625 ms per pixel.
      return 300f / displayMetrics.densityDpi;
    }

    @Override
    protected int getVerticalSnapPreference() {
      return SNAP_TO_START;
    }
  }
}
