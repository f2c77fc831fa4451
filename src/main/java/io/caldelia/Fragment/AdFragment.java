/*
 * Shows a banner ad view, supplied by the host activity, inside a centred LinearLayout. onAttach
 * requires the activity to implement AdFragmentListener. onActivityCreated gets the ad view from
 * it and, unless ads are hidden, sets the listener, loads the ad and adds the view to the
 * container. onDestroy detaches the ad view and destroys it. Every banner callback is empty.
 */
package io.caldelia.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import io.caldelia.R;
import io.caldelia.Util.AppSettings;
import io.caldelia.Util.MoPubViewWithMaxHeight;

public class AdFragment extends Fragment
{
	private AdFragmentListener listener;
	private LinearLayout       container;
	private MoPubViewWithMaxHeight    adView;

	@Override
	public void onAttach( Context context )
	{
		super.onAttach( context );
		try
		{
			// A host that does not implement AdFragmentListener fails at attach time, and the
			// exception message names the context.
			listener = ( AdFragmentListener ) context;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException( context.toString()
					+ " must implement AdFragmentListener" );
		}
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		super.onCreateView( inflater, container, savedInstanceState );
		this.container = new LinearLayout( getActivity().getApplicationContext() );
		this.container.setGravity( Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );
		this.container.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.adBackground));

		return this.container;
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );
		// By now onAttach has set listener and onCreateView has built the container. A null ad
		// view just leaves the container empty.
		adView = listener.getAdView();

		if ( !AppSettings.getInstance().isAdsHidden() && adView != null )
		{
			adView.setBannerAdListener( bannerListener );
			adView.loadAd();
			if( container != null )
			{
				container.addView( adView);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		if( adView != null )
		{
			// The view is removed from whatever parent holds it before it is destroyed, and
			// nulling the field stops a second destroy on a later call.
			ViewGroup parent = ( ViewGroup ) adView.getParent();
			if( parent != null )
			{
				parent.removeView( adView );
			}
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
	}

	/**
	 * Set before loadAd, so banner events arrive here; each callback does nothing.
	 */
	MoPubView.BannerAdListener bannerListener = new MoPubView.BannerAdListener()
	{
		@Override
		public void onBannerLoaded( MoPubView banner )
		{

		}

		@Override
		public void onBannerFailed( MoPubView banner, MoPubErrorCode errorCode )
		{

		}

		@Override
		public void onBannerClicked( MoPubView banner )
		{

		}

		@Override
		public void onBannerExpanded( MoPubView banner )
		{

		}

		@Override
		public void onBannerCollapsed( MoPubView banner )
		{

		}
	};


	public interface AdFragmentListener
	{
		MoPubViewWithMaxHeight getAdView();
	}


}
