/*
 * Routes a back press down through nested fragments. hasVisibleBackHandler asks each visible
 * BackHandlingFragment in a manager to handle it. handleBackPressed first repeats that search in
 * its own child manager, and otherwise pops its child back stack if the fragment's user-visible
 * hint is set and the stack has entries. The first fragment that handles the press makes the
 * result true.
 */
package io.caldelia.Fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

public class BackHandlingFragment extends Fragment {
    public static boolean hasVisibleBackHandler(FragmentManager manager) {
        List<Fragment> fragments = manager.getFragments();
        if (fragments == null) {
            return false;
        }

        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isVisible() && fragment instanceof BackHandlingFragment && ((BackHandlingFragment) fragment).handleBackPressed()) {
                return true;
            }
        }

        return false;
    }

    protected boolean handleBackPressed() {
        FragmentManager manager = getChildFragmentManager();

        if (hasVisibleBackHandler(manager))
            return true;

        if (getUserVisibleHint() && manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
            return true;
        }

        return false;
    }
}
