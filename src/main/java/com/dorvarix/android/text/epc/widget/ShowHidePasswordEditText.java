/*
 * Puts a tappable eye mark in the right compound-drawable slot of a text field and switches the
 * input type between hidden and visible password on each tap there. passwordVisible holds the
 * state, and applyVisibility is the one place that turns it into an input type and a mark alpha,
 * so init must create the mark before calling it.
 */
package com.dorvarix.android.text.epc.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * Password field with an eye mark at its right end. The password starts hidden; tapping the mark
 * shows it in plain text, tapping again hides it. The cursor stays where it was.
 */
public class ShowHidePasswordEditText extends EditText {

    private Drawable toggleMark;
    private boolean passwordVisible = false;

    public ShowHidePasswordEditText(Context context) {
        super(context);
        init();
    }

    public ShowHidePasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShowHidePasswordEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The mark is sized from the text size, e.g. 40 px text gives a 48 px square;
        // setCompoundDrawables draws with the bounds set here, so they are needed.
        toggleMark = getResources().getDrawable(android.R.drawable.ic_menu_view);
        int size = Math.round(getTextSize() * 1.2f);
        toggleMark.setBounds(0, 0, size, size);
        Drawable[] drawables = getCompoundDrawables();
        // Left, top and bottom drawables already on the field are kept; only the right slot is
        // replaced.
        setCompoundDrawables(drawables[0], drawables[1], toggleMark, drawables[3]);
        applyVisibility();
    }

    private void applyVisibility() {
        // The selection is read before the input type changes and set back afterwards, but only
        // while it still fits inside the text.
        int start = getSelectionStart();
        int end = getSelectionEnd();
        setInputType(InputType.TYPE_CLASS_TEXT | (passwordVisible
                ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                : InputType.TYPE_TEXT_VARIATION_PASSWORD));
        // Dimmed while hidden, full while shown.
        toggleMark.setAlpha(passwordVisible ? 255 : 120);
        if (start >= 0 && end >= 0 && end <= length()) {
            setSelection(start, end);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // An up event anywhere from the mark's left edge rightwards toggles, e.g. width 600,
            // right padding 20 and a 48 px mark give x ≥ 532.
            int markLeft = getWidth() - getPaddingRight() - toggleMark.getBounds().width();
            if (event.getX() >= markLeft) {
                passwordVisible = !passwordVisible;
                applyVisibility();
                // Consuming the event keeps the field from also handling this tap.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
