/*
 * Stand-in for ExoMedia's VideoControls (com.devbrackets.android:exomedia, the 3.x line), the
 * controls type that EMVideoView.setControls takes, which is not served. Written from its users,
 * EMVideoView's stand-in and HLSVideoControls.
 */
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Playback controls of an EMVideoView: a play/pause button, the elapsed time, a seek bar and the
 * video's length. While the video plays the time and the bar follow it. Subclasses hook the
 * button and the end of a seek through onPlayPauseClick and onSeekEnded.
 */
public class VideoControls extends LinearLayout {

    private static final long PROGRESS_INTERVAL_MS = 500;

    protected EMVideoView videoView;
    protected ImageButton playPauseButton;
    protected TextView currentTimeTextView;
    protected SeekBar seekBar;
    protected TextView endTimeTextView;

    /** Length of the video in milliseconds, 0 until it is known. */
    protected long duration = 0;

    private boolean userSeeking = false;
    private final Handler progressHandler = new Handler();
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (videoView != null && !userSeeking) {
                setPosition(videoView.getCurrentPosition());
            }
            progressHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public VideoControls(Context context) {
        super(context);
        init(context);
    }

    public VideoControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0x99000000);
        int padding = dips(4);
        setPadding(padding, padding, padding, padding);

        playPauseButton = new ImageButton(context);
        playPauseButton.setBackgroundColor(Color.TRANSPARENT);
        playPauseButton.setImageResource(android.R.drawable.ic_media_play);
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayPauseClick();
            }
        });
        addView(playPauseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        currentTimeTextView = timeText(context);
        addView(currentTimeTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    currentTimeTextView.setText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                userSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                userSeeking = false;
                onSeekEnded(bar.getProgress());
            }
        });
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        endTimeTextView = timeText(context);
        addView(endTimeTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private TextView timeText(Context context) {
        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        text.setPadding(dips(4), 0, dips(4), 0);
        text.setText(formatTime(0));
        return text;
    }

    /**
     * The video view these controls drive; set by EMVideoView.setControls.
     */
    public void setVideoView(EMVideoView videoView) {
        this.videoView = videoView;
        if (videoView == null) {
            progressHandler.removeCallbacks(progressRunnable);
        }
    }

    /**
     * Shows the button for the other action and follows the video only while it plays.
     */
    public void updatePlaybackState(boolean isPlaying) {
        playPauseButton.setImageResource(isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        // The library's controls hide themselves after a delay while the video plays. In this stub
        // they stay shown the whole time.
        progressHandler.removeCallbacks(progressRunnable);
        if (isPlaying) {
            progressHandler.post(progressRunnable);
        } else if (videoView != null) {
            setPosition(videoView.getCurrentPosition());
        }
    }

    /**
     * The length of the video, in milliseconds.
     */
    public void setDuration(long duration) {
        this.duration = duration;
        seekBar.setMax((int) duration);
        endTimeTextView.setText(formatTime(duration));
    }

    /**
     * The point the video has reached, in milliseconds.
     */
    public void setPosition(long position) {
        seekBar.setProgress((int) position);
        currentTimeTextView.setText(formatTime(position));
    }

    /**
     * Pauses a playing video and plays a paused one.
     */
    protected void onPlayPauseClick() {
        if (videoView == null) {
            return;
        }
        if (videoView.isPlaying()) {
            videoView.pause();
        } else {
            videoView.start();
        }
    }

    /**
     * The user let go of the seek bar at position (milliseconds): the video goes there.
     */
    protected void onSeekEnded(int position) {
        if (videoView != null) {
            videoView.seekTo(position);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        progressHandler.removeCallbacks(progressRunnable);
    }

    /**
     * m:ss, or h:mm:ss from an hour on.
     */
    private static String formatTime(long milliseconds) {
        long seconds = Math.max(0, milliseconds) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    private int dips(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
