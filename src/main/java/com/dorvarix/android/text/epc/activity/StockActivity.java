/*
 * Shows one stock quote screen: on creation it reads a stock code from the launching intent,
 * builds the views and fetches two things in parallel, a ticker of market indices and the quote
 * for the code. Both fetches go through RelatedStocksAsyncTask with this activity as delegate, and
 * every result comes back through objectFinish, which uses the tag string passed to the task
 * ("index" or "stock") to pick which part of the screen to redraw. The fields code, url, pd and
 * upDownColor are shared between the click handlers, runAsyncTask and objectFinish. A search box
 * replaces code and reruns both fetches, and the refresh button refetches only the quote. A toggle
 * switches between a one-minute chart and a daily chart, and the up/down colour rule comes from a
 * stored preference.
 */
package com.dorvarix.android.text.epc.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import belka.us.androidtoggleswitch.widgets.BaseToggleSwitch;
import belka.us.androidtoggleswitch.widgets.ToggleSwitch;

import com.dorvarix.android.text.epc.EpcApp;
import com.dorvarix.android.text.epc.base.BaseSlidingMenuFragmentActivity;
import com.dorvarix.android.text.epc.base.RelatedStocksAsyncTask;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.android.text.epc.widget.AsyncResponse;
import com.dorvarix.android.text.epc.widget.EditTextBackEvent;
import com.dorvarix.android.text.epc.widget.ScrollTextView;
import com.dorvarix.android.text.util.StringUtils;
import com.dorvarix.ps.text.R;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Activity that also acts as the AsyncResponse delegate for its background tasks; of the
 * callbacks, only objectFinish does any work here.
 */
public class StockActivity extends BaseSlidingMenuFragmentActivity implements AsyncResponse{

    /**
     * Log tag used by the stock fetch and refresh messages; some other log lines use "test"
     * instead.
     */
    private final String TAG = "StockActivity";
    /**
     * Request address, rebuilt before each fetch and overwritten by both runAsyncTask and the
     * refresh handler, so it only ever holds the most recent request.
     */
    private String url;
    /**
     * Stock code being shown, first from the intent extra "code" and later from the search box; it
     * is sent as text, so a missing code becomes the word null in the query.
     */
    private String code;
    private ImageView oneMinChart, dailyChart, upDownIcon;
    private TextView notificationIcon, notificationName, headerText;
    private TextView stockName, stockCode, nominal, change, percentChange, highValue, lowValue,
        prevCloseValue, openPriceValue, turnoverValue, volumeValue, transactionsValue, peRatioValue, wkValue, updatetime;
    /**
     * Loading dialog for the latest runAsyncTask call; objectFinish dismisses whatever dialog this
     * field holds after each stock result.
     */
    private ProgressDialog pd;
    private PreferencesUtils preferencesUtils;
    /**
     * Whether the index ticker must stay still; onCreate always sets it, defaulting to false, so
     * the unboxing in objectFinish does not meet null.
     */
    private Boolean stopAnimation;

    private ToggleSwitch toggleSwitch;
    private RelativeLayout indexLayout;
    /**
     * Preferences read once in initView; upDownColor decides whether rises are drawn red and falls
     * green, or the reverse.
     */
    private String indexBarShow, upDownColor;
    private TextView stop, clearButton, condition;
    private FancyButton refresh;
    private EpcApp application;
    private ScrollTextView stockIndex;
    private EditTextBackEvent searchView;

    /**
     * Inflates the quote layout; the base class is expected to call this hook during its own
     * onCreate, before initView looks up views.
     */
    @Override
    public void setContentView() {
        super.setContentView(R.layout.activity_stock);

    }

