/*
 * Applies the text field's clear-mark handling to an AutoCompleteTextView made read-only: it has
 * no key listener and no focus, so the mark depends on the text alone. A click opens the adapter's
 * list. A chosen item arrives through replaceText. The watcher shows or hides the mark after every
 * change.
 */
package com.dorvarix.android.text.epc.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

/**
 * Drop-down choice field. It takes no typing: a tap opens the whole list of the adapter and the
 * chosen item becomes the field's text, read back with getText(). While it holds a choice a clear
 * mark shows at its right end, and tapping the mark empties it again.
 */
public class ClearableSpinner extends AutoCompleteTextView {

    private Drawable clearMark;

    public ClearableSpinner(Context context) {
        super(context);
        init();
    }

    public ClearableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // With no key listener the field accepts no typed input.
        setKeyListener(null);
        // Not focusable, so a tap produces a click rather than focus, and the keyboard does not
        // open.
        setFocusable(false);
        setFocusableInTouchMode(false);
        // Needed for the click listener to receive taps.
        setClickable(true);
        clearMark = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        int size = Math.round(getTextSize() * 1.2f);
        clearMark.setBounds(0, 0, size, size);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an adapter there is nothing to list.
                if (getAdapter() != null) {
                    showDropDown();
                }
            }
        });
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

    /**
     * The chosen item is set without filtering, so the next tap still lists every item.
     */
    @Override
    protected void replaceText(CharSequence text) {
        setText(text, false);
    }

    private void updateClearMark() {
        if (clearMark == null) {
            return;
        }
        // Focus plays no part here because the field never takes it.
        boolean show = length() > 0;
        Drawable[] drawables = getCompoundDrawables();
        if ((drawables[2] == clearMark) != show) {
            setCompoundDrawables(drawables[0], drawables[1], show ? clearMark : null, drawables[3]);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getCompoundDrawables()[2] == clearMark && event.getAction() == MotionEvent.ACTION_UP) {
            // Example: width 600, right padding 20 and a 48 px mark give 532.
            int markLeft = getWidth() - getPaddingRight() - clearMark.getBounds().width();
            if (event.getX() >= markLeft) {
                setText("");
                // Consuming the lift keeps super from turning it into a click, so clearing does
                // not also open the list.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
