/*
 * Assigns the WebView and close button from the given layout to the activity's fields and calls
 * closeWebView when the button is clicked. unbind later clears those fields and removes the click
 * listener, so the activity no longer holds the views.
 */
package io.caldelia.Activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.caldelia.R;

public class WebViewActivity_ViewBinding implements Unbinder {
  private WebViewActivity target;
  /**
   * Kept so unbind can take the click listener off the same view that received it.
   */
  private View closeButtonView;

  public WebViewActivity_ViewBinding(WebViewActivity target, View source) {
    this.target = target;

    target.mWebView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'mWebView'", WebView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.closeButton, "field 'mCloseButton' and method 'closeWebView'");
    target.mCloseButton = Utils.castView(view, R.id.closeButton, "field 'mCloseButton'", Button.class);
    closeButtonView = view;
    closeButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeWebView();
      }
    });
  }

  @Override
  public void unbind() {
    WebViewActivity target = this.target;
    // A second unbind throws here, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mWebView = null;
    target.mCloseButton = null;

    closeButtonView.setOnClickListener(null);
    closeButtonView = null;
  }
}
