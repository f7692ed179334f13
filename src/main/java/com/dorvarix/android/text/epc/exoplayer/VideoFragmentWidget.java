/*
 * Plays a content video in an EMVideoView with ads from the IMA SDK, and reports each playback
 * action to a server through VideoAsyncTask. A factory stores the inputs as fragment arguments.
 * onCreateView reads them and builds the player and controls. onActivityCreated then wires the ads
 * loader and the completion listener, and starts playback either at once or on a button tap. Ad
 * events switch playback between ad and content. Each report reads a step counter kept by
 * HLSVideoControls, sends it, then increments it and in most places writes it back.
 */
package com.dorvarix.android.text.epc.exoplayer;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.video.VideoAsyncTask;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.ui.widget.EMVideoView;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.dorvarix.android.text.epc.EpcApp;
import com.dorvarix.android.text.epc.util.ConnectivityUtil;
import com.dorvarix.ps.text.R;

/**
 * Serves as both ad event listener and ad error listener. It is registered on the ads loader for
 * errors and on each loaded ads manager for both.
 */
public class VideoFragmentWidget extends Fragment implements AdEvent.AdEventListener, com.google.ads.interactivemedia.v3.api.AdErrorEvent.AdErrorListener {

    /**
     * Created in onActivityCreated; the completion listener checks it for null before using it.
     */
    private AdsLoader mAdsLoader;
    /**
     * Set in onCreateView and handed to the ad display container in onActivityCreated, so the view
     * must be inflated before ads are set up.
     */
    private ViewGroup mAdUiContainer;
    /**
     * True from CONTENT_PAUSE_REQUESTED until CONTENT_RESUME_REQUESTED. While true, content
     * progress is reported as not ready, and onPause/onResume act on the ads manager instead of
     * the content player.
     */
    private boolean mIsAdDisplayed;
    /**
     * Set when ads load, then destroyed and nulled on ALL_ADS_COMPLETED, which sends later
     * onPause/onResume calls to the content branch.
     */
    private AdsManager mAdsManager;
    /**
     * Set only by the factory methods, not kept in the arguments; it is passed to createAdsLoader.
     */
    private Context mContext;
    private ImaSdkFactory mSdkFactory;

    /**
     * Found in onCreateView; onPause swaps it for the player returned by the controls.
     */
    EMVideoView mVideoPlayer;
    /**
     * Holds the shared action step counter that every report reads before sending.
     */
    private HLSVideoControls hlsVideoControls;

    private String ad_url;
    private String content_url;
    private Boolean autoPlay;
    private String label;
    private String videoId;
    private String userId;
    private String sessionId;
    private String deviceUUId;

    private EpcApp application;

    /**
     * Set only by the second factory. When autoPlay is false, this button's click listener is the
     * only path in this fragment that sets a path and requests ads.
     */
    public View mPlayButton;
    /**
     * Working copy of the step count. Example: the controls hold 3, so the report sends 3 and then
     * 4 is stored back.
     */
    protected int actionSteps = 0;

    private static final String TAG = "FullscreenVideoLayout";
    private static String LOGTAG = "ImaExample";
    /**
     * Created in onCreateView and only logs the server response.
     */
    VideoAsyncTask.VideoAsyncCallback videoAsyncCallback;

