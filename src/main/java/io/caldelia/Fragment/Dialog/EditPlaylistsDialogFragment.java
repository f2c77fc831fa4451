/*
 * Shows a dialog that lists the user's playlists and lets the user pick one, drag rows through an
 * ItemTouchHelper, add a playlist by name, or back up and restore the whole list as a text file in
 * Firebase Storage. The file is keyed by the encoded account email. Picking or creating a playlist
 * writes the choice into the AppSettings singleton and dismisses the dialog, and the dismissal is
 * then passed on to an optional outside listener. Backup serializes on a background thread and
 * uploads from the main thread. Restore downloads the file, shows what it found and replaces the
 * list only after the user confirms, while the host activity shows and hides progress through
 * PlaylistsDialogListener.
 */
package io.caldelia.Fragment.Dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import io.caldelia.Adapter.PlaylistsAdapter;
import io.caldelia.AppController;
import io.caldelia.Model.MessageEvent;
import io.caldelia.Model.Playlist;
import io.caldelia.Model.Playlists;
import io.caldelia.R;
import io.caldelia.Util.AnalyticsTracker;
import io.caldelia.Util.AppSettings;
import io.caldelia.Util.EmailHelper;
import io.caldelia.Util.PlaylistTouchCallback;
import io.caldelia.Util.ViewHolderActionListener;

@SuppressWarnings("ALL")
public class EditPlaylistsDialogFragment extends DialogFragment implements PlaylistsAdapter.OnItemClickListener, ViewHolderActionListener {

    /**
     * Host callback for the progress indicator. onAttach sets it and onDetach swaps in the no-op,
     * so the field is read each time a Firebase callback runs rather than captured when the work
     * starts.
     */
    private PlaylistsDialogListener listener;

    public interface PlaylistsDialogListener {
        void showProgress(String title, String message);
        void hideProgress();
    }

    private static PlaylistsDialogListener NO_OP_LISTENER = new PlaylistsDialogListener() {
        @Override public void showProgress(String title, String message) { /* no-op */ }
        @Override public void hideProgress() { /* no-op */ }
    };


    private PlaylistsAdapter adapter;

    @BindView(R.id.playlistsRecyclerView) RecyclerView mRecyclerView;

    @BindView(R.id.playlistsTitle) TextView mPlaylistsTitle;

    @BindView(R.id.newPlaylistEditText) EditText mNewPlaylistEditText;

    @BindView(R.id.closeButton) ImageView mCloseButton;

    @BindView(R.id.addButton) ImageView mAddButton;

    @BindView(R.id.save) TextView mSaveButton;

    @BindView(R.id.restore) TextView mRestoreButton;

    /**
     * Optional outside observer, chained from onDismiss because DialogFragment already registers
     * itself as its dialog's dismiss listener.
     */
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Kept so onViewHolderAction can start a drag on the same helper that was attached to the
     * RecyclerView in onCreateView.
     */
    private ItemTouchHelper itemTouchHelper;

    public EditPlaylistsDialogFragment() {
        // Required empty public constructor
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_playlists, container, false);

        ButterKnife.bind(this, rootView);

