/*
 * A Button here, unlike the library's, which extends LinearLayout.
 */
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for FancyButton of the "fancybuttons" library (mehdi.sakout), which is not served.
 * Written from its callers: a platform Button whose icon sits left of its text. Layouts give the
 * text with android:text and an icon with android:drawableLeft.
 */
public class FancyButton extends Button {

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Puts the drawable (or colour) resource as the icon left of the text.
     */
    public void setIconResource(int resId) {
        setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }
}
