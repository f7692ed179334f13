/*
 * Builds a request URL by filling placeholder tokens in a caller-supplied template, fetches it on
 * a background thread and passes the response body to a callback on the main thread. The
 * constructor fills the template once, doInBackground opens the connection and reads the body
 * through convertStreamToString, and onPostExecute passes the text to videoAsyncCallback. Any
 * failure during the request produces an empty string rather than an exception.
 */
package com.android.video;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class VideoAsyncTask extends AsyncTask<String, Void, String> {
    private VideoAsyncCallback videoAsyncCallback;
    private String url,userId,videoId;

    /**
     * A null template or null replacement value throws inside the try, leaving url null or partly
     * filled, so the later request fails and the callback gets an empty string.
     */
    public VideoAsyncTask(VideoAsyncCallback videoAsyncCallback, String userId, String videoId,String action, int videoSec,int actionSteps, String videorecordurl, String videoSessionId, String deviceUuid) {
        try {
            this.userId = userId;
            this.videoId = videoId;
            this.videoAsyncCallback = videoAsyncCallback;

            // Fill the placeholders of the URL template; ACTIONSTEPS must go before ACTION
            this.url=videorecordurl;
            this.url=this.url.replace("VIDEOSEC",String.valueOf(videoSec));
            this.url=this.url.replace("VIDEOSESSIONID",videoSessionId);
            this.url=this.url.replace("VIDEOID",videoId);
            this.url=this.url.replace("USERID",userId);
            this.url=this.url.replace("ACTIONSTEPS",String.valueOf(actionSteps));
            this.url=this.url.replace("ACTION",action);
            this.url=this.url.replace("DEVICEUUID",deviceUuid);
            Log.d("FullscreenVideoLayout", "video async url = " + this.url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // Starts empty so that any exception below still hands "" to the callback.
        String response = "";
        try {
            URL requestUrl = new URL(url);

            HttpURLConnection httpURLConnection = (HttpURLConnection) requestUrl.openConnection();
            // An HTTP error status makes getInputStream throw, which also ends in an empty
            // response.
            InputStream in = new BufferedInputStream(httpURLConnection.getInputStream());
            response = convertStreamToString(in);
        } catch (java.lang.Exception e) {
            e.fillInStackTrace();
        }
        return response;
    }

    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        try {
            // Runs on the main thread with whatever doInBackground returned.
            videoAsyncCallback.videoLogResponse(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole stream line by line and closes it in every case, returning what was read
     * before any error.
     */
    private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                // Lines are rejoined with '\n', so a body "ok" becomes "ok\n" and CRLF line
                // endings become LF.
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    public interface VideoAsyncCallback {

        /**
         * Receives the response body, or "" when the request failed.
         */
        public void videoLogResponse(String asyncResult);
    }
}
