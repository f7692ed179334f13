/*
 * Runs a search for a keyword or a stock id and shows the results as a list that grows while
 * scrolling and reloads on a pull-to-refresh. The arguments set by newInstence seed the search
 * fields in onCreate. onViewCreated builds a request from the API_SEARCH template and starts a
 * HomeListAsync whose delegate is this fragment, and listFinish gets the full result list back.
 * listFinish shows the first 20 rows and adds 20 more each time the scroll listener asks for them.
 * searchClicked and advanceSearchClicked rebuild url from the stored filter fields and run the
 * search again. Only the latest url is kept, so a swipe refresh repeats whichever search ran last.
 */
package com.dorvarix.android.text.epc.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.dorvarix.android.text.epc.EpcApp;
import com.dorvarix.android.text.epc.adapter.RecycleAdapter;
import com.dorvarix.android.text.epc.base.BaseFragment;
import com.dorvarix.android.text.epc.base.EndlessRecyclerViewScrollListener;
import com.dorvarix.android.text.epc.base.HomeListAsync;
import com.dorvarix.android.text.epc.util.LocalFileUtil;
import com.dorvarix.android.text.epc.widget.AsyncResponse;
import com.dorvarix.android.text.epc.widget.RecyclerViewClickListener;
import com.dorvarix.ps.text.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SearchFragment extends BaseFragment implements AsyncResponse, RecyclerViewClickListener {

    // search request template; the upper-case placeholders are replaced per request
    private static final String API_SEARCH = "http://textapp.example/epcapp-app/text-api-epc/service/search?dis=TYPE&stockid=STOCK&att=&ds=&de=&dr=TIME&sec=CHANNEL&col=COLUMN&aut=AUTHOR&keyword=KEYWORD&order=&method=";

    /**
     * The parcel is not read, and writeToParcel writes nothing, so each fragment built here is a
     * fresh one with no arguments and no saved state.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public SearchFragment createFromParcel(Parcel in) {
            return new SearchFragment();
        }
        public SearchFragment[] newArray(int size) {
            return new SearchFragment[size];
        }
    };

    /**
     * Stores the values under the "stockId" and "keyword" keys that onCreate reads back. A null
     * value comes back as the "" default there, because Bundle.getString with a default also
     * replaces a stored null.
     */
    public static final SearchFragment newInstence(Context context, String keyword, String stockId) {
        SearchFragment searchFragment = new SearchFragment();
        Bundle b = new Bundle(1);
        b.putString("stockId", stockId);
        b.putString("keyword", keyword);
        searchFragment.setArguments(b);
        return searchFragment;
    }

    private Context mContext;

    //pagination
    int indexOfResultList;
    /**
     * Rows handed to the adapter. Index 0 holds an empty map placed before the results, so result
     * row i sits at position i + 1. indexOfResultList is the next index of the full result list
     * still to be shown.
     */
    private ArrayList<Map<String, Object>> partOfResultList;

    private String time;
    private String channel;
    private String author;
    private String column;
    private String keyword;
    /**
     * Holds the raw id from the arguments until advanceSearchClicked stores it Base64-encoded;
     * isAdvanceSearch tells searchClicked which form it holds.
     */
    private String stock;
    private Boolean isAdvanceSearch;
    /**
     * Spinner positions and stock text from the last advanced search, passed to the adapter by
     * listFinish; null until an advanced search runs.
     */
    private Map<String, Object> advanceStatus;

    private RecyclerView searchRecyclerView;
    private RecycleAdapter recycleAdapter;
    LocalFileUtil localFile;

    private Map<String, Object> dateMap;
    private AsyncResponse mAsync = this;
    private List<Map<String, Object>> paperDateMap = new ArrayList<>();
    /**
     * The request most recently started; a swipe refresh runs it again.
     */
    private String url;
    private String today = "";
    private String ptDate = "";
    private String mtDate = "";
    private ProgressDialog pd;
    /**
     * Set by the swipe listener so that the next listFinish shows the success toast and stops the
     * refresh animation once.
     */
    private Boolean refresh = false;

    /**
     * The latest search task. Each search replaces it, so onDestroy can only cancel the one
     * started last.
     */
    private HomeListAsync asyncTask;
    private SwipeRefreshLayout laySwipe;
    LinkedHashMap<Integer, Map<String, Object>> adOutput_list = new LinkedHashMap<>();
    private String channelCode;
    private String sectionCode;
    //Google analytic
    private EpcApp application;

    private boolean isPrepared;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();
        if(activity instanceof MainActivity) {
            ((MainActivity)activity).setShowCustomTab(false);//hide the custom tab
            ((MainActivity)activity).initCustomTab();
        }


        mContext = getActivity();
        localFile = new LocalFileUtil(mContext);

        // All filters start empty, so the first request filters only by keyword or stock.
        keyword = getArguments().getString("keyword", "");
        column = "";
        author = "";
        stock = getArguments().getString("stockId", "");
        time = "";
        channel = "";
        isAdvanceSearch = false;

        if (getActivity() != null) {
            application = (EpcApp) getActivity().getApplication();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("test", "home list on create view");
        return inflater.inflate(R.layout.search_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("test", "on home list view create");

        // loading dialog shown until the search result arrives
        pd = new ProgressDialog(getActivity(), R.style.StyledDialog);
        pd.setMessage("載入中");
        pd.show();
        pd.setCancelable(true);

        if (!pd.isShowing()) {
            pd.show();
        }

        // Three cases. With no keyword and no stock, the request is a basic search with an empty
        // keyword. A keyword gives a basic search with the Base64 keyword, for example "abc"
        // becomes KEYWORD=YWJj. A non-empty stock overrides both and gives an advanced search with
        // the encoded stock and an empty keyword, so the keyword is dropped when both are given.
        url = API_SEARCH.replace("TYPE", "basic")
                .replace("STOCK", "")
                .replace("TIME", time)
                .replace("CHANNEL", channel)
                .replace("COLUMN", column)
                .replace("AUTHOR", author)
                .replace("KEYWORD", "");
        if (keyword != null && !keyword.equalsIgnoreCase("")) {
            String key = encodeBase64(keyword);
            Log.d("test", "base64 = " + key);
            url = API_SEARCH.replace("TYPE", "basic")
                    .replace("STOCK", "")
                    .replace("TIME", time)
                    .replace("CHANNEL", channel)
                    .replace("COLUMN", column)
                    .replace("AUTHOR", author)
                    .replace("KEYWORD", key);
            Log.d("test", "keyword url = " + url);

        }
        if (stock != null && !stock.equalsIgnoreCase("")) {
            String stockEncode = encodeBase64(stock);
            Log.d("test", "stock base64 = " + stockEncode);
            url = API_SEARCH.replace("TYPE", "advanced")
                    .replace("STOCK", stockEncode)
                    .replace("TIME", time)
                    .replace("CHANNEL", channel)
                    .replace("COLUMN", column)
                    .replace("AUTHOR", author)
                    .replace("KEYWORD", "");

            Log.d("test", "stock url = " + url);
        }

        // The swipe layout is wired before the first task starts. getView is non-null here, and
        // the swipe listener reads laySwipe.
        initSwipe();
        asyncTask= new HomeListAsync(mContext);
        asyncTask.delegate = mAsync;
        asyncTask.execute(url);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends the screen name on every start, so the screen is reported again each time it comes
        // back into view.
        String searchScreenName = getActivity().getResources().getString(R.string.ga_screen_search);
        application.trackSreen(getActivity(), searchScreenName);
    }

    private void initSwipe() {
        laySwipe = (SwipeRefreshLayout) getView().findViewById(R.id.laySwipe);
        laySwipe.setOnRefreshListener(onSwipeToRefresh);
        laySwipe.setColorSchemeResources(
                android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light);
    }

    /**
     * onRefresh listener for swipeRefreshLayout to reload the search result
     */
    private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // A new task is built on each refresh because an AsyncTask instance can execute only
            // once.
            laySwipe.setRefreshing(true);
            refresh = true;
            asyncTask = new HomeListAsync(mContext);
            asyncTask.delegate = mAsync;
            asyncTask.execute(url);
        }
    };

    /**
     * Builds the layout manager, the adapter and a scroll listener again on every result,
     * including refreshes and new searches, so the list always restarts from the top 20 rows. When
     * the view is already gone, nothing is shown.
     */
    @Override
    public void listFinish(final ArrayList<Map<String, Object>> output) {

        if (getView() != null) {

            searchRecyclerView = (RecyclerView) getView().findViewById(R.id.search_recycle_view);
            final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
            searchRecyclerView.setLayoutManager(linearLayoutManager);

            // With an empty result, channelCode and sectionCode keep the values of the previous
            // search, or stay null on the first one.
            if (!output.isEmpty()) {
                channelCode = output.get(0).get("channelCode").toString();
                sectionCode = output.get(0).get("sectionId").toString();
            }

            partOfResultList = new ArrayList<>();
            partOfResultList.add(new HashMap<String, Object>());
            // Copies at most the first 20 rows and always leaves indexOfResultList at 20. For
            // example, 7 results give the placeholder plus 7 rows, and the index ends at 20.
            for (indexOfResultList = 0; indexOfResultList < 20; indexOfResultList++) {
                if (indexOfResultList < output.size() && output.size() != 0) {
                    partOfResultList.add(output.get(indexOfResultList));
                }
            }
            if(keyword!=null) {
                recycleAdapter = new RecycleAdapter(mContext, getActivity(), partOfResultList, "advanceSearch", keyword, this, isAdvanceSearch, advanceStatus, output.size(), adOutput_list, channelCode, sectionCode, "搜尋");
            }else{
                recycleAdapter = new RecycleAdapter(mContext, getActivity(), partOfResultList, "advanceSearch", stock, this, isAdvanceSearch, advanceStatus, output.size(), adOutput_list, channelCode, sectionCode,"搜尋");
            }
            searchRecyclerView.setAdapter(recycleAdapter);


            searchRecyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(linearLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    // Walks the next 20 indexes of the output captured by this listFinish call and
                    // copies only those that exist. For example, with 45 results, the first call
                    // adds rows 20 to 39. The second call adds 40 to 44 and moves the index to 60.
                    // Later calls add nothing and notify a range of 0 items.
                    ArrayList<Map<String, Object>> temp = new ArrayList<Map<String, Object>>();
                    for (int start = indexOfResultList; indexOfResultList < start + 20; indexOfResultList++) {
                        if (indexOfResultList < output.size() && output.size() != 0) {
                            temp.add(output.get(indexOfResultList));
                        }
                    }
                    // The count is read before addAll, so the inserted range starts at the old end
                    // of the list.
                    int lastItem = recycleAdapter.getItemCount();

                    partOfResultList.addAll(temp);
                    recycleAdapter.notifyItemRangeInserted(lastItem, temp.size());

                }
            });
            if (refresh) {
                Toast.makeText(mContext, R.string.updateSucess, Toast.LENGTH_SHORT).show();
                //stop the refreshing snake animation
                refresh = false;
                laySwipe.setRefreshing(false);
            }
            // The loading dialog is closed only once results have arrived while the view exists.
            if (pd.isShowing()) {
                pd.dismiss();
            }
        }
    }

    @Override
    protected void lazyLoad() {
        if (isPrepared && isVisible) {
            return;
        }
    }

    /**
     * Turns a spinner position into a query value. With first equal to "Time" (ignoring case),
     * positions 1 to 6 give today, 7d, 1m, 3m, 6m and 1y. With any other first, positions 1 to 5
     * give the listed code strings, and 6 still gives "1y". Position 0, or any index outside 0 to
     * 6, gives "". For example, (3, "Channel") returns "004".
     */
    public String spinnerSwitchCase(int index, String first) {
        String type = "";
        switch (index) {
            case 0:
                type = "";
                break;
            case 1:
                type = "today";
                if(!first.equalsIgnoreCase("Time")){
                    type = "008,010001,010003,010005,004002,005004";
                }
                break;
            case 2:
                type = "7d";
                if(!first.equalsIgnoreCase("Time")){
                    type = "010";
                }
                break;
            case 3:
                type = "1m";
                if(!first.equalsIgnoreCase("Time")){
                    type = "004";
                }
                break;
            case 4:
                type = "3m";
                if(!first.equalsIgnoreCase("Time")){
                    type = "005";
                }
                break;
            case 5:
                type = "6m";
                if(!first.equalsIgnoreCase("Time")){
                    type = "001,004001,010008";
                }
                break;
            case 6:
                type = "1y";
                break;
        }
        return type;
    }

    @Override
    public void advanceSearchClicked(View layout, String keyword) {
        isAdvanceSearch = true;
        EditText searchView = (EditText) layout.findViewById(R.id.searchView);
        Spinner time = (Spinner) layout.findViewById(R.id.timeSearch);
        Spinner channel = (Spinner) layout.findViewById(R.id.channelSearch);
        Spinner column = (Spinner) layout.findViewById(R.id.columnSearch);
        Spinner author = (Spinner) layout.findViewById(R.id.authorSearch);
        EditText stock = (EditText) layout.findViewById(R.id.stock);

        Log.d("test", "advance search keyword = " + keyword);
        // Position 0 means no filter, so the field is cleared rather than encoding the first item.
        if (column.getSelectedItemPosition() != 0) {
            this.column = encodeBase64(column.getSelectedItem().toString());
        } else {
            this.column = "";
        }

        if (author.getSelectedItemPosition() != 0) {
            this.author = encodeBase64(author.getSelectedItem().toString());
        } else {
            this.author = "";
        }
        // The stock text is always encoded, and empty text encodes to "". From here on
        // isAdvanceSearch stops searchClicked from encoding the stock a second time.
        this.stock = encodeBase64(stock.getText().toString());
        this.time = spinnerSwitchCase(time.getSelectedItemPosition(), "Time");
        this.channel = spinnerSwitchCase(channel.getSelectedItemPosition(), "Channel");
        Log.d("test", "column = " + this.column + " author = " + this.author + " stock = " + this.stock + " time = " + this.time + " channel = " + this.channel);

        // The request uses the keyword passed in; this.keyword is not updated by an advanced
        // search.
        String keywordEncode = encodeBase64(keyword);

        advanceStatus = new HashMap<String, Object>();
        advanceStatus.put("column", column.getSelectedItemPosition());
        advanceStatus.put("author", author.getSelectedItemPosition());
        advanceStatus.put("time", time.getSelectedItemPosition());
        advanceStatus.put("channel", channel.getSelectedItemPosition());
        advanceStatus.put("stock", stock.getText().toString());

        // Every request built here is an advanced search carrying all stored filters.
        this.url = API_SEARCH.replace("TYPE", "advanced")
                .replace("STOCK", this.stock)
                .replace("TIME", this.time)
                .replace("CHANNEL", this.channel)
                .replace("COLUMN", this.column)
                .replace("AUTHOR", this.author)
                .replace("KEYWORD", keywordEncode);
        Log.d("test", "search url " + this.url);

        asyncTask = new HomeListAsync(mContext);
        asyncTask.delegate = mAsync;
        asyncTask.execute(url);
    }

    @Override
    public void searchClicked(View layout, int position, String keyword) {
        this.keyword = keyword;
        String key = encodeBase64(this.keyword);
        Log.d("test", "base64 = " + key);
        // Until an advanced search stores it encoded, stock is the raw id the fragment opened with.
        url = API_SEARCH.replace("TYPE", "basic")
                .replace("STOCK", isAdvanceSearch ? this.stock : encodeBase64(this.stock))
                .replace("TIME", this.time)
                .replace("CHANNEL", this.channel)
                .replace("COLUMN", this.column)
                .replace("AUTHOR", this.author)
                .replace("KEYWORD", key);

        Log.d("test", "search click keyword = " + this.keyword);

        asyncTask = new HomeListAsync(mContext);
        asyncTask.delegate = mAsync;
        asyncTask.execute(url);
    }

    /**
     * A search still running is cancelled when the fragment goes, not at stop, since nothing starts
     * it again when the fragment comes back.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a task in RUNNING state that has not already been cancelled is cancelled, with
        // interruption. A task still PENDING is left alone.
        if (asyncTask != null && (asyncTask.getStatus() == AsyncTask.Status.RUNNING) && !asyncTask.isCancelled()) {
            asyncTask.cancel(true);
        }
    }

    /**
     * Encodes the UTF-8 bytes as Base64 with the URL-safe alphabet ('-' and '_' in place of '+'
     * and '/') and no line breaks, so the result can go into the query string. Padding '=' is
     * kept. If UTF-8 were unavailable, data would stay empty and "" would be returned. A null
     * string throws a NullPointerException.
     */
    public String encodeBase64(String string) {
        byte[] data = new byte[0];
        try {
            data = string.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String base64 = Base64.encodeToString(data, Base64.NO_WRAP | Base64.URL_SAFE);
        return base64;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    /**
     * Results reach this fragment only through listFinish; the other AsyncResponse callbacks are
     * left empty.
     */
    @Override
    public void processFinish(Map<String, Object> output) {

    }

    @Override
    public void DownloadFinish(Boolean b) {

    }

    @Override
    public void objectFinish(Map<String, Object> maps, String string) {

    }

    @Override
    public void getImageList(List<Object> maps) {

    }
}
