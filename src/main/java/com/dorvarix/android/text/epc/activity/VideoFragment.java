/*
 * Shows a two-column grid of list items that HomeListAsync fetches from the url argument, with
 * full-width ad rows inserted unless simple mode is on. A fetch starts in onViewCreated, on
 * swipe-to-refresh, and on resume when the application has set needToRestartApp. Each result comes
 * back through listFinish, which rebuilds the adapter and the span rules. onVisible shows the
 * parent TabFragment's progress dialog while the grid is empty, and listFinish dismisses it.
 * onResume and onStop stop and start the application's background wait timer, and lazyLoad sends a
 * screen view once the view exists and the tab is visible.
 */
package com.dorvarix.android.text.epc.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dorvarix.android.text.epc.EpcApp;
import com.dorvarix.android.text.epc.adapter.VideoHomePageAdapter;
import com.dorvarix.android.text.epc.adapter.VideoPageAdapter;
import com.dorvarix.android.text.epc.base.HomeListAsync;
import com.dorvarix.android.text.epc.base.LifecycleHandler;
import com.dorvarix.android.text.epc.base.TabBaseFragment;
import com.dorvarix.android.text.epc.util.ADUtil;
import com.dorvarix.android.text.epc.util.ConnectivityUtil;
import com.dorvarix.android.text.epc.util.LocalFileUtil;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.android.text.epc.widget.AsyncResponse;
import com.dorvarix.android.text.epc.widget.GridSpacingItemDecoration;
import com.dorvarix.ps.text.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VideoFragment extends TabBaseFragment implements AsyncResponse {

    private static final String DATA_NAME = "name";
    private static final String DATA_URL = "url";
    private static final String DATA_VIDEO = "dataVideo";
    private static final String DATA_HEADER_NAME = "headerName";
    private PreferencesUtils preferencesUtils;
    LocalFileUtil localFile;
    private Context mContext;
    private RecyclerView listRecyclerView;
    private VideoPageAdapter recycleAdapter;
    private FloatingActionButton fab;
    private GridLayoutManager gridLayoutManager;
    private boolean isPrepared;
    private EpcApp application;
    private String title = "";
    private String url;
    private String headerName;
    /**
     * Holds this fragment as the callback, so anonymous listeners (where this means the listener)
     * can hand it to async tasks.
     */
    private AsyncResponse mAsync = this;
    private Boolean checkSimpleMode;
    private String channelCode;
    private String sectionCode;

    private ADUtil adUtil;
    /**
     * Holds the menu list last read in sendGA; each call replaces it.
     */
    private ArrayList<Map<String, Object>> typeOutput = new ArrayList<Map<String, Object>>();
    /**
     * Set by swipe-to-refresh so that listFinish knows to show the update toast and stop the
     * spinner; listFinish clears it again.
     */
    private Boolean refresh = false;
    private SwipeRefreshLayout laySwipe;
    private ArrayList<Integer> list_adPosition; // list positions reserved for ads

    /**
     * Shows the spinner, marks the load as a refresh and starts a new HomeListAsync on the same
     * url; the result arrives in listFinish.
     */
    private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            laySwipe.setRefreshing(true);
            refresh = true;
            HomeListAsync homeListAsync = new HomeListAsync(mContext);
            homeListAsync.delegate = mAsync;
            homeListAsync.execute(url);
        }
    };

    /**
     * The title and colours are set directly on the instance. The title, url, video flag and
     * header name go into the argument bundle, which onCreate reads back and which Android keeps
     * when it recreates the fragment.
     */
    public static VideoFragment newInstance(String title, int indicatorColor, int dividerColor, int pos, Context con, String objUrl,
                                            Boolean dataVideo, String headerName) {

        VideoFragment f = new VideoFragment();
        f.setTitle(title);
        f.setIndicatorColor(indicatorColor);
        f.setDividerColor(dividerColor);

        // Supply title, url and header as arguments.
        Bundle args = new Bundle();
        args.putString(DATA_NAME, title);
        args.putString(DATA_URL, objUrl);
        args.putBoolean(DATA_VIDEO, dataVideo);
        args.putString(DATA_HEADER_NAME, headerName);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // This runs before super.onCreate, so MainActivity hides and re-initialises its custom tab
        // each time this fragment is created; other host activities are left alone.
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.setShowCustomTab(false);
            mainActivity.initCustomTab();
        }
        super.onCreate(savedInstanceState);
        Log.d("test", "video home page on create");
        title = getArguments().getString(DATA_NAME);
        url = getArguments().getString(DATA_URL);
        headerName = getArguments().getString(DATA_HEADER_NAME);
        Log.d("test", "video home page title = " + title);

        preferencesUtils = PreferencesUtils.getInstance(mContext);
        // Simple mode counts as on when the stored setting equals a fixed label, ignoring case.
        // listFinish reads it again, so a change made after creation takes effect on the next
        // load.
        checkSimpleMode = preferencesUtils.getSimpleMode().equalsIgnoreCase("開啟");

        // mContext is taken from the host activity here, and the helpers below are built with it.
        mContext = getActivity();
        // To find local file's method
        localFile = new LocalFileUtil(mContext);
        adUtil = ADUtil.getInstance(mContext);
        if (getActivity() != null) {
            application = (EpcApp) getActivity().getApplication();
        }


    }

    @Override
    public void onResume() {
        Log.d("test", "home page onResume");
        super.onResume();
        // isVisible comes from TabBaseFragment. Only the tab on screen reloads or touches the
        // timer, so hidden tabs in the same pager do not each start a request.
        if (isVisible) {
            // A reload happens only when the application has set needToRestartApp and the device
            // is connected. The progress dialog shown here is dismissed in listFinish.
            if (application.needToRestartApp && ConnectivityUtil.isConnected(getContext())) {
                if (getParentFragment() instanceof TabFragment)
                    ((TabFragment) getParentFragment()).showProgressDialog();

                Log.d("test", " lifecyclehandler url = " + url.toString());
                HomeListAsync homeListAsync = new HomeListAsync(mContext);
                homeListAsync.delegate = mAsync;
                homeListAsync.execute(url);
            }
            application.stopWaitInBackgroundTimer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (isVisible) {
            // The timer starts only when the whole app is neither in the foreground nor visible,
            // not when this tab alone stops.
            if (!LifecycleHandler.isApplicationInForeground() && !LifecycleHandler.isApplicationVisible()) {
                Log.d("test", " lifecyclehandler not visible and not in foreground");
                application.startWaitInBackgroundTimer();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("test", "on home page view create");
        initSwipe();
        listRecyclerView = (RecyclerView) getView().findViewById(R.id.homelist_recycle_view);
        gridLayoutManager = new GridLayoutManager(mContext, 2);
        listRecyclerView.setLayoutManager(gridLayoutManager);
        // An empty placeholder adapter keeps the RecyclerView attached with zero items until
        // listFinish installs the real one. onVisible relies on that zero count to decide whether
        // to show the progress dialog.
        listRecyclerView.setAdapter(new VideoHomePageAdapter(mContext, getActivity(), null, new ArrayList<Object>(), new ArrayList<String>(), new ArrayList<String>()));
        // The decoration's column count of 2 matches the span count of the layout manager above.
        listRecyclerView.addItemDecoration(new GridSpacingItemDecoration(2, 10, false));
        HomeListAsync homeListAsync = new HomeListAsync(mContext);
        homeListAsync.delegate = this;
        homeListAsync.execute(url);
        // isPrepared must be true before lazyLoad, which returns early without it. Here lazyLoad
        // only sends the screen view, because the data request was already started above.
        isPrepared = true;
        lazyLoad();
    }

    private void initSwipe() {
        laySwipe = (SwipeRefreshLayout) getView().findViewById(R.id.laySwipe);
        laySwipe.setOnRefreshListener(onSwipeToRefresh);
        laySwipe.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                android.R.color.holo_green_light, android.R.color.holo_orange_light);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("test", "home page on create view");
        return inflater.inflate(R.layout.home_page_fragment, container, false);
    }

    @Override
    public void listFinish(ArrayList<Map<String, Object>> topic) {
        checkSimpleMode = preferencesUtils.getSimpleMode().equalsIgnoreCase("開啟");
        if (!topic.isEmpty()) {

            // channelCode and sectionCode come from the first item only. On an empty result they
            // keep their earlier values, which are null on the first load.
            channelCode = topic.get(0).get("channelCode").toString();
            sectionCode = topic.get(0).get("sectionId").toString();

        }
        // These terms and the topic count go to ADUtil to pick ad positions. The result is kept in
        // a field because the span lookup below reads it on every layout pass.
        int[] adTerm = {4, 14, 24, 34};
        list_adPosition = adUtil.getListADPosition(topic.size(), adTerm);
        LinkedHashMap<Integer, Map<String, Object>> hashmap = new LinkedHashMap<Integer, Map<String, Object>>();
        // In simple mode the ad map stays empty and topic is passed on unchanged, so the adapter
        // receives no ad entries.
        if (!checkSimpleMode)
            setADPosition(topic, hashmap, list_adPosition);
        recycleAdapter = new VideoPageAdapter(mContext, topic, title, headerName, hashmap, channelCode, sectionCode);
        listRecyclerView.setAdapter(recycleAdapter);
        if (gridLayoutManager != null && !checkSimpleMode) {
            // Each ad position spans both columns (span count 2) and every other item spans one.
            // For example, an ad at position 4 sits alone on its row.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // ad rows take the full width
                    for (int values : list_adPosition) {
                        if (values == position)
                            return gridLayoutManager.getSpanCount();
                    }
                    return 1;
                }
            });
        } else {
            // A new two-column manager replaces the old one, dropping any ad span lookup left over
            // from an earlier load made with simple mode off.
            gridLayoutManager = new GridLayoutManager(mContext, 2);
            listRecyclerView.setLayoutManager(gridLayoutManager);
        }
        try {
            // getView() is null if the view is gone by the time the result arrives. The exception
            // is caught and printed so the refresh and dialog steps below still run.
            fab = (FloatingActionButton) getView().findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Scrolls smoothly back to the first item.
                    gridLayoutManager.smoothScrollToPosition(listRecyclerView, null, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only a swipe-triggered load shows the toast and stops the spinner; initial and resume
        // loads skip this.
        if (refresh) {
            Toast.makeText(mContext, R.string.updateSucess, Toast.LENGTH_SHORT).show();
            refresh = false;
            laySwipe.setRefreshing(false);
        }
        if (getParentFragment() instanceof TabFragment)
            ((TabFragment) getParentFragment()).dismissProgressDialog();
    }

    /**
     * This fragment uses only list results, so the remaining AsyncResponse callbacks are left
     * empty.
     */
    @Override
    public void processFinish(Map<String, Object> output) {
    }

    @Override
    public void objectFinish(Map<String, Object> output, String relateStockSegmentCode) {
    }

    @Override
    public void getImageList(List<Object> list) {
    }

    @Override
    public void DownloadFinish(Boolean downloading) {
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        // After 200 ms, shows the parent's progress dialog if the list is not built yet or still
        // holds zero items. A tab whose data has already loaded shows no dialog, and listFinish
        // dismisses it otherwise.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Log.d("test", "check 22222222");

                if (listRecyclerView != null) {
                    if ((listRecyclerView.getAdapter() != null) && (listRecyclerView.getAdapter().getItemCount() == 0) && (getParentFragment() instanceof TabFragment))
                        ((TabFragment) getParentFragment()).showProgressDialog();
                } else if (getParentFragment() instanceof TabFragment)
                    ((TabFragment) getParentFragment()).showProgressDialog();
            }
        }, 200);
    }

    @Override
    protected void lazyLoad() {
        // Proceeds only when the view has been created and the tab is visible.
        if (!isPrepared || !isVisible) {
            return;
        }
        sendGA();
    }

    /**
     * Matches this tab against the local menu list. With no header name, any top-level entry whose
     * chiName equals title gives the key title, trimmed. Otherwise the entry named headerName is
     * searched for a sub-entry named title, giving the key "header - title"; for example, header
     * "A" and title "B" give "A - B". A screen view is sent for each match, so duplicate names
     * send more than one.
     */
    public void sendGA() {
        typeOutput = localFile.getMenuList();
        for (Map<String, Object> result : typeOutput) {
            if (headerName == null) {
                if (result.get("chiName").equals(title.toString())) {
                    String key = title.toString().trim();
                    application.trackSreen(getActivity(), key);
                }
            } else {
                if (result.get("chiName").equals(headerName.toString())) {
                    // Entries without a subMenu are skipped; the value is cast to a list of string
                    // maps.
                    if (result.get("subMenu") != null && !result.get("subMenu").equals(null)) {
                        for (Map<String, String> subMenu : (List<Map<String, String>>) result.get("subMenu")) {
                            if (subMenu.get("chiName").equals(title.toString())) {
                                if (headerName.equals(result.get("chiName").toString())) {
                                    String type = result.get("chiName").toString();
                                    String typeTitle = subMenu.get("chiName").toString();
                                    String key = type.trim() + " - " + typeTitle.trim();
                                    application.trackSreen(getActivity(), key);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Inserts an empty map into topic at each ad position that lies before the list's end, which
     * shifts later items down by one. It also records that position's ad in hashmap, looked up by
     * index as PS2_AppTx_Listing_Fixed1, 2 and so on. For example, with 10 topics and positions 4
     * and 14, an empty slot goes in at 4 (size becomes 11), while 14 only gets a hashmap entry.
     * Nothing is added when the positions are null or the ad map is empty.
     */
    private void setADPosition(ArrayList<Map<String, Object>> topic, LinkedHashMap<Integer, Map<String, Object>> hashmap, ArrayList<Integer> list_adPosition) {
        if (list_adPosition != null) {
            Map<String, Map<String, Object>> adsMap = adUtil.getAdsMap();
            if (!adsMap.isEmpty()) {
                for (int i = 0; i < list_adPosition.size(); i++) {
                    Map<String, Object> adObject = adsMap.get("PS2_AppTx_Listing_Fixed" + (i + 1));
                    if (topic.size() > list_adPosition.get(i))
                        topic.add(list_adPosition.get(i), new HashMap());
                    hashmap.put(list_adPosition.get(i), adObject);
                }
            }
        }
    }
}
