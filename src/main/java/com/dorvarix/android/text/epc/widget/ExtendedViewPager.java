/*
 * Before starting a page drag, ViewPager calls canScroll on the views under the finger. A true
 * answer leaves the drag to the child.
 */
package com.dorvarix.android.text.epc.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Pager of zoomable images. While the TouchImageView under the finger is zoomed and can still move
 * in the drag direction, the drag pans the image; the pager turns the page only once the image
 * reaches its edge.
 */
public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof TouchImageView) {
            // dx is the finger's movement; the content moves the other way.
            return v.canScrollHorizontally(-dx);
        }
        // Other views keep the default check. That check walks into child groups and calls this
        // method for each child under the point, so a nested TouchImageView is reached too.
        return super.canScroll(v, checkV, dx, x, y);
    }
}
