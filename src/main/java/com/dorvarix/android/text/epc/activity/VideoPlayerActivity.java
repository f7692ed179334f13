/*
 * Plays one video full-screen with no title bar. onCreate reads the url, videoZone, adUrl and
 * label extras, derives videoPath and a seven-character video id from them, and, when a network is
 * connected, starts a RelatedStocksAsyncTask that fetches that video's details and reports back
 * through the AsyncResponse callbacks. objectFinish records a tracking event, adds a
 * VideoFragmentWidget built from the same path, id, ad url and label plus a timestamp session id
 * and the stored device UUID, and wires the close icon. The close icon and the back key both
 * detach every fragment before finishing. initVideoPlayer is a separate setup path: it configures
 * a FullscreenVideoLayout with a VideoPlayerController and a 20-second timer that starts playback
 * and toggles a loading label.
 */
package com.dorvarix.android.text.epc.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.video.FullscreenVideoLayout;
import com.android.video.VideoPlayer;
import com.android.video.VideoPlayerController;
import com.dorvarix.android.text.epc.EpcApp;
import com.dorvarix.android.text.epc.base.RelatedStocksAsyncTask;
import com.dorvarix.android.text.epc.exoplayer.VideoFragmentWidget;
import com.dorvarix.android.text.epc.util.ConnectivityUtil;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.android.text.epc.widget.AsyncResponse;
import com.dorvarix.ps.text.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class VideoPlayerActivity extends AppCompatActivity implements AsyncResponse {
    private static final String TAG = VideoPlayerActivity.class.getSimpleName();
    private String videoPath;
    /**
     * Declared as VideoPlayer but cast to FullscreenVideoLayout in initVideoPlayer, so the view
     * found there must be that subtype.
     */
    VideoPlayer videoLayout;
    private ImageView dialogClose;
    private EpcApp application;
    private boolean onReset = false;
    private String url="";
    private String video_label ="";
    private String videoid="";
    /**
     * Given to the async task as its delegate, so the fetched video details come back to this
     * activity's objectFinish.
     */
    private AsyncResponse mAsync = this;
    protected VideoPlayerController mVideoPlayerController;
    /**
     * Read with a default of false, so it is set whenever the extras bundle exists.
     */
    private Boolean videoZone;
    private String adUrl;
    private String label;
    private ViewGroup videoWithAdPlayback;
    private LinearLayout linearLayout;
    /**
     * Static, so this view and txt_loading are shared by every instance of the activity and keep
     * the views of the most recent initVideoPlayer call.
     */
    private static View mPlayButton;
    private TextView vcv_txt_elapsed;
    private static View txt_loading;

    /**
     * Created only in initVideoPlayer, so it stays null until that method runs; onDestroy checks
     * for this.
     */
    CountDownTimer countvideostart;
    /**
     * Makes the timer call play() just once, on its first qualifying tick.
     */
    boolean videoRunFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

         // Window features have to be requested before setContentView, so these two calls must
         // stay ahead of it.
         requestWindowFeature(Window.FEATURE_NO_TITLE);
         getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
         WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_video);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            // getString without a default yields null when the key is absent, replacing the
            // empty-string initial value.
            url = bundle.getString("url");
            videoZone = bundle.getBoolean("videoZone", false);
            adUrl = bundle.getString("adUrl", "");
            label = bundle.getString("label", "");
        }

        if (url != null){
            if (videoZone){
                videoPath = url;
            } else {
                videoPath = url.split("inline\\-video\\:")[1];
            }
            Log.d(TAG, "videoPath = " + videoPath);
        }

        // The path is .../i/p/SEGMENT/VIDEOID/..., whatever its host: SEGMENT starts after "/i/p/"
        int videoidStart = videoPath.lastIndexOf("/i/p/") + "/i/p/".length();
        // Takes the 7 characters that begin 8 past where SEGMENT starts (a 7-digit SEGMENT and
        // its slash), so the path must reach at least 15 characters past "/i/p/".
        videoid = videoPath.substring(videoidStart+8, videoidStart+15);
        Log.d("test", "on click url videoid = "+videoid);
        // With no connection no request is made, so objectFinish never runs and no player fragment
        // is added.
        if (ConnectivityUtil.isConnected(this)) {
            RelatedStocksAsyncTask videoAsyncTask = new RelatedStocksAsyncTask();
            String jsonUrl = "http://api.example/epcapp-app/text-api-epc/online-video/"+videoid;
            videoAsyncTask.delegate = mAsync;
            // The second argument is passed through to the task; the video details come back
            // through the delegate.
            videoAsyncTask.execute(jsonUrl,"video");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling stops any further onTick calls, which would otherwise keep touching this
        // activity's views after destroy.
        if (countvideostart != null) {
            countvideostart.cancel();
        }
    }

    /**
     * Converts a dp value to pixels as value * densityDpi / 160; e.g. 10 at 480 dpi gives
     * 10*480/160 = 30. Multiplying first keeps integer division from dropping the fraction early.
     */
    public static int getDPI(int value, DisplayMetrics metrics){
        return value*metrics.densityDpi/DisplayMetrics.DENSITY_DEFAULT;
    }

    /**
     * Sizes the videoPlayerWithAdPlayback frame to half the screen height with 10dp margins, gives
     * the layout its ids, reporting template and session id, creates the controller for the
     * content url, hides the play button and starts the timer that begins playback.
     */
    public void initVideoPlayer(String videoUrl){
        videoWithAdPlayback = (FrameLayout) findViewById(R.id.videoPlayerWithAdPlayback);
        videoLayout = (FullscreenVideoLayout) findViewById(R.id.videoview);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int heightPixels = metrics.heightPixels;

        // Width fills the parent and height is half the display height, e.g. 1920 px gives 960.
        // These are LinearLayout params, so the frame's parent must be a LinearLayout.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPixels/2);
        int dpi = getDPI(10,metrics);

        params.setMargins(dpi,dpi,dpi,dpi);

        videoWithAdPlayback.setLayoutParams(params);

        PreferencesUtils preferencesUtils = PreferencesUtils.getInstance(this);

        // Uses the same seven-character window as onCreate, but measured from just after "/i/"
        // instead of "/i/p/". The url must reach at least 15 characters past that point.
        int start = videoUrl.lastIndexOf("/i/")+3;

        String videoId = videoUrl.substring(start+8,start+15);
        // HH is the 24-hour field, so this session ID is unique to the second within a day.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date technologyDate = new Date();
        String sessionId = dateFormat.format(technologyDate);
        ((FullscreenVideoLayout) videoLayout).setValue("",videoId,
                videoUrl,
                "http://api.example/epcapp-app/text-api-epc/record-video-action?videoSec=VIDEOSEC&videoSessionId=VIDEOSESSIONID&videoId=VIDEOID&userId=USERID&actionSteps=ACTIONSTEPS&action=ACTION&deviceUuid=DEVICEUUID",
                sessionId,
                preferencesUtils.getStringProperty(PreferencesUtils.DEVICEUUDI));

        ((FullscreenVideoLayout) videoLayout).setActivity(this);

        // The controller plays content in videoLayout and is handed videoWithAdPlayback as its
        // container view.
        mVideoPlayerController = new VideoPlayerController(this, videoLayout, videoWithAdPlayback, null);

        mVideoPlayerController.setContentVideo(videoUrl);

        mPlayButton = findViewById(R.id.playButton);
        // Hidden because playback is started by the timer below rather than by a tap.
        mPlayButton.setVisibility(View.GONE);

        vcv_txt_elapsed = (TextView) findViewById(R.id.vcv_txt_elapsed);
        txt_loading = findViewById(R.id.txt_loading);

        // Runs for at most 20 s with a tick every 100 ms. Ticks in the first 2 s (remaining at
        // least 18000 ms) call play() once. Each tick shows the loading label while the elapsed
        // text still reads "00:00" and hides it once the clock moves.
        countvideostart = new CountDownTimer(20000, 100) {
            public void onTick(long millisUntilFinished) {
                if (millisUntilFinished >= 18000 && videoRunFirst) {
                    mVideoPlayerController.play();
                    videoRunFirst = false;
                }

                if (vcv_txt_elapsed.getText().equals("00:00")) {
                    txt_loading.setVisibility(View.VISIBLE);
                } else {
                    txt_loading.setVisibility(View.GONE);
                    // onFinish here only cancels, so calling it stops further ticks as soon as
                    // playback time has advanced.
                    onFinish();
                }
            }
            public void onFinish() {
                cancel();
            }
        };
        countvideostart.start();
    }

    @Override
    public void listFinish(ArrayList<Map<String, Object>> mList) {}

    /**
     * Handles the details request: builds the analytics label from the id and the response's
     * seoTitle, tracks a view, then adds the player fragment and wires the close icon. mObj must
     * contain seoTitle, or toString throws.
     */
    @Override
    public void objectFinish(Map<String, Object> mObj, String videoId) {
        // An answer for an activity already destroyed (turned or closed) is dropped.
        if (isDestroyed()) {
            return;
        }

        // video_id - seo_title
        video_label=videoid+" - "+ mObj.get("seoTitle").toString();
        application = (EpcApp) getApplication();

        // A tracking failure is printed and swallowed, so the player fragment is still added.
        try {
            application.trackEvent(this,
                    getResources().getString(R.string.ga_category_video_view),
                    videoid,
                    video_label);
        }catch (Exception e){
            e.printStackTrace();
        }
        // A fresh 14-digit session id, accurate to the second, for this playback.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date technologyDate = new Date();
        String sessionId = dateFormat.format(technologyDate);
        PreferencesUtils preferencesUtils = PreferencesUtils.getInstance(this);
        // The fragment gets the path taken from the intent, not from the fetched data; the
        // response only supplies the title used for tracking.
        VideoFragmentWidget videoFragmentWidget = VideoFragmentWidget.newInstence(this, adUrl, videoPath,true, label, videoid,"",sessionId, preferencesUtils.getStringProperty(PreferencesUtils.DEVICEUUDI));
        // commitAllowingStateLoss lets the add go through even after the activity state was saved;
        // the add may then be missing if the state is restored.
        getSupportFragmentManager().beginTransaction().add(R.id.video_view,videoFragmentWidget).commitAllowingStateLoss();
        dialogClose = (ImageView) findViewById(R.id.dialog_close);
        dialogClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Detaches every fragment in a single transaction, then closes the activity.
                FragmentTransaction localFragmentTransaction = getSupportFragmentManager().beginTransaction();
                for (Fragment localFragment : getSupportFragmentManager().getFragments())
                    localFragmentTransaction.detach(localFragment);
                localFragmentTransaction.commit();
                finish();
            }
        });
    }

    /**
     * No-op implementations required by AsyncResponse.
     */
    @Override
    public void processFinish(Map<String, Object> mObj) {}

    @Override
    public void getImageList(List<Object> mObj) {

    }

    @Override
    public void DownloadFinish(Boolean DownloadFinish) {

    }

    /**
     * Detaches every fragment the same way the close icon does, then finishes. The null check
     * guards against getFragments returning null when no fragment was added.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (getSupportFragmentManager().getFragments()!= null) {

            FragmentTransaction localFragmentTransaction = getSupportFragmentManager().beginTransaction();
            for (Fragment localFragment : getSupportFragmentManager().getFragments())
                localFragmentTransaction.detach(localFragment);
            localFragmentTransaction.commit();

        }
        finish();
    }
}
