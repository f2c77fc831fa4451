/*
 * Pauses playback when audio becomes noisy, such as on headphone unplug. onReceive passes each
 * intent to HeadsetNoisyHandler, which starts PlayerService with a pause command through
 * startWakefulService and logs an analytics event. After that, an ordered broadcast is aborted
 * whatever its action.
 */
package io.caldelia.Util;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import io.caldelia.Service.PlayerService;

public class MediaButtonIntentReceiver extends WakefulBroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    HeadsetNoisyHandler.handleBecomingNoisy(context, intent);

    // Stops lower-priority receivers from getting an ordered broadcast; non-ordered broadcasts are
    // left alone.
    if(isOrderedBroadcast()) {
      abortBroadcast();
    }
  }

  /**
   * startWakefulService holds a wake lock until the service completes the intent or a timeout
   * passes.
   */
  static void sendCommand(Context context, String command) {
    Intent i = new Intent(context, PlayerService.class);
    i.setAction(command);
    i.putExtra("command", command);
    startWakefulService(context, i);
  }

  //Checks for the special BECOMING_NOISY intent that is sent when a
  //user unplugs headphones
  public static class HeadsetNoisyHandler {
    public static void handleBecomingNoisy(Context context, Intent intent) {
      if(AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
        Log.i("HEADSET", "AUDIO NOISY");
        sendCommand(context, "io.caldelia.Service.PlayerService.PAUSE");
        AnalyticsTracker.trackEvent("Headphone Controls", "Headphone Unplug");
      }
    }
  }

}
