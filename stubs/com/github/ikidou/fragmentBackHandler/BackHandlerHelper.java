package com.github.ikidou.fragmentBackHandler;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.List;

/**
 * Stand-in for BackHandlerHelper of the "FragmentBackHandler" library (ikidou), which is not
 * served. Written from its caller (MainActivity.onBackPressed): Back is offered to the visible
 * fragments of the activity, the most recently added first. A visible fragment takes it when one
 * of its own visible child fragments takes it, or when its child fragment manager has a back
 * stack entry to pop. Returns whether a fragment took it; otherwise the caller handles Back.
 */
public class BackHandlerHelper {

    public static boolean handleBackPress(FragmentActivity activity) {
        return handleBackPress(activity.getSupportFragmentManager());
    }

    private static boolean handleBackPress(FragmentManager fragmentManager) {
        List<Fragment> fragments = fragmentManager.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            // This stub asks no fragment to handle Back itself; it only pops the back stacks of
            // child fragment managers. The library calls onBackPressed on fragments that implement
            // its FragmentBackHandler interface and also pops the given manager's own back stack.
            // Here the activity's own back stack is never popped.
            if (fragment == null || !fragment.isVisible() || !fragment.getUserVisibleHint()) {
                continue;
            }
            FragmentManager children = fragment.getChildFragmentManager();
            if (handleBackPress(children)) {
                return true;
            }
            if (children.getBackStackEntryCount() > 0) {
                children.popBackStack();
                return true;
            }
        }
        return false;
    }
}
