/*
 * Supplies a view pager with four fixed pages, each a HostFragment wrapping one screen fragment,
 * all built once in the constructor. getItem hands back the prebuilt instance for an index, and
 * getCount reports the list size, so pages appear in the order they are added.
 */
package io.caldelia.Adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import io.caldelia.Fragment.BrowseFragment;
import io.caldelia.Fragment.HostFragment;
import io.caldelia.Fragment.PlaylistsFragment;
import io.caldelia.Fragment.RelatedFragment;
import io.caldelia.Fragment.SearchFragment;

import java.util.ArrayList;
import java.util.List;

public class MainPagerAdapter extends FragmentPagerAdapter
{

	public MainPagerAdapter( FragmentManager fm )
	{
		super( fm );
		// Java runs field initializers right after super(fm), so the fragments list already exists
		// when addFragments fills it.
		addFragments();
	}

	private List< Fragment > fragments = new ArrayList< Fragment >();

	private void addFragments()
	{
		fragments.add( HostFragment.newInstance( new BrowseFragment() ) );
		fragments.add( HostFragment.newInstance( new SearchFragment() ) );
		fragments.add( HostFragment.newInstance( new PlaylistsFragment() ) );
		fragments.add( HostFragment.newInstance( new RelatedFragment() ) );
	}

	@Override
	public Fragment getItem( int position )
	{
		// Returns the same instance for a position on every call; an index outside 0 to 3 throws
		// IndexOutOfBoundsException.
		return fragments.get( position );
	}

	@Override
	public int getCount()
	{
		return fragments.size();
	}
}
