/*
 * Requests a value for the device id given as the first execute argument and saves the response
 * text through PreferencesUtils.setVSID on the UI thread. Response lines are joined with no
 * separator. Any failure while connecting or reading gives null, and that null is passed to
 * setVSID as well.
 */
package com.dorvarix.android.text.epc.base;

import android.content.Context;
import android.util.Log;

import com.dorvarix.android.text.epc.util.PreferencesUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class VSIDAsyncTask extends android.os.AsyncTask<String, Void, String> {
	PreferencesUtils preferencesUtils;
	
	public VSIDAsyncTask(Context ctx) {
		this.preferencesUtils = PreferencesUtils.getInstance(ctx);
	}
		
	protected String doInBackground(String... args) {

		StringBuffer sb = new StringBuffer();
		String result = null;
		InputStream in = null;
		try {
			// args[0] is inserted without URL encoding, and the request goes over plain http.
			String url_string = "http://vis01.newsapp.example:8180/mobileVID/VIDControl?deviceid=" + args[0] + "&bu=iet";
			URL url = new URL(url_string);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
		    // Reads time out after 10 seconds and connecting after 3, so an unreachable server
		    // fails after about 3 seconds.
		    con.setReadTimeout(10000);
		    con.setConnectTimeout(3000);

			try {
		        in = new BufferedInputStream(con.getInputStream());
	            
	            BufferedReader reader = new BufferedReader(new InputStreamReader(in)); 
	            String data = null;
	            while((data = reader.readLine()) != null){
	                // No newline is added, so a body with the lines "ab" and "cd" becomes "abcd".
	                sb.append(data);
	            }
	        	result = sb.toString();
		    } catch (Exception e) {
	            Log.i("test", "Error reading InputStream");
	            // Discards any partly read text, so callers never see a truncated value.
	            result = null;
	        } finally {
	            // in is still null if getInputStream threw, so the stream is closed only when it
	            // was actually opened.
	            if (in != null) {
	                try {
	                    in.close();
	                } catch (IOException e) {
	                    Log.i("test", "Error closing InputStream");
	                }
	            }        
		    }
		} catch (Exception e) {
			// Errors from building the URL or opening the connection land here, and result stays
			// null.
			e.printStackTrace();
		}
		
		return result;
	}
	
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Also called with null after a failure.
		preferencesUtils.setVSID(result);
	}
	
}
