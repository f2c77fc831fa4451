/*
 * Wires the views of EditPlaylistsDialogFragment's layout into its fields and routes clicks on the
 * close, save and restore buttons to its onClick. unbind reverses all of it. The constructor fails
 * fast when a required view id is missing or has the wrong type. The three clickable views are
 * kept in fields so unbind can detach their listeners.
 */
package io.caldelia.Fragment.Dialog;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.caldelia.R;

public class EditPlaylistsDialogFragment_ViewBinding implements Unbinder {
  private EditPlaylistsDialogFragment target;

  /**
   * Held only so unbind can remove the click listener it set. The same applies to the next two
   * fields.
   */
  private View closeButtonView;

  private View saveButtonView;

  private View restoreButtonView;

  public EditPlaylistsDialogFragment_ViewBinding(final EditPlaylistsDialogFragment target,
      View source) {
    this.target = target;

    View view;
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.playlistsRecyclerView, "field 'mRecyclerView'", RecyclerView.class);
    target.mPlaylistsTitle = Utils.findRequiredViewAsType(source, R.id.playlistsTitle, "field 'mPlaylistsTitle'", TextView.class);
    target.mNewPlaylistEditText = Utils.findRequiredViewAsType(source, R.id.newPlaylistEditText, "field 'mNewPlaylistEditText'", EditText.class);
    // The close button is looked up as a plain View first because it serves both as a field and as
    // a click source, then cast for the field.
    view = Utils.findRequiredView(source, R.id.closeButton, "field 'mCloseButton' and method 'onClick'");
    target.mCloseButton = Utils.castView(view, R.id.closeButton, "field 'mCloseButton'", ImageView.class);
    closeButtonView = view;
    // ButterKnife's debouncing listener suppresses rapid repeated clicks before delegating to the
    // fragment's onClick, which tells the buttons apart by view id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.mAddButton = Utils.findRequiredViewAsType(source, R.id.addButton, "field 'mAddButton'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.save, "field 'mSaveButton' and method 'onClick'");
    target.mSaveButton = Utils.castView(view, R.id.save, "field 'mSaveButton'", TextView.class);
    saveButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.restore, "field 'mRestoreButton' and method 'onClick'");
    target.mRestoreButton = Utils.castView(view, R.id.restore, "field 'mRestoreButton'", TextView.class);
    restoreButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    EditPlaylistsDialogFragment target = this.target;
    // Guards against a second unbind: target is nulled on the first call, so a repeat throws
    // instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mPlaylistsTitle = null;
    target.mNewPlaylistEditText = null;
    target.mCloseButton = null;
    target.mAddButton = null;
    target.mSaveButton = null;
    target.mRestoreButton = null;

    // Listeners are removed before the view references are dropped, so a late click cannot reach
    // the fragment after unbinding.
    closeButtonView.setOnClickListener(null);
    closeButtonView = null;
    saveButtonView.setOnClickListener(null);
    saveButtonView = null;
    restoreButtonView.setOnClickListener(null);
    restoreButtonView = null;
  }
}
