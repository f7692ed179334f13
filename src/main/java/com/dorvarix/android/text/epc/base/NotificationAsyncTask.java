/*
 * Fetches text from the URL passed as the first execute argument and delivers it to a
 * NotificationAsyncCallback on the UI thread. getObject both stores the body in the public json
 * field and returns it. A failed request therefore returns whatever json already held, which is an
 * empty string at first.
 */
package com.dorvarix.android.text.epc.base;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationAsyncTask extends android.os.AsyncTask<String, Void, String> {

	/**
	 * Keeps the last body that was read successfully and stays readable by callers after the task
	 * finishes.
	 */
	public String json = "";
	
	private NotificationAsyncCallback notificationAsyncCallback;
	
	public interface NotificationAsyncCallback {
		void notificationResponse(final String output);
	}
	

	public NotificationAsyncTask(NotificationAsyncCallback output) {
		super();
		try {
			this.notificationAsyncCallback = output;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
       
	}

	@Override
	protected String doInBackground(String... arg0) {
		// Only the first argument is used, and executing with no arguments throws inside the
		// background thread.
		String url = arg0[0];
		return getObject(url); 
		
	}

	@Override
	protected void onPostExecute(String json)
	{
		super.onPostExecute(json);
		try {
			// Exceptions thrown by the callback are caught and printed so they don't reach the UI
			// thread.
			this.notificationAsyncCallback.notificationResponse(json);
		} catch (Exception e) {
			e.printStackTrace();
		}

		
		
	}
	

	public String getObject(String fullURL) {
		try {
			 URL url = new URL(fullURL);		 
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				// Only connecting is limited, to 30 seconds; reading the body has no timeout set
				// here.
				urlConnection.setConnectTimeout(30000);
				try {
					BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					StringBuilder sb = new StringBuilder();

					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line).append('\n');
					}
					json = sb.toString();
					Log.d("test", "json = " + json.toString());
				} finally {

					// disconnect runs whether reading succeeded or threw, and an exception then
					// falls through to the outer catch.
					urlConnection.disconnect();
				}
		} catch (Exception e) {
			e.printStackTrace();
		}		 
		return json;
	}


	
}
