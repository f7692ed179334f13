/*
 * Runs the app's main screen: a content area that switches between a tabbed news fragment and a
 * search fragment, a five-button footer, a header with a logo or back button, a drawer of menu
 * sections built from the locally stored menu list, a row of custom toolbar tabs, and a scrolling
 * market index bar. Navigation goes through shared fields: each entry point first sets menuList,
 * tabsPosition, headerName, menuHeader and the video and realTime flags, then calls initMenuHeader
 * and usually initTabFragment, which read those fields. Replies from RelatedStocksAsyncTask come
 * back through the AsyncResponse callbacks, where objectFinish fills the index bar or opens a
 * forced-update dialog. When connected, onCreate also removes stale cached newspaper files and
 * article HTML, and onResume opens an article when the launching intent carries an article id.
 */
package com.dorvarix.android.text.epc.activity;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.github.ikidou.fragmentBackHandler.BackHandlerHelper;
import com.dorvarix.android.text.epc.EpcApp;
import com.dorvarix.android.text.epc.base.BaseSlidingMenuFragmentActivity;
import com.dorvarix.android.text.epc.base.LifecycleHandler;
import com.dorvarix.android.text.epc.base.RelatedStocksAsyncTask;
import com.dorvarix.android.text.epc.util.ColorUtil;
import com.dorvarix.android.text.epc.util.ConnectivityUtil;
import com.dorvarix.android.text.epc.util.LocalFileUtil;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.android.text.epc.widget.AsyncResponse;
import com.dorvarix.android.text.epc.widget.ForceUpdateDialogFragment;
import com.dorvarix.android.text.epc.widget.ScrollTextView;
import com.dorvarix.android.text.util.NetworkStateUtils;
import com.dorvarix.android.text.util.StringUtils;
import com.dorvarix.android.text.util.SystemUtils;
import com.dorvarix.ps.text.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements AsyncResponse so that it can be the delegate of its own RelatedStocksAsyncTask calls;
 * of those callbacks only objectFinish does any work here.
 */
public class MainActivity extends BaseSlidingMenuFragmentActivity implements AsyncResponse {
    /**
     * Delegate given to the index task in onResume; it is this activity, so replies land in
     * objectFinish.
     */
    private AsyncResponse mAsync = MainActivity.this;
    /**
     * Endpoint for the index bar data, set in onCreate and fetched again on every onResume while
     * connected.
     */
    private String url;
    /**
     * Read from the intent in onResume, removed from the intent after reading, and forwarded to
     * ArticleActivity; false when the extra is absent.
     */
    private Boolean deeplink;
    /**
     * Text that initMenuHeader puts in the header and that is passed to TabFragment and
     * ArticleActivity; null gives an empty header, which goes with the home layout.
     */
    public String headerName;
    /**
     * Footer glyph and label views, looked up in onCreate; bottomTabReplace colours each pair and
     * skips a pair whose icon view is null.
     */
    private TextView stop, homeScreenIcon, homeScreenName, searchIcon,
            searchName, notificationIcon, notificationName, shareIcon,
            shareName, loginIcon, loginName, moreIcon, moreName;
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Cached preference value; it is compared with the disable string to hide or show indexLayout.
     */
    private String indexBarShow;
    private static int position;
    /**
     * Read by initCustomTab to show or hide the custom tab row; onCreate sets it true, and
     * setShowCustomTab changes it for the next initCustomTab, which runs on every onResume.
     */
    protected boolean showCustomTab = false;
    /**
     * Selection state of each footer button as last passed to bottomTabReplace, written only when
     * the matching icon view exists.
     */
    private boolean bottom_btn_one_pager = false;
    private boolean bottom_btn_two_pager = false;
    private boolean bottom_btn_three_pager = false;
    private boolean bottom_btn_four_pager = false;
    private boolean bottom_btn_five_pager = false;
    /**
     * Sections that TabFragment shows, either the full menu from LocalFileUtil or the sub-menu of
     * one section. It is swapped before initTabFragment is called, so its contents decide what
     * tabsPosition points at.
     */
    public ArrayList<Map<String, Object>> menuList;
    /**
     * Index into menuList of the tab to open; menu ids are turned into it as id minus one, so id 1
     * maps to index 0.
     */
    public int tabsPosition;
    /**
     * Per-entry-point flags. Most are set just before a fragment is built and reset just after.
     * onNewIntent loads them from extras and rebuilds the tabs when any of the four tab flags is
     * set, while tabsPaper changes how bottomTabReplace draws the home button.
     */
    public Boolean tabsReplace, searchReplace, bookmarkReplace, video, tabsPaper,
            estatenewsReplace, epcvideoReplace, masterReplace;
    /**
     * When true the header shows the logo and the index bar may show; when false it shows a back
     * button, and a back press returns home instead of exiting.
     */
    public Boolean menuHeader;
    /**
     * Search text preferred by initSearchFragment; an empty string falls back to the intent's
     * keyword extra. Callers set it to the empty string before searching, so it is not null when
     * read there.
     */
    public String keyWord;
    /**
     * realTime is passed to TabFragment and keeps its value across later navigations until a
     * drawer section with a sub-menu, backFunction or onNewIntent sets it again.
     */
    private Boolean realTime, sublist;
    /**
     * Zero-based position of the parent section, set to the parent's id minus one while its
     * sub-menu is shown.
     */
    private int mainId;
    private String mainTitle;
    /**
     * Assigned in initMenuSubItem, which onCreate calls before anything else reads it; onResume,
     * onStop and the drawer clicks depend on that order.
     */
    private EpcApp application;
    /**
     * Article waiting to be opened from the launching intent; onResume opens it once and then
     * clears it.
     */
    private String articleId;
    private LinearLayout customTabLayout;
    private ScrollTextView stockIndex;
    private RelativeLayout indexLayout;
    private LinearLayout settingList;

    private Boolean backSelect;
    /**
     * Created in onCreate after initMenuSubItem has run; the footer, logo, back and onNewIntent
     * paths use it to reload the full menu list.
     */
    private LocalFileUtil localFileUtil;

