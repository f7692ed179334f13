/*
 * Shows one article, one advertiser page or one video inside a host that must be an
 * ArticleActivity, driven by the arguments set in newInstence. For an article, onViewCreated
 * configures the WebView and starts ArticleAsyncTask. Its result comes back through processFinish,
 * which fills the share fields, loads a local HTML file and starts one RelatedStocksAsyncTask per
 * related stock. For a video, lazyLoad runs once the page is both prepared and visible and fetches
 * metadata with RelatedStocksAsyncTask. That task reports through objectFinish with code "video",
 * and each stock request reports through the same method with code "stock". The progress dialog
 * pd, the Link_* share fields and the onTop launch guard are shared by these callbacks, so each
 * one dismisses pd and refreshes the share fields it owns.
 */
package com.dorvarix.android.text.epc.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.dorvarix.android.text.epc.EpcApp;
import com.dorvarix.android.text.epc.base.ArticleAsyncTask;
import com.dorvarix.android.text.epc.base.BaseFragment;
import com.dorvarix.android.text.epc.base.RelatedStocksAsyncTask;
import com.dorvarix.android.text.epc.util.ADUtil;
import com.dorvarix.android.text.epc.util.ColorUtil;
import com.dorvarix.android.text.epc.util.ConnectivityUtil;
import com.dorvarix.android.text.epc.util.LocalFileUtil;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.android.text.epc.widget.AsyncResponse;
import com.dorvarix.android.text.util.NetworkStateUtils;
import com.dorvarix.android.text.util.StringUtils;
import com.dorvarix.ps.text.R;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Implements AsyncResponse so both async tasks can hand results straight back to this fragment;
 * isVisible, onVisible, onInvisible and lazyLoad are hooks inherited from BaseFragment.
 */
public class ArticleFragment extends BaseFragment implements AsyncResponse {
    private final String TAG = "ArticleFragment";

    public final static String TITLE = "TITLE";
    public final static String INTENTSENDER = "sender";

    /**
     * Starts as an empty string and is replaced in onCreate; the value "AD" (any case) switches
     * the page into advertiser mode, and video instances carry an empty string here.
     */
    private String articleId = "";
    private ImageView bookmark_icon;
    private RelativeLayout topLayout, Ad_PageToPage;
    private String title, headerName, signatureCode, videoId;
    public WebView myBrowser;
    /**
     * One progress dialog shared by the article load and the video load; it is dismissed by
     * processFinish, objectFinish or by the WebView reaching 100% progress, whichever comes first.
     */
    private ProgressDialog pd;
    private String summary = null;
    private ImageView adClose;
    /**
     * Set only at the end of onViewCreated; lazyLoad returns immediately until it is true, so no
     * view field is touched before it has been bound.
     */
    private boolean isPrepared;
    private EpcApp application;
    private LinearLayout footer, footLogin, footShare;
    private TextView share_icon;
    /**
     * True while this page is in front. Tapping an image or inline video in the WebView clears it
     * before launching another activity, so a second tap cannot launch a duplicate; onResume sets
     * it back to true.
     */
    private boolean onTop = true;
    private ArticleAsyncTask articleAsyncTask;
    private RelatedStocksAsyncTask relatedStocksAsyncTask;
    /**
     * Holds this fragment so the anonymous retry listener can assign it as the task delegate,
     * where a bare "this" would refer to the listener.
     */
    private AsyncResponse mAsync = this;

    private FrameLayout customViewContainer;
    /**
     * Non-null only while the WebView's fullscreen video view is shown; inCustomView reads it and
     * onHideCustomView clears it.
     */
    public View mCustomView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private myWebChromeClient mWebChromeClient;
    private WebViewClient mWebViewClient;
    private ScrollView sv;
    private LinearLayout header;
    private TextView foot_login_text;
    private TextView footLoginIcon;
    private TextView loading_hint;
    private String type = "";
    private String ga_screen = "";
    private PreferencesUtils preferencesUtils;
    private RelativeLayout login_box;
    private TextView login_box_text;
    private FancyButton login_box_login, login_box_subscribe;
    private RelativeLayout publisherAdView_Fixed;
    private LinearLayout linearLayout;
    /**
     * Boxed Booleans unboxed in plain if-tests; video is always set from the arguments in
     * onCreate, and checkSimpleMode is set in onViewCreated, so both must be read only after those
     * run.
     */
    private Boolean video, checkSimpleMode;
    private static View mPlayButton;
    private TextView videoDescription, videoHeader, videoLength;
    private LinearLayout videoLayout;
    private RelativeLayout videoCoverLayout, video_vide_layout;
    private ImageView videoCover, videoCoverIcon;
    private WebView videoSimpleMode;
    private ViewGroup videoWithAdPlayback;
    private TextView share_facebook;
    private TextView share_whatsapp;
    private TextView share_wechat;
    private TextView share_email;
    private String Link_link;
    private LinearLayout relatedArticleDialog, relatedStocksDialog;
    private String Link_name;
    private String Link_description;
    private String Link_caption;
    private String Link_picture;
    /**
     * Base share URL from the loaded result; initFooterShare appends a fixed query string to it to
     * build Link_link.
     */
    private String Link_shareDesktopUrl;
    /**
     * Captured from the article result and forwarded to ImageZoomActivity when an image link in
     * the page is tapped.
     */
    private String contentImport;
    private WebSettings websettings;
    private LinearLayout articleShareLayout;
    private TextView condition;

    /**
     * Raised by onVisible and consumed by sendGA, so the screen view is sent once per time the
     * page becomes visible rather than on every result.
     */
    public Boolean firstInFragment = false;
    private Toast bookmarkToast;

    private ADUtil adUtil;
    private PublisherAdView FixedAd;

    private ViewGroup FixedAd_Layout;

    /**
     * Factory for an article page: the id goes into articleId, videoId is blank and video is
     * false. The capacity 1 passed to Bundle is only a sizing hint; the bundle grows to hold all
     * seven entries.
     */
    public static final ArticleFragment newInstence(String id, String type, String title, String headerName, String signatureCode) {
        ArticleFragment articleFragment = new ArticleFragment();
        Bundle bundle = new Bundle(1);
        bundle.putString("articleId", id);
        bundle.putString("videoId", "");
        bundle.putString("type", type);
        bundle.putString("title", title);
        bundle.putString("signatureCode", signatureCode);
        bundle.putString("headerName", headerName);
        bundle.putBoolean("video", false);
        articleFragment.setArguments(bundle);
        return articleFragment;
    }

    /**
     * Factory for a video page: the id goes into videoId and articleId is blank. No headerName is
     * stored, so onCreate falls back to an empty string for it.
     */
    public static final ArticleFragment newInstence(String id, String type, String title, Boolean video, String signatureCode) {
        ArticleFragment articleFragment = new ArticleFragment();
        Bundle bundle = new Bundle(1);
        bundle.putString("videoId", id);
        bundle.putString("articleId", "");
        bundle.putString("type", type);
        bundle.putString("title", title);
        bundle.putString("signatureCode", signatureCode);
        bundle.putBoolean("video", video);
        articleFragment.setArguments(bundle);
        return articleFragment;
    }

