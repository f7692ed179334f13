/*
 * Gives the library's fullscreen video view a type in this package. Its three constructors only
 * forward to the matching superclass constructors, so the view can be built in code or inflated
 * from XML, with or without a default style.
 */
package com.android.video;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The video view that FullscreenVideoLayout builds on: the MediaPlayer-backed view of the
 * fullscreenvideoview library, with its states, fullscreen switch and playback calls.
 */
public class FullscreenVideoView extends com.github.rtoshiro.view.video.FullscreenVideoView {

    public FullscreenVideoView(Context context) {
        super(context);
    }

    public FullscreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullscreenVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
