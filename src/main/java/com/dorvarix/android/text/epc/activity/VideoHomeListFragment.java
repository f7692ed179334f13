/*
 * Shows a vertical list of video sections fetched by RelatedStocksAsyncTask with the url and the
 * fixed "video" parameter. objectFinish receives the result and builds a VideoHomePageAdapter from
 * the typeList, segments, nameList and allSegments entries of the output map. Requests start in
 * lazyLoad once the view exists and the tab is visible, on swipe-to-refresh, and on resume when
 * the application has set needToRestartApp. Without internet, lazyLoad also opens a dialog
 * offering a retry or the offline reading section in MainActivity. onVisible shows the parent's
 * progress dialog while the list is empty, and objectFinish dismisses it.
 */
package com.dorvarix.android.text.epc.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dorvarix.android.text.epc.EpcApp;
import com.dorvarix.android.text.epc.adapter.VideoHomePageAdapter;
import com.dorvarix.android.text.epc.base.HomeListAsync;
import com.dorvarix.android.text.epc.base.LifecycleHandler;
import com.dorvarix.android.text.epc.base.RelatedStocksAsyncTask;
import com.dorvarix.android.text.epc.base.TabBaseFragment;
import com.dorvarix.android.text.epc.util.ConnectivityUtil;
import com.dorvarix.android.text.epc.util.LocalFileUtil;
import com.dorvarix.android.text.epc.widget.AsyncResponse;
import com.dorvarix.android.text.util.NetworkStateUtils;
import com.dorvarix.ps.text.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VideoHomeListFragment extends TabBaseFragment implements AsyncResponse {

    private static final String DATA_NAME = "name";
    private static final String DATA_URL = "url";
    private static final String DATA_HEADER_NAME = "headerName";
    private Context mContext;
    private RecyclerView listRecyclerView;
    private VideoHomePageAdapter recycleAdapter;
    private FloatingActionButton fab;
    private LinearLayoutManager linearLayoutManager;
    private boolean isPrepared;
    private EpcApp application;
    private String title = "";
    private String url;
    /**
     * Holds this fragment as the callback, so anonymous listeners (where this means the listener)
     * can hand it to async tasks.
     */
    private AsyncResponse mAsync = this;
    /**
     * Set by swipe-to-refresh so that objectFinish shows the update toast and stops the spinner;
     * objectFinish clears it again.
     */
    private Boolean refresh = false;
    LocalFileUtil localFile;

    private SwipeRefreshLayout laySwipe;
    /**
     * Shows the spinner, marks the load as a refresh and reruns the section request with the url
     * first and "video" second; the result arrives in objectFinish.
     */
    private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            laySwipe.setRefreshing(true);
            refresh = true;
            RelatedStocksAsyncTask relatedStocksAsyncTask = new RelatedStocksAsyncTask();
            relatedStocksAsyncTask.delegate = mAsync;
            String[] param = new String[2];
            param[0] = url;
            param[1] = "video";
            relatedStocksAsyncTask.execute(param);
        }
    };

    /**
     * The title and colours are set directly on the instance. The title, url and header name go
     * into the argument bundle, which Android keeps when it recreates the fragment.
     */
    public static VideoHomeListFragment newInstance(String title, int indicatorColor, int dividerColor, int pos, Context con, String objUrl,
                                                    String headerName) {

        VideoHomeListFragment f = new VideoHomeListFragment();
        f.setTitle(title);
        f.setIndicatorColor(indicatorColor);
        f.setDividerColor(dividerColor);

        // Supply title, url and header as arguments.
        Bundle args = new Bundle();
        args.putString(DATA_NAME, title);
        args.putString(DATA_URL, objUrl);
        args.putString(DATA_HEADER_NAME, headerName);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("test", "video home page on create");
        title = getArguments().getString(DATA_NAME);
        url = getArguments().getString(DATA_URL);
        Log.d("test", "video home page title = " + title);
        // mContext is taken from the host activity and used to build LocalFileUtil, the adapters
        // and the toast.
        mContext = getActivity();
        // To find local file's method
        localFile = new LocalFileUtil(mContext);
        if (getActivity() != null) {
            application = (EpcApp) getActivity().getApplication();
        }

    }

    @Override
    public void onResume() {
        Log.d("test", "home page onResume");
        super.onResume();
        // isVisible comes from TabBaseFragment. Only the tab on screen reloads or stops the timer.
        if (isVisible) {
            // A reload happens only when the application has set needToRestartApp and the device
            // is connected. The progress dialog shown here is dismissed in objectFinish.
            if (application.needToRestartApp && ConnectivityUtil.isConnected(getContext())) {
                if (getParentFragment() instanceof TabFragment)
                    ((TabFragment) getParentFragment()).showProgressDialog();

                Log.d("test", " lifecyclehandler url = " + url.toString());
                RelatedStocksAsyncTask relatedStocksAsyncTask = new RelatedStocksAsyncTask();
                relatedStocksAsyncTask.delegate = mAsync;
                String[] param = new String[2];
                param[0] = url;
                param[1] = "video";
                relatedStocksAsyncTask.execute(param);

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
        linearLayoutManager = new LinearLayoutManager(mContext);
        listRecyclerView.setLayoutManager(linearLayoutManager);
        // An empty placeholder adapter keeps the list attached with zero items until objectFinish
        // installs the real one. onVisible uses that zero count to decide whether to show the
        // progress dialog.
        listRecyclerView.setAdapter(new VideoHomePageAdapter(mContext, getActivity(), null, new ArrayList<Object>(), new ArrayList<String>(), new ArrayList<String>()));

        // isPrepared is set before lazyLoad, which returns early without it. lazyLoad is called
        // from here only when isViewShown is false.
        isPrepared = true;
        if (!isViewShown) {
            lazyLoad();
        }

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
    public void processFinish(Map<String, Object> output) {
    }

    @Override
    public void objectFinish(Map<String, Object> output, String relateStockSegmentCode) {
        // The result can arrive after the view has been destroyed. Returning here keeps getView()
        // and the fab lookup below from running on a missing view.
        if (getView() == null) {
            return;
        }
        // The four entries are cast without checks; a missing key gives null, which is passed to
        // the adapter as is.
        List<Object> typeList = (List<Object>) output.get("typeList");
        Map<String, List<Object>> segments = (Map<String, List<Object>>) output.get("segments");
        List<String> nameList = (List<String>) output.get("nameList");
        List<String> allSegments = (List<String>) output.get("allSegments");
        recycleAdapter = new VideoHomePageAdapter(mContext, getActivity(), segments, typeList, nameList, allSegments);
        listRecyclerView.setAdapter(recycleAdapter);
        // The scroll-to-top button is wired on each result, after the real adapter is in place.
        fab = (FloatingActionButton) getView().findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linearLayoutManager.smoothScrollToPosition(listRecyclerView, null, 0);
            }
        });
        // Only a swipe-triggered load shows the toast and stops the spinner.
        if (refresh) {
            Toast.makeText(mContext, R.string.updateSucess, Toast.LENGTH_SHORT).show();
            refresh = false;
            laySwipe.setRefreshing(false);
        }
        // Dismisses the dialog shown by onResume or onVisible.
        if (getParentFragment() instanceof TabFragment)
            ((TabFragment) getParentFragment()).dismissProgressDialog();
    }

    private void showOfflineDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.no_network_title)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry sends a HomeListAsync request on the same url with this fragment
                        // as delegate.
                        HomeListAsync homeListAsync = new HomeListAsync(mContext);
                        homeListAsync.delegate = mAsync;
                        homeListAsync.execute(url);
                    }
                })
                .setNegativeButton(R.string.offline_read, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Offline reading takes the first menu entry whose signatureCode is
                        // "paper-list-overview" and uses its subMenu, chiName and id. If no entry
                        // matches, MainActivity gets an empty submenu, an empty header and mainId
                        // -1.
                        Log.d("test", "activity = " + getActivity().getClass().getSimpleName());
                        LocalFileUtil localFileUtil = new LocalFileUtil(getActivity());
                        ArrayList<Map<String, Object>> menuList = localFileUtil.getMenuList();
                        int mainId = 0;
                        List<Map<String, String>> subMenu = new ArrayList<>();
                        String headerName = "";
                        for (Map<String, Object> menuItem : menuList) {
                            if (menuItem.get("signatureCode").toString().equalsIgnoreCase("paper-list-overview")) {
                                subMenu = (List<Map<String, String>>) menuItem.get("subMenu");
                                headerName = menuItem.get("chiName").toString();
                                // The id is sent as mainId minus one, so a menu id of 3 is passed
                                // as 2.
                                mainId = Integer.valueOf(menuItem.get("id").toString());
                                break;
                            }
                        }
                        // The submenu is copied into an ArrayList so the extra is stored as a
                        // Serializable ArrayList, whatever list type the menu map holds.
                        ArrayList<Map<String, String>> tabsSubMenu = new ArrayList<>();
                        for (Map<String, String> subMenuItem : subMenu) {
                            tabsSubMenu.add(subMenuItem);
                        }
                        // The tabsReplace and menuHeader extras tell MainActivity how to use the
                        // header name, index and submenu passed with it.
                        Intent newActivity = new Intent(getActivity(), MainActivity.class);
                        newActivity.putExtra("tabsReplace", true);
                        newActivity.putExtra("menuHeader", false);
                        newActivity.putExtra("headerName", headerName);
                        newActivity.putExtra("mainId", mainId - 1);
                        newActivity.putExtra("tabsSubMenu", tabsSubMenu);
                        startActivity(newActivity);
                    }
                })
                .create().show();
    }

    /**
     * This fragment uses only objectFinish, so the other AsyncResponse callbacks are left empty.
     */
    @Override
    public void listFinish(ArrayList<Map<String, Object>> topic) {

    }

    @Override
    public void DownloadFinish(Boolean downloading) {
    }

    @Override
    public void getImageList(List<Object> list) {

    }

    @Override
    protected void onVisible() {
        super.onVisible();
        // After 200 ms, shows the parent's progress dialog if the list is not built yet or still
        // holds zero items; objectFinish dismisses it.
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
        // The dialog does not stop the request below, which is sent whether or not a connection is
        // found.
        if (!NetworkStateUtils.isInternetConnected(getActivity())) {
            Log.d("test", "title = " + title);
            showOfflineDialog();
        }
        // The request carries the url first and "video" second, matching the swipe and resume
        // paths; the result comes back in objectFinish.
        RelatedStocksAsyncTask relatedStocksAsyncTask = new RelatedStocksAsyncTask();
        relatedStocksAsyncTask.delegate = this;
        String[] param = new String[2];
        param[0] = url;
        param[1] = "video";
        relatedStocksAsyncTask.execute(param);

    }

    /**
     * Builds the screen key from the menu list and sends it once. key is reassigned for every
     * entry, so only the last entry counts. If its chiName equals title, the key is title,
     * trimmed. Otherwise it is "chiName - title"; for example, last entry "A" with title "B" gives
     * "A - B". An empty menu list leaves key null, and trackSreen is still called with it.
     */
    public void sendGA() {
        ArrayList<Map<String, Object>> typeOutput = new ArrayList<Map<String, Object>>();
        String key = null;
        typeOutput = localFile.getMenuList();
        for (Map<String, Object> result : typeOutput) {
            if (result.get("chiName").equals(title)) {
                key = title.trim();
            } else {
                String type = result.get("chiName").toString();
                String typeTitle = title;
                key = type + " - " + typeTitle;
            }
        }
        application.trackSreen(getActivity(), key);
    }
}
