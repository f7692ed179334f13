/*
 * Serves pages straight from the caller's list. getItem returns the very fragment stored at that
 * index, and getCount follows the list's current size.
 */
package com.dorvarix.android.text.epc.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pages through a list of fragments in order. The list is held, not copied, so the screen can
 * still reach the page fragments through its own reference. A state pager adapter keeps only the
 * pages near the current one alive, which suits the long article lists, and a new adapter built
 * over a new list shows the new fragments.
 */
public class ArticleAdapter extends FragmentStatePagerAdapter {

    private final List<Fragment> fragments;

    public ArticleAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside the list throws IndexOutOfBoundsException, so the list must not
        // shrink without the adapter being notified or replaced.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
