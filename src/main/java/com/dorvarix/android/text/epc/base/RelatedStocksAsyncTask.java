/*
 * Downloads JSON from a URL, turns it into a Map with ConventJson.jsonToMap, and passes that map
 * together with a type tag to the AsyncResponse delegate. execute needs two arguments: the URL and
 * the type. The type is stored in a field in the background and read back in onPostExecute. A
 * network or parse failure gives an empty map, never null.
 */
package com.dorvarix.android.text.epc.base;

import android.util.Log;

import com.dorvarix.android.text.epc.util.ConventJson;
import com.dorvarix.android.text.epc.widget.AsyncResponse;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RelatedStocksAsyncTask  extends android.os.AsyncTask<String, Void, Map<String, Object>>{

	/**
	 * Must be assigned before execute, because onPostExecute calls it without a null check.
	 */
	public AsyncResponse delegate = null; 
	public String json = "";
	private JSONObject jObject = null;
	private ConventJson conventJson = new ConventJson();
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask runs these in order, so the
	 * value is set by the time it is read.
	 */
	private String type;
	
	@Override
	protected Map<String, Object> doInBackground(String... arg0) {
		String url = arg0[0];
		type = arg0[1];
		// "article" and "title" fill the JSONArray and JSONObject parameters, which getObject
		// never reads.
		return getObject(url,"article","title"); 
		
	}

	@Override
	protected void onPostExecute(final Map<String, Object> json)
	{
		delegate.objectFinish(json, type);
		
	}
	

	public Map<String, Object> getObject(String fullURL, String JSONArray, String JSONObject) {
		// This local map hides the String field of the same name, so the raw body is always
		// reached as this.json.
		Map<String, Object> json = new HashMap<String, Object>();
		try {
			 URL url = new URL(fullURL);		 
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setConnectTimeout(30000);
				try {
					BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					StringBuilder sb = new StringBuilder();

					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line).append('\n');
					}
					this.json = sb.toString();
					Log.d("test", "json = " + this.json.toString());
				} finally {

					urlConnection.disconnect();
				}
				try {
					// The body must be a top-level JSON object. An array or malformed text throws
					// JSONException, which is logged, and the empty map created above is returned.
					jObject = new JSONObject(this.json);	
					json = ConventJson.jsonToMap(jObject);	
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e("test", "Error parsing data " + e.toString());
				}
		} catch (Exception e) {
			e.printStackTrace();
		}		 
		return json;
	}

	
}
