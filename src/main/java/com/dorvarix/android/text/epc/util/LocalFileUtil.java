/*
 * Caches JSON from the app's web API as text files under the app's private files directory (in an
 * iet_text folder) and reads them back as lists, maps or raw JSON arrays. SaveTxt fetches a
 * payload chosen by name through ConventJson and writes it to name.txt. GetList and GetMap parse
 * those cached files later. The path helpers read the cached "paper-info" map to find the latest
 * edition date and build the dated download folders that sectionList and articleList read from.
 * Missing files or bad JSON give null rather than an exception in the readers, so paper-info must
 * be saved before any path helper is called.
 */
package com.dorvarix.android.text.epc.util;

import android.content.Context;
import android.util.Log;

import com.dorvarix.android.text.util.SystemUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalFileUtil {

    /**
     * Held for the object's lifetime and used for every files-directory lookup and for the version
     * and UUID queries.
     */
    private Context context;
    /**
     * Shared converter for the JSON parsing in GetList and GetMap and for the fetches in SaveTxt;
     * the fallbacks in getMenuList and getCustomTabList create their own.
     */
    private ConventJson jsonHelper = new ConventJson();
    /**
     * Fixed when the object is built, so one instance keeps the app version it saw at
     * construction.
     */
    private String menu2Url;



    public LocalFileUtil(Context context) {
        super();
        this.context = context;
        // The DEVICEVERSION placeholder is replaced by the installed app's version name, so the
        // menu request carries that version as its deviceVersion query value.
        menu2Url = "http://textapp.example/epcapp-app/text-api-epc/menu2?deviceVersion=DEVICEVERSION".replace("DEVICEVERSION", SystemUtils.getVersionName(context));


    }





    /**
     * Reads the cached file name.txt and parses it as a JSON array, for example "menu" reads
     * iet_text/menu.txt. A missing file makes FileReader throw FileNotFoundException, and a body
     * that is not an array makes JSONArray throw; both are caught and return null. Callers
     * therefore see null, never an exception, for absent or bad caches.
     */
    public List<Object> GetList(String name){
        List<Object> temp = new ArrayList<Object>();
        String path = context.getFilesDir().getAbsolutePath()+"/iet_text/";
        Log.d("test", "path = "+path +" filename  = "+name);
        File file = new File(path,name+".txt");
        Log.d("test", "file exist? "+file.exists());
        if (file != null ){

            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                StringBuilder sb = new StringBuilder();
                // Lines are rejoined with '\n' so the parser sees the original text apart from
                // line endings.
                String line = br.readLine();

                while (line != null) {
                    sb.append(line);
                    sb.append('\n');
                    line = br.readLine();
                }
                Log.d("test", sb.toString());
                String resultStr = sb.toString();
                JSONArray jsonArray = new JSONArray(resultStr);
                // Converts the JSONArray into plain Java lists and maps, which the menu and tab
                // getters then cast item by item to Map.
                return jsonHelper.toList(jsonArray);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }else{
            return null;
        }
    }

    /**
     * The same read as GetList, except the whole file must be one JSON object, which jsonToMap
     * turns into a map. The path helpers call it with "paper-info" and take its result without a
     * null check.
     */
    public Map<String, Object> GetMap(String name){
        Map<String,Object> temp = new HashMap<String,Object>();
        String path = context.getFilesDir().getAbsolutePath()+"/iet_text/";
        Log.d("test", "path = "+path);
        File file = new File(path,name+".txt");
        Log.d("test", "file exist? "+file.exists());
        if (file != null ){

            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                StringBuilder sb = new StringBuilder();
                String line = br.readLine();

                while (line != null) {
                    sb.append(line);
                    sb.append('\n');
                    line = br.readLine();
                }
                Log.d("test", sb.toString());
                String resultStr = sb.toString();
                JSONObject jsonObject = new JSONObject(resultStr);
                return jsonHelper.jsonToMap(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }else{
            return null;
        }

    }

    /**
     * Picks the endpoint by name, ignoring case: paper-info, menu (the versioned menu2Url), ad and
     * custom-tab. Any other name fetches the user-download-info payload. The file is named after
     * the name exactly as passed, so "Menu" writes Menu.txt, which GetList("menu") would not find.
     */
    public void SaveTxt(String name){
        String jsonStr = "";
        try {
            if (name.equalsIgnoreCase("paper-info")){
                jsonStr = jsonHelper.jsonToString("http://textapp.example/epcapp-app/text-api-epc/paper/paper-info");
            }else if (name.equalsIgnoreCase("menu")){
                jsonStr = jsonHelper.jsonToString(menu2Url);
            }else if (name.equalsIgnoreCase("ad")){
                jsonStr = jsonHelper.jsonToString("http://textapp.example/epcapp-app/text-api-epc/ads");
            }else if (name.equalsIgnoreCase("custom-tab")){
                jsonStr = jsonHelper.jsonToString("http://textapp.example/epcapp-app/text-api-epc/custom-tab");

            }else{
                String temp = "";
                // The query sends an empty userId and token, with only the device UUID from
                // SystemUtils filled in.
                String suffix ="?userId=&deviceId="+SystemUtils.getUUID(context)+"&token="+temp;
                Log.d("test","suffix = "+suffix);
                jsonStr = jsonHelper.jsonToString("http://textapp.example/epcapp-app/text-api-epc/user-download-info"+suffix);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("test","jsonStr = "+jsonStr);
        // Skips empty responses and any body containing "<html>" (an HTML page, not JSON), so a
        // bad response never overwrites the last good cache.
        if (jsonStr!=null&& !jsonStr.isEmpty() && !jsonStr.contains("<html>")) {
            File dir = new File(context.getFilesDir().getAbsolutePath()+"/iet_text/");
            if (!dir.exists() && !dir.isDirectory()) {
                // mkdir creates only the last folder level; this works because the app files
                // directory already exists.
                dir.mkdir();
            }

            File file = new File(dir.toString(),name+".txt");
            Log.d("test","save file = "+name);
            try {
                Writer output = null;
                // FileOutputStream truncates an existing file, so each save replaces the whole
                // cache. The text is written as UTF-8.
                output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8"));

                try {
                    output.write(jsonStr);
                } finally {
                    output.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads paper-overview.json.txt from the newest download folder that downloadPathExist finds
     * and returns the raw JSONArray. It returns null if no such folder exists or the file is
     * missing or not valid JSON.
     */
    public JSONArray sectionList(){
        if(downloadPathExist()==null){
            return null;
        }
        // The folder is looked up a second time here, which reads and parses paper-info again.
        String path = downloadPathExist().toString();
        Log.d("test", "path = "+path);
        File file = new File(path+"/"+"paper-overview.json"+".txt");
        Log.d("test", "file exist? "+file.exists());
        if (file != null ){

            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                StringBuilder sb = new StringBuilder();
                String line = br.readLine();

                while (line != null) {
                    sb.append(line);
                    sb.append('\n');
                    line = br.readLine();
                }
                Log.d("test", sb.toString());
                String resultStr = sb.toString();
                JSONArray jsonArray = new JSONArray(resultStr);
                return jsonArray;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }else{
            return null;
        }
    }


    /**
     * Reads one section's article list from the tag's dated folder. For example, tag "mt" and
     * section "news" read text/mt/<date>_mt_text/list/news.json.txt under iet_text. It returns
     * null when the folder or file is missing or the JSON is invalid.
     */
    public JSONArray articleList(String tag, String section){
        if(exactPathExist(tag)==null){
            return null;
        }
        String path = exactPathExist(tag).toString();
        Log.d("test", "path = "+path);
        File file = new File(path+"/list/"+section+".json"+".txt");
        Log.d("test", "file exist? "+file.exists());
        if (file != null ){

            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                StringBuilder sb = new StringBuilder();
                String line = br.readLine();

                while (line != null) {
                    sb.append(line);
                    sb.append('\n');
                    line = br.readLine();
                }
                Log.d("test", sb.toString());
                String resultStr = sb.toString();
                JSONArray jsonArray = new JSONArray(resultStr);
                return jsonArray;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }else{
            return null;
        }
    }

    /**
     * Builds the text folder for one tag from the date of the last entry in that tag's paper-info
     * list. It needs paper-info cached with a non-empty list for the key: a missing cache gives a
     * NullPointerException and an empty list an IndexOutOfBoundsException. Only the lookup key
     * changes for "hket"; the folder path still uses the tag as passed, for example
     * text/hket/<date>_hket_text.
     */
    public File exactPathExist(String tag){
        Map<String, Object> paperInfo = GetMap("paper-info");
        List<Object> pList;
        List<Object> temp = new ArrayList<Object>();
        String currentTag = tag;
        // the "hket" edition is listed under "paper"
        if ("hket".equals(currentTag)){
            currentTag = "paper";
            pList = (List<Object>) paperInfo.get(currentTag);
        }else{
            currentTag = tag;
            pList = (List<Object>) paperInfo.get(currentTag);
        }
        // The last entry in the list is taken as the current edition, so the list order in
        // paper-info decides which date is used.
        Map<String,Object> map = (Map<String,Object>) pList.get(pList.size()-1);
        String dateStr = map.get("date").toString();
        File dir = new File(context.getFilesDir() + "/iet_text/text/" + tag + "/"+dateStr+"_"+tag+"_text");
        // Null is returned only when nothing exists at the path; a plain file at that path would
        // still be returned.
        if (!dir.exists() && !dir.isDirectory()){
            return null;
        }
        return dir;
    }

    /**
     * The same lookup as exactPathExist, but it builds the tag's image folder,
     * image/<tag>/<date>_<tag>_images, with the same preconditions and null result.
     */
    public File imagePathExist(String tag){

        Map<String, Object> paperInfo = GetMap("paper-info");
        List<Object> pList;
        List<Object> temp = new ArrayList<Object>();
        String currentTag = tag;
        if ("hket".equals(currentTag)){
            currentTag = "paper";
            pList = (List<Object>) paperInfo.get(currentTag);
        }else{
            currentTag = tag;
            pList = (List<Object>) paperInfo.get(currentTag);
        }
        Map<String,Object> map = (Map<String,Object>) pList.get(pList.size()-1);
        String dateStr = map.get("date").toString();
        File dir = new File(context.getFilesDir()+"/iet_text/image/" + tag + "/"+dateStr+"_"+tag+"_images");
        if (!dir.exists() && !dir.isDirectory()){
            return null;
        }
        return dir;
    }

    /**
     * The date always comes from the "paper" list, whatever edition is found. The first existing
     * folder among hket, mt and pt for that date is returned, or null if none exists.
     */
    public File downloadPathExist(){
        Map<String, Object> paperInfo = GetMap("paper-info");
        String currentTag = "paper";
        List<Object> pList = (List<Object>) paperInfo.get(currentTag);
        Map<String,Object> map = (Map<String,Object>) pList.get(pList.size()-1);
        String dateStr =   map.get("date").toString();

        // try the hket, then mt, then pt download folder for the latest date
        File dir = new File(context.getFilesDir()+"/iet_text/text/hket/"+dateStr+"_hket"+"_text");
        if (!dir.exists() && !dir.isDirectory()){
            dir = new File(context.getFilesDir()+"/iet_text/text/mt/"+dateStr+"_mt"+"_text");
            if (!dir.exists() && !dir.isDirectory()){
                dir = new File(context.getFilesDir()+"/iet_text/text/pt/"+dateStr+"_pt"+"_text");
                if (!dir.exists() && !dir.isDirectory()) {
                    return null;
                }
            }
        }
        return dir;
    }




    /**
     * Returns the cached menu items as maps, or an empty list. When the menu file is missing or
     * unreadable, GetList gives null and the list stays empty without going to the network. The
     * live fetch from menu2Url below runs only if an exception escapes, for example a cached item
     * that is not a Map and fails the cast.
     */
    public ArrayList<Map<String,Object>> getMenuList(){
        ArrayList<Map<String,Object>> menuList = new ArrayList<Map<String,Object>>();
        try {
            List<Object> temp = GetList("menu");
            if (temp!=null) {
                for (Object item : temp) {
                    // A failed cast here may leave earlier items already added, and the fallback
                    // then appends the fetched items after them.
                    menuList.add((Map) item);
                }
            }
        } catch (Exception e) {
            ConventJson jsonHelper = new ConventJson();
            try {
                List<Object> temp = jsonHelper.jsonToList(menu2Url);
                if (temp!=null) {
                    for(Object item : temp) {
                        menuList.add((Map)item);
                    }
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
        return menuList;
    }
    /**
     * The same cache-then-fallback steps as getMenuList, for the custom-tab cache and its
     * endpoint. A missing cache returns an empty list, not a live fetch.
     */
    public ArrayList<Map<String,Object>> getCustomTabList(){
        ArrayList<Map<String,Object>> customTabList = new ArrayList<Map<String,Object>>();
        try {
            List<Object> temp = GetList("custom-tab");
            if (temp!=null) {
                for (Object item : temp) {
                    customTabList.add((Map) item);
                }
            }
        } catch (Exception e) {
            ConventJson jsonHelper = new ConventJson();
            try {
                List<Object> temp = jsonHelper.jsonToList("http://textapp.example/epcapp-app/text-api-epc/custom-tab");
                if (temp!=null) {
                    for(Object item : temp) {
                        customTabList.add((Map)item);
                    }
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
        return customTabList;
    }



}
