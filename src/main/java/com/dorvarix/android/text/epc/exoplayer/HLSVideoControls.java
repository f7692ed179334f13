/*
 * In the play/pause and seek-end callbacks, the base class acts first. report then converts the
 * position to seconds and starts a VideoAsyncTask with the stored ids, the current step and
 * RECORD_URL. actionSteps goes up by one after each report is started.
 */
package com.dorvarix.android.text.epc.exoplayer;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;

import com.android.video.VideoAsyncTask;
import com.devbrackets.android.exomedia.ui.widget.EMVideoView;
import com.devbrackets.android.exomedia.ui.widget.VideoControls;

/**
 * Controls of VideoFragmentWidget's player. Besides playing, pausing and seeking, they report each
 * of these user actions through VideoAsyncTask: "pse" for a pause, "res" for a play, "seek" for
 * the end of a seek. Reports are numbered by actionSteps, which VideoFragmentWidget reads and
 * writes back around its own reports, so both sides send one sequence.
 */
public class HLSVideoControls extends VideoControls {
    private static final String TAG = "FullscreenVideoLayout";
    private static final String RECORD_URL = "http://textapp.api.example/epcapp-app/text-api-epc/record-video-action?videoSec=VIDEOSEC&videoSessionId=VIDEOSESSIONID&videoId=VIDEOID&userId=USERID&actionSteps=ACTIONSTEPS&action=ACTION&deviceUuid=DEVICEUUID";

    /**
     * These stay empty unless the first constructor sets them. Controls built from XML report with
     * empty ids and step 0.
     */
    private String videoId = "";
    private String userId = "";
    private String sessionId = "";
    private String deviceUUId = "";
    private int actionSteps = 0;

    /**
     * The reply is only logged, so a failed report changes nothing here.
     */
    private final VideoAsyncTask.VideoAsyncCallback videoAsyncCallback = new VideoAsyncTask.VideoAsyncCallback() {
        @Override
        public void videoLogResponse(String result) {
            Log.d(TAG, "response = " + result);
        }
    };

    public HLSVideoControls(Context context, String videoId, String userId, String sessionId, String deviceUUId, int actionSteps) {
        super(context);
        this.videoId = videoId;
        this.userId = userId;
        this.sessionId = sessionId;
        this.deviceUUId = deviceUUId;
        this.actionSteps = actionSteps;
    }

    public HLSVideoControls(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getActionSteps() {
        return actionSteps;
    }

    public void setActionSteps(int actionSteps) {
        this.actionSteps = actionSteps;
    }

    /**
     * The player these controls are attached to.
     */
    public EMVideoView getVideoPlayer() {
        return videoView;
    }

    /**
     * The length of the video in milliseconds, as the controls show it; 0 until it is known.
     */
    public long getEndTime() {
        return duration;
    }

    @Override
    protected void onPlayPauseClick() {
        // Before the controls are attached there is nothing to toggle or report.
        if (videoView == null) {
            return;
        }
        // Read before super toggles playback, so a playing video reports "pse" and a paused one
        // reports "res".
        boolean wasPlaying = videoView.isPlaying();
        super.onPlayPauseClick();
        // Milliseconds are truncated to whole seconds; for example, 12345 ms gives 12.
        report(wasPlaying ? "pse" : "res", videoView.getCurrentPosition() / 1000);
    }

    @Override
    protected void onSeekEnded(int position) {
        super.onSeekEnded(position);
        report("seek", position / 1000);
    }

    private void report(String action, int videoSec) {
        // THREAD_POOL_EXECUTOR lets reports run side by side, so they can arrive out of order; the
        // step number carries the order.
        new VideoAsyncTask(videoAsyncCallback, userId, videoId, action, videoSec, actionSteps, RECORD_URL,
                sessionId, deviceUUId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The report gets the value from before the increment, so steps start at the value given
        // to the constructor.
        actionSteps++;
    }
}