        // Removes the title bar. This must happen before the dialog's content view is set, which
        // DialogFragment does only after onCreateView returns.
        if (getDialog().getWindow() != null)
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        mCloseButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.playlistAddColor));
        mAddButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.playlistAddColor));
        // Font files are loaded from assets, with their asset paths held in string resources.
        mPlaylistsTitle.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.BebasNeueBold)));
        mNewPlaylistEditText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.FuturaStdCondensedMedium)));
        mNewPlaylistEditText.setOnKeyListener(keyListener);
        mNewPlaylistEditText.setOnEditorActionListener(editorActionListener);
        mSaveButton.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.BebasNeueRegular)));
        mRestoreButton.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.BebasNeueRegular)));

        // Passing this lets the adapter report row actions back through onViewHolderAction, which
        // turns them into drags.
        adapter = new PlaylistsAdapter(getActivity(), this);
        adapter.setOnItemClickListener(this);

        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        ItemTouchHelper.Callback callback = new PlaylistTouchCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        // The helper must be attached before any row can ask for a drag, because startDrag only
        // works on an attached helper.
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

        AnalyticsTracker.trackScreen("Edit Playlists Menu");

        return rootView;
    }

    @Override
    public void onItemClick(View view, int position) {
        // The track index resets to 0 so playback of the newly chosen playlist starts at its first
        // track, not at a position carried over from the old one.
        AppSettings.getInstance().setPlaylistIndex(position);
        AppSettings.getInstance().setPlaylistTrackIndex(0);
        dismiss();

        AnalyticsTracker.trackEvent("Playlist Edit", "Change Playlist");
    }

    @Override
    public void onViewHolderAction(RecyclerView.ViewHolder vh) {
        itemTouchHelper.startDrag(vh);
    }

    /**
     * Handles the hardware Enter key.
     */
    View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // If the event is a key-down event on the "enter" key in the new playlist field
            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER) && view.getId() == R.id.newPlaylistEditText) {
                createNewPlaylist();
            }

            // Returning false leaves the key event unconsumed, so the EditText's own key handling
            // still runs.
            return false;
        }
    };

    /**
     * Handles the soft keyboard's Done action. Returning true consumes it, so the keyboard does
     * not also run its default Done behaviour; any other action returns false and is left alone.
     */
    EditText.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                createNewPlaylist();
                handled = true;
            }
            return handled;
        }
    };

    /**
     * Called by both listeners. The text is used exactly as typed, empty included, and the dialog
     * is dismissed afterwards.
     */
    private void createNewPlaylist() {
        Log.i("PLAYLISTS", "ENTER PRESSED");

        String playlistName = mNewPlaylistEditText.getText().toString();
        AppSettings.getInstance().createPlaylist(playlistName);
        // Selects the last entry of the list after creation. For example, with 3 playlists before
        // and 4 after, the index becomes 3.
        AppSettings.getInstance().setPlaylistIndex(AppSettings.getInstance().playlists.size() - 1);
        AppSettings.getInstance().setPlaylistTrackIndex(0);
        adapter.reloadPlaylists();

        dismiss();

        AnalyticsTracker.trackEvent("Playlist Edit", "Create New Playlist");
    }

    private void restorePlaylists() {
        // Kept for the confirmation, which may come after the dialog is closed.
        final Context context = getActivity();
        // Without an encoded email there is no storage path, so the else branch reports the error.
        // No progress has been shown on that path yet, so it has nothing to hide.
        String email = EmailHelper.getEncodedAccountEmail(context);
        if (email != null) {
            listener.showProgress("", "Retrieving playlists...");

            FirebaseStorage storage = FirebaseStorage.getInstance();
            // This is the same playlists/<email>.txt path that uploadPlaylists writes, so a
            // restore reads back the last backup made with that account.
            StorageReference storageRef = storage.getReference().child(String.format("playlists/%s.txt", email));

            // 1024 * 1024 = 1,048,576 bytes. Firebase fails the getBytes task when the stored file
            // is larger, and that failure lands in onFailure like any other error.
            final long ONE_MEGABYTE = 1024 * 1024;
            storageRef.getBytes(ONE_MEGABYTE).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                @Override
                public void onSuccess(byte[] bytes) {
                    listener.hideProgress();
                    
                    // The bytes are decoded with the platform default charset, which matches the
                    // default-charset getBytes() call used when uploading.
                    final Playlists playlists = Playlists.create(new String(bytes), Playlists.class);
                    final int playlistCount = playlists.playlists.size();
                    int trackCount = 0;
                    // Adds up the tracks of every downloaded playlist for the title. For example,
                    // two playlists with 5 and 3 tracks give "2 playlists and 8 songs found".
                    for (Playlist playlist : playlists.playlists) {
                        trackCount += playlist.tracks.size();
                    } 

                    new AlertDialog.Builder(context)
                            .setTitle(String.format("%d playlists and %d songs found", playlistCount, trackCount))
                            .setMessage(AppSettings.getInstance().remoteConfig.getString("playlistsRestoreConfirmation"))
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Clearing before addAll replaces the in-memory list
                                                    // outright instead of merging backup entries into
                                                    // it.
                                                    AppSettings.getInstance().playlists.clear();
                                                    AppSettings.getInstance().playlists.addAll(playlists.playlists);
                                                    adapter.reloadPlaylists();

                                                    AppController.getInstance().showToast("Playlists restored!", Toast.LENGTH_SHORT);

                                                    AnalyticsTracker.trackEvent("Playlists Backup", "Restore: Success");
                                                }
                                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    AnalyticsTracker.trackEvent("Playlists Backup", "Restore: Canceled");
                                }
                            })
                            .create().show();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    // Every failure, whether the file is missing, too large or the network is
                    // down, ends up here and shows the same "No playlists found" toast.
                    listener.hideProgress();

                    AppController.getInstance().showToast("No playlists found", Toast.LENGTH_SHORT);
                    AnalyticsTracker.trackEvent("Playlists Backup", "Restore: API Error");

                    Crashlytics.logException(exception);
                }
            });
        } else {
            AppController.getInstance().showToast("Error restoring playlist", Toast.LENGTH_SHORT);
            AnalyticsTracker.trackEvent("Playlists Backup", "Restore: Error getting encoded email");
            Log.i("RESTORE", "NO EMAIL FOUND");
        }
    }

    private void backupPlaylists() {
        new PlaylistBackupTask().execute();
    }

    /**
     * Inner, non-static task, so it can reach the adapter, the listener and getActivity of its
     * fragment. Its steps run in a fixed order: progress shown on the main thread, serialization
     * in the background, then the upload back on the main thread, with progress hidden on every
     * exit path.
     */
    public class PlaylistBackupTask extends AsyncTask<Void, Void, String> {

        // Taken at the tap, since the dialog may be closed before the upload starts.
        private final Context context = getActivity();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before doInBackground, so the progress UI is up before any
            // work starts.
            listener.showProgress("", "Backing up playlists...");
        }

        @Override
        protected void onPostExecute(String serializedPlaylists) {
            // AsyncTask runs onPostExecute on the main thread, so the Firebase upload and its
            // listeners start from there.
            uploadPlaylists(serializedPlaylists);
        }

        @Override
        protected String doInBackground(Void... params) {
            return serializePlaylists(params);
        }

        protected String serializePlaylists(Void... params) {
            // The playlist objects are copied into a fresh Playlists container, so serialization
            // works on that container rather than on the AppSettings list itself.
            Playlists playlists = new Playlists();
            playlists.playlists.addAll(AppSettings.getInstance().playlists);

            return playlists.serialize();
        }

        protected void uploadPlaylists(String serializedPlaylists) {
            super.onPostExecute(serializedPlaylists);

            String email = EmailHelper.getEncodedAccountEmail(context);
            if (email != null) {
                FirebaseStorage storage = FirebaseStorage.getInstance();
                StorageReference storageRef = storage.getReference().child(String.format("playlists/%s.txt", email));

                // getBytes() encodes with the platform default charset, which the restore path's
                // new String(bytes) decodes the same way.
                storageRef.putBytes(serializedPlaylists.getBytes()).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        listener.hideProgress();

                        AppController.getInstance().showToast("Playlists successfully backed up!", Toast.LENGTH_SHORT);

                        AnalyticsTracker.trackEvent("Playlists Backup", "Backup: Success");
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        listener.hideProgress();

                        AppController.getInstance().showToast("Error backing up playlist", Toast.LENGTH_SHORT);

                        AnalyticsTracker.trackEvent("Playlists Backup", "Backup: API Error");

                        Crashlytics.logException(exception);
                    }
                });
            } else {
                // onPreExecute has already shown progress, so this branch must hide it even though
                // no upload started.
                listener.hideProgress();

                AppController.getInstance().showToast("Error backing up playlist", Toast.LENGTH_SHORT);
                AnalyticsTracker.trackEvent("Playlists Backup", "Backup: Error getting encoded email");
                Log.i("BACKUP", "NO EMAIL FOUND");
            }
        }

    }

    /**
     * Save and restore start asynchronous work and leave the dialog open; only the close button
     * dismisses it here.
     */
    @OnClick({R.id.closeButton, R.id.save, R.id.restore})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.closeButton:
                dismiss();
                AnalyticsTracker.trackEvent("Playlist Edit", "Tap Close Button");
                break;

            case R.id.save:
                backupPlaylists();
                AnalyticsTracker.trackEvent("Playlists Backup", "Backup Tapped");
                break;

            case R.id.restore:
                restorePlaylists();
                AnalyticsTracker.trackEvent("Playlists Backup", "Restore Tapped");
                break;
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // super handles the DialogFragment's own teardown first, then the outside listener is
        // told. This covers every dismiss() call in this class, including those after picking or
        // creating a playlist.
        super.onDismiss(dialog);

        if (dismissListener != null)
            dismissListener.onDismiss(dialog);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement PlaylistsDialogListener; attaching to any other context
        // throws immediately.
        if (context instanceof PlaylistsDialogListener) {
            listener = (PlaylistsDialogListener) context;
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

    /**
     * Gives register() a subscriber method, since EventBus rejects registering an object that has
     * none.
     */
    @Subscribe
    public void onEvent(MessageEvent event) {

    }


    @Override
    public void onStart() {
        super.onStart();

        // Register and unregister are paired across onStart and onStop, so events are delivered
        // only while the dialog is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

}
