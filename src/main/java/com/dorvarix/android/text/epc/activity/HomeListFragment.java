/*
 * Shows one news list tab. It takes a list address and labels from its arguments, loads the list
 * in the background through HomeListAsync, and fills a RecyclerView in pages of 50 rows, with
 * inline ad placeholders and a floating banner overlay. Results come back through listFinish,
 * which rebuilds the adapter, the paging listener and the ad map from each new result. Paper-list
 * addresses carry an eight-digit date segment. For those pages with a header name, a calendar
 * picks the date, refreshURL writes it into renews_url and the list reloads. The picked date and a
 * pending-click flag are static and shared by every instance, and onResume and onStop pair up to
 * stop and start the application's background timer.
 */
package com.dorvarix.android.text.epc.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.dorvarix.android.text.epc.EpcApp;
import com.dorvarix.android.text.epc.adapter.RecycleAdapter;
import com.dorvarix.android.text.epc.base.EndlessRecyclerViewScrollListener;
import com.dorvarix.android.text.epc.base.HomeListAsync;
import com.dorvarix.android.text.epc.base.LifecycleHandler;
import com.dorvarix.android.text.epc.base.TabBaseFragment;
import com.dorvarix.android.text.epc.util.ADUtil;
import com.dorvarix.android.text.epc.util.ConnectivityUtil;
import com.dorvarix.android.text.epc.util.ConventJson;
import com.dorvarix.android.text.epc.util.LocalFileUtil;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.android.text.epc.widget.AsyncResponse;
import com.dorvarix.android.text.util.NetworkStateUtils;
import com.dorvarix.ps.text.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public class HomeListFragment extends TabBaseFragment implements
        AsyncResponse {

    /**
     * Paging cursor into the latest result list: listFinish leaves it at 50 after filling the
     * first page, and each onLoadMore moves it on by 50 whether or not that many rows remain.
     */
    int indexOfResultList;
    /**
     * Kept so listFinish can remove the previous listener before adding a new one; otherwise each
     * load would stack another paging listener on the RecyclerView.
     */
    private EndlessRecyclerViewScrollListener loadMoreListener;
    LocalFileUtil localFile;
    /**
     * Argument keys for the Bundle that newInstance fills and onCreate reads back.
     */
    private static final String DATA_NAME = "name";
    private static final String DATA_URL = "url";
    private static final String DATA_REALTIME = "dataRealTime";
    private static final String DATA_HEADER_NAME = "headerName";
    private static final String DATA_SIGNATURECODE = "signatureCode";
    private static final int HIDE_THRESHOLD = 20;
    /**
     * Taken from the arguments, but onCreate forces it to true when signatureCode is
     * realtime-list-all; it is passed on to every RecycleAdapter built here.
     */
    private Boolean realTime;
    private Context mContext;
    private String headerName;
    /**
     * channelCode and sectionCode stay null until a non-empty result arrives; listFinish copies
     * them from the first row, and an empty result leaves the previous values in place.
     */
    private String url, channelCode, sectionCode;
    private EpcApp application;
    private FloatingActionButton fab;
    private SwipeRefreshLayout laySwipe;
    /**
     * Set by the swipe listener. listFinish uses it to skip loading the floating banner, to show
     * the update toast and to stop the spinner, and then clears it.
     */
    private Boolean refresh = false;
    /**
     * The delegate handed to each HomeListAsync; anonymous listeners use it because this inside
     * them is the listener, not the fragment.
     */
    private AsyncResponse mAsync = this;
    private ADUtil adUtil;
    private PowerManager.WakeLock mWakeLock;
    private PreferencesUtils preferencesUtils ;
    private static final String TAG = "HomeListFragment";
    private RecyclerView listRecyclerView;
    private RecycleAdapter recycleAdapter;
    private HomeListAsync homeListAsync;
    private Boolean checkSimpleMode;
    private LinearLayoutManager linearLayoutManager;
    private int calendar_limit_date = 30;
    private LinearLayout layoutNoNews ,layout_calendar;
    private RelativeLayout calendar ,calendar_header;
    /**
     * The list address with its date segment overwritten by refreshURL. Paper-list loads use it in
     * place of url, and the non-calendar branch of onViewCreated resets it to an empty string.
     */
    private String renews_url;
    private TextView tab_showDay, tab_month ,left_arrow ,right_arrow;
    private CompactCalendarView compactCalendarView;
    /**
     * url_date is the date parsed from the address or the picked date, CurrentSelectDate is the
     * day last tapped (also passed to each adapter), and default_URLDate is today at midnight,
     * used for the day label while offline.
     */
    private Date url_date,CurrentSelectDate ,default_URLDate;
    private CardView ViewControll_cardview;
    private ImageView ViewControll_calendar;
    /**
     * Overwritten in onCreate from the arguments; it selects the custom tab mode in onResume, the
     * realTime override and whether lazyLoad offers the offline dialog.
     */
    private String signatureCode = "";
    /**
     * Today minus calendar_limit_date days, set in init_compactCalendarView;
     * CalendarViewMonthControll compares its month to decide which month arrows show.
     */
    private Calendar defaultLimitCalendar;
    /**
     * Runs getClosebtnPaddingRunnable, which moves the banner close button; onDestroyView removes
     * any pending run of it.
     */
    private Handler getClosebtnPaddingHandler;
    /*
    adView
     */
    private RelativeLayout ad_view_layout;
    private PublisherAdView mAdView;
    private ImageView adClose;
    /**
     * Schedules dismissBannerRunnable, which tears the floating banner down a fixed time after an
     * ad has loaded.
     */
    private Handler bannerHandler;
    private Runnable dismissBannerRunnable;
    private Runnable getClosebtnPaddingRunnable;
    private RelativeLayout smallBannerLayout;

    ListAdapter adapter = null;
    /**
     * listFinish's parameter of the same name shadows this field, which stays empty. The ad setup
     * in onViewCreated therefore runs against an empty list, and the size check in setADPosition
     * lets no non-negative position through.
     */
    ArrayList<Map<String, Object>> output = new ArrayList<>();
    /**
     * Set to the latest result in listFinish and replaced with the stored menu list by sendGA.
     */
    ArrayList<Map<String, Object>> typeOutput = new ArrayList<>();
    /**
     * The rows handed to the current RecycleAdapter; onLoadMore appends later pages to this same
     * list object.
     */
    private ArrayList<Map<String, Object>> partOfResultList;
    /**
     * Row indexes for inline ads from adUtil, recomputed from each result's size.
     */
    private ArrayList<Integer> list_adPosition ;
    private String title = "";
    /**
     * Eight-digit dates from paper-info. today is the last entry of the paper list; ptDate and
     * mtDate are the last entries of the pt and mt lists, or the entry matched to a picked date.
     */
    private String today = "", ptDate = "", mtDate = "";
    /**
     * The paper entry list from the paper-info map; its last element is taken as the newest date.
     */
    private List<Object> paperDateMap = new ArrayList<>();
    private Map<String, Object> dateMap;
    /**
     * Captured when the fragment is created; CalendarViewMonthControll treats its month as the
     * current month.
     */
    private Calendar currentCalender = Calendar.getInstance(Locale.getDefault());
    private SimpleDateFormat dateFormatForMonth = new SimpleDateFormat("yyyy-MM-dd(E)", Locale.CHINESE);
    /**
     * Puts every value needed after recreation into the arguments Bundle, since the framework
     * restores arguments but not fields. Title, realTime and the colours also go to base-class
     * setters.
     */
    public static HomeListFragment newInstance(String title, int indicatorColor,
                                               int dividerColor, int selectedColor, Context context, String url,
                                               Boolean realTime,
                                               String headerName,String signatureCode) {
        HomeListFragment fragment = new HomeListFragment();
        fragment.setTitle(title);
        fragment.setRealTime(realTime);
        fragment.setIndicatorColor(indicatorColor);
        fragment.setDividerColor(dividerColor);

        Bundle bundle = new Bundle();
        bundle.putString(DATA_NAME, title);
        bundle.putString(DATA_URL, url);
        bundle.putBoolean(DATA_REALTIME, realTime);
        bundle.putString(DATA_HEADER_NAME, headerName);
        bundle.putString(DATA_SIGNATURECODE, signatureCode);

        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Reads the arguments saved by newInstance and caches the simple-mode flag and the app, ad and
     * file helpers. getArguments must not be null here, so the fragment has to come from
     * newInstance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("test","home list on create");
        title = getArguments().getString(DATA_NAME);
        signatureCode = getArguments().getString(DATA_SIGNATURECODE);
        preferencesUtils = PreferencesUtils.getInstance(getActivity());
        // Simple mode is on when the stored preference matches this fixed value, ignoring case;
        // when it is on, no inline ads or floating banner are set up. listFinish reads the
        // preference again, so a change takes effect on the next load.
        checkSimpleMode = preferencesUtils.getSimpleMode().equalsIgnoreCase("開啟");
        Log.i("test", "preferencesuTils simpleMode" + checkSimpleMode);
        Log.d("test","home list title = "+ title);
        Log.d("test","signatureCode = "+ signatureCode);

        url = getArguments().getString(DATA_URL);
        Log.i("test","homelistfragment url " + url);
        realTime = getArguments().getBoolean(DATA_REALTIME);
        headerName = getArguments().getString(DATA_HEADER_NAME);
        // The realtime-list-all code forces real-time mode even when the caller passed false.
        if(!realTime && signatureCode.equalsIgnoreCase("realtime-list-all")){
            realTime = true;
        }
        mContext = getActivity();
        application = (EpcApp)getActivity().getApplication();

        adUtil = ADUtil.getInstance(getActivity());
        localFile = new LocalFileUtil(mContext);
    }
    /**
     * Only inflates the layout; views are looked up in onViewCreated once getView returns it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("test","home list on create view");
        View v = inflater.inflate(R.layout.home_list_fragment,
                container, false);
        return v;
    }

    /**
     * Set at the end of the list setup in onViewCreated.
     */
    private boolean isPrepared;

    /**
     * Tells MainActivity whether this page uses the custom tab strip. If this tab is the one
     * shown, it reloads the list when the app asks for a restart and a connection exists, and it
     * stops the background timer that onStop starts.
     */
    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        // The listed signature codes turn the custom tab on and every other code turns it off;
        // initCustomTab runs in both cases so the activity applies the new setting.
        if (activity instanceof MainActivity) {
            if (signatureCode.equalsIgnoreCase("hkcsa2017")||signatureCode.equalsIgnoreCase("invest-home-list")
                     ||signatureCode.equalsIgnoreCase("highlight-china-list")
                    || signatureCode.equalsIgnoreCase("topick-home-list")
                    || signatureCode.equalsIgnoreCase("expert-list")
                    ||signatureCode.equalsIgnoreCase("paper-list-overview")
                    ||signatureCode.equalsIgnoreCase("video-home-list")){
                ((MainActivity) activity).setShowCustomTab(true);
            }else {
                ((MainActivity) activity).setShowCustomTab(false);
            }
            ((MainActivity) activity).initCustomTab();
        }
        // isVisible comes from the base class; a hidden tab skips both the reload and the timer
        // stop.
        if (isVisible) {
            // With no connection nothing reloads here, even when the application asks for a
            // restart.
            if (application.needToRestartApp && ConnectivityUtil.isConnected(getContext())) {
                if (getParentFragment() instanceof TabFragment) {
                    ((TabFragment) getParentFragment()).showProgressDialog();
                }
                Log.d("test"," lifecyclehandler url = "+ url.toString());
                homeListAsync = new HomeListAsync(mContext);
                homeListAsync.delegate = this;
                // Paper pages with a header reuse the date already chosen in renews_url, falling
                // back to url before any date has been set.
                if(url.toLowerCase().contains("paper-list".toLowerCase()) && headerName != null){
                    homeListAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{renews_url != null?renews_url:url});
                }else {
                    Log.d("test","homelist async run111 : "+ renews_url +" : " + url);
                    homeListAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
                }
            }
            application.stopWaitInBackgroundTimer();
        }
    }

    /**
     * Starts the application's background timer only when this tab was visible and the whole app
     * has left both the foreground and the visible state, so a stopped tab that was not shown does
     * not start it.
     */
    @Override
    public void onStop(){
        super.onStop();
        if(isVisible &&
                !LifecycleHandler.isApplicationInForeground() &&
                !LifecycleHandler.isApplicationVisible()) {
            Log.d("test"," lifecyclehandler not visible and not in foreground");
            application.startWaitInBackgroundTimer();

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A list load still running has no view left to fill. It is cancelled here, not at stop,
        // since nothing starts it again when the tab comes back.
        if(homeListAsync != null){
            if(homeListAsync.getStatus() == AsyncTask.Status.RUNNING && !homeListAsync.isCancelled()){
                homeListAsync.cancel(true);
            }
        }

        // The padding runnable reads adClose and ad_view_layout, so a pending run is dropped once
        // the view is gone.
        if (getClosebtnPaddingHandler != null && getClosebtnPaddingRunnable != null) {
            getClosebtnPaddingHandler.removeCallbacks(getClosebtnPaddingRunnable);
        }
    }

    /**
     * Builds the list and, for dated paper pages, the calendar, then starts the first load.
     * initSwipe and initfloatBannerAD run before any load so that listFinish finds laySwipe and
     * ad_view_layout set.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("test","on home list view create" + getActivity().getTitle());

        // output here is the empty field, so the positions are computed for a size of zero.
        list_adPosition = adUtil.getListADPosition(output.size(),new int[]{3, 8, 13, 18});
        Log.i("test","check url " + url.toString());
        LinkedHashMap<Integer, Map<String, Object>> adViewMap = new LinkedHashMap< >();
        if(!checkSimpleMode) {
            setADPosition(output,adViewMap, list_adPosition);
        }
        // Works out the selected date once per instance: from the shared picked date if one
        // exists, else from the eight characters before the last slash of url.
        if(CurrentSelectDate == null && url.toLowerCase().contains("paper-list".toLowerCase())){
            if(calendarClickDate == null || calendarClickDate.equalsIgnoreCase("") ){
                int lastIndex = url.lastIndexOf("/");
                // For an address ending in paper-list/, eight digits, a slash and a list id,
                // lastIndex is the slash before the id and the substring is those eight digits. An
                // unparsable value only logs, leaving CurrentSelectDate null.
                String DateString = url.substring(lastIndex-8,lastIndex);
                SimpleDateFormat myFmt2 = new SimpleDateFormat("yyyyMMdd");
                try {
                    CurrentSelectDate =  myFmt2.parse(DateString.trim());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }else{
                SimpleDateFormat myFmt2 = new SimpleDateFormat("yyyyMMdd");
                try {
                    CurrentSelectDate =  myFmt2.parse(calendarClickDate.trim());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        initSwipe();
        initfloatBannerAD();

        listRecyclerView = (RecyclerView) getView().findViewById(
                R.id.homelist_recycle_view);

        linearLayoutManager = new LinearLayoutManager(mContext);
        listRecyclerView.setLayoutManager(linearLayoutManager);
        // An adapter with no rows is set at once so the list has one before the first load
        // finishes; listFinish replaces it. adViewMap is empty here because output is.
        listRecyclerView.setAdapter(
                new RecycleAdapter(
                        mContext,
                        getActivity(),
                        null,
                        "homeList",
                        "",
                        realTime,
                        title,
                        headerName,
                        adViewMap,
                        channelCode,
                        sectionCode,
                        CurrentSelectDate,
                        signatureCode
                )
        );
        // isViewShown comes from the base class; when it is false, lazyLoad is called directly,
        // and lazyLoad itself returns unless isVisible.
        isPrepared = true;
        if(!isViewShown)lazyLoad();
        // The calendar exists only for paper-list addresses with a header name; other pages take
        // the else branch.
        if (url.toLowerCase().contains("paper-list".toLowerCase()) && headerName != null){
            layoutNoNews = (LinearLayout) getView().findViewById(R.id.layoutNoNews);
            layout_calendar =  (LinearLayout)  getView().findViewById(R.id.layout_calendar);
            calendar_header  =  (RelativeLayout)  getView().findViewById(R.id.calendar_header);
            calendar_header.setVisibility(View.GONE);
            ViewControll_cardview =  (CardView)  getView().findViewById(R.id.ViewControll_cardview);
            calendar =  (RelativeLayout)  getView().findViewById(R.id.calendar);
            tab_showDay = (TextView)  getView().findViewById(R.id.tab_showDay);
            tab_month = (TextView)  getView().findViewById(R.id.tab_month);
            compactCalendarView =  (CompactCalendarView)  getView().findViewById(R.id.compactcalendar_view);

            ViewControll_calendar = (ImageView) getView().findViewById(R.id.ViewControll_calendar);
            ViewControll_calendar.setImageDrawable(getResources().getDrawable(R.drawable.function_12_down));
            ViewControll_calendar.setVisibility(View.GONE);

            left_arrow =  (TextView)  getView().findViewById(R.id.left_arrow);
            right_arrow =  (TextView)  getView().findViewById(R.id.right_arrow);
            // Arrow glyphs come from an icon font in the app's assets.
            Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(),"hket-icon.ttf");
            left_arrow.setTypeface(typeface);
            left_arrow.setText(String.valueOf('\ue903'));
            right_arrow.setTypeface(typeface);
            right_arrow.setText(String.valueOf('\ue904'));

            int lastIndex = url.lastIndexOf("/");
            SimpleDateFormat myFmt2 = new SimpleDateFormat("yyyyMMdd");
            try {
                // An empty shared date is filled from url, so from here on calendarClickDate holds
                // the url's eight-digit segment or a picked date. A parse failure only logs and
                // leaves url_date as it was.
                if( calendarClickDate.equalsIgnoreCase("") )
                     calendarClickDate =  url.substring(lastIndex-8,lastIndex);
                url_date =  myFmt2.parse(calendarClickDate.trim());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            tab_month.setText( new SimpleDateFormat("MMM",Locale.CHINESE).format(url_date));
            init_compactCalendarView();
            // init_compactCalendarView must run first because it sets default_URLDate, which the
            // offline label uses.
            init_tab_showDay(ConnectivityUtil.isConnected(mContext)?url_date:default_URLDate);
            layout_calendar.setVisibility(View.VISIBLE);

            listRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                int scrollY;
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    this.scrollY = dy;
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    // show the calendar toggle only while the list rests at the top
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && !calendarViewVisable) {
                        // Position 0 means the first row is on screen; that is the only case that
                        // shows the toggle card.
                        int positionTop = linearLayoutManager.findFirstVisibleItemPosition();
                        ViewControll_cardview.setVisibility(positionTop==0?View.VISIBLE:View.GONE);
                    }
                }
            });
        }else{
            // Cleared for pages without the calendar. Because calendarClickDate is static, this
            // also clears a date picked in any other instance.
            calendarClickDate = "";
            renews_url = "";
        }
        Log.d("test","homelist progressdialog");
        // Every paper-list page works out renews_url from the stored paper-info map before its
        // first load; other pages load url as given.
        if (url.toLowerCase().contains("paper-list".toLowerCase())){
            dateMap = new LocalFileUtil(mContext).GetMap("paper-info");
            Log.d("test","dateMap = "+dateMap);
            if (dateMap != null) {
                if(headerName != null){
                    // Relies on calendarClickDate holding eight digits, which the calendar branch
                    // above sets from url when it was empty.
                    int currentDate = Integer.parseInt(calendarClickDate);
                    if (url.contains("/001014")) {
                        List ptList = (List) dateMap.get("pt");
                        // Scans from the end for the last entry not after the chosen date, so the
                        // lists are read as ascending by date. With entries 100, 200, 300 and a
                        // chosen 250, the loop stops at 200. If every entry is later, ptDate keeps
                        // its earlier value.
                        for (int i = ptList.size() - 1; i >= 0; i--) {
                            int ptDate = Integer.parseInt(((Map) ptList.get(i)).get("date").toString());
                            if (currentDate >= ptDate) {
                                this.ptDate = ((Map) ptList.get(i)).get("date").toString();
                                break;
                            }
                        }
                        // The pt and mt lists (addresses with /001014 and /001015) snap to their
                        // latest issue on or before the date; other lists use the date itself.
                        renews_url =refreshURL(this.ptDate);
                    } else if (url.contains("/001015")) {
                        List mtList = (List) dateMap.get("mt");
                        for (int i = mtList.size() - 1; i >= 0; i--) {
                            int mtDate = Integer.parseInt(((Map) mtList.get(i)).get("date").toString());
                            if (currentDate >= mtDate) {
                                this.mtDate = ((Map) mtList.get(i)).get("date").toString();
                                break;
                            }
                        }
                        renews_url =refreshURL(this.mtDate);
                    }else{
                        renews_url =refreshURL(calendarClickDate);
                    }
                }else{
                    // Without a header name, the page shows the newest paper date, the last entry
                    // in the paper list.
                    paperDateMap = (List) dateMap.get("paper");
                    today = ((Map) paperDateMap.get(paperDateMap.size() - 1)).get("date").toString();
                    renews_url =refreshURL(today);
                }
            }

                // Runs even when dateMap is null, in which case renews_url keeps whatever value it
                // had.
                homeListAsync = new HomeListAsync(mContext);
                homeListAsync.delegate = mAsync;
                homeListAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{renews_url});
                SimpleDateFormat myFmt2 = new SimpleDateFormat("yyyyMMdd");
                try {
                    // For pages without a header, calendarClickDate was cleared above, so the
                    // parse throws and the day label is not touched.
                    init_tab_showDay(myFmt2.parse(calendarClickDate.trim()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

        }else{
            // Pages outside paper-list load their address unchanged.
            homeListAsync = new HomeListAsync(mContext);
            homeListAsync.delegate = this;
            homeListAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
        }
    }

    /**
     * Writes the date as year, month and day, each followed by its unit character, then the
     * weekday name.
     */
    private void init_tab_showDay(Date currentSelectDate){
        String[] weekDays = new String[] {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        Calendar cl = Calendar.getInstance();
        cl.setTime(currentSelectDate);
        // Calendar.MONTH counts from 0, hence the +1. DAY_OF_WEEK runs from 1 for Sunday to 7 for
        // Saturday, so subtracting 1 indexes weekDays; for example, a Sunday gives index 0.
        String showDay = String.valueOf(cl.get(Calendar.YEAR)) + "年" + String.valueOf(cl.get(Calendar.MONTH) + 1) + "月" + String.valueOf(cl.get(Calendar.DAY_OF_MONTH)) + "日 " + weekDays[cl.get(Calendar.DAY_OF_WEEK) - 1];
        tab_showDay.setText(showDay);
    }

    /**
     * Hooks the pull-to-refresh gesture to onSwipeToRefresh; the spinner cycles through the four
     * colours.
     */
    private void initSwipe() {
        laySwipe = (SwipeRefreshLayout) getView().findViewById(R.id.laySwipe);
        laySwipe.setOnRefreshListener(onSwipeToRefresh);
        laySwipe.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light);
    }

    /**
     * Reloads the list on a pull. For paper lists while online, it first moves url to the newest
     * date for its list type, then picks renews_url the same way the other load paths do.
     */
    private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            laySwipe.setRefreshing(true);
            refresh = true;

            LocalFileUtil localFileUtil = new LocalFileUtil(mContext);
            // Offline, or on non-paper pages, the else branch reloads the current url unchanged.
            if(ConnectivityUtil.isConnected(mContext) && url.contains("paper-list") ){
                // SaveTxt is called before initDate reads the same paper-info entry back.
                localFileUtil.SaveTxt("paper-info");
                initDate();
                // The last path segment is the list id and the one before it is the date, which is
                // the paperId being replaced.
                String[] urls = url.split("/");
                String listId = urls[urls.length - 1];
                String paperId = urls[urls.length - 2];
                Log.e("test", "refresh listId = " + listId);
                Log.e("test", "refresh paperID = " + paperId);
                if (listId.equalsIgnoreCase("001014")) {
                    // replaceAll treats paperId as a regular expression and swaps every
                    // occurrence; for eight digits that is a literal match. url itself is changed,
                    // so later loads and lazyLoad start from the newest date.
                    url = url.replaceAll(paperId, ptDate);
                } else if (listId.equalsIgnoreCase("001015")) {
                    url = url.replaceAll(paperId, mtDate);
                } else {
                    url = url.replaceAll(paperId, today);
                }
                if(headerName != null){
                    Log.d("HomeListFragment","get paper info menu");
                    int currentDate;
                    // url has just been rewritten, so an empty shared date is taken from the new
                    // date segment.
                    if( calendarClickDate.equalsIgnoreCase("") ){
                        int lastIndex = url.lastIndexOf("/");
                        calendarClickDate =  url.substring(lastIndex-8,lastIndex);
                        currentDate = Integer.parseInt(calendarClickDate);
                    }else{
                        currentDate = Integer.parseInt(calendarClickDate);
                    }
                    if (url.contains("/001014")) {
                        List ptList = (List) dateMap.get("pt");
                        for (int i = ptList.size() - 1; i >= 0; i--) {
                            int ptDate = Integer.parseInt(((Map) ptList.get(i)).get("date").toString());
                            if (currentDate >= ptDate) {
                                HomeListFragment.this.ptDate = ((Map) ptList.get(i)).get("date").toString();
                                break;
                            }
                        }
                        renews_url =refreshURL(HomeListFragment.this.ptDate);
                    } else if (url.contains("/001015")) {
                        List mtList = (List) dateMap.get("mt");
                        for (int i = mtList.size() - 1; i >= 0; i--) {
                            int mtDate = Integer.parseInt(((Map) mtList.get(i)).get("date").toString());
                            if (currentDate >= mtDate) {
                                HomeListFragment.this.mtDate = ((Map) mtList.get(i)).get("date").toString();
                                break;
                            }
                        }
                        renews_url =refreshURL(HomeListFragment.this.mtDate);
                    }else{
                        renews_url = refreshURL(calendarClickDate);
                    }
                }else{
                    // Paper pages without a header load the rewritten url directly.
                    renews_url = url;
                }
                    homeListAsync = new HomeListAsync(mContext);
                    homeListAsync.delegate = mAsync;
                    homeListAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{renews_url});
            }else {
                homeListAsync = new HomeListAsync(mContext);
                homeListAsync.delegate = mAsync;
                homeListAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
            }
        }
    };

    /**
     * Receives a finished load's rows. It refreshes the calendar state for dated paper pages,
     * inserts ad placeholders and may start the floating banner. It then shows the first 50 rows
     * in a new adapter and replaces the paging listener so later pages come from this same result.
     */
    @Override
    public void listFinish(ArrayList<Map<String, Object>> output) {
        Log.d("test","list finish state");
        // Re-read so that a simple-mode change made since onCreate affects this load's ads.
        checkSimpleMode = preferencesUtils.getSimpleMode().equalsIgnoreCase("開啟");
        // These views exist only for dated paper pages, which onViewCreated set up under the same
        // condition.
        if(headerName != null && url.toLowerCase().contains("paper-list".toLowerCase())){
            ViewControll_calendar.setVisibility(ConnectivityUtil.isConnected(mContext)?View.VISIBLE:View.GONE);
            // An empty result shows the no-news layout instead of a blank list.
            layoutNoNews.setVisibility(output.isEmpty()?View.VISIBLE:View.GONE );
            SimpleDateFormat myFmt2 = new SimpleDateFormat("yyyyMMdd");
            try {
                init_tab_showDay(ConnectivityUtil.isConnected(mContext)?myFmt2.parse(calendarClickDate.trim()):default_URLDate);
                compactCalendarView_refresh(myFmt2.parse(calendarClickDate.trim()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        /* adView */
        list_adPosition = adUtil.getListADPosition(output.size(),new int[]{3, 8, 13, 18});
        // setADPosition adds empty maps into output at the ad rows and records each row's ad
        // config in this map, keyed by row.
        LinkedHashMap<Integer, Map<String, Object>> adViewMap = new LinkedHashMap<>();
        if(!checkSimpleMode) {
            setADPosition(output,adViewMap, list_adPosition);
        }
        /* adView*/
        typeOutput = output;
        // Only a non-empty result updates the codes, read from the first row's channelCode and
        // sectionId.
        if (!output.isEmpty()) {
            channelCode = output.get(0).get("channelCode").toString();
            sectionCode = output.get(0).get("sectionId").toString();
        }
        // The floating banner loads only when refresh is not set and only while its container is
        // empty, so a banner already on screen is not replaced. Once it is dismissed, the
        // container is empty again and a later load can show a new one.
        if(!refresh  && channelCode != null && sectionCode != null &&
                ad_view_layout.getChildCount() == 0 && ConnectivityUtil.isConnected(mContext)) {
            loadfloatBannerAD("PS2_AppTx_Listing_Floating", sectionCode, channelCode);
        }
        // First page: rows 0 to 49, or fewer when the result is shorter; indexOfResultList ends at
        // 50 either way.
        partOfResultList = new ArrayList<>();
        for(indexOfResultList = 0; indexOfResultList < 50; indexOfResultList++) {
            if(indexOfResultList < output.size() && output.size() != 0){
                partOfResultList.add(output.get(indexOfResultList));
            }
        }

        // A new adapter is built for each result, so its ad map and codes come from the same rows
        // it shows.
        recycleAdapter = new RecycleAdapter(
                mContext,
                getActivity(),
                partOfResultList,
                "homeList",
                "",
                realTime,
                title,
                headerName,
                adViewMap,
                channelCode,
                sectionCode,
                CurrentSelectDate,
                signatureCode
        );

        listRecyclerView.setAdapter(recycleAdapter);
        // Removing the old listener first keeps a single paging listener, and the new one captures
        // this call's output.
        listRecyclerView.removeOnScrollListener(loadMoreListener);
        listRecyclerView.addOnScrollListener(loadMoreListener = new EndlessRecyclerViewScrollListener(linearLayoutManager){
            @Override
            public void onLoadMore(int page, int totalItemsCount) {

                Log.d("test","on Load More");
                ArrayList<Map<String, Object>> partOfResultList = new ArrayList<>();
                // Each call takes the next 50 rows from the cursor. With 120 rows, the first call
                // adds rows 50 to 99, the second adds 100 to 119, and later calls add none and
                // report an empty range.
                int pageStart = indexOfResultList;
                    for(; indexOfResultList < pageStart + 50; indexOfResultList++) {
                        if(indexOfResultList < output.size() && output.size() != 0) {
                            partOfResultList.add(output.get(indexOfResultList));
                        }
                    }

                // curSize is read before the append so the insert notice starts at the first new
                // row.
                int curSize = recycleAdapter.getItemCount();
                // Appends to the field list that was given to the adapter, not to the local list
                // of the same name.
                HomeListFragment.this.partOfResultList.addAll(partOfResultList);

                recycleAdapter.notifyItemRangeInserted(curSize, partOfResultList.size());
            }
        });
/*
region floating action btn
         */

        if (getView() != null) {
            // The button scrolls the list back to the first row.
            fab = (FloatingActionButton) getView().findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    linearLayoutManager.smoothScrollToPosition(listRecyclerView, null, 0);
                }
            });
        }
    /*
    endregion floating action btn*/
        if (refresh) {
            // Confirms a swipe refresh and stops its spinner; the flag is cleared so later loads
            // are treated as normal ones.
            Toast.makeText(mContext, R.string.updateSucess, Toast.LENGTH_SHORT).show();
            refresh = false;
            laySwipe.setRefreshing(false);

        }
        // Hides the parent's progress dialog that onResume or onVisible may have shown.
        if(getParentFragment() instanceof TabFragment) {
            ((TabFragment) getParentFragment()).dismissProgressDialog();
        }
    }
    /**
     * 200 ms after the tab becomes visible, shows the parent's progress dialog when the list view
     * is not built yet or its adapter has no rows; listFinish hides it again.
     */
    @Override
    protected void onVisible() {
        super.onVisible();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("test","check 111111111");
                if (listRecyclerView != null) {
                    if (listRecyclerView.getAdapter() != null && listRecyclerView.getAdapter().getItemCount() == 0 && getParentFragment() instanceof TabFragment) {
                        ((TabFragment) getParentFragment()).showProgressDialog();
                    }
                } else if(getParentFragment() instanceof TabFragment) {
                        ((TabFragment) getParentFragment()).showProgressDialog();
                }
            }
        },200);

    }

    /**
     * Acts when the base class marks the tab visible. It applies a date picked in the shared
     * calendar state to dated paper pages, reports the screen view, and offers the offline dialog
     * for pages outside paper-list.
     */
    @Override
    protected void lazyLoad() {
        Log.d("test","lazyload");
        if (!isVisible) {
            return;
        }
        // load data here
        if(url.toLowerCase().contains("paper-list".toLowerCase()) && headerName != null
                && !(calendarClickDate.equalsIgnoreCase(""))
                && renews_url != null && calendarClickDate != null && calendarClick
                ){
            // If renews_url does not hold the picked date yet and is not a pt or mt list, the date
            // is written in directly; otherwise the date is matched against the paper-info lists,
            // as in onViewCreated.
            if(!renews_url.contains(calendarClickDate) && !renews_url.contains("/001015") && !renews_url.contains("/001014")){
                renews_url = refreshURL(calendarClickDate);
                homeListAsync = new HomeListAsync(mContext);
                homeListAsync.delegate = mAsync;
                homeListAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{renews_url});
                // Clearing calendarClick makes a picked date trigger one load rather than one per
                // visibility change.
                calendarClick =false;
            }else {
                dateMap = new LocalFileUtil(mContext).GetMap("paper-info");
                Log.d("test", "dateMap = " + dateMap);
                if (dateMap != null) {
                    paperDateMap = (List) dateMap.get("paper");
                    int currentDate = Integer.parseInt(calendarClickDate);
                    if (url.contains("/001014")) {
                        List ptList = (List) dateMap.get("pt");
                        for (int i = ptList.size() - 1; i >= 0; i--) {
                            int ptDate = Integer.parseInt(((Map) ptList.get(i)).get("date").toString());
                            if (currentDate >= ptDate) {
                                this.ptDate = ((Map) ptList.get(i)).get("date").toString();
                                break;
                            }
                        }
                        renews_url = refreshURL(this.ptDate);
                    } else if (url.contains("/001015")) {
                        List mtList = (List) dateMap.get("mt");
                        for (int i = mtList.size() - 1; i >= 0; i--) {
                            int mtDate = Integer.parseInt(((Map) mtList.get(i)).get("date").toString());
                            if (currentDate >= mtDate) {
                                this.mtDate = ((Map) mtList.get(i)).get("date").toString();
                                break;
                            }
                        }
                        renews_url = refreshURL(this.mtDate);
                    } else {
                        renews_url = refreshURL(calendarClickDate);
                    }
                }
                homeListAsync = new HomeListAsync(mContext);
                homeListAsync.delegate = mAsync;
                homeListAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{renews_url});
                calendarClick =false;
            }
        }

        // Sent on each call that gets past the visibility check, whether or not a date load
        // started.
        sendGA();
        // Paper pages stay silent offline; only pages whose signatureCode lacks paper-list get the
        // dialog.
        if (!NetworkStateUtils.isInternetConnected(getActivity())) {
            if(headerName != null  && signatureCode.contains("paper-list")){
                Log.d("test","headerName = "+headerName);
            }else if(!signatureCode.contains("paper-list")){
                Log.d("test","title = "+title);
                showOfflineDialog();
            }
        }
    }
    // overwrites the 8-digit date that follows "paper-list/" in the url
    private String refreshURL(String type){
        // Needs url to contain paper-list/ followed by at least eight characters, and type to have
        // at least eight; otherwise getChars throws. Only type's first eight characters are copied
        // and the address keeps its length, so a twelve-character type still writes just eight.
        String newURL = url;
        String sub_String = "paper-list/";
        char[] istr1 = sub_String.toCharArray();

        char[] istr2 = newURL.toCharArray();

        type.getChars(0, 8, istr2,newURL.indexOf(sub_String) + istr1.length);

        return String.valueOf(istr2);
    }
    /**
     * Offers a retry, which starts the same load that onResume would, or a switch to offline
     * reading through the paper overview menu.
     */
    private void showOfflineDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.no_network_title)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        homeListAsync = new HomeListAsync(mContext);
                        homeListAsync.delegate = mAsync;
                        if(headerName != null && url.toLowerCase().contains("paper-list".toLowerCase())){
                            homeListAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{renews_url != null?renews_url:url});
                        }else {
                            homeListAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
                        }
                    }
                })
                .setNegativeButton(R.string.offline_read, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Looks up the menu entry whose signatureCode is paper-list-overview. If
                        // none matches, the activity gets an empty submenu, an empty header name
                        // and mainId -1.
                        ArrayList<Map<String, Object>> menuListObject = new LocalFileUtil(getActivity()).getMenuList();
                        List<Object> subMenuList = new ArrayList<>();
                        String resultForChiName = "";
                        int resultForId = 0;
                        for (Map<String, Object> menu : menuListObject) {
                            if (menu.get("signatureCode").toString().equalsIgnoreCase("paper-list-overview")) {
                                subMenuList = (List<Object>) menu.get("subMenu");
                                resultForChiName = menu.get("chiName").toString();
                                resultForId = Integer.valueOf(menu.get("id").toString());
                                break;
                            }
                        }
                        ArrayList<Map<String, Object>> subMenuListMap = new ArrayList<>();
                        for (Object object : subMenuList) {
                            Map<String, Object> map = (Map<String, Object>) object;
                            subMenuListMap.add(map);
                        }
                        // MainActivity is started with extras that replace its tabs with this
                        // submenu.
                        Intent intent = new Intent(getContext(), MainActivity.class);
                        intent.putExtra("tabsReplace", true);
                        intent.putExtra("menuHeader", false);
                        intent.putExtra("headerName", resultForChiName);
                        intent.putExtra("mainId", resultForId - 1); //index Start from 0
                        intent.putExtra("tabsSubMenu", subMenuListMap);
                        getContext().startActivity(intent);
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * DownloadFinish, processFinish, objectFinish and getImageList complete the AsyncResponse
     * interface; this fragment takes no action in them and handles its loads in listFinish.
     */
    @Override
    public void DownloadFinish(Boolean finish) {

    }

    @Override
    public void processFinish(Map<String, Object> itemMap) {

    }

    @Override
    public void objectFinish(Map<String, Object> itemMap, String name){

    }

    @Override
    public void getImageList(List<Object> theimageList) {

    }


    /**
     * Static, so one picked date and one pending-click flag are shared by every instance of this
     * class and outlive any single fragment. An empty date means none has been picked, or a page
     * without the calendar cleared it.
     */
    private static String calendarClickDate = "";
    private static Boolean calendarClick =false;
    /**
     * Sets today, ptDate and mtDate to the newest date in the paper, pt and mt lists of the
     * paper-info map, taking the last element of each list as the newest.
     */
    private void initDate(){
        try {
            // Any exception here, such as an empty list or a missing key, falls through to the
            // catch, which rebuilds the map with ConventJson from the paper-info address.
            dateMap = new LocalFileUtil(mContext).GetMap("paper-info");
            Log.d("test","dateMap = "+dateMap);

            if (dateMap != null) {
                paperDateMap = (List) dateMap.get("paper");
                today = ((Map) paperDateMap.get(paperDateMap.size() - 1)).get("date").toString();
                List ptList = (List) dateMap.get("pt");
                ptDate = ((Map) ptList.get(ptList.size() - 1)).get("date").toString();
                List mtList = (List) dateMap.get("mt");
                mtDate = ((Map) mtList.get(mtList.size() - 1)).get("date").toString();
            }
        }catch (Exception e){
            e.printStackTrace();
            try {
                dateMap = null;
                dateMap = new ConventJson().jsonToMap("http://textapp.news.example/epcapp-app/text-api-epc/paper/paper-info");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // With neither copy readable (the local one is dropped above), the dates keep their
            // earlier values.
            if (dateMap != null) {
                paperDateMap = (List) dateMap.get("paper");
                today = ((Map) paperDateMap.get(paperDateMap.size() - 1)).get("date").toString();
                List ptList = (List) dateMap.get("pt");
                ptDate = ((Map) ptList.get(ptList.size() - 1)).get("date").toString();
                List mtList = (List) dateMap.get("mt");
                mtDate = ((Map) mtList.get(mtList.size() - 1)).get("date").toString();
            }
        }

    }
    /**
     * Moves the calendar to the given date, updates the month label and recomputes which month
     * arrows show.
     */
    private void compactCalendarView_refresh(Date date ){
        compactCalendarView.setCurrentDate(date);
        tab_month.setText(new SimpleDateFormat("MMM",Locale.CHINESE).format(date));
        CalendarViewMonthControll(date);
    }
    /**
     * Sets up the calendar for a window from calendar_limit_date days ago up to today, and wires
     * day clicks, month changes, the show/hide card and the month arrows.
     */
    private void init_compactCalendarView(){
        compactCalendarView.setLocale(Locale.CHINESE);
        compactCalendarView.setUseThreeLetterAbbreviation(true);

        try {
            SimpleDateFormat myFmt2 = new SimpleDateFormat("yyyyMMdd");
            Date curDate = new Date();
            String today = new SimpleDateFormat("yyyyMMdd").format(curDate);
            // Formatting today and parsing it back drops the time of day, leaving today's
            // midnight.
            default_URLDate =  myFmt2.parse(today);
            compactCalendarView.setStartLimitDate(default_URLDate);
            defaultLimitCalendar =  Calendar.getInstance();
            defaultLimitCalendar.setTime(default_URLDate);
            // With calendar_limit_date at 30, this is the day 30 days before today.
            defaultLimitCalendar.add(Calendar.DAY_OF_MONTH,-calendar_limit_date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        compactCalendarView.setPreviousLimitDate(calendar_limit_date);
        // Month swiping is turned off; the arrows change the month.
        compactCalendarView.shouldScrollMonth(false);
        compactCalendarView.invalidate();
        compactCalendarView_refresh(url_date);
        //set click listener
        compactCalendarView.setListener(new CompactCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date dateClicked) {
                // Clicking the card from code runs its toggle listener, which, online, hides the
                // calendar that was open when the day was tapped.
                ViewControll_cardview.callOnClick();
                // Sets the shared pending flag and date so that other paper tabs apply this pick
                // in lazyLoad when they are shown.
                calendarClick =true;
                compactCalendarView.setCheckinitfirst(false);
                CurrentSelectDate = dateClicked;
                calendarClickDate = new SimpleDateFormat("yyyyMMdd").format(dateClicked);
                init_tab_showDay(dateClicked);
                LocalFileUtil localFileUtil = new LocalFileUtil(mContext);
                dateMap = localFileUtil.GetMap("paper-info");
                Log.d("test", "dateMap = " + String.valueOf(dateMap));
                if (dateMap != null) {
                    // Same date matching as in onViewCreated: pt and mt lists take their latest
                    // issue not after the tapped day, and other lists use the day itself.
                    int currentDate = Integer.parseInt(calendarClickDate);
                    if (url.contains("/001014")) {
                        List ptList = (List) dateMap.get("pt");
                        for (int i = ptList.size() - 1; i >= 0; i--) {
                            int ptDate = Integer.parseInt(((Map) ptList.get(i)).get("date").toString());
                            if (currentDate >= ptDate) {
                                HomeListFragment.this.ptDate = ((Map) ptList.get(i)).get("date").toString();
                                break;
                            }
                        }
                        renews_url = refreshURL(HomeListFragment.this.ptDate);
                    } else if (url.contains("/001015")) {
                        List mtList = (List) dateMap.get("mt");
                        for (int i = mtList.size() - 1; i >= 0; i--) {
                            int mtDate = Integer.parseInt(((Map) mtList.get(i)).get("date").toString());
                            if (currentDate >= mtDate) {
                                HomeListFragment.this.mtDate = ((Map) mtList.get(i)).get("date").toString();
                                break;
                            }
                        }
                        renews_url = refreshURL(HomeListFragment.this.mtDate);
                    } else {
                        renews_url = refreshURL(calendarClickDate);
                    }
                    homeListAsync = new HomeListAsync(mContext);
                    homeListAsync.delegate = mAsync;
                    homeListAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{renews_url});
                }else{
                    // Without a stored paper-info map, the tapped day is written into the address
                    // as it is.
                    renews_url = refreshURL(calendarClickDate);
                    homeListAsync = new HomeListAsync(mContext);
                    homeListAsync.delegate = mAsync;
                    homeListAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{renews_url});
                }
                 // Offline, a toast is shown, but the load above still starts.
                 if(!ConnectivityUtil.isConnected(getActivity()))
                    Toast.makeText(getActivity(),"報章下載 只有當日內容", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onMonthScroll(Date firstDayOfNewMonth) {
                // Months are compared by their short names, so the stored selection is restored
                // whenever the shown month has the same short name as CurrentSelectDate.
                SimpleDateFormat monthShortName = new SimpleDateFormat("MMM",Locale.CHINESE);
                String nowMonth = monthShortName.format(firstDayOfNewMonth);
                tab_month.setText(nowMonth);

                // setCheckinitfirst is switched off again, and the selected day is passed back,
                // only when the shown month holds CurrentSelectDate.
                compactCalendarView.setCheckinitfirst(true);
                if(CurrentSelectDate != null && nowMonth.equals(monthShortName.format(CurrentSelectDate))){
                    compactCalendarView.setCheckinitfirst(false);
                    compactCalendarView.setCustomdate(CurrentSelectDate);
                }
                CalendarViewMonthControll(firstDayOfNewMonth) ;
            }
        });

        // Online, each click flips the calendar between shown and hidden, swapping the icon, the
        // header and calendarViewVisable to match; offline, it hides the icon and shows a toast
        // instead.
        ViewControll_cardview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ConnectivityUtil.isConnected(mContext)){
                    CalendarViewMonthControll(compactCalendarView.getFirstDayOfCurrentMonth()) ;
                    calendar.setVisibility(View.VISIBLE);
                    compactCalendarView.setVisibility(View.VISIBLE);
                    calendar_header.setVisibility(View.VISIBLE);
                    if (shouldShow) {
                        compactCalendarView.showCalendarWithAnimation();
                        calendarViewVisable = true;
                        ViewControll_calendar.setVisibility(View.VISIBLE);
                        ViewControll_calendar.setImageDrawable(getResources().getDrawable(R.drawable.android_close_dim));
                        calendar_header.setVisibility(View.VISIBLE);
                    } else {
                        compactCalendarView.hideCalendarWithAnimation();
                        calendarViewVisable = false;
                        ViewControll_calendar.setVisibility(View.VISIBLE);
                        ViewControll_calendar.setImageDrawable(getResources().getDrawable(R.drawable.function_12_down));
                        calendar_header.setVisibility(View.GONE);
                    }
                    // shouldShow starts true, so the first click opens the calendar.
                    shouldShow = !shouldShow;
                }else {
                    ViewControll_calendar.setVisibility(View.GONE);
                    Toast.makeText(mContext,"離線閱讀只有當日內容",Toast.LENGTH_LONG).show();
                }
            }
        });

        // The arrows step the calendar one month back or forward.
        left_arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                compactCalendarView.showPreviousMonth();

            }
        });
        right_arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                compactCalendarView.showNextMonth();
            }
        });
    }
    /**
     * Shows only the back arrow in the current month, only the forward arrow in the month of the
     * earliest allowed day, and both in between. Months compare by number alone: with today in
     * month index 4 and the limit in index 3, month 4 shows left only and month 3 right only. If
     * the limit falls in the current month, the first branch wins.
     */
    private void CalendarViewMonthControll(Date scrollDate){
        Calendar scrollDateC = Calendar.getInstance();
        scrollDateC.setTime(scrollDate);
        if( currentCalender.get(Calendar.MONTH) == scrollDateC.get(Calendar.MONTH)){
            right_arrow.setVisibility(View.GONE);
            left_arrow.setVisibility(View.VISIBLE);
        }else{
            if(defaultLimitCalendar.get(Calendar.MONTH) ==  scrollDateC.get(Calendar.MONTH)){
                right_arrow.setVisibility(View.VISIBLE);
                left_arrow.setVisibility(View.GONE);
            }else{
                right_arrow.setVisibility(View.VISIBLE);
                left_arrow.setVisibility(View.VISIBLE);
            }
        }
        layout_calendar.invalidate();
    }
    /**
     * shouldShow decides whether the next card click opens or closes the calendar;
     * calendarViewVisable records that the calendar is open so the scroll listener leaves the card
     * alone.
     */
    private Boolean shouldShow = true;
    private int scrolledDistance = 0;
    private boolean controlsVisible = true;
    private Boolean calendarViewVisable = false;
    /**
     * Inserts an empty map into the row list at each ad position that has a configured ad, and
     * records that ad config in mRecyclerViewItems under the same index.
     */
    private void setADPosition(ArrayList<Map<String, Object>> listResultMapAll,
                               LinkedHashMap<Integer, Map<String, Object>> mRecyclerViewItems,
                               ArrayList<Integer> adPosition) {


        if (adPosition == null || adPosition.isEmpty()) {
            return;
        }
        // Without any ad configuration, the list is left untouched.
        Map<String, Map<String, Object>> adMap = adUtil.getAdsMap();

        if (adMap.isEmpty()) {
            return;
        }
        for (int i = 0; i < adPosition.size(); i++) {
            if (i < adPosition.size()) {
                // The i-th position uses the ad named with suffix i+1, so the first position takes
                // the entry ending in 1; a missing entry skips that position.
                String adName = "PS2_AppTx_Listing_Fixed";
                adName = adName + (i + 1);
                Map<String, Object> getMap = adMap.get(adName);
                if (getMap != null) {
                    // A position is used only while the list is longer than it. For example, 10
                    // rows with positions 3, 8, 13, 18 puts ads at 3 (now 11 rows) and 8 (12 rows)
                    // and skips 13 and 18. Each insert shifts later rows down by one, so with
                    // ascending positions each index is a final row index.
                    if (listResultMapAll.size() > adPosition.get(i)) {
                        listResultMapAll.add(adPosition.get(i), new HashMap<String, Object>());
                        mRecyclerViewItems.put(adPosition.get(i), getMap);
                    }
                }
            }
        }
    }

    /**
     * Reports a screen view named after this page by matching it in the stored menu: the title
     * alone for top-level pages, or the header and title joined with a spaced dash for submenu
     * pages. No match sends nothing, and several matches send several views.
     */
    private void sendGA(){
        // Overwrites typeOutput with the menu list.
        typeOutput = localFile.getMenuList();
        for(Map<String, Object> typeItem: typeOutput) {
            if(headerName == null) {
                if(typeItem.get("chiName").equals(title.toString())){
                    String headerChiName = title.toString().trim();
                    application.trackSreen(getActivity(),headerChiName);
                }
            }else{
                if(typeItem.get("chiName").equals(headerName.toString())) {
                    if(!typeItem.get("subMenu").equals(null)){
                        List<Map<String, Object>> subMenuList = (List<Map<String, Object>>) typeItem.get("subMenu");
                        for(Map<String, Object> subMenuItem: subMenuList){
                            if(subMenuItem.get("chiName").equals(title.toString())  && headerName.equals(typeItem.get("chiName").toString())){
                                String headerChiName = typeItem.get("chiName").toString();
                                String titleChiName = subMenuItem.get("chiName").toString();
                                String gaString = headerChiName.trim() + " - " + titleChiName.trim();
                                application.trackSreen(getActivity(),gaString);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up the floating banner views and builds the runnables and close handler that lay out
     * and tear down the banner; it must run before listFinish, which checks ad_view_layout.
     */
    public void initfloatBannerAD() {
        ad_view_layout = (RelativeLayout) getView().findViewById(R.id.ad_view_layout);
        smallBannerLayout = (RelativeLayout) getView().findViewById(R.id.smallBannerLayout);
        adClose = (ImageView) getView().findViewById(R.id.ad_close);
        getClosebtnPaddingHandler = new Handler();
        getClosebtnPaddingRunnable = new Runnable() {
            @Override
            public void run() {
                // Bottom padding equals the banner container's height minus half the close
                // button's height, using both heights as they are when the runnable runs.
                adClose.setPadding(0, 0, 0,
                        ad_view_layout.getHeight()
                                - (adClose.getHeight() / 2));
            }
        };
        bannerHandler =new Handler() ;
        // Destroys the ad view, empties and hides the container, the small banner layout and the
        // close button, and cancels both pending runnables; it does nothing when no ad view was
        // made.
        dismissBannerRunnable = new Runnable() {
            @Override
            public void run() {
                if (mAdView != null) {
                    mAdView.destroy();
                    ad_view_layout.removeAllViews();
                    ad_view_layout.setVisibility(View.GONE);
                    mAdView.setVisibility(View.GONE);
                    smallBannerLayout.setVisibility(View.GONE);
                    adClose.setVisibility(View.GONE);
                    getClosebtnPaddingHandler.removeCallbacks(getClosebtnPaddingRunnable);
                    bannerHandler.removeCallbacks(dismissBannerRunnable);
                }
            }
        };

        // Same teardown as the timed dismiss, started by the user; the close button is hidden even
        // when no ad view exists.
        adClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdView != null) {
                    mAdView.destroy();
                    ad_view_layout.removeAllViews();
                    ad_view_layout.setVisibility(View.GONE);
                    mAdView.setVisibility(View.GONE);
                    adClose.setVisibility(View.GONE);
                    smallBannerLayout.setVisibility(View.GONE);
                    getClosebtnPaddingHandler.removeCallbacks(getClosebtnPaddingRunnable);
                    bannerHandler.removeCallbacks(dismissBannerRunnable);
                }
                adClose.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Builds and loads the floating banner for the ad slot named by code, tagged with the section
     * and channel. It returns without a banner in simple mode, when no ad config exists, when the
     * slot has no entry, or when enable is false.
     */
    public void loadfloatBannerAD(String code, final String section, final String channelCode) {
        try {
            Map<String, Map<String, Object>> adsAllMap = adUtil.getAdsMap();
            if (adsAllMap.isEmpty() || checkSimpleMode) {
                return;
            }
            Log.i("test", "get ad view");
            Map<String, Object> adsValue = adsAllMap.get(code);
            if (adsValue == null || adsValue.isEmpty()) {
                return;
            }
            String adUnitPath = adsValue.get("adUnitPath").toString();
            // enable must be a Boolean in the config; a missing value throws here, and the catch
            // below ends the method.
            boolean adEnable = (Boolean) adsValue.get("enable");
            ArrayList<AdSize> adSizes = adUtil.getAdSize(adsValue);
            if (adEnable) {
                // Targeting keys are added only for non-null values.
                Map<String, String> map = new HashMap<>();
                if (section != null) {
                    map.put(ADUtil.SECTION, section);
                }
                if (channelCode != null) {
                    map.put(ADUtil.CHANNEL, channelCode);
                }

                mAdView = adUtil.initPublisherAdView(adUnitPath, adSizes, map);
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        adClose.setVisibility(View.VISIBLE);
                        // The container is emptied before the ad is added, so it holds at most
                        // this one ad view, and listFinish then sees it as occupied.
                        ad_view_layout.removeAllViews();
                        ad_view_layout.addView(mAdView);
                        // The close-button padding is applied after 500 ms, and the banner is
                        // dismissed 999000 ms (about 16.6 minutes) after loading.
                        getClosebtnPaddingHandler.postDelayed(getClosebtnPaddingRunnable, 500);
                        bannerHandler.postDelayed(dismissBannerRunnable, 999000);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                    }
                });

            }
        } catch (Exception e) {
            // Any exception ends the method without a banner.
            e.getStackTrace();
        }
    }
}
