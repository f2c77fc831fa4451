/*
 * Lists the tracks of the current AppSettings playlist in a RecyclerView, followed by one filler
 * footer row, and supports tapping, reordering by dragging a handle, and deleting. The adapter
 * keeps a local copy of the tracks and applies every move and delete to both that copy and the
 * playlist in AppSettings. Those changes also adjust AppSettings.playlistTrackIndex so the index
 * stays on the same track. The title of the row for the playing track is drawn in the accent
 * color.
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

import io.caldelia.Model.Track;
import io.caldelia.R;
import io.caldelia.Util.AnalyticsTracker;
import io.caldelia.Util.AppSettings;
import io.caldelia.Util.ItemTouchAdapter;
import io.caldelia.Util.ItemTouchViewHolder;
import io.caldelia.Util.ViewHolderActionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecyclerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
                                    implements ItemTouchAdapter {

    /**
     * Positions 0 to size-1 map to this list, and position size is the footer row.
     */
    private final List<Track> tracks = new ArrayList<>();
    private RecyclerListAdapter.OnItemClickListener clickListener;
    private Context context;
    /**
     * Receives the holder whose handle was pressed, so the caller can start a drag.
     */
    private final ViewHolderActionListener dragStarter;

    public RecyclerListAdapter(Context context, ViewHolderActionListener dragStarter) {
        this.context = context;
        this.dragStarter = dragStarter;

        tracks.addAll(AppSettings.getInstance().getCurrentPlaylist().tracks);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ItemTouchViewHolder {

        @BindView(R.id.handleView) ImageView handleView;
        @BindView(R.id.trackImage) ImageView trackImage;
        @BindView(R.id.trackTitle) TextView trackTitle;
        @BindView(R.id.trackArtist) TextView trackArtist;

        public ItemViewHolder(View view) {
            super(view);

            ButterKnife.bind(this, view);

            trackTitle.setTypeface(Typeface.createFromAsset(view.getContext().getAssets(), view.getContext().getString(R.string.FuturaStdCondensedLight)));
            trackArtist.setTypeface(Typeface.createFromAsset(view.getContext().getAssets(), view.getContext().getString(R.string.FuturaStdCondensedLight)));

            handleView.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.handle));

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                clickListener.onItemClick(view, getAdapterPosition());
            }
        }

        @Override
        public void onItemSelected() {}

        @Override
        public void onItemClear() {}
    }

    public class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View view) {
            super(view);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;

        // Type 1 is returned by getItemViewType only for the footer position; every other type
        // gets a track row.
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_filler_view, parent, false);
            viewHolder = new FooterViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_track_item, parent, false);
            viewHolder = new ItemViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        try {
            if (holder instanceof ItemViewHolder) {
                final ItemViewHolder itemHolder = (ItemViewHolder) holder;
                // Item holders are created only for positions below tracks.size(), so this lookup
                // is normally in range. Any exception thrown while binding is caught by the outer
                // handler.
                final Track sound = tracks.get(position);

                itemHolder.trackTitle.setText(sound.title);
                itemHolder.trackArtist.setText(sound.getArtist());

                // The title is highlighted only when the local track source is active, this row's
                // position equals playlistTrackIndex and its track id matches currentTrack. The
                // else branch resets the color, because a recycled holder may still carry the
                // highlight.
                if (AppSettings.getInstance().isLocalTrackSource()
                        && AppSettings.getInstance().playlistTrackIndex == position
                        && AppSettings.getInstance().currentTrack != null
                        && sound.getId().equals(AppSettings.getInstance().currentTrack.getId())) {
                    itemHolder.trackTitle.setTextColor(ContextCompat.getColor(context, R.color.textAccent));
                } else {
                    itemHolder.trackTitle.setTextColor(ContextCompat.getColor(context, R.color.titleTextColor));
                }

                try {
                    // Non-pro users see the track's small artwork. Pro users see the placeholder
                    // icon plus the text from populateDummyTrack, which overwrites the title and
                    // artist set above.
                    if (!AppSettings.getInstance().isProUser()) {
                        Glide.with(context)
                                .load(sound.getArtworkUrlSmall())
                                .placeholder(R.drawable.placeholder_icon)
                                .fitCenter()
                                .into(itemHolder.trackImage);
                    } else {
                        Glide.with(context)
                                .load(R.drawable.placeholder_icon)
                                .into(itemHolder.trackImage);

                        this.populateDummyTrack(position, itemHolder);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Each bind replaces the handle's listener with one that captures this holder.
                // Returning false lets the touch reach other handlers after the drag has been
                // requested.
                itemHolder.handleView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN)
                            dragStarter.onViewHolderAction(holder);

                        return false;
                }});
            } else if (holder instanceof FooterViewHolder) {
            }
        } catch (Exception e) {
            // Any exception during binding is reported to Crashlytics and printed, and the row may
            // be left only partly bound.
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    public void reloadTracks() {
        tracks.clear();
        // The local copy does not follow AppSettings on its own, so this must be called after the
        // current playlist changes elsewhere.
        tracks.addAll(AppSettings.getInstance().getCurrentPlaylist().tracks);

        notifyDataSetChanged();
    }

    @Override
    public void onItemDismiss(int position) {

        // The guard ignores the footer position, which equals tracks.size().
        if (position < tracks.size()) {

            int currentTrackIndex = AppSettings.getInstance().playlistTrackIndex;

            // Example with playlistTrackIndex 3: removing position 1 gives 2, removing position 3
            // also gives 2, and removing position 5 leaves it at 3. Removing position 0 while the
            // index is 0 gives -1.
            if (position <= currentTrackIndex)
                AppSettings.getInstance().setPlaylistTrackIndex(currentTrackIndex - 1);

            // The Track is fetched before it is removed from the local list, so the same object
            // can be passed to AppSettings.removeTrack.
            Track sound = tracks.get(position);
            tracks.remove(position);
            AppSettings.getInstance().removeTrack(sound);
            notifyItemRemoved(position);

            AnalyticsTracker.trackEvent("Playlist", "Delete Track");
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Both lists are swapped so the local copy and the AppSettings playlist keep the same
        // order. Collections.swap exchanges only the two entries.
        Collections.swap(tracks, fromPosition, toPosition);
        Collections.swap(AppSettings.getInstance().getCurrentPlaylist().tracks, fromPosition, toPosition);

        int currentTrackIndex = AppSettings.getInstance().playlistTrackIndex;

        // Example with playlistTrackIndex 2: moving 2 to 3 gives 3; moving 1 to 2 gives 1; moving
        // 3 to 2 gives 3. Every check uses the index read before any update.
        if (currentTrackIndex == fromPosition)
            AppSettings.getInstance().setPlaylistTrackIndex(toPosition);

        if (fromPosition < currentTrackIndex && toPosition >= currentTrackIndex)
            AppSettings.getInstance().setPlaylistTrackIndex(currentTrackIndex - 1);

        if (fromPosition > currentTrackIndex && toPosition <= currentTrackIndex)
            AppSettings.getInstance().setPlaylistTrackIndex(currentTrackIndex + 1);

        notifyItemMoved(fromPosition, toPosition);

        AnalyticsTracker.trackEvent("Playlist", "Move Track");

        return true;
    }

    // One extra row at the end holds the footer filler view
    @Override
    public int getItemCount() {
        // Example: 4 tracks give 5 rows, with the footer at position 4; an empty playlist gives 1
        // row, which is only the footer.
        return tracks == null ? 0 : tracks.size() == 0 ? 1 : tracks.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The base adapter returns 0, so track rows are type 0 and only position tracks.size()
        // becomes type 1.
        int type = super.getItemViewType(position);

        if (position == tracks.size())
            type = 1;

        return type;
    }

    // Shows fixed sample titles and artists instead of the real track data
    private void populateDummyTrack(int position, ItemViewHolder holder) {
        // Positions above 6 match no case and get an empty title and artist.
        String artist = "";
        String song = "";

        switch (position) {
            case 0:
                song = "In The Trap";
                artist = "Trap Gods";
                break;
            case 1:
                song = "The Greatest Song Ever";
                artist = "Infamous Troupe";
                break;
            case 2:
                song = "Never Gonna Stop";
                artist = "Alina Venti";
                break;
            case 3:
                song = "Trappin Out Da Hood";
                artist = "Trap Gods";
                break;
            case 4:
                song = "Future Stuntin";
                artist = "Live4Bass";
                break;
            case 5:
                song = "Runnin Outta 808s";
                artist = "808 4 Trill";
                break;
            case 6:
                song = "Beauty Outside My Mind";
                artist = "The Weekday";
                break;
        }

        holder.trackTitle.setText(song);
        holder.trackArtist.setText(artist);

    }
}
