/*
 * Renders Track objects as rows with artwork, title, artist and an add button, and reuses row
 * views through a ViewHolder stored as the view's tag. The owning fragment's type fixes the source
 * label sent with analytics events. When the add button is clicked, the row position stored on the
 * button is mapped back to its Track, an event is logged, the listener is called, and the list
 * redraws so the icon follows AppSettings' playlistTrackIds. When isProUser is true, artwork
 * becomes a placeholder and the first seven rows show fixed sample text.
 */
package io.caldelia.Adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;

import io.caldelia.Fragment.GenreResultsFragment;
import io.caldelia.Fragment.RelatedFragment;
import io.caldelia.Fragment.SearchFragment;
import io.caldelia.Model.Track;
import io.caldelia.R;
import io.caldelia.Util.AnalyticsTracker;
import io.caldelia.Util.AppSettings;

import java.util.List;

public class TracksAdapter extends ArrayAdapter<Track>
{

	/**
	 * Shared across calls and reassigned by every getView; showSampleTrack writes through it, so
	 * it must still point at the row just bound.
	 */
	ViewHolder holder;

	private Fragment fragment;
	private String source;
	private OnTrackAddListener trackAddListener;

	public TracksAdapter( Context context, List< Track > objects , Fragment fragment)
	{
		super( context, 0, objects );
		this.fragment = fragment;
		// instanceof is false for null, so a null fragment falls through to "N/A"; for example, a
		// SearchFragment yields "Search".
		if (this.fragment instanceof GenreResultsFragment)
		{
			source = "Genre Results";
		}
		else if (fragment instanceof SearchFragment)
		{
			source = "Search";
		}
		else if (fragment instanceof RelatedFragment)
		{
			source = "Related";
		}
		else
		{
			source = "N/A";
		}
	}

	/**
	 * Optional; while no listener is set, clicks on the add button do nothing.
	 */
	public void setTrackAddListener( OnTrackAddListener trackAddListener )
	{
		this.trackAddListener = trackAddListener;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{

		Track track = getItem( position );
		LayoutInflater inflater = ( LayoutInflater ) getContext().getSystemService(
				Activity.LAYOUT_INFLATER_SERVICE );
		
		// Only new rows are inflated and styled; recycled rows keep their typeface and tint and
		// just fetch the holder from the tag.
		if(convertView == null){
			convertView = inflater.inflate( R.layout.track_item, parent, false );

			holder = new ViewHolder(convertView);
			holder.trackTitle.setTypeface(
					Typeface.createFromAsset(getContext().getAssets(), getContext().getString(R.string.FuturaStdCondensedLight)));
			holder.trackArtist.setTypeface(
					Typeface.createFromAsset(getContext().getAssets(), getContext().getString(R.string.FuturaStdCondensedLight)));
			holder.addButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.playlistAddColor));
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}



		holder.trackTitle.setText( track.title );
		holder.trackArtist.setText( track.getArtist() );
		// Stored under a resource-id key so onClick can tell which row's button was pressed; it is
		// rewritten on every bind because a recycled row can show a different position.
		holder.addButton.setTag( R.string.playlist_track_added_position, position );

		// The icon is recomputed on each bind, so after notifyDataSetChanged a track now in
		// playlistTrackIds shows ic_done.
		if ( AppSettings.getInstance().playlistTrackIds.contains( track.getId() ) )
		{
			holder.addButton.setImageDrawable(ContextCompat.getDrawable( getContext(), R.drawable.ic_done ));
		}
		else
		{
			holder.addButton.setImageDrawable(ContextCompat.getDrawable( getContext(), R.drawable.add_button ));
		}

		if ( !AppSettings.getInstance().isProUser() )
		{
			// Anything thrown while starting the load is printed, and the row is still returned
			// with its text set.
			try
			{
				Glide.with( getContext() )
						.load( track.getArtworkUrlSmall() )
						.placeholder( R.drawable.placeholder_icon )
						.fitCenter()
						.into( holder.trackImage );
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			Glide.with( getContext() )
					.load(R.drawable.placeholder_icon)
					.into( holder.trackImage );
			// Overwrites the title and artist set above with sample text for this position.
			showSampleTrack( position );
		}

		return convertView;
	}

	/**
	 * Positions 0 to 6 get fixed strings; any other position, for example 7, gets an empty title
	 * and artist.
	 */
	private void showSampleTrack( int position )
	{
		String trackTitle;
		String artist;

		switch (position)
		{
			case 0:
				trackTitle = "Future Stuntin";
				artist = "Live4Bass";
				break;
			case 1:
				trackTitle = "Trappin Out Da Hood";
				artist = "Trap Gods";
				break;
			case 2:
				trackTitle = "Never Gonna Stop";
				artist = "Alina Venti";
				break;
			case 3:
				trackTitle = "Amongst The Stars";
				artist = "Delirious 4";
				break;
			case 4:
				trackTitle = "In The Trap";
				artist = "Trap Gods";
				break;
			case 5:
				trackTitle = "Runnin Outta 808s";
				artist = "808 4 Trill";
				break;
			case 6:
				trackTitle = "Beauty Outside My Mind";
				artist = "The Weekday";
				break;
			default:
				artist = "";
				trackTitle = "";
		}

		holder.trackTitle.setText( trackTitle );
		holder.trackArtist.setText( artist );
	}

	/**
	 * Inner rather than static, so onClick can use the adapter's trackAddListener, source and
	 * getItem.
	 */
	public class ViewHolder implements View.OnClickListener
	{
		@BindView(R.id.trackImage)
		ImageView trackImage;
		@BindView(R.id.trackTitle)
		TextView  trackTitle;
		@BindView(R.id.trackArtist)
		TextView  trackArtist;
		@BindView(R.id.addButton)
		ImageView addButton;

		public ViewHolder( View view )
		{
			// Binding must come first, because addButton stays null until ButterKnife fills it.
			ButterKnife.bind( this, view );
			addButton.setOnClickListener( this );
		}

		@Override
		public void onClick( View v )
		{
			if (trackAddListener != null)
			{
				switch (v.getId())
				{
					case R.id.addButton:
					{
						Log.i("PLAYLIST", "ADD BUTTON CLICKED");
						// The tag set in getView is a boxed Integer, so this cast unboxes it back
						// to the row position.
						int position = ( int ) v.getTag( R.string.playlist_track_added_position );
						Track track = getItem( position );
						// The action label is chosen before the listener runs, so it reflects the
						// state before the click: a track already in playlistTrackIds is logged as
						// a removal.
						AnalyticsTracker.trackEvent( source, AppSettings.getInstance().playlistTrackIds.contains( track.getId() ) ? "Remove Track From Playlist" : "Add Track to Playlist", track.title );
						trackAddListener.onAddClicked( track );
						// Redraws the rows so the button icon follows whatever change the listener
						// made.
						notifyDataSetChanged();
						break;
					}
				}
			}
		}
	}

	public interface OnTrackAddListener
	{
		public void onAddClicked( Track track );
	}

}
