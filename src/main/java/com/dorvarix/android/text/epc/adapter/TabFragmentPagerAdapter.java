/*
 * Keeps the given list of tab fragments and answers the pager from it by index. Page titles are
 * read from each fragment's getTitle whenever the strip asks.
 */
package com.dorvarix.android.text.epc.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dorvarix.android.text.epc.base.TabBaseFragment;

import java.util.List;

/**
 * One page per tab fragment. The page title, which the tab strip shows, is the fragment's title.
 */
public class TabFragmentPagerAdapter extends FragmentPagerAdapter {

    private final List<TabBaseFragment> fragments;

    public TabFragmentPagerAdapter(FragmentManager fm, List<TabBaseFragment> fragments) {
        super(fm);
        // The list is held as given. A FragmentPagerAdapter keeps every fragment it has created
        // attached, so each tab stays in memory once it has been shown.
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragments.get(position).getTitle();
    }
}