    /**
     * Reads the launch extras, then builds the screen and reports the screen view; initView needs
     * code and stopAnimation set first because it starts the fetches.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Pans the window instead of resizing it when the keyboard opens, and keeps the keyboard
        // hidden when the screen first appears even though a search box is present.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Bundle extrasBundle = getIntent().getExtras();
        application = (EpcApp) getApplication();
        if (extrasBundle != null) {
            code = extrasBundle.getString("code");
            Log.d("test", "code = " + code);
            // stopAnimation defaults to false when the extra is absent, so the ticker scrolls
            // unless the caller asks otherwise.
            stopAnimation = extrasBundle.getBoolean("stopAnimation", false);
        } else {
            stopAnimation = false;
        }

        initView();
        sendGA();
    }

    /**
     * Finds and configures every view, wires the click and toggle handlers, and ends by calling
     * runAsyncTask, so the first index and quote requests go out as soon as the views exist.
     */
    public void initView() {

        preferencesUtils = PreferencesUtils.getInstance(this.getApplicationContext());
        upDownColor = preferencesUtils.getUpDownColor();

        indexLayout = (RelativeLayout) findViewById(R.id.index);
        indexBarShow = preferencesUtils.getIndexBarShow();
        // The index bar is hidden only when the stored setting matches the disable string
        // resource, ignoring case; any other value, including an unknown one, shows it.
        if (indexBarShow.equalsIgnoreCase(getResources().getString(R.string.disable))) {
            indexLayout.setVisibility(View.GONE);
        } else {
            indexLayout.setVisibility(View.VISIBLE);
        }
        stockName = (TextView) findViewById(R.id.stockName);
        stockCode = (TextView) findViewById(R.id.stockCode);
        nominal = (TextView) findViewById(R.id.nominal);
        change = (TextView) findViewById(R.id.change);
        percentChange = (TextView) findViewById(R.id.percentChange);
        highValue = (TextView) findViewById(R.id.highValue);
        lowValue = (TextView) findViewById(R.id.lowValue);
        prevCloseValue = (TextView) findViewById(R.id.prevCloseValue);
        openPriceValue = (TextView) findViewById(R.id.openPriceValue);
        turnoverValue = (TextView) findViewById(R.id.turnoverValue);
        volumeValue = (TextView) findViewById(R.id.volumeValue);
        transactionsValue = (TextView) findViewById(R.id.transactionsValue);
        peRatioValue = (TextView) findViewById(R.id.peRatioValue);
        wkValue = (TextView) findViewById(R.id.wkValue);
        updatetime = (TextView) findViewById(R.id.updatetime);
        oneMinChart = (ImageView) findViewById(R.id.oneMin);
        // The one-minute chart starts visible and the daily chart hidden, which matches the
        // toggle's first position.
        oneMinChart.setVisibility(View.VISIBLE);
        dailyChart = (ImageView) findViewById(R.id.daily);
        dailyChart.setVisibility(View.GONE);
        upDownIcon = (ImageView) findViewById(R.id.upDownIcon);


        headerText = (TextView) findViewById(R.id.headerText);
        headerText.setText(getResources().getText(R.string.stock_header));

        initSearch();
        refresh = (FancyButton) findViewById(R.id.refresh);
        // Holds the activity in a final local because inside the anonymous listener this refers to
        // the listener, not to the delegate the task needs.
        final StockActivity activity = this;
        // Refresh reloads only the stock quote, not the index ticker, and creates no new progress
        // dialog, so the stock branch of objectFinish dismisses the dialog left in pd by the last
        // runAsyncTask.
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                application.trackEvent(StockActivity.this, getResources().getString(R.string.ga_category_quoted_price), getResources().getString(R.string.ga_action_immediate), "");
                Log.d(TAG, "code = " + code);
                url="http://textapp.example/epcapp-app/text-api-epc/stock?code=(stockCode)&groupId=(groupId)&includeChart=(includeChart)";

                // Fills the three placeholders with plain string replacement; for example code
                // "700" gives code=700&groupId=rt&includeChart=true in the query.
                url = url.replace("(stockCode)", String.valueOf(code));
                url = url.replace("(includeChart)", "true");
                url = url.replace("(groupId)", "rt");

                Log.d(TAG, "stocks url = " + url);

                RelatedStocksAsyncTask asyncTask = new RelatedStocksAsyncTask();
                asyncTask.delegate = (AsyncResponse) activity;
                // Runs on the thread pool executor rather than the default serial one, so this
                // request does not wait behind any other task still running; the second argument
                // is the tag objectFinish uses to route the result.
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, "stock");
            }
        });
        stockIndex = (ScrollTextView) findViewById(R.id.stockIndex);
        stop = (TextView) findViewById(R.id.stop);
        stop.setTypeface(Typeface.createFromAsset(getAssets(), "hket-icon.ttf"));
        stop.setText("\uE90F");
        // Toggles the ticker between paused and scrolling on each tap, using the scroll view's own
        // paused state, so no flag is kept in the activity.
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (stockIndex.isPaused()) {
                    stockIndex.resumeScroll();
                } else {
                    stockIndex.pauseScroll();
                }
            }
        });

        condition = (TextView) findViewById(R.id.condition);
        condition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the disclaimer page in whatever app handles a web view intent.
                Intent intent = new Intent (Intent.ACTION_VIEW , Uri.parse("http://content.example/content/tc/disclaimer.php "));
                startActivity(intent);
            }
        });

        toggleSwitch = (ToggleSwitch) findViewById(R.id.changeChart);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Each of the two toggle halves gets half the screen width; for a 1080-pixel-wide display
        // each half is 540 pixels.
        int width = displayMetrics.widthPixels;
        //ToggleOff and on width =[total Width] / 2
        toggleSwitch.setToggleWidth(width / 2);
        toggleSwitch.setOnToggleSwitchChangeListener(new BaseToggleSwitch.OnToggleSwitchChangeListener() {
            @Override
            public void onToggleSwitchChangeListener(int position, boolean isChecked) {
                if (position == 0) {
                    application.trackEvent(StockActivity.this, getResources().getString(R.string.ga_category_quoted_price), getResources().getString(R.string.ga_action_figure_one_minute), "");
                    oneMinChart.setVisibility(View.VISIBLE);
                    dailyChart.setVisibility(View.GONE);
                } else {
                    application.trackEvent(StockActivity.this, getResources().getString(R.string.ga_category_quoted_price), getResources().getString(R.string.ga_action_daily_chart), "");
                    dailyChart.setVisibility(View.VISIBLE);
                    oneMinChart.setVisibility(View.GONE);
                }
            }
        });

        LinearLayout footNotificationLayout = (LinearLayout) findViewById(R.id.foot_notification);


        // A listener that does nothing still makes the footer clickable, so taps on it are taken
        // here and not passed to views underneath.
        footNotificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });


        notificationIcon = (TextView) findViewById(R.id.foot_notificationIcon);
        notificationName = (TextView) findViewById(R.id.foot_notification_name);
        // The footer icon may not exist in this layout, so it is styled only when found; the name
        // view is assumed to exist whenever the icon does.
        if (notificationIcon != null) {

            notificationIcon.setTypeface(Typeface.createFromAsset(getAssets(), "hket-icon.ttf"));
            notificationIcon.setText("\uE94C");
            notificationIcon.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            notificationName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        }
        runAsyncTask();
    }

    /**
     * Sets up the search box and its clear button; it runs before searchView is used by any
     * listener, since the clear button's handler reads that field when tapped.
     */
    public void initSearch() {
        clearButton = (TextView) findViewById(R.id.clearButton);
        clearButton.setTypeface(Typeface.createFromAsset(getAssets(), "hket-icon.ttf"));
        clearButton.setTextColor(ContextCompat.getColor(this, R.color.footer_not_select));
        clearButton.setText("\uE911");
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text also fires onTextChanged with an empty sequence, which hides
                // the clear button again.
                searchView.setText("");

            }
        });

        searchView = (EditTextBackEvent) findViewById(R.id.searchView);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                // The clear button shows only while there is text; INVISIBLE rather than GONE
                // keeps its space in the layout, so the search box does not shift as the button
                // appears and disappears.
                if (charSequence.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Only the keyboard's send action starts a search; any other action returns false so the
        // system handles it as usual.
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    application.trackEvent(StockActivity.this, getResources().getString(R.string.ga_category_quoted_price), getResources().getString(R.string.ga_action_search), textView.getText().toString());
                    // Drops focus and hides the keyboard before the fetch so the progress dialog
                    // and the new quote are not covered by it.
                    searchView.clearFocus();
                    InputMethodManager imm = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    // The typed text becomes the new code as entered, with no trimming or
                    // checking; an invalid code is handled by the catch in objectFinish, which
                    // shows a failure toast.
                    code = textView.getText().toString();
                    runAsyncTask();
                    // Returning true marks the send action as consumed.
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Starts two independent requests, the index ticker (tag "index") and the quote for code (tag
     * "stock"), and shows a loading dialog; since both run on the thread pool, their results may
     * reach objectFinish in either order.
     */
    public void runAsyncTask() {
        url="http://textapp.example/epcapp-app/text-api-epc/local-index?includeChart=true";
        RelatedStocksAsyncTask asyncTask = new RelatedStocksAsyncTask();
        asyncTask.delegate = this;
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, "index");

        Log.d(TAG, "code = " + code);
        url="http://textapp.example/epcapp-app/text-api-epc/stock?code=(stockCode)&groupId=(groupId)&includeChart=(includeChart)";

        url = url.replace("(stockCode)", String.valueOf(code));
        url = url.replace("(includeChart)", "true");
        url = url.replace("(groupId)", "rt");

        Log.d(TAG, "stocks url = " + url);

        // A new dialog is made on every call and replaces the old reference in pd, so only the
        // newest dialog can be dismissed by objectFinish.
        pd = new ProgressDialog(this, R.style.StyledDialog);
        pd.setMessage("加載中，請稍候。");
        pd.show();
        // Making the dialog cancelable lets the user close it with back if the stock response
        // never arrives.
        pd.setCancelable(true);

        RelatedStocksAsyncTask stockAsyncTask = new RelatedStocksAsyncTask();
        stockAsyncTask.delegate = this;
        stockAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, "stock");
    }

    /**
     * Not used by this screen; its results arrive only through objectFinish.
     */
    @Override
    public void DownloadFinish(Boolean result ) {
    }

    /**
     * Not used by this screen; its results arrive only through objectFinish.
     */
    @Override
    public void getImageList(List<Object> objList) {

    }

    /**
     * Not used by this screen; its results arrive only through objectFinish.
     */
    @Override
    public void listFinish(ArrayList<Map<String, Object>> arrayList) {

    }

    /**
     * Not used by this screen; its results arrive only through objectFinish.
     */
    @Override
    public void processFinish(Map<String,Object> resultMap) {

    }
    /**
     * Receives each finished request; the "index" tag (any case) rebuilds the scrolling ticker,
     * and every other tag is treated as a stock quote and fills the quote fields and charts.
     */
    @Override
    public void objectFinish(Map<String,Object> resultMap, String where) {
        if(where.equalsIgnoreCase("index")){
            Log.d("test", "refresh index");
            // The ticker is built as one spannable string of name, nominal and change for each
            // index; a rise is detected by a plus sign in the change text, so a zero change with
            // no sign is coloured as a fall.
            List<Map<String, Object>> indexInfoList = (List<Map<String, Object>>) resultMap.get("indexInfo");
            SpannableStringBuilder text = new SpannableStringBuilder();
            String sehkTime = "";
            if(resultMap.get("sehktime") != null)
            {
                sehkTime = resultMap.get("sehktime").toString();
            }
            if (indexInfoList != null) {
                int i = 0;
                for(Map<String, Object> indexInfo : indexInfoList) {
                    text.append(indexInfo.get("name").toString() + "   ");
                    // The colour span starts after the name and runs to length minus 1; for
                    // example "HSI   " then "20000.5   " gives start 6 and a span over 6..15, so
                    // the nominal and two of its three trailing spaces are coloured.
                    int start = text.length();
                    text.append(indexInfo.get("nominal").toString() + "   ");
                    if (indexInfo.get("change").toString().contains("+")) {
                        // With the "Up Red Down Green" preference a rise is red and a fall green;
                        // any other preference value swaps the two.
                        if(upDownColor.equalsIgnoreCase("Up Red Down Green")) {
                            text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.index_bar_red)), start, text.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }else{
                            text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.index_bar_green)), start, text.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    } else {
                        if(upDownColor.equalsIgnoreCase("Up Red Down Green")) {
                            text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.index_bar_green)), start, text.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }else{
                            text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.index_bar_red)), start, text.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    start = text.length();
                    // Entries are joined by a five-character separator of two spaces, a dot and
                    // two spaces; the last entry ends with five spaces instead, so the
                    // length-minus-5 span below colours exactly the change text in both cases.
                    if (i != indexInfoList.size() - 1) {
                        text.append(
                                indexInfo.get(
                                        "change").toString() + "  ‧  ");
                    } else {
                        text.append(indexInfo.get("change").toString() + "     ");
                    }
                    if (indexInfo.get("change").toString().contains("+")) {
                        if (upDownColor.equalsIgnoreCase("Up Red Down Green")) {
                            text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.index_bar_red)), start, text.length() - 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.index_bar_green)), start, text.length() - 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    } else {
                        if (upDownColor.equalsIgnoreCase("Up Red Down Green")) {
                            text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.index_bar_green)), start, text.length() - 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.index_bar_red)), start, text.length() - 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    i++;
                }
                 // Appends the exchange time, converted by StringUtils.formatToChineseDate; when
                 // the "sehktime" key is absent the empty string is what gets formatted. The span
                 // again leaves the five trailing spaces uncoloured.
                 if(sehkTime != null){
                    int start = text.length();
                    text.append("最後更新時間：" + StringUtils.formatToChineseDate(sehkTime) + "     ");
                    text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.index_update_time)), start, text.length() - 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                 }
                stockIndex.setText(text);
                // The text is always replaced, but scrolling starts only when the caller did not
                // pass stopAnimation true.
                if (stopAnimation == false) {
                    stockIndex.startScroll();
                }
            }
        }else{
            // Any parsing or cast failure while filling the quote is caught below and reported
            // with a toast, and the dialog is still dismissed afterwards.
            try {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int width = displayMetrics.widthPixels;
                // Both charts are resized to the full screen width and two thirds of its height;
                // on a 1080 by 1920 display that is 1080 by 1280 pixels.
                int height = displayMetrics.heightPixels;
                if (resultMap != null && !resultMap.isEmpty()) {
                    Map<String, Object> oneMinChartJson = new HashMap<String, Object>();
                    // An image entry whose text is "null" leaves an empty map in place, so the
                    // imageURL check below skips loading and the chart keeps its previous image.
                    if (!resultMap.get("imageInfo").toString().equalsIgnoreCase("null")) {
                        oneMinChartJson = (Map<String, Object>) resultMap.get("imageInfo");
                    }
                    if (oneMinChartJson.get("imageURL") != null) {
                        Picasso.with(this).load((oneMinChartJson.get("imageURL").toString())).resize(width, height * 2 / 3).into(oneMinChart);
                    }

                    Map<String, Object> dailyChartJson = new HashMap<String, Object>();
                    if (!resultMap.get("imageDaily").toString().equalsIgnoreCase("null")) {
                        dailyChartJson = (Map<String, Object>) resultMap.get("imageDaily");
                    }
                    if (dailyChartJson.get("imageURL") != null) {
                        Picasso.with(this).load(dailyChartJson.get("imageURL").toString()).resize(width, height * 2 / 3).into(dailyChart);
                    }

                    List<Map<String, Object>> stockInfo = (List<Map<String, Object>>) resultMap.get("stockInfo");
                    // Only the first entry of stockInfo is shown; an empty list throws and ends in
                    // the failure toast.
                    Map<String, Object> value = stockInfo.get(0);
                    // The code is shown zero-padded to four digits after parsing as an integer;
                    // for example "5" becomes "0005" and "00700" becomes "0700".
                    stockCode.setText(String.format("%04d", Integer.parseInt(value.get("code").toString())));
                    // The name falls back from name to nameChi to nameEng, skipping values that
                    // are null or the text null, and is blanked when none is usable.
                    if (value.get("name") != null && !value.get("name").toString().equalsIgnoreCase("null")) {
                        stockName.setText(value.get("name").toString());
                    } else if (value.get("nameChi") != null && !value.get("nameChi").toString().equalsIgnoreCase("null")) {
                        stockName.setText(value.get("nameChi").toString());
                    } else if (value.get("nameEng") != null && !value.get("nameEng").toString().equalsIgnoreCase("null")) {
                        stockName.setText(value.get("nameEng").toString());
                    } else {
                        stockName.setText("");
                    }
                    if (value.get("dayHigh") != null && !value.get("dayHigh").toString().equalsIgnoreCase("null")) {
                        // Prices use the pattern #0.000, always three decimals with at least one
                        // integer digit; for example 0.5 gives "0.500". Missing values show as
                        // "--".
                        highValue.setText(new DecimalFormat("#0.000").format(Double.valueOf(value.get("dayHigh").toString())));
                    } else {
                        highValue.setText("--");
                    }
                    if (value.get("dayLow") != null && !value.get("dayLow").toString().equalsIgnoreCase("null")) {
                        lowValue.setText(new DecimalFormat("#0.000").format(Double.valueOf(value.get("dayLow").toString())));
                    } else {
                        lowValue.setText("--");
                    }
                    if (value.get("prevClose") != null && !value.get("prevClose").toString().equalsIgnoreCase("null")) {
                        prevCloseValue.setText(new DecimalFormat("#0.000").format(Double.valueOf(value.get("prevClose").toString())));
                    } else {
                        prevCloseValue.setText("--");
                    }
                    if (value.get("openPrice") != null && !value.get("openPrice").toString().equalsIgnoreCase("null")) {
                        openPriceValue.setText(new DecimalFormat("#0.000").format(Double.valueOf(value.get("openPrice").toString())));
                    } else {
                        openPriceValue.setText("--");
                    }
                    if (value.get("turnover") != null && !value.get("turnover").toString().equalsIgnoreCase("null")) {
                        // Turnover is shown in millions rounded half up to three places; for
                        // example 12345678 becomes 12.345678, then 12.346, displayed as "12.346M".
                        BigDecimal valueDivide1M = new BigDecimal(Double.parseDouble(value.get("turnover").toString()) / 1000000);
                        Double value3Decima = valueDivide1M.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
                        turnoverValue.setText(new DecimalFormat("#0.000").format(value3Decima) + "M");
                    } else {
                        turnoverValue.setText("--");
                    }
                    if (value.get("volume") != null && !value.get("volume").toString().equalsIgnoreCase("null")) {
                        BigDecimal valueDivide1M = new BigDecimal(Double.parseDouble(value.get("volume").toString()) / 1000000);
                        Double value3Decima = valueDivide1M.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
                        volumeValue.setText(new DecimalFormat("#0.000").format(value3Decima) + "M");
                    } else {
                        volumeValue.setText("--");
                    }
                    if (value.get("transactions") != null && !value.get("transactions").toString().equalsIgnoreCase("null")) {
                        // With a transaction count present, any "()" is removed from the currency
                        // text before it is joined to the count; with only a currency the count
                        // shows as 0.
                        transactionsValue.setText(value.get("currency").toString().replace("()", "") + " / " + value.get("transactions").toString());
                    } else if (value.get("currency") != null && !value.get("currency").toString().equalsIgnoreCase("null")) {
                        transactionsValue.setText(value.get("currency").toString() + " / " + "0");
                    } else {
                        transactionsValue.setText("-- / --");
                    }
                    // The P/E ratio and yield are shown as a pair and only when both are present;
                    // if either is missing the pair shows "-- / --".
                    if (value.get("peRatio") != null && !value.get("peRatio").toString().equalsIgnoreCase("null") && value.get("percentYield") != null && !value.get("percentYield").toString().equalsIgnoreCase("null")) {
                        peRatioValue.setText(new DecimalFormat("#0.000").format(Double.valueOf(value.get("peRatio").toString())) + " / " + new DecimalFormat("#0.000").format(Double.valueOf(value.get("percentYield").toString())));
                    } else {
                        peRatioValue.setText("-- / --");
                    }
                    if (value.get("wkHigh_52") != null && !value.get("wkHigh_52").toString().equalsIgnoreCase("null") && value.get("wkLow_52") != null && !value.get("wkLow_52").toString().equalsIgnoreCase("null")) {
                        wkValue.setText(new DecimalFormat("#0.000").format(Double.valueOf(value.get("wkHigh_52").toString())) + " / " + new DecimalFormat("#0.000").format(Double.valueOf(value.get("wkLow_52").toString())));
                    } else {
                        wkValue.setText("-- / --");
                    }
                    // The update time is taken from "nsstime" as given, with no formatting, and
                    // suffixed with HKT.
                    updatetime.setText("更新時間為:" + resultMap.get("nsstime").toString() + " HKT");
                    // value_change stays 0 when the change field is missing, which selects the
                    // zero-change branch below.
                    float value_change = 0;
                    if (value.get("change") != null && !value.get("change").toString().equalsIgnoreCase("null")) {
                        value_change = Float.parseFloat(value.get("change").toString());
                    }
                    if (value.get("nominal") != null && !value.get("nominal").toString().equalsIgnoreCase("null")) {
                        nominal.setText(new DecimalFormat("#0.000").format(Double.valueOf(value.get("nominal").toString())));
                    } else {
                        nominal.setText("--");
                    }
                    // The sign of value_change picks the arrow, the prefix and the colour of
                    // nominal, change and percentChange; positive values get an explicit plus
                    // sign, while negative ones already carry their minus from the format.
                    if (upDownColor.equalsIgnoreCase("Up Red Down Green")) {
                        if (value_change > 0) {
                            upDownIcon.setVisibility(View.VISIBLE);
                            change.setText("+" + new DecimalFormat("#0.000").format(Double.valueOf(value.get("change").toString())));
                            percentChange.setText("+" + new DecimalFormat("#0.000").format(Double.valueOf(value.get("percentChange").toString())) + "%");
                            upDownIcon.setImageResource(R.drawable.mmenu_arrowcolor_up_red_01);
                            nominal.setTextColor(ContextCompat.getColor(this, R.color.red));
                            change.setTextColor(ContextCompat.getColor(this, R.color.red));
                            percentChange.setTextColor(ContextCompat.getColor(this, R.color.red));
                        } else if (value_change < 0) {
                            upDownIcon.setVisibility(View.VISIBLE);
                            change.setText(new DecimalFormat("#0.000").format(Double.valueOf(value.get("change").toString())));
                            percentChange.setText(new DecimalFormat("#0.000").format(Double.valueOf(value.get("percentChange").toString())) + "%");
                            upDownIcon.setImageResource(R.drawable.mmenu_arrowcolor_down_green_01);
                            nominal.setTextColor(ContextCompat.getColor(this, R.color.green));
                            change.setTextColor(ContextCompat.getColor(this, R.color.green));
                            percentChange.setTextColor(ContextCompat.getColor(this, R.color.green));
                        } else if (value_change == 0) {
                            change.setText("0.000");
                            percentChange.setText("--%");
                            nominal.setTextColor(ContextCompat.getColor(this, R.color.darkgray));
                            change.setTextColor(ContextCompat.getColor(this, R.color.darkgray));
                            percentChange.setTextColor(ContextCompat.getColor(this, R.color.darkgray));
                            upDownIcon.setVisibility(View.GONE);
                        } else {
                            upDownIcon.setVisibility(View.GONE);
                        }
                    } else {
                        // Mirror of the branch above with the colours swapped: rises green with
                        // the green up arrow, falls red with the red down arrow.
                        if (value_change > 0) {
                            upDownIcon.setVisibility(View.VISIBLE);
                            change.setText("+" + new DecimalFormat("#0.000").format(Double.valueOf(value.get("change").toString())));
                            percentChange.setText("+" + new DecimalFormat("#0.000").format(Double.valueOf(value.get("percentChange").toString())) + "%");
                            upDownIcon.setImageResource(R.drawable.mmenu_arrowcolor_up_green_01);
                            nominal.setTextColor(ContextCompat.getColor(this, R.color.green));
                            change.setTextColor(ContextCompat.getColor(this, R.color.green));
                            percentChange.setTextColor(ContextCompat.getColor(this, R.color.green));
                        } else if (value_change < 0) {
                            upDownIcon.setVisibility(View.VISIBLE);
                            change.setText(new DecimalFormat("#0.000").format(Double.valueOf(value.get("change").toString())));
                            percentChange.setText(new DecimalFormat("#0.000").format(Double.valueOf(value.get("percentChange").toString())) + "%");
                            upDownIcon.setImageResource(R.drawable.mmenu_arrowcolor_down_red_01);
                            nominal.setTextColor(ContextCompat.getColor(this, R.color.red));
                            change.setTextColor(ContextCompat.getColor(this, R.color.red));
                            percentChange.setTextColor(ContextCompat.getColor(this, R.color.red));
                        } else if (value_change == 0) {
                            change.setText("--");
                            percentChange.setText("--%");
                            nominal.setTextColor(ContextCompat.getColor(this, R.color.darkgray));
                            change.setTextColor(ContextCompat.getColor(this, R.color.darkgray));
                            percentChange.setTextColor(ContextCompat.getColor(this, R.color.darkgray));
                            upDownIcon.setVisibility(View.GONE);
                        } else {
                            upDownIcon.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.stockSearchFail, Toast.LENGTH_SHORT).show();
            }
            // Runs after both success and the caught failure, so the loading dialog closes either
            // way; the index branch never dismisses it.
            pd.dismiss();
        }
    }

    /**
     * Reports this screen to analytics through the application object, once per onCreate.
     */
    public void sendGA() {
        String screen = getResources().getString(R.string.ga_screen_quoted_price);
        application.trackSreen(this, screen);
    }
}
