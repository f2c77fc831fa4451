/*
 * Shows a share prompt whose title, message and button labels all come from Firebase Remote
 * Config. The message is chosen by the shareType argument, with its __N__ placeholder filled in.
 * The option list is rebuilt each time the view is created. A Rate entry appears at random with a
 * configured probability, and the Facebook and Twitter entries appear when their flags are on.
 * Tapping an option only forwards the choice to the host activity, which must implement
 * ShareDialogListener.
 */
package io.caldelia.Fragment.Dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.caldelia.Adapter.ShareOptionsAdapter;
import io.caldelia.Model.ShareOption;
import io.caldelia.R;
import io.caldelia.Util.AnalyticsTracker;
import io.caldelia.Util.AppSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ShareDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Set in onAttach and replaced with the no-op in onDetach, so the field is never null while a
     * view exists.
     */
    private ShareDialogListener listener;
    private ShareOptionsAdapter shareOptionsAdapter;
    private FirebaseRemoteConfig remoteConfig;

    public interface ShareDialogListener {
        void onRateSelected();
        void onFacebookSelected(boolean showProgress);
        void onTwitterSelected(boolean showProgress);
    }

    private static ShareDialogListener NO_OP_LISTENER = new ShareDialogListener() {
        @Override public void onRateSelected() { /* no-op */ }
        @Override public void onFacebookSelected(boolean showProgress) { /* no-op */ }
        @Override public void onTwitterSelected(boolean showProgress) { }
    };

    @BindView(R.id.socialShareTitle) TextView mTitle;

    @BindView(R.id.socialShareMessage) TextView mMessage;

    @BindView(R.id.socialShareSecondaryMessage) TextView mSecondaryMessage;

    @BindView(R.id.listView) ListView mListView;

    public ShareDialogFragment() {
        // Required empty public constructor
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_social_share, container, false);

        ButterKnife.bind(this, rootView);

        // Dropping the title must happen before the dialog's content view is set, which
        // DialogFragment does after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        remoteConfig = AppSettings.getInstance().remoteConfig;
        // The arguments must carry a non-null shareType string, because it is compared with equals
        // below.
        String shareType = getArguments().getString("shareType");

        mTitle.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.FuturaStdCondensedMedium)));
        mMessage.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.FuturaStdCondensedLight)));
        mSecondaryMessage.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.FuturaStdCondensedLight)));

        mTitle.setText(remoteConfig.getString("socialShareTitle"));

        String message = null;
        // Each known type fills __N__ with its own limit. For example, "Play __N__ songs" with
        // totalPlaysLimit 50 becomes "Play 50 songs". Any other shareType leaves message null.
        if(shareType.equals("share_type_total_plays")) {
            message = remoteConfig.getString("socialShareDialogPlayMessage")
                    .replace("__N__", Long.toString(remoteConfig.getLong("totalPlaysLimit")));
        } else if(shareType.equals("share_type_playlist_tracks")) {
            message = remoteConfig.getString("socialShareDialogPlaylistTracksMessage")
                    .replace("__N__", Long.toString(remoteConfig.getLong("totalPlaylistTracksLimit")));
        }

        mMessage.setText(message);

        // In this text __N__ stands for a line break, not a number.
        String secondaryMessage = remoteConfig.getString("socialShareDialogSecondaryMessage").replace("__N__", "\n");
        mSecondaryMessage.setText(secondaryMessage);

        shareOptionsAdapter = new ShareOptionsAdapter(getActivity(), buildShareOptions());
        mListView.setAdapter(shareOptionsAdapter);
        mListView.setOnItemClickListener(this);

        AnalyticsTracker.trackScreen("Social Share Prompt");

        return rootView;
    }

    private List<ShareOption> buildShareOptions() {
        List<ShareOption> shareOptions = new ArrayList<>();

        // Shows the Rate option with probability rateOptionPercent. For example, 0.3 includes it
        // in roughly 30% of dialogs, 0 never, and 1 always.
        if (new Random().nextDouble() < remoteConfig.getDouble("rateOptionPercent")) {
            shareOptions.add(new ShareOption(ShareOption.SHARE_OPTION_RATE, remoteConfig.getString("socialShareRateButton")));
        }

        if (remoteConfig.getBoolean("enableFbOption")) {
            shareOptions.add(new ShareOption(ShareOption.SHARE_OPTION_FB, remoteConfig.getString("socialShareFbButton")));
        }

        if (remoteConfig.getBoolean("enableTwOption")) {
            shareOptions.add(new ShareOption(ShareOption.SHARE_OPTION_TW, remoteConfig.getString("socialShareTwButton")));
        }

        // The order is fixed as rate, Facebook, Twitter, with missing entries simply skipped. If
        // all three are off, the list is empty.
        return shareOptions;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions map straight onto the list built by buildShareOptions, so the adapter item at
        // the tapped position carries the option type.
        ShareOption shareOption = shareOptionsAdapter.getItem(position);
        switch(shareOption.shareOptionType) {
            case ShareOption.SHARE_OPTION_RATE:
                listener.onRateSelected();

                AnalyticsTracker.trackEvent("Social Share", "Rate Tapped");
                break;

            case ShareOption.SHARE_OPTION_FB:
                // Passes true for showProgress. The listener decides what to do with it.
                listener.onFacebookSelected(true);

                AnalyticsTracker.trackEvent("Social Share", "Facebook Tapped");
                break;

            case ShareOption.SHARE_OPTION_TW:
                listener.onTwitterSelected(true);

                AnalyticsTracker.trackEvent("Social Share", "Twitter Tapped");
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ShareDialogListener; any other context throws as soon
        // as the fragment attaches.
        if (context instanceof ShareDialogListener) {
            listener = (ShareDialogListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = NO_OP_LISTENER;
    }

}
