/*
 * Sends blocking HTTP requests with the Apache HttpClient: GET with an optional query map,
 * URL-encoded form POST, POST returning raw bytes, and multipart POST with an optional file part.
 * Each call builds a new client, most with 20-second connect and read timeouts and an "Android"
 * user agent. A text body is returned only for status 200; any other status gives null. Text
 * bodies pass through fixXmlFormatIssue, which cuts anything before an XML declaration. Most
 * methods turn IOException into AppException.network, but post swallows every exception and
 * returns null.
 */
package com.dorvarix.android.text.util;

import android.text.TextUtils;
import android.util.Log;

import com.dorvarix.android.text.AppException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpUtils {
    
    private static final String TAG = "HttpUtils";
    private static final String userAgent = "Android";
    /**
     * Both timeouts are in milliseconds: 20 * 1000 is 20 seconds for the connection and 20 seconds
     * of socket inactivity.
     */
    private static final int connectionTimeout = 20 * 1000;
    private static final int socketConnectionTimeout = 20 * 1000;
    
    public static String get(String url) throws AppException {
        return get(url, null);
    }
    
    /**
     * Logs the parameter map at debug level and the final URL at info level.
     */
    public static String get(String url, Map<String, String> extraParam) throws AppException {
        Log.d(TAG, String.valueOf(extraParam));
        try {
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
            HttpConnectionParams.setSoTimeout(params, socketConnectionTimeout);
            DefaultHttpClient httpclient = new DefaultHttpClient(params);
            
            httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
            // A null or empty map leaves the URL untouched.
            if (extraParam != null && !extraParam.isEmpty()) {
                List<NameValuePair> param = new ArrayList<NameValuePair>();
                for (Entry<String, String> e : extraParam.entrySet()) {
                    param.add(new BasicNameValuePair(e.getKey(), e.getValue()));
                }
                // Keys and values are URL-encoded as UTF-8 and joined with &. For example, {q=a b}
                // gives "q=a+b", and the URL becomes url + "?q=a+b".
                String paramString = URLEncodedUtils.format(param, "UTF-8");
                if (!TextUtils.isEmpty(paramString)) {
                    url += "?" + paramString;
                }
            }
            Log.i(TAG, url);
            HttpGet getreq = new HttpGet(url);
            HttpResponse hp = httpclient.execute(getreq);

            // Get statuscode 200:OK 404:Page not Found
            int statecode = hp.getStatusLine().getStatusCode();
            // Non-200 responses are not read and fall through to the null return, so callers
            // cannot tell a 404 from a 500.
            if (statecode == HttpStatus.SC_OK) {
                return fixXmlFormatIssue(EntityUtils.toString(hp.getEntity(), HTTP.UTF_8));
            }
        } catch (IOException e) {
            // Timeouts and connection failures surface to the caller as AppException, not as a
            // null result.
            throw AppException.network(e);
        }
        
        return null;
    }
    
    public static boolean isResponseOK(String url) throws AppException {
        // Uses a default client with no explicit timeouts and no custom user agent, unlike the
        // other methods.
        DefaultHttpClient httpclient = new DefaultHttpClient();
        try {
            HttpGet getreq = new HttpGet(url);
            HttpResponse hp = httpclient.execute(getreq);
            
            int statecode = hp.getStatusLine().getStatusCode();
            return statecode == HttpStatus.SC_OK;
        } catch (IOException e) {
            throw AppException.network(e);
        }
    }
    
    /**
     * Unlike get and postFile, any failure, including IOException and encoding errors, is printed
     * and then returns null. No AppException is thrown, despite the declared throws clause.
     */
    public static String post(String url, Map<String, String> extraParam) throws AppException {
        Log.d(TAG, String.valueOf(extraParam));
        try {
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
            HttpConnectionParams.setSoTimeout(params, socketConnectionTimeout);
            DefaultHttpClient httpclient = new DefaultHttpClient(params);
            
            httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
            
            HttpPost req = new HttpPost(url);
            Log.i(TAG, url);
            
            // With a null or empty map, the POST is sent with no body.
            if (extraParam != null && !extraParam.isEmpty()) {
                List<NameValuePair> param = new ArrayList<NameValuePair>();
                for (Entry<String, String> e : extraParam.entrySet()) {
                    param.add(new BasicNameValuePair(e.getKey(), e.getValue()));
                }
                req.setEntity(new UrlEncodedFormEntity(param, HTTP.UTF_8));
            }
            HttpResponse hp = httpclient.execute(req);
            
            Log.d(TAG, hp.getStatusLine().toString());
            // Get statuscode 200:OK 404:Page not Found
            int statecode = hp.getStatusLine().getStatusCode();
            if (statecode == HttpStatus.SC_OK) {
                String result = EntityUtils.toString(hp.getEntity(), HTTP.UTF_8);
                // The whole response body is written to the debug log.
                Log.d(TAG, result);
                return fixXmlFormatIssue(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Sends the same form POST as post but returns the raw response bytes, with no charset
     * decoding or XML trimming, so it suits binary downloads.
     */
    public static byte[] postFile(String url, Map<String, String> extraParam) throws AppException {
        try {
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
            HttpConnectionParams.setSoTimeout(params, socketConnectionTimeout);
            DefaultHttpClient httpclient = new DefaultHttpClient(params);
            
            httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
            
            HttpPost req = new HttpPost(url);
            
            if (extraParam != null && !extraParam.isEmpty()) {
                List<NameValuePair> param = new ArrayList<NameValuePair>();
                for (Entry<String, String> e : extraParam.entrySet()) {
                    param.add(new BasicNameValuePair(e.getKey(), e.getValue()));
                }
                req.setEntity(new UrlEncodedFormEntity(param, HTTP.UTF_8));
            }
            HttpResponse hp = httpclient.execute(req);
            
            // Get statuscode 200:OK 404:Page not Found
            int statecode = hp.getStatusLine().getStatusCode();
            if (statecode == HttpStatus.SC_OK) {
                return EntityUtils.toByteArray(hp.getEntity());
            }
        } catch (IOException e) {
            throw AppException.network(e);
        }
        
        return null;
    }
    
    /**
     * Builds a multipart form. The entry whose key equals "attached_file", ignoring case, is
     * treated as a local file path and sent as a file part. Every other entry is sent as a UTF-8
     * text part. Entries with null values are skipped. This client has no timeouts set.
     */
    public static String postMultipartEntity(String url, Map<String, String> extraParam) throws AppException {
        try {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            
            HttpPost req = new HttpPost(url);
            
            // BROWSER_COMPATIBLE mode writes only the content-disposition headers for each part,
            // as browsers do.
            MultipartEntity mpe = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            
            if (extraParam != null && !extraParam.isEmpty()) {
                for (Entry<String, String> e : extraParam.entrySet()) {
                    if(e.getKey().equalsIgnoreCase("attached_file")) {
                        if(e.getValue() != null) {
                            // FileBody reads the file when the request is written, so a missing
                            // path fails during execute with an IOException, which becomes
                            // AppException.network.
                            mpe.addPart(e.getKey(), new FileBody(new File(e.getValue())));
                        }
                    } else {
                        if(e.getValue() != null) {
                            mpe.addPart(e.getKey(), new StringBody(e.getValue(), "text/plain", Charset.forName("UTF-8")));
                        }
                    }
                }
                // The entity is attached only when the map is non-empty; otherwise the POST has no
                // body.
                req.setEntity(mpe);
            }
            HttpResponse hp = httpclient.execute(req);
            
            // Get statuscode 200:OK 404:Page not Found
            int statecode = hp.getStatusLine().getStatusCode();
            if (statecode == HttpStatus.SC_OK) {
                return fixXmlFormatIssue(EntityUtils.toString(hp.getEntity(), HTTP.UTF_8));
            }
        } catch (IOException e) {
            throw AppException.network(e);
        }
        
        return null;
    }
    
    private static String fixXmlFormatIssue(String responseString) {
        // Null or empty input is returned unchanged, which also covers an empty 200 body.
        if(responseString == null || responseString.equals("")) return responseString;
        
        int xmlStartIndex = responseString.indexOf("<?xml");
        // Drops any bytes before the first "<?xml" so XML parsers see the declaration first. For
        // example, "\n  <?xml ...>" starts at index 3, and the leading whitespace is removed.
        // Without a declaration, indexOf gives -1 and the whole string is kept.
        return responseString.substring(xmlStartIndex < 0 ? 0 : xmlStartIndex);

    }
}