    /**
     * Exposes the id read from the arguments; it is an empty string for video pages.
     */
    public String getArticleId() {
        return articleId;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must come from one of the newInstence factories; a fragment created any
        // other way has no bundle here.
        Bundle bundle = getArguments();
        articleId = bundle.getString("articleId");
        type = bundle.getString("type");
        // The two-argument getString returns the default for a missing key or a stored null, so
        // title, headerName and signatureCode are never null; later calls such as
        // signatureCode.contains rely on this.
        title = bundle.getString("title", "");
        headerName = bundle.getString("headerName", "");
        signatureCode = bundle.getString("signatureCode", "");
        // No default here, so videoId is null if the key is absent; article instances store an
        // empty string instead.
        videoId = bundle.getString("videoId");
        video = bundle.getBoolean("video", false);

        if (this.articleId != null) {
            Log.d(TAG, articleId + " - onCreate");
        }

        Log.i(TAG, "check is video " + video);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.articleId != null)
            Log.d(TAG, articleId + " - onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.article_fragment, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (this.articleId != null)
            Log.d(TAG, articleId + " - onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (this.articleId != null)
            Log.d(TAG, articleId + " - onViewCreated");
        // Focus is parked on the top layout rather than the WebView, which is made non-focusable
        // just below; later steps re-request it after content or ads are inserted.
        topLayout = (RelativeLayout) getView().findViewById(R.id.topLayout);
        topLayout.requestFocus();
        myBrowser = (WebView) getView().findViewById(R.id.testView);
        myBrowser.setFocusable(false);
        preferencesUtils = PreferencesUtils.getInstance(getActivity());
        // True when the stored simple-mode preference equals the enabled text, ignoring case;
        // processFinish, objectFinish and lazyLoad read the preference again so a change made on
        // another screen is picked up.
        checkSimpleMode = preferencesUtils.getSimpleMode().equalsIgnoreCase("開啟");
        // The application object is only fetched while attached; analytics calls later go through
        // it.
        if (getActivity() != null)
            application = (EpcApp) getActivity().getApplication();
        adUtil = ADUtil.getInstance(getActivity());
        customViewContainer = (FrameLayout) getView().findViewById(R.id.customViewContainer);
        sv = (ScrollView) getView().findViewById(R.id.scrollView);
        // The header, footer and login views belong to the host activity, not to this fragment's
        // layout, so they are found through getActivity and are shared with every other page in
        // the host.
        header = (LinearLayout) getActivity().findViewById(R.id.header);
        footer = (LinearLayout) getActivity().findViewById(R.id.footer);
        foot_login_text = (TextView) getActivity().findViewById(R.id.foot_login_text);
        footLoginIcon = (TextView) getActivity().findViewById(R.id.foot_me);
        footLogin = (LinearLayout) getActivity().findViewById(R.id.foot_login);
        publisherAdView_Fixed = (RelativeLayout) getView().findViewById(R.id.publisherAdView_Fixed);
        adClose = (ImageView) getView().findViewById(R.id.btnCloseAd);
        bookmark_icon = (ImageView) getView().findViewById(R.id.bookmark_icon);
        bookmark_icon.setVisibility(View.GONE);
        share_icon = (TextView) getView().findViewById(R.id.share_Icon);
        // Uses a glyph from the icon font bundled in assets instead of an image resource.
        if (share_icon != null) {
            Typeface hketIcon;
            hketIcon = Typeface.createFromAsset(getActivity().getAssets(), "hket-icon.ttf");
            share_icon.setTypeface(hketIcon);
            share_icon.setText(String.valueOf('\uE937'));
        }
        Ad_PageToPage = (RelativeLayout) getView().findViewById(R.id.publisherAdView_PageToPage);
        loading_hint = (TextView) getView().findViewById(R.id.loading_hint);
        login_box = (RelativeLayout) getView().findViewById(R.id.login_box);
        login_box_text = (TextView) getView().findViewById(R.id.login_box_text);
        login_box_login = (FancyButton) getView().findViewById(R.id.login_box_login);
        login_box_subscribe = (FancyButton) getView().findViewById(R.id.login_box_subscribe);
        share_facebook = (TextView) getView().findViewById(R.id.share_fackbook);
        share_whatsapp = (TextView) getView().findViewById(R.id.share_whatsapp);
        share_wechat = (TextView) getView().findViewById(R.id.share_wechat);
        share_email = (TextView) getView().findViewById(R.id.share_email);
        articleShareLayout = (LinearLayout) getView().findViewById(R.id.article_share);
        footShare = (LinearLayout) getActivity().findViewById(R.id.foot_share);
        videoCover = (ImageView) getView().findViewById(R.id.videoCover);
        videoCoverLayout = (RelativeLayout) getView().findViewById(R.id.videoCoverLayout);
        video_vide_layout = (RelativeLayout) getView().findViewById(R.id.video_vide_layout);
        videoCoverIcon = (ImageView) getView().findViewById(R.id.videoCoverIcon);
        videoDescription = (TextView) getView().findViewById(R.id.videoDescription);
        videoHeader = (TextView) getView().findViewById(R.id.videoHeader);
        videoLayout = (LinearLayout) getView().findViewById(R.id.videoLayout);
        videoLength = (TextView) getView().findViewById(R.id.videoLength);
        videoSimpleMode = (WebView) getView().findViewById(R.id.simpleModeVideo);


        // Each share button is drawn as one glyph from the same bundled icon font, so the typeface
        // must be set before the text.
        Typeface hketIcon;
        hketIcon = Typeface.createFromAsset(getActivity().getAssets(), "hket-icon.ttf");
        share_facebook.setTypeface(hketIcon);
        share_facebook.setText(String.valueOf('\uE91C'));
        share_whatsapp.setTypeface(hketIcon);
        share_whatsapp.setText(String.valueOf('\uE91D'));
        share_wechat.setTypeface(hketIcon);
        share_wechat.setText(String.valueOf('\uE91E'));
        share_email.setTypeface(hketIcon);
        share_email.setText(String.valueOf('\uE91F'));

        // Returning true consumes the long press, so the WebView's own long-press handling (text
        // selection and context menu) never starts.
        myBrowser.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // A stored value of 99999 makes the page keep the WebView's current text zoom; any other
        // value is used directly as the zoom percentage.
        int articleTextSize = preferencesUtils.getArticleTextSize();
        websettings = myBrowser.getSettings();
        if (articleTextSize == 99999) {
            articleTextSize = websettings.getTextZoom();
        }
        websettings.setSupportZoom(false);
        websettings.setTextZoom(articleTextSize);
        // Overview mode with a wide viewport makes the page lay out at the viewport width and
        // start zoomed out to fit.
        websettings.setLoadWithOverviewMode(true);
        websettings.setUseWideViewPort(true);
        websettings.setDomStorageEnabled(true);
        websettings.setBuiltInZoomControls(false);
        websettings.setAllowFileAccess(true);
        websettings.setJavaScriptEnabled(true);
        websettings.setAppCacheEnabled(true);
        websettings.setSaveFormData(true);
        websettings.setDefaultTextEncodingName("utf-8");

        mWebChromeClient = new myWebChromeClient();
        // Routes taps on links in the article page: web links go to an outside viewer and the
        // custom schemes open activities inside the app.
        mWebViewClient = new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest errorCode, WebResourceError error) {
                Log.d("test", "error.getErrorCode() " + error.getErrorCode());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                Log.d("test", "on page start");
            }

            // Returning true means the tap was handled here; returning false lets the WebView load
            // the URL itself, which is the case for null URLs and for any scheme not listed.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Plain http and https links leave the app through an ACTION_VIEW intent rather
                // than loading inside the article view.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } else if (url != null && url.startsWith("image:")) {
                    Log.d("test", " on click url = " + url);
                    if (onTop) {
                        onTop = false;
                        Intent intent = new Intent(view.getContext(), ImageZoomActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("contentImport", contentImport);
                        view.getContext().startActivity(intent);
                    }
                    return true;
                } else if (url != null && url.startsWith("inline-video:")) {
                    Log.d("test", "on click url = " + url);
                    if (onTop) {
                        onTop = false;
                        Intent intent = new Intent(view.getContext(), VideoPlayerActivity.class);
                        intent.putExtra("url", url);
                        view.getContext().startActivity(intent);
                    }
                    return true;
                } else if (url != null && url.startsWith("related-document:")) {
                    Log.d("test", "on click url = " + url);
                    String[] URLScheme = url.split("\\:");
                    onTop = false;

                    ArrayList<Map<String, Object>> relatedList = new ArrayList<Map<String, Object>>();
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("id", 0);
                    map.put("articleId", URLScheme[URLScheme.length - 1]);
                    relatedList.add(map);
                    Intent intent = new Intent(view.getContext(), ArticleActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("position", 0);
                    intent.putExtra("arraylist", relatedList);
                    intent.putExtra("type", "hket");
                    intent.putExtra("title", "相關文章");
                    intent.putExtra("headerName", headerName);
                    intent.putExtra("menuHeader", false);
                    view.getContext().startActivity(intent);

                    return true;
                }
                return false;
            }
        };

        // Both clients must be installed before any content is loaded, or the first page would
        // skip the link routing and the fullscreen video handling.
        myBrowser.setWebChromeClient(mWebChromeClient);
        myBrowser.setWebViewClient(mWebViewClient);

        // Marked prepared before the lazyLoad call at the end of this method, so a page that is
        // already visible starts its video load right away.
        isPrepared = true;

