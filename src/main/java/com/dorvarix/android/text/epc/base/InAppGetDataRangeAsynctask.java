/*
 * Requests in-app notifications for a device, app and user over a start and end range and returns
 * them as a list of maps. The constructor stores the values; doInBackground substitutes them into
 * the placeholder tokens of the URL template and calls getObject. onPostExecute then passes the
 * list to the callback on the UI thread.
 */
package com.dorvarix.android.text.epc.base;

import android.os.AsyncTask;
import android.util.Log;

import com.dorvarix.android.text.epc.util.ConventJson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppGetDataRangeAsynctask extends AsyncTask<String, Void, ArrayList<Map<String, Object>>> {

	public String json = "";
	private JSONArray jArray = null;
	private ConventJson conventJson = new ConventJson();
	/**
	 * Template whose upper-case tokens are swapped for real values in doInBackground; the field is
	 * overwritten with the filled URL.
	 */
	private String url = "https://app.example/epcapp-app/text-api-epc/push/getInAppNotificationByRange?deviceId=DEVICEID&plus-app-id=APPID&start=START&end=END&userId=USERID&showReadData=SHOWREADDATA";
	private String deviceId,appId,userId,start,end;
	/**
	 * Stays false with the six-argument constructor; the seven-argument one sets it.
	 */
	private String showReadData = "false";
	private InAppGetDataRangeAsynctaskCallback inAppGetDateRangeAsynctaskCallback;

	/**
	 * Receives the result on the UI thread; the list is empty or partial when the request or
	 * parsing fails.
	 */
	public interface InAppGetDataRangeAsynctaskCallback {
		void inAppResponse(ArrayList<Map<String, Object>> list);
	}

	public InAppGetDataRangeAsynctask(InAppGetDataRangeAsynctaskCallback inAppGetDateRangeAsynctaskCallback, String deviceId, String appId, String userId, String start, String end) {
		try {
			this.inAppGetDateRangeAsynctaskCallback = inAppGetDateRangeAsynctaskCallback;
			this.deviceId = deviceId;
			this.appId = appId;
			this.userId = userId;
			this.start = start;
			this.end = end;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public InAppGetDataRangeAsynctask(InAppGetDataRangeAsynctaskCallback inAppGetDateRangeAsynctaskCallback, String deviceId, String appId, String userId, String start, String end, String showReadData) {
		try {
			this.inAppGetDateRangeAsynctaskCallback = inAppGetDateRangeAsynctaskCallback;
			this.deviceId = deviceId;
			this.appId = appId;
			this.userId = userId;
			this.start = start;
			this.end = end;
			this.showReadData = showReadData;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected ArrayList<Map<String, Object>> doInBackground(String... params) {
		// Every value must be non-null, since String.replace throws on a null replacement and that
		// exception is not caught here.
		url = url.replace("DEVICEID", deviceId).replace("APPID", appId).replace("START", start).replace("END", end).replace("USERID", userId).replace("SHOWREADDATA", showReadData);
		Log.d("inApp", "url = " + url);
		ArrayList<Map<String, Object>> list = getObject(url);
		return list;
	}

	@Override
	protected void onPostExecute(ArrayList<Map<String, Object>> result) {
		super.onPostExecute(result);
		try {
			// Exceptions thrown by the callback are caught and printed, so they do not propagate.
			inAppGetDateRangeAsynctaskCallback.inAppResponse(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Performs a GET with a 30 second connect timeout, logs the raw body and converts each element
	 * of the JSON array into a map. A parse error keeps the maps added so far; network errors are
	 * printed, and the list is returned as it stands, usually empty.
	 */
	public ArrayList<Map<String, Object>> getObject(String url){
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			URL httpurl = new URL(url);
			HttpURLConnection urlConnection = (HttpURLConnection) httpurl.openConnection();
			urlConnection.setConnectTimeout(30000);
			try {
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
				String line;
				StringBuilder stringBuilder = new StringBuilder();
				String ls = System.getProperty("line.separator");
				while ((line = bufferedReader.readLine()) != null) {
					stringBuilder.append(line);
					stringBuilder.append(ls);
				}
				json = stringBuilder.toString();
				Log.d("inApp", "json = " + json.toString());
			} finally {
				urlConnection.disconnect();
			}
			try {
				jArray = new JSONArray(json);
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jsonArrayObject = jArray.getJSONObject(i);
					list.add(conventJson.jsonToMap(jsonArrayObject));
				}
			} catch (JSONException e) {
				Log.e("inApp", "Error parsing data " + e.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
