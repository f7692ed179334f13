/*
 * Fetches one article's JSON and returns its image list for a zoom view. doInBackground looks for
 * the article file under the edition folder named by params[1], reads it when present and
 * otherwise downloads the article by id. The parsed object is converted to a map, and its
 * articleImages value becomes the result. Any failure leaves an empty list, which onPostExecute
 * passes to delegate on the UI thread.
 */
package com.dorvarix.android.text.epc.base;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dorvarix.android.text.epc.util.ConventJson;
import com.dorvarix.android.text.epc.util.LocalFileUtil;
import com.dorvarix.android.text.epc.widget.AsyncResponse;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageZoomListAsync extends AsyncTask<String, Void, List<Object>> {

    /**
     * Id of the article whose images are loaded; it names both the cached file and the online
     * request path.
     */
    private String articleId;
    private Context mContext;
    
    public ImageZoomListAsync(String articleId, Context context){
        this.articleId = articleId;
        this.mContext = context;
        localFile = new LocalFileUtil(context);
    }
    
	/**
	 * Must be set before the task finishes, since onPostExecute dereferences it directly.
	 */
	public AsyncResponse delegate = null;
	private ConventJson conventJson = new ConventJson();
	private Boolean localFileExist = false;
	LocalFileUtil localFile;

    /**
     * Name of the edition folder found by exactPathExist, or an empty string when there is none.
     */
    private String pathName(String device){
        File checkFolderRecursively = localFile.exactPathExist(device);
        if(checkFolderRecursively == null) {
            return "";
        }else{
            return checkFolderRecursively.getName();
        }
    }
	
	@Override
	protected List<Object> doInBackground(String... params) {

        // params[1] is the edition folder name used in the cache path, for example hket, mt or pt.
        String deviceType = params[1];

		JSONObject jObject = null;
		
		String json = "";
		List<Object> ImageZoomList = new ArrayList<Object>();
		try {
			LocalFileUtil localFileUtil  = new LocalFileUtil(mContext);
            // A failure while reading paper-info, or an empty edition list, throws into the outer
            // catch and ends the task with an empty list.
            Map<String, Object> paperInfoMap = localFileUtil.GetMap("paper-info");

            if(deviceType.equalsIgnoreCase("hket")){
                List paper = (List) paperInfoMap.get("paper");
                Map newPaper = (Map) paper.get(paper.size()-1);
                String file_date = newPaper.get("date").toString();


            }else if(deviceType.equalsIgnoreCase("mt")){
                List mt = (List) paperInfoMap.get("mt");
                Map newMt = (Map) mt.get(mt.size()-1);
                String file_date = newMt.get("date").toString();

            }else if(deviceType.equalsIgnoreCase("pt")){
                List pt = (List) paperInfoMap.get("pt");
                Map newPt = (Map) pt.get(pt.size()-1);
                String file_date = newPt.get("date").toString();
            }

            // Cached articles live at
            // filesDir/iet_text/text/<edition>/<folder>/article/<articleId>.json.txt.
            File file = new File(
                    mContext.getFilesDir().getAbsolutePath() + "/iet_text/text/" + deviceType + "/" + pathName(deviceType) + "/article/",
                    articleId + ".json.txt");

			Map<String, Object> ImageZoomListMap = new HashMap<String, Object>();

			// A cached file is used whenever it exists; unlike the list loader, no date is
			// compared here.
			if (file != null && file.exists()) {
				localFileExist = true;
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
			} else {

                // Without a cached file, the article is requested online by its id, and the
                // connection is disconnected in the finally block.
                String httpurl = "https://app.example/epcapp-app/text-api-epc/online-article/"+articleId
                        + "?userId="
                        + "&deviceId="
                        + "&mobileScreen="
                        + "&token=";

                URL url = new URL(httpurl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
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
				jObject = new JSONObject(json);
				Map articleMap = conventJson.jsonToMap(jObject);
				// articleImages is taken only when its string form is not "null"; otherwise the
				// empty list stays. A value that is not a List fails the cast and is caught by the
				// outer catch, which also gives an empty list.
				if (!"null".equals(articleMap.get("articleImages").toString())){
					ImageZoomList = (List<Object>) articleMap.get("articleImages");
				}
			} catch (JSONException e) {
				Log.e("test", "Error parsing data " + e.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		return ImageZoomList;
	}

	@Override
	protected void onPostExecute(List<Object> result) {
		delegate.getImageList(result);
	}

}