    /**
     * Gives the activity_main layout to the superclass.
     */
    @Override
    public void setContentView() {
        super.setContentView(R.layout.activity_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden when the screen opens and resizes the window when the
        // keyboard does show.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        //刪除舊數據
        if (ConnectivityUtil.isConnected(getApplicationContext())) {
            deleteOldData();
            deleteOldArticleHTML();
        }

        LocalFileUtil menuUtil = new LocalFileUtil(this);
        Log.d(TAG, "Save the date on create");
        //獲取最新MENU
        if (ConnectivityUtil.isConnectedFast(getApplicationContext())) {
            Log.d(TAG, "get menu");
            menuUtil.SaveTxt("menu");
        }

        //取得最新版本代碼
        if (ConnectivityUtil.isConnected(getApplicationContext())) {
            // The current version name replaces the VERSIONNUM placeholder in the query string.
            String versionUrl = "http://textapp.dorvarix.com/epcapp-app/text-api-epc/check-version?os=android&version=VERSIONNUM".replace("VERSIONNUM", SystemUtils.getVersionName(MainActivity.this));
            RelatedStocksAsyncTask asyncTask = new RelatedStocksAsyncTask();
            asyncTask.delegate = MainActivity.this;
            asyncTask.executeOnExecutor(RelatedStocksAsyncTask.THREAD_POOL_EXECUTOR, versionUrl, "checkVersion");
        }

        // settingList must be set before initMenuSubItem, which clears it and fills it.
        settingList = (LinearLayout) findViewById(R.id.settingMenuLayout);
        initMenuSubItem();

        url = "http://textapp.dorvarix.com/epcapp-app/text-api-epc/local-index?includeChart=true";
        Log.d(TAG, "Main On Create");
        localFileUtil = new LocalFileUtil(this);
        menuList = localFileUtil.getMenuList();

        tabsReplace = false;
        // An incoming tabsPosition extra chooses the first tab to show; without that extra the
        // first tab is used.
        tabsPosition = getIntent().getIntExtra("tabsPosition", 0);
        searchReplace = false;
        bookmarkReplace = false;
        estatenewsReplace = false;
        epcvideoReplace = false;
        masterReplace = false;
        tabsPaper = false;
        realTime = false;
        video = false;
        menuHeader = true; //true is tabfragment & false is other fragment
        mainId = 0;

        homeScreenIcon = (TextView) findViewById(R.id.foot_home_screen);
        homeScreenName = (TextView) findViewById(R.id.foot_home_screen_name);
        // Draws the home footer button as selected from the start, using a glyph from the bundled
        // icon font.
        if (homeScreenIcon != null) {
            Typeface typeface = Typeface.createFromAsset(getAssets(), "hket-icon.ttf");
            homeScreenIcon.setTypeface(typeface);
            homeScreenIcon.setText(String.valueOf('\uE934'));
            homeScreenIcon.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            homeScreenName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        }

        notificationIcon = (TextView) findViewById(R.id.foot_notificationIcon);
        notificationName = (TextView) findViewById(R.id.foot_notification_name);
        shareIcon = (TextView) findViewById(R.id.foot_shareIcon);
        shareName = (TextView) findViewById(R.id.foot_share_name);
        searchIcon = (TextView) findViewById(R.id.foot_searchIcon);
        searchName = (TextView) findViewById(R.id.foot_search_name);
        moreIcon = (TextView) findViewById(R.id.foot_moreIcon);
        moreName = (TextView) findViewById(R.id.foot_more_name);
        loginIcon = (TextView) findViewById(R.id.foot_me);
        loginName = (TextView) findViewById(R.id.foot_login_text);

        indexLayout = (RelativeLayout) findViewById(R.id.index);
        stockIndex = (ScrollTextView) findViewById(R.id.stockIndex);
        // The preference is written with the disable string right before it is read back, so the
        // check that follows compares against that stored value.
        PreferencesUtils sharedPrefrences = PreferencesUtils.getInstance(MainActivity.this);
        sharedPrefrences.setIndexBarShow(getResources().getString(R.string.disable));
        indexBarShow = sharedPrefrences.getIndexBarShow();
        if (indexBarShow.equalsIgnoreCase(getResources().getString(R.string.disable))) {
            indexLayout.setVisibility(View.GONE);
        } else {
            indexLayout.setVisibility(View.VISIBLE);
        }

        showCustomTab = true;

        initCustomTab();

        // Highlights the home footer button to match the home tab that is built below.
        bottomTabReplace(true, false, false, false, false);
        initBottomBar();

        // A null header name leaves the header text empty for the home layout.
        headerName = null;

        initMenuHeader();
        // When the activity is recreated, savedInstanceState is non-null and no new TabFragment is
        // added.
        initTabFragment(savedInstanceState, tabsPosition, tabsReplace);
    }

    /**
     * Rebuilds the custom toolbar tabs from LocalFileUtil's custom tab list. onCreate and every
     * onResume call it, so the old views are removed first to avoid duplicates. Any exception, for
     * example from a missing key in an entry, is only logged, and the tabs already added before it
     * stay in place.
     */
    protected void initCustomTab() {
        try {

            if (findViewById(R.id.custom_tab_layout) != null) {
                final boolean showCustomTab = this.showCustomTab;
                Log.d("test", "initCustomTab:" + showCustomTab);
                customTabLayout = (LinearLayout) findViewById(R.id.custom_tab_layout);
                customTabLayout.setVisibility(showCustomTab ? View.VISIBLE : View.GONE);

                if (customTabLayout.getChildCount() != 0) {
                    customTabLayout.removeAllViews();
                }

                LocalFileUtil localFileUtil = new LocalFileUtil(getApplicationContext());
                ArrayList<Map<String, Object>> menuList = localFileUtil.getMenuList();

                // Tabs are built only when a menu list exists, because a tab may point at a menu
                // entry through its signatureCode.
                if (menuList != null && !menuList.isEmpty()) {
                    ArrayList<Map<String, Object>> customTabList = localFileUtil.getCustomTabList();
                    if (customTabList != null && customTabList.isEmpty() == false) {
                        for (Map<String, Object> data : customTabList) {
                            // Entries whose enable value equals false are skipped. An entry with
                            // no icon and no text still adds a blank View, and that View still
                            // gets the click handler.
                            if (data.get("enable").equals(false)) {
                                continue;
                            }
                            View customTab = new View(getApplicationContext());
                            // An icon URL takes priority over text; Picasso loads the image
                            // asynchronously and fit() scales it to the view's bounds.
                            if (!data.get("icon").toString().equalsIgnoreCase("")) {
                                Log.d("customTab", "icon case");
                                customTab = (ImageView) getLayoutInflater().inflate(R.layout.toolbar_imageview, null);
                                Picasso.with(getApplicationContext()).load(Uri.parse(data.get("icon").toString())).fit().into((ImageView) customTab);
                            } else if (!data.get("text").toString().equalsIgnoreCase("")) {
                                Log.d("customTab", "text case");
                                customTab = (TextView) getLayoutInflater().inflate(R.layout.toolbar_textview, null);
                                ((TextView) customTab).setText(data.get("text").toString());
                            }

                            customTabLayout.addView(customTab);

                            // Captured for the click handler: a non-empty url opens WebActivity;
                            // otherwise a non-empty signatureCode opens a menu section.
                            final String url = data.get("url").toString();
                            final String signatureCode = data.get("signatureCode").toString();
                            customTab.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!url.equalsIgnoreCase("")) {
                                        Intent intent = new Intent(MainActivity.this, WebActivity.class);
                                        // REORDER_TO_FRONT brings an existing WebActivity forward
                                        // instead of stacking a new one.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        intent.putExtra("menuHeader", false);
                                        intent.putExtra("url", url);
                                        startActivity(intent);
                                    } else if (!signatureCode.equalsIgnoreCase("")) {
                                        Intent intent = new Intent(MainActivity.this, MainActivity.class);
                                        intent.putExtra("tabsReplace", true);

                                        // Searches for the section whose signatureCode matches. A
                                        // top-level match stops the scan with that entry's id. A
                                        // sub-menu match also sends the header name, the parent id
                                        // minus one as mainId, the sub-menu list and any realtime
                                        // or video flag. The inner break only leaves the sub-menu
                                        // loop, so later top-level entries are still scanned.
                                        int position = 0;
                                        LocalFileUtil localFileUtil = new LocalFileUtil(getApplicationContext());
                                        ArrayList<Map<String, Object>> menuList = localFileUtil.getMenuList();

                                        for (Map<String, Object> data : menuList) {
                                            if (data.get("signatureCode").toString().equalsIgnoreCase(signatureCode)) {
                                                position = (int) data.get("id");
                                                break;
                                            }
                                            // A sub-menu counts only when it is non-null and its
                                            // text is neither 'null' nor empty.
                                            if (data.get("subMenu") != null && data.get("subMenu").toString().equalsIgnoreCase("null") == false && data.get("subMenu").toString().equalsIgnoreCase("")==false) {

                                                List<Object> subMenu = (List<Object>) data.get("subMenu");
                                                ArrayList<Map<String, Object>> tabSubMenu = new ArrayList<Map<String, Object>>();

                                                for (Object object : subMenu) {
                                                    Map<String, Object> subMenuItem = (Map<String, Object>) object;
                                                    tabSubMenu.add(subMenuItem);
                                                }

                                                for (Object object : subMenu) {
                                                    Map<String, Object> data1 = (Map<String, Object>) object;
                                                    if (data1.get("signatureCode").toString().equalsIgnoreCase(signatureCode)) {
                                                        position = (int) data1.get("id");
                                                        intent.putExtra("menuHeader", false);
                                                        intent.putExtra("headerName", data.get("chiName").toString());
                                                        // The title '報章‧周刊' also sets tabsPAPER, which makes
                                                        // bottomTabReplace draw the home button as
                                                        // unselected.
                                                        if(data.get("chiName").toString().equalsIgnoreCase("報章‧周刊")) {
                                                            intent.putExtra("tabsPAPER", true);
                                                        }
                                                        intent.putExtra("mainId", (int) data.get("id") - 1);

                                                        if (signatureCode.equalsIgnoreCase("realtime-list-all")) {
                                                            Log.d("test", "title equal RealTime");
                                                            intent.putExtra("realTime", true);
                                                        }
                                                        if (signatureCode.equalsIgnoreCase("epc-video")) {
                                                            Log.d("test", "title equal Video");
                                                            intent.putExtra("video", true);
                                                        }
                                                        intent.putExtra("tabsSubMenu", tabSubMenu);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        // Ids are one-based, so a match on id 4 sends tabsPosition
                                        // 3; if nothing matches, position stays 0 and -1 is sent.
                                        intent.putExtra("tabsPosition", position - 1);
                                        // The new intent reaches the running instance through
                                        // onNewIntent, which copies these extras into the view
                                        // flags and builds the tab.
                                        startActivity(intent);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "customTab init fail");
        }
    }

    /**
     * Deletes each entry directly under the app's files directory whose name contains
     * 'paper-info', recursing into directories; a null listing does nothing.
     */
    public void deleteOldHTML() {

        File rootPath = new File(getFilesDir().getAbsolutePath());
        File file[] = rootPath.listFiles();

        if (file != null) {
            for (int i = 0; i < file.length; i++) {
                Log.d("test", "old data delete file path = " + file[i].getName());
                if (file[i].getName().contains("paper-info")) {
                    deleteRecursive(file[i]);
                }
            }
        }
    }

    /**
     * Deletes the files and folders in files/articlehtml whose names contain 'html'. Because
     * onResume calls this too, saved article pages are removed each time this screen resumes.
     */
    public void deleteOldArticleHTML() {

        File rootPath = new File(getFilesDir().getAbsolutePath() + "/articlehtml");
        File file[] = rootPath.listFiles();

        if (file != null) {
            for (int i = 0; i < file.length; i++) {
                if (file[i].getName().contains("html")) {//判斷是否是html文件
                    Log.d("test", "delete file path = " + file[i].getName());
                    deleteRecursive(file[i]); //刪除欲刪除之文件
                }
            }
        }
    }

    /**
     * Reads the 'paper-info' map, whose keys name papers and whose values are lists of maps with a
     * 'date', and deletes the text and image zips for each date together with their unpacked
     * folders.
     */
    public void deleteOldData() {

        //刪除數據
        LocalFileUtil localFileUtil = new LocalFileUtil(this);
        Map<String, Object> data = localFileUtil.GetMap("paper-info");
        if (data != null) {
            Iterator iterator = data.keySet().iterator();
            while (iterator.hasNext()) {
                String newspaper = iterator.next().toString();
                try {
                    // A value that is not such a list, or a map without a 'date', throws inside
                    // the try; the stack trace is printed and the loop moves on to the next key.
                    List<Map<String, Object>> json = (List<Map<String, Object>>) data.get(newspaper);

                    // The loop stops one short of the end, so the last map in each list keeps its
                    // files; a list of one entry or none deletes nothing.
                    for (int i = 0; i < json.size() - 1; i++) {
                        // The key 'paper' is mapped to the folder name 'hket', and that rename
                        // holds for the rest of this key's loop.
                        if (newspaper.equalsIgnoreCase("paper")) {
                            newspaper = "hket";
                        }
                        Map<String, Object> map = json.get(i);

                        //text
                        File textFile = new File(getFilesDir().getAbsolutePath() + "/iet_text/text/" + newspaper);
                        // For date D and paper P the paths are iet_text/text/P/D_P_text.zip and
                        // its folder D_P_text, then iet_text/image/P/D_P_images.zip and its folder
                        // D_P_images, all under the files directory.
                        File zip = new File(textFile, map.get("date").toString() + "_" + newspaper + "_text.zip");

                        if (zip.exists()) {
                            deleteRecursive(zip);
                        }

                        File fileName = new File(getFilesDir().getAbsolutePath() + "/iet_text/text/" + newspaper + "/" + map.get("date").toString() + "_" + newspaper + "_text");

                        if (fileName.exists()) {
                            deleteRecursive(fileName);
                        }

                        //image
                        File imageFile = new File(getFilesDir().getAbsolutePath() + "/iet_text/image/" + newspaper);
                        File zipimage = new File(imageFile, map.get("date").toString() + "_" + newspaper + "_images.zip");

                        if (zipimage.exists()) {
                            deleteRecursive(zipimage);
                        }

                        File fileNameImage = new File(getFilesDir().getAbsolutePath() + "/iet_text/image/" + newspaper + "/" + map.get("date").toString() + "_" + newspaper + "_images");

                        if (fileNameImage.exists()) {
                            deleteRecursive(fileNameImage);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes children before their directory, a post-order walk, because File.delete fails on a
     * directory that is not empty. The result of delete is ignored.
     */
    public void deleteRecursive(File fileOrDirectory) {//刪除文檔方法
        Log.d("test", "delete path = " + fileOrDirectory.getAbsolutePath());
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())//listFiles获取的是该目录下文件，和递归结合则相当于是对文件树的后序遍历
                deleteRecursive(child);
        }
        fileOrDirectory.delete();//对文件进行删除
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i("test", "tabsPosition" + tabsPosition);
        deleteOldArticleHTML();

        // The version is checked again only while application's force-update flag is set; onStop
        // sets that flag when the app has gone to the background.
        if (application.getCheckForceUpdate() && ConnectivityUtil.isConnected(getApplicationContext())) {
            //check force update version
            String versionUrl = "http://textapp.dorvarix.com/epcapp-app/text-api-epc/check-version?os=android&version=VERSIONNUM".replace("VERSIONNUM", SystemUtils.getVersionName(MainActivity.this));
            RelatedStocksAsyncTask asyncTask = new RelatedStocksAsyncTask();
            asyncTask.delegate = MainActivity.this;
            asyncTask.executeOnExecutor(RelatedStocksAsyncTask.THREAD_POOL_EXECUTOR, versionUrl, "checkVersion");
        }

        // Applies the header again for the current menuHeader and headerName, which may have
        // changed while another screen was showing.
        initMenuHeader();

        initCustomTab();

        Log.d(TAG, "Main On Resume");
        Log.d(TAG, "tabs replace = " + tabsReplace);
        Log.d(TAG, "search replace = " + searchReplace);

        if (ConnectivityUtil.isConnected(getApplicationContext())) {
            RelatedStocksAsyncTask asyncTask = new RelatedStocksAsyncTask();
            // Uses the same delegate as the version check; objectFinish tells the two replies
            // apart by the 'index' code.
            asyncTask.delegate = mAsync;
            asyncTask.executeOnExecutor(RelatedStocksAsyncTask.THREAD_POOL_EXECUTOR, url, "index");
        }
        indexBarShow = PreferencesUtils.getInstance(MainActivity.this).getIndexBarShow();

        // Index bar visibility follows the preference only on the home layout; on other layouts it
        // is left unchanged.
        if(menuHeader) {
            if (indexBarShow.equalsIgnoreCase(getResources().getString(R.string.disable))) {
                indexLayout.setVisibility(View.GONE);
            } else {
                indexLayout.setVisibility(View.VISIBLE);
            }
        }

        Boolean notificationPush = false;
        String notificationCreateTimes = "";
        Intent intent = getIntent();
        // A push-opened start is tracked once: the detail-page action when a usable articleId is
        // present, otherwise the app-open action, with createTimes as the label. Removing the
        // extra stops a later resume from tracking it again.
        if (intent.hasExtra("notificationPush")) {
            notificationPush = intent.getExtras().getBoolean("notificationPush");
            if (intent.hasExtra("createTimes")) {
                notificationCreateTimes = intent.getStringExtra("createTimes").toString();
            }

            // A usable articleId is non-null, not empty and not the text 'null'; the same test is
            // applied below before the article is opened.
            if (intent.getStringExtra("articleId") != null && !intent.getStringExtra("articleId").equalsIgnoreCase("") && !intent.getStringExtra("articleId").equalsIgnoreCase("null")) {
                application.trackEvent(getApplicationContext(), getApplicationContext().getResources().getString(R.string.ga_category_PUSH_notification), getApplicationContext().getResources().getString(R.string.ga_action_notification_detail_page), notificationCreateTimes);
            } else {
                application.trackEvent(getApplicationContext(), getApplicationContext().getResources().getString(R.string.ga_category_PUSH_notification), getApplicationContext().getResources().getString(R.string.ga_action_notification_app_open), notificationCreateTimes);
            }
            getIntent().removeExtra("notificationPush");
        }

        // deeplink is true only when the extra says so; the extra is removed, so later resumes
        // read false.
        if (intent.hasExtra("deeplink")) {
            deeplink = intent.getExtras().getBoolean("deeplink");
            getIntent().removeExtra("deeplink");
        } else {
            deeplink = false;
        }

        String articleIdTest = intent.getStringExtra("articleId");
        Log.d("test", articleIdTest == null ? "art is main null" : "art is main " + articleIdTest);

        // The articleId extra is copied into the field and removed from the intent, so it is
        // opened only once per delivery.
        if (intent.getStringExtra("articleId") != null && !intent.getStringExtra("articleId").equalsIgnoreCase("") && !intent.getStringExtra("articleId").equalsIgnoreCase("null")) {
            Log.d("test", "appstart11 main articleId = " + intent.getStringExtra("articleId"));

            articleId = intent.getStringExtra("articleId");
            getIntent().removeExtra("articleId");
        }

        // Builds a one-item article list with position 0 pointing at it, and clears articleId
        // before starting ArticleActivity so the next resume does not open the article again.
        if (articleId != null) {

            ArrayList<Map<String, Object>> articleList = new ArrayList<>();
            Map<String, Object> map = new HashMap<>();
            map.put("id", 0);
            map.put("articleId", articleId);
            articleList.add(map);
            Intent articleIntent = new Intent(getApplicationContext(), ArticleActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            articleIntent.putExtra("position", 0);
            articleIntent.putExtra("arraylist", articleList);
            articleIntent.putExtra("type", "hket");
            articleIntent.putExtra("title", "首頁");
            articleIntent.putExtra("headerName", headerName);
            articleIntent.putExtra("deeplink", deeplink);
            articleIntent.putExtra("notificationPush", notificationPush);
            articleIntent.putExtra("notificationCreateTimes", notificationCreateTimes);
            articleIntent.putExtra("menuHeader", false);
            articleId = null;
            startActivity(articleIntent);
        }
    }

    /**
     * Sizes each footer button to a fifth of the screen width and wires up its click. Each click
     * calls bottomTabReplace first, so the highlight moves even when the device is offline and
     * only the offline dialog follows.
     */
    public void initBottomBar() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        // On a display 1080 pixels wide each button is 216 pixels wide; the margins are raw
        // pixels, 10 above and 11 below.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width / 5, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 10, 0, 11);

        final LinearLayout footHomeScreen = (LinearLayout) findViewById(R.id.footerHomePage);
        if (footHomeScreen != null) {
            footHomeScreen.setLayoutParams(params);
        }
        footHomeScreen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Home: resets to the full menu at tab 0 with the logo header, like backFunction,
                // but leaves realTime as it is.
                bottomTabReplace(true, false, false, false, false);
                if (!NetworkStateUtils.isInternetConnected(MainActivity.this)) {
                    showOfflineDialog(footHomeScreen);
                } else {
                    tabsReplace = true;
                    tabsPosition = 0;
                    menuHeader = true;
                    video = false;
                    menuList = localFileUtil.getMenuList();
                    headerName = null;

                    initMenuHeader();
                    initTabFragment(null, tabsPosition, tabsReplace);
                    tabsReplace = false;
                }
            }
        });

        LinearLayout footSearch = (LinearLayout) findViewById(R.id.foot_search);
        if (footSearch != null) {
            footSearch.setLayoutParams(params);
        }
        footSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Search: shows the search fragment with the search string as the header and an
                // empty keyWord, so the intent's keyword extra decides the query.
                bottomTabReplace(false, true, false, false, false);
                if (!NetworkStateUtils.isInternetConnected(MainActivity.this)) {
                    showOfflineDialog(footSearch);
                } else {
                    tabsReplace = false;
                    searchReplace = true;
                    headerName = getResources().getText(R.string.search).toString();
                    menuHeader = false;
                    keyWord = "";
                    video = false;

                    initMenuHeader();
                    initSearchFragment();
                    searchReplace = false;
                }
            }
        });

        LinearLayout footNotification = (LinearLayout) findViewById(R.id.foot_notification);
        if (footNotification != null) {
            footNotification.setLayoutParams(params);
            footNotification.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    bottomTabReplace(false, false, true, false, false);
                    if (!NetworkStateUtils.isInternetConnected(MainActivity.this)) {
                        showOfflineDialog(footNotification);
                    } else {
                        LocalFileUtil localFileUtil = new LocalFileUtil(MainActivity.this);
                        ArrayList<Map<String, Object>> menuList = localFileUtil.getMenuList();
                        // Looks up the menu entry whose signatureCode is epc-property-news. With a
                        // sub-menu, its sub-items become menuList at tab 0 under a fixed header
                        // with the back button; without one, the full menu opens at that entry's
                        // id minus one with the logo header.
                        for (Map<String, Object> data : menuList) {
                            int menuId = Integer.valueOf(data.get("id").toString());
                            if (data.get("signatureCode").toString().equalsIgnoreCase("epc-property-news")) {
                                int position = menuId - 1;
                                // Here a sub-menu counts when it is non-null and its text is not
                                // 'null'.
                                if (data.get("subMenu") != null && "null".equals(data.get("subMenu").toString()) == false) {

                                    List<Object> subSubMenu = (List<Object>) data.get("subMenu");
                                    Log.d("test", "have submenu");

                                    ArrayList<Map<String, Object>> tabSubMenu = new ArrayList<Map<String, Object>>();
                                    for (Object subMenu : subSubMenu) {
                                        Map<String, Object> object = (Map<String, Object>) subMenu;
                                        tabSubMenu.add(object);
                                    }
                                    tabsReplace = false;
                                    estatenewsReplace = true;
                                    menuHeader = false;
                                    // mainId records the parent's zero-based position while its
                                    // children are shown.
                                    mainId = position;
                                    headerName = "地產新聞";
                                    video = false;
                                    MainActivity.this.menuList = tabSubMenu;
                                    tabsPosition = 0;
                                } else {
                                    tabsReplace = false;
                                    estatenewsReplace = true;
                                    tabsPosition = position;
                                    menuHeader = true;
                                    video = false;
                                    headerName = null;
                                    MainActivity.this.menuList = localFileUtil.getMenuList();
                                }

                                initMenuHeader();
                                // The replace argument is true here, so the content fragment is
                                // replaced; the flag is cleared right after, so the next use
                                // starts from false.
                                initTabFragment(null, tabsPosition, estatenewsReplace);
                                estatenewsReplace = false;
                            }
                        }
                    }
                }
            });
        }

        LinearLayout footLogin = (LinearLayout) findViewById(R.id.foot_login);
        if (footLogin != null) {
            footLogin.setLayoutParams(params);
            footLogin.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    bottomTabReplace(false, false, false, true, false);

                    LocalFileUtil localFileUtil = new LocalFileUtil(MainActivity.this);
                    ArrayList<Map<String, Object>> menuList = localFileUtil.getMenuList();
                    // Same scheme as the previous button, for the epc-video entry, but with no
                    // offline check and with video set to true in both branches.
                    for (Map<String, Object> data : menuList) {
                        int menuId = Integer.valueOf(data.get("id").toString());
                        if (data.get("signatureCode").toString().equalsIgnoreCase("epc-video")) {
                            int position = menuId - 1;
                            if (data.get("subMenu") != null && "null".equals(data.get("subMenu").toString()) == false) {

                                List<Object> subSubMenu = (List<Object>) data.get("subMenu");
                                Log.d("test", "have submenu");

                                ArrayList<Map<String, Object>> tabSubMenu = new ArrayList<Map<String, Object>>();
                                for (Object subMenu : subSubMenu) {
                                    Map<String, Object> object = (Map<String, Object>) subMenu;
                                    tabSubMenu.add(object);
                                }
                                tabsReplace = false;
                                epcvideoReplace = true;
                                menuHeader = false;
                                mainId = position;
                                headerName = "視頻新聞";
                                MainActivity.this.menuList = tabSubMenu;
                                tabsPosition = 0;
                                video = true;
                            } else {
                                tabsReplace = false;
                                epcvideoReplace = true;
                                tabsPosition = position;
                                menuHeader = true;
                                headerName = null;
                                MainActivity.this.menuList = localFileUtil.getMenuList();
                                video = true;
                            }

                            initMenuHeader();
                            initTabFragment(null, tabsPosition, epcvideoReplace);
                            epcvideoReplace = false;
                        }
                    }
                }
            });
        }

        LinearLayout footmore = (LinearLayout) findViewById(R.id.foot_more);
        if (footmore != null) {
            footmore.setLayoutParams(params);
            footmore.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    bottomTabReplace(false, false, false, false, true);
                    if (!NetworkStateUtils.isInternetConnected(MainActivity.this)) {
                        showOfflineDialog(footmore);
                    } else {
                        LocalFileUtil localFileUtil = new LocalFileUtil(MainActivity.this);
                        ArrayList<Map<String, Object>> menuList = localFileUtil.getMenuList();
                        // Same scheme again, for the epc-expert-station entry, with video false in
                        // both branches.
                        for (Map<String, Object> data : menuList) {
                            int menuId = Integer.valueOf(data.get("id").toString());
                            if (data.get("signatureCode").toString().equalsIgnoreCase("epc-expert-station")) {
                                int position = menuId - 1;
                                if (data.get("subMenu") != null && "null".equals(data.get("subMenu").toString()) == false) {

                                    List<Object> subSubMenu = (List<Object>) data.get("subMenu");
                                    Log.d("test", "have submenu");

                                    ArrayList<Map<String, Object>> tabSubMenu = new ArrayList<Map<String, Object>>();
                                    for (Object setting : subSubMenu) {
                                        Map<String, Object> object = (Map<String, Object>) setting;
                                        tabSubMenu.add(object);
                                    }

                                    tabsReplace = false;
                                    masterReplace = true;
                                    menuHeader = false;
                                    mainId = position;
                                    video = false;
                                    headerName = "專家站";
                                    MainActivity.this.menuList = tabSubMenu;
                                    tabsPosition = 0;
                                } else {
                                    tabsReplace = false;
                                    masterReplace = true;
                                    tabsPosition = position;
                                    headerName = null;
                                    menuHeader = true;
                                    video = false;
                                    MainActivity.this.menuList = localFileUtil.getMenuList();
                                }

                                initMenuHeader();
                                initTabFragment(null, tabsPosition, masterReplace);
                                masterReplace = false;
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Applies menuHeader and headerName to the header: the logo when menuHeader is true, the back
     * button when it is false, and headerName or an empty string as the text. It sets the click
     * listeners again on each call, replacing the earlier ones, so it can run after every
     * navigation.
     */
    public void initMenuHeader() {

        backSelect = true;

        TextView backBtn = (TextView) findViewById(R.id.header_back);
        if (backBtn != null) {
            backBtn.setVisibility(menuHeader ? View.GONE : View.VISIBLE);
            backBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    backFunction();
                }
            });
        }

        ImageView logoBtn = (ImageView) findViewById(R.id.header_logo_button);
        if (logoBtn != null) {
            logoBtn.setVisibility(menuHeader ? View.VISIBLE : View.GONE);
            logoBtn.setOnClickListener(new View.OnClickListener() {
                // Returns to the home tab like the home footer button, but without the offline
                // check.
                public void onClick(View v) {

                    bottomTabReplace(true, false, false, false, false);
                    tabsReplace = true;
                    tabsPosition = 0;
                    menuHeader = true;
                    video = false;
                    menuList = localFileUtil.getMenuList();
                    headerName = null;

                    initMenuHeader();
                    initTabFragment(null, tabsPosition, tabsReplace);
                }
            });
        }

        TextView headerText = (TextView) findViewById(R.id.headerText);
        if (headerText != null) {
            if (headerName != null) {
                headerText.setText(headerName);
            } else {
                headerText.setText("");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("test", "Main on stop");

        if (!LifecycleHandler.isApplicationInForeground() && !LifecycleHandler.isApplicationVisible()) {
            Log.d("test", " lifecyclehandler not visible and not in foreground");
            application.setCheckForceUpdate(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("test", "main on restart");
    }

    /**
     * Builds SearchFragment with keyWord when that is non-empty, otherwise with the intent's
     * keyword extra, plus the intent's stockId. keyWord must not be null here. The top back-stack
     * entry is popped before the new transaction is committed into content_fragment.
     */
    public void initSearchFragment() {
        String keyword = getIntent().getStringExtra("keyword");
        String stockId = getIntent().getStringExtra("stockId");

        keyword = keyWord.equalsIgnoreCase("") ? keyword : keyWord;

        Log.d("test", "main on initSearchFragment " + keyword);
        SearchFragment fragment = SearchFragment.newInstence(getApplicationContext(), keyword, stockId);
        getSupportFragmentManager().popBackStack();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if ((searchReplace = true)) {
            ft.replace(R.id.content_fragment, fragment);
        } else {
            ft.add(R.id.content_fragment, fragment);
        }
        ft.commit();

        if (tabsReplace) {
            tabsReplace = false;
        }
    }

    /**
     * Creates a TabFragment from the current menuList, realTime, headerName and video fields
     * together with the given position and replace flag, so callers set those fields first. It
     * replaces the content when replace is true and adds on top otherwise, under the tag
     * 'tabFragment'. It does nothing when savedInstanceState is non-null, because the fragment
     * manager restores the existing fragments after recreation.
     */
    public void initTabFragment(Bundle savedInstanceState, int position, Boolean replace) {
        if (savedInstanceState == null) {

            TabFragment fragment = TabFragment.newInstance(getApplicationContext(), position, replace, menuList, realTime, headerName, video);
            // The pop is queued ahead of this transaction, so it runs first.
            getSupportFragmentManager().popBackStack();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if ((replace)) {
                ft.replace(R.id.content_fragment, fragment, "tabFragment");
            } else {
                ft.add(R.id.content_fragment, fragment, "tabFragment");
            }
            ft.commit();
            // Clears tabsReplace so that a later call does not carry the flag over; the replace
            // argument already holds the value that was passed in.
            if (tabsReplace) {
                tabsReplace = false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (!BackHandlerHelper.handleBackPress(this)) {
            if (!menuHeader) {
                backFunction();
            } else {
                this.exit(this);
            }
        }
    }

    /**
     * Resets every shared navigation field to the home state: full menu, tab 0, logo header, no
     * header name, and video and realTime off. It then highlights the home footer button and
     * rebuilds the header and the tab fragment in replace mode.
     */
    private void backFunction() {
        bottomTabReplace(true, false, false, false, false);
        tabsReplace = true;
        tabsPosition = 0;
        menuHeader = true;
        menuList = localFileUtil.getMenuList();
        headerName = null;

        video = false;
        if (realTime) {
            realTime = false;
        }

        initMenuHeader();
        initTabFragment(null, tabsPosition, tabsReplace);
    }

    @Override
    public void updateWithConnection(boolean connection) {
        Log.d("MainActivity", "End data ...");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "Main On new intent");
        // setIntent makes the new extras visible to getIntent() in onResume, which follows. A
        // missing extra resets its flag to false, except menuHeader, which resets to true. A
        // search or tab flag then builds that content, from the sent sub-menu if there is one.
        setIntent(intent);

        tabsReplace = getIntent().getBooleanExtra("tabsReplace", false);
        tabsPaper = getIntent().getBooleanExtra("tabsPAPER", false);
        searchReplace = getIntent().getBooleanExtra("searchReplace", false);
        bookmarkReplace = getIntent().getBooleanExtra("bookmarkReplace", false);
        estatenewsReplace = getIntent().getBooleanExtra("estatenewsReplace", false);
        epcvideoReplace = getIntent().getBooleanExtra("epcvideoReplace", false);
        masterReplace = getIntent().getBooleanExtra("masterReplace", false);
        menuHeader = getIntent().getBooleanExtra("menuHeader", true);
        headerName = getIntent().getStringExtra("headerName");
        realTime = getIntent().getBooleanExtra("realTime", false);
        video = getIntent().getBooleanExtra("video", false);
        mainId = getIntent().getIntExtra("mainId", 0);
        if (searchReplace) {
            keyWord = "";
            initMenuHeader();
            initSearchFragment();
            searchReplace = false;
        } else if (tabsReplace || estatenewsReplace || epcvideoReplace || masterReplace) {
            // The sub-menu arrives as a serializable extra; when it is absent the full menu is
            // reloaded, and tabsPosition indexes whichever list was chosen.
            ArrayList<Map<String, Object>> subMenu = (ArrayList<Map<String, Object>>) getIntent().getSerializableExtra("tabsSubMenu");
            menuList = subMenu != null ? subMenu : localFileUtil.getMenuList();
            tabsPosition = getIntent().getIntExtra("tabsPosition", 0);
            initMenuHeader();
            // Always replaces the content fragment, whichever flag selected this branch;
            // initTabFragment clears tabsReplace, but the other three flags keep the values read
            // from the intent until another path resets them.
            initTabFragment(null, tabsPosition, true);
        }
    }

    @Override
    public void setData() {
    }

    @Override
    public void objectFinish(Map<String, Object> result, String signatureCode) {
        if (signatureCode.equalsIgnoreCase("index")) {
            Log.d("test", "refresh index");
            PreferencesUtils preferencesUtils = PreferencesUtils.getInstance(MainActivity.this);
            // upDownColor chooses the colour scheme: 'Up Red Down Green' colours rises red and
            // falls green, and any other value swaps the two.
            String upDownColor = preferencesUtils.getUpDownColor();
            List<Object> indexInfo = (List<Object>) result.get("indexInfo");
            String sehktime = "";

            if (result.get("sehktime") != null) {
                sehktime = result.get("sehktime").toString();
            }

            // Each index adds 'name', 'nominal' and 'change' separated by three spaces, followed
            // by '  ‧  ' or, for the last index, five spaces. cnt counts the indices to find the
            // last one.
            int cnt = 0;
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
            if (indexInfo != null) {
                for (Object info : indexInfo) {
                    Map<String, Object> indexMap = (Map<String, Object>) info;

                    stringBuilder.append(indexMap.get("name").toString() + "   ");
                    // Example: name 'HSI', nominal '20000', change '+100'. The builder holds 'HSI
                    // ' (6 chars), so startString is 6. After '20000   ' is added the length is
                    // 14, and the span from 6 to 13 covers the number plus two of its three
                    // spaces.
                    int startString = stringBuilder.length();
                    stringBuilder.append(indexMap.get("nominal").toString() + "   ");

                    // A change containing '+' counts as a rise; anything else, including '0',
                    // counts as a fall.
                    if (indexMap.get("change").toString().contains("+")) {
                        if (upDownColor.equalsIgnoreCase("Up Red Down Green")) {
                            stringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MainActivity.this, R.color.index_bar_red)), startString, (stringBuilder.length() - 1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            stringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MainActivity.this, R.color.index_bar_green)), startString, (stringBuilder.length() - 1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    } else {
                        if (upDownColor.equalsIgnoreCase("Up Red Down Green")) {
                            stringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MainActivity.this, R.color.index_bar_green)), startString, (stringBuilder.length() - 1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            stringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MainActivity.this, R.color.index_bar_red)), startString, (stringBuilder.length() - 1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                    // Continuing the example, startIndx is 14 and '+100  ‧  ' brings the length to
                    // 23. Both separators are five characters long, so ending the span at length
                    // minus 5 colours exactly '+100', from 14 to 18.
                    int startIndx = stringBuilder.length();
                    if (cnt != indexInfo.size() - 1) {
                        stringBuilder.append(indexMap.get("change").toString() + "  ‧  ");
                    } else {
                        stringBuilder.append(indexMap.get("change").toString() + "     ");
                    }

                    if (indexMap.get("change").toString().contains("+")) {
                        if (upDownColor.equalsIgnoreCase("Up Red Down Green")) {
                            stringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MainActivity.this, R.color.index_bar_red)), startIndx, (stringBuilder.length() - 5), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            stringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MainActivity.this, R.color.index_bar_green)), startIndx, (stringBuilder.length() - 5), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    } else {
                        if (upDownColor.equalsIgnoreCase("Up Red Down Green")) {
                            stringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MainActivity.this, R.color.index_bar_green)), startIndx, (stringBuilder.length() - 5), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            stringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MainActivity.this, R.color.index_bar_red)), startIndx, (stringBuilder.length() - 5), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    cnt++;
                }
            }

            // sehktime starts as an empty string and is never null, so the update-time text is
            // always added, with an empty value passed to formatToChineseDate when the reply had
            // none. The span again stops before the five trailing spaces.
            if (sehktime != null) {
                int startString = stringBuilder.length();
                stringBuilder.append("最後更新時間：" + StringUtils.formatToChineseDate(sehktime) + "     ");
                stringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MainActivity.this, R.color.index_update_time)), startString, (stringBuilder.length() - 5), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Sets the text and starts the ScrollTextView scrolling only when that view exists in
            // the layout.
            if (stockIndex != null) {
                stockIndex.setText(stringBuilder);
                stockIndex.startScroll();
            }

        } else if (signatureCode.equalsIgnoreCase("checkVersion")) {
            Log.d("test", "checkVersion");

            // A null or empty reply, a missing key, or a key whose text is 'null' all leave the
            // screen unchanged.
            if ((result == null) || (result.isEmpty())) {

            } else {
                if ((result.get("error") == null) || (result.get("description") == null) || (result.get("updateUrl") == null)) {

                } else if (result.get("error").toString().equalsIgnoreCase("null") || result.get("description").toString().equalsIgnoreCase("null") || result.get("updateUrl").toString().equalsIgnoreCase("null")) {

                } else {
                    showForceUpdateDialog(result.get("error").toString(), result.get("description").toString(), result.get("updateUrl").toString());
                }
            }
        }
    }

