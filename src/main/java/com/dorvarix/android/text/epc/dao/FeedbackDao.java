/*
 * Builds a form body from feedback fields and sends it as a UTF-8 POST over HTTPS to a fixed
 * feedback endpoint. postFeedback gathers the non-empty fields into a map, getPostDataString
 * encodes them as key=value pairs joined by '&', and the response body is read only to be logged.
 * The singleton holds the first caller's context, which the shown methods do not read.
 */
package com.dorvarix.android.text.epc.dao;

import android.content.Context;
import android.util.Log;

import com.dorvarix.android.text.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class FeedbackDao {

	/**
	 * Created lazily by getInstance; the synchronized method keeps two threads from building two
	 * instances.
	 */
	private static FeedbackDao feedbackDao;
	private Context context;

	private FeedbackDao(Context context) {
		this.context = context;
	}

	/**
	 * 
	 * @param context
	 * @return FeedbackDao
	 */
	public synchronized static FeedbackDao getInstance(Context context) {
		if (feedbackDao == null) {
			feedbackDao = new FeedbackDao(context);
		}
		return feedbackDao;
	}

	/**
	 * Sends feedback as a form POST. Null or empty fields are left out of the body. Every error is
	 * caught and printed, and the response is only logged. The network I/O blocks the calling
	 * thread.
	 *
	 * @return true when the server answered the post with a success status
	 */
	public boolean postFeedback(String email, String device, String os,
			String storage, String restStorage, String contact, String phone,
			String category, String content, String version) {

		HashMap<String, String> params = new HashMap<String, String>();
		if (!StringUtils.isEmpty(email)) {
			params.put("email", email);
		}
		if (!StringUtils.isEmpty(device)) {
			params.put("device", device);
		}
		if (!StringUtils.isEmpty(os)) {
			params.put("os", os);
		}
		if (!StringUtils.isEmpty(storage)) {
			params.put("storage", storage);
		}
		if (!StringUtils.isEmpty(restStorage)) {
			params.put("restStorage", restStorage);
		}
		if (!StringUtils.isEmpty(contact)) {
			params.put("contact", contact);
		}
		if (!StringUtils.isEmpty(phone)) {
			params.put("phone", phone);
		}
		if (!StringUtils.isEmpty(category)) {
			params.put("category", category);
		}
		if (!StringUtils.isEmpty(content)) {
			params.put("content", content);
		}
		if (!StringUtils.isEmpty(version)) {
			params.put("version", version);
		}
		try {
			URL url = new URL("https://textapp.example/epcapp-app/text-api-epc/feedback/APP");
			HttpsURLConnection urlConnection = (HttpsURLConnection) url
					.openConnection();
			// Reading may wait up to 10 s and connecting gives up after 3 s; either timeout ends
			// in the outer catch and a false result.
			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(3000);
			urlConnection.setRequestMethod("POST");

			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			// With doOutput set, opening this stream sends the request with the encoded body; the
			// writer is closed before the response is read so the whole body has been written.
			OutputStream outputStream = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					outputStream, "UTF-8"));
			writer.write(getPostDataString(params));

			writer.flush();
			writer.close();
			outputStream.close();

			urlConnection.connect();
			try {
				// getInputStream throws an IOException for an error status such as 404 or 500,
				// which skips the return of true and lands in the outer catch.
				InputStream in = new BufferedInputStream(urlConnection
						.getInputStream());
				// 读取响应
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
					// readLine strips line endings, so each line gets a newline back to keep the
					// logged response readable.
					sb.append('\n');
				}
				String response = sb.toString();

				Log.d("feedback", "response = " + response);
				return true;
			} finally {
				// Runs on both the successful return and an exception while reading, so the
				// connection is always released once reading starts.
				urlConnection.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * encode map to String
	 */
	private String getPostDataString(HashMap<String, String> params)
			throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		// HashMap iteration order decides the order of the pairs, so it can differ from the order
		// in which fields were added.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			result.append("=");
			// URLEncoder turns a space into '+' and other non-ASCII characters into %XX bytes of
			// UTF-8. For email "a b" and os "x", the body is email=a+b&os=x or os=x&email=a+b.
			// Null values never reach this point because the caller leaves empty fields out.
			result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}

		return result.toString();
	}
}
