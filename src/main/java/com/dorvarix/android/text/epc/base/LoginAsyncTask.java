/*
 * Submits the login form to the server and reports the parsed reply. The constructor finds the
 * submit button and password field. doInBackground posts twelve positional params as a UTF-8 form
 * body, reads the reply and converts its JSON object into a map. onPostExecute hands the map to
 * the callback and then restores the submit button's icon and text. Failures end in an empty map
 * rather than an exception.
 */
package com.dorvarix.android.text.epc.base;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.dorvarix.android.text.epc.util.ConventJson;
import com.dorvarix.android.text.epc.widget.ShowHidePasswordEditText;
import com.dorvarix.ps.text.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import mehdi.sakout.fancybuttons.FancyButton;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginAsyncTask  extends AsyncTask<String, Void, Map<String, Object>> {

	/**
	 * Gets the server reply as a map, which is empty when the request or parsing failed.
	 */
	public interface LoginAsyncCallback {
		void loginResponse(Map<String, Object> loginResponse);
	}
	private LoginAsyncCallback loginAsyncCallback;
	
	public LoginAsyncTask(Context context, LoginAsyncCallback loginAsyncCallback){
		this.mContext = context;
		this.loginAsyncCallback = loginAsyncCallback;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The login form on screen when the context is the activity showing it, else a detached copy.
        View layout = mContext instanceof Activity && ((Activity) mContext).findViewById(R.id.login) != null
                ? ((Activity) mContext).getWindow().getDecorView() : inflater.inflate(R.layout.activity_login, null);
        // When the fallback layout was inflated, these references point at views that are not on
        // screen, so later updates to them are not shown.
        this.login_submit = (FancyButton)layout.findViewById(R.id.login);
        this.login_password = (ShowHidePasswordEditText) layout.findViewById(R.id.login_password);
	}

	private Context mContext;
	
	public String json = "";
	private JSONObject jObject = null;
	private ConventJson conventJson = new ConventJson();

    private String link, VID_link;
    private FancyButton login_submit;
    private ShowHidePasswordEditText login_password;

    private Map<String, Object> loginResponse;
	
	@Override
	protected Map<String, Object> doInBackground(String... params) {

        // Starts empty and is returned unchanged on every failure path.
        Map<String, Object> loginResponse = new HashMap<>();
        try{
            URL url = new URL("https://app.example/epcapp-app/text-api-epc/login2?");
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            // Reads time out after 10 seconds and connecting after 3 seconds; output is enabled so
            // the form can be written as the POST body.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(3000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            HashMap<String, String> postDataParams = new HashMap<>();
            // Params are positional and all twelve are required: a shorter array throws
            // ArrayIndexOutOfBoundsException, which the outer catch turns into an empty map.
            postDataParams.put("screenHeight",params[0]);
            postDataParams.put("deviceUuid",params[1]);
            postDataParams.put("username",params[2]);
            postDataParams.put("osVersion",params[3]);
            postDataParams.put("screenWidth",params[4]);
            postDataParams.put("appVersion",params[5]);
            postDataParams.put("userAgent",params[6]);
            postDataParams.put("deviceModel",params[7]);
            postDataParams.put("clientIp",params[8]);
            postDataParams.put("password",params[9]);
            postDataParams.put("appId",params[10]);
            postDataParams.put("isAcceptReceivePN",params[11]);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            // The body is the URL-encoded form built by getPostDataString, written as UTF-8.
            writer.write(getPostDataString(postDataParams));

            writer.flush();
            writer.close();
            os.close();
            conn.connect();

            try {
                InputStream in = new BufferedInputStream(conn.getInputStream());
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
                String line;
                StringBuilder stringBuilder = new StringBuilder();
                String ls = System.getProperty("line.separator");
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                    stringBuilder.append(ls);
                }
                json = stringBuilder.toString();
            } finally {
                conn.disconnect();
            }

            try {
                // A reply that is not a JSON object is logged, and the empty map is returned.
                jObject = new JSONObject(json);
                loginResponse = conventJson.jsonToMap(jObject);

            } catch (JSONException e) {
                Log.e("test", "Error parsing data " + e.toString());
                return loginResponse;
            }
            Log.i("test", "login result" + loginResponse );
            return loginResponse;
        } catch (Exception e) {
            // fillInStackTrace only records the trace; the error shows up through the log line
            // below.
            e.fillInStackTrace();
            Log.i("test", "login error" + e.toString());
        }
        return loginResponse;
    }

	@Override
	protected void onPostExecute(Map<String, Object> result) {
        super.onPostExecute(result);
		// The callback runs before the button is reset.
		loginAsyncCallback.loginResponse(result);
        // Restores the submit button's icon and its login label.
        login_submit.setIconResource(R.color.login_submit_btn);
        login_submit.setText(mContext.getResources().getString(R.string.login));
        Log.i("test", "list maps " + result.toString());
	}


    private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {

            while ((line = reader.readLine()) != null) {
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

    /**
     * Joins URL-encoded key=value pairs with & in whatever order the HashMap yields, e.g. username
     * "a b" and appId "x" give username=a+b&appId=x. A null value makes URLEncoder.encode throw,
     * which doInBackground catches.
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (NameValuePair pair : params){
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return result.toString();
    }


}
