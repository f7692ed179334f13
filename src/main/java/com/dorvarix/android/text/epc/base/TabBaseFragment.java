/*
 * Holds tab strip values and build-time values on top of BaseFragment. Whoever builds the pager
 * fills them through the setters, and the tab strip reads them back. Because they live in fields,
 * a fragment the system recreates from saved state comes back with them unset.
 */
package com.dorvarix.android.text.epc.base;

import java.util.Map;

/**
 * A lazily loading page of the tab pager. Besides BaseFragment's visibility handling it carries
 * what the tab strip shows for the page (title, indicator and divider colours) and the values
 * handed to a page when it is built: whether it is a real-time list and a bookmark map. They are
 * held in fields, not in the arguments bundle.
 */
public abstract class TabBaseFragment extends BaseFragment {

    private String title;
    private int indicatorColor;
    private int dividerColor;
    private Boolean realTime;
    private Map<String, Object> bookmarkMap;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIndicatorColor() {
        return indicatorColor;
    }

    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
    }

    public int getDividerColor() {
        return dividerColor;
    }

    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
    }

    public void setRealTime(Boolean realTime) {
        this.realTime = realTime;
    }

    public Map<String, Object> getBookmarkMap() {
        return bookmarkMap;
    }

    /**
     * Keeps the caller's map itself, so later changes made to that map show here.
     */
    public void setBookmarkMap(Map<String, Object> bookmarkMap) {
        this.bookmarkMap = bookmarkMap;
    }
}
