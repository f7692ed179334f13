package belka.us.androidtoggleswitch.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for BaseToggleSwitch of the "androidtoggleswitch" library (belka.us), which is not
 * served. Written from its callers: a row of labelled toggles of which exactly one is checked,
 * the first one at start. The labels come from the layout's android:entries (a string array), one
 * toggle per entry. Tapping an unchecked toggle checks it and tells the listener its position.
 */
public class BaseToggleSwitch extends LinearLayout {

    public interface OnToggleSwitchChangeListener {
        void onToggleSwitchChangeListener(int position, boolean isChecked);
    }

    private static final int CHECKED_BACKGROUND = 0xFF555555;
    private static final int CHECKED_TEXT = 0xFFFFFFFF;
    private static final int UNCHECKED_BACKGROUND = 0xFFE6E6E6;
    private static final int UNCHECKED_TEXT = 0xFF555555;

    protected int checkedPosition = 0;
    private OnToggleSwitchChangeListener onToggleSwitchChangeListener;

    public BaseToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Only android:entries is read here. The library's colour and toggle-width layout
        // attributes are ignored by this stub, which always uses the fixed colours above and sets
        // widths only through setToggleWidth.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
        CharSequence[] labels = a.getTextArray(0);
        a.recycle();
        if (labels != null) {
            int padding = (int) (8 * getResources().getDisplayMetrics().density);
            for (int i = 0; i < labels.length; i++) {
                final int position = i;
                TextView toggle = new TextView(context);
                toggle.setText(labels[i]);
                toggle.setGravity(Gravity.CENTER);
                toggle.setPadding(padding, padding, padding, padding);
                toggle.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (position != checkedPosition) {
                            checkedPosition = position;
                            showChecked();
                            if (onToggleSwitchChangeListener != null) {
                                onToggleSwitchChangeListener.onToggleSwitchChangeListener(position, true);
                            }
                        }
                    }
                });
                addView(toggle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
        }
        showChecked();
    }

    public void setOnToggleSwitchChangeListener(OnToggleSwitchChangeListener listener) {
        this.onToggleSwitchChangeListener = listener;
    }

    /**
     * Gives every toggle the same width, in pixels.
     */
    public void setToggleWidth(int width) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).getLayoutParams().width = width;
        }
        requestLayout();
    }

    private void showChecked() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView toggle = (TextView) getChildAt(i);
            boolean checked = i == checkedPosition;
            toggle.setBackgroundColor(checked ? CHECKED_BACKGROUND : UNCHECKED_BACKGROUND);
            toggle.setTextColor(checked ? CHECKED_TEXT : UNCHECKED_TEXT);
        }
    }
}
