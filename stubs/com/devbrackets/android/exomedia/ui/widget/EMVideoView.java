/*
 * Stand-in for ExoMedia's EMVideoView (com.devbrackets.android:exomedia, the 3.x line), which is
 * not served: the served ExoMedia 5 has no EMVideoView. Written from its caller,
 * VideoFragmentWidget, with the members it calls, over the platform's android.widget.VideoView.
 */
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;

/**
 * A video view with optional controls laid over its bottom edge. Positions and lengths are in
 * milliseconds; the length is -1 until the video is ready.
 */
public class EMVideoView extends RelativeLayout {

    private VideoView videoView;
    private VideoControls videoControls;
    private OnCompletionListener onCompletionListener;
    private String videoPath;

    public EMVideoView(Context context) {
        super(context);
        init(context);
    }

    public EMVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EMVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // This stub always plays through the platform VideoView and its MediaPlayer, while
        // ExoMedia plays through ExoPlayer on devices that support it.
        videoView = new VideoView(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_IN_PARENT);
        addView(videoView, params);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (videoControls != null) {
                    videoControls.setDuration(mp.getDuration());
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (videoControls != null) {
                    videoControls.updatePlaybackState(false);
                }
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion();
                }
            }
        });
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    /**
     * Puts controls over the bottom of the video, in place of any set before.
     */
    public void setControls(VideoControls controls) {
        if (videoControls != null) {
            removeView(videoControls);
            videoControls.setVideoView(null);
        }
        videoControls = controls;
        if (controls != null) {
            controls.setVideoView(this);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.addRule(ALIGN_PARENT_BOTTOM);
            addView(controls, params);
            if (getDuration() > 0) {
                controls.setDuration(getDuration());
            }
            controls.updatePlaybackState(isPlaying());
        }
    }

    /**
     * Loads the video at path (a file path or URL); it is prepared in the background.
     */
    public void setVideoPath(String path) {
        videoPath = path;
        videoView.setVideoPath(path);
    }

    public void start() {
        videoView.start();
        if (videoControls != null) {
            videoControls.updatePlaybackState(true);
        }
    }

    public void pause() {
        videoView.pause();
        if (videoControls != null) {
            videoControls.updatePlaybackState(false);
        }
    }

    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    public void seekTo(int milliseconds) {
        videoView.seekTo(milliseconds);
    }

    /**
     * Plays the video again from its start. False when no video was set.
     */
    public boolean restart() {
        if (videoPath == null) {
            return false;
        }
        videoView.seekTo(0);
        start();
        return true;
    }

    /**
     * Stops the video and frees its player.
     */
    public void release() {
        videoView.stopPlayback();
        if (videoControls != null) {
            videoControls.updatePlaybackState(false);
        }
    }

    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    public int getDuration() {
        return videoView.getDuration();
    }
}
