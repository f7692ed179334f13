/*
 * Shows a market-index screen with three index panels, each with a daily chart, switched by a
 * three-way toggle, plus a scrolling ticker bar built from the same data. initView wires up the
 * views and ends by calling runAsyncTask, which shows a loading dialog and starts a
 * RelatedStocksAsyncTask with this activity as its delegate. The task's result comes back through
 * objectFinish, which fills all three panels, loads the charts, builds the coloured ticker text
 * and dismisses the dialog. Each refresh button sends the same request without a dialog, so
 * refreshing any panel redraws all three. The up/down colour preference is read once in initView
 * and decides, for both the panels and the ticker, whether rises show red or green.
 */
package com.dorvarix.android.text.epc.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import belka.us.androidtoggleswitch.widgets.BaseToggleSwitch;
import belka.us.androidtoggleswitch.widgets.ToggleSwitch;

import com.dorvarix.android.text.epc.EpcApp;
import com.dorvarix.android.text.epc.base.BaseSlidingMenuFragmentActivity;
import com.dorvarix.android.text.epc.base.RelatedStocksAsyncTask;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.android.text.epc.widget.AsyncResponse;
import com.dorvarix.android.text.epc.widget.ScrollTextView;
import com.dorvarix.android.text.util.StringUtils;
import com.dorvarix.ps.text.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Implements AsyncResponse so that a RelatedStocksAsyncTask can hand its parsed result back to
 * this screen. Of the callbacks, only objectFinish does any work here.
 */
public class IndexActivity extends BaseSlidingMenuFragmentActivity implements AsyncResponse {
    /**
     * Supplies activity_index as this screen's layout through the base class's hook. Every id
     * looked up in initView must exist in that layout, or the casts and calls that follow fail.
     */
    @Override
    public void setContentView() {
        super.setContentView(R.layout.activity_index);
    }

    private final String TAG = IndexActivity.class.getSimpleName();
    private TextView headerText;
    private RelativeLayout indexLayout;
    private ProgressDialog pd;
    private PreferencesUtils preferencesUtils;
    private ScrollTextView stockIndex;
    private TextView stop;
    private TextView condition;
    /**
     * Shared by runAsyncTask and the three refresh handlers. Each request overwrites it before
     * starting its own task.
     */
    private String url;
    /**
     * Comes from the launching intent in onCreate and is read in objectFinish. When it is true,
     * the ticker text is set but never started scrolling. It is a boxed Boolean, and onCreate
     * always assigns it, so the later unboxing never sees null.
     */
    private Boolean stopAnimation;
    /**
     * Read once in initView. The exact text "Up Red Down Green" (case ignored) colours rises red
     * and falls green. Any other value swaps the two, so a changed preference only applies after
     * the activity is recreated.
     */
    private String upDownColor;
    /**
     * Compared with the R.string.disable text. Only a match hides the ticker bar; any other value
     * shows it.
     */
    private String indexBarShow;

    private TextView stockNameOne, changeOne, nominalOne, percentChangeOne, updateTimeOne;
    private ImageView dailyChartOne ,upDownIconOne;
    private FancyButton refreshOne;
    private RelativeLayout indexOne;

    private TextView stockNameTwo, changeTwo, nominalTwo, percentChangeTwo, updateTimeTwo;
    private ImageView dailyChartTwo ,upDownIconTwo;
    private FancyButton refreshTwo;
    private RelativeLayout indexTwo;

    private TextView stockNameThree, changeThree, nominalThree, percentChangeThree, updateTimeThree;
    private ImageView dailyChartThree ,upDownIconThree;
    private FancyButton refreshThree;
    private RelativeLayout indexThree;

    private ToggleSwitch toggleSwitch;

    private EpcApp application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be assigned before sendGA below and before any click or toggle handler runs,
        // because all of them call trackEvent or trackSreen on it.
        application = (EpcApp) getApplication();

