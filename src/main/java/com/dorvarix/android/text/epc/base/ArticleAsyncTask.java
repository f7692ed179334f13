/*
 * Loads one article's JSON, from a cached text file in app storage or else from a web endpoint,
 * and turns it into a map. It fills a bundled HTML template with the headline, bylines, slideshow,
 * inline images, videos and body, writes the page to app storage, and hands a map of article
 * fields to a callback. The template text is kept in the defaultHtml field, and every step edits
 * it in place by replacing marker comments and placeholder words. So getArticle must call
 * readDefaultHtml first, then initDateAndHeadline, then initSlideshow (or the paid-article
 * slideshow removal), and finally splitHtml, which inserts the body and saves the file. Whether
 * the JSON came from disk decides both the stylesheet links and whether images are looked up
 * locally.
 */
package com.dorvarix.android.text.epc.base;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;

import com.dorvarix.android.text.epc.util.ConventJson;
import com.dorvarix.android.text.epc.util.LocalFileUtil;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.android.text.epc.widget.AsyncResponse;
import com.dorvarix.android.text.util.StringUtils;
import com.dorvarix.android.text.util.SystemUtils;
import com.dorvarix.ps.text.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An AsyncTask whose background step builds the result map and whose main-thread step forwards it
 * to delegate. The fields carry state between the helper methods of a single run, and an AsyncTask
 * instance can be executed only once, so one instance serves one article.
 */
public class ArticleAsyncTask extends AsyncTask<String, Void, Map<String, Object>> {
    /**
     * Receives the result in onPostExecute; it has to be assigned before execute, since a null
     * delegate makes onPostExecute throw a NullPointerException.
     */
    public AsyncResponse delegate = null;

    /**
     * Raw JSON text of the article, read from the cache file or the network; it stays empty if
     * neither read completes.
     */
    public String json = "";
    /**
     * Helper built on the same context, used to find the dated article folder and the image folder
     * for a type.
     */
    LocalFileUtil localFile;
    private Context mContext;
    /**
     * The page under construction: loaded from the default.html asset, then edited by each step
     * through string replacement until splitHtml writes it out.
     */
    private String defaultHtml = "";
    private JSONObject jObject = null;
    /**
     * Publish date formatted as day/month/year by initDateAndHeadline and substituted for the DATE
     * placeholder.
     */
    private String dateString = "";
    private ConventJson conventJson = new ConventJson();
    /**
     * Set to true when the article JSON was read from a cached file; it picks local instead of
     * server stylesheets and makes initSlideshow check for a local image folder.
     */
    private Boolean localFileExist = false;
    /**
     * Base URL for the network fetch; getArticle appends the article id and the query string to
     * it.
     */
    private String prefix = "https://app.newsreader.example/epcapp-app/text-api-epc/online-article/";
    /**
     * contentImport value from the article JSON; the values 007 and 001 make image links use the
     * stored image name instead of the _600 variant.
     */
    private String contentImport;
    /**
     * Obtained at the start of getArticle; initSlideshow and initInlineImage read the simple-mode
     * setting through it, so they depend on getArticle having set it first.
     */
    private PreferencesUtils preferencesUtils;
    /**
     * Becomes true when the article came from cache but its type has no local image folder; the
     * slideshow is then dropped and no inline image list is built.
     */
    private Boolean noImage = false;

    /**
     * Keeps the context for file paths, assets, preferences and the cast to Activity in splitHtml,
     * so for articles with inline videos the context passed in has to be an Activity.
     */
    public ArticleAsyncTask(Context mContext) {
        this.mContext = mContext;
        localFile = new LocalFileUtil(mContext);
    }

    @Override
    protected Map<String, Object> doInBackground(String... articleIds) {
        // Expects five strings in order: article id, type, PM flag, publish time and app-link
        // flag; fewer than five throws ArrayIndexOutOfBoundsException before any work starts.
        String articleId = articleIds[0];
        String type = articleIds[1];
        // Boolean.valueOf gives true only for the text true in any letter case, so every other
        // value, null included, counts as false.
        Boolean isPM = Boolean.valueOf(articleIds[2]);
        String publishTime = articleIds[3];
        Boolean isAppLink = Boolean.valueOf(articleIds[4]);
        Log.d("test", "async articleId = " + articleId);
        return getArticle(articleId, type, isPM, publishTime, isAppLink);
    }

    @Override
    protected void onPostExecute(Map<String, Object> result) {
        // Runs on the main thread after doInBackground returns, so the delegate receives the map
        // there and may touch views directly.
        delegate.processFinish(result);
    }

    /**
     * Returns only the name of the folder LocalFileUtil reports for this type, or an empty string
     * when it finds none; callers splice it into a path, where an empty result leaves an empty
     * path segment.
     */
    private String pathName(String type) {
        File exactPathExist = localFile.exactPathExist(type);
        if (exactPathExist == null) {
            return "";
        }
        return exactPathExist.getName();
    }

    private String ImagePathName(String type) {
        File imageFolderPath = localFile.imagePathExist(type);
        if (imageFolderPath == null) {
            return "";
        }
        return imageFolderPath.getName();
    }

