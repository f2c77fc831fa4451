/*
 * A MoPub ad view whose height can be capped. onMeasure clamps the offered height to maxHeight
 * once setMaxHeight sets one, writes that height into the layout params, and passes an AT_MOST
 * spec on. NO_MAX_HEIGHT (-1) turns the cap off.
 */
package io.caldelia.Util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.mopub.mobileads.MoPubView;

public class MoPubViewWithMaxHeight extends MoPubView {

  public static int NO_MAX_HEIGHT = -1;
  private int maxHeight = NO_MAX_HEIGHT;

  public MoPubViewWithMaxHeight(Context context) {
    super(context);
  }

  public MoPubViewWithMaxHeight(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    try {
      int newSize = MeasureSpec.getSize(heightMeasureSpec);

      if (maxHeight != NO_MAX_HEIGHT && newSize > maxHeight) {
        newSize = maxHeight;
      }

      // AT_MOST, so the height may be at most newSize, never forced to it.
      heightMeasureSpec = MeasureSpec.makeMeasureSpec(newSize, MeasureSpec.AT_MOST);
      ViewGroup.LayoutParams lp = getLayoutParams();
      lp.height = newSize;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // This sits in finally so the view is still measured if the clamping throws, for example on
      // null layout params.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  public void setMaxHeight(int maxHeight) {
    this.maxHeight = maxHeight;
  }
}
