/*
 * The clear mark is the right compound drawable. updateClearMark decides whether it shows after
 * every text change and every focus change. onTouchEvent compares the x of a finger lift with the
 * mark's left edge. The mark object is compared by identity to tell whether it is currently shown.
 */
package com.dorvarix.android.text.epc.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * Text field with a clear mark at its right end. The mark shows while the field has focus and
 * holds text; tapping it empties the field.
 */
public class ClearableEditText extends EditText {

    private Drawable clearMark;

    public ClearableEditText(Context context) {
        super(context);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        clearMark = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        // The mark is 1.2 times the text size in pixels; for example, 40 px text gives a 48 px
        // mark.
        int size = Math.round(getTextSize() * 1.2f);
        // setCompoundDrawables uses the bounds as set, so they must exist before the mark is
        // shown.
        clearMark.setBounds(0, 0, size, size);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearMark();
            }
        });
        updateClearMark();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearMark();
    }

    private void updateClearMark() {
        // Guards calls that arrive before init has loaded the mark.
        if (clearMark == null) {
            return;
        }
        boolean show = isFocused() && length() > 0;
        Drawable[] drawables = getCompoundDrawables();
        // Swaps drawables only when the state changes, and keeps the other three sides as they
        // were.
        if ((drawables[2] == clearMark) != show) {
            setCompoundDrawables(drawables[0], drawables[1], show ? clearMark : null, drawables[3]);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down and move events go to super, so only the lift decides whether the mark was tapped.
        if (getCompoundDrawables()[2] == clearMark && event.getAction() == MotionEvent.ACTION_UP) {
            // Example: width 600, right padding 20 and a 48 px mark give 532, so a lift at x 532
            // or more clears the field.
            int markLeft = getWidth() - getPaddingRight() - clearMark.getBounds().width();
            if (event.getX() >= markLeft) {
                // The text watcher then hides the mark.
                setText("");
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
