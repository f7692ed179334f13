/*
 * Downloads the ads endpoint's JSON array on a background thread, converts it with ConventJson
 * into plain maps, and passes the resulting list, or null, to the single callback in
 * onPostExecute. Every failure, from the connection to an entry that is not a map, is caught in
 * one place and becomes null.
 */
package com.dorvarix.android.text.epc.base;

import android.os.AsyncTask;
import android.util.Log;

import com.dorvarix.android.text.epc.util.ConventJson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Fetches the ad zone list from the ads endpoint (the one LocalFileUtil caches as "ad") and hands
 * it to the callback on the UI thread. Each entry is one zone's map, keyed among others by
 * "zoneId". The callback gets null when the request or the parsing fails.
 */
public class AdAsyncTask extends AsyncTask<Void, Void, ArrayList<Map<String, Object>>> {

    private static final String ADS_URL = "http://textapp.example/epcapp-app/text-api-epc/ads";

    public interface AdAsyncCallback {
        void call(ArrayList<Map<String, Object>> list);
    }

    private final AdAsyncCallback callback;

    public AdAsyncTask(AdAsyncCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ArrayList<Map<String, Object>> doInBackground(Void... params) {
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(ADS_URL).openConnection();
            // 30000 ms, that is 30 seconds, to establish the connection.
            urlConnection.setConnectTimeout(30000);
            String json;
            try {
                // The body is read line by line and rejoined with newlines, which keeps the JSON
                // text intact. InputStreamReader decodes it with the platform's default charset.
                BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(urlConnection.getInputStream())));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append('\n');
                }
                json = sb.toString();
            } finally {
                // disconnect runs in finally, so the connection is released even when reading
                // fails.
                urlConnection.disconnect();
            }
            Log.d("test", "ads json = " + json);
            ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            // The whole body must be a JSON array. An object or malformed text throws
            // JSONException, and a non-map entry fails the cast; both are caught below.
            for (Object entry : ConventJson.toList(new JSONArray(json))) {
                list.add((Map<String, Object>) entry);
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            // Failure is signalled to the callback with null, not with an empty list.
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<Map<String, Object>> list) {
        // Runs on the UI thread with whatever doInBackground returned, null included. A cancelled
        // task gets onCancelled instead and never reaches this callback.
        callback.call(list);
    }
}
