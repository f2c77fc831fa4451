/*
 * Shows the saved playlists from AppSettings in a RecyclerView and lets the user reorder them by
 * dragging a handle, delete them and tap them. The adapter keeps its own copy of the list, filled
 * from AppSettings in the constructor and in reloadPlaylists. Moves change both that copy and
 * AppSettings, and deletes go to AppSettings followed by a reload, so adapter positions stay equal
 * to AppSettings indices. Moves and deletes also shift AppSettings.playlistIndex so that it keeps
 * naming the same playlist.
 */
package io.caldelia.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;

import io.caldelia.Model.Playlist;
import io.caldelia.R;
import io.caldelia.Util.AnalyticsTracker;
import io.caldelia.Util.AppSettings;
import io.caldelia.Util.ItemTouchAdapter;
import io.caldelia.Util.ItemTouchViewHolder;
import io.caldelia.Util.ViewHolderActionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaylistsAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {

    /**
     * A local copy of AppSettings.playlists. Its indices are the adapter positions, so it must
     * stay in the same order as the AppSettings list.
     */
    private final List<Playlist> playlists = new ArrayList<>();
    private Context context;
    private PlaylistsAdapter.OnItemClickListener clickListener;
    /**
     * Receives a holder when that row's handle is pressed, so the caller can start dragging it.
     */
    private final ViewHolderActionListener dragStarter;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((ItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public PlaylistsAdapter(Context context, ViewHolderActionListener dragStarter) {
        this.context = context;
        this.dragStarter = dragStarter;

        playlists.addAll(AppSettings.getInstance().playlists);
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_list_item, parent, false);
        return new ItemViewHolder(view);
    }

    public void bindItemViewHolder(final ItemViewHolder holder, int position) {
        // There is no footer row here, so every position from 0 to size-1 maps straight to a
        // playlist.
        Playlist playlist = playlists.get(position);
        holder.playlistTitle.setText(playlist.title);
        holder.trackCount.setText(playlist.tracks.size() + " songs");

        try {
            Glide.with(context)
                    .load(playlist.getArtworkUrl())
                    .placeholder(R.drawable.placeholder_icon)
                    .into(holder.playlistImage);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        // Each bind installs a fresh listener that captures this holder. Returning false lets the
        // touch continue to other handlers after the drag has been requested.
        holder.handleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN)
                    dragStarter.onViewHolderAction(holder);

                return false;
            }});
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ItemTouchViewHolder {

        @BindView(R.id.playlistTitle) TextView playlistTitle;
        @BindView(R.id.playlistImage) ImageView playlistImage;
        @BindView(R.id.trackCount) TextView trackCount;
        @BindView(R.id.handleView) ImageView handleView;

        public ItemViewHolder(View view) {
            super(view);

            ButterKnife.bind(this, view);

            playlistTitle.setTypeface(Typeface.createFromAsset(view.getContext().getAssets(), view.getContext().getString(R.string.FuturaStdCondensedLight)));
            trackCount.setTypeface(Typeface.createFromAsset(view.getContext().getAssets(), view.getContext().getString(R.string.FuturaStdCondensedLight)));

            handleView.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.handle));

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition reports the row's current place after any moves, not the
                // position it was bound at. It can be RecyclerView.NO_POSITION while a layout is
                // pending.
                clickListener.onItemClick(view, getAdapterPosition());
            }
        }

        @Override
        public void onItemSelected() {}

        @Override
        public void onItemClear() {}
    }

    public void reloadPlaylists() {
        playlists.clear();
        playlists.addAll(AppSettings.getInstance().playlists);

        notifyDataSetChanged();
    }

    /**
     * Example with playlistIndex 3: deleting position 1 sets it to 2, so it still names the same
     * playlist; deleting position 3 resets it to 0; deleting position 5 leaves it at 3. The index
     * is adjusted before the delete, and then the whole list is reloaded from AppSettings.
     */
    @Override
    public void onItemDismiss(int position) {
        int currentPlaylistIndex = AppSettings.getInstance().playlistIndex;

        if (position < currentPlaylistIndex)
            AppSettings.getInstance().setPlaylistIndex(currentPlaylistIndex - 1);

        if (position == currentPlaylistIndex)
            AppSettings.getInstance().setPlaylistIndex(0);

        AppSettings.getInstance().deletePlaylist(position);
        this.reloadPlaylists();

        AnalyticsTracker.trackEvent("Playlist Edit", "Delete Playlist");
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Both lists are swapped so the local copy and AppSettings stay in the same order.
        // Collections.swap exchanges only these two entries.
        Collections.swap(playlists, fromPosition, toPosition);
        Collections.swap(AppSettings.getInstance().playlists, fromPosition, toPosition);

        int currentPlaylistIndex = AppSettings.getInstance().playlistIndex;

        // Example with playlistIndex 3: moving 3 to 4 gives 4; moving 2 to 3 gives 2, because the
        // selected playlist was swapped into position 2; moving 4 to 3 gives 4. All three checks
        // compare against the value read before any update.
        if (currentPlaylistIndex == fromPosition)
            AppSettings.getInstance().setPlaylistIndex(toPosition);

        if (fromPosition < currentPlaylistIndex && toPosition >= currentPlaylistIndex)
            AppSettings.getInstance().setPlaylistIndex(currentPlaylistIndex - 1);

        if (fromPosition > currentPlaylistIndex && toPosition <= currentPlaylistIndex)
            AppSettings.getInstance().setPlaylistIndex(currentPlaylistIndex + 1);

        notifyItemMoved(fromPosition, toPosition);

        AnalyticsTracker.trackEvent("Playlist Edit", "Move Playlist");

        return true;
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }
}