    /**
     * Packs every input into the arguments Bundle for onCreateView to read. autoPlay is unboxed by
     * putBoolean, so a null value throws NullPointerException here.
     */
    public static VideoFragmentWidget newInstence(Context context, String adUrl, String contentUrl, Boolean autoPlay, String label,
                                                  String videoId, String userId, String sessionId, String deviceUUId) {
        VideoFragmentWidget fragment = new VideoFragmentWidget();
        fragment.mContext = context;
        Bundle args = new Bundle(1);
        args.putString("adUrl", adUrl);
        args.putString("label", label);
        args.putString("videoId", videoId);
        args.putString("contentUrl", contentUrl);
        args.putBoolean("autoPlay", autoPlay);
        args.putString("userId", userId);
        args.putString("sessionId", sessionId);
        args.putString("deviceUUId", deviceUUId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the other factory but also keeps the play button, which starts playback when
     * autoPlay is false.
     */
    public static VideoFragmentWidget newInstence(Context context, String adUrl, String contentUrl, Boolean autoPlay, View mPlayButton, String label,
                                                  String videoId, String userId, String sessionId, String deviceUUId) {
        VideoFragmentWidget fragment = new VideoFragmentWidget();
        fragment.mPlayButton = mPlayButton;
        fragment.mContext = context;
        Bundle args = new Bundle(1);
        args.putString("adUrl", adUrl);
        args.putString("label", label);
        args.putString("videoId", videoId);
        args.putString("contentUrl", contentUrl);
        args.putBoolean("autoPlay", autoPlay);
        args.putString("userId", userId);
        args.putString("sessionId", sessionId);
        args.putString("deviceUUId", deviceUUId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Relies on onCreateView having set mAdUiContainer, mVideoPlayer and hlsVideoControls, since
     * all three are used below.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(getActivity()!=null){
            application = (EpcApp)getActivity().getApplication();

            // On devices below API level 23, calls ConnectivityUtil.deleteCache; onDestroyView
            // does the same.
            if(Build.VERSION.SDK_INT<23)
            {
                ConnectivityUtil.deleteCache(getActivity());
            }

        }


        mSdkFactory = ImaSdkFactory.getInstance();
        AdDisplayContainer adDisplayContainer = mSdkFactory.createAdDisplayContainer();
        adDisplayContainer.setAdContainer(mAdUiContainer);
        mAdsLoader = mSdkFactory.createAdsLoader(mContext, mSdkFactory.createImaSdkSettings(), adDisplayContainer);
        mAdsLoader.addAdErrorListener(this);
        // Both listeners are added to the manager before init, so LOADED and the content
        // pause/resume events reach onAdEvent.
        mAdsLoader.addAdsLoadedListener(new AdsLoader.AdsLoadedListener() {
            @Override
            public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
                mAdsManager = adsManagerLoadedEvent.getAdsManager();
                mAdsManager.addAdErrorListener(VideoFragmentWidget.this);
                mAdsManager.addAdEventListener(VideoFragmentWidget.this);

                mAdsManager.init();
            }
        });

        // On content end, logs a "fin" action and marks the video complete for onPause. It then
        // tells the loader content is done, so no further ads play, and leaves the player rewound
        // and paused.
        mVideoPlayer.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion() {
                Log.d(LOGTAG, "on Completion");
                // Make sure the SDK won't play any more ads after the current content ends
                if (mAdsLoader != null) {
                    Log.d(LOGTAG, "on Completion contentComplete");

                    // Reads the counter from the controls, so steps taken inside the controls are
                    // counted too.
                    actionSteps = hlsVideoControls.getActionSteps();
                    new VideoAsyncTask(videoAsyncCallback, userId, videoId, "fin",
                            mVideoPlayer.getCurrentPosition()/1000, actionSteps,
                            "http://textapp.api.example/epcapp-app/text-api-epc/record-video-action?videoSec=VIDEOSEC&videoSessionId=VIDEOSESSIONID&videoId=VIDEOID&userId=USERID&actionSteps=ACTIONSTEPS&action=ACTION&deviceUuid=DEVICEUUID",
                            sessionId, deviceUUId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    actionSteps++;
                    hlsVideoControls.setActionSteps(actionSteps);

                    // Read in onPause to choose the full end time over the current position.
                    checkVideoPlayComplete = true;

                    mAdsLoader.contentComplete();
                    // restart followed by pause rewinds the player to the start without playing.
                    mVideoPlayer.restart();
                    mVideoPlayer.pause();
                }
            }
        });

        // With autoPlay, the path is set and ads requested right away. Content then starts through
        // start() in onResume, CONTENT_RESUME_REQUESTED or onAdError.
        if (autoPlay) {
            mVideoPlayer.setVideoPath(content_url);
            requestAds(ad_url);
        } else if (mPlayButton != null) {
            mPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tracking failures are caught so the tap still starts playback.
                    try {
                        application.trackEvent(getActivity(), getActivity().getResources().getString(R.string.ga_category_video_view), videoId, label);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mVideoPlayer.setVideoPath(content_url);
                    requestAds(ad_url);
                    // Hidden after the first tap so ads are not requested twice.
                    view.setVisibility(View.GONE);
                }
            });
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.exovideo_layout, container, false);

        // getString with a default returns "" when a key is missing or holds null, so these fields
        // are never null.
        ad_url = getArguments().getString("adUrl", "");
        content_url = getArguments().getString("contentUrl", "");
        autoPlay = getArguments().getBoolean("autoPlay", false);
        label = getArguments().getString("label", "");
        videoId = getArguments().getString("videoId", "");
        userId = getArguments().getString("userId", "");
        sessionId = getArguments().getString("sessionId", "");
        deviceUUId = getArguments().getString("deviceUUId", "");

