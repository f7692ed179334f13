/*
 * Shows a toast whose default view is restyled with a black background and a white 16sp text line
 * that holds the message. The toast is created with null text and its own view is reused as the
 * container, so the message is shown only by the added TextView.
 */
package com.dorvarix.android.text.util;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MsgTools {

    @SuppressWarnings("deprecation")
    public static void toast(Context context, String msg, int duration) {
        Toast toast = Toast.makeText(context, null, duration);
        // Assumes the platform's default toast view is a LinearLayout; if it is not, this cast
        // throws ClassCastException.
        LinearLayout view = (LinearLayout) toast.getView();
        view.setBackgroundColor(Color.parseColor("#000000"));
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);

        TextView tv = new TextView(context);
        // FILL_PARENT width lets the text span the whole toast, and the zero padding keeps it
        // flush with the container.
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setTextColor(Color.parseColor("#ffffffff"));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setPadding(0, 0, 0, 0);
        
        tv.setText(msg);

        view.addView(tv);
        toast.show();
    }
}
