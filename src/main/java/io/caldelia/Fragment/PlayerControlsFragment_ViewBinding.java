/*
 * Wires PlayerControlsFragment to its inflated layout. Nine view fields are looked up by id and
 * type, and five tap zones get click listeners that forward to the fragment's single onClick,
 * which switches on the view id. unbind reverses this: it nulls the fields, detaches each tap
 * zone's listener and drops the references. After that, a second unbind throws.
 */
package io.caldelia.Fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.caldelia.R;

public class PlayerControlsFragment_ViewBinding implements Unbinder {
  private PlayerControlsFragment target;

  /**
   * Kept so unbind can remove the click listeners set below.
   */
  private View repeatTapZoneView;
  private View previousTapZoneView;
  private View playPauseTapZoneView;
  private View forwardTapZoneView;
  private View shuffleTapZoneView;

  public PlayerControlsFragment_ViewBinding(final PlayerControlsFragment target, View source) {
    this.target = target;

    // If an id is missing from the layout or has another type, the lookup fails with the quoted
    // field name.
    target.mControlsContainer = Utils.findRequiredViewAsType(source, R.id.playerControlsContainer, "field 'mControlsContainer'", RelativeLayout.class);
    target.mSeekBar = Utils.findRequiredViewAsType(source, R.id.playerSeekbar, "field 'mSeekBar'", SeekBar.class);
    target.mSeekBarWithThumb = Utils.findRequiredViewAsType(source, R.id.playerSeekbarWithThumb, "field 'mSeekBarWithThumb'", SeekBar.class);
    target.mTrackTitle = Utils.findRequiredViewAsType(source, R.id.trackTitle, "field 'mTrackTitle'", TextView.class);
    target.mElapsed = Utils.findRequiredViewAsType(source, R.id.elapsed, "field 'mElapsed'", TextView.class);
    target.mRemaining = Utils.findRequiredViewAsType(source, R.id.remaining, "field 'mRemaining'", TextView.class);
    target.mPlayPauseButton = Utils.findRequiredViewAsType(source, R.id.playPauseButton, "field 'mPlayPauseButton'", ImageView.class);
    target.mRepeatButton = Utils.findRequiredViewAsType(source, R.id.repeatButton, "field 'mRepeatButton'", ImageView.class);
    target.mShuffleButton = Utils.findRequiredViewAsType(source, R.id.shuffleButton, "field 'mShuffleButton'", ImageView.class);
    repeatTapZoneView = Utils.findRequiredView(source, R.id.repeatTapZone, "method 'onClick'");
    // The debouncing listener drops further clicks until it re-enables itself on the main thread,
    // so a quick double tap reaches onClick once.
    repeatTapZoneView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    previousTapZoneView = Utils.findRequiredView(source, R.id.previousTapZone, "method 'onClick'");
    previousTapZoneView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    playPauseTapZoneView = Utils.findRequiredView(source, R.id.playPauseTapZone, "method 'onClick'");
    playPauseTapZoneView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    forwardTapZoneView = Utils.findRequiredView(source, R.id.forwardTapZone, "method 'onClick'");
    forwardTapZoneView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    shuffleTapZoneView = Utils.findRequiredView(source, R.id.shuffleTapZone, "method 'onClick'");
    shuffleTapZoneView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    PlayerControlsFragment target = this.target;
    // target is nulled on the first call, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mControlsContainer = null;
    target.mSeekBar = null;
    target.mSeekBarWithThumb = null;
    target.mTrackTitle = null;
    target.mElapsed = null;
    target.mRemaining = null;
    target.mPlayPauseButton = null;
    target.mRepeatButton = null;
    target.mShuffleButton = null;

    // Removing each listener cuts the view's link to target through the anonymous listener.
    repeatTapZoneView.setOnClickListener(null);
    repeatTapZoneView = null;
    previousTapZoneView.setOnClickListener(null);
    previousTapZoneView = null;
    playPauseTapZoneView.setOnClickListener(null);
    playPauseTapZoneView = null;
    forwardTapZoneView.setOnClickListener(null);
    forwardTapZoneView = null;
    shuffleTapZoneView.setOnClickListener(null);
    shuffleTapZoneView = null;
  }
}
