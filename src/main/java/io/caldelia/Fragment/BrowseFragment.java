/*
 * Shows the shared AppSettings genre list under a toolbar and fills in each genre's artwork url,
 * either from cached JSON or by fetching a track preview for each genre. The cache is used when it
 * exists and is at most one day old. Otherwise, each fetch callback sets that genre's artwork,
 * refreshes the list, serialises all genres into prefs and stamps the cache time. Item clicks and
 * touches go to the attached activity, which must implement OnGenreActionListener; after detach, a
 * no-op listener takes them.
 */
package io.caldelia.Fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;

import io.caldelia.Adapter.GenreAdapter;
import io.caldelia.Model.Command;
import io.caldelia.Model.Genre;
import io.caldelia.Model.GenreList;
import io.caldelia.Model.Track;
import io.caldelia.Model.TracksResponse;
import io.caldelia.R;
import io.caldelia.Util.AnalyticsTracker;
import io.caldelia.Util.AppSettings;
import io.caldelia.Util.api.TrackApi;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class BrowseFragment extends Fragment
{
	@BindView(R.id.toolbar)             Toolbar mToolbar;
	@BindView(R.id.browserListView)     ListView mGenreListView;
	@BindView(R.id.toolbar_title)       TextView mToolbarTitle;

	private OnGenreActionListener listener;
	private GenreAdapter          genreAdapter;

	/**
	 * Stateless and shared across instances; it replaces the activity on detach so late click or
	 * touch events neither hit null nor reach a detached activity.
	 */
	private static OnGenreActionListener noOpListener = new OnGenreActionListener()
	{
		@Override
		public void onGenreSelected( int position ) { }

		@Override
		public void onGenreTouched( int position ) { }
	};

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState )
	{
		View rootView = inflater.inflate( R.layout.fragment_browse, container, false );

		ButterKnife.bind( this, rootView );

		( ( AppCompatActivity ) getActivity() ).setSupportActionBar( mToolbar );
		( ( AppCompatActivity ) getActivity() ).getSupportActionBar().setTitle(null);
		mToolbarTitle.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.BebasNeueBold)));
		mToolbarTitle.setText( getString(R.string.app_name) );

		// Footer is added before setAdapter, which older Android versions require; passing false
		// makes it unselectable, so it never reaches itemClickListener.
		ViewGroup footerView = ( ViewGroup ) inflater.inflate( R.layout.footer_filler_view, mGenreListView, false );
		mGenreListView.addFooterView( footerView, null, false );
		// The adapter wraps the same list object as AppSettings.genres, so loadGenres refills that
		// list in place and only needs notifyDataSetChanged.
		genreAdapter = new GenreAdapter( getActivity(), AppSettings.getInstance().genres );
		mGenreListView.setAdapter( genreAdapter );
		mGenreListView.setOnItemClickListener( itemClickListener );
		mGenreListView.setOnTouchListener( touchListener );

		// Runs after the adapter is set, because both branches call notifyDataSetChanged on
		// genreAdapter.
		loadGenres();

		return rootView;
	}

	private void loadGenres()
	{
		Date cacheDate = AppSettings.getInstance().getArtworkCacheTime();
		Date currentDate = new Date();
		String genreJson = AppSettings.getInstance().prefs.getString( "browser_category_list", null );
		// A stamp 20 hours old gives 72,000,000 ms, which is within 86,400,000 ms, so the cache is
		// used; at 25 hours, or with no stored JSON, each genre is fetched instead.
		if ( currentDate.getTime() - cacheDate.getTime() <= TimeUnit.DAYS.toMillis( 1 ) && genreJson != null )
		{
			GenreList genreList = GenreList.create( genreJson, GenreList.class );
			// clear and addAll keep the list instance the adapter holds instead of replacing it.
			AppSettings.getInstance().genres.clear();
			AppSettings.getInstance().genres.addAll( genreList.genres );
			genreAdapter.notifyDataSetChanged();
		}
		else
		{
			// Sends one request per genre, and each callback rewrites the whole cache, so the
			// saved JSON holds whatever artwork has been set at that moment.
			for( Genre genre : AppSettings.getInstance().genres )
			{
				fetchTracksForGenre( genre );
			}
		}
	}

	private void fetchTracksForGenre( final Genre genre )
	{
		TrackApi.loadGenrePreview( genre.genreKey, new Command< TracksResponse >()
		{
			@Override
			public void execute( TracksResponse response )
			{
				try
				{
					// The first track with small artwork wins; if none has any, the genre's
					// artworkUrl is left unchanged.
					for( Track track : response.collection )
					{
						if ( track.getArtworkUrlSmall() != null )
						{
							genre.artworkUrl = track.getArtworkUrlSmall();
							break;
						}
					}
					// Refreshed once this genre's artworkUrl is set.
					genreAdapter.notifyDataSetChanged();

					final GenreList genreList = new GenreList();
					genreList.genres.addAll( AppSettings.getInstance().genres );
					AppSettings.getInstance().editor.putString( "browser_category_list", genreList.serialize() );
					AppSettings.getInstance().editor.apply();
					AppSettings.getInstance().markArtworkCacheTime();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Crashlytics.logException( e );
				}
			}
		} );
	}

	public interface OnGenreActionListener
	{
		public void onGenreSelected( int position );

		public void onGenreTouched( int position );
	}

	@Override
	public void onAttach( Context context )
	{
		super.onAttach( context );
		// Checked with instanceof, so a host without the interface fails at attach time.
		if ( context instanceof OnGenreActionListener )
		{
			listener = ( OnGenreActionListener ) context;
		}
		else
		{
			throw new RuntimeException( context.toString()
					+ " must implement OnFragmentInteractionListener" );
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// The listener is swapped rather than set to null, so the touch and click handlers never
		// need a null check.
		listener = noOpListener;
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick( AdapterView< ? > parent, View view, int position, long id )
		{
			// The footer is not selectable, so position always indexes a real genre in
			// AppSettings.genres.
			listener.onGenreSelected( position );

			AnalyticsTracker.trackEvent( "Browse", "Select Genre", AppSettings.getInstance().genres.get( position ).genreTitle);

		}
	};

	View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch( View v, MotionEvent event )
		{
			// Always reports position 0, whatever was touched; returning false lets the ListView
			// still handle scrolling and item clicks.
			listener.onGenreTouched( 0 );
			return false;
		}
	};

}