        mVideoPlayer = (EMVideoView) view.findViewById(R.id.videoview);
        // The controls start with actionSteps of 0 and own the count from then on.
        hlsVideoControls = new HLSVideoControls(getActivity(), videoId, userId, sessionId, deviceUUId, actionSteps);
        mVideoPlayer.setControls(hlsVideoControls);

        // Get the ad UI container.
        mAdUiContainer = (ViewGroup) view.findViewById(R.id.videoPlayerWithAdPlayback);

        videoAsyncCallback = new VideoAsyncTask.VideoAsyncCallback() {
            @Override
            public void videoLogResponse(String result) {
                Log.d(TAG, "response = " + result);
            }
        };
        return view;
    }

    /**
     * Builds an ad request whose progress provider reports content position and duration in
     * milliseconds, for example 30000 of 120000. It reports not ready while an ad shows, the
     * player is null, or the duration is unknown (<= 0).
     */
    private void requestAds(String adTagUrl) {
        AdsRequest request = mSdkFactory.createAdsRequest();
        request.setAdTagUrl(adTagUrl);
        request.setContentProgressProvider(new ContentProgressProvider() {
            @Override
            public VideoProgressUpdate getContentProgress() {
                if (mIsAdDisplayed || mVideoPlayer == null || mVideoPlayer.getDuration() <= 0) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
                return new VideoProgressUpdate(mVideoPlayer.getCurrentPosition(),
                        mVideoPlayer.getDuration());
            }
        });

        // The result arrives asynchronously through the loaded listener added in
        // onActivityCreated, so this must run after that setup.
        mAdsLoader.requestAds(request);
    }

    @Override
    public void onAdEvent(AdEvent event) {
        Log.i(LOGTAG, "Event: " + event.getType());

        // These are the suggested event types to handle. For full list of all ad event
        // types, see the documentation for AdEvent.AdEventType.
        switch (event.getType()) {
            case LOADED:
                // AdEventType.LOADED will be fired when ads are ready to be played.
                // AdsManager.start() begins ad playback. This method is ignored for VMAP or
                // ad rules playlists, as the SDK will automatically start executing the
                // playlist.
                mAdsManager.start();
                break;
            case CONTENT_PAUSE_REQUESTED:
                // AdEventType.CONTENT_PAUSE_REQUESTED is fired immediately before a video
                // ad is played.
                mIsAdDisplayed = true;

                // Logs a "pse" action with the position in whole seconds, then pauses content for
                // the ad.
                actionSteps = hlsVideoControls.getActionSteps();
                new VideoAsyncTask(videoAsyncCallback, userId, videoId, "pse",
                        mVideoPlayer.getCurrentPosition()/1000, actionSteps,
                        "http://textapp.api.example/epcapp-app/text-api-epc/record-video-action?videoSec=VIDEOSEC&videoSessionId=VIDEOSESSIONID&videoId=VIDEOID&userId=USERID&actionSteps=ACTIONSTEPS&action=ACTION&deviceUuid=DEVICEUUID",
                        sessionId, deviceUUId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                actionSteps++;
                hlsVideoControls.setActionSteps(actionSteps);
                mVideoPlayer.pause();
                break;
            case CONTENT_RESUME_REQUESTED:
                // AdEventType.CONTENT_RESUME_REQUESTED is fired when the ad is completed
                // and you should start playing your content.
                mIsAdDisplayed = false;

                // Logs a "ply" action and resumes content once the ad ends.
                actionSteps = hlsVideoControls.getActionSteps();
                new VideoAsyncTask(videoAsyncCallback, userId, videoId, "ply",
                        mVideoPlayer.getCurrentPosition()/1000, actionSteps,
                        "http://textapp.api.example/epcapp-app/text-api-epc/record-video-action?videoSec=VIDEOSEC&videoSessionId=VIDEOSESSIONID&videoId=VIDEOID&userId=USERID&actionSteps=ACTIONSTEPS&action=ACTION&deviceUuid=DEVICEUUID",
                        sessionId, deviceUUId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                actionSteps++;
                hlsVideoControls.setActionSteps(actionSteps);
                mVideoPlayer.start();
                break;
            // Destroying and nulling the manager makes later pause and resume calls control the
            // content player.
            case ALL_ADS_COMPLETED:
                if (mAdsManager != null) {
                    mAdsManager.destroy();
                    mAdsManager = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * On any ad error from the loader or the manager, logs a "ply" action and starts content, so
     * the video plays without ads.
     */
    @Override
    public void onAdError(AdErrorEvent event) {
        Log.e(LOGTAG, "Ad Error: " + event.getError().getMessage());
        actionSteps = hlsVideoControls.getActionSteps();
        new VideoAsyncTask(videoAsyncCallback, userId, videoId, "ply",
                mVideoPlayer.getCurrentPosition()/1000, actionSteps,
                "http://textapp.api.example/epcapp-app/text-api-epc/record-video-action?videoSec=VIDEOSEC&videoSessionId=VIDEOSESSIONID&videoId=VIDEOID&userId=USERID&actionSteps=ACTIONSTEPS&action=ACTION&deviceUuid=DEVICEUUID",
                sessionId, deviceUUId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        actionSteps++;
        hlsVideoControls.setActionSteps(actionSteps);
        mVideoPlayer.start();
    }

    /**
     * Resumes the ad if one is showing; otherwise starts the content player.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mAdsManager != null && mIsAdDisplayed) {
            Log.d("Ima", "video widget resume ");
            mAdsManager.resume();
        } else {
            mVideoPlayer.start();

        }
    }

    /**
     * During an ad, only the ad pauses and nothing is reported. Otherwise it logs an "ext" action,
     * pauses content and sends total watch time to analytics.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mAdsManager != null && mIsAdDisplayed) {
            Log.d("Ima", "video widget pause");
            mAdsManager.pause();
        } else {
            actionSteps = hlsVideoControls.getActionSteps();
            new VideoAsyncTask(videoAsyncCallback, userId, videoId, "ext",
                    mVideoPlayer.getCurrentPosition()/1000, actionSteps,
                    "http://textapp.api.example/epcapp-app/text-api-epc/record-video-action?videoSec=VIDEOSEC&videoSessionId=VIDEOSESSIONID&videoId=VIDEOID&userId=USERID&actionSteps=ACTIONSTEPS&action=ACTION&deviceUuid=DEVICEUUID",
                    sessionId, deviceUUId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            actionSteps++;
            hlsVideoControls.setActionSteps(actionSteps);
            mVideoPlayer.pause();
            hlsVideoControls.setActionSteps(actionSteps);
            // Later calls, here and in other methods, use the player that the controls return.
            mVideoPlayer = hlsVideoControls.getVideoPlayer();
            mVideoPlayer.pause();

            // Integer division drops the milliseconds: 45600 ms becomes 45.
            int videoTime = mVideoPlayer.getCurrentPosition()/1000;
            Log.i("test", "check getcheckVideoPlayComplete"+checkVideoPlayComplete);
            // After completion, reports the controls' end time in seconds. Otherwise it reports
            // the current second only if it is nonzero, so a pause at 0 s sends nothing.
            if (checkVideoPlayComplete ){
                application.trackEvent(getActivity(), getActivity().getResources().getString(R.string.ga_category_video_total_time), videoId, String.valueOf(hlsVideoControls.getEndTime()/1000));
            }else if (videoTime != 0 && !checkVideoPlayComplete) {
                application.trackEvent(getActivity(), getActivity().getResources().getString(R.string.ga_category_video_total_time), videoId, String.valueOf(videoTime));
            }

        }
    }

    /**
     * Logs a final "ext" action and releases the player. The incremented count is not written back
     * to the controls here.
     */
    @Override
    public void onDestroyView() {
        Log.e(LOGTAG, "on video view destroy");
        actionSteps = hlsVideoControls.getActionSteps();
        new VideoAsyncTask(videoAsyncCallback, userId, videoId, "ext",
                mVideoPlayer.getCurrentPosition()/1000, actionSteps,
                "http://textapp.api.example/epcapp-app/text-api-epc/record-video-action?videoSec=VIDEOSEC&videoSessionId=VIDEOSESSIONID&videoId=VIDEOID&userId=USERID&actionSteps=ACTIONSTEPS&action=ACTION&deviceUuid=DEVICEUUID",
                sessionId, deviceUUId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        actionSteps++;
        mVideoPlayer.release();

        if(Build.VERSION.SDK_INT<23)
        {
            ConnectivityUtil.deleteCache(getActivity());
        }


        // Called last, after the report has read the player position and the player has been
        // released.
        super.onDestroyView();
    }

    /**
     * Set only by the completion listener and never reset in this class, so every onPause after
     * the first completion reports the end time.
     */
    private boolean checkVideoPlayComplete = false;


}
