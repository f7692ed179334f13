/*
 * Drives one VideoPlayer between IMA ads and the content video. Every callback checks two shared
 * flags, isAdDisplayed and contentStarted, before it acts. The constructor sends the player's
 * completion and error reports to AdPlayer and, when there is an ad tag, builds the AdsLoader
 * whose manager is initialized on arrival and started on LOADED. IMA then loads ads into the
 * player through AdPlayer, takes the player with CONTENT_PAUSE_REQUESTED and hands it back with
 * CONTENT_RESUME_REQUESTED, which reloads the content and seeks to the saved place.
 * setContentVideo must come before the content starts, because every path into playContent reads
 * contentVideoUrl.
 */
package com.android.video;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a content video on a VideoPlayer with IMA ads around it. The same player shows the ads:
 * IMA drives it through a VideoAdPlayer, and the ad UI (countdown, click-through) goes into
 * adUiContainer over it.
 *
 * play() requests the ads of adTagUrl. The content starts when IMA asks for it after its ads,
 * when the ad request fails, or when no ad has started AD_WAIT_MS after play(). Without an ad tag
 * the content starts at once.
 */
public class VideoPlayerController {
    private static final String TAG = "VideoPlayerController";

    /** How long play() waits for an ad to start before it plays the content without one. */
    private static final long AD_WAIT_MS = 8000;
    /** Interval at which a resumed content video is checked for being ready to seek. */
    private static final long SEEK_RETRY_MS = 200;

    private final Context context;
    private final VideoPlayer videoPlayer;
    private final String adTagUrl;
    /**
     * Created without a looper argument, so it is bound to the looper of the thread that builds
     * the controller. It runs the ad-wait timeout and the seek retries.
     */
    private final Handler handler = new Handler();

    private ImaSdkFactory sdkFactory;
    /**
     * Stays null when the ad tag is null or empty; play() takes that as the content-only path.
     */
    private AdsLoader adsLoader;
    /**
     * Set when IMA hands over the manager after requestAds, and cleared again after destroy on
     * ALL_ADS_COMPLETED.
     */
    private AdsManager adsManager;

    private String contentVideoUrl;
    /**
     * True from loadAd or CONTENT_PAUSE_REQUESTED until playContent. While it is true, content
     * progress reports not-ready, pending seeks stop, and an ad error restarts the content.
     */
    private boolean isAdDisplayed = false;
    /**
     * Set by the first playContent and never cleared, so the ad-wait timeout and ad errors
     * arriving after that do not reload the content.
     */
    private boolean contentStarted = false;
    /** Where the content stood when an ad interrupted it, in milliseconds. */
    private int savedContentPosition = 0;

    /**
     * Field initializers run before the constructor body, so the player callback and the
     * AdDisplayContainer both get this instance.
     */
    private final AdPlayer adPlayer = new AdPlayer();

    private final Runnable adWaitRunnable = new Runnable() {
        @Override
        public void run() {
            // Both flags false means IMA has neither taken the player for an ad nor given it back,
            // so the content starts from 0. playContent and CONTENT_PAUSE_REQUESTED remove this
            // runnable, so it fires only when IMA stays silent.
            if (!isAdDisplayed && !contentStarted) {
                Log.d(TAG, "no ad started, playing content");
                playContent(0);
            }
        }
    };

