/*
 * Connects the app's fragments to playback, playlists and sharing. Fragments call back through the
 * listener interfaces it implements. Player calls go to the bound PlayerService and do nothing
 * while it is unbound. Add and remove taps change the current playlist in AppSettings, then post
 * EventBus refresh events so each list redraws. Plays and additions can open a share prompt, and
 * only one can be open at a time.
 */
package io.caldelia.Activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.caldelia.Adapter.MainPagerAdapter;
import io.caldelia.Fragment.AdFragment;
import io.caldelia.Fragment.BackHandlingFragment;
import io.caldelia.Fragment.BrowseFragment;
import io.caldelia.Fragment.Dialog.EditPlaylistsDialogFragment;
import io.caldelia.Fragment.Dialog.RateDialogHelper;
import io.caldelia.Fragment.Dialog.ShareDialogFragment;
import io.caldelia.Fragment.GenreResultsFragment;
import io.caldelia.Fragment.HostFragment;
import io.caldelia.Fragment.PlayerControlsFragment;
import io.caldelia.Fragment.PlaylistsFragment;
import io.caldelia.Fragment.RelatedFragment;
import io.caldelia.Fragment.SearchFragment;
import io.caldelia.Model.MessageEvent;
import io.caldelia.Model.MessageEventType;
import io.caldelia.Model.Track;
import io.caldelia.R;
import io.caldelia.Service.PlayerService;
import io.caldelia.Util.AppSettings;
import io.caldelia.Util.MoPubViewWithMaxHeight;
import io.caldelia.Util.ShareHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * The one activity: a pager of four tabs (0 Browse, 1 Search, 2 Playlists, 3 Related), the player
 * controls and the banner below it. It hosts every fragment's listener and talks to the bound
 * PlayerService.
 */
