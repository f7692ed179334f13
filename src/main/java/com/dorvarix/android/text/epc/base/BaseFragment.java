/*
 * Merges the two ways a support fragment learns it is on screen, the pager's visibility hint and a
 * show or hide transaction, into one visibilityChanged step. That step stores the flag and whether
 * a view exists, then calls onVisible or onInvisible. onVisible loads only when the view is
 * already there; otherwise the subclass loads once its view is built, after reading isViewShown.
 * onDestroyView clears isViewShown, so a view created again counts as new.
 */
package com.dorvarix.android.text.epc.base;

import android.support.v4.app.Fragment;

/**
 * Fragment that loads its data lazily, when it is shown to the user.
 *
 * isVisible follows the fragment's visibility as a ViewPager of support fragments reports it
 * (setUserVisibleHint), or as a show/hide transaction does (onHiddenChanged); onVisible and
 * onInvisible are called on each change. isViewShown records whether the view already existed at
 * that change. If it did, onVisible calls lazyLoad at once. If it did not (a pager usually sets the
 * hint before the view is created), the subclass calls lazyLoad itself once its view is ready,
 * checking !isViewShown. lazyLoad implementations return early while !isVisible.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Last visibility reported by either source. It starts false, so lazyLoad implementations that
     * check it do nothing until a callback says the fragment is shown.
     */
    protected boolean isVisible;

    protected boolean isViewShown;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visibilityChanged(getUserVisibleHint());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        visibilityChanged(!hidden);
    }

    private void visibilityChanged(boolean visible) {
        // Read again on each change, because the pager can set the hint before onCreateView, while
        // getView() is still null.
        isViewShown = getView() != null;
        isVisible = visible;
        if (visible) {
            onVisible();
        } else {
            onInvisible();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isViewShown = false;
    }

    /**
     * The fragment has become visible. Loads its data when its view already exists.
     */
    protected void onVisible() {
        if (isViewShown) {
            lazyLoad();
        }
    }

    /**
     * The fragment has been hidden.
     */
    protected void onInvisible() {
    }

    /**
     * Loads the fragment's data. Called when it becomes visible with its view in place, and by
     * subclasses once their view is ready.
     */
    protected abstract void lazyLoad();
}
