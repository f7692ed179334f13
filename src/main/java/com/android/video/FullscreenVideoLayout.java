/*
 * Adds a bottom control bar (play/pause, fullscreen, seek bar, elapsed and total time, resolution
 * picker) on top of FullscreenVideoView and reports playback events through VideoAsyncTask. init
 * inflates the bar and wires its listeners 500 ms later. tryToPrepare fills in the duration,
 * starts playback and, 700 ms later, reports the play. Clicks, seeks, completion and detaching
 * each send a short event code with the position in seconds and the running actionSteps number.
 * reSeek and reLoadFinish carry the position across a source reload (resolution switch or error)
 * until onProgressChanged restores it. While an ad is flagged, most reports are skipped and
 * completion goes to the registered PlayerCallbacks instead.
 */
package com.android.video;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.video.videoplayerlibrary.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FullscreenVideoLayout extends FullscreenVideoView implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, MediaPlayer.OnPreparedListener, View.OnTouchListener, VideoPlayer {
    private static final String TAG = "FullscreenVideoLayout";
    protected ImageButton imgplay;
    protected ImageButton imgfullscreen;
    protected SeekBar seekBar;
    protected TextView textTotal;
    protected TextView textElapsed;
    protected View videoControlsView;
    protected TextView videoResolution,videoResolution720,videoResolution360,videoResolution180;
    protected LinearLayout videoResolutionLayout;


    protected View.OnTouchListener touchListener;
    /**
     * Lets the delayed Runnable in init pass this layout as listener, since inside that Runnable
     * "this" is the Runnable itself.
     */
    protected FullscreenVideoLayout test = this;

    /**
     * Receives VideoAsyncTask responses; it only logs them.
     */
    VideoAsyncTask.VideoAsyncCallback videoAsyncCallback;

    protected String userId,videoId,contentURL,url,sessionId,deviceUUId;
    /**
     * Sequence number sent with every reported event and incremented after each one, so events can
     * be ordered.
     */
    protected int actionSteps = 0;
    /**
     * Becomes true once a content play or resume is reported and is cleared when "fin" is sent, so
     * a finish is reported only after content actually played.
     */
    protected Boolean isContentPlay = false;
    /**
     * Position in ms to restore after reloading the source; -1 means no restore is pending.
     */
    protected int reSeek = -1;
    /**
     * Set by tryToPrepare once a reloaded source is prepared while reSeek is pending;
     * onProgressChanged waits for it before seeking.
     */
    protected boolean reLoadFinish = false;

    /**
     * Static, so every instance shares this Handler, bound to the thread that first loads the
     * class.
     */
    protected static final Handler TIME_THREAD = new Handler();
    /**
     * Refreshes the elapsed time and seek bar every 200 ms while the chain runs; startCounter and
     * stopCounter start and end it.
     */
    protected Runnable updateTimeRunnable = new Runnable() {
        @Override
        public void run() {
            updateCounter();
            TIME_THREAD.postDelayed(this, 200);
        }
    };


    /**
     * Ticked once per second while the counter chain runs, so it approximates seconds played;
     * getVideoPlayedTimes returns it.
     */
    private int countPlayedTimes = 0;
    private Handler countPlayedTimesHandler = new Handler();

    private Runnable countPlayedTimesRunnable = new Runnable() {
        @Override
        public void run() {
            countPlayedTimes++;
            countPlayedTimesHandler.postDelayed(this, 1000);
        }
    };

    private Boolean mIsAdDisplayed = false;

    /**
     * Callbacks notified when a displayed ad finishes playing.
     */
    private final List<PlayerCallback> mVideoPlayerCallbacks = new ArrayList<>(1);


    public FullscreenVideoLayout(Context context) {
        super(context);
    }

    public FullscreenVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullscreenVideoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    /**
     * Stores the identifiers sent with every event report; contentURL is also the source the
     * resolution options rewrite and onError reloads.
     */
    public void setValue(String userId,String videoId,String contentURL,String url,String sessionId,String deviceUUId){
            this.userId = userId;
            this.videoId = videoId;
            this.contentURL = contentURL;
            this.url = url;
            this.sessionId = sessionId;
            this.deviceUUId = deviceUUId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    protected void init() {
        Log.d(TAG,"init");
        super.init();

        if (isInEditMode()) return;

        // Inflated without attaching (false) so it can be added below with custom layout params
        // that pin the bar to the bottom.
        videoControlsView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.video, this, false);
        android.widget.RelativeLayout.LayoutParams p = new android.widget.RelativeLayout.LayoutParams(
                android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
                android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(videoControlsView, p);
        seekBar = (SeekBar) videoControlsView.findViewById(R.id.vcv_seekbar);
        imgfullscreen = (ImageButton) videoControlsView.findViewById(R.id.vcv_img_fullscreen);
        imgplay = (ImageButton) videoControlsView.findViewById(R.id.vcv_img_play);
        textTotal = (TextView) videoControlsView.findViewById(R.id.vcv_txt_total);
        textElapsed = (TextView) videoControlsView.findViewById(R.id.vcv_txt_elapsed);

        videoResolution = (TextView) videoControlsView.findViewById(R.id.videoResolution);
        videoResolutionLayout = (LinearLayout) videoControlsView.findViewById(R.id.resolutionLayout);
        videoResolution720 = (TextView) videoControlsView.findViewById(R.id.resolution720);
        videoResolution360 = (TextView) videoControlsView.findViewById(R.id.resolution360);
        videoResolution180 = (TextView) videoControlsView.findViewById(R.id.resolution180);

        // Registers on the superclass directly because the overridden setOnTouchListener only
        // stores outside listeners, which onTouch then forwards to.
        super.setOnTouchListener(this);


    videoAsyncCallback = new VideoAsyncTask.VideoAsyncCallback() {

        @Override
        public void videoLogResponse(String response) {
            Log.d(TAG, "response = " + response);

        }
    };
        // Listeners are attached 500 ms later, so taps on the bar during that window do nothing.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG,"userId = " + userId);

                imgplay.setOnClickListener(test);
                imgfullscreen.setOnClickListener(test);
                videoResolution.setOnClickListener(test);
                seekBar.setOnSeekBarChangeListener(test);

                //720p
                videoResolution720.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Swaps the ",640x360," token in contentURL for the 1280x720 size, e.g.
                        // "a,640x360,b" becomes "a,1280x720,b", then reloads from the current
                        // position via reSeek.
                        String orignURL = contentURL;
                        String[] subURL;
                        subURL = orignURL.split(",640x360,");

                        try {
                            videoResolution.setText("720P");
                            videoResolutionLayout.setVisibility(View.GONE);
                            reSeek = getCurrentPosition();
                            Log.d(TAG,"reseek = "+reSeek );
                            Log.d(TAG,"url = "+subURL[0] + ","+"1280x720"+","+subURL[1]);
                            // Passing true routes through setVideoPath, which resets and prepares
                            // the player; playback resumes at reSeek once preparation finishes.
                            setVideoPath(subURL[0] + ","+"1280x720"+","+subURL[1], true);


                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                });

                //360p
                videoResolution360.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Same rewrite as the 720P option but keeps 640x360, so it reloads the
                        // base stream at the current position.
                        String orignURL = contentURL;
                        String[] subURL;
                        subURL = orignURL.split(",640x360,");


                        try {
                            videoResolution.setText("360P");
                            videoResolutionLayout.setVisibility(View.GONE);
                            reSeek = getCurrentPosition();
                            Log.d(TAG,"reseek = "+reSeek );
                            Log.d(TAG,"url = "+subURL[0] + ","+"640x360"+","+subURL[1]);
                            setVideoPath(subURL[0] + ","+"640x360"+","+subURL[1], true);


                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                });

                //180p
                videoResolution180.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Same rewrite with 320x180 as the size token.
                        String orignURL = contentURL;
                        String[] subURL;
                        subURL = orignURL.split(",640x360,");


                        try {
                            videoResolution.setText("180P");
                            videoResolutionLayout.setVisibility(View.GONE);
                            reSeek = getCurrentPosition();
                            Log.d(TAG,"reseek = "+reSeek );
                            Log.d(TAG,"url = "+subURL[0] + ","+"320x180"+","+subURL[1]);
                            setVideoPath(subURL[0] + ","+"320x180"+","+subURL[1], true);


                        } catch (IOException e) {
                            e.printStackTrace();
                        }


                    }
                });
            }
        }, 500);




        // The bar starts hidden; a touch on the view shows it through onTouch.
        videoControlsView.setVisibility(INVISIBLE);


    }

    protected void startCounter() {
        Log.d(TAG,"startCounter");
        // A running chain is replaced, so the counters never run twice.
        stopCounter();
        // The played-time chain ticks each second and the display chain every 200 ms,
        // independently.
        countPlayedTimesHandler.postDelayed(countPlayedTimesRunnable, 1000);

        TIME_THREAD.postDelayed(updateTimeRunnable, 200);
    }
    /**
     * Removing both Runnables ends their self-reposting chains; calling it when nothing is posted
     * does nothing.
     */
    protected void stopCounter() {
        Log.d(TAG,"stopCounter");
        countPlayedTimesHandler.removeCallbacks(countPlayedTimesRunnable);

        TIME_THREAD.removeCallbacks(updateTimeRunnable);
    }
    protected void updateCounter() {
        // The display updates only when 0 < position < duration, so a zero position before start
        // or a position at the end leaves the old text.
        int currentPostion = getCurrentPosition();
        if (currentPostion > 0 && currentPostion < getDuration()) {
            seekBar.setProgress(currentPostion);
            // Rounds to whole seconds, e.g. 83,500 ms gives 84 s, shown as "01:24"; hours wrap
            // modulo 24.
            long aux = Math.round(currentPostion / 1000f);
            final long second = aux % 60;
            final long minute = (aux / 60) % 60;
            final long hour = (aux / 3600) % 24;
            if (hour > 0) {
                textElapsed.setText(String.format(Locale.US, "%d:%02d:%02d", hour, minute, second));
            } else {
                textElapsed.setText(String.format(Locale.US, "%02d:%02d", minute, second));
            }
        }
    }
    /**
     * Outside listeners are kept rather than installed, so this class keeps receiving touches and
     * forwards them from onTouch.
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        touchListener = l;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG,"onCompletion");
        super.onCompletion(mp);
        stopCounter();
        // Counters stop first so the last display refresh below is not overwritten by a pending
        // tick; the refresh is skipped after an error.
        updateControls();
        if (currentState != State.ERROR) {
            updateCounter();
        }

        // A finish is reported only for content that played; clearing isContentPlay stops a second
        // "fin" for the same play.
        if(!mIsAdDisplayed && isContentPlay){
            isContentPlay =false;
            new VideoAsyncTask(videoAsyncCallback,userId,videoId,"fin",(getCurrentPosition()/1000),actionSteps,url,sessionId,deviceUUId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            actionSteps++;
        }

        // An ad ending clears the ad flag and notifies every callback added with addPlayerCallback
        // instead of reporting.
        if(mIsAdDisplayed){
            mIsAdDisplayed = false;
            for(PlayerCallback callback : mVideoPlayerCallbacks){
               callback.onCompleted();
            }
        }

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

            // Recovers by reloading contentURL at the saved position, which tryToPrepare and
            // onProgressChanged restore; a failing reload is only printed.
            try {
                reSeek = getCurrentPosition();
                Log.d(TAG, "currentPostion = "+reSeek );

                setVideoPath(contentURL, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        // Returns false, telling the caller the error was not consumed here.
        return false;
    }


    @Override
    protected void onDetachedFromWindow() {

            // A detach caused by switching fullscreen is not an exit, so only other detaches
            // report "ext"; this runs before super.onDetachedFromWindow so the position is read
            // first.
            if (!detachedByFullscreen) {
                new VideoAsyncTask(videoAsyncCallback,userId,videoId,"ext",(getCurrentPosition()/1000),actionSteps,url,sessionId,deviceUUId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                actionSteps++;
            }

        super.onDetachedFromWindow();

        if (getCurrentState() == State.END) {
            Log.d(TAG,"onDetachedFromWindow END");
            stopCounter();
        }
    }

    @Override
    protected void tryToPrepare() {
        Log.d(TAG,"tryToPrepare");
        super.tryToPrepare();
        // Only a prepared or started player has a usable duration, so the setup below is skipped
        // otherwise.
        if (getCurrentState() == State.PREPARED || getCurrentState() == State.STARTED) {
            int total = getDuration();
            Log.d(TAG,"total = "+total);
            // A pending reSeek means this preparation is a reload; the flag lets onProgressChanged
            // perform the seek on the next progress change.
            if (reSeek != -1) {
                reLoadFinish = true;
            }
            if (total > 0) {
                seekBar.setMax(total);
                seekBar.setProgress(0);
                // Truncates to whole seconds, e.g. 3,725,000 ms is 3725 s: hour 1, minute 2,
                // second 5, shown as "1:02:05".
                long aux = total / 1000;
                final long second = aux % 60;
                final long minute = (aux / 60) % 60;
                final long hour = (aux / 3600) % 24;
                if (hour > 0) {
                    textElapsed.setText("00:00:00");
                    textTotal.setText(String.format(Locale.US, "%d:%02d:%02d", hour, minute, second));
                } else {
                    textElapsed.setText("00:00");
                    textTotal.setText(String.format(Locale.US, "%02d:%02d", minute, second));
                }
            }
            start();
            // The play report is delayed 700 ms, so a position has been reached and an ad flag set
            // in the meantime suppresses it.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if(!mIsAdDisplayed) {
                        new VideoAsyncTask(videoAsyncCallback, userId, videoId, "ply", getCurrentPosition() / 1000, actionSteps, url, sessionId, deviceUUId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        actionSteps++;
                        isContentPlay = true;
                    }
                }
            }, 700);
        }
    }

    @Override
    public void start() throws IllegalStateException {
        Log.d(TAG,"start");
        // Guarding on isPlaying keeps counters from restarting and the icon from flickering when
        // already playing.
        if (!isPlaying()) {
            super.start();
            startCounter();

            updateControls();
        }
    }

    @Override
    public void play(){

        tryToPrepare();

    }

    /**
     * Resets the player and walks the state field through IDLE and INITIALIZED before prepare;
     * throws if the player was never created.
     */
    @Override
    public void setVideoPath(String path, Boolean reset)
            throws IOException, IllegalStateException, SecurityException,
            IllegalArgumentException, RuntimeException {
        if (mediaPlayer == null)
            throw new RuntimeException("Media Player is not initialized");
        // Resetting the total text to "00:00" lets setTotalDuration know it must fill the total
        // again.
        seekBar.setProgress(0);
        textElapsed.setText("00:00");
        textTotal.setText("00:00");

            mediaPlayer.reset();
            currentState = State.IDLE;
            mediaPlayer.setDataSource(path);
            currentState = State.INITIALIZED;
            prepare();
    }

    @Override
    public void pause() throws IllegalStateException {
        Log.d(TAG,"pause");
        // Only a playing video stops its counters; otherwise the call does nothing.
        if (isPlaying()) {
            stopCounter();
            super.pause();
            updateControls();

        }
    }

    @Override
    public void addPlayerCallback(PlayerCallback playerCallback) {
        // Callbacks are only added, never removed, and a repeated add is notified twice.
        mVideoPlayerCallbacks.add(playerCallback);
    }

    @Override
    public void stopPlayback() {

    }

    @Override
    public void reset() {
        Log.d(TAG,"reset");
        // Clears the display and stops counters after the superclass reset so the bar matches the
        // idle player.
        super.reset();
        seekBar.setProgress(0);
        textElapsed.setText("00:00");
        textTotal.setText("00:00");
        stopCounter();
        updateControls();
    }

    @Override
    public void stop() throws IllegalStateException {
        Log.d(TAG,"stop");
        // Counters stop after the superclass stop, and the icon switches back to play.
        super.stop();
        stopCounter();
        updateControls();

    }


    @Override
    public void setAdIsDisplay(Boolean isDifferent) {
        // While true, play, pause, resume, fullscreen and completion reporting are skipped, and
        // completion goes to the callbacks instead.
        mIsAdDisplayed = isDifferent;
    }

    protected void updateControls() {
        Drawable image;
        // The pause icon shows only in STARTED; every other state, including PREPARED and ERROR,
        // shows play.
        if (getCurrentState() == State.STARTED) {
            image = context.getResources().getDrawable(R.drawable.fvl_selector_pause);
        } else {
            image = context.getResources().getDrawable(R.drawable.fvl_selector_play);
        }
        imgplay.setBackgroundDrawable(image);
    }

    public void hideControls() {
        Log.d(TAG,"hideControls");
        if (videoControlsView != null) {
            videoControlsView.setVisibility(INVISIBLE);
        }
    }

    public void showControls() {
        Log.d(TAG,"showControls");
        if (videoControlsView != null) {
            videoControlsView.setVisibility(VISIBLE);
        }
    }

    public void setTotalDuration(){
        // Fills the total only while it still reads "00:00", as after setVideoPath or reset, so
        // each load computes it once.
        if(textTotal.getText().toString().equalsIgnoreCase("00:00")) {
            int total = getDuration();
            Log.d(TAG,"total = "+total);
            if (total > 0) {
                seekBar.setMax(total);
                long aux = total / 1000;
                final long second = aux % 60;
                final long minute = (aux / 60) % 60;
                final long hour = (aux / 3600) % 24;
                if (hour > 0) {
                    textTotal.setText(String.format(Locale.US, "%d:%02d:%02d", hour, minute, second));
                } else {
                    textTotal.setText(String.format(Locale.US, "%02d:%02d", minute, second));
                }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN toggles the bar, so a single tap gesture toggles it once.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (videoControlsView != null) {
                if (videoControlsView.getVisibility() == VISIBLE) {
                    hideControls();
                } else {
                    showControls();
                }
            }
        }
        // The forwarded event names this layout as source; its result decides whether the touch is
        // consumed.
        if (touchListener != null) {
            return touchListener.onTouch(this, event);
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // The play button pauses or resumes by current state and reports "pse" or "res"; a resume
        // also marks content as played.
        if (v.getId() == R.id.vcv_img_play) {
            if (isPlaying()) {
                pause();
                if(!mIsAdDisplayed){
                    new VideoAsyncTask(videoAsyncCallback,userId,videoId,"pse",(getCurrentPosition()/1000),actionSteps,url,sessionId,deviceUUId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    actionSteps++;
                }
            } else {
                start();
                if(!mIsAdDisplayed){
                    new VideoAsyncTask(videoAsyncCallback,userId,videoId,"res",(getCurrentPosition()/1000),actionSteps,url,sessionId,deviceUUId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    actionSteps++;
                    if(!isContentPlay){
                        isContentPlay =true;
                    }
                }
            }
        } else if(v.getId() == R.id.videoResolution){
            Log.d(TAG,"video resolution");
            if(videoResolutionLayout.getVisibility() == View.VISIBLE){
                videoResolutionLayout.setVisibility(View.GONE);
            }else {
                videoResolutionLayout.setVisibility(View.VISIBLE);
            }

        }else {
                // Any other clicked view is the fullscreen button; the report reads the state
                // after toggling, so entering sends "fsc" and leaving sends "ufs".
                setFullscreen(!isFullscreen());
                if(!mIsAdDisplayed){
                    if(isFullscreen()){
                        new VideoAsyncTask(videoAsyncCallback,userId,videoId,"fsc",(getCurrentPosition()/1000),actionSteps,url,sessionId,deviceUUId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        actionSteps++;
                    }else{
                        new VideoAsyncTask(videoAsyncCallback,userId,videoId,"ufs",(getCurrentPosition()/1000),actionSteps,url,sessionId,deviceUUId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        actionSteps++;
                    }
                }


        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {

            Log.d(TAG,"onProgressChanged "+progress);
            setTotalDuration();
            Log.d(TAG,"reSeek in Progress change = " +reSeek + " progress = "+progress + " currentState = "+ currentState );
        // Finishes a reload: the first progress change after tryToPrepare set reLoadFinish seeks
        // to the saved position, resumes and clears reSeek so it runs once.
        if(reSeek !=-1){
            if(reLoadFinish){
                reLoadFinish = false;
                startCounter();
                seekBar.setProgress(reSeek);
                seekTo(reSeek);
                start();
                reSeek = -1;
            }
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {


        // Stops the display refresh so it does not move the thumb while the user drags it.
        stopCounter();
        Log.d(TAG,"onStartTrackingTouch");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        // Progress is in ms because tryToPrepare set the bar's max to the duration; the report
        // divides it down to seconds.
        int seekPostion = seekBar.getProgress();

        seekTo(seekPostion);
        // The counter stopped at drag start runs again while the video plays on.
        if (isPlaying()) {
            startCounter();
        }

            new VideoAsyncTask(videoAsyncCallback,userId,videoId,"seek",(seekPostion/1000),actionSteps,url,sessionId,deviceUUId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            actionSteps++;

        Log.d(TAG,"onStopTrackingTouch");
    }

    @Override
    public int getVideoPlayedTimes() {
        return countPlayedTimes;
    }
}
