/*
 * A tab fragment that shows a web page in a WebView with a progress bar, link handling kept inside
 * the WebView, and a floating action menu. The menu appears once the page is scrolled away from
 * the top, animates its icon on toggle, and offers buttons to go back in page history or jump to
 * the top. The factory methods put the title and url in the argument bundle, which onCreate reads
 * back before onViewCreated configures and loads the WebView. When a bookmark map is supplied, a
 * header with its publish date and channel is also shown, and a different WebViewClient replaces
 * the default one.
 */
package com.dorvarix.android.text.epc.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.dorvarix.android.text.epc.EpcApp;
import com.dorvarix.android.text.epc.base.TabBaseFragment;
import com.dorvarix.android.text.epc.util.ColorUtil;
import com.dorvarix.android.text.epc.util.LocalFileUtil;
import com.dorvarix.android.text.util.StringUtils;
import com.dorvarix.ps.text.R;

import java.util.Map;

public class WebViewFragment extends TabBaseFragment {
    private static final String TAG = WebViewFragment.class.getSimpleName();
    /**
     * Argument-bundle keys shared by the factory methods and onCreate.
     */
    private static final String DATA_URL = "url";
    private static final String DATA_NAME = "name";


    private EpcApp application;
    private SwipeRefreshLayout laySwipe;
    private String url;
    private Context mContext;
    private String title = "";
    /**
     * Set once the WebView has been configured and its page load started.
     */
    private boolean isPrepared;
    private RelativeLayout topLayout;
    private TextView clockIcon;
    private TextView displayTime;
    private TextView channelIcon;
    private TextView channel;
    private Map<String,Object> bookmarkMap;
    private WebView webView;
    private ProgressBar progressBar;
    private Boolean refresh = false;
    /**
     * Created in onCreate from the hosting activity's context.
     */
    LocalFileUtil localFile;
    ProgressDialog mProgressDialog;

    // for hide/show float button
    private int scrollY_prev;
    /**
     * Last vertical scroll offset; the menu is shown whenever it is non-zero.
     */
    private int scrollY;
    private FloatingActionMenu fab_menu;
    private FloatingActionButton fab_back;
    private FloatingActionButton fab_top;



    /**
     * Title and url go into the argument bundle for onCreate; title, indicator colour and divider
     * colour are also set directly on the instance.
     */
    public static WebViewFragment newInstance(String title, int indicatorColor,
                                              int dividerColor, int filter, Context mContext, String mUrl) {
        WebViewFragment fragment = new WebViewFragment();
        fragment.setTitle(title);
        fragment.setIndicatorColor(indicatorColor);
        fragment.setDividerColor(dividerColor);
        Bundle args = new Bundle();
        args.putString(DATA_NAME, title);
        args.putString(DATA_URL, mUrl);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the other factory, plus a bookmark map that makes onViewCreated show the header.
     */
    public static WebViewFragment newInstance(String title, int indicatorColor,
                                              int dividerColor, int filter, Context mContext, String mUrl, Map<String,Object> bookmarkMap) {
        WebViewFragment fragment = new WebViewFragment();
        fragment.setTitle(title);
        fragment.setBookmarkMap(bookmarkMap);
        fragment.setIndicatorColor(indicatorColor);
        fragment.setDividerColor(dividerColor);
        Bundle args = new Bundle();
        args.putString(DATA_NAME, title);
        args.putString(DATA_URL, mUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("test", "home list on create");
        // getArguments() is set only when the fragment is built through newInstance, which
        // supplies both keys.
        this.title = getArguments().getString(DATA_NAME);
        this.url = getArguments().getString(DATA_URL);
        this.mContext = getActivity();
        // Read back from the instance, where newInstance placed it.
        this.bookmarkMap = getBookmarkMap();
        localFile = new LocalFileUtil(mContext);

        if (getActivity()!=null){
            application = (EpcApp)getActivity().getApplication();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("test", "home list on create view");
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View mView = inflater.inflate(R.layout.webview_fragment,container,false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);

        webView = (WebView) getView().findViewById(R.id.webView);

        fab_menu = (FloatingActionMenu) getView().findViewById(R.id.fab_menu);
        fab_back = (FloatingActionButton) getView().findViewById(R.id.fab_back);
        fab_top = (FloatingActionButton) getView().findViewById(R.id.fab_top);
        progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);

        //create animation fab icon
        createCustomAnimation();


        // Set after createCustomAnimation, which needs fab_menu to have been looked up first.
        webView.setWebViewClient(mWebViewClient);
        webView.setWebChromeClient(mWebChromeClient);
        // Runs on every scroll of the view tree: offset 0 hides the menu and any other offset
        // shows it, e.g. scrolling down 1 px shows it. If reading the offset fails, it is treated
        // as the top.
        webView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                try {
                    scrollY = webView.getScrollY();
                } catch (Exception e) {
                    scrollY = 0;
                }

                if(scrollY == 0){
                    fab_menu.hideMenu(true);
                }else{
                    fab_menu.showMenu(true);
                }


                scrollY_prev = scrollY;
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSaveFormData(true);
        webSettings.setDefaultTextEncodingName("utf-8");


        // disable to long click copy action
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                return true;
            }
        });

