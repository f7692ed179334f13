/*
 * Fetches JSON over HTTP and converts org.json trees into plain Maps and Lists. jsonToString,
 * jsonToMap and jsonToList store the URL in the url field, run GetArticles, and block on get()
 * until the body arrives. GetArticles reads that field and calls makeServiceCall. The static
 * response field is shared by every call and every thread. The converters recurse through toMap
 * and toList.
 */
package com.dorvarix.android.text.epc.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConventJson {

    public static final int GET = 1;
    public static final int POST = 2;


    private static final String TAG = "jsonhelper";


    String url;

    public ConventJson() {

    }

    /**
     * JSONObject.NULL is the library's sentinel for JSON null. It yields an empty map here instead
     * of being walked.
     */
    public static Map<String, Object> jsonToMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        if (object != JSONObject.NULL) {
            map = toMap(object);
        }
        return map;
    }

    /**
     * Walks every key recursively, turning nested arrays into Lists and nested objects into Maps.
     * Other values, including JSONObject.NULL, are kept as they are. For example,
     * {"a":[1,{"b":2}]} becomes {a=[1,{b=2}]}.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * get() blocks the calling thread until the request finishes. If the request fails, the empty
     * string is returned.
     */
    public String jsonToString(String url) throws JSONException {
        this.url = url;
        String jsonStr = "";
        try {
            jsonStr = new GetArticles().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url).get();
        } catch (Exception e) {
            Log.e(TAG, "error: ", e);
        }

        return jsonStr;

    }

    /**
     * The last body read, or null after a failure. All instances and threads write to it.
     */
    static String response = null;

    public String makeServiceCall(String url, int method) {
        return this.makeServiceCall(url, method, null);
    }

    /**
     * Connect and read timeouts are 3 s and 10 s. Every line gets '\n' appended, so a body ends
     * with a newline. Any exception while connecting or reading sets the result to null.
     */
    public String makeServiceCall(String url, int method, List<NameValuePair> params) {
        Log.d(TAG, "makeServiceCall");

        try {
            URL requestUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(3000);

            try {
                InputStream in = new BufferedInputStream(conn.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append('\n');
                }
                response = sb.toString();
                Log.d("test","json = "+response.toString());
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }

        return response;
    }


    public Map<String, Object> jsonToMap(String url) throws JSONException {
        this.url = url;
        String jsonStr = null;
        try {
            // execute() runs on AsyncTask's serial executor, so this call waits behind other
            // serial tasks. A null body gives an empty map, and a body that is not a JSON object
            // throws JSONException.
            jsonStr = new GetArticles().execute().get();
        } catch (Exception e) {
            Log.e(TAG, "error: ", e);
        }

        Log.d(TAG, "Section jsonStr=" + jsonStr);

        Map<String, Object> map = new HashMap<String, Object>();
        if (jsonStr != null) {
            JSONObject object = new JSONObject(jsonStr);
            if (object != JSONObject.NULL) {
                map = toMap(object);
            }
        }
        return map;

    }

    public List<Object> jsonToList(String url) throws JSONException {
        this.url = url;
        String jsonStr = null;
        try {
            // A null body gives an empty list, and a body that is not a JSON array throws
            // JSONException.
            jsonStr = new GetArticles().execute().get();
        } catch (Exception e) {
            Log.e(TAG, "error: ", e);
        }

        Log.d(TAG, "Section jsonStr=" + jsonStr);

        List<Object> list = new ArrayList<>();
        if (jsonStr != null) {
            JSONArray array = new JSONArray(jsonStr);
            if (array != JSONObject.NULL) {
                list = toList(array);
            }
        }
        return list;

    }

    /**
     * This is an inner class, tied to a ConventJson instance. It ignores its arguments and reads
     * the outer url field, so that field must be set before the task is executed.
     */
    public class GetArticles extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {
            String jsonStr = makeServiceCall(url, ConventJson.GET);
            Log.d(TAG, "Response: " + jsonStr);
            return jsonStr;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);


        }
    }

}
