/*
 * Keeps a row of tab views in step with a ViewPager. setViewPager builds one TextView per adapter
 * page inside the TabStrip and registers a PageListener, whose callbacks pass the pager's position
 * and fraction to the strip for drawing and scroll the row so the current tab stays in sight.
 * Child index in the strip equals page position throughout, and titleOf, the colour lookups and
 * scrollToTab all rely on that. tabTouched is shared between a tab's click listener and
 * onPageSelected. currentItem and replace only take effect when they are set before setViewPager.
 */
package com.dorvarix.android.text.epc.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Scrollable strip of tabs over a ViewPager, one tab per page titled by the adapter's page title.
 * The selected tab is underlined with an indicator that follows the pager while it moves, and
 * tabs are separated by thin dividers; both colours come per tab from the TabColorizer. Tapping a
 * tab turns the pager to its page.
 *
 * Two events tell the host which page is shown: TabGetNameEvent when a tab is tapped, and
 * FlipGetNameEvent for every page change, with checkTouch true when the change came from a tab
 * tap and false when the user swiped the pager.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Colours are asked for by page position; the indicator colour also becomes that tab's text
     * colour, and the divider colour at i is for the line after tab i.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    /**
     * Called from onPageSelected after every page change, with the title of the new page.
     */
    public interface FlipGetNameEvent {
        void flipEvent(String currentTitle, boolean checkTouch);
    }

    /**
     * Called on every tab tap, before the pager is told to turn, including a tap on the tab
     * already shown.
     */
    public interface TabGetNameEvent {
        void clickEvent(String currentTitle);
    }

    private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;
    private static final int DEFAULT_DIVIDER_COLOR = 0x33000000;
    private static final int TAB_PADDING_H_DIPS = 16;
    private static final int TAB_PADDING_V_DIPS = 12;
    private static final int TAB_TEXT_SIZE_SP = 15;
    /**
     * The gap kept to the left of a tab that is scrolled to, so part of the tab before it stays
     * visible.
     */
    private static final int TITLE_OFFSET_DIPS = 24;

    /**
     * The scroll view's only child; its children are the tabs in page order.
     */
    private final TabStrip tabStrip;
    private final int titleOffset;

    private ViewPager viewPager;
    private TabColorizer tabColorizer;
    private FlipGetNameEvent flipGetNameEvent;
    private TabGetNameEvent tabGetNameEvent;

    /**
     * Only read while no pager is attached, and by setViewPager when one is.
     */
    private int currentItem = 0;
    /**
     * Read through Boolean.TRUE.equals, so null behaves like false.
     */
    private Boolean replace = false;
    /** Set by a tab tap until the page change it causes has been reported. */
    private boolean tabTouched = false;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the full view width when all tabs together are narrower.
        setFillViewport(true);
        titleOffset = dips(TITLE_OFFSET_DIPS);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        this.tabColorizer = tabColorizer;
        // Tabs that already exist are recoloured and the indicator redrawn, so this works before
        // or after setViewPager.
        applyTabTextColors();
        tabStrip.invalidate();
    }

    public void setFlipGetNameEvent(FlipGetNameEvent flipGetNameEvent) {
        this.flipGetNameEvent = flipGetNameEvent;
    }

    public void setTabGetNameEvent(TabGetNameEvent tabGetNameEvent) {
        this.tabGetNameEvent = tabGetNameEvent;
    }

    /**
     * Selects the tab at position. Before setViewPager it is kept and applied when the pager comes.
     */
    public void setCurrentItem(int position) {
        currentItem = position;
        if (viewPager != null) {
            // This animated change goes through PageListener and is reported with checkTouch
            // false.
            viewPager.setCurrentItem(position);
        }
    }

    /**
     * Whether this strip replaces one shown before. A replacing strip appears already scrolled to
     * its selected tab; a new one glides there.
     */
    public void setReplace(Boolean replace) {
        this.replace = replace;
    }

    public int getSelectedPosition() {
        return viewPager != null ? viewPager.getCurrentItem() : currentItem;
    }

    /**
     * Builds one tab per page of the pager's adapter and follows the pager from then on. The page
     * set with setCurrentItem is shown at once; that first selection is not a page change the
     * user made, so it is not reported.
     */
    public void setViewPager(ViewPager viewPager) {
        // Old tabs are removed first, so calling this again does not duplicate them.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager == null) {
            return;
        }
        populateTabStrip();
        PagerAdapter adapter = viewPager.getAdapter();
        // The stored position is applied only if it names an existing page, without animation. The
        // listener is added after this step, which is why this first selection is not reported.
        if (adapter != null && currentItem >= 0 && currentItem < adapter.getCount()) {
            viewPager.setCurrentItem(currentItem, false);
        }
        // Puts the indicator under the current page at once, before any pager callback arrives.
        tabStrip.onPagerMoved(viewPager.getCurrentItem(), 0f);
        viewPager.addOnPageChangeListener(new PageListener());
        // Tab positions are only known after layout, so the scroll waits for a posted run; a
        // replacing strip jumps, a new one scrolls smoothly.
        post(new Runnable() {
            @Override
            public void run() {
                if (SlidingTabLayout.this.viewPager != null) {
                    scrollToTab(SlidingTabLayout.this.viewPager.getCurrentItem(), 0, !Boolean.TRUE.equals(replace));
                }
            }
        });
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setSingleLine();
            tab.setPadding(dips(TAB_PADDING_H_DIPS), dips(TAB_PADDING_V_DIPS), dips(TAB_PADDING_H_DIPS), dips(TAB_PADDING_V_DIPS));
            tab.setText(titleOf(i));
            // The loop index is copied into a final variable so each listener keeps its own page.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tabGetNameEvent != null) {
                        tabGetNameEvent.clickEvent(titleOf(position));
                    }
                    // A tap on the tab already shown changes no page, so nothing is pending.
                    tabTouched = viewPager.getCurrentItem() != position;
                    // onPageSelected reads and clears the flag set just above, so only the change
                    // caused by this tap is reported as a tap.
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
        applyTabTextColors();
    }

    /**
     * Each tab's text takes its own indicator colour; with no colorizer all tabs share the
     * default.
     */
    private void applyTabTextColors() {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            View tab = tabStrip.getChildAt(i);
            if (tab instanceof TextView) {
                ((TextView) tab).setTextColor(indicatorColor(i));
            }
        }
    }

    /**
     * Gives "" when there is no pager, no adapter or no title, so callers and listeners never
     * receive null.
     */
    private String titleOf(int position) {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return "";
        }
        CharSequence title = viewPager.getAdapter().getPageTitle(position);
        return title == null ? "" : title.toString();
    }

    private int indicatorColor(int position) {
        return tabColorizer != null ? tabColorizer.getIndicatorColor(position) : DEFAULT_INDICATOR_COLOR;
    }

    private int dividerColor(int position) {
        return tabColorizer != null ? tabColorizer.getDividerColor(position) : DEFAULT_DIVIDER_COLOR;
    }

    /**
     * Scrolls the strip so that the tab at position, moved on by offset pixels, sits a little in
     * from the left edge.
     */
    private void scrollToTab(int position, int offset, boolean smooth) {
        // Out-of-range positions are ignored, for instance with an empty adapter or before tabs
        // exist.
        if (position < 0 || position >= tabStrip.getChildCount()) {
            return;
        }
        int target = tabStrip.getChildAt(position).getLeft() + offset;
        // The first tab at rest scrolls to its own left edge; any other target is pulled back by
        // titleOffset, e.g. a tab at left 600 with a 48 px offset scrolls to 552.
        if (position > 0 || offset > 0) {
            target -= titleOffset;
        }
        if (smooth) {
            smoothScrollTo(target, 0);
        } else {
            scrollTo(target, 0);
        }
    }

    /**
     * Converts dips to pixels and truncates, e.g. 24 dips at density 1.5 give 36 px.
     */
    private int dips(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        /**
         * Tracks the pager's drag state so onPageSelected knows whether scroll callbacks are still
         * moving the indicator.
         */
        private int scrollState = ViewPager.SCROLL_STATE_IDLE;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (position < 0 || position >= tabStrip.getChildCount()) {
                return;
            }
            // positionOffset is the fraction of the way from page position to the next one.
            tabStrip.onPagerMoved(position, positionOffset);
            View tab = tabStrip.getChildAt(position);
            // The row scrolls by the same fraction of this tab's width, e.g. 0.5 of a 200 px tab
            // moves it 100 px.
            scrollToTab(position, (int) (positionOffset * tab.getWidth()), false);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // While a drag or settle is running, onPageScrolled moves the indicator; only an idle
            // pager is moved here directly.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onPagerMoved(position, 0f);
                scrollToTab(position, 0, false);
            }
            // The flag is consumed by this one report, so a later swipe is reported with false.
            boolean fromTab = tabTouched;
            tabTouched = false;
            if (flipGetNameEvent != null) {
                flipGetNameEvent.flipEvent(titleOf(position), fromTab);
            }
        }
    }

    /**
     * The row of tabs. It draws the dividers between tabs and the indicator under the selected
     * one, part-way to the next tab while the pager is between pages, with the two tabs' colours
     * blended.
     */
    private class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final Paint dividerPaint = new Paint();
        private final int indicatorHeight;
        /**
         * The last pager place handed over through onPagerMoved; onDraw reads these two fields.
         */
        private int position;
        private float offset;

        TabStrip(Context context) {
            super(context);
            // Without this a LinearLayout skips onDraw, and neither the indicator nor the dividers
            // would appear.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            indicatorHeight = dips(3);
            // Keeps the divider at least one pixel wide on screens where one dip truncates to
            // zero.
            dividerPaint.setStrokeWidth(Math.max(1, dips(1)));
        }

        void onPagerMoved(int position, float offset) {
            this.position = position;
            this.offset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int height = getHeight();
            int count = getChildCount();
            if (count == 0) {
                return;
            }

            if (position >= 0 && position < count) {
                View selected = getChildAt(position);
                float left = selected.getLeft();
                float right = selected.getRight();
                int color = indicatorColor(position);
                // Slides the indicator part of the way toward the next tab, e.g. offset 0.25 from
                // a tab at 0–100 to one at 100–260 gives 25–140.
                if (offset > 0f && position < count - 1) {
                    View next = getChildAt(position + 1);
                    left = offset * next.getLeft() + (1f - offset) * left;
                    right = offset * next.getRight() + (1f - offset) * right;
                    int nextColor = indicatorColor(position + 1);
                    if (nextColor != color) {
                        // blend weights its first argument by the ratio, so at offset 0 the colour
                        // stays the current tab's.
                        color = blend(nextColor, color, offset);
                    }
                }
                indicatorPaint.setColor(color);
                canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
            }

            // Dividers span the middle half of the strip's height, e.g. 24 to 72 for a height of
            // 96, one at the right edge of each tab but the last.
            int top = height / 4;
            for (int i = 0; i < count - 1; i++) {
                View tab = getChildAt(i);
                dividerPaint.setColor(dividerColor(i));
                canvas.drawLine(tab.getRight(), top, tab.getRight(), height - top, dividerPaint);
            }
        }

        private int blend(int color1, int color2, float ratio) {
            float inverse = 1f - ratio;
            // Only red, green and blue are mixed and the result is fully opaque, e.g. red 200 and
            // 40 at ratio 0.25 give 50 + 30 = 80.
            return Color.rgb(
                    (int) (Color.red(color1) * ratio + Color.red(color2) * inverse),
                    (int) (Color.green(color1) * ratio + Color.green(color2) * inverse),
                    (int) (Color.blue(color1) * ratio + Color.blue(color2) * inverse));
        }
    }
}
