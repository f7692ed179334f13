/*
 * RecyclerView asks getItemOffsets for each cell. The method finds the cell's first and last
 * column and whether it is in the first row, then splits spacing between neighbouring cells so
 * that each gap adds up to spacing. Column and row come from the position alone unless the layout
 * is a GridLayoutManager, whose span index, span size and span group give the real values.
 */
package com.dorvarix.android.text.epc.widget;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even gaps between the cells of a grid list. spacing is in pixels. With includeEdge the outer
 * edges get the same gap as the inner ones; without it only the gaps between cells and rows are
 * made. A cell that spans several columns gets the offsets of its first and last column.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount;
    private final int spacing;
    private final boolean includeEdge;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            // A view with no adapter position, such as one being removed, gets no offsets.
            outRect.set(0, 0, 0, 0);
            return;
        }

        int firstColumn = position % spanCount;
        int lastColumn = firstColumn;
        // This holds only when every cell spans one column; the grid branch below replaces it.
        boolean firstRow = position < spanCount;
        if (view.getLayoutParams() instanceof GridLayoutManager.LayoutParams
                && parent.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            GridLayoutManager manager = (GridLayoutManager) parent.getLayoutManager();
            if (params.getSpanIndex() >= 0) {
                firstColumn = params.getSpanIndex();
                lastColumn = firstColumn + params.getSpanSize() - 1;
            }
            firstRow = manager.getSpanSizeLookup().getSpanGroupIndex(position, manager.getSpanCount()) == 0;
        }

        if (includeEdge) {
            // Example: spanCount 3 and spacing 30 give columns 0, 1, 2 left offsets of 30, 20, 10
            // and right offsets of 10, 20, 30. Each inner gap is then 10 + 20 = 30, and the outer
            // edges are 30. Multiplying before dividing keeps the rounding the same on both sides
            // of a gap.
            outRect.left = spacing - firstColumn * spacing / spanCount;
            outRect.right = (lastColumn + 1) * spacing / spanCount;
            if (firstRow) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        } else {
            // Example: spanCount 3 and spacing 30 give left offsets of 0, 10, 20 and right offsets
            // of 20, 10, 0, so inner gaps are 30 and the outer edges are 0.
            outRect.left = firstColumn * spacing / spanCount;
            outRect.right = spacing - (lastColumn + 1) * spacing / spanCount;
            if (!firstRow) {
                outRect.top = spacing;
            }
        }
    }
}
