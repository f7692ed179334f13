/*
 * Serves as a shared base activity for screens that have a toolbar header, a full-screen overlay
 * menu with a search box, and a footer bar of section shortcuts. onCreate reads the launch extras
 * and then builds the menu and header, wiring click handlers that mostly check connectivity first:
 * when offline they show one offline dialog tagged "dialog", and when online they start
 * MainActivity (or a detail activity) with boolean extras naming the section to show. Section
 * shortcuts find their target by scanning the locally stored menu list for a signature code and
 * turning its id into a zero-based tab position. Lifecycle methods share state through the EpcApp
 * instance: onStop raises flags when the whole app leaves the foreground, and onResume consumes
 * them to load an interstitial ad and fetch an in-app notification.
 */
package com.dorvarix.android.text.epc.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import belka.us.androidtoggleswitch.widgets.BaseToggleSwitch;
import belka.us.androidtoggleswitch.widgets.ToggleSwitch;

import com.comscore.Analytics;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dorvarix.android.text.AppManager;
import com.dorvarix.android.text.base.BaseActivity;
import com.dorvarix.android.text.epc.EpcApp;
import com.dorvarix.android.text.epc.activity.InAppNotificationDialogFragment;
import com.dorvarix.android.text.epc.activity.IndexActivity;
import com.dorvarix.android.text.epc.activity.MainActivity;
import com.dorvarix.android.text.epc.activity.SetChangeSimpleModeActivity;
import com.dorvarix.android.text.epc.activity.SettingActivity;
import com.dorvarix.android.text.epc.activity.StockActivity;
import com.dorvarix.android.text.epc.activity.UserGuildeActivity;
import com.dorvarix.android.text.epc.adapter.DrawerArrayAdapter;
import com.dorvarix.android.text.epc.dao.EmailDao;
import com.dorvarix.android.text.epc.util.ADUtil;
import com.dorvarix.android.text.epc.util.ConnectivityUtil;
import com.dorvarix.android.text.epc.util.LocalFileUtil;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.android.text.epc.widget.DrawerSection;
import com.dorvarix.android.text.epc.widget.EditTextBackEvent;
import com.dorvarix.android.text.epc.widget.OfflineDialogFragment;
import com.dorvarix.android.text.epc.widget.SlidingTabLayout;
import com.dorvarix.android.text.util.DateUtils;
import com.dorvarix.android.text.util.NetworkStateUtils;
import com.dorvarix.android.text.util.NotificationUtils;
import com.dorvarix.android.text.util.SystemUtils;
import com.dorvarix.ps.text.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Subclasses must set a layout that holds the ids looked up here. Views that are absent are mostly
 * skipped by null checks, but initMenuView expects every menu view to exist once menuLayout is
 * present.
 */
public class BaseSlidingMenuFragmentActivity extends BaseActivity implements KeyEvent.Callback {
    /**
     * True marks a top-level screen: setHeader hides the back arrow, and onBackPressed asks for
     * confirmation before exiting. False makes back simply finish the activity. onCreate fills it
     * from the "menuHeader" extra, which defaults to true, and setMenu and setHeader each
     * overwrite it with their argument.
     */
    protected boolean menuHeader = false;
    protected PublisherAdView mAdView;
    protected RelativeLayout AdView_layout;
    protected ImageView adClose;
    private static final String TAG = BaseSlidingMenuFragmentActivity.class.getSimpleName();
    public final static String INTENTSENDER = "sender";
    /**
     * Static, so its value is shared by every instance of this class and its subclasses.
     * footHomeScreen_click sends one less than this value as the tab position.
     */
    private static int position;
    public String callerClassName;
    protected RelativeLayout smallBannerLayout;
    protected TextView article_backButton;
    /**
     * Read from the "showBanner" extra in onCreate, defaulting to true when the extra is absent.
     */
    protected boolean isShowBanner;
    private View contentHamburger;
    private ImageView mHeaderLogoButton;
    private TextView mHeaderRightButton;
    private LinearLayout customTabLayout;
    protected DrawerLoginHeader drawerLoginHeader;
    private String headerName;
    private ArrayAdapter<DrawerSection> drawerAdapter;
    private ArrayList<DrawerSection> drawerItems;
    private Toolbar toolbar;
    private LinearLayout settingList;
    public PublisherInterstitialAd mInterstitialAd;
    private EpcApp application;
    public ArrayList<Map<String, Object>> adList;
    private String layout_response = null;
    public ADUtil adUtil;
    private String userId = null;
    private String deviceId = null;
    private String token = null;
    protected HomeKeyEventBroadCastReceiver homeReceiver;
    /**
     * Set to true by HomeKeyEventBroadCastReceiver when the system reports the home key. Nothing
     * in this class resets it to false.
     */
    protected boolean posterBannerStart = false;
    /**
     * Chooses what the overlay search box searches: true means articles and videos in
     * MainActivity, false means a stock code in StockActivity. initMenuView starts it at true and
     * the toggle switch updates it.
     */
    Boolean isKeyword;
    RelativeLayout desktop_layout;
    FancyButton desktop;
    RelativeLayout notification_layout;
    FancyButton notification;
    RelativeLayout facebook_layout;
    FancyButton facebook;
    TextView guillotine_hamburger;
    TextView clearButton;
    LinearLayout buttomLayout, selectSearchType;
    EditTextBackEvent searchView;
    RelativeLayout setting;
    ToggleSwitch select;
    FancyButton bookMarks, download;
    public boolean check_keydown = false;
    protected TextView foot_login_text;
    protected LinearLayout footLogin;
    /**
     * The overlay menu. It stays null when the layout has no menuLayout, which is why the header's
     * hamburger listener checks it before showing the menu.
     */
    public RelativeLayout menuLayout;
    /**
     * Click guards for the logo, home and search actions. For the logo, the first online click
     * clears logoSelect and navigates; a click while it is false only schedules a re-arm 1000 ms
     * later, so the click after that navigates again.
     */
    private boolean homeSelect, logoSelect, searchSelect;
    private Handler bannerHandler;
    private Runnable dismissBannerRunnable;
    private Handler getClosebtnPaddingHandler;
    private Runnable getClosebtnPaddingRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("test", "isShowBanner:" + isShowBanner);