public class MainActivity extends AppCompatActivity implements AdFragment.AdFragmentListener,
        BrowseFragment.OnGenreActionListener, GenreResultsFragment.TrackListener,
        SearchFragment.OnFragmentInteractionListener, PlaylistsFragment.TrackPlayListener,
        RelatedFragment.RelatedListener, PlayerControlsFragment.PlayerControlsListener,
        EditPlaylistsDialogFragment.PlaylistsDialogListener, ShareDialogFragment.ShareDialogListener {

    private ViewPager viewPager;
    private MainPagerAdapter pagerAdapter;
    private PlayerControlsFragment playerControlsFragment;
    /**
     * Null until onServiceConnected runs and again after a disconnect, so every player call checks
     * it first; getPlayerService can hand null to callers.
     */
    private PlayerService playerService;
    /**
     * The dialog from the last showProgress call; a new call replaces the reference, so
     * hideProgress dismisses only the newest one.
     */
    private ProgressDialog progressDialog;
    private ShareHelper shareHelper;
    /**
     * Non-null from the moment promptShare opens a dialog until onShareOptionSelected dismisses
     * it; promptShare reads this to allow only one open dialog.
     */
    private ShareDialogFragment shareDialog;

    /**
     * Binding is asynchronous: playerService is set here some time after bindService in onCreate,
     * not during onCreate itself.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            playerService = ((PlayerService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }
    };

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // The search banner's autorefresh follows whether Search is shown.
            EventBus.getDefault().post(new MessageEvent(MessageEventType.UpdateMRectRefresh));
            // Playlists redraws the current playlist, which the Related header may have changed.
            if (position == 2) {
                EventBus.getDefault().post(new MessageEvent(MessageEventType.PlaylistRefresh));
            }
            // Related loads the current track's related tracks only while it is shown.
            if (position == 3) {
                EventBus.getDefault().post(new MessageEvent(MessageEventType.RelatedTracksUpdate));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        shareHelper = new ShareHelper(this);
        // The controls fragment sits in the activity layout outside the pager, so it is found once
        // here and stays for every tab.
        playerControlsFragment = (PlayerControlsFragment) getSupportFragmentManager().findFragmentById(R.id.playerControlsFragment);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // All four pages stay alive: HostFragment shows its hosted fragment again on each new view.
        viewPager.setOffscreenPageLimit(3);
        // Fires only when the selected page changes, so the events above are not posted for the
        // first page shown at launch.
        viewPager.addOnPageChangeListener(pageChangeListener);

        // Starting the service before binding keeps it alive after unbindService in onDestroy;
        // binding alone would end with the activity.
        Intent playerIntent = new Intent(this, PlayerService.class);
        startService(playerIntent);
        bindService(playerIntent, serviceConnection, BIND_AUTO_CREATE);

        final FirebaseRemoteConfig remoteConfig = AppSettings.getInstance().remoteConfig;
        // The fetch argument is the cache expiry in seconds, so values fetched within the last
        // hour are reused instead of being fetched again.
        remoteConfig.fetch(3600).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Fetched values stay invisible to getString and getBoolean until they are
                // activated; the event then tells subscribers to read the config again.
                remoteConfig.activateFetched();
                EventBus.getDefault().post(new MessageEvent(MessageEventType.FBConfigRefresh));
            }
        });
    }

    /**
     * Renames, reorders and restores change AppSettings' playlists directly; they are saved here.
     */
    @Override
    protected void onStop() {
        // The save happens before super.onStop so it runs on every stop, including the last one
        // before the process may be killed.
        AppSettings.getInstance().savePlaylists();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs with bindService in onCreate; the service keeps running because it was also
        // started.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The default back action, which can close the activity, runs only when no visible
        // fragment reports a back handler.
        if (!BackHandlingFragment.hasVisibleBackHandler(getSupportFragmentManager())) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow, shown while Browse has a genre open.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // TABS

    @Override
    public int getMode() {
        // The pager index doubles as the mode: 0 Browse, 1 Search, 2 Playlists, 3 Related.
        return viewPager.getCurrentItem();
    }

    @Override
    public int getCurrentIndex() {
        return viewPager.getCurrentItem();
    }

    @Override
    public void onGenreSelected(int position) {
        // The genre results are pushed inside the Browse host page, so the pager keeps showing tab
        // 0 and back returns to the genre list.
        HostFragment browseHost = (HostFragment) pagerAdapter.getItem(0);
        browseHost.showHostedFragment(GenreResultsFragment.newInstance(position), true);
    }

    @Override
    public void onGenreTouched(int position) {
        // A touch on the genre list is handled like a touch on any other list.
        onListTouched(position);
    }

    @Override
    public void onListTouched(int position) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The pager's window token is the whole window's, so this closes the keyboard the Search
        // field opened, whichever tab was touched.
        imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
        setControlsVisibility(View.VISIBLE);
    }

    @Override
    public void setPanelVisibility(int visibility) {
        // Both interfaces name the same action, so both end at the player controls fragment.
        setControlsVisibility(visibility);
    }

    @Override
    public void setControlsVisibility(int visibility) {
        playerControlsFragment.setControlsVisibility(visibility);
    }

    // TRACKS

    @Override
    public void onTrackPlay(Track track) {
        if (playerService != null) {
            playerService.playTrack(track);
            // The prompt is considered only after the play reached the service; while the service
            // is unbound, neither happens.
            promptShare("share_type_total_plays");
        }
    }

    @Override
    public void onTrackPlayed(Track track) {
        onTrackPlay(track);
    }

    /**
     * The add buttons: adds the track to the current playlist, or takes it out when it is there.
     */
    @Override
    public void onTrackQueued(Track track) {
        // The check compares ids against the current playlist, read at this moment, so switching
        // playlists changes what the same tap does.
        if (AppSettings.getInstance().playlistTrackIds.contains(track.getId())) {
            AppSettings.getInstance().removeTrack(track);
        } else {
            AppSettings.getInstance().addTrack(track);
            // Only additions can prompt; removing a track never opens the share dialog.
            promptShare("share_type_playlist_tracks");
        }

        // The lists redraw their add icons, and Playlists its tracks.
        EventBus.getDefault().post(new MessageEvent(MessageEventType.SearchResultsRefresh));
        EventBus.getDefault().post(new MessageEvent(MessageEventType.GenreTracksRefresh));
        EventBus.getDefault().post(new MessageEvent(MessageEventType.PlaylistRefresh));
    }

    @Override
    public void onTrackSelected(Track track) {
        // Selecting a track in Related toggles it in the playlist; it does not play it.
        onTrackQueued(track);
    }

    // PLAYER

    @Override
    public PlayerService getPlayerService() {
        return playerService;
    }

    @Override
    public void preparePlayback() {
        // Like the other playback controls below, this is dropped silently while the service is
        // unbound.
        if (playerService != null) {
            playerService.initPlayer();
        }
    }

    @Override
    public void startPlayback() {
        if (playerService != null) {
            playerService.startPlayback();
        }
    }

    @Override
    public void pausePlayback() {
        if (playerService != null) {
            playerService.pausePlayback();
        }
    }

    @Override
    public void skipNext() {
        if (playerService != null) {
            playerService.skipToNext();
        }
    }

    @Override
    public void skipPrevious() {
        if (playerService != null) {
            playerService.skipToPrevious();
        }
    }

    // ADS

    @Override
    public MoPubViewWithMaxHeight getAdView() {
        // A new view is built on each call, so every caller gets its own banner, with the unit id
        // as the remote config holds it at that moment.
        MoPubViewWithMaxHeight adView = new MoPubViewWithMaxHeight(this);
        adView.setAdUnitId(AppSettings.getInstance().remoteConfig.getString("mopubBannerId"));
        return adView;
    }

    // DIALOGS

    @Override
    public void showProgress(String title, String message) {
        // Shown at once and not cancelable by the user; only hideProgress closes it.
        progressDialog = ProgressDialog.show(this, title, message);
    }

    @Override
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * The dialog closes only through a choice, so while one is open no second one is shown.
     */
    private void promptShare(String shareType) {
        // Both rules apply: no dialog is open, and ShareHelper agrees for this share type, such as
        // total plays or playlist tracks.
        if (shareDialog == null && shareHelper.shouldPromptShare(shareType)) {
            shareDialog = shareHelper.showShareDialog(shareType);
        }
    }

    @Override
    public void onRateSelected() {
        // Rating counts as a share choice: the dialog closes and the flag is set before the rate
        // dialog opens.
        onShareOptionSelected();
        new RateDialogHelper(this).show();
    }

    @Override
    public void onFacebookSelected(boolean showProgress) {
        onShareOptionSelected();
        Intent intent = new Intent(this, WebViewActivity.class);
        // The page address comes from remote config at the moment of the tap.
        intent.putExtra(WebViewActivity.EXTRA_URL, AppSettings.getInstance().remoteConfig.getString("fbShareUrl"));
        startActivity(intent);
    }

    @Override
    public void onTwitterSelected(boolean showProgress) {
        onShareOptionSelected();
        // The share dialog is already closed when the share starts.
        shareHelper.shareOnTwitter(false);
    }

    /**
     * Any choice in the share dialog closes it and stops later prompts.
     */
    private void onShareOptionSelected() {
        // Saved with apply, which writes in the background; AppSettings.hasSharedOrReviewed reads
        // the same key.
        AppSettings.getInstance().editor.putBoolean("hasSharedOrReviewed", true);
        AppSettings.getInstance().editor.apply();
        if (shareDialog != null) {
            shareDialog.dismiss();
            // Clearing the field lets promptShare consider a new dialog later.
            shareDialog = null;
        }
    }
}
