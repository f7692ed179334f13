/*
 * Shows a full-screen, half-transparent gray overlay with a centered progress spinner by adding a
 * view directly to the WindowManager of the given Context. show returns the overlay view, and the
 * caller must keep it and pass it to hide with a Context from the same window to remove it.
 */
package com.dorvarix.android.text.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class LoadingLayer {
    
    public static View show(Context context) {

        ProgressBar progress = new ProgressBar(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        
        LinearLayout wrapper = new LinearLayout(context);
        wrapper.addView(progress, params);
        wrapper.setGravity(Gravity.CENTER);
        wrapper.setBackgroundColor(android.graphics.Color.GRAY);

        LayoutParams wrapperParams = new WindowManager.LayoutParams();
        wrapperParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        wrapperParams.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        // NOT_FOCUSABLE stops the overlay from taking key focus, and ALT_FOCUSABLE_IM is combined
        // with it to change how the window relates to the input method.
        wrapperParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wrapperParams.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        // Alpha applies to the whole window, so both the gray background and the spinner are drawn
        // at 50 percent opacity.
        wrapperParams.alpha=0.5f;
        
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.addView(wrapper, wrapperParams);
        
        return wrapper;
    }
    
    public static void hide(Context context, View wrapper) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        try {
            // WindowManager throws IllegalArgumentException when the view is not attached, so
            // calling hide twice, or after the window has gone, is silently ignored.
            wm.removeView(wrapper);
        } catch (IllegalArgumentException ignore) {}
    }
}
