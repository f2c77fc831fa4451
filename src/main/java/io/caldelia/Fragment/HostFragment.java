/*
 * Hosts one child fragment inside its own child fragment manager, with back-press handling
 * inherited from BackHandlingFragment. newInstance stores the child, and each onCreateView places
 * it in the hosted_fragment container. showHostedFragment can then replace it, optionally on the
 * back stack, which handleBackPressed later pops. When the child is a BrowseFragment, a back-stack
 * listener shows the action bar's up arrow while entries exist. onDetach sets the support
 * library's private mChildFragmentManager field to null through reflection.
 */
package io.caldelia.Fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.caldelia.R;

import java.lang.reflect.Field;

public class HostFragment extends BackHandlingFragment {

    private Fragment hostedFragment;

    private FragmentManager.OnBackStackChangedListener backStackListener;

    public HostFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.host_fragment, container, false);
        // Each new view puts the stored child in the container without a back-stack entry, so a
        // back press can never pop below it.
        if (hostedFragment != null)
            showHostedFragment(hostedFragment, false);

        // For a BrowseFragment host only, the action bar's up arrow follows whether the child back
        // stack has entries. The one listener of an earlier view is taken off first.
        if (hostedFragment != null && hostedFragment instanceof BrowseFragment) {
            getChildFragmentManager().removeOnBackStackChangedListener(backStackListener);
            getChildFragmentManager().addOnBackStackChangedListener(backStackListener = new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    // Without an action bar the listener does nothing.
                    if (((AppCompatActivity) getActivity()).getSupportActionBar() == null) {
                        return;
                    }
                    // For example, one entry shows the up arrow, and popping back to zero entries
                    // hides it again.
                    if (getChildFragmentManager().getBackStackEntryCount() <= 0) {
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    } else {
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    }
                }
            });
        }

        return view;
    }

    /**
     * With backstack true the replacement is recorded, so a back press restores the previous
     * child; with false the previous child is replaced with no way back.
     */
    public void showHostedFragment(Fragment fragment, boolean backstack) {
        if (backstack)
            getChildFragmentManager().beginTransaction().replace(R.id.hosted_fragment, fragment).addToBackStack(null).commit();
        else
            getChildFragmentManager().beginTransaction().replace(R.id.hosted_fragment, fragment).commit();
    }

    public static HostFragment newInstance(Fragment hostedFragment) {
        HostFragment fragment = new HostFragment();
        // Only stored in a field; it is shown once onCreateView runs.
        fragment.hostedFragment = hostedFragment;

        return fragment;
    }

    public Fragment getHostedFragment() {
        return hostedFragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clears the child fragment manager through reflection
        try {
            // If the field is missing or cannot be written, the failure is rethrown as a
            // RuntimeException from onDetach.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