    /**
     * The remaining AsyncResponse callbacks have no work in this activity.
     */
    @Override
    public void processFinish(Map<String, Object> result) {
    }

    @Override
    public void getImageList(List<Object> imageList) {

    }

    @Override
    public void DownloadFinish(Boolean result) {

    }

    @Override
    public void listFinish(ArrayList<Map<String, Object>> result) {

    }

    private void getData() {
    }

    /**
     * Fills the drawer with one row per menu entry and sets application, which later code needs.
     * Each row shows a coloured glyph from the icon font, the entry's chiName, and, through
     * initListSubItem, an expandable grid of its sub-items. Clearing settingList first stops
     * repeated calls from doubling the rows.
     */
    public void initMenuSubItem() {
        if (settingList.getChildCount() != 0) {
            settingList.removeAllViews();
        }
        application = (EpcApp) getApplication();
        LocalFileUtil localFileUtil = new LocalFileUtil(this);
        ArrayList<Map<String, Object>> menuList = localFileUtil.getMenuList();
        for (Map<String, Object> data : menuList) {
            LayoutInflater inflater = this.getLayoutInflater();
            final View subItem = inflater.inflate(R.layout.drawer_list_item, null);

            // Menu ids are one-based; a click maps the id to tab index id minus one.
            final int menuId = Integer.valueOf(data.get("id").toString());

            // Colour resource chosen by ColorUtil from the signatureCode; it is also passed on for
            // the sub-item icons.
            int iconColorTest = ColorUtil.getChiNameColorCode(data.get("signatureCode").toString()); //ICON顏色

            final List<Object> submenu = new ArrayList<>();
            final ArrayList<Map<String, Object>> tabSubMenu = new ArrayList<Map<String, Object>>();
            final List<Object> subMenuList;
            // submenu stays empty unless the value is non-null and not the text 'null'; whether it
            // is empty decides both the click branch and whether initListSubItem shows the arrow.
            if (data.get("subMenu") != null && "null".equals(data.get("subMenu").toString()) == false) {
                subMenuList = (List<Object>) data.get("subMenu");
                submenu.addAll(subMenuList);
                Log.d("test", "have submenu");
            }

            TextView iconText = (TextView) subItem.findViewById(R.id.drawer_listItem_imageView);
            Typeface typeface = Typeface.createFromAsset(getAssets(), "hket-icon.ttf");
            iconText.setTypeface(typeface);
            iconText.setTextColor(ContextCompat.getColor(this, iconColorTest));

            // home-list gets its own glyph, and every other entry uses one shared glyph.
            if (data.get("signatureCode").toString().equalsIgnoreCase("home-list")) {
                iconText.setText(String.valueOf('\uE934'));
            } else {
                iconText.setText(String.valueOf('\ue90a'));
            }

            if (data.get("signatureCode").toString().equalsIgnoreCase("realtime-list-all")) {
            }

            TextView menuItemText = (TextView) subItem.findViewById(R.id.drawer_listItem_text);
            menuItemText.setText(data.get("chiName").toString());

            initListSubItem(subItem, submenu, iconColorTest, data.get("chiName").toString(), menuId, data.get("signatureCode").toString());

            // tabSubMenu holds the same sub-items typed as maps, ready to become menuList.
            for (final Object object : submenu) {
                Map<String, Object> data1 = (Map<String, Object>) object;
                tabSubMenu.add(data1);
            }

            subItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!NetworkStateUtils.isInternetConnected(MainActivity.this)) {
                        showOfflineDialog(subItem);
                    } else {
                        TextView item = (TextView) subItem.findViewById(R.id.drawer_listItem_text);
                        Log.d("test", "textview = " + item.getText());

                        int position = menuId - 1;

                        final String title = item.getText().toString();
                        final ArrayList<Map<String, Object>> realtimeSubMenu;

                        LocalFileUtil localFileUtil = new LocalFileUtil(getApplicationContext());

                        // With no sub-menu, the full menu opens at this entry's tab with the back
                        // header, and headerName keeps its previous value.
                        if (submenu.isEmpty()) {
                            tabsReplace = true;
                            tabsPosition = position;
                            menuHeader = false;
                            video = false;
                            MainActivity.this.menuList = localFileUtil.getMenuList();

                            initMenuHeader();
                            initTabFragment(null, tabsPosition, tabsReplace);

                            application.trackEvent(MainActivity.this, getResources().getString(R.string.ga_category_right_drawer), title, title);
                        } else {
                            // With a sub-menu, the children become menuList at tab 0 and the row
                            // title becomes the header. realTime is set by an exact match on
                            // '即時新聞', video by a match on the video_tabname string, and the
                            // analytics label adds the first child's chiName.
                            Map<String, Object> data = tabSubMenu.get(0);

                            realtimeSubMenu = tabSubMenu;

                            headerName = title;
                            if (title.equalsIgnoreCase("即時新聞")) {
                                Log.d("test", "title equal RealTime");
                                realTime = true;
                            } else {
                                realTime = false;
                            }
                            if (title.equalsIgnoreCase(getResources().getString(R.string.video_tabname))) {
                                Log.d("test", "title equal Video");
                                video = true;
                            } else {
                                video = false;
                            }

                            tabsReplace = true;
                            MainActivity.this.menuList = realtimeSubMenu;
                            menuHeader = false;
                            tabsPosition = 0;
                            initMenuHeader();

                            // Titles containing 報章 update the header and the fields but build no
                            // tab fragment.
                            if(!title.contains("報章")) {
                                initTabFragment(null, tabsPosition, tabsReplace);
                            }
                            application.trackEvent(getApplicationContext(), getResources().getString(R.string.ga_category_right_drawer), title, title + " - " + data.get("chiName").toString());
                        }
                        // Hides menuLayout after any online click, whichever branch ran.
                        menuLayout.setVisibility(View.GONE);
                    }
                }
            });

            settingList.addView(subItem);
        }
    }

    /**
     * Builds the sub-item grid inside a drawer row and the arrow that expands it; a row without
     * sub-items hides the arrow. Expanding one row first collapses every expanded row under
     * settingMenuLayout and resets its arrow glyph, so after an expand only the tapped row is
     * open.
     */
    public void initListSubItem(View subItem, List<Object> subMenu, int iconColor, final String title, final int menuId, final String signatureCode) {

        LinearLayout subItemList = (LinearLayout) subItem.findViewById(R.id.subItem);
        final TextView rightArrow = (TextView) subItem.findViewById(R.id.drawer_listItem_right_arrow);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "hket-icon.ttf");
        rightArrow.setTypeface(typeface);
        rightArrow.setText(String.valueOf('\ue904'));

        if (!subMenu.isEmpty()) {
            rightArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("test", "drawItem: rightArrow onclick " + getTitle());
                    if (subItemList.getVisibility() == View.GONE) {

                        LinearLayout allSubItemList = (LinearLayout) findViewById(R.id.settingMenuLayout);

                        for (int item = 0; item < allSubItemList.getChildCount(); item++) {
                            LinearLayout itemList = (LinearLayout) allSubItemList.getChildAt(item).findViewById(R.id.subItem);
                            TextView arrow = (TextView) allSubItemList.getChildAt(item).findViewById(R.id.drawer_listItem_right_arrow);
                            if (itemList != null && itemList.getVisibility() == View.VISIBLE) {
                                if (arrow != null) {
                                    itemList.setVisibility(View.GONE);

                                    Typeface typeface = Typeface.createFromAsset(getAssets(), "hket-icon.ttf");
                                    arrow.setTypeface(typeface);
                                    arrow.setText(String.valueOf('\ue904'));
                                }
                            }
                        }
                        subItemList.setVisibility(View.VISIBLE);
                        rightArrow.setText(String.valueOf('\ue905'));
                    } else if (subItemList.getVisibility() == View.VISIBLE) {
                        subItemList.setVisibility(View.GONE);
                        rightArrow.setText(String.valueOf('\ue904'));
                    }
                }
            });
            // subMenuList is the list that each sub-item click installs as menuList, so a
            // sub-item's tag minus one indexes into it.
            final ArrayList<Map<String, Object>> subMenuList = new ArrayList<>();
            for (final Object o : subMenu) {
                Map<String, Object> data = (Map<String, Object>) o;
                subMenuList.add(data);
            }

            // Places two sub-items per row: the body advances index once itself and the loop
            // header advances it again. For five items the rows hold 0 and 1, then 2 and 3, then 4
            // alone, where the early break adds the half-filled row.
            for (int index = 0; index < subMenu.size(); index++) {
                LinearLayout tmpList = new LinearLayout(MainActivity.this);
                tmpList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.menu_list_height)));
                tmpList.setGravity(Gravity.CENTER_VERTICAL);
                tmpList.setOrientation(LinearLayout.HORIZONTAL);

                Map<String, Object> data1 = (Map<String, Object>) subMenu.get(index);

                final TextView name1 = new TextView(MainActivity.this);
                // TableLayout.LayoutParams extends LinearLayout.LayoutParams, so the 0.5 weight
                // lets the two names share the row's spare width equally.
                TableLayout.LayoutParams param1 = new TableLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
                param1.setMargins(10, 0, 50, 0);
                name1.setLayoutParams(param1);
                name1.setText(data1.get("chiName").toString());
                name1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                // The tag holds the sub-item's id; a click uses it minus one as tabsPosition, so
                // id 2 opens index 1 of subMenuList.
                name1.setTag(data1.get("id"));
                name1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Offline clicks still open the section titled '報章‧周刊'; any other section
                        // shows the offline dialog instead.
                        if (NetworkStateUtils.isInternetConnected(getApplicationContext()) || title.equalsIgnoreCase("報章‧周刊")) {
                            headerName = title;
                            menuHeader = false;
                            initMenuHeader();

                            menuList = subMenuList;
                            Log.i("test", "check111 signatureCode111 : " + signatureCode);
                            if (signatureCode.equalsIgnoreCase("epc-video")) {
                                Log.d("test", "title equal Video");
                                video = true;
                            } else {
                                video = false;
                            }

                            tabsPosition = (int) view.getTag() - 1;
                            tabsReplace = true;

                            initTabFragment(null, tabsPosition, tabsReplace);
                            application.trackEvent(getApplicationContext(), getResources().getString(R.string.ga_category_right_drawer), title, title + " - " + data1.get("chiName").toString());
                            findViewById(R.id.menuLayout).setVisibility(View.GONE);
                        } else {
                            showOfflineDialog(name1);
                        }
                    }
                });

                TextView icon1 = new TextView(MainActivity.this);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The first icon gets a 50-pixel left margin and the first name a 50-pixel right
                // margin; the second pair uses 10 on both sides, which sets the second column
                // apart.
                param.setMargins(50, 0, 10, 0);
                icon1.setLayoutParams(param);
                icon1.setGravity(Gravity.CENTER);
                icon1.setTypeface(Typeface.createFromAsset(getAssets(), "hket-icon.ttf"));
                icon1.setTextColor(ContextCompat.getColor(getApplicationContext(), iconColor));
                icon1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                icon1.setText(String.valueOf('\ue90a'));

                tmpList.addView(icon1);
                tmpList.addView(name1);
                index++;
                if (index == subMenu.size()) { //just one item in this row
                    subItemList.addView(tmpList);
                    break;
                }

                Map<String, Object> data2 = (Map<String, Object>) subMenu.get(index);

                final TextView name2 = new TextView(MainActivity.this);
                TableLayout.LayoutParams param2 = new TableLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
                param2.setMargins(10, 0, 10, 0);
                name2.setLayoutParams(param2);
                name2.setText(data2.get("chiName").toString());
                Log.i("test", "test name1" + data2.get("chiName").toString());
                name2.setTag(data2.get("id"));
                name2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                // Same handling as the first item of the row, using data2 for the label and the
                // analytics text.
                name2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (NetworkStateUtils.isInternetConnected(getApplicationContext()) || title.equalsIgnoreCase("報章‧周刊")) {
                            headerName = title;
                            menuHeader = false;

                            initMenuHeader();

                            menuList = subMenuList;
                            Log.i("test", "check222 signatureCode222 : " + signatureCode);
                            if (signatureCode.equalsIgnoreCase("epc-video")) {
                                Log.d("test", "title equal Video");
                                video = true;
                            } else {
                                video = false;
                            }

                            tabsPosition = (int) view.getTag() - 1;
                            tabsReplace = true;

                            initTabFragment(null, tabsPosition, tabsReplace);

                            application.trackEvent(getApplicationContext(), getResources().getString(R.string.ga_category_right_drawer), title, title + " - " + data2.get("chiName").toString());
                            findViewById(R.id.menuLayout).setVisibility(View.GONE);
                        } else {
                            showOfflineDialog(name2);
                        }
                    }
                });

                TextView icon2 = new TextView(MainActivity.this);
                LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                param3.setMargins(10, 0, 10, 0);
                icon2.setLayoutParams(param3);
                icon2.setGravity(Gravity.CENTER);
                icon2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                icon2.setTypeface(Typeface.createFromAsset(getAssets(), "hket-icon.ttf"));
                icon2.setTextColor(ContextCompat.getColor(this, iconColor));
                icon2.setText(String.valueOf('\ue90a'));

                tmpList.addView(icon2);
                tmpList.addView(name2);
                subItemList.addView(tmpList);
            }
        } else {
            rightArrow.setVisibility(View.GONE);
        }
    }

    /**
     * Shows ForceUpdateDialogFragment with the server's error, description and update URL under
     * the tag 'forceUpdate', dismissing any earlier dialog with that tag first so that repeated
     * checks leave one dialog. setCancelable(false) stops back presses and outside taps from
     * closing it. It uses the platform fragment manager, separate from the support manager that
     * holds the content fragments.
     */
    public void showForceUpdateDialog(String error, String description, String updateUrl) {
        android.app.FragmentManager fm = getFragmentManager();
        android.app.FragmentTransaction ft = fm.beginTransaction();

        Fragment prev = getFragmentManager().findFragmentByTag("forceUpdate");
        if (prev != null) {
            Log.d("test", "have prev");
            DialogFragment df = (DialogFragment) prev;
            df.dismiss();
        }
        ft.addToBackStack(null);
        DialogFragment newFragment = ForceUpdateDialogFragment.newInstance(error, description, updateUrl);
        newFragment.setCancelable(false);
        newFragment.show(ft, "forceUpdate");
    }

    /**
     * Takes effect at the next initCustomTab, which runs in onResume.
     */
    public void setShowCustomTab(boolean showCustomTab) {
        this.showCustomTab = showCustomTab;
    }

    /**
     * Marks one footer button as selected. For each button whose icon view exists, it records the
     * flag, applies the icon font and glyph, and colours the icon and label white when selected or
     * footer_not_select otherwise. Every caller in this file passes exactly one true argument.
     */
    public void bottomTabReplace(boolean home, boolean search, boolean notification, boolean login, boolean more) {

        if (homeScreenIcon != null) {
            this.bottom_btn_one_pager = home;

            // While tabsPaper is true the home button is drawn unselected with a different glyph,
            // even when home is true; tabsPaper is set only from onNewIntent's tabsPAPER extra.
            if (!tabsPaper && home) {
                Typeface typeface = Typeface.createFromAsset(getAssets(), "hket-icon.ttf");
                homeScreenIcon.setTypeface(typeface);
                homeScreenIcon.setText(String.valueOf('\uE934'));
                homeScreenIcon.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                homeScreenName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            } else {
                Typeface typeface = Typeface.createFromAsset(getAssets(), "hket-icon.ttf");
                homeScreenIcon.setTypeface(typeface);
                homeScreenIcon.setText(String.valueOf('\uE935'));
                homeScreenIcon.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.footer_not_select));
                homeScreenName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.footer_not_select));
            }
        }

        if (searchIcon != null) {
            this.bottom_btn_two_pager = search;
            if (search) {
                Typeface typeface = Typeface.createFromAsset(getAssets(), "hket-icon.ttf");
                searchIcon.setTypeface(typeface);
                searchIcon.setText(String.valueOf('\uE93A'));
                searchIcon.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                searchName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            } else {
                Typeface typeface = Typeface.createFromAsset(getAssets(), "hket-icon.ttf");
                searchIcon.setTypeface(typeface);
                searchIcon.setText(String.valueOf('\uE93A'));
                searchIcon.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.footer_not_select));
                searchName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.footer_not_select));
            }
        }

        // The notification and more buttons take their glyphs from the other bundled font,
        // epc-icon.ttf.
        if (notificationIcon != null) {
            this.bottom_btn_three_pager = notification;
            if (notification) {
                Typeface typeface = Typeface.createFromAsset(getAssets(), "epc-icon.ttf");
                notificationIcon.setTypeface(typeface);
                notificationIcon.setText(String.valueOf('\ue95f'));
                notificationIcon.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                notificationName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            } else {
                Typeface typeface = Typeface.createFromAsset(getAssets(), "epc-icon.ttf");
                notificationIcon.setTypeface(typeface);
                notificationIcon.setText(String.valueOf('\ue95f'));
                notificationIcon.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.footer_not_select));
                notificationName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.footer_not_select));
            }
        }

        if (loginIcon != null) {
            this.bottom_btn_four_pager = login;
            if (login) {
                Typeface typeface = Typeface.createFromAsset(getAssets(), "hket-icon.ttf");
                loginIcon.setTypeface(typeface);
                loginIcon.setText(String.valueOf('\ue932'));
                loginIcon.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                loginName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            } else {
                Typeface typeface = Typeface.createFromAsset(getAssets(), "hket-icon.ttf");
                loginIcon.setTypeface(typeface);
                loginIcon.setText(String.valueOf('\ue932'));
                loginIcon.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.footer_not_select));
                loginName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.footer_not_select));
            }
        }

        if (moreIcon != null) {
            this.bottom_btn_five_pager = more;
            if (more) {
                Typeface typeface = Typeface.createFromAsset(getAssets(), "epc-icon.ttf");
                moreIcon.setTypeface(typeface);
                moreIcon.setText(String.valueOf('\ue95d'));
                moreIcon.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                moreName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            } else {
                Typeface typeface = Typeface.createFromAsset(getAssets(), "epc-icon.ttf");
                moreIcon.setTypeface(typeface);
                moreIcon.setText(String.valueOf('\ue95d'));
                moreIcon.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.footer_not_select));
                moreName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.footer_not_select));
            }
        }
    }
}
