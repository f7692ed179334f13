/*
 * Stand-in for ExoMedia's OnCompletionListener (com.devbrackets.android:exomedia, the 3.x line
 * that has EMVideoView), which is not served. Written from its caller, VideoFragmentWidget.
 */
package com.devbrackets.android.exomedia.listener;

/**
 * Told when the video of an EMVideoView has played to its end.
 */
public interface OnCompletionListener {
    void onCompletion();
}
