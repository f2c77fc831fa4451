/*
 * Sends analytics hits through the app-wide Tracker from AppController: events with category,
 * action and optional label, and screen views. Any exception while getting or using the tracker is
 * logged to Crashlytics and printed, not rethrown, so callers need no error handling.
 */
package io.caldelia.Util;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.caldelia.AppController;

public class AnalyticsTracker {

  public static void trackEvent(String category, String action) {
    trackEvent(category, action, null);
  }

  public static void trackEvent(String category, String action, String label) {
    try {
      Tracker t = AppController.getInstance().getTracker();
      t.send(new HitBuilders.EventBuilder()
          .setCategory(category)
          .setAction(action)
          .setLabel(label)
          .build());
    } catch (Exception e) {
      Crashlytics.logException(e);
      e.printStackTrace();
    }

  }

  public static void trackScreen(String screenName) {
    try {
      Tracker tracker = AppController.getInstance().getTracker();
      // The screen name is set on the shared tracker itself, before the screen view hit is built
      // and sent.
      tracker.setScreenName(screenName);
      tracker.send(new HitBuilders.ScreenViewBuilder().build());
    } catch (Exception e) {
      Crashlytics.logException(e);
      e.printStackTrace();
    }
  }
}
