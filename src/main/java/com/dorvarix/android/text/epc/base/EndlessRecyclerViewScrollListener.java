/*
 * Three values carry over between scroll callbacks: the last page asked for, the item count last
 * seen settled, and whether a page is awaited. Each onScrolled first resets when the list has
 * shrunk. It then settles a pending load if the count has grown, and only after that may it ask
 * for the next page.
 */
package com.dorvarix.android.text.epc.base;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled near its end. onLoadMore(page,
 * totalItemsCount) is called once per page: after a call, the listener waits until the item count
 * grows (the page arrived) before it can ask again, so a load that adds nothing ends the paging.
 * Pages are counted from 1 for the first load-more. If the list shrinks (its data was replaced),
 * counting starts over.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    /**
     * How many items may remain below the last visible one before the next page is requested.
     */
    private static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager layoutManager;

    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /**
     * Starts true, so the first pass only records the initial count instead of requesting a page.
     * With an empty list it waits for the first items.
     */
    private boolean loading = true;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        int totalItemCount = layoutManager.getItemCount();

        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                loading = true;
            }
        }
        // The first pass records the initial count; later a larger count means the page arrived.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        // Example: with 20 items and last visible position 15, 15 + 5 is not over 20, so nothing
        // is requested. At position 16, 21 > 20 asks for page currentPage + 1.
        if (!loading && lastVisibleItemPosition + VISIBLE_THRESHOLD > totalItemCount) {
            currentPage++;
            loading = true;
            onLoadMore(currentPage, totalItemCount);
        }
    }

    /**
     * Loads page page; totalItemsCount is the number of items in the list when it is asked for.
     */
    public abstract void onLoadMore(int page, int totalItemsCount);
}