        webView.loadUrl(url);

        // Set only after the page load has started.
        isPrepared = true;

        // setTopLayout replaces mWebViewClient, which was set above, so bookmark pages use its
        // client instead.
        if (bookmarkMap != null)
            setTopLayout();

        fab_back.setOnClickListener(clickListener);
        fab_top.setOnClickListener(clickListener);

    }

    @Override
    protected void lazyLoad() {
        if (!isVisible)
            return;

    }

    /**
     * Builds the icon toggle: shrink to 20% in 50 ms, then grow back to full size over 150 ms. The
     * image is swapped when the growth starts, at the smallest size, and isOpened() at that moment
     * chooses between the close and star icons.
     */
    private void createCustomAnimation() {
        AnimatorSet set = new AnimatorSet();

        ObjectAnimator scaleInX = ObjectAnimator.ofFloat(fab_menu.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(fab_menu.getMenuIconView(), "scaleY", 1.0f, 0.2f);

        ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(fab_menu.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(fab_menu.getMenuIconView(), "scaleY", 0.2f, 1.0f);

        scaleInX.setDuration(50);
        scaleInY.setDuration(50);

        scaleOutX.setDuration(150);
        scaleOutY.setDuration(150);

        scaleOutX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                fab_menu.getMenuIconView().setImageResource(fab_menu.isOpened()
                        ? R.drawable.ic_close
                        : R.drawable.ic_star);
            }
        });

        set.play(scaleInX).with(scaleInY);
        // after(scaleInX) makes the grow step wait until the shrink has finished.
        set.play(scaleOutX).with(scaleOutY).after(scaleInX);
        // A single interpolator for the whole set; a tension of 2 makes each scale overshoot its
        // end value before settling.
        set.setInterpolator(new OvershootInterpolator(2));

        fab_menu.setIconToggleAnimatorSet(set);
    }

    /**
     * Needs bookmarkMap to hold pubDate and a channel map with channelId. The channel id sets the
     * channel name and also the colour of both the channel icon and the channel text.
     */
    private void setTopLayout(){
        topLayout = (RelativeLayout) getView().findViewById(R.id.topLayout);
        topLayout.setVisibility(View.VISIBLE);
        clockIcon = (TextView) getView().findViewById(R.id.clockIcon);
        Typeface hketIconFont = Typeface.createFromAsset(getView().getContext().getAssets(), "hket-icon.ttf");
        clockIcon.setTypeface(hketIconFont);
        clockIcon.setText(String.valueOf((char) 0xe912));
        displayTime = (TextView) getView().findViewById(R.id.displayTime);
        displayTime.setText(StringUtils.getDisplayDateBookmark(bookmarkMap.get("pubDate").toString()));
        channelIcon = (TextView) getView().findViewById(R.id.channelIcon);
        channelIcon.setTypeface(hketIconFont);
        channelIcon.setText(String.valueOf((char) 0xe90a));
        channelIcon.setTextColor(ContextCompat.getColor(getContext(), ColorUtil
                .getChannelColorCode(((Map<String,Object>)bookmarkMap.get("channel")).get("channelId").toString())));
        channel = (TextView) getView().findViewById(R.id.channel);
        channel.setText(StringUtils.getChannelName(((Map<String,Object>)bookmarkMap.get("channel")).get("channelId").toString()));
        channel.setTextColor(ContextCompat.getColor(getContext(), ColorUtil
                .getChannelColorCode(((Map<String,Object>)bookmarkMap.get("channel")).get("channelId").toString())));

        // Loads the link itself and returns false, so the WebView also goes on with its default
        // handling of the same url.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false; // then it is not handled by default action
            }
        });
    }

    /**
     * Same progress handling as the browser activity: the bar hides at 100 and shows for any value
     * below it.
     */
    WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int progress) {

            progressBar.setProgress(progress);
            progressBar.setVisibility(progressBar.getProgress() == 100 ? View.GONE : View.VISIBLE);
        }

    };


    /**
     * Default client when there is no bookmark: every link loads in this WebView and is not handed
     * to another app.
     */
    WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true; // then it is not handled by default action
        }

    };

    /**
     * fab_back has no effect when there is no history. fab_top scrolls to 0,0, which fires the
     * scroll listener and so hides the menu.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.fab_back:
                    webView.goBack();
                    break;

                case R.id.fab_top:
                    webView.scrollTo(0,0);
                    break;
            }
        }
    };
}
