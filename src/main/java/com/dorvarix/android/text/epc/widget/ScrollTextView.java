/*
 * The ticker runs on the view's horizontal scroll. A linear Scroller set on the TextView moves
 * scroll x from xPaused to the text width, and TextView's computeScroll applies it frame by frame.
 * A negative scroll x pushes the text right, so -width places it just past the right edge and the
 * text width places it just past the left. The computeScroll override restarts the run when the
 * Scroller finishes while the ticker is not paused.
 */
package com.dorvarix.android.text.epc.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * One-line ticker. startScroll moves the text in from the right edge and across to the left at
 * a steady speed, and starts again each time it has gone by. pauseScroll holds the text where it
 * is, resumeScroll goes on from there.
 */
public class ScrollTextView extends TextView {

    /** Speed of the ticker in pixels per second. */
    private static final int SCROLL_SPEED = 100;

    private Scroller scroller;
    private int xPaused = 0;
    private boolean paused = true;

    public ScrollTextView(Context context) {
        super(context);
        init();
    }

    public ScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScrollTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setSingleLine();
        setEllipsize(null);
        setHorizontallyScrolling(true);
    }

    /**
     * Starts the ticker from the beginning: the text enters at the right edge.
     */
    public void startScroll() {
        // getWidth is 0 before layout, so a start at that point begins with the text at the left
        // edge.
        xPaused = -getWidth();
        // Set so that resumeScroll does not return early.
        paused = true;
        resumeScroll();
    }

    /**
     * Goes on from where pauseScroll stopped. Does nothing while the ticker runs.
     */
    public void resumeScroll() {
        if (!paused) {
            return;
        }
        paused = false;
        // Example: width 300 and text 500 px give a distance of 800 from -300, and a run of 800 *
        // 1000 / 100 = 8000 ms.
        int distance = textWidth() - xPaused;
        if (distance <= 0) {
            // Neither text nor width yet: nothing to move.
            scroller = null;
            // paused stays false, so only startScroll can try again once text and width exist.
            return;
        }
        scroller = new Scroller(getContext(), new LinearInterpolator());
        setScroller(scroller);
        int duration = Math.max(1, distance * 1000 / SCROLL_SPEED);
        scroller.startScroll(xPaused, 0, distance, 0, duration);
        invalidate();
    }

    /**
     * Holds the text where it is. Does nothing while already paused.
     */
    public void pauseScroll() {
        if (paused) {
            return;
        }
        // Set before the abort, so computeScroll does not take the finished Scroller as the end of
        // a run and restart it.
        paused = true;
        if (scroller == null) {
            return;
        }
        // Brings the Scroller's position up to now before it is read.
        scroller.computeScrollOffset();
        xPaused = scroller.getCurrX();
        scroller.abortAnimation();
        // abortAnimation moves the Scroller to its end point, so this pins the view to the
        // position read above.
        scrollTo(xPaused, 0);
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Once the text has gone by it comes in again from the right.
        if (scroller != null && scroller.isFinished() && !paused) {
            startScroll();
        }
    }

    private int textWidth() {
        CharSequence text = getText();
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        return (int) Math.ceil(getPaint().measureText(text, 0, text.length()));
    }
}
