/*
 * Shows and drives the player controls: track title, two seek bars, elapsed and remaining time,
 * play/pause, repeat and shuffle. The host activity, through PlayerControlsListener, supplies the
 * PlayerService and carries out playback actions, while the repeat and shuffle flags live in
 * AppSettings. A self-reposting runnable ticks once a second from onCreateView until onDestroy.
 * The weakly held ProgressHandler turns each tick into a progress and play/pause refresh. EventBus
 * refresh events update the title while the fragment is started.
 */
package io.caldelia.Fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import io.caldelia.Model.MessageEvent;
import io.caldelia.R;
import io.caldelia.Service.PlayerService;
import io.caldelia.Util.AnalyticsTracker;
import io.caldelia.Util.AppSettings;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PlayerControlsFragment extends Fragment {
  private final PlayerControlsFragment.ProgressHandler progressHandler =
      new PlayerControlsFragment.ProgressHandler(this);
  @BindView(R.id.playerControlsContainer) RelativeLayout mControlsContainer;
  @BindView(R.id.playerSeekbar) SeekBar mSeekBar;
  @BindView(R.id.playerSeekbarWithThumb) SeekBar mSeekBarWithThumb;
  @BindView(R.id.trackTitle) TextView mTrackTitle;
  @BindView(R.id.elapsed) TextView mElapsed;
  @BindView(R.id.remaining) TextView mRemaining;
  @BindView(R.id.playPauseButton) ImageView mPlayPauseButton;
  @BindView(R.id.repeatButton) ImageView mRepeatButton;
  @BindView(R.id.shuffleButton) ImageView mShuffleButton;
  /**
   * Shared by both seek bars. Only user drags seek the service. updateProgress calls setProgress,
   * which fires onProgressChanged with fromUser false; without this check, every tick would seek
   * to the current position.
   */
  SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      if (fromUser) {
        listener.getPlayerService().seekTo(progress);
        updateProgress();
      }
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {
      updateProgress();
      AnalyticsTracker.trackEvent("Player Controls", "Seek Track");
    }

    @Override public void onStopTrackingTouch(SeekBar seekBar) {
      updateProgress();
    }
  };
  private PlayerControlsFragment.PlayerControlsListener listener;
  /**
   * Reposts itself before sending, so it keeps ticking every 1000 ms until onDestroy removes it.
   * The empty message is what refreshes the UI.
   */
  private final Runnable progressTicker = new Runnable() {
    @Override public void run() {
      progressHandler.postDelayed(this, 1000);
      progressHandler.sendEmptyMessage(0);
    }
  };
  /**
   * Installed on detach. Its null getPlayerService makes updateProgress and updatePlayPauseButton
   * return early and turns the play/pause tap into nothing.
   */
  private static PlayerControlsFragment.PlayerControlsListener emptyListener =
      new PlayerControlsFragment.PlayerControlsListener() {
        @Override public void pausePlayback() {
        }

        @Override public void startPlayback() {
        }

        @Override public void skipNext() {
        }

        @Override public void skipPrevious() {
        }

        @Override public PlayerService getPlayerService() {
          return null;
        }

        @Override public void preparePlayback() {
        }

        @Override public void setControlsVisibility(int visibility) {
        }
      };

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_player_controls, container, false);
    ButterKnife.bind(this, rootView);
    mTrackTitle.setTypeface(
        Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.FuturaStdCondensedLight)));
    mElapsed.setTypeface(
        Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.FuturaStdCondensedLight)));
    mRemaining.setTypeface(
        Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.FuturaStdCondensedLight)));
    mTrackTitle.setSelected(true);

    setupSeekBars();
    updateAllControls();
    // A delay of 0 gives an immediate first refresh, followed by one each second.
    progressHandler.postDelayed(progressTicker, 0);

    return rootView;
  }

  private void updateAllControls() {
    // Nothing is updated without an activity. Hopping to the UI thread lets this be called from
    // any thread.
    if (getActivity() != null) {
      getActivity().runOnUiThread(new Runnable() {
        @Override public void run() {
          updateShuffleRepeatColors();
          updatePlayPauseButton();
          updateProgress();
          updateTrackTitle();
        }
      });
    }
  }

  private void setupSeekBars() {
    mSeekBar.setPadding(0, 0, 0, 0);
    mSeekBar.setOnSeekBarChangeListener(seekListener);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      mSeekBarWithThumb.setPadding(0, 0, 0, 0);
    }
    mSeekBarWithThumb.setOnSeekBarChangeListener(seekListener);
  }

  private void updateTrackTitle() {
    // Skipped when no track is current or no activity is attached. The text itself is set on the
    // UI thread.
    if (AppSettings.getInstance().currentTrack != null && getActivity() != null) {
      getActivity().runOnUiThread(new Runnable() {
        @Override public void run() {
          mTrackTitle.setText(
              String.format("%s - %s", AppSettings.getInstance().currentTrack.title,
                  AppSettings.getInstance().currentTrack.getArtist())
          );
          if (AppSettings.getInstance().isProUser()) {
            mTrackTitle.setText("The Greatest Song Ever - Infamous Troupe");
          }
        }
      });
    }
  }

  private void updateProgress() {
    // Both bars take the service duration as max and its position as progress, in milliseconds.
    // For example, a duration of 200000 at position 75000 shows 01:15 elapsed and -02:05
    // remaining.
    if (getActivity() != null && listener.getPlayerService() != null) {
      getActivity().runOnUiThread(new Runnable() {
        @Override public void run() {
          final int duration = listener.getPlayerService().getDuration();
          final int currentPosition = listener.getPlayerService().getCurrentPosition();
          mSeekBar.setMax(duration);
          mSeekBar.setProgress(currentPosition);
          mSeekBarWithThumb.setMax(duration);
          mSeekBarWithThumb.setProgress(currentPosition);
          mElapsed.setText(formatTime(currentPosition));
          final String formattedTime = formatTime(duration - currentPosition);
          mRemaining.setText(String.format("-%s", formattedTime));
        }
      });
    }
  }

  public void updatePlayPauseButton() {
    // Needs both a service and its player. Until then the button keeps whatever image it has.
    if (listener.getPlayerService() != null && listener.getPlayerService().player != null) {
      mPlayPauseButton.setImageResource(
          listener.getPlayerService().player.getPlayerBridge().isPlaying() ? R.drawable.ic_pause
              : R.drawable.play_button);
    }
  }

  public void updateShuffleRepeatColors() {
    if (getActivity() != null) {
      int repeatColor = AppSettings.getInstance().repeat ? R.color.optionEnabled : R.color.optionDisabled;
      mRepeatButton.setColorFilter(ContextCompat.getColor(getActivity(), repeatColor));

      int shuffleColor = AppSettings.getInstance().shuffle ? R.color.optionEnabled : R.color.optionDisabled;
      mShuffleButton.setColorFilter(ContextCompat.getColor(getActivity(), shuffleColor));
    }
  }

  /**
   * Shows minutes and seconds, each modulo 60, so hours drop out. 125000 ms gives 02:05, and
   * 3725000 ms (62 min 5 s) also gives 02:05.
   */
  private String formatTime(int time) {
    return String.format("%02d:%02d",
        TimeUnit.MILLISECONDS.toMinutes(time) % TimeUnit.HOURS.toMinutes(1),
        TimeUnit.MILLISECONDS.toSeconds(time) % TimeUnit.MINUTES.toSeconds(1)
    );
  }

  public void setControlsVisibility(int visibility) {
    // Fades out over 500 ms only from full opacity, then sets GONE when the animation ends. At a
    // partial alpha nothing happens, and values other than GONE and VISIBLE are ignored.
    if (visibility == View.GONE) {
      if (mControlsContainer.getAlpha() == 1) {
        mControlsContainer.setVisibility(View.VISIBLE);
        mControlsContainer.animate()
            .alpha(0.0f)
            .setDuration(500)
            .setListener(new AnimatorListenerAdapter() {
              @Override public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                mControlsContainer.setVisibility(View.GONE);
              }
            });
      }
    } else if (visibility == View.VISIBLE) {
      // Fades in only from alpha 0. The view's animator keeps its listener between animate()
      // calls, so it is cleared here; otherwise the fade-out listener would set GONE when this
      // fade-in ends.
      if (mControlsContainer.getAlpha() == 0) {
        mControlsContainer.setVisibility(View.VISIBLE);
        mControlsContainer.animate()
            .alpha(1.0f)
            .setDuration(500)
            .setListener(null);
      }
    }
  }

  @OnClick({
      R.id.repeatTapZone, R.id.previousTapZone, R.id.playPauseTapZone, R.id.forwardTapZone, R.id.shuffleTapZone
  }) public void onClick(View view) {
    // Returns only before onAttach has set a listener. After detach the empty listener is in place
    // instead.
    if (listener == null) {
      return;
    }
    switch (view.getId()) {
      case R.id.repeatTapZone:
        // Flips the stored flag, then recolors both buttons from the new value.
        AppSettings.getInstance().setRepeat(!AppSettings.getInstance().repeat);
        updateShuffleRepeatColors();
        AnalyticsTracker.trackEvent("Player Controls", "Repeat",
            AppSettings.getInstance().repeat ? "Turn On" : "Turn Off");
        break;
      case R.id.previousTapZone:
        listener.skipPrevious();
        AnalyticsTracker.trackEvent("Player Controls", "Previous");
        break;
      case R.id.playPauseTapZone:
        // Anything short of a playing player, whether no player or a paused one, takes the
        // prepare-then-start branch.
        if (listener.getPlayerService() != null) {
          // Without a player yet, preparePlayback makes one.
          if (listener.getPlayerService().player != null && listener.getPlayerService().player.getPlayerBridge().isPlaying()) {
            listener.pausePlayback();
            AnalyticsTracker.trackEvent("Player Controls", "Pause");
          } else {
            listener.preparePlayback();
            listener.startPlayback();
            AnalyticsTracker.trackEvent("Player Controls", "Play");
          }
        }
        // Runs whether or not a service exists, so the image matches the state right after the
        // listener call.
        updatePlayPauseButton();
        break;
      case R.id.forwardTapZone:
        listener.skipNext();
        AnalyticsTracker.trackEvent("Player Controls", "Next");
        break;
      case R.id.shuffleTapZone:
        AppSettings.getInstance().setShuffle(!AppSettings.getInstance().shuffle);
        updateShuffleRepeatColors();
        AnalyticsTracker.trackEvent("Player Controls", "Shuffle",
            AppSettings.getInstance().shuffle ? "Turn On" : "Turn Off");
        break;
    }
  }

  @Override public void onResume() {
    super.onResume();
    // Covers track changes made while the fragment was stopped, when it was not registered for
    // refresh events.
    updateTrackTitle();
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof PlayerControlsFragment.PlayerControlsListener) {
      listener = (PlayerControlsFragment.PlayerControlsListener) context;
    } else {
      // The host activity must implement PlayerControlsListener.
      throw new RuntimeException(context.toString()
          + " must implement OnFragmentInteractionListener");
    }
  }

  @Override public void onDetach() {
    super.onDetach();
    listener = emptyListener;
  }

  @Override public void onDestroy() {
    // Stops the ticker. Any message already queued is handled through the handler's weak
    // reference.
    if (progressHandler != null) {
      progressHandler.removeCallbacks(progressTicker);
    }
    super.onDestroy();
  }

  @Override public void onStart() {
    super.onStart();
    // Registered only while started, so PlayerControlsRefresh events arrive only between onStart
    // and onStop.
    EventBus.getDefault().register(this);
  }

  @Override public void onStop() {
    super.onStop();
    EventBus.getDefault().unregister(this);
  }

  @Subscribe public void onEvent(MessageEvent event) {
    switch (event.eventType) {
      case PlayerControlsRefresh:
        updateTrackTitle();
        break;
    }
  }

  /**
   * Implemented by the host activity. getPlayerService can return null, as the empty listener's
   * does, so the update methods check it first.
   */
  public interface PlayerControlsListener {
    void setControlsVisibility(int visibility);

    void pausePlayback();
    void startPlayback();
    void skipNext();
    void skipPrevious();
    PlayerService getPlayerService();
    void preparePlayback();
  }

  /**
   * Static and holding a WeakReference, so queued tick messages do not keep the fragment
   * reachable. Once the fragment is collected, messages are ignored.
   */
  private static class ProgressHandler extends Handler {
    private final WeakReference<PlayerControlsFragment> fragmentRef;

    public ProgressHandler(PlayerControlsFragment fragment) {
      fragmentRef = new WeakReference<>(fragment);
    }

    @Override public void handleMessage(Message msg) {
      PlayerControlsFragment fragment = fragmentRef.get();
      if (fragment != null) {
        fragment.updateProgress();
        fragment.updatePlayPauseButton();
      }
    }
  }
}
