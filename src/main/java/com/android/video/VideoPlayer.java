/*
 * Declares the operations a video player exposes: play, pause, stop and seek, position and
 * duration queries, loading a source by path with an optional Wi-Fi flag, and registering
 * PlayerCallback listeners for playback state changes.
 */
package com.android.video;

import java.io.IOException;

public interface VideoPlayer {
    public void play();

    public void stop();

    public void pause();

    public void seekTo(int time);

    public int getCurrentPosition();

    public int getDuration();

    public void stopPlayback();

    public void setVideoPath(String movieUrl) throws IOException;

    public void setVideoPath(String movieUrl, Boolean isWifi) throws IOException;

    public int getVideoPlayedTimes();

    public void setAdIsDisplay(Boolean isDisplay);

    public void addPlayerCallback(PlayerCallback playerCallback);

    public interface PlayerCallback {
        void onPlay();

        void onCompleted();

        void onPause();

        void onResume();
        void onError();
    }
}