        // The EpcApp instance holds the flags that onStop sets and onResume reads, so their state
        // survives across activities.
        application = (EpcApp) getApplication();
        adUtil = ADUtil.getInstance(BaseSlidingMenuFragmentActivity.this);
        adList = new ArrayList<Map<String, Object>>();

        // The ads map is loaded only on a fast connection; on a slow or absent connection this
        // step is skipped and nothing retries it here.
        if (ConnectivityUtil.isConnectedFast(BaseSlidingMenuFragmentActivity.this)) {
            ADUtil.getInstance(this).initAdsMap();
        }


        Log.d(TAG, "run base sliding menu");
        // Keeps the soft keyboard closed when the window opens, even though the overlay holds an
        // editable search box.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // These extras must be read before setMenu and setHeader run, because setHeader uses
        // menuHeader to choose the back-arrow visibility and uses headerName for the title.
        isShowBanner = getIntent().getBooleanExtra("showBanner", true);
        menuHeader = getIntent().getBooleanExtra("menuHeader", true);
        headerName = getIntent().getStringExtra("headerName");

        int offset = getResources().getDimensionPixelSize(R.dimen.slidingmenu_offset);

        // The behind offset is the screen width minus the slidingmenu_offset dimension, clamped at
        // zero. For example, a 1080 px screen with a 200 px offset gives 880, while an offset
        // wider than the screen gives 0 instead of a negative value.
        int behindOffsetPixels = Math.max(0, getScreenWidthInPixel() - offset);

        //init Menu Items
        drawerItems = new ArrayList<DrawerSection>();
        drawerAdapter = new DrawerArrayAdapter(this, drawerItems);

        // setMenu binds menuLayout, which the header's hamburger, right button and menu actions
        // later show or hide.
        setMenu(menuHeader);
        setHeader(menuHeader);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // Each footer share cell gets one fifth of the screen width. On a 1080 px wide screen that
        // is 216 px, with a 10 px top margin and an 11 px bottom margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width / 5, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 10, 0, 11);
        LinearLayout footShare = (LinearLayout) findViewById(R.id.foot_share);
        if (footShare != null) {
            footShare.setLayoutParams(params);
        }