    public VideoPlayerController(Context context, VideoPlayer videoPlayer, ViewGroup adUiContainer, String adTagUrl) {
        this.context = context;
        this.videoPlayer = videoPlayer;
        this.adTagUrl = adTagUrl;

        // The player tells when an ad it plays has ended or failed.
        videoPlayer.addPlayerCallback(new VideoPlayer.PlayerCallback() {
            @Override
            public void onPlay() {
                // Ad play, pause and resume are reported by AdPlayer, which orders them.
            }

            @Override
            public void onCompleted() {
                // Forwarded for every completion the player reports; notifyEnded passes it on only
                // while currentAd is set.
                adPlayer.notifyEnded();
            }

            @Override
            public void onPause() {
                // See onPlay.
            }

            @Override
            public void onResume() {
                // See onPlay.
            }

            @Override
            public void onError() {
                // Same rule as onCompleted: the error reaches IMA only while an ad is loaded.
                adPlayer.notifyError();
            }
        });

        if (adTagUrl != null && adTagUrl.length() > 0) {
            sdkFactory = ImaSdkFactory.getInstance();
            AdDisplayContainer adDisplayContainer = sdkFactory.createAdDisplayContainer();
            // IMA plays its ads through adPlayer, which drives the same videoPlayer as the
            // content.
            adDisplayContainer.setPlayer(adPlayer);
            adDisplayContainer.setAdContainer(adUiContainer);
            adsLoader = sdkFactory.createAdsLoader(context, sdkFactory.createImaSdkSettings(), adDisplayContainer);
            // The same listener handles loader errors, such as a failed ad tag request, and the
            // manager's errors.
            adsLoader.addAdErrorListener(adListener);
            adsLoader.addAdsLoadedListener(new AdsLoader.AdsLoadedListener() {
                @Override
                public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
                    adsManager = adsManagerLoadedEvent.getAdsManager();
                    adsManager.addAdErrorListener(adListener);
                    // The listeners are attached before init(), so the events that init leads to
                    // reach adListener.
                    adsManager.addAdEventListener(adListener);
                    // init leads to the LOADED event, where the ads are started.
                    adsManager.init();
                }
            });
        }
    }

    /**
     * The content video that play() plays after the ads.
     */
    public void setContentVideo(String videoUrl) {
        // Read only when playContent runs, so a later call still counts as long as the content has
        // not started.
        contentVideoUrl = videoUrl;
    }

    /**
     * Requests the ads and starts the content after them, or the content alone when there is no
     * ad tag.
     */
    public void play() {
        if (adsLoader == null) {
            playContent(0);
            return;
        }
        AdsRequest request = sdkFactory.createAdsRequest();
        request.setAdTagUrl(adTagUrl);
        request.setContentProgressProvider(new ContentProgressProvider() {
            @Override
            public VideoProgressUpdate getContentProgress() {
                // While an ad plays, before the content starts, or before the player knows the
                // length, IMA gets VIDEO_TIME_NOT_READY rather than the ad's position.
                if (isAdDisplayed || !contentStarted || videoPlayer.getDuration() <= 0) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
                return new VideoProgressUpdate(videoPlayer.getCurrentPosition(), videoPlayer.getDuration());
            }
        });
        adsLoader.requestAds(request);
        // A CONTENT_PAUSE_REQUESTED within 8000 ms removes this timeout; otherwise the content
        // starts without ads.
        handler.postDelayed(adWaitRunnable, AD_WAIT_MS);
    }

    /**
     * Loads the content video on the player and plays it, from position (milliseconds) once the
     * player knows the video's length.
     */
    private void playContent(final int position) {
        // Cancelling the timeout first keeps it from starting the content a second time. The flags
        // then switch both progress providers over to the content.
        handler.removeCallbacks(adWaitRunnable);
        contentStarted = true;
        isAdDisplayed = false;
        videoPlayer.setAdIsDisplay(false);
        try {
            // setVideoPath replaces whatever the player held, so content resumed after an ad is
            // reloaded from its start and needs the seek below.
            videoPlayer.setVideoPath(contentVideoUrl, true);
        } catch (IOException e) {
            Log.e(TAG, "content video not playable: " + contentVideoUrl, e);
            // The flags already say the content has started, so neither the ad-wait timeout nor an
            // ad error will try it again.
            return;
        }
        videoPlayer.play();
        if (position > 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdDisplayed) {
                        return;
                    }
                    // The seek waits until getDuration() is positive and retries every
                    // SEEK_RETRY_MS. For example, an ad that broke in at 95000 ms resumes the
                    // content at 95000 once the reloaded video reports its length. An ad starting
                    // in the meantime ends the retries.
                    if (videoPlayer.getDuration() > 0) {
                        videoPlayer.seekTo(position);
                    } else {
                        handler.postDelayed(this, SEEK_RETRY_MS);
                    }
                }
            });
        }
    }

    /**
     * Field initializers run in order before the constructor body, so this is set by the time the
     * constructor registers it.
     */
    private final AdListener adListener = new AdListener();

    private class AdListener implements AdEvent.AdEventListener, AdErrorEvent.AdErrorListener {
        @Override
        public void onAdEvent(AdEvent adEvent) {
            Log.i(TAG, "Event: " + adEvent.getType());
            switch (adEvent.getType()) {
                case LOADED:
                    // adsManager is assigned before init(), so it is non-null when LOADED arrives.
                    adsManager.start();
                    break;
                case CONTENT_PAUSE_REQUESTED:
                    // An ad is about to play on the player: keep the content's place.
                    handler.removeCallbacks(adWaitRunnable);
                    // Only running content is paused and its place saved. For a pre-roll,
                    // contentStarted is false and savedContentPosition stays 0. A second pause
                    // request during an ad does not overwrite the saved place.
                    if (contentStarted && !isAdDisplayed) {
                        savedContentPosition = videoPlayer.getCurrentPosition();
                        videoPlayer.pause();
                    }
                    isAdDisplayed = true;
                    videoPlayer.setAdIsDisplay(true);
                    break;
                case CONTENT_RESUME_REQUESTED:
                    // Reloads the content and seeks back to where the ad interrupted it, or plays
                    // from 0 after a pre-roll.
                    playContent(savedContentPosition);
                    break;
                case ALL_ADS_COMPLETED:
                    if (adsManager != null) {
                        adsManager.destroy();
                        // Cleared after destroy; a later play() gets a new manager through the
                        // loaded listener.
                        adsManager = null;
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onAdError(AdErrorEvent adErrorEvent) {
            Log.e(TAG, "Ad Error: " + adErrorEvent.getError().getMessage());
            // A failed ad never keeps the content from playing.
            if (!contentStarted || isAdDisplayed) {
                // Runs when the content has not begun or an ad holds the player; an error after
                // the content is back is only logged. The saved position lets a failed mid-roll
                // resume the content where it stopped.
                playContent(savedContentPosition);
            }
        }
    }

    /**
     * The player as IMA sees it when it plays an ad.
     */
    private class AdPlayer implements VideoAdPlayer {
        /**
         * IMA's listeners for ad playback; each notification walks all of them.
         */
        private final List<VideoAdPlayerCallback> callbacks = new ArrayList<>(1);
        private AdMediaInfo currentAd;
        /**
         * Tells playAd whether IMA is starting the loaded ad (onPlay) or resuming it after pauseAd
         * (onResume). loadAd resets it for each ad.
         */
        private boolean adStarted = false;

        @Override
        public void loadAd(AdMediaInfo adMediaInfo, AdPodInfo adPodInfo) {
            currentAd = adMediaInfo;
            adStarted = false;
            isAdDisplayed = true;
            // Set here as well as on CONTENT_PAUSE_REQUESTED, so content progress reads not-ready
            // from the moment an ad is loaded.
            videoPlayer.setAdIsDisplay(true);
            try {
                videoPlayer.setVideoPath(adMediaInfo.getUrl(), true);
            } catch (IOException e) {
                Log.e(TAG, "ad video not playable: " + adMediaInfo.getUrl(), e);
                // currentAd is already set, so notifyError reports this ad to IMA's callbacks.
                notifyError();
                return;
            }
            for (VideoAdPlayerCallback callback : callbacks) {
                callback.onLoaded(adMediaInfo);
            }
        }

        @Override
        public void playAd(AdMediaInfo adMediaInfo) {
            videoPlayer.play();
            for (VideoAdPlayerCallback callback : callbacks) {
                if (adStarted) {
                    callback.onResume(adMediaInfo);
                } else {
                    callback.onPlay(adMediaInfo);
                }
            }
            // Set after the loop, so every callback gets onPlay for the ad's first playAd.
            adStarted = true;
        }

        @Override
        public void pauseAd(AdMediaInfo adMediaInfo) {
            videoPlayer.pause();
            for (VideoAdPlayerCallback callback : callbacks) {
                callback.onPause(adMediaInfo);
            }
        }

        @Override
        public void stopAd(AdMediaInfo adMediaInfo) {
            videoPlayer.stop();
            // Until the next loadAd, completions and errors from the player are no longer passed
            // to IMA.
            currentAd = null;
        }

        @Override
        public void release() {
            currentAd = null;
        }

        @Override
        public void addCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
            callbacks.add(videoAdPlayerCallback);
        }

        @Override
        public void removeCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
            callbacks.remove(videoAdPlayerCallback);
        }

        @Override
        public VideoProgressUpdate getAdProgress() {
            // Not-ready while content is shown, when no ad is loaded, or before the ad's length is
            // known.
            if (!isAdDisplayed || currentAd == null || videoPlayer.getDuration() <= 0) {
                return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
            }
            return new VideoProgressUpdate(videoPlayer.getCurrentPosition(), videoPlayer.getDuration());
        }

        @Override
        public int getVolume() {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (max <= 0) {
                return 0;
            }
            // IMA expects a value from 0 to 100, so the music stream's level is scaled. For
            // example, level 7 of max 15 gives 7 * 100 / 15 = 46 with integer division. A
            // non-positive max returns 0 instead of dividing by zero.
            return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max;
        }

        void notifyEnded() {
            if (currentAd == null) {
                return;
            }
            // The local copy makes every callback get the same ad even if currentAd changes during
            // the loop.
            AdMediaInfo ended = currentAd;
            for (VideoAdPlayerCallback callback : callbacks) {
                callback.onEnded(ended);
            }
        }

        void notifyError() {
            if (currentAd == null) {
                return;
            }
            AdMediaInfo failed = currentAd;
            for (VideoAdPlayerCallback callback : callbacks) {
                callback.onError(failed);
            }
        }
    }
}
