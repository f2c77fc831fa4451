/*
 * Builds and shows a rating prompt whose title and threshold come from Firebase Remote Config.
 * When the chosen star value reaches the threshold, it follows up with a second dialog asking the
 * user to rate the app on Google Play. show() records that the prompt was shown, then builds the
 * first dialog fresh on each call. The helper itself listens to the Play dialog's buttons and
 * opens the store listing on the positive one.
 */
package io.caldelia.Fragment.Dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.caldelia.R;
import io.caldelia.Util.AnalyticsTracker;
import io.caldelia.Util.AppSettings;

public class RateDialogHelper implements DialogInterface.OnClickListener {
    private View ratingView;
    private Context context;
    private AlertDialog ratingDialog;
    private AlertDialog googlePlayDialog;
    private RatingBar ratingBar;

    public RateDialogHelper(Context context) {
        this.context = context;
    }

    private void buildRatingDialog() {
        final FirebaseRemoteConfig remoteConfig = AppSettings.getInstance().remoteConfig;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Inflated with a null parent because the view goes straight into the AlertDialog through
        // setView.
        ratingView = LayoutInflater.from(context).inflate(R.layout.rate, null);
        String title = remoteConfig.getString("rTitle");

        ratingBar = (RatingBar) ratingView.findViewById(R.id.ratingBar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

                // The threshold is a Remote Config long compared against the float rating. For
                // example, with rUpperBound 4 a rating of 4.5 shows the Play prompt, while 3 is
                // only logged.
                double upperBound = remoteConfig.getLong("rUpperBound");

                if(rating >= upperBound) {
                    // Show GooglePlay dialog
                    showGooglePlayPrompt();
                }

                AnalyticsTracker.trackEvent("Rating", "Rate", Float.toString(rating));


                // Every rating change closes the rating dialog, whether or not the Play prompt was
                // opened, so a single tap ends it.
                ratingDialog.dismiss();
            }
        });

        ratingDialog = builder
                .setTitle(title)
                .setView(ratingView)
                .setCancelable(false)
                .create();
    }

    public void show() {
        // The flag is written before the dialog appears, so it is saved even if the user never
        // picks a rating.
        AppSettings.getInstance().editor.putBoolean("rate_dialog_shown", true);
        AppSettings.getInstance().editor.apply();

        buildRatingDialog();
        ratingDialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both buttons of googlePlayDialog are wired to this helper, so only clicks from that
        // dialog act. Any other button value, such as neutral, is ignored.
        if (dialog != ratingDialog && dialog == googlePlayDialog) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                openPlayStore();

                AnalyticsTracker.trackEvent("Rating", "WILL rate on Google Play");
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                AnalyticsTracker.trackEvent("Rating", "WILL NOT rate on Google Play");
            }
        }
    }

    private void showGooglePlayPrompt() {
        final FirebaseRemoteConfig remoteConfig = AppSettings.getInstance().remoteConfig;

        googlePlayDialog = new AlertDialog.Builder(context)
                .setTitle(remoteConfig.getString("rGPlayTitle"))
                .setMessage(remoteConfig.getString("rGPlayMessage"))
                .setPositiveButton("Sure, I'll Rate!", this)
                .setNegativeButton("No Thanks", this)
                .setCancelable(false)
                .create();

        googlePlayDialog.show();
    }

    private void openPlayStore() {
        String appPackageName = context.getPackageName();
        try {
            // The market: scheme targets an installed store app. When no activity can handle it,
            // the catch falls back to the same listing as a web URL.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }
}