        // The icon is drawn as a character from the bundled hket-icon.ttf font, so the char code
        // picks a glyph in that font rather than a letter.
        TextView foot_shareIcon = (TextView) findViewById(R.id.foot_shareIcon);
        if (foot_shareIcon != null) {
            Typeface availableIcons = Typeface.createFromAsset(getAssets(), "hket-icon.ttf");
            foot_shareIcon.setTypeface(availableIcons);
            foot_shareIcon.setText(String.valueOf((char) 0xe932));
        }
    }

    /**
     * Starts MainActivity in search mode with an empty keyword, the search string resource as
     * header title and menuHeader false, so the new screen shows a back arrow. When offline it
     * shows the offline dialog instead.
     */
    public void footSearch_click(View v) {
        searchSelect = true;
        if (!NetworkStateUtils.isInternetConnected(BaseSlidingMenuFragmentActivity.this)) {
            showOfflineDialog(v);
        } else {
            if (searchSelect) {
                searchSelect = false;
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("tabsReplace", false);
                intent.putExtra("searchReplace", true);
                intent.putExtra("keyword", "");
                intent.putExtra("headerName", getResources().getText(R.string.search).toString());
                intent.putExtra("menuHeader", false);
                startActivity(intent);
            } else {
                try {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            searchSelect = true;
                        }
                    }, 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens MainActivity with its tabs restored, at one less than the static position field. When
     * offline it shows the offline dialog anchored to the tapped view.
     */
    public void footHomeScreen_click(View v) {
        homeSelect = true;
        if (!NetworkStateUtils.isInternetConnected(BaseSlidingMenuFragmentActivity.this)) {
            showOfflineDialog(v);
        } else {
            if (homeSelect) {
                homeSelect = false;
                Intent intent = new Intent(BaseSlidingMenuFragmentActivity.this, MainActivity.class);
                intent.putExtra("tabsReplace", true);
                intent.putExtra("tabsPosition", (position - 1));
                startActivity(intent);
            } else {
                try {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            homeSelect = true;
                        }
                    }, 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens the section whose menu entry has the signature code "epc-property-news". The code
     * finds that entry by scanning the menu list that LocalFileUtil reads from local storage.
     */
    public void footNotification_click(View v) {
        if (!NetworkStateUtils.isInternetConnected(BaseSlidingMenuFragmentActivity.this)) {
            showOfflineDialog(v);
        } else {
            ArrayList<Map<String, Object>> list = new LocalFileUtil(BaseSlidingMenuFragmentActivity.this).getMenuList();
            for (Map<String, Object> subMap : list) {
                // Each entry must carry non-null "id" and "signatureCode" values, and the id must
                // parse as an integer. Otherwise this throws and the click does nothing further.
                int id = Integer.valueOf(subMap.get("id").toString());
                String sector = subMap.get("signatureCode").toString();
                // The match ignores case. The loop does not stop at the first match, so duplicate
                // entries with this code would each start an activity.
                if (sector.equalsIgnoreCase("epc-property-news")) {

                    final Intent intent2 = new Intent(this, MainActivity.class);
                    // Menu ids are one-based while tab positions are zero-based. For example, id 3
                    // becomes position 2.
                    int mainPosition = id - 1;
                    // A submenu counts as present only when the value is neither null nor the
                    // literal text "null", since stored data can hold that string.
                    if (subMap.get("subMenu") != null && !"null".equals(subMap.get("subMenu").toString())) {
                        List<Map<String, Object>> subMenu = (List<Map<String, Object>>) subMap.get("subMenu");
                        Log.d("test", "have submenu");
                        // The children are copied into an ArrayList so they can travel as a
                        // Serializable extra; the List type itself is not Serializable. With a
                        // submenu, the target shows a fixed header title with menuHeader false and
                        // uses mainId; without one it just jumps to tabsPosition.
                        ArrayList<Map<String, Object>> subMenuItems = new ArrayList<Map<String, Object>>();
                        for (Map<String, Object> childMap : subMenu) {
                            subMenuItems.add(childMap);
                        }
                        intent2.putExtra("tabsReplace", false);
                        intent2.putExtra("estatenewsReplace", true);
                        intent2.putExtra("menuHeader", false);
                        intent2.putExtra("mainId", mainPosition);
                        intent2.putExtra("headerName", "地產新聞");
                        intent2.putExtra("tabsSubMenu", subMenuItems);
                    } else {
                        intent2.putExtra("tabsReplace", false);
                        intent2.putExtra("estatenewsReplace", true);
                        intent2.putExtra("tabsPosition", mainPosition);
                    }


                    // FLAG_ACTIVITY_NEW_TASK is required because the launch goes through the
                    // application context, which is not an Activity.
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Context context = BaseSlidingMenuFragmentActivity.this;
                    context.getApplicationContext().startActivity(intent2);
                }
            }
        }
    }

    /**
     * Works like footNotification_click, but targets the entry with signature code "epc-video" and
     * sets the epcvideoReplace extra.
     */
    public void foot_four_click(View v) {
        if (!NetworkStateUtils.isInternetConnected(BaseSlidingMenuFragmentActivity.this)) {
            showOfflineDialog(v);
        } else {
            ArrayList<Map<String, Object>> list = new LocalFileUtil(BaseSlidingMenuFragmentActivity.this).getMenuList();
            for (Map<String, Object> subMap : list) {
                int id = Integer.valueOf(subMap.get("id").toString());
                String sector = subMap.get("signatureCode").toString();
                if (sector.equalsIgnoreCase("epc-video")) {

                    final Intent intent2 = new Intent(this, MainActivity.class);
                    int mainPosition = id - 1;
                    if (subMap.get("subMenu") != null && !"null".equals(subMap.get("subMenu").toString())) {
                        List<Map<String, Object>> subMenu = (List<Map<String, Object>>) subMap.get("subMenu");
                        Log.d("test", "have submenu");
                        ArrayList<Map<String, Object>> subMenuItems = new ArrayList<Map<String, Object>>();
                        for (Map<String, Object> childMap : subMenu) {
                            subMenuItems.add(childMap);
                        }
                        intent2.putExtra("tabsReplace", false);
                        intent2.putExtra("epcvideoReplace", true);
                        intent2.putExtra("menuHeader", false);
                        intent2.putExtra("mainId", mainPosition);
                        intent2.putExtra("headerName", "視頻新聞");
                        intent2.putExtra("tabsSubMenu", subMenuItems);
                    } else {
                        intent2.putExtra("tabsReplace", false);
                        intent2.putExtra("epcvideoReplace", true);
                        intent2.putExtra("tabsPosition", mainPosition);
                    }


                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Context context = BaseSlidingMenuFragmentActivity.this;
                    context.getApplicationContext().startActivity(intent2);
                }
            }
        }
    }

    /**
     * Records an analytics event for the footer's "more" action before searching the menu list. It
     * then opens the entry with signature code "epc-expert-station" using the masterReplace extra.
     */
    public void footMore_click(View v) {
        if (!NetworkStateUtils.isInternetConnected(BaseSlidingMenuFragmentActivity.this)) {
            showOfflineDialog(v);
        } else {
            application.trackEvent(this, getResources().getString(R.string.ga_category_common), getString(R.string.ga_action_more), getString(R.string.ga_label_main_page_bottom_bar));
            ArrayList<Map<String, Object>> list = new LocalFileUtil(BaseSlidingMenuFragmentActivity.this).getMenuList();
            for (Map<String, Object> subMap : list) {
                int id = Integer.valueOf(subMap.get("id").toString());
                String sector = subMap.get("signatureCode").toString();
                if (sector.equalsIgnoreCase("epc-expert-station")) {

                    final Intent intent2 = new Intent(this, MainActivity.class);
                    int mainPosition = id - 1;
                    if (subMap.get("subMenu") != null && !"null".equals(subMap.get("subMenu").toString())) {
                        List<Map<String, Object>> subMenu = (List<Map<String, Object>>) subMap.get("subMenu");
                        Log.d("test", "have submenu");
                        ArrayList<Map<String, Object>> subMenuItems = new ArrayList<Map<String, Object>>();
                        for (Map<String, Object> childMap : subMenu) {
                            subMenuItems.add(childMap);
                        }
                        intent2.putExtra("tabsReplace", false);
                        intent2.putExtra("masterReplace", true);
                        intent2.putExtra("menuHeader", false);
                        intent2.putExtra("mainId", mainPosition);
                        intent2.putExtra("headerName", "專家站");
                        intent2.putExtra("tabsSubMenu", subMenuItems);
                    } else {
                        intent2.putExtra("tabsReplace", false);
                        intent2.putExtra("masterReplace", true);
                        intent2.putExtra("tabsPosition", mainPosition);
                    }


                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Context context = BaseSlidingMenuFragmentActivity.this;
                    context.getApplicationContext().startActivity(intent2);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The flags are raised only when LifecycleHandler reports the app as neither in the
        // foreground nor visible. This way, moving between this app's own activities does not
        // trigger the interstitial, the in-app notification or the check-in on the next onResume.
        if (!LifecycleHandler.isApplicationInForeground() && !LifecycleHandler.isApplicationVisible()) {
            Log.d("test", " lifecyclehandler not visible and not in foreground");
            application.setCheckAppIn(true);
            application.setInterstitialAdControll(true);
            application.setShowInAppNotification(true);
        }
    }

    /**
     * footLogin must already be assigned before this is called, because the method sets a listener
     * on it directly. The listener opens the "epc-video" section the same way foot_four_click
     * does, but without first checking connectivity.
     */
    public void bottomLoginSetUp() {
        Log.i("test", "footer login");
        TextView foot_thumb = (TextView) findViewById(R.id.foot_me);
        if (foot_thumb != null) {
            Typeface availableIcons = Typeface.createFromAsset(getAssets(), "hket-icon.ttf");
            foot_thumb.setTypeface(availableIcons);

            foot_thumb.setText(String.valueOf((char) 0xe932));
        }

        footLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Map<String, Object>> list = new LocalFileUtil(BaseSlidingMenuFragmentActivity.this).getMenuList();
                for (Map<String, Object> subMap : list) {
                    int id = Integer.valueOf(subMap.get("id").toString());
                    String sector = subMap.get("signatureCode").toString();
                    if (sector.equalsIgnoreCase("epc-video")) {

                        final Intent intent2 = new Intent(BaseSlidingMenuFragmentActivity.this, MainActivity.class);
                        int mainPosition = id - 1;
                        if (subMap.get("subMenu") != null && !"null".equals(subMap.get("subMenu").toString())) {
                            List<Map<String, Object>> subMenu = (List<Map<String, Object>>) subMap.get("subMenu");
                            Log.d("test", "have submenu");
                            ArrayList<Map<String, Object>> subMenuItems = new ArrayList<Map<String, Object>>();
                            for (Map<String, Object> childMap : subMenu) {
                                subMenuItems.add(childMap);
                            }
                            intent2.putExtra("tabsReplace", false);
                            intent2.putExtra("epcvideoReplace", true);
                            intent2.putExtra("menuHeader", false);
                            intent2.putExtra("mainId", mainPosition);
                            intent2.putExtra("headerName", "視頻新聞");
                            intent2.putExtra("tabsSubMenu", subMenuItems);
                        } else {
                            intent2.putExtra("tabsReplace", false);
                            intent2.putExtra("epcvideoReplace", true);
                            intent2.putExtra("tabsPosition", mainPosition);
                        }


                        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Context context = BaseSlidingMenuFragmentActivity.this;
                        context.getApplicationContext().startActivity(intent2);
                    }
                }

            }
        });
        footLogin.invalidate();
    }

    @Override
    protected void setLoginView(Activity a) {
        getLoginViewActivity = a;

        RelativeLayout notYetLogin = (RelativeLayout) getLoginViewActivity.findViewById(R.id.drawer_login_not_yet_login);
        if (notYetLogin != null) {
            notYetLogin.setVisibility(View.GONE);
        }
    }

    private Activity getLoginViewActivity;

    /**
     * Binds menuLayout and the menu's views only when the layout contains menuLayout, so screens
     * without the overlay leave menuLayout null.
     */
    protected void setMenu(boolean menuHeader) {
        Log.d("test", "menuHeader : " + menuHeader);
        this.menuHeader = menuHeader;

        if (findViewById(R.id.menuLayout) != null) {
            menuLayout = (RelativeLayout) findViewById(R.id.menuLayout);
            initMenuView();
        }
    }

    /**
     * Looks up every overlay view by id and calls methods on most of them without null checks.
     * This is safe to call only when the layout includes the full menu, which setMenu ensures by
     * checking menuLayout first.
     */
    public void initMenuView() {
        setting = (RelativeLayout) findViewById(R.id.settingView);
        buttomLayout = (LinearLayout) findViewById(R.id.linearLayout2);
        selectSearchType = (LinearLayout) findViewById(R.id.selectSearchType);
        select = (ToggleSwitch) findViewById(R.id.select);
        isKeyword = true;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // Each toggle gets half the screen width, so on a 1080 px screen the two options are 540
        // px each.
        select.setToggleWidth(width / 2);
        select.setOnToggleSwitchChangeListener(new BaseToggleSwitch.OnToggleSwitchChangeListener() {
            @Override
            public void onToggleSwitchChangeListener(int position, boolean isChecked) {
                // The first toggle searches articles and videos, the second a stock code.
                isKeyword = position == 0;
            }
        });
        guillotine_hamburger = (TextView) findViewById(R.id.guillotine_hamburger);
        Typeface availableIcons = Typeface.createFromAsset(getAssets(), "hket-icon.ttf");
        guillotine_hamburger.setTypeface(availableIcons);

        guillotine_hamburger.setText(String.valueOf((char) 0xe901));
        guillotine_hamburger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fades the overlay to fully transparent and then removes it from layout. The
                // header's hamburger sets the alpha back to 1 before showing it again; without
                // that reset, the reopened menu would stay invisible.
                menuLayout.animate().alpha(0f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                menuLayout.setVisibility(View.GONE);
                            }
                        });
            }
        });
        bookMarks = (FancyButton) findViewById(R.id.book_marks);
        // Opens the saved-items view in MainActivity. When a tab strip exists, it also passes the
        // currently selected tab as mainId.
        bookMarks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkStateUtils.isInternetConnected(BaseSlidingMenuFragmentActivity.this)) {
                    showOfflineDialog(bookMarks);
                } else {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.putExtra("tabsReplace", false);
                    intent.putExtra("searchReplace", false);
                    intent.putExtra("bookmarkReplace", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("headerName", getResources().getText(R.string.my_choice).toString());
                    intent.putExtra("menuHeader", false);
                    SlidingTabLayout tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
                    if (tabLayout != null) {
                        int currentPosition = tabLayout.getSelectedPosition();
                        Log.d("test", "tabs currentposition = " + currentPosition);
                        intent.putExtra("mainId", currentPosition);
                    }
                    getApplicationContext().startActivity(intent);
                    menuLayout.setVisibility(View.GONE);

                }
            }
        });
        notification_layout = (RelativeLayout) findViewById(R.id.fancy_notification_layout);
        notification = (FancyButton) findViewById(R.id.notification);
        // The row layout and the button inside it share one handler, so a tap anywhere on the row
        // does the same thing.
        notification_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notification_click();
            }
        });
        notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notification_click();
            }
        });
        facebook_layout = (RelativeLayout) findViewById(R.id.fancy_facebook_layout);
        facebook = (FancyButton) findViewById(R.id.facebook);
        facebook_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebook_click();
            }
        });
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebook_click();
            }
        });
        desktop_layout = (RelativeLayout) findViewById(R.id.fancy_desktop_layout);
        desktop = (FancyButton) findViewById(R.id.desktop);
        desktop_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                desktop_click();
            }
        });
        desktop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                desktop_click();
            }
        });
        // The clear button uses an icon-font glyph in the not-selected footer colour. A tap
        // empties the search box, which makes the text watcher hide the button again.
        if (findViewById(R.id.clearButton) != null) {
            clearButton = (TextView) findViewById(R.id.clearButton);
            availableIcons = Typeface.createFromAsset(getAssets(), "hket-icon.ttf");
            clearButton.setTypeface(availableIcons);
            clearButton.setTextColor(ContextCompat.getColor(BaseSlidingMenuFragmentActivity.this, R.color.footer_not_select));
            clearButton.setText(String.valueOf((char) 0xe911));
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchView.setText("");
                }
            });
        }
        if (findViewById(R.id.searchView) != null) {
            searchView = (EditTextBackEvent) findViewById(R.id.searchView);
            searchView.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // The clear button is visible only while there is text. INVISIBLE keeps its space
                // in the layout, so the search box does not shift when the button appears.
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() > 0) {
                        clearButton.setVisibility(View.VISIBLE);
                    } else {
                        clearButton.setVisibility(View.INVISIBLE);
                    }
                }
            });
            searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the IME send action runs a search. Other editor actions fall through to
                    // return false and keep the default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        if (!NetworkStateUtils.isInternetConnected(BaseSlidingMenuFragmentActivity.this)) {
                            showOfflineDialog(searchView);
                            searchView.clearFocus();

                            // When offline, the code drops focus and hides the keyboard after
                            // showing the dialog. The method still returns false in this case.
                            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        } else {
                            if (isKeyword) {
                                // The analytics label is a fixed prefix followed by the typed
                                // text. The stock branch below uses a different prefix, so the two
                                // search kinds can be told apart.
                                String data = "文章及短片：" + v.getText().toString();
                                // The statements that follow cast this activity to MainActivity,
                                // so keyword search works only when the running screen is a
                                // MainActivity. They set the search fields before initMenuHeader
                                // and initSearchFragment read them, then clear searchReplace
                                // afterwards.
                                application.trackEvent(BaseSlidingMenuFragmentActivity.this, getResources().getString(R.string.ga_category_search), getResources().getString(R.string.ga_action_common_search), data);

                                ((MainActivity) BaseSlidingMenuFragmentActivity.this).bottomTabReplace(false, true, false, false, false);
                                ((MainActivity) BaseSlidingMenuFragmentActivity.this).tabsReplace = false;
                                ((MainActivity) BaseSlidingMenuFragmentActivity.this).searchReplace = true;
                                ((MainActivity) BaseSlidingMenuFragmentActivity.this).headerName = getResources().getText(R.string.search).toString();
                                ((MainActivity) BaseSlidingMenuFragmentActivity.this).menuHeader = false;
                                ((MainActivity) BaseSlidingMenuFragmentActivity.this).keyWord = v.getText().toString();
                                ((MainActivity) BaseSlidingMenuFragmentActivity.this).video = false;
                                ((MainActivity) BaseSlidingMenuFragmentActivity.this).initMenuHeader();
                                ((MainActivity) BaseSlidingMenuFragmentActivity.this).initSearchFragment();
                                ((MainActivity) BaseSlidingMenuFragmentActivity.this).searchReplace = false;

                            } else {
                                // A stock search passes the raw typed text as the "code" extra to
                                // StockActivity. Nothing is validated here.
                                String data = "股票代碼：" + v.getText().toString();
                                Log.d("test", "code = " + v.getText().toString());
                                application.trackEvent(BaseSlidingMenuFragmentActivity.this, getResources().getString(R.string.ga_category_search), getResources().getString(R.string.ga_action_common_search), data);
                                Intent intent = new Intent(getApplicationContext(), StockActivity.class);
                                intent.putExtra("menuHeader", false);
                                intent.putExtra("code", v.getText().toString());
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getApplicationContext().startActivity(intent);


                            }

                            // After either search kind the overlay is hidden, and returning true
                            // marks the action as consumed.
                            menuLayout.setVisibility(View.GONE);
                            return true;

                        }
                    }
                    return false;
                }
            });
            //check searchView focus status
            searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                // While the box has focus, the search-type toggle replaces the bottom button row.
                // On losing focus the row returns and the keyboard is hidden.
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        Log.d("test", "on focus");
                        selectSearchType.setVisibility(View.VISIBLE);
                        buttomLayout.setVisibility(View.GONE);
                    } else {
                        Log.d("test", "lost focus");
                        selectSearchType.setVisibility(View.GONE);
                        buttomLayout.setVisibility(View.VISIBLE);
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            });
            // A press anywhere on the settings area outside the search box's on-screen rectangle
            // clears focus and hides the keyboard.
            setting.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (searchView.isFocused()) {
                            //check if touch position is inside edittext
                            Rect outRect = new Rect();
                            searchView.getGlobalVisibleRect(outRect);
                            // Both the raw event coordinates and the global visible rect are in
                            // screen coordinates, so comparing them directly is valid.
                            if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                                searchView.clearFocus();
                                //hide keyboard
                                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            }
                        }
                    }
                    // Returning false lets the touch continue to the views underneath, so buttons
                    // inside the settings area still get their clicks.
                    return false;
                }
            });
        }
    }

    /**
     * Opens the link held in the facebook_link string resource with ACTION_VIEW and closes the
     * overlay. There is no connectivity check here.
     */
    public void facebook_click() {
        application.trackEvent(this, getResources().getString(R.string.ga_category_right_drawer), getResources().getString(R.string.ga_action_facebook), "");
        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getResources().getString(R.string.facebook_link))));
        menuLayout.setVisibility(View.GONE);
    }

    /**
     * Opens SetChangeSimpleModeActivity with request code 132. onActivityResult here only passes
     * results on to the superclass.
     */
    public void desktop_click() {
        application.trackEvent(this, getResources().getString(R.string.ga_category_right_drawer), getResources().getString(R.string.ga_action_desktop), "");
        Intent intent = new Intent(this, SetChangeSimpleModeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("menuHeader", false);
        startActivityForResult(intent, 132);
        menuLayout.setVisibility(View.GONE);
    }

    /**
     * Opens UserGuildeActivity with request code 124, after logging the event under the setting
     * category.
     */
    public void notification_click() {
        application.trackEvent(this, getResources().getString(R.string.ga_category_setting), getResources().getString(R.string.ga_action_instructions_for_use), "");
        Intent intent = new Intent(this, UserGuildeActivity.class);
        intent.putExtra("menuHeader", false);
        startActivityForResult(intent, 124);
        menuLayout.setVisibility(View.GONE);
    }

    protected void setHeader(boolean menuHeader) {
        Log.d("test", "menuHeader : " + menuHeader);
        this.menuHeader = menuHeader;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // The toolbar becomes the support action bar with no title, so only the custom
            // headerText view shows a heading.
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(null);
        }

        if (findViewById(R.id.content_hamburger) != null) {
            contentHamburger = findViewById(R.id.content_hamburger);
            Typeface availableIcons = Typeface.createFromAsset(getAssets(), "hket-icon.ttf");
            ((TextView) contentHamburger).setTypeface(availableIcons);

            ((TextView) contentHamburger).setText(String.valueOf((char) 0xe900));
            // Logs the drawer-show event and reveals the overlay at full opacity, undoing the fade
            // left by the close glyph.
            contentHamburger.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    application.trackEvent(BaseSlidingMenuFragmentActivity.this, getResources().getString(R.string.ga_category_right_drawer), getResources().getString(R.string.ga_action_show), "");
                    if (menuLayout != null) {
                        menuLayout.setAlpha(1f);
                        menuLayout.setVisibility(View.VISIBLE);

                    }
                }
            });
        }
        final RelativeLayout index = (RelativeLayout) findViewById(R.id.index);
        if (index != null) {
            // Opens IndexActivity through the application context, hence the NEW_TASK flag, or
            // shows the offline dialog.
            index.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!NetworkStateUtils.isInternetConnected(BaseSlidingMenuFragmentActivity.this)) {
                        showOfflineDialog(index);
                    } else {
                        Intent intent = new Intent(getApplicationContext(), IndexActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("menuHeader", false);
                        getApplicationContext().startActivity(intent);
                    }
                }
            });
        }


        // A new login header object is made on every setHeader call.
        drawerLoginHeader = new DrawerLoginHeader();

        if (findViewById(R.id.header_right_button) != null) {
            mHeaderRightButton = (TextView) findViewById(R.id.header_right_button);
            if (mHeaderRightButton != null) {
                Typeface availableIcons = Typeface.createFromAsset(getAssets(), "hket-icon.ttf");
                mHeaderRightButton.setTypeface(availableIcons);
                mHeaderRightButton.setText(String.valueOf((char) 0xe907));

                // Opens SettingActivity as a non-top-level screen and hides the overlay. This
                // dereferences menuLayout, so it fails on screens where setMenu found no menu.
                mHeaderRightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PreferencesUtils.getInstance(BaseSlidingMenuFragmentActivity.this);

                        Intent intent = new Intent(mHeaderRightButton.getContext(), SettingActivity.class);
                        intent.putExtra("menuHeader", false);
                        startActivity(intent);

                        menuLayout.setVisibility(View.GONE);
                    }
                });
            }
        }

        mHeaderLogoButton = (ImageView) findViewById(R.id.header_logo_button);
        if (mHeaderLogoButton != null) {
            // The guard starts armed each time the header is built, so the first logo tap after
            // setup always navigates when online.
            logoSelect = true;
            mHeaderLogoButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!NetworkStateUtils.isInternetConnected(BaseSlidingMenuFragmentActivity.this)) {
                        showOfflineDialog(mHeaderLogoButton);
                    } else {
                        if (logoSelect) {
                            logoSelect = false;
                            Intent intent = new Intent(mHeaderLogoButton.getContext(), MainActivity.class);
                            intent.putExtra("tabsReplace", true);
                            startActivity(intent);
                        } else {
                            try {
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        logoSelect = true;
                                    }
                                }, 1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
        article_backButton = (TextView) findViewById(R.id.header_back);
        if (article_backButton != null) {
            Typeface availableIcons = Typeface.createFromAsset(getAssets(), "hket-icon.ttf");
            article_backButton.setTypeface(availableIcons);
            article_backButton.setText(String.valueOf((char) 0xe903));
            // Top-level screens hide the back arrow, since back there asks to exit; inner screens
            // show it.
            if (menuHeader) {
                article_backButton.setVisibility(View.GONE);
            } else {
                article_backButton.setVisibility(View.VISIBLE);
            }

            article_backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBackButtonAction();
                }
            });
        }

        TextView headerText = (TextView) findViewById(R.id.headerText);
        // The title is set only when both the view and the "headerName" extra exist; otherwise the
        // layout's own text stays.
        if (headerText != null && headerName != null) {
            headerText.setText(headerName);

        }
    }

    /**
     * The back arrow's action. It finishes the activity here, and subclasses can override it.
     */
    protected void setBackButtonAction() {
        finish();
    }

    /**
     * Shows a yes/no confirmation. On yes, it removes every notification whose id EpcApp.getFlats
     * returns, then asks AppManager to exit the app. No does nothing beyond closing the dialog.
     */
    public void exit(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(getResources().getString(R.string.app_confirm_exist));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (Integer flat : ((EpcApp) context.getApplicationContext()).getFlats()) {
                    NotificationUtils.removeNotification(flat, context);
                }
                dialog.dismiss();
                // close application
                AppManager.getAppManager().AppExit(context);

            }


        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        builder.show();

    }

    @Override
    public void onBackPressed() {
        // Inner screens finish straight away, while a top-level screen goes through the exit
        // confirmation.
        if (!menuHeader) {
            finish();
        } else {
            exit(this);

        }
    }


    @Override
    protected void onResume() {

        try {
            // The interstitial is created only when the flag is set, a connection exists and no ad
            // object exists yet. The flag is cleared only after creating one, so a connected
            // resume with an existing ad leaves it raised.
            if (application.getInterstitialAdControll()) {
                if (ConnectivityUtil.isConnected(this)) {


                    if (adUtil.mInterstitialAd == null) {
                        adUtil.initInterstitialAd();


                        application.setInterstitialAdControll(false);
                    }
                }
            }
        } catch (Exception e) {
            // If anything in the interstitial setup throws, the app relaunches its own launcher
            // activity with CLEAR_TOP instead of continuing with a broken ad state.
            e.printStackTrace();
            // restart from the launcher entry of this package
            Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mStartActivity);
        }
        // showInApp clears this flag itself, so the fetch happens once per return from the
        // background.
        if (application.getShowInAppNotification()) {
            showInApp();
        }

        // Every branch clears the check-in flag, so after this resume it is false whether or not
        // there was a connection.
        if (application.getCheckAppIn()) {

            if (ConnectivityUtil.isConnected(this)) {
                application.setCheckAppIn(false);
                Log.i("test", "Renews login token");

            } else {
                application.setCheckAppIn(false);
            }
        } else {
            application.setCheckAppIn(false);
        }


        // Stops the timer that onUserLeaveHint starts, pairing the two across leaving and
        // returning.
        application.stopActivityTransitionTimer();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Dismisses any offline dialog left from before the pause, so a stale dialog is not shown
        // on return.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            Log.d("test", "have prev in on resume");
            DialogFragment df = (DialogFragment) prev;
            df.dismiss();
        }
        ft.addToBackStack(null);
        super.onResume();

        Log.d("test", "before comscore");
        // Reports the foreground entry to comScore Analytics, matching notifyExitForeground in
        // onPause.
        Analytics.notifyEnterForeground();
        Log.d("test", "after comscore");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("test", "Base on restart");

    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.d("test", "before comscore pause");
        Analytics.notifyExitForeground();
        Log.d("test", "after comscore pause");

        // Both calls only ask the runtime to collect garbage; neither forces an immediate
        // collection.
        Runtime.getRuntime().gc();
        System.gc();
    }

    @Override
    protected void onUserLeaveHint() {
        // Runs when the user leaves by their own action, such as the home key, and starts the
        // timer that onResume stops.
        application.startActivityTransitionTimer();
        super.onUserLeaveHint();
    }

    /**
     * Compares the package of the top activity in the most recent task with this app's package. It
     * returns true only when another app is on top, and false when the task list is empty.
     */
    public static boolean isApplicationSentToBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);
    }

    private void selectItem(int position) {
        Log.i(TAG, "Select Item " + position);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void setBottomBar() {

    }

    /**
     * Returns null here; subclasses can override it to build a URL from the keyword.
     */
    protected String getUrl(String keyword) {

        return null;

    }

    @Override
    public void setContentView() {


    }

    @Override
    protected void updateNetworkState() {

    }

    /**
     * Passing null hides the right button; a resource id shows it with that drawable as
     * background. mHeaderRightButton must have been set by setHeader, or this throws.
     */
    public void setHeaderRightButtonImage(Integer imageRes) {
        System.out.println(mHeaderRightButton + " mHeaderRightButton");
        if (imageRes == null) {
            mHeaderRightButton.setVisibility(View.GONE);
        } else {
            mHeaderRightButton.setVisibility(View.VISIBLE);
            mHeaderRightButton.setBackgroundDrawable(getResources().getDrawable(imageRes));
        }
    }


    /**
     * Only GONE and VISIBLE are applied; any other value, such as INVISIBLE, is ignored. A null
     * argument throws when it is unboxed for the comparison.
     */
    protected void setHeaderRightButtonVisibility(Integer visibility) {
        if (visibility == View.GONE || visibility == View.VISIBLE) {
            mHeaderRightButton.setVisibility(visibility);
        }
    }

    /**
     * Replaces the SettingActivity listener that setHeader installed.
     */
    public void setHeaderRightButtonListener(View.OnClickListener onClickListener) {
        mHeaderRightButton.setOnClickListener(onClickListener);
    }

    public void onClickHandler() {

    }

    /**
     * On API 13 and later the width comes from Display.getSize; older releases use the older
     * getWidth call.
     */
    @SuppressLint("NewApi")
    private int getScreenWidthInPixel() {
        Point screenSize = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(screenSize);
            return screenSize.x;
        } else {
            return display.getWidth();
        }
    }

    /**
     * Call this at most once per instance. Each call replaces homeReceiver, and onDestroy
     * unregisters only the last one.
     */
    protected void registerHomeButtonReceiver() {
        homeReceiver = new HomeKeyEventBroadCastReceiver();
        // 系統廣播事件的註冊
        registerReceiver(homeReceiver,
                new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /**
     * Listens for the system's close-dialogs broadcast and reads its "reason" extra to tell a
     * home-key press from the recent-apps key.
     */
    public class HomeKeyEventBroadCastReceiver extends BroadcastReceiver {
        static final String SYSTEM_REASON = "reason";
        static final String SYSTEM_RECENT_APPS = "recentapps";
        static final String SYSTEM_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent
                        .getStringExtra(SYSTEM_REASON);
                if (reason != null) {
                    // Only the home key sets posterBannerStart; the recent-apps reason is matched
                    // but changes nothing.
                    if (reason.equals(SYSTEM_HOME_KEY)) {
                        posterBannerStart = true;
                    } else if (reason.equals(SYSTEM_RECENT_APPS)) {
                    }
                }
            }
        }
    }

    /**
     * Shows the alert drawable while any email with status "No" exists, and the upper_01 drawable
     * when the list is empty.
     */
    public void setAlert(ImageView imageView) {
        if (EmailDao.getInstance(this).getEmailByStatus("No").isEmpty()) {
            imageView.setBackgroundResource(R.drawable.upper_01);
        } else {
            imageView.setBackgroundResource(R.drawable.alert);
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered only if registerHomeButtonReceiver ran, which avoids an
        // exception for a receiver that was never registered.
        if (homeReceiver != null) {
            unregisterReceiver(homeReceiver);
        }
        super.onDestroy();
        Runtime.getRuntime().gc();
        System.gc();
    }



    /**
     * Returns true when Play Services are usable. Otherwise it logs the reason and, for errors the
     * user can fix, shows the library's error dialog with request code 1, which a touch outside it
     * cannot cancel.
     */
    private boolean checkGooglePlayServicesAvailable() {
        final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (status == ConnectionResult.SUCCESS) {
            return true;
        }

        Log.e(TAG, "Google Play Services not available: " + GooglePlayServicesUtil.getErrorString(status));

        if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
            final Dialog d = GooglePlayServicesUtil.getErrorDialog(status, this, 1);
            if (d != null) {
                d.show();
                d.setCanceledOnTouchOutside(false);
            }
        }

        return false;
    }


    /**
     * Dismisses any dialog already tagged "dialog" so only one offline dialog is shown at a time.
     * show(ft, "dialog") then commits the transaction, including the back-stack entry.
     */
    public void showOfflineDialog(View view) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            Log.d("test", "have prev");
            DialogFragment df = (DialogFragment) prev;
            df.dismiss();
        }
        ft.addToBackStack(null);

        OfflineDialogFragment newFragment = OfflineDialogFragment.newInstance(view, BaseSlidingMenuFragmentActivity.this);
        newFragment.show(ft, "dialog");
    }

    /**
     * Same as the single-argument overload, but also passes an index to the dialog. The drawer
     * listener passes the clicked row position here.
     */
    public void showOfflineDialog(View view, int i) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            Log.d("test", "have prev");
            DialogFragment df = (DialogFragment) prev;
            df.dismiss();
        }
        ft.addToBackStack(null);

        OfflineDialogFragment newFragment = OfflineDialogFragment.newInstance(view, i, BaseSlidingMenuFragmentActivity.this);
        newFragment.show(ft, "dialog");
    }

    private void showInApp() {
        // The flag is cleared before the fetch starts, so a second resume during the request does
        // not start another one.
        application.setShowInAppNotification(false);

        inAppGetDataRangeAsynctaskCallback = new InAppGetDataRangeAsynctask.InAppGetDataRangeAsynctaskCallback() {
            @Override
            public void inAppResponse(ArrayList<Map<String, Object>> paperList) {
                Map<String, Object> paperMap = new HashMap<String, Object>();
                android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                android.support.v4.app.Fragment prev = getSupportFragmentManager().findFragmentByTag("InAppNotification");

                if (prev != null) {
                    Log.d("inApp", "have prev dialog fragment");
                    android.support.v4.app.DialogFragment df = (android.support.v4.app.DialogFragment) prev;
                    df.dismiss();
                }
                ft.addToBackStack(null);
                // An empty or null response shows nothing and sends no status update.
                if (paperList != null && !paperList.isEmpty()) {
                    Map<String, Object> map = paperList.get(0);

                    String url = map.get("url").toString();
                    String showUrl = url;
                    Log.d("inApp", "showUrl = " + showUrl);
                    InAppNotificationDialogFragment newFragment = InAppNotificationDialogFragment.newInstance(showUrl);
                    newFragment.show(ft, "InAppNotification");

                    notificationAsyncCallback = new NotificationAsyncTask.NotificationAsyncCallback() {
                        @Override
                        public void notificationResponse(String response) {
                            Log.d("inApp", "inApp response = " + response);


                        }
                    };
                    // Marks the shown item as read by filling the ID and READ placeholders of the
                    // status address with the item's id and "true".
                    String setstatusUrl = "http://textapp.example/epcapp-app/text-api-epc/push/setInAppNotificationStatus?id=ID&read=READ".replace("ID", map.get("id").toString()).replace("READ", "true");
                    Log.d("inApp", "set status url = " + setstatusUrl);
                    // The thread pool executor lets this request run alongside other AsyncTasks
                    // instead of queuing behind them on the default serial executor.
                    new NotificationAsyncTask(notificationAsyncCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, setstatusUrl);
                }
            }


        };
        PreferencesUtils mPreferencesUtils = PreferencesUtils.getInstance(getApplicationContext());

        // The date is formatted as year, month and day with no separators, matching the form
        // stored as the "today not show" preference.
        String today = DateUtils.dateToString(new Date(), "yyyyMMdd");

        Log.d("inApp", "today not show = " + mPreferencesUtils.getTodayNotShow());

        // The fetch is skipped when the stored value equals today's date, so once that preference
        // is set, no notification is fetched again until the date changes.
        if (!today.equalsIgnoreCase(mPreferencesUtils.getTodayNotShow())) {
            new InAppGetDataRangeAsynctask(inAppGetDataRangeAsynctaskCallback, SystemUtils.getUUID(this), "1003", "", "1","1").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }


    }

    NotificationAsyncTask.NotificationAsyncCallback notificationAsyncCallback;

    Map<String, Object> paperMap;
    InAppGetDataRangeAsynctask.InAppGetDataRangeAsynctaskCallback inAppGetDataRangeAsynctaskCallback;


    /**
     * Handles taps on drawer rows. When offline it shows the indexed offline dialog for the tapped
     * position; otherwise it opens that tab in MainActivity.
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            Log.i("test", "position: " + position);

            if (!NetworkStateUtils.isInternetConnected(BaseSlidingMenuFragmentActivity.this)) {
                showOfflineDialog(settingList, position);
            } else {
                // Only rows tagged "drawer_listItem" navigate; header rows and untagged rows are
                // ignored.
                if (view.getTag() != null && view.getTag().toString().equalsIgnoreCase("drawer_listItem")) {
                    TextView textview = (TextView) view.findViewById(R.id.drawer_listItem_text);
                    Log.d("test", "textview = " + textview.getText());
                    final Class activityClass = (Class) textview.getTag();
                    final String tabname = textview.getText().toString();

                    // The launch waits 400 ms before starting the activity and hiding the overlay.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            final Intent intent2;
                            intent2 = new Intent(BaseSlidingMenuFragmentActivity.this, MainActivity.class);
                            intent2.putExtra("tabsReplace", true);
                            intent2.putExtra("tabsPosition", position);
                            // FLAG_ACTIVITY_NO_USER_ACTION stops onUserLeaveHint from running
                            // here, so moving between tabs does not start the application's
                            // transition timer.
                            intent2.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                            application.trackEvent(BaseSlidingMenuFragmentActivity.this, getResources().getString(R.string.ga_category_right_drawer), tabname, tabname);
                            startActivity(intent2);
                            menuLayout.setVisibility(View.GONE);
                        }
                    }, 400);

                }
            }
        }
    }

    /**
     * The login header row of the drawer list. It reports the header-login row type so the adapter
     * can recycle header views separately from item rows.
     */
    private class DrawerLoginHeader implements DrawerSection {
        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public int getViewType() {
            return DrawerArrayAdapter.RowType.HEADER_LOGIN_ITEM.ordinal();
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            View view;
            // Reuses the recycled view when the adapter passes one, and inflates
            // drawer_list_login_header only when there is none.
            if (convertView == null) {
                view = inflater.inflate(R.layout.drawer_list_login_header, null);
            } else {
                view = convertView;
            }
            return view;

        }
    }

    /**
     * The background step does no work and returns null, so running this task changes nothing.
     */
    public class sendLogoutRequest extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            return null;
        }
    }


}
