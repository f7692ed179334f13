/*
 * Loads a JSON array of list entries for a paper list and turns each element into a map for the
 * UI. getList takes a date and a list id from the URL, reads the newest stored date for the
 * matching edition from the locally saved paper-info map, and builds the path of a cached list
 * file. The cache is read only when that file exists and its date equals the URL date, which is
 * forced to match when offline; otherwise the URL is fetched. onPostExecute passes the result to
 * delegate on the UI thread.
 */
package com.dorvarix.android.text.epc.base;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dorvarix.android.text.epc.util.ConnectivityUtil;
import com.dorvarix.android.text.epc.util.ConventJson;
import com.dorvarix.android.text.epc.util.LocalFileUtil;
import com.dorvarix.android.text.epc.widget.AsyncResponse;
import com.dorvarix.android.text.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeListAsync extends AsyncTask<String, Void, ArrayList<Map<String, Object>>> {

    private Context mContext;
    /**
     * Date of the newest stored edition for the chosen list, compared with Url_date to decide
     * whether the cached file can be used.
     */
    private String file_date;
    private String Url_date;
    /**
     * Cache file chosen by getList; it stays null until a URL containing paper-list has been
     * handled, and while null the network branch is taken.
     */
    File file;
    LocalFileUtil localFile;

	public HomeListAsync(Context context){
        this.mContext = context;
        localFile = new LocalFileUtil(mContext);
	}

    /**
     * Must be assigned before the task completes, since onPostExecute calls it without a null
     * check.
     */
    public AsyncResponse delegate = null;
	
	public String json = "";
	private JSONArray jArray = null;
	private ConventJson conventJson = new ConventJson();

	@Override
	protected ArrayList<Map<String, Object>> doInBackground(String... params) {
		ArrayList<Map<String, Object>> list = getList(params[0], "article", "title");
		return list;
	}

	@Override
	protected void onPostExecute(ArrayList<Map<String, Object>> result) {
		delegate.listFinish(result);
	}

    /**
     * Returns the name of the folder that exactPathExist finds for the edition, or an empty string
     * when none is found, which leaves an empty segment in the cache path.
     */
    private String pathName(String device){
        File checkFolderRecursively = localFile.exactPathExist(device);
        if(checkFolderRecursively == null) {
            return "";
        }else{
            return checkFolderRecursively.getName();
        }

    }
	
	public ArrayList<Map<String, Object>> getList(String url, String _class, String name) {
		Log.d("test", "home list async url = " + url);
		Log.i("test", "home list async url = " + url);


        if (url.contains("paper-list")) {

            // The segment right after paper-list/ is the requested date and the last segment is
            // the list id: for .../paper-list/D/001015, Url_date is D and listId is 001015.
            Url_date = url.split("paper-list/")[1].split("/")[0];
            Log.i("test","Url_date = " + Url_date);
            String[] listString = url.split("/");
            String listId = listString[listString.length-1];
            Log.d("test","listId = " + listId);

            LocalFileUtil localFileUtil  = new LocalFileUtil(mContext);
            Map<String, Object> paperInfoMap = localFileUtil.GetMap("paper-info");

            String deviceType = "";
            // Ids 001015 and 001014 select the mt and pt editions and every other id selects hket;
            // each branch takes the date of that edition's last entry. These lookups run before
            // the try block, so a missing key or an empty edition list throws out of getList.
            if(listId.equalsIgnoreCase("001015")){
                List mt = (List) paperInfoMap.get("mt");
                Map newMt = (Map) mt.get(mt.size()-1);
                file_date = newMt.get("date").toString();
                deviceType = "mt";
            }else if (listId.equalsIgnoreCase("001014")){
                List pt = (List) paperInfoMap.get("pt");
                Map newPt = (Map) pt.get(pt.size()-1);
                file_date = newPt.get("date").toString();
                deviceType = "pt";
            }else{
                List paper = (List) paperInfoMap.get("paper");
                Map newPaper = (Map) paper.get(paper.size()-1);
                file_date = newPaper.get("date").toString();
                deviceType = "hket";
            }

            file = new File(
                    mContext.getFilesDir().getAbsolutePath() + "/iet_text/text/" + deviceType + "/" + pathName(deviceType) + "/list/",
                    listId + ".json.txt");
            // Overview ids are stored in the edition folder rather than its list subfolder; the
            // plain id overview takes its file name from StringUtils.getPaperListName, other
            // overview ids use the id itself.
            if (listId.contains("overview")){
                if (listId.equalsIgnoreCase("overview")){
                    file = new File(
                            mContext.getFilesDir().getAbsolutePath() + "/iet_text/text/" + deviceType + "/" + pathName(deviceType) + "/",
                            StringUtils.getPaperListName(listId) + ".json.txt");
                }else {
                    file = new File(
                            mContext.getFilesDir().getAbsolutePath() + "/iet_text/text/" + deviceType + "/" + pathName(deviceType) + "/",
                            listId + ".json.txt");
                }
            }

            Log.d("test", "file = " + file.getAbsolutePath());

            // Offline, the URL date is replaced by the cached date, so the cache check below
            // passes whenever the file exists.
            if (!ConnectivityUtil.isConnected(mContext)){
                Url_date = file_date;
            }
        }

		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			// getting JSON string from the cached file or from URL

			if (file != null && file.exists() && file_date.equalsIgnoreCase(Url_date)
					) {

                // Cache hit: the file is read line by line, each line followed by the platform
                // line separator, which JSON parsing ignores.
                Log.d("test","file exists");
				BufferedReader reader = new BufferedReader(new FileReader(file));
				String line;
				StringBuilder stringBuilder = new StringBuilder();
				String ls = System.getProperty("line.separator");
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line);
					stringBuilder.append(ls);
				}
				reader.close();
				json = stringBuilder.toString();
			}else{

                // Cache miss: a plain GET with a 30 second connect timeout; the connection is
                // released in the finally block even if reading fails.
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
                } finally {
                    urlConnection.disconnect();
                }
			}


			try {
				// Each array element becomes one map; a parse error stops the loop and keeps the
				// entries added so far.
				jArray = new JSONArray(json);

				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jsonArrayObject = jArray.getJSONObject(i);
					list.add(conventJson.jsonToMap(jsonArrayObject));

				}
			} catch (JSONException e) {
				Log.e("test", "Error parsing data " + e.toString());
			}
		} catch (Exception e) {
			// I/O or network failures are printed, and the list is still returned, empty or
			// partial.
			e.printStackTrace();
		}

		return list;
	}	

    
}
