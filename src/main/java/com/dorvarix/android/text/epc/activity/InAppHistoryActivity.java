/*
 * Lists in-app notification history five items at a time in a RecyclerView with pull-to-refresh.
 * Each request goes through InAppGetDataRangeAsynctask with the current start and end, which are
 * then advanced by five, and every response comes back to one shared callback. The first response
 * after creation or after a refresh builds the layout manager, the endless-scroll listener and the
 * adapter over readList. Later responses append to readList and notify the adapter. Refreshing
 * resets the window and sets recyclerView to null, so the next response takes the rebuild branch.
 */
package com.dorvarix.android.text.epc.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvarix.android.text.epc.EpcApp;
import com.dorvarix.android.text.epc.adapter.InAppHistoryRecyclerAdapter;
import com.dorvarix.android.text.epc.base.BaseSlidingMenuFragmentActivity;
import com.dorvarix.android.text.epc.base.EndlessRecyclerViewScrollListener;
import com.dorvarix.android.text.epc.base.InAppGetDataRangeAsynctask;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.android.text.util.SystemUtils;
import com.dorvarix.ps.text.R;

import java.util.ArrayList;
import java.util.Map;

public class InAppHistoryActivity extends BaseSlidingMenuFragmentActivity {
    private static final String TAG = "InAppHistoryActivity";
    private ImageView headerback;
    private TextView headerLogo;
    private PreferencesUtils preferencesUtils;

    private EpcApp application;
    private ArrayList<Map<String, Object>> readList;
    private RecyclerView recyclerView;
    private InAppHistoryRecyclerAdapter recyclerAdapter;
    InAppGetDataRangeAsynctask.InAppGetDataRangeAsynctaskCallback inAppGetDataRangeAsynctaskCallback;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Item window for the next request: 1 and 5 at first, then 6 and 10, then 11 and 15, with both
     * moving by five on each request.
     */
    private int start=1, end=5;
    private String userId = "";
    private SwipeRefreshLayout laySwipe;
    /**
     * Set by a swipe refresh so that the next rebuild shows the success toast and stops the
     * spinner.
     */
    private Boolean refresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inapp_history);

        application = ((EpcApp) this.getApplication());

        Log.i("test", "todayNotShowActivity");

        // initSwipe runs first so that laySwipe is assigned before initView starts any request
        // whose response may read it.
        initSwipe();

        initView();


    }



    private void initSwipe(){
        laySwipe = (SwipeRefreshLayout) findViewById(R.id.laySwipe);
        laySwipe.setOnRefreshListener(onSwipeToRefresh);
        laySwipe.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_green_light,
                android.R.color.holo_orange_light);
    }

    private void initView() {


        headerback = (ImageView) findViewById(R.id.header_back);
        headerback.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
        headerLogo = (TextView) findViewById(R.id.header_logo_button);
        headerLogo.setText(getResources().getText(R.string.personal_notification_center));

        readList = new ArrayList<Map<String, Object>>();

        inAppGetDataRangeAsynctaskCallback = new InAppGetDataRangeAsynctask.InAppGetDataRangeAsynctaskCallback() {
            @Override
            public void inAppResponse(ArrayList<Map<String, Object>> response) {
                Log.d(TAG, "notification response = "+response);

                // A null recyclerView marks the first response since creation or refresh. The
                // scroll listener added here requests the following window when the user nears the
                // end of the list.
                if(recyclerView==null){
                    recyclerView = (RecyclerView) findViewById(R.id.inapp_recycle_view);
                    linearLayoutManager = new LinearLayoutManager(InAppHistoryActivity.this);
                    recyclerView.setLayoutManager(linearLayoutManager);
                    recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(linearLayoutManager) {
                        @Override
                        public void onLoadMore(int page, int totalItemsCount) {
                            new InAppGetDataRangeAsynctask(inAppGetDataRangeAsynctaskCallback, SystemUtils.getUUID(InAppHistoryActivity.this), "1003", userId, String.valueOf(start), String.valueOf(end), "true").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            start = start + 5;
                            end = end + 5;
                        }
                    });
                    readList.addAll(response);
                    recyclerAdapter = new InAppHistoryRecyclerAdapter(InAppHistoryActivity.this, readList);
                    recyclerView.setAdapter(recyclerAdapter);
                    if (refresh){
                        Toast.makeText(getApplicationContext(), R.string.updateSucess, Toast.LENGTH_SHORT).show();
                        refresh=false;
                        laySwipe.setRefreshing(false);
                    }
                }
                else {
                    // Appends after the existing rows: with 5 rows shown and 5 new entries,
                    // positions 5 through 9 are announced as inserted.
                    int curSize = recyclerAdapter.getItemCount();
                    Log.d(TAG, "cursize = "+curSize);
                    readList.addAll(response);
                    recyclerAdapter.notifyItemRangeInserted(curSize, response.size());
                }


            }
        };
            // The first window is requested here. start and end are advanced right away, so they
            // always describe the next window rather than the one in flight.
            new InAppGetDataRangeAsynctask(inAppGetDataRangeAsynctaskCallback, SystemUtils.getUUID(this), "1003", userId, String.valueOf(start), String.valueOf(end), "true").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        start = start+5;
        end = end+5;


    }

    /**
     * Clears the list state and starts again from 1 to 5. The new readList is given to a fresh
     * adapter in the callback's rebuild branch, which then shows the toast and ends the refresh
     * spinner.
     */
    private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            laySwipe.setRefreshing(true);
            refresh=true;
            recyclerView=null;
            readList = new ArrayList<Map<String, Object>>();
            start=1;
            end=5;
            new InAppGetDataRangeAsynctask(inAppGetDataRangeAsynctaskCallback, SystemUtils.getUUID(InAppHistoryActivity.this), "1003", userId, String.valueOf(start), String.valueOf(end), "true").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            start = start + 5;
            end = end + 5;
        }
    };




}
