/*
 * Decides when to prompt the user to share, shows the share dialog, and builds and posts a share
 * tweet. shouldPromptShare checks AppSettings counters against remote config limits for a share
 * type. showShareDialog shows a non-cancelable ShareDialogFragment and needs the context to be a
 * MainActivity. buildShareMessage fills the remote-config message with the current track title and
 * app name, and shareOnTwitter opens it as a tweet intent URL.
 */
package io.caldelia.Util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.caldelia.Activity.MainActivity;
import io.caldelia.Fragment.Dialog.ShareDialogFragment;
import io.caldelia.R;

public class ShareHelper {

  private Context context;

  public ShareHelper(Context context) {
    this.context = context;
  }

  public boolean shouldPromptShare(String shareType) {
    AppSettings appSettings = AppSettings.getInstance();
    // Once the user has shared or reviewed, no prompt is shown for any share type.
    if(appSettings.hasSharedOrReviewed() ) {
      return false;
    } else {
      FirebaseRemoteConfig config = appSettings.remoteConfig;

      // Each limit counts only for its own share type, so an unknown type yields false. For
      // example, 20 plays against a limit of 20 triggers the prompt.
      boolean totalPlaysLimitReached = shareType.equals("share_type_total_plays") &&
          (appSettings.getTotalTracksPlayed() >= config.getLong("totalPlaysLimit"));

      boolean playlistTracksLimitReached = shareType.equals("share_type_playlist_tracks") &&
          (appSettings.getCurrentPlaylist().tracks.size() >= config.getLong("totalPlaylistTracksLimit"));

      if(playlistTracksLimitReached || totalPlaysLimitReached) {
        return true;
      } else {
        return false;
      }
    }
  }

  public ShareDialogFragment showShareDialog(String shareType) {

    Bundle args = new Bundle();
    args.putString("shareType", shareType);

    ShareDialogFragment dialogFragment = new ShareDialogFragment();
    dialogFragment.setArguments(args);
    dialogFragment.setCancelable(false);
    dialogFragment.show(((MainActivity)context).getSupportFragmentManager(), "share");
    // Unknown share types log the event with a null label.
    String eventLabel = null;
    if(shareType.equals("share_type_total_plays"))
      eventLabel = "Total Plays";
    else if(shareType.equals("share_type_playlist_tracks"))
      eventLabel = "Playlist Tracks";
    AnalyticsTracker.trackEvent("Social Share", "Dialog Prompted", eventLabel);
    return dialogFragment;
  }

  private String getTrackTitle() {
    String title = AppSettings.getInstance().currentTrack.title;
    // A null or empty title is returned unchanged, without truncation.
    if(title == null || title.length() <= 0) {
      return title;
    }

    int titleLimit = (int)AppSettings.getInstance().remoteConfig.getLong("shareTrackTitleLimit");
    // With a limit of 10, a 15-character title becomes its first 10 characters plus "...".
    if(title.length() > titleLimit) {
      title = title.substring(0, titleLimit) + "...";
    }

    return title;
  }

  private String fillPlaceholders(String message) {
    String title = getTrackTitle();

    if(title != null) {
      message = message.replace("TRACK_TITLE", title);
    }

    message = message.replace("APP_NAME", context.getString(R.string.app_name));
    return message;
  }

  public String buildShareMessage(boolean forceTweet) {
    String msgFromConfig = AppSettings.getInstance().remoteConfig.getString("socialShareTrackMessage");
    String chosenMsg;
    if(forceTweet)
       chosenMsg = AppSettings.getInstance().remoteConfig.getString("socialShareForceTweetMessage");
    else
      chosenMsg = msgFromConfig;

    chosenMsg = fillPlaceholders(chosenMsg);

    // An empty configured message falls back to a built-in sentence with the truncated title and
    // app name.
    if(chosenMsg == null || chosenMsg.length() <= 0) {
      chosenMsg = String.format("I'm listening to %s on %s", getTrackTitle(), context.getString(R.string.app_name));
    }

    return chosenMsg;
  }

  public void shareOnTwitter(boolean forceTweet) {
    String shareMessage = buildShareMessage(forceTweet);
    // The URL and the message are percent-encoded so each stays a single query parameter.
    String postUrl = "http://www.twitter.com/intent/tweet?url=" + Uri.encode(AppSettings.getInstance().remoteConfig.getString("twShareUrl")) + "&text=" + Uri.encode(shareMessage);
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setData(Uri.parse(postUrl));
    context.startActivity(i);
  }
}