    /**
     * Does the whole job synchronously and is what doInBackground calls. The returned map always
     * holds html, the name of the page splitHtml writes, plus whichever article fields are present
     * and not the text null. One try block surrounds everything, so a failure at any step leaves
     * the map with only the keys added before it, often just html.
     */
    public Map<String, Object> getArticle(String aId, String type, Boolean isPM, String publishTime, Boolean
            isAppLink) {
        // Must be set before initSlideshow and initInlineImage run, since both read the
        // simple-mode preference through this field.
        preferencesUtils = PreferencesUtils.getInstance(mContext);
        Map<String, Object> htmlNameMap = new HashMap<>();
        String htmlName = aId + ".html";
        String result = "";

        htmlNameMap.put("html", htmlName);
        try {
            // Reads the date of the last entry in the paper-info list for the type; an empty list
            // or a missing key throws, which the outer catch turns into a result holding only the
            // html key.
            Map<String, Object> localPaperInfo = new LocalFileUtil(mContext).GetMap("paper-info");
            if (type.equalsIgnoreCase("hket")) {
                List<Map<String, Object>> hketPaperInfo = (List<Map<String, Object>>) localPaperInfo.get("paper");
                result = hketPaperInfo.get(hketPaperInfo.size() - 1).get("date").toString();
            } else if (type.equalsIgnoreCase("mt")) {
                List<Map<String, Object>> mtPaperInfo = (List<Map<String, Object>>) localPaperInfo.get("mt");
                result = mtPaperInfo.get(mtPaperInfo.size() - 1).get("date").toString();
            } else if (type.equalsIgnoreCase("pt")) {
                List<Map<String, Object>> mtPaperInfo = (List<Map<String, Object>>) localPaperInfo.get("pt");
                result = mtPaperInfo.get(mtPaperInfo.size() - 1).get("date").toString();
            }
            // Cached article path: files dir, iet_text/text, the type, its dated folder, then
            // article/ and the id with .json.txt; whether this file exists decides between disk
            // and network below.
            File file = new File(mContext.getFilesDir().getAbsolutePath() + "/iet_text" + "/text" + "/" + type + "/" + pathName(type) + "/article/", aId + ".json.txt");
            Log.d("test", "Get Article file = " + file.toString());

            TelephonyManager tManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            String userId = "";
            String deviceId = "";
            String mobileScreen = "";
            String token = "";
            String appVersion = SystemUtils.getVersionName(mContext);
            String source;
            // PM takes priority over the app-link flag. The value is URL-encoded because App Link
            // and Native App contain a space, which the encoder turns into a plus sign.
            if (isPM.booleanValue()) {
                source = URLEncoder.encode("PM", "utf-8");
            } else {
                if (isAppLink) {
                    source = URLEncoder.encode("App Link", "utf-8");
                } else {
                    source = URLEncoder.encode("Native App", "utf-8");
                }
            }
            String pushId = "";
            // The caller passes the text null when there is no publish time. Otherwise the time is
            // reparsed and printed without separators as 17 digits, year through milliseconds; a
            // parse failure is printed and leaves pushId empty.
            if (publishTime != null && !publishTime.equalsIgnoreCase("null")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                String inputText = publishTime;
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                try {
                    Date date3 = sdf.parse(inputText);
                    pushId = formatter.format(date3);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }

            // Example: with appVersion 3.1 and source PM the query ends with
            // &appVersion=V3.1&source=PM&pushId= followed by the pushId digits, or by nothing when
            // there is no publish time.
            String suffix = "?userId=" + userId + "&deviceId=" + deviceId + "&mobileScreen=" + mobileScreen + "&token=" + token + "&appVersion=V" + appVersion + "&source=" + source + "&pushId=" + pushId;
            Log.d("test", "suffix = " + suffix);

            Map articleMap = new HashMap();
            // A cached file wins over the network, and reading it sets localFileExist, which
            // readDefaultHtml and initSlideshow read later, so this branch has to run before them.
            if (file.exists()) {
                Log.d("test", aId + ".txt exists");
                localFileExist = true;

                BufferedReader reader = null;
                reader = new BufferedReader(new FileReader(file));
                String line = "";
                StringBuilder stringBuilder = new StringBuilder();
                // readLine drops line endings, so each line gets a newline back; the JSON parser
                // treats the extra whitespace as insignificant.
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line).append('\n');
                }
                reader.close();
                json = stringBuilder.toString();
            } else {
                // The URL is prefix, then the article id, then the query string; getInputStream
                // throws an IOException on an error status, which ends the work in the outer
                // catch.
                URL url = new URL(prefix + aId + suffix);
                Log.d("test", "url connect");
                Log.d("test", "url = " + prefix + aId + suffix);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader reader = null;
                    // Without a charset argument the reader decodes with the platform default,
                    // which is UTF-8 on Android.
                    reader = new BufferedReader(new InputStreamReader(in));
                    String line = "";
                    StringBuilder stringBuilder = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line).append('\n');
                    }
                    json = stringBuilder.toString();

                } finally {
                    // Runs even when reading fails, releasing the connection before the exception
                    // reaches the outer catch.
                    urlConnection.disconnect();
                }
            }


            // A parse failure is only logged; articleMap then stays empty, so the contentImport
            // lookup below throws a NullPointerException and the outer catch returns just the html
            // key.
            try {
                jObject = new JSONObject(json);
                articleMap = conventJson.jsonToMap(jObject);
            } catch (JSONException e) {
                Log.e("test", "Error parsing data " + e.toString());
            }
            // Stored in a field before any HTML step because initSlideshow and initInlineImage
            // choose image file names from it.
            contentImport = articleMap.get("contentImport").toString();
            // The template is loaded first, headline and slideshow placeholders are filled next,
            // and splitHtml comes last because it inserts the body and writes the finished page;
            // filling placeholders before CONTENT is replaced keeps words like DATE or TYPE inside
            // the article text from being rewritten.
            readDefaultHtml();
            initDateAndHeadline(articleMap);
            // Free articles get a slideshow and an inline image list; when articleImages is the
            // text null an empty list is passed instead, so initSlideshow still swaps out the
            // slideshow block and replaces the INLINEIMAGE marker with nothing.
            if (articleMap.get("isPaid").toString().equalsIgnoreCase("false")) {
                if (!"null".equals(articleMap.get("articleImages").toString())) {
                    initSlideshow((List<Object>) articleMap.get("articleImages"), articleMap.get("prefix").toString(),type);
                } else {
                    List<Object> articleImages = new ArrayList<>();
                    initSlideshow(articleImages, articleMap.get("prefix").toString(),type);
                }
            } else {
                // Paid articles skip initSlideshow: the text after the 23-character start marker
                // up to the end marker becomes a NOSLIDESHOW comment, and the INLINEIMAGE marker
                // is left in place.
                int slideShowStart = defaultHtml.indexOf("<!-- SLIDESHOWSTART -->") + 23;
                int slideShowEnd = defaultHtml.indexOf("<!-- SLIDESHOWEND -->");
                String slideShowStr = defaultHtml.substring(slideShowStart, slideShowEnd);
                defaultHtml = defaultHtml.replace(slideShowStr, "<!-- NOSLIDESHOW -->");
            }
            // Also writes the page to app storage; the html name put into the map earlier matches
            // that file only when the JSON articleId equals aId, since splitHtml names the file
            // after the JSON value.
            splitHtml(articleMap,type);
            // Each optional field is copied only when its key exists and its text is not null in
            // any letter case, so a key missing from the result means the field was absent or
            // null.
            if (articleMap.get("relatedStocks") != null && !articleMap.get("relatedStocks").toString().equalsIgnoreCase("null")) {
                htmlNameMap.put("relatedStocks", articleMap.get("relatedStocks"));
            }
            if (articleMap.get("articleRelateds") != null && !articleMap.get("articleRelateds").toString().equalsIgnoreCase("null")) {
                htmlNameMap.put("articleRelateds", articleMap.get("articleRelateds"));
            }
            if (articleMap.get("channelCode") != null && !articleMap.get("channelCode").toString().equalsIgnoreCase("null")) {
                Log.d("test", "channelCode async = " + articleMap.get("channelCode").toString());
                htmlNameMap.put("channelCode", articleMap.get("channelCode"));
            }
            // dateStr needs both publishDateStr and publishTimeStr, and StringUtils.getDisplayDate
            // receives the time first and the date second.
            if (articleMap.get("publishDateStr") != null && !articleMap.get("publishDateStr").toString().equalsIgnoreCase("null") && articleMap.get("publishTimeStr") != null && !articleMap.get("publishTimeStr").toString().equalsIgnoreCase("null")) {
                Log.d("test", "dateStr async = " + StringUtils.getDisplayDate(articleMap.get("publishTimeStr").toString(), articleMap.get("publishDateStr").toString()));
                htmlNameMap.put("dateStr", StringUtils.getDisplayDate(articleMap.get("publishTimeStr").toString(), articleMap.get("publishDateStr").toString()));
            }
            if (articleMap.get("sourceSectionName") != null && !articleMap.get("sourceSectionName").toString().equalsIgnoreCase("null")) {
                htmlNameMap.put("sourceSectionName", articleMap.get("sourceSectionName"));
            }

            if (articleMap.get("contentImport") != null && !articleMap.get("contentImport").toString().equalsIgnoreCase("null")) {
                htmlNameMap.put("contentImport", articleMap.get("contentImport"));
            }
            if (articleMap.get("mainHeadline") != null && !articleMap.get("mainHeadline").toString().equalsIgnoreCase("null")) {
                htmlNameMap.put("mainHeadline", articleMap.get("mainHeadline"));
            }
            if (articleMap.get("ogDescription") != null && !articleMap.get("ogDescription").toString().equalsIgnoreCase("null")) {
                htmlNameMap.put("ogDescription", articleMap.get("ogDescription"));
            }
            if (articleMap.get("ogImages") != null && !articleMap.get("ogImages").toString().equalsIgnoreCase("null")) {
                htmlNameMap.put("ogImages", articleMap.get("ogImages"));
            }
            if (articleMap.get("seoTitle") != null && !articleMap.get("seoTitle").toString().equalsIgnoreCase("null")) {
                htmlNameMap.put("seoTitle", articleMap.get("seoTitle"));

            }
            if (articleMap.get("articleId") != null && !articleMap.get("articleId").toString().equalsIgnoreCase("null")) {
                htmlNameMap.put("articleId", articleMap.get("articleId"));
            }
            if (articleMap.get("shareDesktopUrl") != null && !articleMap.get("shareDesktopUrl").toString().equalsIgnoreCase("null")) {
                htmlNameMap.put("shareDesktopUrl", articleMap.get("shareDesktopUrl"));
            }


        } catch (Exception e) {
            // Catching Exception covers parse, I/O, cast and index errors from every step, so
            // doInBackground always returns a map and never throws.
            e.printStackTrace();
        }
        return htmlNameMap;

    }

    /**
     * Loads default.html from the app assets into defaultHtml, then swaps the stylesheet block
     * between the CSSLINK markers for links to copies in the files dir when the article came from
     * cache, or to server copies otherwise.
     */
    private void readDefaultHtml() {
        try {

            InputStream is = null;
            is = mContext.getAssets().open("default.html");

            // available() is taken as the asset's full size and one read fills the buffer; new
            // String then decodes it with the platform default charset, UTF-8 on Android.
            int size = is.available();

            // Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // Convert the buffer into a string.
            defaultHtml = new String(buffer);
            if (localFileExist) {
                // Adding 16 skips the 16-character start marker, so the old link text between the
                // markers is what gets replaced and both markers stay in the page. If the end
                // marker is missing, substring throws and the catch leaves the template with its
                // original links.
                int cssLinkStart = defaultHtml.indexOf("<!-- CSSLINK -->") + 16;
                int cssLinkEnd = defaultHtml.indexOf("<!-- CSSLINKEND -->");
                String cssLinkStr = defaultHtml.substring(cssLinkStart, cssLinkEnd);

                /* for local css link */
                String mMenuLocalCss = "<link type=\"text/css\" rel=\"stylesheet\" href=\"file://" + mContext
                        .getFilesDir().getAbsolutePath() + "/jquery.mmenu.all.css" + "\">\n";
                String mobileLocalCss = "<link type=\"text/css\" rel=\"stylesheet\" href=\"file://" + mContext
                        .getFilesDir().getAbsolutePath() + "/jquery.mobile-1.4.5.min.css" + "\">\n";
                String owlLocalCss = "<link type=\"text/css\" rel=\"stylesheet\" href=\"file://" + mContext
                        .getFilesDir().getAbsolutePath() + "/owl.carousel.css" + "\">\n";

                String menuTopickLocalCss = "<link type=\"text/css\" rel=\"stylesheet\" href=\"file://" + mContext
                        .getFilesDir().getAbsolutePath() + "/webapp_topick_mmenu.css" + "\">\n";

                String topickLocalCss = "<link type=\"text/css\" rel=\"stylesheet\" href=\"file://" + mContext
                        .getFilesDir().getAbsolutePath() + "/webapp_topick.css" + "\">\n";
                String CSSLink = mMenuLocalCss + mobileLocalCss + owlLocalCss + menuTopickLocalCss + topickLocalCss;
                defaultHtml = defaultHtml.replace(cssLinkStr, CSSLink);
            } else {
                int cssLinkStart = defaultHtml.indexOf("<!-- CSSLINK -->") + 16;
                int cssLinkEnd = defaultHtml.indexOf("<!-- CSSLINKEND -->");
                String cssLinkStr = defaultHtml.substring(cssLinkStart, cssLinkEnd);
                //  online server css link

                String mMenuServerCss = "<link type=\"text/css\" rel=\"stylesheet\" href=\"" + "http://app.newsreader.example/epcapp-app/css/jquery.mmenu.all.css" + "\">\n";
                String mobileServerCss = "<link type=\"text/css\" rel=\"stylesheet\" href=\"" + "http://app.newsreader.example/epcapp-app/css/jquery.mobile-1.4.5.min.css" + "\">\n";
                String owlServerCss = "<link type=\"text/css\" rel=\"stylesheet\" href=\"" + "http://app.newsreader.example/epcapp-app/css/owl.carousel.css" + "\">\n";

                String menuTopickServerCss = "<link type=\"text/css\" rel=\"stylesheet\" href=\"" + "http://app.newsreader.example/epcapp-app/css/webapp_topick_mmenu.css" + "\">\n";

                String topickServerCss = "<link type=\"text/css\" rel=\"stylesheet\" href=\"" + "http://app.newsreader.example/epcapp-app/css/webapp_topick.css" + "\">\n";


                // The same five stylesheets as the local branch, loaded from the server when the
                // article JSON came from the network.
                String CSSLink = mMenuServerCss + mobileServerCss + owlServerCss + menuTopickServerCss + topickServerCss;
                defaultHtml = defaultHtml.replace(cssLinkStr, CSSLink);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Fills the slideshow block and the INLINEIMAGE marker from the article's image list. The
     * first slideshow image, or failing that the first images-type image, becomes the headline
     * picture and is removed from the list; the remaining entries of those two types become the
     * inline list. Simple mode renders each picture as a text link with a placeholder icon, full
     * mode as real img tags.
     */
    private void initSlideshow(List<Object> articleImages, String prefix, String type) {
        Map<Object, Object> slideShowMap = new HashMap<>();
        Boolean haveSlideShow = false;
        Boolean newInlineImage = false;
        // the chosen slideshow image is taken out of the list so it is not repeated among the inline images
        for (Object articleImage : articleImages) {
            Map<Object, Object> ss = (Map<Object, Object>) articleImage;
            if ("slideshow".equals(ss.get("imageType").toString())) {
                haveSlideShow = true;
                // Removing inside a for-each works here only because break follows at once;
                // continuing the loop after remove can throw ConcurrentModificationException. The
                // list is the one stored in articleMap, so the removal is visible there too.
                articleImages.remove(articleImage);
                slideShowMap = (Map<Object, Object>) articleImage;
                break;
            }
        }
        if (!haveSlideShow) {
            // Fallback: when no slideshow-type image exists, the first images-type image takes the
            // slideshow slot.
            for (Object articleImage : articleImages) {
                Map<Object, Object> ss = (Map<Object, Object>) articleImage;
                if ("images".equals(ss.get("imageType").toString())) {
                    haveSlideShow = true;
                    newInlineImage = true;
                    articleImages.remove(articleImage);
                    slideShowMap = (Map<Object, Object>) articleImage;
                    break;
                }
            }

        }
        // Applies only to cached articles: with no local image folder for the type, noImage is
        // set, so neither the slideshow nor the inline list is rendered.
        if(localFileExist){
            if(localFile.imagePathExist(type) == null){
                noImage = true;
            }
        }
        Log.d("test", "haveSlideShow = " + haveSlideShow);
        // The simple-mode preference is compared, ignoring case, with the enable string resource.
        String simpleModeSetting = preferencesUtils.getSimpleMode();
        // shared by the slideshow and the inline images below; each image found on the device
        // switches it to the local folder, and each one that is not switches it back to prefix
        String imagePrefix = prefix;
        //some images are need in resorces folder
        if (simpleModeSetting.equalsIgnoreCase(mContext.getResources().getString(R.string.enable))) {
            if (haveSlideShow && !noImage) {
                /* slideShow start */
                int slideShowStart = defaultHtml.indexOf("<!-- SLIDESHOWSTART -->") + 23;
                int slideShowEnd = defaultHtml.indexOf("<!-- SLIDESHOWEND -->");
                // Adding 23 skips the start marker, so the block text between the markers is
                // replaced and both markers stay.
                String slideShowStr = defaultHtml.substring(slideShowStart, slideShowEnd);
                String articleId = slideShowMap.get("articleId").toString();
                String imageName = slideShowMap.get("imageName").toString();
                String[] slideImageName = imageName.split("\\.");
                // Example: imageName photo.jpg splits into photo and jpg and gives photo_600.jpg.
                // A name without a dot throws ArrayIndexOutOfBoundsException, ending the build in
                // getArticle's catch; with more dots only the first two parts are used.
                String slideShowImage = slideImageName[0] + "_600." + slideImageName[1];
                File f = new File(mContext.getFilesDir().getAbsolutePath() + "/iet_text" + "/image" + "/" + type + "/" + ImagePathName(type), imageName);
                Log.d("test", "file = " + f.toString());
                if (f.exists()) {
                    Log.d("test", "local have slideshow image");
                    imagePrefix = "file://" + mContext
                            .getFilesDir().getAbsolutePath() + "/iet_text" + "/image" + "/" + type + "/" + ImagePathName(type) + "/";
                }
                // 007 and 001 keep the stored name, names that already contain _600 are used as
                // they are, and all others get the _600 variant built above.
                if (contentImport.equalsIgnoreCase("007") || (contentImport.equalsIgnoreCase("001"))) {
                    slideShowImage = imagePrefix + imageName;
                } else {
                    if (imageName.contains("_600")) {
                        slideShowImage = imagePrefix + imageName;
                    } else {
                        slideShowImage = imagePrefix + slideShowImage;
                    }
                }
                String slideShowHtml;
                // A caption counts only when present, not the text null and not empty. The href is
                // an image: link carrying prefix, image, articleId and type as semicolon-separated
                // parameters.
                if (slideShowMap.get("caption") != null && !slideShowMap.get("caption").toString().equalsIgnoreCase("null") && !slideShowMap.get("caption").toString().equalsIgnoreCase("")) {
                    slideShowHtml = "<br><a style=\"text-decoration : none; color : #000000;\" href=\"image:prefix=" + imagePrefix + ";image=" + slideShowImage + ";articleId=" + articleId + ";type=" + type + "\" target=\"_top\" class=\"photoLink ui-link\"><p class=\"inline_image_caption\"><table style=\"width:100%\"><tr><td width=\"13%\" rowspan=\"2\" style=\"vertical-align: top;\"><img src=\"file:///android_res/drawable/default_image.png\"/></td><td width=\"87%\">" + slideShowMap.get("caption").toString() + "</td></tr><tr><td><span style=\"text-align:center; font-size:80%; color:#666666;\">檢視圖片</span></td></tr></table></p></a>";
                } else {
                    slideShowHtml = "<br><a style=\"text-decoration : none; color : #000000;\" href=\"image:prefix=" + imagePrefix + ";image=" + slideShowImage + ";articleId=" + articleId + ";type=" + type + "\" target=\"_top\" class=\"photoLink ui-link\"><p class=\"inline_image_caption\"><table style=\"width:100%\"><tr><td width=\"13%\" rowspan=\"2\" style=\"vertical-align: top;\"><img src=\"file:///android_res/drawable/default_image.png\"/></td><td><span style=\"text-align:center; font-size:80%; color:#666666;\">檢視圖片</span></td></tr></table></p></a>";
                }

                // The whole block between the markers becomes this single link, so the template's
                // own slideshow markup is not used in simple mode.
                defaultHtml = defaultHtml.replace(slideShowStr, slideShowHtml);
            } else {
                /* not slideShow */
                int slideShowStart = defaultHtml.indexOf("<!-- SLIDESHOWSTART -->") + 23;
                int slideShowEnd = defaultHtml.indexOf("<!-- SLIDESHOWEND -->");
                String slideShowStr = defaultHtml.substring(slideShowStart, slideShowEnd);
                defaultHtml = defaultHtml.replace(slideShowStr, "<!-- NOSLIDESHOW -->");
            }
        } else {
            if (haveSlideShow && !noImage) {
                /* slideShow start */
                String defaultSlideShowHtml = defaultHtml;

                // Full mode keeps the template's slideshow markup and fills its placeholders; the
                // copy spans the whole page, so each replace below changes every matching word in
                // the page, which does not yet contain the article body.
                String imageName = slideShowMap.get("imageName").toString();
                String[] slideImageName = imageName.split("\\.");
                String slideShowImage = "";
                String articleId = slideShowMap.get("articleId").toString();

                File f = new File(mContext.getFilesDir().getAbsolutePath() + "/iet_text" + "/image" + "/" + type + "/" + ImagePathName(type), imageName);
                Log.d("test", "file = " + f.toString());
                if (f.exists()) {
                    Log.d("test", "local have slideshow image");
                    imagePrefix = "file://" + mContext
                            .getFilesDir().getAbsolutePath() + "/iet_text" + "/image" + "/" + type + "/" + ImagePathName(type) + "/";
                }
                // PREFIX gets the local or server prefix before SLIDESHOWIMAGE, which gets the
                // prefix plus a file name chosen by the same 007, 001 and _600 rules as simple
                // mode.
                defaultSlideShowHtml = defaultSlideShowHtml.replace("PREFIX", imagePrefix);

                slideShowImage = slideImageName[0] + "_600." + slideImageName[1];
                if (contentImport.equalsIgnoreCase("007") || (contentImport.equalsIgnoreCase("001"))) {
                    defaultSlideShowHtml = defaultSlideShowHtml.replace("SLIDESHOWIMAGE", imagePrefix + imageName);
                } else {
                    if (imageName.contains("_600")) {
                        defaultSlideShowHtml = defaultSlideShowHtml.replace("SLIDESHOWIMAGE", imagePrefix + imageName);
                    } else {
                        defaultSlideShowHtml = defaultSlideShowHtml.replace("SLIDESHOWIMAGE", imagePrefix + slideShowImage);
                    }

                }
                // With a caption, the IMAGECAPTION marker becomes a caption paragraph; without one
                // the marker stays in the page as an HTML comment.
                if (slideShowMap.get("caption") != null && !slideShowMap.get("caption").toString().equalsIgnoreCase("null") && !slideShowMap.get("caption").toString().equalsIgnoreCase("")) {
                    defaultHtml = defaultSlideShowHtml.replace("<!-- IMAGECAPTION -->", "\n<p class=\"slideshow_image_caption\">" + slideShowMap.get("caption").toString() + "</p>");
                } else {
                    defaultHtml = defaultSlideShowHtml;
                }
                // Filled only when a full-mode slideshow is shown; the other paths leave these
                // words in the template as they are.
                defaultHtml = defaultHtml.replace("TYPE", type);
                defaultHtml = defaultHtml.replace("ARTICLEID", articleId);
            } else {
                /* not slideShow */
                int slideShowStart = defaultHtml.indexOf("<!-- SLIDESHOWSTART -->") + 23;
                // No picture is available or noImage is set: in either mode the marked block
                // becomes a NOSLIDESHOW comment.
                int slideShowEnd = defaultHtml.indexOf("<!-- SLIDESHOWEND -->");
                String slideShowStr = defaultHtml.substring(slideShowStart, slideShowEnd);
                defaultHtml = defaultHtml.replace(slideShowStr, "<!-- NOSLIDESHOW -->");
            }
        }
        // Skipped entirely when noImage is set, which leaves the INLINEIMAGE marker in the page.
        if(!noImage) {
            String inlineImageHtml;
            StringBuilder sb = new StringBuilder();
            // count numbers the slideshow_image_N classes and advances for every list entry,
            // skipped types included; with types images, inlineimages and images the classes are
            // slideshow_image_1 and slideshow_image_3.
            int count = 1;
            for (Object articleImage : articleImages) {
                Map<Object, Object> images = (Map<Object, Object>) articleImage;
                // Only slideshow and images entries are listed here; inlineimages entries are
                // placed inside the body by initInlineImage.
                if ("slideshow".equals(images.get("imageType").toString()) || "images".equals(images.get("imageType").toString())) {


                    String imageName = images.get("imageName").toString();
                    String articleId = images.get("articleId").toString();
                    String slideShowImage = "";
                    String[] slideImageName = imageName.split("\\.");
                    slideShowImage = slideImageName[0] + "_600." + slideImageName[1];

                    File f = new File(mContext.getFilesDir().getAbsolutePath() + "/iet_text" + "/image" + "/" + type + "/" + ImagePathName(type), imageName);

                    if (f.exists()) {
                        Log.d("test", "local have slideshow image");
                        imagePrefix = "file://" + mContext
                                .getFilesDir().getAbsolutePath() + "/iet_text" + "/image" + "/" + type + "/" + ImagePathName(type) + "/";
                        Log.d("test", "image prefix = " + imagePrefix);
                    } else {
                        imagePrefix = prefix;
                    }

                    // Simple mode links to the stored name. Full mode shows the stored name for
                    // 007, 001 or names containing _600 and the _600 variant otherwise, while its
                    // href always carries the stored name.
                    if (simpleModeSetting.equalsIgnoreCase(mContext.getResources().getString(R.string.enable))) {
                        if (images.get("caption") != null && !images.get("caption").toString().equalsIgnoreCase("null") && !images.get("caption").toString().equalsIgnoreCase("")) {
                            sb.append("<br><a style=\"text-decoration : none; color : #000000;\" href=\"image:prefix=" + imagePrefix + ";image=" + imageName + ";articleId=" + articleId + ";type=" + type + "\" target=\"_top\" class=\"photoLink ui-link\"><p class=\"inline_image_caption\"><table style=\"width:100%\"><tr><td width=\"13%\" rowspan=\"2\" style=\"vertical-align: top;\"><img src=\"file:///android_res/drawable/default_image.png\"/></td><td width=\"87%\">" + images.get("caption").toString() + "</td></tr><tr><td><span style=\"text-align:center; font-size:80%; color:#666666;\">檢視圖片</span></td></tr></table></p></a>");
                        } else {
                            sb.append("<br><a style=\"text-decoration : none; color : #000000;\" href=\"image:prefix=" + imagePrefix + ";image=" + imageName + ";articleId=" + articleId + ";type=" + type + "\" target=\"_top\" class=\"photoLink ui-link\"><p class=\"inline_image_caption\"><table style=\"width:100%\"><tr><td width=\"13%\" rowspan=\"2\" style=\"vertical-align: top;\"><img src=\"file:///android_res/drawable/default_image.png\"/></td><td><span style=\"text-align:center; font-size:80%; color:#666666;\">檢視圖片</span></td></tr></table></p></a>");
                        }
                    } else {
                        if (imageName.contains("_600") || contentImport.equalsIgnoreCase("007") || contentImport.equalsIgnoreCase("001")) {
                            if (images.get("caption") != null && !images.get("caption").toString().equalsIgnoreCase("null") && !images.get("caption").toString().equalsIgnoreCase("")) {
                                sb.append("<p class=\"slideshow_image_" + count + " slideshow_image\" >" + "<div class=\"slideshow_image\" style=\"height:200px\">" + "<a href=\"" + "image:prefix=" + imagePrefix + ";image=" + imageName + ";articleId=" + articleId + ";type=" + type + "\"" + " target=\"_top\"" + " class=\"photoLink ui-link\"><span style=\" display: inline-block; height: 100%;vertical-align: middle;\"></span><img class=\"lazy-img\" style=\"width:auto; height:auto; max-width:100%; max-height:100%; vertical-align: middle;\"" + " src=\"" + imagePrefix + imageName + "\"" + "></a>\n" + "</div>" + "</p><p class=\"slideshow_image_caption\">" + images.get("caption").toString() + "</p>");
                            } else {
                                sb.append("<p class=\"slideshow_image_" + count + " slideshow_image\" >" + "<div class=\"slideshow_image\" style=\"height:200px\">" + "<a href=\"" + "image:prefix=" + imagePrefix + ";image=" + imageName + ";articleId=" + articleId + ";type=" + type + "\"" + " target=\"_top\"" + " class=\"photoLink ui-link\"><span style=\" display: inline-block; height: 100%;vertical-align: middle;\"></span><img class=\"lazy-img\" style=\"width:auto; height:auto; max-width:100%; max-height:100%; vertical-align: middle;\"" + " src=\"" + imagePrefix + imageName + "\"" + "></a>" + "</div>" + "</p>\n");
                            }
                        } else {
                            if (images.get("caption") != null && !images.get("caption").toString().equalsIgnoreCase("null") && !images.get("caption").toString().equalsIgnoreCase("")) {
                                sb.append("<p class=\"slideshow_image_" + count + " slideshow_image\" >" + "<div class=\"slideshow_image\" style=\"height:200px\">" + "<a href=\"" + "image:prefix=" + imagePrefix + ";image=" + imageName + ";articleId=" + articleId + ";type=" + type + "\"" + " target=\"_top\"" + " class=\"photoLink ui-link\"><span style=\" display: inline-block; height: 100%;vertical-align: middle;\"></span><img class=\"lazy-img\" style=\"width:auto; height:auto; max-width:100%; max-height:100%; vertical-align: middle;\"" + " src=\"" + imagePrefix + slideShowImage + "\"" + "></a>\n" + "</div>" + "</p><p class=\"slideshow_image_caption\">" + images.get("caption").toString() + "</p>");
                            } else {
                                sb.append("<p class=\"slideshow_image_" + count + " slideshow_image\" >" + "<div class=\"slideshow_image\" style=\"height:200px\">" + "<a href=\"" + "image:prefix=" + imagePrefix + ";image=" + imageName + ";articleId=" + articleId + ";type=" + type + "\"" + " target=\"_top\"" + " class=\"photoLink ui-link\"><span style=\" display: inline-block; height: 100%;vertical-align: middle;\"></span><img class=\"lazy-img\" style=\"width:auto; height:auto; max-width:100%; max-height:100%; vertical-align: middle;\"" + " src=\"" + imagePrefix + slideShowImage + "\"" + "></a>" + "</div>" + "</p>\n");
                            }
                        }

                    }
                }
                count++;

            }

            inlineImageHtml = sb.toString();
            // All entries go in at once at the INLINEIMAGE marker; an empty list replaces the
            // marker with nothing.
            defaultHtml = defaultHtml.replace("<!-- INLINEIMAGE -->", inlineImageHtml);
        }
    }

    /**
     * Fills the headline, date and section placeholders and adds author, column, series, thanks
     * and provider rows at their marker comments. mainHeadline, upperHeadline, lowerHeadline,
     * sourceSectionName and articleAuthors are read without null checks, so a missing key throws a
     * NullPointerException into getArticle's catch.
     */
    private void initDateAndHeadline(Map<String, Object> map) {
        Date dNow = new Date();
        // The cast needs publishDate to be a Long of epoch milliseconds; when the value is absent,
        // empty or the text null, the current time is used.
        if (map.get("publishDate") != null && !map.get("publishDate").toString().equalsIgnoreCase("") && !map.get("publishDate").toString().equalsIgnoreCase("null")) {
            long longDate = (long) map.get("publishDate");
            dNow = new Date(longDate);
        }
        SimpleDateFormat ft =
                new SimpleDateFormat("dd/MM/yyyy");
        // SimpleDateFormat uses the device's default time zone, so the printed day follows the
        // device setting.
        dateString = ft.format(dNow);
        defaultHtml = defaultHtml.replace("MAINHEADLINE", map.get("mainHeadline").toString());
        defaultHtml = defaultHtml.replace("UPPERHEADLINE", map.get("upperHeadline").toString());
        defaultHtml = defaultHtml.replace("LOWERHEADLINE", map.get("lowerHeadline").toString());
        // Each placeholder is replaced everywhere it occurs in the page as built so far.
        defaultHtml = defaultHtml.replace("DATE", dateString);
        defaultHtml = defaultHtml.replace("SECTIONNAME", map.get("sourceSectionName").toString());

        // Authors are rendered only when the value's text is neither null nor empty; the cast then
        // expects a list of maps.
        if (!"null".equals(map.get("articleAuthors").toString()) && !"".equals(map.get("articleAuthors").toString())) {
            List<Map<String, Object>> articleAuthors = (List<Map<String, Object>>) map.get("articleAuthors");
            if (articleAuthors != null) {
                StringBuilder sb = new StringBuilder();
                String inlineImageHtml;
                int count = 0;
                // Every author but the last ends with a comma and non-breaking space, closes its
                // ul and opens another that starts with an empty label cell, so later authors line
                // up under the first; the last author only closes its ul. Example: authors A and B
                // give the label, then A with a comma, then a new ul with a blank cell and B.
                for (Map<String, Object> articleAuthor : articleAuthors) {
                    if (count == articleAuthors.size() - 1) {
                        if (articleAuthor.get("authorTitle") != null && !articleAuthor.get("authorTitle").toString().equalsIgnoreCase("null") && !articleAuthor.get("authorTitle").toString().equalsIgnoreCase("")) {
                            sb.append("<li id=\"article_articleAuthors_017\" class=\"article_column_03\">"
                                    + articleAuthor.get("authorName").toString() + " "
                                    + articleAuthor.get("authorTitle").toString() + "</li>\n"
                                    + "</ul>\n");
                        } else {

                            sb.append("<li id=\"article_articleAuthors_017\" class=\"article_column_03\">"
                                    + articleAuthor.get("authorName").toString() + "</li>\n"
                                    + "</ul>\n");
                        }
                    } else {
                        if (articleAuthor.get("authorTitle") != null && !articleAuthor.get("authorTitle").toString().equalsIgnoreCase("null") && !articleAuthor.get("authorTitle").toString().equalsIgnoreCase("")) {
                            sb.append("<li id=\"article_articleAuthors_017\" class=\"article_column_03\">"
                                    + articleAuthor.get("authorName").toString() + " "
                                    + articleAuthor.get("authorTitle").toString() + ",&nbsp</li>\n"
                                    + "</ul>\n<ul\n><li class=\"article_column_02\"></li>\n");
                        } else {
                            sb.append("<li id=\"article_articleAuthors_017\" class=\"article_column_03\">"
                                    + articleAuthor.get("authorName").toString() + ",&nbsp</li>\n"
                                    + "</ul>\n" + "<ul>\n" + "<li class=\"article_column_02\"></li>\n");
                        }
                    }
                    count++;
                }
                inlineImageHtml = sb.toString();
                // The author rows follow a byline label inside two opening ul tags; with the
                // per-author closing tags and the final closing tag, opening and closing ul tags
                // come out equal in number.
                defaultHtml = defaultHtml.replace("<!-- AUTHORS -->", "<ul>\n" + "<ul>" + "<li class=\"article_column_02\">撰文:</li>\n" + inlineImageHtml + "</ul>");
            }

        }

        // Each optional row replaces its own marker with a labelled ul only when the value is
        // present, not the text null and not empty; otherwise the marker comment stays.
        if (map.get("columnName") != null && !map.get("columnName").toString().equalsIgnoreCase("null") && !map.get("columnName").toString().equalsIgnoreCase("")) {
            StringBuilder inlineImage = new StringBuilder();

            inlineImage.append("<li id=\"article_articleAuthors_017\" class=\"article_column_03\">"
                    + map.get("columnName").toString() + "</li>\n");
            defaultHtml = defaultHtml.replace("<!-- COLUMNNAME -->", "<ul>\n" + "<li class=\"article_column_02\">欄名:</li>\n" + inlineImage + "</ul>");
        }
        if (map.get("series") != null && !map.get("series").toString().equalsIgnoreCase("null") && !map.get("series").toString().equalsIgnoreCase("")) {
            StringBuilder inlineImage = new StringBuilder();

            inlineImage.append("<li id=\"article_articleAuthors_017\" class=\"article_column_03\">"
                    + map.get("series").toString() + "</li>\n");
            defaultHtml = defaultHtml.replace("<!-- SERIES -->", "<ul>\n" + "<li class=\"article_column_01\">報道系列</li>\n" + "<li class=\"article_column_02\">:</li>\n" + inlineImage + "</ul>");
        }
        if (map.get("specialThanks") != null && !map.get("specialThanks").toString().equalsIgnoreCase("null") && !map.get("specialThanks").toString().equalsIgnoreCase("")) {
            StringBuilder inlineImage = new StringBuilder();

            inlineImage.append("<li id=\"article_articleAuthors_017\" class=\"article_column_03\">"
                    + map.get("specialThanks").toString() + "</li>\n");
            defaultHtml = defaultHtml.replace("<!-- SPECIALTHANKS -->", "<ul>\n" + "<li class=\"article_column_02\">鳴謝:</li>\n" + inlineImage + "</ul>");
        }
        if (map.get("informationProvider") != null && !map.get("informationProvider").toString().equalsIgnoreCase("null") && !map.get("informationProvider").toString().equalsIgnoreCase("")) {
            StringBuilder inlineImage = new StringBuilder();

            inlineImage.append("<li id=\"article_articleAuthors_017\" class=\"article_column_03\">"
                    + map.get("informationProvider").toString() + "</li>\n");
            defaultHtml = defaultHtml.replace("<!-- INFORMATIONPROVIDER -->", "<ul>\n" + "<li class=\"article_column_01\">資料提供</li>\n" + "<li class=\"article_column_02\">:</li>\n" + inlineImage + "</ul>");
        }

    }

    /**
     * Builds the markup that replaces one inline-image line of the body. image is the tag's file
     * name split on dots. The caption comes from the inlineimages entry with the same name, the
     * last match winning, and stays empty when none matches. The result is a simple-mode link or a
     * full-mode img block.
     */
    private String initInlineImage(Map<String, Object> articleMap, String[] image, String prefix, String articleId,String type) {

        String inlineImageHtml;
        List<Map<String, Object>> articleImages = (List<Map<String, Object>>) articleMap.get("articleImages");
        Map<String, Object> inlineImageMap = new HashMap<>();
        String caption = "";
        // This is the list initSlideshow may have shortened, but that removal touches only
        // slideshow or images entries, so inlineimages lookups are unaffected; a value that is not
        // a list of maps throws, ending the build in getArticle's catch.
        for (Map<String, Object> articleImage : articleImages) {
            if ("inlineimages".equals(articleImage.get("imageType").toString())) {
                if ((image[0] + "." + image[1]).equals(articleImage.get("imageName").toString())) {
                    caption = articleImage.get("caption").toString();
                }

            }
        }
        /* local html */
        String localSimpleInlineImgHtml = "";
        String localImgHtml = "";
        // Both markups are built from the prefix passed in, before the local-file check below, so
        // the href's prefix= part always carries that prefix; the img src holds the INLINEIMAGE
        // placeholder until the end.
        if (!caption.equals("")) {
            localSimpleInlineImgHtml =
                    "<br><a style=\"text-decoration : none; color : #000000;\" href=\"image:prefix=" + prefix + ";image=" + image[0] + "." + image[1] + ";articleId=" + articleId + ";type=" + type +"\" target=\"_top\" class=\"photoLink ui-link\"><p class=\"inline_image_caption\"><table style=\"width:100%\"><tr><td width=\"13%\" rowspan=\"2\" style=\"vertical-align: top;\"><img src=\"file:///android_res/drawable/default_image.png\"/></td><td width=\"87%\">"
                            + "IMAGECAPTION" + "</td></tr><tr><td><span style=\"text-align:center; font-size:80%; color:#666666;\">檢視圖片</span></td></tr></table></p></a>";
        } else {
            localSimpleInlineImgHtml =
                    "<br><a style=\"text-decoration : none; color : #000000;\" href=\"image:prefix=" + prefix + ";image=" + image[0] + "." + image[1] + ";articleId=" + articleId + ";type=" + type +"\" target=\"_top\" class=\"photoLink ui-link\"><p class=\"inline_image_caption\"><table style=\"width:100%\"><tr><td width=\"13%\" rowspan=\"2\" style=\"vertical-align: top;\"><img src=\"file:///android_res/drawable/default_image.png\"/></td><td><span style=\"text-align:center; font-size:80%; color:#666666;\">檢視圖片</span></td></tr></table></p></a>";
        }

        if (!caption.equals("")) {
            localImgHtml =
                    "<p class=\"inline_image\" >"
                            + "<div class=\"slideshow_image\" style=\"height:200px\">"
                            + "<a href=\"image:prefix=" + prefix + ";image=" + image[0] + "." + image[1] + ";articleId=" + articleId + ";type=" + type  + "\" target=\"_top\" class=\"photoLink ui-link\"><span style=\" display: inline-block; height: 100%;vertical-align: middle;\"></span><img class=\"lazy-img\" style=\"width:auto; height:auto; max-width:100%; max-height:100%; vertical-align: middle;\" src=\"INLINEIMAGE\"></a>"
                            + "</div>"
                            + "</p>\n"
                            + "<p class=\"inline_image_caption\">IMAGECAPTION</p>";
        } else {
            localImgHtml =
                    "<p class=\"inline_image\" >"
                            + "<div class=\"slideshow_image\" style=\"height:200px\">"
                            + "<a href=\"image:prefix=" + prefix + ";image=" + image[0] + "." + image[1] + ";articleId=" + articleId + ";type=" + type  + "\" target=\"_top\" class=\"photoLink ui-link\"><span style=\" display: inline-block; height: 100%;vertical-align: middle;\"></span><img class=\"lazy-img\" style=\"width:auto; height:auto; max-width:100%; max-height:100%; vertical-align: middle;\" src=\"INLINEIMAGE\"></a>"
                            + "</div>"
                            + "</p>\n";
        }

        String imageUrl = "";
        // Same naming rule as the slideshow: 007 and 001 keep the stored name and all others use
        // the _600 variant, e.g. chart.png becomes chart_600.png.
        if ((contentImport.equalsIgnoreCase("007")) || (contentImport.equalsIgnoreCase("001"))) {
            imageUrl = image[0] + "." + image[1];
        } else {
            imageUrl = image[0] + "_600." + image[1];
        }
        // Existence is tested for the stored name; when the file is found, prefix switches to the
        // local folder URL, which affects only the img src.
        String imagePath = mContext.getFilesDir().getAbsolutePath() + "/iet_text" + "/image" + "/" + type + "/" + ImagePathName(type) + "/" + image[0] + "." + image[1];
        File file = new File(imagePath);
        if(file.exists()){
            Log.d("test","local have inline image");
            prefix = "file://" + mContext
                    .getFilesDir().getAbsolutePath() + "/iet_text" + "/image" + "/" + type + "/" + ImagePathName(type) + "/";
        }
        imagePath = prefix + imageUrl;
        Log.d("test", "inline imagePath = " + imagePath);
        if (preferencesUtils.getSimpleMode().equalsIgnoreCase(mContext.getResources().getString(R.string.enable))) {
            // INLINEIMAGE is filled before IMAGECAPTION, so the caption text goes in last and is
            // never scanned for the other placeholder.
            inlineImageHtml = localSimpleInlineImgHtml.replace("ArticleId", articleId).replace("INLINEIMAGE", imagePath).replace("IMAGECAPTION", caption);
        } else {
            inlineImageHtml = localImgHtml.replace("ArticleId", articleId).replace("INLINEIMAGE", imagePath).replace("IMAGECAPTION", caption);
        }

        Log.d("test", "inline image result = " + inlineImageHtml);
        return inlineImageHtml;
    }


    /**
     * Resolves name inside folder and throws an IOException when the canonical path lands outside
     * it. The trailing separator matters: a name such as ../x.html, or one resolving into a
     * sibling folder such as articlehtml2, fails the prefix test.
     */
    private static File fileInFolder(File folder, String name) throws IOException {
        File file = new File(folder, name);
        String folderPath = folder.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(folderPath)) {
            throw new IOException("File name outside of folder: " + name);
        }
        return file;
    }

    /**
     * Turns the content field into the page body line by line, expanding tags for inline images,
     * YouTube videos, inline videos and related documents and restyling blockquotes and lists. It
     * then inserts the body at CONTENT and writes the page as UTF-8 to articlehtml in the files
     * dir, named after articleId. A tag rewrites its whole line, so other text on that line is
     * dropped, except some text before a related-document tag.
     */
    public void splitHtml(Map<String, Object> articleMap, String type) {
        String prefix = articleMap.get("prefix").toString();
        Log.d("test", "async prefix = " + prefix);
        String articleId = articleMap.get("articleId").toString();

        String data = articleMap.get("content").toString();
        StringReader stringReader = new StringReader(data);
        BufferedReader bufferedReader = new BufferedReader(stringReader);
        String line;
        StringBuilder sb = new StringBuilder();
        try {
            while ((line = bufferedReader.readLine()) != null) {
                // Example: a line <p>{{hket:inline-image
                // name="abc.jpg"}}{{/hket:inline-image}}</p> is split on the opening tag, the last
                // piece is split on the closing tags, and image[0] is abc.jpg, passed on as abc
                // and jpg. Only the last such tag on a line is used.
                if (line.indexOf("hket:inline-image name") != -1) {
                    String[] inlineImage = line.split("\\{\\{hket:inline-image name=\"");
                    String[] image = inlineImage[inlineImage.length - 1].split(
                            "\"\\}\\}" + "\\{\\{/hket:inline-image\\}\\}");
                    Log.d("test", "image[0]" + image[0]);
                    line = initInlineImage(articleMap, image[0].split("\\."), prefix, articleId,type);

                }
                // The id between the quotes goes into a YouTube embed iframe that replaces the
                // line; each later check looks at the line as already rewritten by the earlier
                // ones.
                if (line.indexOf("hket:youtube id=") != -1) {

                    String[] youtubeId = line.split("\\{\\{hket:youtube id=\"");
                    String[] videoId = youtubeId[youtubeId.length - 1].split(
                            "\"\\}\\}" + "\\{\\{/hket:youtube\\}\\}");
                    Log.d("test", "videoId[0] = " + videoId[0]);
                    String basicUrl = "<p><iframe id=\"player\" allowfullscreen=\"1\" type=\"text/html\" width=\"100%\" height=\"240\" src=\"http://www.youtube.com/embed/VIDEOID?autoplay=1&playsinline=0&enablejsapi=1&origin=http%3A%2F%2Fweb.newsreader.example&widgetid=2\" frameborder=\"0\"></iframe></p>";
                    line = basicUrl.replace("VIDEOID", videoId[0]);
                    Log.d("test", "result = " + line);

                }

                // Looks the id up in the videos list, ignoring case, for the file name and cover
                // image, then builds a stream URL. No match leaves the name empty and the split
                // below throws ArrayIndexOutOfBoundsException, and a non-numeric id throws
                // NumberFormatException; both reach getArticle's catch, since only IOException is
                // caught here.
                if (line.indexOf("hket:inline-video id=") != -1) {
                    String[] inlineVideoId = line.split("\\{\\{hket:inline-video id=\"");
                    String[] inlikeVideo = inlineVideoId[inlineVideoId.length - 1].split(
                            "\"\\}\\}" + "\\{\\{/hket:inline-video\\}\\}");
                    Log.d("test", "inlineVideoId[0] = " + inlikeVideo[0]);
                    List<Map<String, Object>> videos = (List<Map<String, Object>>) articleMap.get("videos");
                    String name = "";
                    String coverImageUrl = "";
                    String videoUrl;
                    // The cast needs mContext to be an Activity; the display width in pixels
                    // becomes the viewport width of the embedded page.
                    Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
                    int widthPixels = display.getWidth();

                    int widthDp = widthPixels;

                    for (Map<String, Object> video : videos) {
                        if (video.get("id").toString().equalsIgnoreCase(inlikeVideo[0])) {
                            name = video.get("name").toString();
                            coverImageUrl = video.get("coverImageUrl").toString();
                            break;
                        }
                    }
                    String[] videoType = name.split("\\.");
                    videoUrl = "http://video.newsreader.example/i/p/SEGMENT/VIDEOID/FILENAME_,640x360," +
                            "FILEEXTENSION.csmil/master.m3u8";
                    // Integer division rounds the id down to a multiple of 5000 for SEGMENT, e.g.
                    // id 123456 gives 120000; FILENAME and FILEEXTENSION come from the video name
                    // split on dots, so clip.mp4 gives clip and .mp4.
                    String result = videoUrl.replace("SEGMENT", String.valueOf(Integer.valueOf(inlikeVideo[0]
                            ) / 5000 * 5000)).replace("VIDEOID", inlikeVideo[0]).replace("FILENAME",
                            videoType[0]).replace("FILEEXTENSION", "." + videoType[1]);
                    videoUrl = result;
                    String head = "<html><head><title>Example</title><meta name=\"viewport\"\""
                            + "content=\"width=" + widthDp + ", initial-scale=0.65\"/><style>#img1 " +
                            "{"
                            + "width:100%;"
                            + "background-image: url('" + coverImageUrl + "'); background-repeat:no-repeat;" + "background-size:cover;"
                            + "}</style></head>";
                    String samplevideoHtml =
                            "<body><center><a href=\"inline-video:" + videoUrl + "\">" +
                                    "<div id=\"img1\"><img " +
                                    "style=\"width:50%;height:50%" + "vertical-align: middle;\" src=\"file:///android_res/drawable/videoplay3.png\" /></div></a></center></body></html>";
                    // The line becomes a complete html document whose cover image, when tapped,
                    // opens an inline-video: link carrying the stream URL.
                    line = head + samplevideoHtml;
                    Log.d("test", "video url = " + videoUrl);

                }
                // Example: <p>See {{hket:related-document
                // id="1234567"}}Title{{/hket:related-document}}</p> gives preText[1] "See ", the
                // id 1234567 from the seven characters after the opening tag, and the name Title.
                // The line becomes <p>See <a href="related-document:articleid:1234567"
                // >Title</a></p>, and any text after the tag is dropped.
                if (line.indexOf("hket:related-document") != -1) {
                    Log.d("test", "line : " + line);
                    String[] inlineRelatedDocument = line.split("\\{\\{hket:related-document id=\"");
                    String[] preText = inlineRelatedDocument[0].split("<p>");
                    String relatedDocumentId = inlineRelatedDocument[inlineRelatedDocument.length - 1].substring(0, 7);
                    String[] needSplit = inlineRelatedDocument[inlineRelatedDocument.length - 1].split("\\{\\{/hket:related-document");
                    String[] needSplit1 = needSplit[0].split("\\}\\}");
                    String name = needSplit1[needSplit1.length - 1];
                    String relatedId = "articleid:" + relatedDocumentId;
                    if (preText.length >= 2) {
                        String tag = "<a href=\"related-document:" + relatedId + "\" >" + name + "</a>";
                        line = "<p>" + preText[1] + tag + "</p>";
                    } else {
                        String tag = "<a href=\"related-document:" + relatedId + "\" >" + name + "</a>";
                        line = "<p>" + tag + "</p>";
                    }
                }
                // An opening blockquote line gets a quote wrapper div and a before div; a closing
                // line gets an after div and the wrapper's closing tag. A line holding both tags
                // takes only the opening branch.
                if (line.indexOf("<blockquote>") != -1) {
                    line = "<div id=\"quote\"" + ">" + line + "<div class=\"before\"></div>";
                } else if (line.indexOf("</blockquote>") != -1) {
                    line = "<div class=\"after\"></div>" + line + "</div>";
                }
                // Any line containing <ul> is replaced entirely by a styled ul, so list items on
                // that same line are lost.
                if (line.indexOf("<ul>") != -1) {
                    line = "<ul class=\"bullet_background\">";
                }
                sb.append(line);
                sb.append('\n');
            }
            String finalStr;
            finalStr = sb.toString();
            // The body goes in last, after the template's placeholders have been filled, so
            // article text is never rewritten by those replacements.
            defaultHtml = defaultHtml.replace("CONTENT", finalStr);


            //create a folder
            File articleHtmlFolder = new File(mContext.getFilesDir().getAbsolutePath()
                    + "/" + "articlehtml");
            // Created on first use. The file name comes from the JSON articleId and goes through
            // fileInFolder, which throws for ids that resolve outside the folder; FileOutputStream
            // then overwrites any earlier page with that name.
            if (!articleHtmlFolder.exists()) {
                articleHtmlFolder.mkdirs();
            }
            //create html file

            File fileName = fileInFolder(articleHtmlFolder, articleId + ".html");
            Log.d("test", "save path = " + fileName);
            // get the flat html file
            Writer writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(fileName), "UTF8"));

            // close in finally flushes the buffered writer and releases the file even if write
            // fails; the IOException still reaches the catch below, which only prints it.
            try {
                writer.write(defaultHtml);
            } finally {
                writer.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }


    }
}
