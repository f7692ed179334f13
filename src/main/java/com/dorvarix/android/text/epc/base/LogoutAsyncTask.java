/*
 * Sends a logout request as an HTTP GET and hands the raw response body back to the caller on the
 * UI thread. The constructor builds the whole URL from the device id, user id and token, so any
 * arguments passed to execute are ignored. doInBackground opens the connection and reads the body
 * through convertStreamToString, then onPostExecute passes the text to the callback. Any failure
 * leaves the result as an empty string rather than null.
 */
package com.dorvarix.android.text.epc.base;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class LogoutAsyncTask extends android.os.AsyncTask<String, Void, String>{
	private String link;
	private Context mContext;
	private String deviceUuid;
	private String Uuid;
	private String token;
	public interface LogoutAsyncCallback{
		void logoutResponse(String output);
	}
	private LogoutAsyncCallback logoutAsyncCallback;
	public LogoutAsyncTask(Context ctx, LogoutAsyncCallback output, String deviceUuid, String Uuid, String token){
		this.mContext = ctx;
		this.logoutAsyncCallback = output;
		this.deviceUuid = deviceUuid;
		this.Uuid = Uuid;
		this.token = token;
		// The three values are appended without URL encoding, so they are sent exactly as given,
		// and a null value becomes the text "null".
		link = "https://textapp.newsapp.example/epcapp-app/text-api-epc/logout?deviceUuid=" + deviceUuid + "&userId=" + Uuid + "&token=" + token;

		// The token is left out of the log
		Log.i("test", "logout url " + link.substring(0, link.indexOf("&token=")));
	}
	
	
	@Override
	protected String doInBackground(String... params) {
		// Starts empty so that a failed request still gives the callback a non-null string.
		String result = "";
		try {
			URL url = new URL(link);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			InputStream in = new BufferedInputStream(conn.getInputStream());
			result = convertStreamToString(in);
		} catch (Exception e) {
			e.fillInStackTrace();
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {

		super.onPostExecute(result);
		// Runs on the UI thread, and the callback given to the constructor must not be null.
		logoutAsyncCallback.logoutResponse(result);
	}	
	
	/**
	 * Reads line by line and appends '\n' after every line, including the last, so a body of "ok"
	 * comes back as "ok\n". The stream is closed in finally even when reading fails, and whatever
	 * was read up to that point is returned.
	 */
	private String convertStreamToString(InputStream is) {
		InputStreamReader isr = new InputStreamReader(is);

		// Using a (Buffered)Reader:
		BufferedReader reader = new BufferedReader(isr);
		String line = null;
		StringBuilder sb = new StringBuilder();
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
}
