/*
 * Maps a large virtual page range onto a small item list and reuses page views through a free
 * list. destroyItem parks a removed view, and instantiateItem hands the most recent one back to
 * getView. notifyDataSetChanged, together with POSITION_NONE from getItemPosition, makes the pager
 * rebuild every page and moves a fresh pager into the middle of the range. The constructor only
 * stores the pager; the owner must register the adapter as its page listener for
 * onPageItemSelected to be called.
 */
package com.dorvarix.android.text.epc.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Endless pager over getPagerCount() items: with two or more items the pager reports LOOP_ROUNDS
 * rounds of them, each page mapped to item (page % getPagerCount()), and it starts in the middle,
 * so the user can swipe either way for thousands of pages without reaching an end. (The count is
 * kept well below Integer.MAX_VALUE because ViewPager walks the positions between the old and the
 * new page when it jumps.) Subclasses supply the items, a view per
 * item (getView, list-adapter style, with a recycled view when one is free) and what to do when
 * an item is selected. The adapter is also the pager's page listener.
 */
public abstract class BaseLoopPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    /**
     * With 3 items, getCount is 30000 and the middle start page is 3 * 5000 = 15000, which is item
     * 0.
     */
    private static final int LOOP_ROUNDS = 10000;

    private final ViewPager mViewPager;

    /**
     * Views of destroyed pages, handed back to getView as convertView.
     */
    private final List<View> mRecycledViews = new ArrayList<View>();

    public BaseLoopPagerAdapter(ViewPager pager) {
        mViewPager = pager;
    }

    public abstract Object getItem(int position);

    public abstract View getView(int position, View convertView, ViewGroup container);

    /**
     * Called with the item position (not the page position) of the page just selected.
     */
    public abstract void onPageItemSelected(int position);

    /**
     * Number of distinct items the pager loops over.
     */
    public abstract int getPagerCount();

    @Override
    public int getCount() {
        int count = getPagerCount();
        // A single item is shown as one fixed page that does not loop, and no items give no pages.
        return count > 1 ? count * LOOP_ROUNDS : count;
    }

    private int toItemPosition(int pagePosition) {
        // Page positions are never negative, so the result lies in 0..count-1. For example, page
        // 15004 with 3 items is item 15004 % 3 = 1.
        return pagePosition % getPagerCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself, so the page key and the view are the same
        // object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Takes the last parked view, or null so that getView builds a new one.
        View convertView = mRecycledViews.isEmpty() ? null : mRecycledViews.remove(mRecycledViews.size() - 1);
        View view = getView(toItemPosition(position), convertView, container);
        // The view is attached here, so getView should return it without a parent.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        // Any parked view can be handed to any item, so getView must rebind all of its content.
        mRecycledViews.add(view);
    }

    /**
     * Every page is rebuilt on a data change, so the shown pages pick up the new items.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * After the data changes, a pager showing this adapter that is not yet inside the loop is
     * moved to the first item in the middle of it.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        int count = getPagerCount();
        // A current page below count means the pager is still in the first round, as after a fresh
        // setAdapter at page 0. For example, with 4 items a pager at page 2 jumps without
        // animation to 4 * 5000 = 20000 (item 0), while one at page 20007 keeps its place.
        if (count > 1 && mViewPager.getAdapter() == this && mViewPager.getCurrentItem() < count) {
            mViewPager.setCurrentItem(count * (LOOP_ROUNDS / 2), false);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Selection is reported as an item index, so subclasses never see page numbers.
        onPageItemSelected(toItemPosition(position));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
