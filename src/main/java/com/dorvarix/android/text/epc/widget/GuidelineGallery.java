/*
 * A Gallery that turns every fling into a single left or right D-pad key press, so the fling's
 * speed never affects how far it moves.
 */
package com.dorvarix.android.text.epc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class GuidelineGallery extends Gallery {

    public GuidelineGallery(Context context){
        super(context);
    }
    public GuidelineGallery(Context context,  AttributeSet attrs,  int defStyle){
        super(context,attrs,defStyle);
    }
    public GuidelineGallery(Context context,  AttributeSet attrs){
        super(context,attrs);
    }

    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {

        // move a single item per fling
        final int keyCode = isScrollingLeft(e1, e2) ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;

        // super.onFling is never called, so no velocity-based scroll follows the key press.
        onKeyDown(keyCode, null);

        return true;
    }

    /**
     * A finger that ends to the right of where it started brings the previous item in, which is
     * why that case maps to DPAD_LEFT. Equal x values count as right.
     */
    private boolean isScrollingLeft(final MotionEvent e1, final MotionEvent e2) {
        return e2.getX() > e1.getX();
    }
}