        // getExtras returns null when the intent carries no extras, so the flag falls back to
        // false and the ticker scrolls.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            stopAnimation = bundle.getBoolean("stopAnimation", false);
        } else {
            stopAnimation = false;
        }

        // initView also starts the first data request, so the loading dialog is already showing by
        // the time the screen is reported to analytics.
        initView();

        sendGA();
    }

    private void initView() {
        // This is the same view as indexLayout further down; both look up R.id.index.
        RelativeLayout v = (RelativeLayout) findViewById(R.id.index);

        if (v != null) {
            // Registering a listener makes the ticker bar clickable, so taps on it are consumed
            // here and do nothing instead of passing to views underneath.
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        preferencesUtils = PreferencesUtils.getInstance(getApplicationContext());
        upDownColor = preferencesUtils.getUpDownColor();

        headerText = (TextView) findViewById(R.id.headerText);
        headerText.setText(getResources().getText(R.string.left_menu_invest));

        indexLayout = (RelativeLayout) findViewById(R.id.index);

        indexBarShow = preferencesUtils.getIndexBarShow();
        if (indexBarShow.equalsIgnoreCase(getResources().getString(R.string.disable))) {
            indexLayout.setVisibility(View.GONE);
        } else {
            indexLayout.setVisibility(View.VISIBLE);
        }

        stockIndex = (ScrollTextView) findViewById(R.id.stockIndex);

        stop = (TextView) findViewById(R.id.stop);
        // The stop control and the stock icon draw characters from the bundled icon font. The
        // escaped character only makes sense with that typeface.
        stop.setTypeface(Typeface.createFromAsset(getAssets(), "hket-icon.ttf"));
        stop.setText(String.valueOf('\ue90f'));
        stop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single control toggles between pausing and resuming the ticker, based on the
                // view's current pause state.
                if (stockIndex.isPaused()) {
                    stockIndex.resumeScroll();
                } else {
                    stockIndex.pauseScroll();
                }
            }
        });

        condition = (TextView) findViewById(R.id.condition);
        condition.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the disclaimer address to whatever app handles ACTION_VIEW, normally a
                // browser.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://content.finance.example/content/news/tc/disclaimer.php "));
                startActivity(intent);
            }
        });

        stockNameOne = (TextView) findViewById(R.id.stockNameOne);
        nominalOne = (TextView) findViewById(R.id.nominalOne);
        changeOne = (TextView) findViewById(R.id.changeOne);
        percentChangeOne = (TextView) findViewById(R.id.percentChangeOne);
        upDownIconOne = (ImageView) findViewById(R.id.upDownIconOne);
        updateTimeOne = (TextView) findViewById(R.id.updatetimeOne);
        refreshOne = (FancyButton) findViewById(R.id.refreshOne);
        refreshOne.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each refresh is logged under the index category with the immediate-refresh
                // action and an empty label before the request is sent.
                application.trackEvent(IndexActivity.this, getResources().getString(R.string.ga_category_index), getResources().getString(R.string.ga_action_immediate), "");

                // HSI
                url = "http://textapp.news.example/epcapp-app/text-api-epc/local-index?includeChart=true";
                url = url.replace("false", "true");
                // Each click builds a new task, because an AsyncTask instance can run only once.
                // The delegate must be set before execution so the result reaches objectFinish. No
                // loading dialog is shown for refreshes.
                RelatedStocksAsyncTask runner = new RelatedStocksAsyncTask();
                runner.delegate = IndexActivity.this;

                // On THREAD_POOL_EXECUTOR the request can run alongside other tasks instead of
                // queueing behind them.
                runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, "index");
            }
        });

        stockNameTwo = (TextView) findViewById(R.id.stockNameTwo);
        nominalTwo = (TextView) findViewById(R.id.nominalTwo);
        changeTwo = (TextView) findViewById(R.id.changeTwo);
        percentChangeTwo = (TextView) findViewById(R.id.percentChangeTwo);
        upDownIconTwo = (ImageView) findViewById(R.id.upDownIconTwo);
        updateTimeTwo = (TextView) findViewById(R.id.updatetimeTwo);
        refreshTwo = (FancyButton) findViewById(R.id.refreshTwo);
        refreshTwo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                application.trackEvent(IndexActivity.this, getResources().getString(R.string.ga_category_index), getResources().getString(R.string.ga_action_immediate), "");

                // HSCEI
                url = "http://textapp.news.example/epcapp-app/text-api-epc/local-index?includeChart=true";
                url = url.replace("false", "true");
                RelatedStocksAsyncTask runner = new RelatedStocksAsyncTask();
                runner.delegate = IndexActivity.this;

                runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, "index");
            }
        });

        stockNameThree = (TextView) findViewById(R.id.stockNameThree);
        nominalThree = (TextView) findViewById(R.id.nominalThree);
        changeThree = (TextView) findViewById(R.id.changeThree);
        percentChangeThree = (TextView) findViewById(R.id.percentChangeThree);
        upDownIconThree = (ImageView) findViewById(R.id.upDownIconThree);
        updateTimeThree = (TextView) findViewById(R.id.updatetimeThree);
        refreshThree = (FancyButton) findViewById(R.id.refreshThree);
        refreshThree.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                application.trackEvent(IndexActivity.this, getResources().getString(R.string.ga_category_index), getResources().getString(R.string.ga_action_immediate), "");

                // HSCCI
                url = "http://textapp.news.example/epcapp-app/text-api-epc/local-index?includeChart=true";
                url = url.replace("false", "true");
                RelatedStocksAsyncTask runner = new RelatedStocksAsyncTask();
                runner.delegate = IndexActivity.this;

                // Unlike the other two buttons, this one uses plain execute, which runs on
                // AsyncTask's default serial executor. The request therefore waits behind any
                // other task started the same way.
                runner.execute(url, "index");
            }
        });

        // The starting visibility matches toggle position 0: only the first chart and panel are
        // shown. If the toggle's default position changes, this block must change with it.
        dailyChartOne = (ImageView) findViewById(R.id.dailyOne);
        dailyChartOne.setVisibility(View.VISIBLE);

        indexOne = (RelativeLayout) findViewById(R.id.indexOne);
        indexOne.setVisibility(View.VISIBLE);

        dailyChartTwo = (ImageView) findViewById(R.id.dailyTwo);
        dailyChartTwo.setVisibility(View.GONE);

        indexTwo = (RelativeLayout) findViewById(R.id.indexTwo);
        indexTwo.setVisibility(View.GONE);

        dailyChartThree = (ImageView) findViewById(R.id.dailyThree);
        dailyChartThree.setVisibility(View.GONE);

        indexThree = (RelativeLayout) findViewById(R.id.indexThree);
        indexThree.setVisibility(View.GONE);

        toggleSwitch = (ToggleSwitch) findViewById(R.id.changeChart);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        // The screen width is measured once here. It is not measured again on rotation unless the
        // activity is recreated.
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;

        TextView stockIcon = (TextView) findViewById(R.id.stockicon);
        stockIcon.setTypeface(Typeface.createFromAsset(getAssets(), "hket-icon.ttf"));
        stockIcon.setText(String.valueOf('\ue90a'));

        // The width is split into three equal toggles. For example, a 1080-pixel-wide screen gives
        // each toggle 360 pixels.
        toggleSwitch.setToggleWidth(width/3);

        toggleSwitch.setOnToggleSwitchChangeListener(new BaseToggleSwitch.OnToggleSwitchChangeListener() {
            @Override
            public void onToggleSwitchChangeListener(int position, boolean isChecked) {
                // Position 0 shows panel one and position 1 shows panel two; any other position
                // falls through to panel three. Each branch shows exactly one chart and one panel,
                // and each switch is logged with its own action name.
                if (position == 0) {
                    application.trackEvent(IndexActivity.this, getResources().getString(R.string.ga_category_index), getResources().getString(R.string.ga_action_hang_seng_index), "");
                    dailyChartOne.setVisibility(View.VISIBLE);
                    dailyChartTwo.setVisibility(View.GONE);
                    dailyChartThree.setVisibility(View.GONE);
                    indexOne.setVisibility(View.VISIBLE);
                    indexTwo.setVisibility(View.GONE);
                    indexThree.setVisibility(View.GONE);
                } else if (position == 1) {
                    application.trackEvent(IndexActivity.this, getResources().getString(R.string.ga_category_index), getResources().getString(R.string.ga_action_HSCEI), "");
                    dailyChartOne.setVisibility(View.GONE);
                    dailyChartTwo.setVisibility(View.VISIBLE);
                    dailyChartThree.setVisibility(View.GONE);
                    indexOne.setVisibility(View.GONE);
                    indexTwo.setVisibility(View.VISIBLE);
                    indexThree.setVisibility(View.GONE);
                } else {
                    application.trackEvent(IndexActivity.this, getResources().getString(R.string.ga_category_index), getResources().getString(R.string.ga_action_red_chip_index), "");
                    dailyChartOne.setVisibility(View.GONE);
                    dailyChartTwo.setVisibility(View.GONE);
                    dailyChartThree.setVisibility(View.VISIBLE);
                    indexOne.setVisibility(View.GONE);
                    indexTwo.setVisibility(View.GONE);
                    indexThree.setVisibility(View.VISIBLE);
                }
            }
        });

        // Runs last so that every view objectFinish writes to has already been looked up.
        runAsyncTask();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loading dialog belongs to this window, so it goes with it.
        if (pd != null) {
            pd.dismiss();
        }
    }

    /**
     * Starts the initial load with a dialog. objectFinish dismisses the dialog only when a result
     * arrives, so without a delegate callback the dialog stays up until the user cancels it or the
     * screen is destroyed.
     */
    public void runAsyncTask() {
        // A new dialog is created on each call and replaces the previous reference. Later,
        // onDestroy and objectFinish can only reach the latest one.
        pd = new ProgressDialog(this, R.style.StyledDialog);

        pd.setMessage("加載中，請稍候。");
        pd.show();
        // Makes the dialog cancellable with the back key. No cancel listener is set, so cancelling
        // only hides the dialog and leaves the request running.
        pd.setCancelable(true);

        url = "http://textapp.news.example/epcapp-app/text-api-epc/local-index?includeChart=true";
        url = url.replace("false", "true");
        RelatedStocksAsyncTask runner = new RelatedStocksAsyncTask();
        runner.delegate = this;

        runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, "index");
    }

    /**
     * Fills the screen from one response: chart images from imageInfo, the three panels and the
     * ticker text from indexInfo, and update times from nsstime and sehktime. It runs for the
     * first load and for every refresh, and always rebuilds the whole ticker text. At the end it
     * dismisses the dialog from the last runAsyncTask call; after a refresh that dialog has
     * usually been dismissed already.
     */
    @Override
    public void objectFinish(Map<String, Object> output, String feedDate) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;

        if (output.get("imageInfo") != null) {
            // Each imageInfo entry needs width, height and imageURL. Width and height must be
            // integer text, because Integer.valueOf rejects anything else.
            List<Map> imageInfo = (List<Map>) output.get("imageInfo");
            for (Map quote : imageInfo) {
                int w = Integer.valueOf(quote.get("width").toString());
                int h = Integer.valueOf(quote.get("height").toString());
                // Charts are routed by a substring of the URL, checked in this order: "CEI" goes
                // to chart two, then "CCI" to chart three, and anything else to chart one. Hidden
                // charts still load, so switching the toggle shows them without another request.
                if (quote.get("imageURL").toString().contains("CEI")) {
                    Log.d("test", "imageURL = " + quote.get("imageURL").toString());
                    // Images are decoded at five times the reported size. For example, width 120
                    // and height 80 load at 600 by 400 pixels.
                    Picasso.with(this)
                            .load(quote.get("imageURL").toString())
                            .resize(w*5, h*5)
                            .into(dailyChartTwo);
                } else if (quote.get("imageURL").toString().contains("CCI")) {
                    Log.d("test", "imageURL = " + quote.get("imageURL").toString());
                    Picasso.with(this)
                            .load(quote.get("imageURL").toString())
                            .resize(w*5, h*5)
                            .into(dailyChartThree);
                } else {
                    Log.d("test", "imageURL = " + quote.get("imageURL").toString());
                    Picasso.with(this)
                            .load(quote.get("imageURL").toString())
                            .resize(w*5, h*5)
                            .into(dailyChartOne);
                }
            }
        }

        // Starts as an empty list, so when indexInfo is absent the ticker loop below makes no
        // passes.
        List<Map> indexInfo = new ArrayList<Map>();
        if (output.get("indexInfo") != null) {
            indexInfo = (List<Map>) output.get("indexInfo");
            for (Map quote : indexInfo) {
                // Quote codes map to panels: "HSIS.HSI" to panel one, "HSIS.CEI" to panel two, and
                // every other code to panel three. If several entries have other codes, the last
                // one overwrites panel three.
                if (quote.get("code").toString().equalsIgnoreCase("HSIS.HSI")) {
                    stockNameOne.setText(quote.get("name").toString());
                    // Reads nsstime without a null check, so any response that contains index
                    // entries must also carry nsstime.
                    updateTimeOne.setText("更新時間為:" + output.get("nsstime").toString() + " HKT");

                    // A missing change, the text "null" or an empty string leaves change at 0,
                    // which shows dashes below. Any other text must parse as a float.
                    float change = 0;
                    if (quote.get("change") != null && !quote.get("change").toString().equalsIgnoreCase("null") && !quote.get("change").toString().equalsIgnoreCase("")) {
                        change = Float.parseFloat(quote.get("change").toString());
                    }
                    nominalOne.setText(quote.get("nominal").toString());
                    // The arrow is made visible again on every update, because an earlier flat or
                    // NaN quote may have hidden it.
                    upDownIconOne.setVisibility(View.VISIBLE);
                    // Under the red-for-up preference, a rise gets the red up arrow and red text,
                    // and a fall gets the green down arrow and green text. The else branch uses
                    // the reverse pairing.
                    if (upDownColor.equalsIgnoreCase("Up Red Down Green")) {
                        if (change > 0) {
                            changeOne.setText(quote.get("change").toString());
                            percentChangeOne.setText(quote.get("percentChange").toString());
                            upDownIconOne.setImageResource(R.drawable.mmenu_arrowcolor_up_red_01);
                            nominalOne.setTextColor(ContextCompat.getColor(this, R.color.red));
                            changeOne.setTextColor(ContextCompat.getColor(this, R.color.red));
                            percentChangeOne.setTextColor(ContextCompat.getColor(this, R.color.red));
                        } else if (change < 0) {
                            changeOne.setText(quote.get("change").toString());
                            percentChangeOne.setText(quote.get("percentChange").toString());
                            upDownIconOne.setImageResource(R.drawable.mmenu_arrowcolor_down_green_01);
                            nominalOne.setTextColor(ContextCompat.getColor(this, R.color.green));
                            changeOne.setTextColor(ContextCompat.getColor(this, R.color.green));
                            percentChangeOne.setTextColor(ContextCompat.getColor(this, R.color.green));
                        } else if (change == 0) {
                            nominalOne.setText("--");
                            changeOne.setText("--");
                            percentChangeOne.setText("--%");
                            upDownIconOne.setVisibility(View.GONE);
                        } else {
                            upDownIconOne.setVisibility(View.GONE);
                        }
                    } else {
                        if (change > 0) {
                            changeOne.setText(quote.get("change").toString());
                            percentChangeOne.setText(quote.get("percentChange").toString());
                            upDownIconOne.setImageResource(R.drawable.mmenu_arrowcolor_up_green_01);
                            nominalOne.setTextColor(ContextCompat.getColor(this, R.color.green));
                            changeOne.setTextColor(ContextCompat.getColor(this, R.color.green));
                            percentChangeOne.setTextColor(ContextCompat.getColor(this, R.color.green));
                        } else if (change < 0) {
                            changeOne.setText(quote.get("change").toString());
                            percentChangeOne.setText(quote.get("percentChange").toString());
                            upDownIconOne.setImageResource(R.drawable.mmenu_arrowcolor_down_red_01);
                            nominalOne.setTextColor(ContextCompat.getColor(this, R.color.red));
                            changeOne.setTextColor(ContextCompat.getColor(this, R.color.red));
                            percentChangeOne.setTextColor(ContextCompat.getColor(this, R.color.red));
                        } else if (change == 0) {
                            nominalOne.setText("--");
                            changeOne.setText("--");
                            percentChangeOne.setText("--%");
                            upDownIconOne.setVisibility(View.GONE);
                        } else {
                            upDownIconOne.setVisibility(View.GONE);
                        }
                    }
                } else if (quote.get("code").toString().equalsIgnoreCase("HSIS.CEI")) {
                    stockNameTwo.setText(quote.get("name").toString());
                    updateTimeTwo.setText("更新時間為:" + output.get("nsstime").toString() + " HKT");

                    float change = 0;
                    if (quote.get("change") != null && !quote.get("change").toString().equalsIgnoreCase("null") && !quote.get("change").toString().equalsIgnoreCase("")) {
                        change = Float.parseFloat(quote.get("change").toString());
                    }
                    nominalTwo.setText(quote.get("nominal").toString());
                    upDownIconTwo.setVisibility(View.VISIBLE);
                    if (upDownColor.equalsIgnoreCase("Up Red Down Green")) {
                        if (change > 0) {
                            changeTwo.setText(quote.get("change").toString());
                            percentChangeTwo.setText(quote.get("percentChange").toString());
                            upDownIconTwo.setImageResource(R.drawable.mmenu_arrowcolor_up_red_01);
                            nominalTwo.setTextColor(ContextCompat.getColor(this, R.color.red));
                            changeTwo.setTextColor(ContextCompat.getColor(this, R.color.red));
                            percentChangeTwo.setTextColor(ContextCompat.getColor(this, R.color.red));
                        } else if (change < 0) {
                            changeTwo.setText(quote.get("change").toString());
                            percentChangeTwo.setText(quote.get("percentChange").toString());
                            upDownIconTwo.setImageResource(R.drawable.mmenu_arrowcolor_down_green_01);
                            nominalTwo.setTextColor(ContextCompat.getColor(this, R.color.green));
                            changeTwo.setTextColor(ContextCompat.getColor(this, R.color.green));
                            percentChangeTwo.setTextColor(ContextCompat.getColor(this, R.color.green));
                        } else if (change == 0) {
                            nominalTwo.setText("--");
                            changeTwo.setText("--");
                            percentChangeTwo.setText("--%");
                            upDownIconTwo.setVisibility(View.GONE);
                        } else {
                            upDownIconTwo.setVisibility(View.GONE);
                        }
                    } else {
                        if (change > 0) {
                            changeTwo.setText(quote.get("change").toString());
                            percentChangeTwo.setText(quote.get("percentChange").toString());
                            upDownIconTwo.setImageResource(R.drawable.mmenu_arrowcolor_up_green_01);
                            nominalTwo.setTextColor(ContextCompat.getColor(this, R.color.green));
                            changeTwo.setTextColor(ContextCompat.getColor(this, R.color.green));
                            percentChangeTwo.setTextColor(ContextCompat.getColor(this, R.color.green));
                        } else if (change < 0) {
                            changeTwo.setText(quote.get("change").toString());
                            percentChangeTwo.setText(quote.get("percentChange").toString());
                            upDownIconTwo.setImageResource(R.drawable.mmenu_arrowcolor_down_red_01);
                            nominalTwo.setTextColor(ContextCompat.getColor(this, R.color.red));
                            changeTwo.setTextColor(ContextCompat.getColor(this, R.color.red));
                            percentChangeTwo.setTextColor(ContextCompat.getColor(this, R.color.red));
                        } else if (change == 0) {
                            nominalTwo.setText("--");
                            changeTwo.setText("--");
                            percentChangeTwo.setText("--%");
                            upDownIconTwo.setVisibility(View.GONE);
                        } else {
                            upDownIconTwo.setVisibility(View.GONE);
                        }
                    }
                } else {
                    stockNameThree.setText(quote.get("name").toString());
                    updateTimeThree.setText("更新時間為:" + output.get("nsstime").toString() + " HKT");

                    float change = 0;
                    if (quote.get("change") != null && !quote.get("change").toString().equalsIgnoreCase("null") && !quote.get("change").toString().equalsIgnoreCase("")) {
                        change = Float.parseFloat(quote.get("change").toString());
                    }
                    nominalThree.setText(quote.get("nominal").toString());
                    upDownIconThree.setVisibility(View.VISIBLE);
                    if (upDownColor.equalsIgnoreCase("Up Red Down Green")) {
                        if (change > 0) {
                            changeThree.setText(quote.get("change").toString());
                            percentChangeThree.setText(quote.get("percentChange").toString());
                            upDownIconThree.setImageResource(R.drawable.mmenu_arrowcolor_up_red_01);
                            nominalThree.setTextColor(ContextCompat.getColor(this, R.color.red));
                            changeThree.setTextColor(ContextCompat.getColor(this, R.color.red));
                            percentChangeThree.setTextColor(ContextCompat.getColor(this, R.color.red));
                        } else if (change < 0) {
                            changeThree.setText(quote.get("change").toString());
                            percentChangeThree.setText(quote.get("percentChange").toString());
                            upDownIconThree.setImageResource(R.drawable.mmenu_arrowcolor_down_green_01);
                            nominalThree.setTextColor(ContextCompat.getColor(this, R.color.green));
                            changeThree.setTextColor(ContextCompat.getColor(this, R.color.green));
                            percentChangeThree.setTextColor(ContextCompat.getColor(this, R.color.green));
                        } else if (change == 0) {
                            nominalThree.setText("--");
                            changeThree.setText("--");
                            percentChangeThree.setText("--%");
                            upDownIconThree.setVisibility(View.GONE);
                        } else {
                            upDownIconThree.setVisibility(View.GONE);
                        }
                    } else {
                        if (change > 0) {
                            changeThree.setText(quote.get("change").toString());
                            percentChangeThree.setText(quote.get("percentChange").toString());
                            upDownIconThree.setImageResource(R.drawable.mmenu_arrowcolor_up_green_01);
                            nominalThree.setTextColor(ContextCompat.getColor(this, R.color.green));
                            changeThree.setTextColor(ContextCompat.getColor(this, R.color.green));
                            percentChangeThree.setTextColor(ContextCompat.getColor(this, R.color.green));
                        } else if (change < 0) {
                            changeThree.setText(quote.get("change").toString());
                            percentChangeThree.setText(quote.get("percentChange").toString());
                            upDownIconThree.setImageResource(R.drawable.mmenu_arrowcolor_down_red_01);
                            nominalThree.setTextColor(ContextCompat.getColor(this, R.color.red));
                            changeThree.setTextColor(ContextCompat.getColor(this, R.color.red));
                            percentChangeThree.setTextColor(ContextCompat.getColor(this, R.color.red));
                        } else if (change == 0) {
                            nominalThree.setText("--");
                            changeThree.setText("--");
                            percentChangeThree.setText("--%");
                            upDownIconThree.setVisibility(View.GONE);
                        } else {
                            upDownIconThree.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        // Builds the ticker as one run of text. Each quote adds name, nominal and change, and a
        // final segment adds the last-update time; each number carries its own colour span.
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        // Starts as an empty string and is only replaced with a non-null value, so the update-time
        // segment below is always appended.
        String updateTime = "";
        if (output.get("sehktime") != null) {
            updateTime = output.get("sehktime").toString();
        }

        // Counts the quotes already written so the last one can get a plain gap instead of the dot
        // separator.
        int i = 0;
        // Unlike the panel code above, this loop reads name and nominal without null checks, so
        // every indexInfo entry must carry both. A missing change reads as "null", as a JSON null
        // does. When indexInfo is missing, the list is empty and only the update-time segment is
        // built.
        for (Map quote : indexInfo) {
            spannable.append(quote.get("name").toString() + "   ");
            // Marks where the nominal value begins. The span ends at length - 1, so it covers the
            // value and two of its three trailing spaces. For example, name "HSI" gives "HSI   "
            // (6 characters); appending "100   " brings the length to 12, and the span covers
            // characters 6 to 11, which is "100" plus two spaces.
            int trailingStart = spannable.length();
            spannable.append(quote.get("nominal").toString() + "   ");

            // The up or down decision is textual: only a change string containing "+" counts as
            // up. "5" and "null" both get the down colour.
            if (String.valueOf(quote.get("change")).contains("+")) {
                if (upDownColor.equalsIgnoreCase("Up Red Down Green")) {
                    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.index_bar_red)), trailingStart, spannable.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.index_bar_green)), trailingStart, spannable.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                if (upDownColor.equalsIgnoreCase("Up Red Down Green")) {
                    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.index_bar_green)), trailingStart, spannable.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.index_bar_red)), trailingStart, spannable.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            // The change segment is restarted here so that its colour span does not overlap the
            // nominal span.
            trailingStart = spannable.length();
            if (i != indexInfo.size() - 1) {
                // Both endings, "  ‧  " and five spaces, are exactly five characters long. The
                // length - 5 span end below depends on this and colours only the change text.
                spannable.append(String.valueOf(quote.get("change")) + "  ‧  ");
            } else {
                spannable.append(String.valueOf(quote.get("change")) + "     ");
            }

            if (String.valueOf(quote.get("change")).contains("+")) {
                if (upDownColor.equalsIgnoreCase("Up Red Down Green")) {
                    // The length - 5 end leaves the separator uncoloured. For example, a change of
                    // "+12" followed by "  ‧  " colours only "+12".
                    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.index_bar_red)), trailingStart, spannable.length() - 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.index_bar_green)), trailingStart, spannable.length() - 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                if (upDownColor.equalsIgnoreCase("Up Red Down Green")) {
                    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.index_bar_green)), trailingStart, spannable.length() - 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.index_bar_red)), trailingStart, spannable.length() - 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            i++;
        }

        if (updateTime != null) {
            int trailingStart = spannable.length();
            // The update-time segment also ends in five spaces, matching the length - 5 span end
            // on the next line.
            spannable.append("最後更新時間：" + StringUtils.formatToChineseDate(updateTime) + "     ");
            spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.index_update_time)), trailingStart, spannable.length() - 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The whole ticker text is replaced on every response, so a refresh never leaves stale
        // quotes in the bar.
        stockIndex.setText(spannable);

        // Scrolling starts after each response unless the launching intent asked for no animation.
        if (!stopAnimation) {
            stockIndex.startScroll();
        }

        // pd is only created in runAsyncTask, which initView calls before any response can arrive,
        // so it is set by this point.
        pd.dismiss();
    }

    /**
     * The other AsyncResponse callbacks are left empty. Results delivered through them are ignored
     * on this screen.
     */
    @Override
    public void processFinish(Map<String, Object> output) {

    }

    @Override
    public void listFinish(ArrayList<Map<String, Object>> outputItems) {

    }

    @Override
    public void getImageList(List<Object> imageList) {
    }

    @Override
    public void DownloadFinish(Boolean isDowanalodFinish) {
    }

    /**
     * Reports this screen to analytics under the ga_screen_index name through the application
     * object. onCreate calls it once per creation.
     */
    public void sendGA(){
        String screenName = getResources().getString(R.string.ga_screen_index);
        application.trackSreen(this, screenName);
    }

}
