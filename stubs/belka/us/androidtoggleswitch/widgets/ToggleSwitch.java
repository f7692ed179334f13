package belka.us.androidtoggleswitch.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for ToggleSwitch of the "androidtoggleswitch" library (belka.us), which is not served.
 * Written from its callers: the toggle row of BaseToggleSwitch (labels from android:entries), which
 * also tells which toggle is checked.
 */
public class ToggleSwitch extends BaseToggleSwitch {

    public ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getCheckedTogglePosition() {
        return checkedPosition;
    }
}