        // Three modes: a normal article (network load or offline dialog), an "AD" page showing a
        // full-screen ad, and a video page whose loading is left to lazyLoad.
        if (!video) {
            if (!articleId.equalsIgnoreCase("AD")) {
                // The offline dialog appears only when there is no connection, the signature code
                // has no "paper-list" and the page is visible; in every other case the article
                // task runs even without a network.
                if (!NetworkStateUtils.isInternetConnected(getActivity()) && !signatureCode.contains("paper-list") && isVisible) {
                    new AlertDialog.Builder(getActivity()).setMessage(R.string.no_network_title)
                            .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retry checks the connection again; if it is still down, the
                                    // dialog closes and nothing is loaded.
                                    if (ConnectivityUtil.isConnected(getContext())) {
                                        articleAsyncTask = new ArticleAsyncTask(getActivity());
                                        articleAsyncTask.delegate = mAsync;
                                        // Notification and deeplink values come from the host
                                        // ArticleActivity and become "" when null; the cast throws
                                        // if the host is any other activity.
                                        String notificationPush = ((ArticleActivity) getActivity()).getNotificationPush() != null ? String.valueOf(((ArticleActivity) getActivity()).getNotificationPush()) : "";
                                        String deeplink = ((ArticleActivity) getActivity()).getDeeplink() != null ? String.valueOf(((ArticleActivity) getActivity()).getDeeplink()) : "";

                                        // Task arguments are positional: article id, type,
                                        // notification push, notification create time, deeplink.
                                        // The thread pool lets several pages load in parallel
                                        // instead of waiting on AsyncTask's default serial
                                        // executor.
                                        articleAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{articleId, type, notificationPush, ((ArticleActivity) getActivity()).getNotificationCreateTimes(), deeplink});
                                    }
                                }
                            })
                            .setNegativeButton(R.string.offline_read, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The offline choice opens MainActivity on the locally stored
                                    // menu entry whose Chinese name matches the fixed section
                                    // title, passing that entry's sub-menu as the tabs.
                                    Log.d("test", "activity = " + getActivity().getClass().getSimpleName());
                                    LocalFileUtil localFileUtil = new LocalFileUtil(getActivity());
                                    ArrayList<Map<String, Object>> listMenu = localFileUtil.getMenuList();
                                    List<Map<String, Object>> subList = new ArrayList<Map<String, Object>>();
                                    int mainPosition = 0;
                                    for (Map<String, Object> mapp : listMenu) {
                                        if (mapp.get("chiName").toString().equalsIgnoreCase("報章‧周刊")) {
                                            subList = (List<Map<String, Object>>) mapp.get("subMenu");
                                            // If no entry matches, subList stays empty and
                                            // mainPosition stays 0, so mainId is sent as -1.
                                            mainPosition = Integer.valueOf(mapp.get("id").toString());
                                            break;
                                        }
                                    }
                                    // The sub-menu is copied into an ArrayList, which is
                                    // Serializable and so can be passed through putExtra.
                                    ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
                                    for (Map<String, Object> map : subList) {
                                        result.add(map);
                                    }
                                    Intent menuItem = new Intent(getContext(), MainActivity.class);
                                    menuItem.putExtra("tabsReplace", true);
                                    menuItem.putExtra("menuHeader", false);
                                    menuItem.putExtra("headerName", "報章‧周刊");
                                    // mainId is one less than the stored menu id, e.g. an id of 3
                                    // is sent as 2.
                                    menuItem.putExtra("mainId", mainPosition - 1);
                                    menuItem.putExtra("tabsSubMenu", result);
                                    getContext().startActivity(menuItem);
                                }
                            }).create().show();
                } else {
                    // The dialog is shown before the task starts and can be cancelled by the user;
                    // it stays up until a result or the page's 100% progress dismisses it.
                    pd = new ProgressDialog(getActivity(), R.style.StyledDialog);
                    pd.setMessage("載入中");
                    pd.show();
                    pd.setCancelable(true);
                    articleAsyncTask = new ArticleAsyncTask(getActivity());
                    articleAsyncTask.delegate = mAsync;
                    String notificationPush = ((ArticleActivity) getActivity()).getNotificationPush() != null ? String.valueOf(((ArticleActivity) getActivity()).getNotificationPush()) : "";
                    String deeplink = ((ArticleActivity) getActivity()).getDeeplink() != null ? String.valueOf(((ArticleActivity) getActivity()).getDeeplink()) : "";

                    articleAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{articleId, type, notificationPush, ((ArticleActivity) getActivity()).getNotificationCreateTimes(), deeplink});
                }
            } else if ("AD".equals(articleId)) {
                // An advertiser page shows a loading hint and the page ad only; the article
                // browser, bookmark, share and floating ad views are hidden.
                loading_hint.setText("廣告客戶內容載入");
                loading_hint.setVisibility(View.VISIBLE);
                if (ConnectivityUtil.isConnected(getActivity())) {
                    initPageToPageAD();
                }
                myBrowser.setVisibility(View.GONE);
                bookmark_icon.setVisibility(View.GONE);
                share_icon.setVisibility(View.GONE);
                publisherAdView_Fixed.setVisibility(View.GONE);
            }
        } else {
            // Video pages only set icon visibility here; the data load happens in lazyLoad.
            bookmark_icon.setVisibility(View.GONE);
            share_icon.setVisibility(View.VISIBLE);
        }
        // For article and AD pages lazyLoad does nothing; for video pages it starts the load only
        // if the page is already visible.
        lazyLoad();
    }


    protected void initWebView(String html) {
        myBrowser.setVisibility(View.VISIBLE);
        // Stores the file name from the result; initWebView is the only place it is set.
        summary = html;
        Log.d("test", "summary = " + summary);
        String rootFilePath = getActivity().getFilesDir().getAbsolutePath() + "/articlehtml";
        String rootPath = "file://" + rootFilePath + "/" + summary;
        File file = new File(getActivity().getFilesDir().getAbsolutePath() + "/articlehtml", summary);
        Log.d("test", "file path = " + file.toString());
        Log.d("test", "html path = " + rootPath);
        if (file.exists()) {
            myBrowser.loadUrl(rootPath);
        } else {
            // The charset is given inside the MIME type as well as the encoding argument so the
            // Chinese message is shown correctly.
            myBrowser.loadData("<html><body><div style=\" margin: 0; padding: 100px 0; text-align: center\"><p id=\"article_mainHeadline_17\" class=\"article_detail_headline_main\">沒有此文章</p></div></body></html>", "text/html; charset=utf-8", "utf-8");
        }
        topLayout.requestFocus();
    }

    /**
     * Needs processFinish or objectFinish to have filled Link_name, Link_description and
     * Link_shareDesktopUrl first. It is refused offline and for "AD" pages, each with its own
     * toast.
     */
    public void initFooterShare() {
        if (ConnectivityUtil.isConnected(getContext())) {
            if (!articleId.equalsIgnoreCase("AD")) {
                application.trackEvent(getActivity(), getActivity().getResources().getString(R.string.ga_category_share), getActivity().getResources().getString(R.string.ga_action_os_native_share), "");
                // Ad control is set before the chooser opens; onResume sets it back to false when
                // the user returns.
                adUtil.setextendAdControll(true);
                // A share URL U becomes U?r=cpstna; if no share URL was stored yet, this yields
                // the text "null?r=cpstna".
                Link_link = Link_shareDesktopUrl + "?r=cpstna";
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // Html.fromHtml strips tags and decodes entities, so the subject and body are
                // plain text.
                String shareTitle = Html.fromHtml(Link_name).toString();
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareTitle);
                String shareBody = Html.fromHtml(Link_description).toString() + System.getProperty("line.separator") + Link_link;
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "文章分享"));
            } else {
                Toast.makeText(getActivity(), "廣告不能分享", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getActivity(), "請檢查網絡連線", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the floating-ad settings under a fixed key and, when ads exist, simple mode is off and
     * the entry is enabled, replaces the fixed container's content with a new ad view.
     */
    public void initFixedAd() {
        ArrayList<AdSize> sizeList = new ArrayList<AdSize>();
        Map<String, Map<String, Object>> adMap = adUtil.getAdsMap();
        if (!adMap.isEmpty() && !checkSimpleMode) {
            Map<String, Object> map = adMap.get("PS2_AppTx_Detail_Floating");
            String adUnitId = map.get("adUnitPath").toString();
            boolean isEnabled = (Boolean) map.get("enable");
            sizeList = adUtil.getAdSize(map);
            if (isEnabled) {
                FixedAd = adUtil.initPublisherAdView(adUnitId, sizeList, new HashMap<>());
                publisherAdView_Fixed.removeAllViews();
                publisherAdView_Fixed.addView(FixedAd);
                publisherAdView_Fixed.setVisibility(View.VISIBLE);
            }
        }
        // The ad and its container are made non-focusable and focus goes back to the top layout,
        // so the inserted ad does not pull the scroll position toward itself.
        FixedAd.setFocusable(false);
        publisherAdView_Fixed.setFocusable(false);
        topLayout.requestFocus();
        sv.smoothScrollBy(0, topLayout.getScrollY());
    }

    /**
     * Fills the page-to-page container with one centred ad. On load failure the loading hint is
     * shown; on success the container is brought to the front over the hint.
     */
    protected void initPageToPageAD() {
        ArrayList<AdSize> sizeList = new ArrayList<AdSize>();
        Map<String, Map<String, Object>> adMap = adUtil.getAdsMap();
        PublisherAdView adView;
        if (!adMap.isEmpty() && !checkSimpleMode) {
            Map<String, Object> map = adMap.get("PS2_AppTx_Detail_Page");
            String adUnitId = map.get("adUnitPath").toString();
            boolean isEnabled = (Boolean) map.get("enable");
            sizeList = adUtil.getAdSize(map);

            ViewGroup.LayoutParams adlpg = Ad_PageToPage.getLayoutParams();
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The container takes the full display size, e.g. 1080 by 1920 pixels, with a white
            // background so nothing behind it shows through.
            adlpg.width = dm.widthPixels;
            adlpg.height = dm.heightPixels;
            Ad_PageToPage.setBackgroundColor(Color.WHITE);
            Ad_PageToPage.setLayoutParams(adlpg);

            if (isEnabled) {
                adView = adUtil.initPublisherAdView(adUnitId, sizeList, new HashMap<>());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                // Old children are cleared first because this runs from onViewCreated and again
                // from every onResume, which would otherwise stack ad views.
                Ad_PageToPage.removeAllViews();
                Ad_PageToPage.addView(adView, params);
                Log.i("test", "Ad_PageToPage" + Ad_PageToPage.getChildCount());
                Ad_PageToPage.setVisibility(View.VISIBLE);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        loading_hint.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        Ad_PageToPage.bringToFront();
                    }

                });
            }

        }


    }


    @Override
    public void onDestroy() {
        // Loads still running are cancelled here, not at stop, since nothing starts them again
        // when the page comes back.
        super.onDestroy();
        // Loads still running are cancelled here, not at stop, since nothing starts them again
        // when the page comes back.
        if (articleAsyncTask != null && articleAsyncTask.getStatus() == AsyncTask.Status.RUNNING && !articleAsyncTask.isCancelled()) {
            articleAsyncTask.cancel(true);
        }
        // This field holds only the most recently started stock or video task.
        if (relatedStocksAsyncTask != null && relatedStocksAsyncTask.getStatus() == AsyncTask.Status.RUNNING && !relatedStocksAsyncTask.isCancelled()) {
            relatedStocksAsyncTask.cancel(true);
        }
        // After destroy the WebView must not be used again; nothing in this fragment reloads it
        // afterwards.
        if (myBrowser != null)
            myBrowser.destroy();

        // Video pages clear the player container and restore the cover views; the try block keeps
        // a failure here from escaping onDestroy.
        if (video) {
            try {
                if (video != null && video && linearLayout != null) {
                    if (linearLayout.getChildCount() != 0) {
                        linearLayout.removeAllViews();
                    }
                    video_vide_layout.setVisibility(View.VISIBLE);
                    videoSimpleMode.setVisibility(View.GONE);
                    videoCoverLayout.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void lazyLoad() {
        // Both conditions are needed: isPrepared ensures the views are bound, and isVisible keeps
        // off-screen pages from loading video data early.
        if (!isPrepared || !isVisible) {
            return;
        }
        if (video) {
            pd = new ProgressDialog(getActivity(), R.style.StyledDialog);
            pd.setMessage("載入中");
            pd.show();
            pd.setCancelable(true);
            videoLayout.setVisibility(View.VISIBLE);
            if (ConnectivityUtil.isConnected(getContext())) {
                relatedStocksAsyncTask = new RelatedStocksAsyncTask();
                // The video id is appended to the endpoint path; the answer returns through
                // objectFinish with code "video".
                String url = "http://textapp.news.example/epcapp-app/text-api-epc/online-video/" + this.videoId;
                relatedStocksAsyncTask.delegate = this;
                relatedStocksAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url, "video"});
            }

            // The preference is read again because it may have changed since onViewCreated; in
            // simple mode the regular video view is hidden.
            checkSimpleMode = preferencesUtils.getSimpleMode().equalsIgnoreCase("開啟");
            if (checkSimpleMode) {
                video_vide_layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the screen name as "<id> - <seoTitle>", e.g. id 100 with title Foo gives "100 - Foo".
     * A missing or empty seoTitle gives "". The name is stored for sendScreenGA and sent at once
     * only when firstInFragment is set, which is then cleared.
     */
    public void sendGA(Map<String, Object> map, String type) {
        String ga_screen = "";
        if (type.equals("article")) {
            if (map.get("seoTitle") != null && !map.get("seoTitle").equals("")) {
                ga_screen = articleId + " - " + map.get("seoTitle").toString();
            }
        } else if (type.equals("video")) {
            if (map.get("seoTitle") != null && !map.get("seoTitle").equals("")) {
                ga_screen = videoId + " - " + map.get("seoTitle").toString();
            }
        }
        this.ga_screen = ga_screen;
        if (firstInFragment) {
            application.trackSreen(getActivity(), ga_screen);
            firstInFragment = false;
        }
    }

    /**
     * Not used by this page; the empty body ignores this callback.
     */
    @Override
    public void DownloadFinish(Boolean result) {

    }

    /**
     * List results are ignored by this page.
     */
    @Override
    public void listFinish(ArrayList<Map<String, Object>> result) {
    }


    /**
     * Receives the ArticleAsyncTask result. It records analytics, fills the share fields,
     * dismisses the dialog, loads the HTML file and then builds related stocks, related articles
     * and the headers. Any exception stops the remaining steps.
     */
    @Override
    public void processFinish(Map<String, Object> result) {
        // Re-reads the simple-mode preference so this result sees the current setting.
        checkSimpleMode = preferencesUtils.getSimpleMode().equalsIgnoreCase("開啟");
        try {
            if (!result.isEmpty()) {
                sendGA(result, "article");
            }

            // An empty result or no connection blanks the name, description and picture share
            // fields; Link_shareDesktopUrl keeps its earlier value.
            if (result.isEmpty() || !ConnectivityUtil.isConnected(getActivity())) {
                Link_name = "";
                Link_description = "";
                Link_picture = "";
            } else {
                // Video branch: the description is stripped of HTML here, and the share URL is
                // read without a null check.
                if (video) {
                    Link_name = result.get("headline") != null ? result.get("headline").toString() : "";
                    Link_description = result.get("description") != null ? Html.fromHtml(result.get("description").toString()).toString() : "";
                    Link_picture = result.get("coverImageUrl") != null ? result.get("coverImageUrl").toString() : "";
                    Link_shareDesktopUrl = !result.get("shareDesktopUrl").toString().equalsIgnoreCase("") ? result.get("shareDesktopUrl").toString() : "";
                } else {
                    if (!articleId.equalsIgnoreCase("AD")) {
                        Link_name = result.get("mainHeadline") != null ? result.get("mainHeadline").toString() : "";
                        Link_description = result.get("ogDescription") != null ? result.get("ogDescription").toString() : "";
                        Link_shareDesktopUrl = result.get("shareDesktopUrl") != null ? result.get("shareDesktopUrl").toString() : "";
                        // Uses the first og image's imageUrl when the list is non-empty, otherwise
                        // an empty picture.
                        if (result.get("ogImages") != null) {
                            Map<String, Object> thisOgImages = new HashMap<String, Object>();
                            List<Map<String, Object>> ogImages = (List<Map<String, Object>>) result.get("ogImages");
                            if (ogImages != null && !ogImages.isEmpty())
                                thisOgImages = ogImages.get(0);
                            if (!thisOgImages.isEmpty())
                                Link_picture = thisOgImages.get("imageUrl").toString();
                            else
                                Link_picture = "";
                        } else {
                            Link_picture = "";
                        }
                    } else {
                        Link_name = "";
                        Link_description = "";
                        Link_picture = "";
                    }
                }
            }

            // The dialog is dismissed before rendering, so it closes even if a later step throws.
            if (pd != null)
                pd.dismiss();

            // Values whose text is "null" are treated like missing keys, so contentImport keeps
            // its previous value in that case.
            if (result.get("contentImport") != null && !result.get("contentImport").toString().equalsIgnoreCase("null")) {
                contentImport = result.get("contentImport").toString();
                Log.d("test", "article contentImport = " + contentImport);
            }

            // The html key is required; if it is missing, the exception lands in the catch below
            // and nothing after this line runs.
            initWebView(result.get("html").toString());
            // Each related stock is fetched by its own task; rows are added later through
            // objectFinish.
            if (result.get("relatedStocks") != null && !result.get("relatedStocks").toString().equalsIgnoreCase("null")) {
                initRelatedStocks((List<Object>) result.get("relatedStocks"));
            }
            // related article Map list
            if (result.get("articleRelateds") != null && !result.get("articleRelateds").toString().equalsIgnoreCase("null")) {
                initRelatedArticle((List<Object>) result.get("articleRelateds"));
            }

            // The header title uses the passed-in title when there is one, otherwise the channel
            // name from channelCode.
            if (result.get("channelCode") != null && !result.get("channelCode").toString().equalsIgnoreCase("null")) {
                Log.d("test", "have sourceSectionName");
                initHeaderName(result.get("channelCode").toString());
            }

            // The bar under the headline needs both dateStr and channelCode; if either is missing,
            // it keeps its layout defaults.
            if (result.get("dateStr") != null && !result.get("dateStr").toString().equalsIgnoreCase("null") && result.get("channelCode") != null && !result.get("channelCode").toString().equalsIgnoreCase("null")) {
                Log.d("test", "have dateStr");
                initBarHeader(result.get("channelCode").toString(), result.get("dateStr").toString());
            }

            // The share tap is wired only once data has arrived; before that the icon has no click
            // handler.
            share_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    initFooterShare();
                }
            });

            topLayout.requestFocus();

        } catch (Exception e) {
            // Errors are only printed, so a partly built page can remain on screen.
            e.printStackTrace();
        }


    }

    /**
     * Resends the stored screen name, and skips the call when no name was built yet.
     */
    public void sendScreenGA() {
        if (!ga_screen.equalsIgnoreCase("")) {
            application.trackSreen(getActivity(), ga_screen);
        }
    }

    @Override
    protected void onVisible() {
        // Arms sendGA so the next result sent while this page is visible records a screen view.
        firstInFragment = true;
        super.onVisible();
    }


    /**
     * Fills the channel and time row: the channel name comes from StringUtils and its color from
     * ColorUtil, and two glyphs from the bundled icon font serve as the icons.
     */
    public void initBarHeader(String channelCode, String dateStr) {
        TextView channelView = (TextView) getView().findViewById(R.id.channel);
        channelView.setText(StringUtils.getChannelName(channelCode));
        TextView displayTimeView = (TextView) getView().findViewById(R.id.displayTime);
        displayTimeView.setText(dateStr);

        Typeface hketIcon;
        TextView channelIcon = (TextView) getView().findViewById(R.id.channelIcon);
        hketIcon = Typeface.createFromAsset(getActivity().getAssets(), "hket-icon.ttf");
        channelIcon.setTypeface(hketIcon);
        channelIcon.setText(String.valueOf('\uE90A'));

        TextView clockIcon = (TextView) getView().findViewById(R.id.clockIcon);
        hketIcon = Typeface.createFromAsset(getActivity().getAssets(), "hket-icon.ttf");
        clockIcon.setTypeface(hketIcon);
        clockIcon.setText(String.valueOf('\uE912'));
        // The channel text and its icon share the same channel color so they match.
        channelView.setTextColor(ContextCompat.getColor(getContext(), ColorUtil.getChannelColorCode(channelCode)));
        channelIcon.setTextColor(ContextCompat.getColor(getContext(), ColorUtil.getChannelColorCode(channelCode)));
    }

    /**
     * Writes the title into the host's header: the title argument wins when it is non-empty,
     * otherwise the channel name is used; nothing happens if the host has no such view.
     */
    public void initHeaderName(String channelCode) {
        TextView headerTitle = (TextView) getActivity().findViewById(R.id.headerText);
        if (headerTitle != null) {
            if (title != null && !title.equalsIgnoreCase("")) {
                headerTitle.setText(title);
            } else {
                headerTitle.setText(StringUtils.getChannelName(channelCode));
            }
        }
    }


    /**
     * Receives RelatedStocksAsyncTask results. "stock" adds one stock row; "video" fills the video
     * page, its player launch and share data. Both codes then attach the share handler and dismiss
     * the dialog.
     */
    @Override
    public void objectFinish(Map<String, Object> result, String code) {
        checkSimpleMode = preferencesUtils.getSimpleMode().equalsIgnoreCase("開啟");
        try {
            // Each stock request calls back here separately, so one row is added per successful
            // request, and only while online.
            if (code.equalsIgnoreCase("stock")) { // stock
                try {
                    if (ConnectivityUtil.isConnected(getContext())) {
                        initRelatedStocksDialog(result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (code.equalsIgnoreCase("video")) { // video

                // The headline, length and description keys are read without null checks; a
                // missing one throws into the outer catch and stops the video setup.
                videoHeader.setText(result.get("headline").toString());
                videoLength.setText(result.get("length").toString());
                videoDescription.setText(Html.fromHtml(result.get("description").toString()));

                // The file name is split on dots: "clip.mp4" gives base "clip" and extension
                // ".mp4". Only the first two pieces are used, so "a.b.mp4" gives "a" and ".b".
                String urlFileName = result.get("name").toString();
                String[] parts = urlFileName.split("\\.");
                // Integer division then multiplication rounds the id down to a multiple of 5000,
                // e.g. 12345 / 5000 = 2, then 2 * 5000 = 10000. A non-numeric id throws into the
                // outer catch.
                int segment = Integer.valueOf(videoId) / 5000;
                segment = segment * 5000;

                // Each placeholder in the template is replaced in turn: the rounded segment, the
                // video id, the base name, and the extension with its dot.
                final String url = "http://video.cdn.example/i/p/SEGMENT/VIDEOID/FILENAME_,640x360,FILEEXTENSION.csmil/master.m3u8".replace("SEGMENT", String.valueOf(segment)).replace("VIDEOID", videoId).replace("FILENAME", parts[0]).replace("FILEEXTENSION", "." + parts[1]);
                Log.d("test", "m3u8 url : " + url);

                final String adUrl = result.get("adURL").toString();


                Log.d("test", "ad url : " + adUrl);

                // The player container is found by its tag and given a random id from 1 to 10000,
                // because nextInt(10000) returns 0 to 9999 and 1 is added.
                linearLayout = (LinearLayout) getView().findViewWithTag(getString(R.string.ga_category_video_view));

                Random random = new Random();
                int randomNumberRelativeLayoutId = random.nextInt(10000) + 1;

                linearLayout.setId(randomNumberRelativeLayoutId);

                Log.d("test", "test ===============================");


                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int height = metrics.heightPixels;
                // A 10 dp margin in pixels; the container height is a third of the screen, e.g.
                // 1920 / 3 = 640 pixels.
                int margin = getDPI(10, metrics);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height / 3);
                params.setMargins(margin, margin, margin, margin);
                linearLayout.setLayoutParams(params);
                Log.d("test", "test2 ===============================");

                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                String currentDateandTime = sdf.format(new Date());


                // Preferences are fetched again with the current context before reading the
                // simple-mode text.
                preferencesUtils = PreferencesUtils.getInstance(getContext());
                String simpleMode = preferencesUtils.getSimpleMode();

                RelativeLayout.LayoutParams videoCoverparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height / 3);
                videoCoverparams.setMargins(margin, margin, margin, margin);
                videoCover.setLayoutParams(videoCoverparams);
                // The cover image is only downloaded through Picasso when simple mode is not
                // enabled; this check compares with the string resource rather than the literal
                // used elsewhere.
                if (!simpleMode.equalsIgnoreCase(getContext().getResources().getString(R.string.enable))) {
                    Picasso.with(getContext()).load(Uri.parse(result.get("coverImageUrl").toString())).into(videoCover);
                }

                if (videoCover.getVisibility() == View.GONE) {
                    videoCover.setVisibility(View.VISIBLE);
                }
                Log.d("test", "test3 ===============================");


                // The host's refresh button is hidden for video pages.
                ImageView refresh = (ImageView) getActivity().findViewById(R.id.header_refresh);
                refresh.setVisibility(View.GONE);

                // The label "<videoId> - <seoTitle>" is handed to the player; a missing seoTitle
                // throws here.
                final String label = videoId + " - " + result.get("seoTitle").toString();

                // Simple mode replaces the normal video view with a WebView showing a bundled HTML
                // page; touching it launches the player.
                if (simpleMode.equalsIgnoreCase(getContext().getResources().getString(R.string.enable))) {
                    video_vide_layout.setVisibility(View.GONE);
                    videoSimpleMode.setVisibility(View.VISIBLE);
                    try {
                        InputStream is = getContext().getAssets().open("videoSimpleMode.html");
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        StringBuilder builder = new StringBuilder();
                        String line = "";
                        // readLine drops line endings, so a newline is added back after each line
                        // to keep the page text intact.
                        while ((line = reader.readLine()) != null) {
                            builder.append(line).append("\n");
                        }
                        videoSimpleMode.loadDataWithBaseURL(null, builder.toString(), "text/html", "UTF-8", null);
                    } catch (Exception e) {
                        Log.e(TAG, "Load assets/page.html", e);
                    }
                    // Only ACTION_UP acts, so a drag that ends on the view also launches the
                    // player. Returning false leaves the event to the WebView. fingerState is only
                    // ever written, for other actions.
                    videoSimpleMode.setOnTouchListener(new View.OnTouchListener() {
                        private static final int FINGER_RELEASED = 0;
                        private static final int FINGER_TOUCHED = 1;
                        private static final int FINGER_DRAGGING = 2;
                        private static final int FINGER_UNDEFINED = 3;

                        private int fingerState = FINGER_RELEASED;

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    break;
                                case MotionEvent.ACTION_UP:
                                    Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
                                    intent.putExtra("url", url);
                                    intent.putExtra("adUrl", adUrl);
                                    intent.putExtra("label", label);
                                    intent.putExtra("videoZone", true);
                                    getContext().startActivity(intent);
                                    break;

                                default:
                                    // Consider any other event to be undefined user behavior
                                    fingerState = FINGER_UNDEFINED;
                            }

                            return false;
                        }
                    });

                } else {
                    // Normal mode shows the video view and launches the player when the cover is
                    // tapped, with the same extras as simple mode.
                    video_vide_layout.setVisibility(View.VISIBLE);
                    videoSimpleMode.setVisibility(View.GONE);
                    videoCoverLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
                            intent.putExtra("url", url);
                            intent.putExtra("adUrl", adUrl);
                            intent.putExtra("label", label);
                            intent.putExtra("videoZone", true);
                            getContext().startActivity(intent);
                        }
                    });
                }

                // Related stocks and articles use the same handling as the article path.
                if (result.get("relatedStocks") != null && !result.get("relatedStocks").toString().equalsIgnoreCase("null")) {
                    initRelatedStocks((List<Object>) result.get("relatedStocks"));
                }

                if (result.get("articleRelateds") != null && !result.get("articleRelateds").toString().equalsIgnoreCase("null")) {
                    initRelatedArticle((List<Object>) result.get("articleRelateds"));
                }
                if (result.get("channelCode") != null && !result.get("channelCode").toString().equalsIgnoreCase("null")) {
                    Log.d("test", "have sourceSectionName");
                    initHeaderName(result.get("channelCode").toString());
                }

                // Guarded only by channelCode; the publish time and date keys are read without
                // checks, so a missing one throws into the outer catch.
                if (result.get("channelCode") != null && !result.get("channelCode").toString().equalsIgnoreCase("null")) {
                    Log.d("test", "have dateStr");
                    initBarHeader(result.get("channelCode").toString(), StringUtils.getDisplayDate(result.get("publishTimeStr").toString(), result.get("publishDateStr").toString()));
                }

                // Analytics is sent after the views are filled, and only for a non-empty result.
                if (!result.isEmpty()) {
                    sendGA(result, "video");
                }

                // Same share-field rules as processFinish; for video pages the first branch
                // applies.
                if (result.isEmpty() || !ConnectivityUtil.isConnected(getActivity())) {
                    Link_name = "";
                    Link_description = "";
                    Link_picture = "";
                } else {
                    if (video) {
                        Link_name = result.get("headline") != null ? result.get("headline").toString() : "";
                        Link_description = result.get("description") != null ? Html.fromHtml(result.get("description").toString()).toString() : "";
                        Link_picture = result.get("coverImageUrl") != null ? result.get("coverImageUrl").toString() : "";
                        Link_shareDesktopUrl = !result.get("shareDesktopUrl").toString().equalsIgnoreCase("") ? result.get("shareDesktopUrl").toString() : "";
                    } else {
                        if (!articleId.equalsIgnoreCase("AD")) {
                            // This non-video branch reads each key without a null check, unlike
                            // the matching branch in processFinish.
                            Link_name = !result.get("mainHeadline").toString().equalsIgnoreCase("") ? result.get("mainHeadline").toString() : "";
                            Link_description = !result.get("ogDescription").toString().equalsIgnoreCase("") ? result.get("ogDescription").toString() : "";
                            Link_shareDesktopUrl = !result.get("shareDesktopUrl").toString().equalsIgnoreCase("") ? result.get("shareDesktopUrl").toString() : "";
                            if (result.get("ogImages") != null) {
                                Map<String, Object> thisOgImages = new HashMap<String, Object>();
                                List<Map<String, Object>> ogImages = (List<Map<String, Object>>) result.get("ogImages");
                                thisOgImages = ogImages.get(0);
                                if (!thisOgImages.isEmpty())
                                    Link_picture = thisOgImages.get("imageUrl").toString();
                                else
                                    Link_picture = "";
                            } else {
                                Link_picture = "";
                            }
                        } else {
                            Link_name = "";
                            Link_description = "";
                            Link_picture = "";
                        }
                    }
                }


            }

            // Both codes wire the share tap, so a stock result alone also enables sharing with
            // whatever share fields are set.
            share_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    initFooterShare();
                }
            });
            // Every callback dismisses the dialog, including each stock row result.
            if (pd != null)
                pd.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts dp to pixels with integer math against the 160 dpi baseline: 10 at 480 dpi is 4800
     * / 160 = 30, and 10 at 420 dpi is 4200 / 160 = 26 after truncation.
     */
    public static int getDPI(int value, DisplayMetrics displayMetrics) {
        return value * displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back to the front allows in-page image and video links to launch again.
        onTop = true;
        adUtil.setextendAdControll(false);

        // Only article and AD pages resume the WebView; video pages leave it alone here.
        if (!video)
            myBrowser.onResume();

        Log.d("test", "article on resume");
        Log.i("test", "loginCache same");

        if (!video) {
            if (articleId.equalsIgnoreCase("AD")) {
                if (articleId.equalsIgnoreCase("AD")) {
                    // Each resume of an AD page requests the ad again, with the hint hidden; it
                    // only shows if that ad fails to load.
                    loading_hint.setText("廣告客戶內容載入");
                    loading_hint.setVisibility(View.GONE);
                    if (ConnectivityUtil.isConnected(getActivity())) {
                        initPageToPageAD();
                    }
                    myBrowser.setVisibility(View.GONE);
                    bookmark_icon.setVisibility(View.GONE);
                    share_icon.setVisibility(View.GONE);
                    publisherAdView_Fixed.setVisibility(View.GONE);
                }
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("test", "on Pause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("test", "on stop");
        // Leaving fullscreen on stop restores the header, footer and scroll view before the user
        // returns.
        if (inCustomView()) {
            hideCustomView();
        }
    }

    /**
     * Rebuilds the related-article list: existing rows are removed, then one inflated row per item
     * is added with margins and a tap handler.
     */
    public void initRelatedArticle(List<Object> resultList) {
        try {
            final float scale = getResources().getDisplayMetrics().density;
            // A 5 dp margin rounded to the nearest pixel, e.g. density 2.75 gives 13.75 + 0.5 =
            // 14.25, which becomes 14.
            int margin = (int) (5 * scale + 0.5f);
            LinearLayout.LayoutParams rowPars = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowPars.setMargins(margin, margin, margin, margin);

            Log.d(TAG, "relatedArticleList size = " + resultList.size());
            LinearLayout relatedArticle = (LinearLayout) getView().findViewById(R.id.relatedArticle);
            relatedArticle.setVisibility(View.VISIBLE);

            relatedArticleDialog = (LinearLayout) getView().findViewById(R.id.relatedArticleDialog);
            if (relatedArticleDialog.getChildCount() != 0) {
                relatedArticleDialog.removeAllViews();
            }

            // The raw List cast lets the items be read as maps; any item that is not a map throws
            // into the catch and ends the loop.
            for (final Map<String, Object> map : (List<Map<String, Object>>) (List) resultList) {
                // inflater and add view

                View relatedArticle_single = LayoutInflater.from(getActivity()).inflate(R.layout.home_list_item, null);
                TextView name = (TextView) relatedArticle_single.findViewById(R.id.name);
                TextView displayTime = (TextView) relatedArticle_single.findViewById(R.id.displayTime);
                TextView category = (TextView) relatedArticle_single.findViewById(R.id.channel);
                ImageView imglogo = (ImageView) relatedArticle_single.findViewById(R.id.imglogo);
                LinearLayout imgLayout = (LinearLayout) relatedArticle_single.findViewById(R.id.imgLayout);
                TextView bookmarks = (TextView) relatedArticle_single.findViewById(R.id.bookmarks);
                TextView channelIcon = (TextView) relatedArticle_single.findViewById(R.id.channelIcon);
                TextView clockIcon = (TextView) relatedArticle_single.findViewById(R.id.clockIcon);

                // headline is read without a check; the channel name and color are applied only
                // when channelCode exists.
                name.setText(map.get("headline").toString());
                if (map.get("channelCode") != null) {
                    category.setText(StringUtils.getChannelName(map.get("channelCode").toString()));
                    category.setTextColor(ContextCompat.getColor(getContext(), ColorUtil.getChannelColorCode(map.get("channelCode").toString())));
                }

                if (channelIcon != null) {
                    Typeface hketIcon;
                    hketIcon = Typeface.createFromAsset(getView().getContext().getAssets(), "hket-icon.ttf");
                    channelIcon.setTypeface(hketIcon);
                    channelIcon.setText(String.valueOf('\uE90A'));
                    if (map.get("channelCode") != null) {
                        channelIcon.setTextColor(ContextCompat.getColor(getContext(), ColorUtil.getChannelColorCode(map.get("channelCode").toString())));
                    }
                }
                if (clockIcon != null) {
                    Typeface hketIcon;
                    hketIcon = Typeface.createFromAsset(getView().getContext().getAssets(), "hket-icon.ttf");
                    clockIcon.setTypeface(hketIcon);
                    clockIcon.setText(String.valueOf('\uE912'));
                }

                // The string "null" stands for both a missing key and a stored "null" value, and
                // in both cases the image area is hidden.
                String imageName = "null";
                if (map.get("imageName") != null) {
                    imageName = map.get("imageName").toString();
                }

                // Builds the thumbnail name: "photo.jpg" becomes "photo_135.jpg". For one fixed
                // prefix the two parts are joined with nothing between them, giving "photojpg".
                if (!"null".equals(imageName)) {
                    String[] parts = imageName.split("\\.");
                    String temp = parts[0] + "_135." + parts[1];
                    String prefix = map.get("prefix").toString();
                    if (prefix.equalsIgnoreCase("http://static01.news.example/res/v3/image/channel/001/rule/mobile_feature-2/")) {
                        temp = parts[0] + parts[1];
                    }

                    Log.d("test", "result != null? " + map.get("imageName"));
                    Uri photoUri = Uri.parse(prefix + temp);

                    Picasso.with(getContext()).load(photoUri).fit().into(imglogo);
                } else {
                    imgLayout.setVisibility(View.GONE);
                }

                // The date needs both publish fields; otherwise the row shows no time.
                if (map.get("publishTimeStr") != null && map.get("publishDateStr") != null) {
                    displayTime.setText(StringUtils.getDisplayDate(map.get("publishTimeStr").toString(), map.get("publishDateStr").toString()));
                } else {
                    displayTime.setText("");
                }

                String labels = "";
                if (map.get("contentimport") != null) {
                    labels = map.get("contentimport").toString();
                }
                if (map.get("label") != null && !"null".equals(map.get("label").toString())) {
                    labels = labels + " | " + map.get("label").toString();
                }
                if (map.get("articleAuthors") != null && !"null".equals(map.get("articleAuthors").toString())) {
                    List<Map<String, Object>> authorList = (List<Map<String, Object>>) map.get("articleAuthors");
                    Map<String, Object> authorMap = authorList.get(0);
                    labels = labels + " | " + authorMap.get("authorName").toString();
                }

                // Tapping a row records an analytics event and opens a new ArticleActivity on that
                // one article, carrying this page's type, signature code and header name.
                relatedArticle_single.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        application.trackEvent(getActivity(), getActivity().getResources().getString(R.string.ga_category_other), getActivity().getResources().getString(R.string.ga_action_read_article), "");
                        ArrayList<Map<String, Object>> relatedList = new ArrayList<Map<String, Object>>();
                        Map<String, Object> mapp = new HashMap<String, Object>();
                        mapp.put("id", map.get("articleRelatedId"));
                        mapp.put("articleId", map.get("articleId"));
                        relatedList.add(mapp);
                        Intent intent = new Intent(getContext(), ArticleActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("position", 0);
                        intent.putExtra("arraylist", relatedList);
                        intent.putExtra("type", type);
                        intent.putExtra("signatureCode", signatureCode);
                        intent.putExtra("headerName", headerName);
                        intent.putExtra("menuHeader", false);
                        getContext().startActivity(intent);
                    }
                });
                relatedArticle_single.setLayoutParams(rowPars);
                relatedArticleDialog.addView(relatedArticle_single);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one stock row built from the first stockInfo entry. Without stockInfo the map stays
     * empty and the code lookup throws, and the caller's catch drops the row. initRelatedStocks
     * must have run first, since it sets relatedStocksDialog.
     */
    public void initRelatedStocksDialog(Map<String, Object> result) {

        PreferencesUtils preferencesUtils = PreferencesUtils.getInstance(getActivity());
        // The up/down color setting decides whether rises are drawn red or green below.
        String upDownColor = preferencesUtils.getUpDownColor();
        Log.d(TAG, "upDownColor = " + upDownColor);
        Map<String, Object> resultMap = new HashMap<String, Object>();
        if (result.get("stockInfo") != null) {
            resultMap = ((List<Map<String, Object>>) result.get("stockInfo")).get(0);
        }

        final float scale = getResources().getDisplayMetrics().density;
        int margin = (int) (5 * scale + 0.5f);


        View relatedStocks_single = LayoutInflater.from(getActivity()).inflate(R.layout.related_stocks_item, null);


        // The code is captured for both tap handlers: the whole row and its search button each
        // open StockActivity on the same stock.
        final String code = resultMap.get("code").toString();
        relatedStocks_single.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferencesUtils preferencesUtils = PreferencesUtils.getInstance(getActivity());
                Intent stocksChartItem = new Intent(getActivity(), StockActivity.class);
                stocksChartItem.putExtra("menuHeader", false);
                stocksChartItem.putExtra("code", code);
                stocksChartItem.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(stocksChartItem);
            }
        });

        FancyButton btn_search_stock = (FancyButton) relatedStocks_single.findViewById(R.id.search_stock);
        btn_search_stock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent stocksChartItem = new Intent(getActivity(), StockActivity.class);
                stocksChartItem.putExtra("menuHeader", false);
                stocksChartItem.putExtra("code", code);
                stocksChartItem.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(stocksChartItem);
            }
        });
        LinearLayout.LayoutParams rowPars = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowPars.setMargins(margin, margin, margin, margin);
        relatedStocks_single.setLayoutParams(rowPars);
        TextView stockNum = (TextView) relatedStocks_single.findViewById(R.id.stockNum);
        // The code is shown zero-padded to four digits: 5 becomes "0005", and 12345 stays "12345".
        int num = Integer.parseInt(resultMap.get("code").toString());
        stockNum.setText(String.format("%04d", num) + "");

        // The name falls back from name to nameChi to nameEng; if all three are "null", the
        // layout's default text stays.
        if (!"null".equals(resultMap.get("name").toString())) {
            TextView stockName = (TextView) relatedStocks_single.findViewById(R.id.stockName);
            stockName.setText(resultMap.get("name").toString());
        } else {
            if (!"null".equals(resultMap.get("nameChi").toString())) {
                TextView stockName = (TextView) relatedStocks_single.findViewById(R.id.stockName);
                stockName.setText(resultMap.get("nameChi").toString());
            } else if (!"null".equals(resultMap.get("nameEng").toString())) {
                TextView stockName = (TextView) relatedStocks_single.findViewById(R.id.stockName);
                stockName.setText(resultMap.get("nameEng").toString());
            }
        }
        float upDownFlag;
        // A missing or "null" change counts as 0; any other value is parsed as a float.
        if (resultMap.get("change") == null || resultMap.get("change").toString().equalsIgnoreCase("null")) {
            upDownFlag = 0;
        } else {
            upDownFlag = Float.parseFloat(resultMap.get("change").toString());
        }
        ((TextView) relatedStocks_single.findViewById(R.id.nominal)).setText(resultMap.get("nominal").toString());
        ((TextView) relatedStocks_single.findViewById(R.id.change)).setText(resultMap.get("change").toString());
        ((TextView) relatedStocks_single.findViewById(R.id.percentChange)).setText(resultMap.get("percentChange").toString() + "%");

        // With the red-for-up setting a rise is red with an up arrow and a fall is green. Any
        // other setting swaps the colors. Zero shows dashes without an arrow, and the last branch
        // is reached only by NaN, which fails every comparison.
        if (upDownColor.equalsIgnoreCase("Up Red Down Green")) {
            if (upDownFlag > 0) {
                ((ImageView) relatedStocks_single.findViewById(R.id.upDownIcon)).setImageResource(R.drawable.mmenu_arrowcolor_up_red_01);
                ((TextView) relatedStocks_single.findViewById(R.id.nominal)).setTextColor(getResources().getColor(R.color.red));
                ((TextView) relatedStocks_single.findViewById(R.id.change)).setTextColor(getResources().getColor(R.color.red));
                ((TextView) relatedStocks_single.findViewById(R.id.percentChange)).setTextColor(getResources().getColor(R.color.red));
            } else if (upDownFlag < 0) {
                ((ImageView) relatedStocks_single.findViewById(R.id.upDownIcon)).setImageResource(R.drawable.mmenu_arrowcolor_down_green_01);
                ((TextView) relatedStocks_single.findViewById(R.id.nominal)).setTextColor(getResources().getColor(R.color.green));
                ((TextView) relatedStocks_single.findViewById(R.id.change)).setTextColor(getResources().getColor(R.color.green));
                ((TextView) relatedStocks_single.findViewById(R.id.percentChange)).setTextColor(getResources().getColor(R.color.green));
            } else if (upDownFlag == 0) {
                ((TextView) relatedStocks_single.findViewById(R.id.change)).setText("--");
                ((TextView) relatedStocks_single.findViewById(R.id.percentChange)).setText("--%");
                relatedStocks_single.findViewById(R.id.upDownIcon).setVisibility(View.GONE);
            } else {
                relatedStocks_single.findViewById(R.id.upDownIcon).setVisibility(View.GONE);
            }
        } else {
            if (upDownFlag > 0) {
                ((ImageView) relatedStocks_single.findViewById(R.id.upDownIcon)).setImageResource(R.drawable.mmenu_arrowcolor_up_green_01);
                ((TextView) relatedStocks_single.findViewById(R.id.nominal)).setTextColor(getResources().getColor(R.color.green));
                ((TextView) relatedStocks_single.findViewById(R.id.change)).setTextColor(getResources().getColor(R.color.green));
                ((TextView) relatedStocks_single.findViewById(R.id.percentChange)).setTextColor(getResources().getColor(R.color.green));
            } else if (upDownFlag < 0) {
                ((ImageView) relatedStocks_single.findViewById(R.id.upDownIcon)).setImageResource(R.drawable.mmenu_arrowcolor_down_red_01);
                ((TextView) relatedStocks_single.findViewById(R.id.nominal)).setTextColor(getResources().getColor(R.color.red));
                ((TextView) relatedStocks_single.findViewById(R.id.change)).setTextColor(getResources().getColor(R.color.red));
                ((TextView) relatedStocks_single.findViewById(R.id.percentChange)).setTextColor(getResources().getColor(R.color.red));
            } else if (upDownFlag == 0) {
                ((TextView) relatedStocks_single.findViewById(R.id.change)).setText("--");
                ((TextView) relatedStocks_single.findViewById(R.id.percentChange)).setText("--%");
                relatedStocks_single.findViewById(R.id.upDownIcon).setVisibility(View.GONE);
            } else {
                relatedStocks_single.findViewById(R.id.upDownIcon).setVisibility(View.GONE);
            }
        }
        // Rows are appended in the order requests finish, not the order of the related-stock list.
        relatedStocksDialog.addView(relatedStocks_single);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Shows the related-stocks section, clears old rows, wires the disclaimer link and starts one
     * RelatedStocksAsyncTask per stock. Each task's result arrives in objectFinish.
     */
    public void initRelatedStocks(List<Object> resultList) {
        try {
            Log.d("ArticleFragment", "relatedStocksList size = " + resultList.size());
            LinearLayout relatedStocks = (LinearLayout) getView().findViewById(R.id.relatedStocks);
            relatedStocks.setVisibility(View.VISIBLE);

            relatedStocksDialog = (LinearLayout) getView().findViewById(R.id.relatedStocksDialog);
            if (relatedStocksDialog.getChildCount() != 0) {
                relatedStocksDialog.removeAllViews();
            }
            condition = (TextView) getView().findViewById(R.id.condition);
            condition.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    // The disclaimer link opens in an outside viewer through ACTION_VIEW.
                    browserIntent.setData(Uri.parse("http://content.finance.example/content/tc/disclaimer.php "));
                    startActivity(browserIntent);
                }
            });

            for (Map<String, Object> map : (List<Map<String, Object>>) (List) resultList) {
                // The stock id is parsed as an int, so "00005" becomes 5 in the request URL; a
                // non-numeric id throws into the catch and stops the loop.
                int code = Integer.parseInt(map.get("relatedStockId").toString());
                Log.d("ArticleFragment", "code = " + code);

                // Each placeholder in the query template is replaced: the stock code, a fixed
                // group, and includeChart set to false.
                String url = "http://textapp.news.example/epcapp-app/text-api-epc/stock?code=(stockCode)&groupId=(groupId)&includeChart=(includeChart)"
                        .replace("(stockCode)", String.valueOf(code))
                        .replace("(includeChart)", "false")
                        .replace("(groupId)", "dl");

                Log.d("ArticleFragment", "stocks url = " + url);

                // Offline, no request is made and the section stays visible with no rows.
                if (ConnectivityUtil.isConnected(getContext())) {
                    relatedStocksAsyncTask = new RelatedStocksAsyncTask();
                    relatedStocksAsyncTask.delegate = this;
                    relatedStocksAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url, "stock"});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the WebView's fullscreen HTML video and its page progress. Its fields look up host
     * views when it is created in onViewCreated, so the host layout must contain them at that
     * point.
     */
    class myWebChromeClient extends WebChromeClient {
        private Bitmap mDefaultVideoPoster;
        private View mVideoProgressView;
        /**
         * This adClose is the host activity's close button and hides the fragment's field of the
         * same name.
         */
        RelativeLayout floatingAD_Layout = (RelativeLayout) getActivity().findViewById(R.id.FloatingAD_Layout);
        ImageView adClose = (ImageView) getActivity().findViewById(R.id.article_ad_close);

        /**
         * The overload with an orientation ignores it and uses the plain version.
         */
        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            onShowCustomView(view, callback);
        }

        //重写onShowCustomView 实现全屏
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one fullscreen view at a time; a second request is told at once that it was
            // hidden.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            mCustomView = view;

            // Fullscreen hides the scroll view, the header, the footer, the floating ad and its
            // close button, then shows the video on a black container.
            sv.setVisibility(View.GONE);
            header.setVisibility(View.GONE);
            footer.setVisibility(View.GONE);
            floatingAD_Layout.setVisibility(View.GONE);
            adClose.setVisibility(View.GONE);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.setBackgroundResource(android.R.color.black);
            //全屏播放时,将视频加入全屏View里面
            customViewContainer.addView(view);
            //赋值callback
            customViewCallback = callback;
        }

        @Override
        public View getVideoLoadingProgressView() {
            // The loading view is inflated once and reused for every later request.
            if (mVideoProgressView == null) {
                mVideoProgressView = LayoutInflater.from(getActivity()).inflate(R.layout.video_progress, null);
            }
            return mVideoProgressView;
        }

        //重写onHideCustomView 取消全屏
        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // Returns early when no fullscreen view is showing, so the call is harmless from
            // onStop.
            if (mCustomView == null)
                return;

            // Restores every view that onShowCustomView hid, then removes the video view from the
            // container.
            sv.setVisibility(View.VISIBLE);
            header.setVisibility(View.VISIBLE);
            footer.setVisibility(View.VISIBLE);
            floatingAD_Layout.setVisibility(View.VISIBLE);
            adClose.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);

            mCustomView.setVisibility(View.GONE);

            customViewContainer.removeView(mCustomView);

            // The saved callback tells the WebView that fullscreen ended; clearing mCustomView
            // afterwards makes inCustomView return false.
            customViewCallback.onCustomViewHidden();
            mCustomView = null;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100% the dialog is closed if it is still showing, even if no result callback has
            // run yet.
            if (newProgress == 100) {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
            }
        }
    }

    /**
     * True while the fullscreen video view is attached.
     */
    public boolean inCustomView() {
        return (mCustomView != null);
    }

    /**
     * Goes through the chrome client so the restore steps and the WebView callback run exactly as
     * in a normal exit.
     */
    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();
    }

    /**
     * When a video page becomes invisible, the player container's children are removed and the
     * cover is shown again; errors are only printed.
     */
    @Override
    protected void onInvisible() {
        super.onInvisible();
        try {
            if (video != null && video && linearLayout != null) {
                if (linearLayout.getChildCount() != 0) {
                    linearLayout.removeAllViews();
                }
                videoCoverLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has an empty body, so calling it has no effect.
     */
    public void sendVideoTimesGA() {
    }

    /**
     * Image lists are not used by this page.
     */
    @Override
    public void getImageList(List<Object> imgList) {

    }

}
