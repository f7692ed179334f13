/*
 * Shows three ranked lists of stocks, warrants and callable bull/bear contracts inside a tab, each
 * with turnover, gainer and loser views. When the tab loads, lazyLoad shows a progress dialog and
 * starts a RelatedStocksAsyncTask on the thread pool, with this fragment as its delegate.
 * objectFinish takes the result map, clears the container and builds one section per list with
 * initEach. initEach fills rows through iniSubItem, may place a banner ad, and wires the section's
 * toggle and "more" controls through initView. The simple-mode flag and the mContext, adUtil and
 * application references set in onCreate are shared by all of these steps.
 */
package com.dorvarix.android.text.epc.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import belka.us.androidtoggleswitch.widgets.BaseToggleSwitch;
import belka.us.androidtoggleswitch.widgets.ToggleSwitch;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.dorvarix.android.text.epc.EpcApp;
import com.dorvarix.android.text.epc.base.RelatedStocksAsyncTask;
import com.dorvarix.android.text.epc.base.TabBaseFragment;
import com.dorvarix.android.text.epc.util.ADUtil;
import com.dorvarix.android.text.epc.util.LocalFileUtil;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.android.text.epc.widget.AsyncResponse;
import com.dorvarix.ps.text.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Top20Fragment extends TabBaseFragment implements AsyncResponse {
	private boolean isPrepared;

	LocalFileUtil localFile;
	private SwipeRefreshLayout laySwipe;

	private ADUtil adUtil;
	private Context mContext;

	public static final String INTENTSENDER = "sender";
	private PreferencesUtils preferencesUtils;
	private Boolean checkSimpleMode;

	ProgressDialog mProgressDialog;

	private String title = "";
	private String url;

	private Boolean refresh = false;
	/**
	 * Bundle keys that carry the tab's list name and data URL from newInstance to onCreate.
	 */
	private static final String DATA_NAME = "name";
	private static final String DATA_URL = "url";
	private AsyncResponse mAsync = this;
	private LinearLayout top20Layout;

	private EpcApp application;

	/**
	 * Stores the name and URL in the argument bundle so they come back in onCreate even if the
	 * fragment is recreated. The name is also passed to setTitle and the colours to the base class
	 * setters.
	 */
	public static Top20Fragment newInstance(String name, int indicatorColor, int dividerColor, int position, Context contexts, String url) {
		Top20Fragment fragment = new Top20Fragment();

		fragment.setTitle(name);
		fragment.setIndicatorColor(indicatorColor);
		fragment.setDividerColor(dividerColor);
		Bundle args = new Bundle();
		args.putString(DATA_NAME, name);
		args.putString(DATA_URL, url);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("test", "home list on create");
		// Assumes the fragment was built through newInstance; without an argument bundle
		// getArguments() returns null and these reads throw.
		title = getArguments().getString(DATA_NAME);
		url = getArguments().getString(DATA_URL);
		mContext = getActivity();
		localFile = new LocalFileUtil(mContext);
		preferencesUtils = PreferencesUtils.getInstance(mContext);
		// Simple mode is on only when the stored setting equals this exact label, ignoring case.
		// It is read again in objectFinish, so a change made while the tab is open applies on the
		// next load.
		checkSimpleMode = preferencesUtils.getSimpleMode().equalsIgnoreCase("開啟") ? true : false;
		adUtil = ADUtil.getInstance(mContext);
		// sendGA and every tracking listener call methods on application, so those calls depend on
		// the activity having been present here.
		if (getActivity() != null)
			application = (EpcApp) this.getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("test", "home list on create view top 20");
		View view = inflater.inflate(R.layout.top20_fragment, container, false);

		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Every section built by objectFinish is appended to this container, so it must be found
		// before any result arrives.
		top20Layout = (LinearLayout) getView().findViewById(R.id.top20);
		isPrepared = true;
		// Whether loading starts here depends on flags kept by TabBaseFragment; lazyLoad also
		// returns at once unless isVisible is set.
		if (!isViewShown) {
			lazyLoad();
		}
	}

	/**
	 * Fills one inflated row from an item map. i is the 1-based rank shown in the number field.
	 * The row has a normal part and a hidden part that shows the high, low and turnover, plus
	 * duplicate price fields so both parts show the same values and colours.
	 */
	private void iniSubItem(View view, final Map<String, Object> item, int i) {

		TextView no_icon = (TextView) view.findViewById(R.id.no_icon);
		no_icon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "hket-icon.ttf"));
		// The rank badge is a glyph from the bundled icon font, with the rank written in a
		// separate view beside it.
		no_icon.setText(String.valueOf((char) 0xe908));
		TextView no_num = (TextView) view.findViewById(R.id.number);
		no_num.setText(String.valueOf(i));

		RelativeLayout subItemLayout = (RelativeLayout) view.findViewById(R.id.subItemLayout);
		final LinearLayout hiddenShow = (LinearLayout) view.findViewById(R.id.hiddenShow);
		final TextView subIcon = (TextView) view.findViewById(R.id.subIcon);
		subIcon.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "hket-icon.ttf"));
		subIcon.setText(String.valueOf((char) 0xe904));
		final LinearLayout nomalShow = (LinearLayout) view.findViewById(R.id.nomalShow);
		// Each tap swaps between the two parts of the row and changes the expand glyph, so the
		// glyph always matches the part on screen.
		subIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hiddenShow.getVisibility() == View.VISIBLE) {
					hiddenShow.setVisibility(View.GONE);
					subIcon.setText(String.valueOf((char) 0xe904));
					nomalShow.setVisibility(View.VISIBLE);
				} else {
					hiddenShow.setVisibility(View.VISIBLE);
					subIcon.setText(String.valueOf((char) 0xe905));
					// INVISIBLE rather than GONE keeps the normal part's space in the layout, so
					// the row does not change height when it is expanded.
					nomalShow.setVisibility(View.INVISIBLE);
				}
			}
		});

		subItemLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Tapping the row opens the stock screen for this item's code without the menu
				// header.
				Intent intent = new Intent(getActivity(), StockActivity.class);
				intent.putExtra("menuHeader", false);
				intent.putExtra("code", item.get("code").toString());
				// NEW_TASK is set on an Intent started from a fragment that has an activity;
				// removing it changes only how the activity joins the back stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

			}
		});

		final TextView stockNum = (TextView) view.findViewById(R.id.stockNum);
		// Every key read below (code, name, high, low, turnover, nominal, change, percentChange)
		// must be present and non-null, because toString() is called on each value directly.
		stockNum.setText(item.get("code").toString());
		TextView stockName = (TextView) view.findViewById(R.id.stockName);
		stockName.setText(item.get("name").toString());
		((TextView) view.findViewById(R.id.hide_high)).setText(item.get("high").toString());
		((TextView) view.findViewById(R.id.hide_low)).setText(item.get("low").toString());
		((TextView) view.findViewById(R.id.hide_turnover)).setText(item.get("turnover").toString());
		// The colour scheme is read from preferences for each row, so all rows in one build follow
		// the current setting.
		String upDownColor = PreferencesUtils.getInstance(mContext).getUpDownColor();
		TextView nominal = (TextView) view.findViewById(R.id.nominal);
		nominal.setText(item.get("nominal").toString());
		TextView nominal_hide = (TextView) view.findViewById(R.id.hide_nominal);
		nominal_hide.setText(item.get("nominal").toString());
		TextView change = (TextView) view.findViewById(R.id.change);
		change.setText(item.get("change").toString());
		TextView change_hide = (TextView) view.findViewById(R.id.hide_change);
		change_hide.setText(item.get("change").toString());
		TextView percentChange = (TextView) view.findViewById(R.id.percentChange);
		percentChange.setText(item.get("percentChange").toString());
		TextView percentChange_hide = (TextView) view.findViewById(R.id.hide_percentChange);
		percentChange_hide.setText(item.get("percentChange").toString());

		// A row counts as falling when its change text contains a minus sign anywhere. For
		// example, "-0.35" gets the down glyph, and "0.35" or "+0.35" gets the up glyph.
		if (item.get("change").toString().contains("-")) {
			TextView upDownIcon = (TextView) view.findViewById(R.id.upDownIcon);
			upDownIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "hket-icon.ttf"));
			upDownIcon.setText(String.valueOf((char) 0xe90e));
			upDownIcon = (TextView) view.findViewById(R.id.hide_upDownIcon);
			upDownIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "hket-icon.ttf"));
			upDownIcon.setText(String.valueOf((char) 0xe90e));
			// Under "Up Red Down Green" a falling row turns green. Any other stored value turns it
			// red. The icon and the nominal, change and percent fields are coloured in both the
			// normal and hidden parts.
			if (upDownColor.equalsIgnoreCase("Up Red Down Green")) {
				((TextView) view.findViewById(R.id.upDownIcon)).setTextColor(mContext.getResources().getColor(R.color.green));
				((TextView) view.findViewById(R.id.hide_upDownIcon)).setTextColor(mContext.getResources().getColor(R.color.green));
				((TextView) view.findViewById(R.id.nominal)).setTextColor(mContext.getResources().getColor(R.color.green));
				((TextView) view.findViewById(R.id.hide_nominal)).setTextColor(mContext.getResources().getColor(R.color.green));
				((TextView) view.findViewById(R.id.change)).setTextColor(mContext.getResources().getColor(R.color.green));
				((TextView) view.findViewById(R.id.hide_change)).setTextColor(mContext.getResources().getColor(R.color.green));
				((TextView) view.findViewById(R.id.percentChange)).setTextColor(mContext.getResources().getColor(R.color.green));
				((TextView) view.findViewById(R.id.hide_percentChange)).setTextColor(mContext.getResources().getColor(R.color.green));
			} else {
				((TextView) view.findViewById(R.id.upDownIcon)).setTextColor(mContext.getResources().getColor(R.color.red));
				((TextView) view.findViewById(R.id.hide_upDownIcon)).setTextColor(mContext.getResources().getColor(R.color.red));
				((TextView) view.findViewById(R.id.nominal)).setTextColor(mContext.getResources().getColor(R.color.red));
				((TextView) view.findViewById(R.id.hide_nominal)).setTextColor(mContext.getResources().getColor(R.color.red));
				((TextView) view.findViewById(R.id.change)).setTextColor(mContext.getResources().getColor(R.color.red));
				((TextView) view.findViewById(R.id.hide_change)).setTextColor(mContext.getResources().getColor(R.color.red));
				((TextView) view.findViewById(R.id.percentChange)).setTextColor(mContext.getResources().getColor(R.color.red));
				((TextView) view.findViewById(R.id.hide_percentChange)).setTextColor(mContext.getResources().getColor(R.color.red));
			}

		} else {

			TextView upDownIcon = (TextView) view.findViewById(R.id.upDownIcon);
			upDownIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "hket-icon.ttf"));
			upDownIcon.setText(String.valueOf((char) 0xe90d));
			upDownIcon = (TextView) view.findViewById(R.id.hide_upDownIcon);
			upDownIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "hket-icon.ttf"));
			upDownIcon.setText(String.valueOf((char) 0xe90d));
			// The mirror of the falling case: a rising row is red under "Up Red Down Green" and
			// green otherwise.
			if (upDownColor.equalsIgnoreCase("Up Red Down Green")) {
				((TextView) view.findViewById(R.id.upDownIcon)).setTextColor(mContext.getResources().getColor(R.color.red));
				((TextView) view.findViewById(R.id.hide_upDownIcon)).setTextColor(mContext.getResources().getColor(R.color.red));
				((TextView) view.findViewById(R.id.nominal)).setTextColor(mContext.getResources().getColor(R.color.red));
				((TextView) view.findViewById(R.id.hide_nominal)).setTextColor(mContext.getResources().getColor(R.color.red));
				((TextView) view.findViewById(R.id.change)).setTextColor(mContext.getResources().getColor(R.color.red));
				((TextView) view.findViewById(R.id.hide_change)).setTextColor(mContext.getResources().getColor(R.color.red));
				((TextView) view.findViewById(R.id.percentChange)).setTextColor(mContext.getResources().getColor(R.color.red));
				((TextView) view.findViewById(R.id.hide_percentChange)).setTextColor(mContext.getResources().getColor(R.color.red));
			} else {
				((TextView) view.findViewById(R.id.upDownIcon)).setTextColor(mContext.getResources().getColor(R.color.green));
				((TextView) view.findViewById(R.id.hide_upDownIcon)).setTextColor(mContext.getResources().getColor(R.color.green));
				((TextView) view.findViewById(R.id.nominal)).setTextColor(mContext.getResources().getColor(R.color.green));
				((TextView) view.findViewById(R.id.hide_nominal)).setTextColor(mContext.getResources().getColor(R.color.green));
				((TextView) view.findViewById(R.id.change)).setTextColor(mContext.getResources().getColor(R.color.green));
				((TextView) view.findViewById(R.id.hide_change)).setTextColor(mContext.getResources().getColor(R.color.green));
				((TextView) view.findViewById(R.id.percentChange)).setTextColor(mContext.getResources().getColor(R.color.green));
				((TextView) view.findViewById(R.id.hide_percentChange)).setTextColor(mContext.getResources().getColor(R.color.green));
			}

		}

	}

	/**
	 * Wires one section's header and controls. The toggle switches between the turnover, up and
	 * down groups, "more" shows the overflow rows of the group now selected, and a header link
	 * opens the disclaimer page in a browser. The three "other" containers are the overflow
	 * containers filled by initEach.
	 */
	private void initView(View view, final String name, final LinearLayout otherTrans, final LinearLayout otherUp, final LinearLayout otherDown) {
		final LinearLayout top20trans = (LinearLayout) view.findViewById(R.id.top20trans);
		final LinearLayout top20up = (LinearLayout) view.findViewById(R.id.top20up);
		final LinearLayout top20down = (LinearLayout) view.findViewById(R.id.top20down);
		TextView icon = (TextView) view.findViewById(R.id.top20icon);
		icon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "hket-icon.ttf"));
		icon.setText(String.valueOf((char) 0xe90a));
		((TextView) view.findViewById(R.id.condition)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// ACTION_VIEW with an http URI hands the page to whatever browser app handles it.
				intent.setData(Uri.parse("http://content.disclaimer-host.example/content/tc/disclaimer.php "));
				startActivity(intent);
				return;
			}
		});
		final TextView top20_name = (TextView) view.findViewById(R.id.top20_name);
		// The heading is picked from the section name. A name outside these three leaves the
		// heading as the layout sets it, so the "more" listener then tracks no event.
		if (name.equalsIgnoreCase("top20-stocks")) {
			top20_name.setText("二十大股票");
		} else if (name.equalsIgnoreCase("top20-war")) {
			top20_name.setText("二十大窩輪");
		} else if (name.equalsIgnoreCase("top20-cbbc")) {
			top20_name.setText("二十大牛熊證");
		}

		final TextView moreIcon = (TextView) view.findViewById(R.id.more_icon);
		moreIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "hket-icon.ttf"));
		moreIcon.setText(String.valueOf((char) 0xe910));
		LinearLayout more = (LinearLayout) view.findViewById(R.id.more);
		final ToggleSwitch toggleSwitch = (ToggleSwitch) view.findViewById(R.id.changeChart);

		// Position 0 is turnover, 1 is up, and any other position is down. Each case shows only
		// its own group, logs an analytics event, and sets the more glyph from whether that
		// group's overflow container is already visible.
		toggleSwitch.setOnToggleSwitchChangeListener(new BaseToggleSwitch.OnToggleSwitchChangeListener() {

			@Override
			public void onToggleSwitchChangeListener(int position, boolean isChecked) {
				if (position == 0) {

					application.trackEvent(getActivity(), getActivity().getResources().getString(R.string.ga_category_hk_stocks_top_20), getActivity().getResources().getString(R.string.ga_action_largest_turnover), "");

					top20trans.setVisibility(View.VISIBLE);
					// The more glyph is per section but the overflow state is per group, so it is
					// set again on each switch. A group that was expanded before keeps showing the
					// expanded glyph.
					if (otherTrans.getVisibility() != View.VISIBLE) {
						moreIcon.setText(String.valueOf((char) 0xe910));
					} else {
						moreIcon.setText(String.valueOf((char) 0xe94e));
					}
					top20up.setVisibility(View.GONE);
					top20down.setVisibility(View.GONE);
				} else if (position == 1) {

					application.trackEvent(getActivity(), getActivity().getResources().getString(R.string.ga_category_hk_stocks_top_20), getActivity().getResources().getString(R.string.ga_action_largest_increase), "");

					top20trans.setVisibility(View.GONE);
					top20up.setVisibility(View.VISIBLE);
					if (otherUp.getVisibility() != View.VISIBLE) {
						moreIcon.setText(String.valueOf((char) 0xe910));
					} else {
						moreIcon.setText(String.valueOf((char) 0xe94e));
					}
					top20down.setVisibility(View.GONE);
				} else {

					application.trackEvent(getActivity(), getActivity().getResources().getString(R.string.ga_category_hk_stocks_top_20), getActivity().getResources().getString(R.string.ga_action_largest_decline), "");

					top20trans.setVisibility(View.GONE);
					top20up.setVisibility(View.GONE);
					top20down.setVisibility(View.VISIBLE);
					if (otherDown.getVisibility() != View.VISIBLE) {
						moreIcon.setText(String.valueOf((char) 0xe910));
					} else {
						moreIcon.setText(String.valueOf((char) 0xe94e));
					}
				}
			}
		});

		// Expands the overflow rows of the group now selected on the toggle. The listener only
		// ever makes containers visible, so an expanded group stays open.
		more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("test", "more on click");

				moreIcon.setText(String.valueOf((char) 0xe94e));

				// The event is chosen by comparing the heading text, which works because initView
				// set the heading from the section name.
				if (top20_name.getText().toString().equals("二十大股票")) {
					application.trackEvent(getActivity(), getActivity().getResources().getString(R.string.ga_category_hk_stocks_top_20), getActivity().getResources().getString(R.string.ga_action_20_stocks), "");
				} else if (top20_name.getText().toString().equals("二十大窩輪")) {
					application.trackEvent(getActivity(), getActivity().getResources().getString(R.string.ga_category_hk_stocks_top_20), getActivity().getResources().getString(R.string.ga_action_20_warrant), "");
				} else if (top20_name.getText().toString().equals("二十大牛熊證")) {
					application.trackEvent(getActivity(), getActivity().getResources().getString(R.string.ga_category_hk_stocks_top_20), getActivity().getResources().getString(R.string.ga_action_20_CBBC), "");
				}

				Log.i("test", "toggleSwitch.getCheckedTogglePosition()" + toggleSwitch.getCheckedTogglePosition());
				// The position is read when the tap happens, so only the group on screen expands.
				// The other two groups keep their state.
				if (toggleSwitch.getCheckedTogglePosition() == 0) {
					if (otherTrans.getVisibility() != View.VISIBLE) {
						otherTrans.setVisibility(View.VISIBLE);
					}
				} else if (toggleSwitch.getCheckedTogglePosition() == 1) {
					if (otherUp.getVisibility() != View.VISIBLE) {
						otherUp.setVisibility(View.VISIBLE);
					}
				} else {
					if (otherDown.getVisibility() != View.VISIBLE) {
						otherDown.setVisibility(View.VISIBLE);
					}
				}
			}
		});

	}

	/**
	 * Of the AsyncResponse callbacks, only objectFinish does work in this fragment. processFinish,
	 * listFinish, DownloadFinish and getImageList are empty.
	 */
	@Override
	public void processFinish(Map<String, Object> output) {
	}

	@Override
	public void listFinish(ArrayList<Map<String, Object>> mylist) {

	}

	/**
	 * Rebuilds every section from the result map. The map is expected to hold a list under
	 * top20-stocks, top20-war and top20-cbbc. Each key is skipped if its value is missing or
	 * prints as "null", and the sections are appended in that fixed order.
	 */
	@Override
	public void objectFinish(Map<String, Object> top5Result, String type) {
		// A result that arrives after the fragment has left its activity is dropped.
		if (getActivity() == null) {
			return;
		}
		// Read again here because initEach uses this flag to decide whether to place ads.
		checkSimpleMode = preferencesUtils.getSimpleMode().equalsIgnoreCase("開啟") ? true : false;
		// Clearing first keeps repeated loads from stacking duplicate sections.
		if (top20Layout.getChildCount() != 0) {
			top20Layout.removeAllViews();
		}
		// The check inside each loop does not use i, so each loop runs it at most once. On an
		// empty map no loop body runs and no section is added.
		for (int i = 0; i < top5Result.size(); i++) {
			if (top5Result.get("top20-stocks") != null && !top5Result.get("top20-stocks").toString().equalsIgnoreCase("null")) {
				initEach((List) top5Result.get("top20-stocks"), "top20-stocks");
				break;
			}
		}
		for (int i = 0; i < top5Result.size(); i++) {
			if (top5Result.get("top20-war") != null && !top5Result.get("top20-war").toString().equalsIgnoreCase("null")) {
				initEach((List) top5Result.get("top20-war"), "top20-war");
				break;
			}
		}
		for (int i = 0; i < top5Result.size(); i++) {
			if (top5Result.get("top20-cbbc") != null && !top5Result.get("top20-cbbc").toString().equalsIgnoreCase("null")) {
				initEach((List) top5Result.get("top20-cbbc"), "top20-cbbc");
				break;
			}
		}

		// Relies on lazyLoad having created the dialog before the result arrives. Dismissing only
		// when it is showing covers a dialog the user has already cancelled.
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Builds one section from a list whose elements each carry a "top20s" list. Element 0 also
	 * supplies the update time and the ad slot. Elements 0, 1 and 2 go to the turnover, up and
	 * down groups, and any later element is also treated as a down group.
	 */
	private void initEach(List list, String name2) {
		View top20 = getActivity().getLayoutInflater().inflate(R.layout.top_20_item, null);
		LinearLayout top5Trans = (LinearLayout) top20.findViewById(R.id.top5trans);
		LinearLayout top5Up = (LinearLayout) top20.findViewById(R.id.top5up);
		LinearLayout top5Down = (LinearLayout) top20.findViewById(R.id.top5down);
		LinearLayout otherTrans = (LinearLayout) top20.findViewById(R.id.otherTrans);
		LinearLayout otherUp = (LinearLayout) top20.findViewById(R.id.otherUp);
		LinearLayout otherDown = (LinearLayout) top20.findViewById(R.id.otherDown);
		for (int i = 0; i < list.size(); i++) {
			Map data = (Map) list.get(i);
			int j = 0;
			// Only the first element's sehktime is shown, followed by " HKT".
			if (i == 0) {// latest update time
				((TextView) top20.findViewById(R.id.update_time)).setText(mContext.getResources().getText(R.string.update_time) + " " + data.get("sehktime").toString() + " HKT");
				ArrayList<AdSize> adSize = new ArrayList<AdSize>();
				Map<String, Map<String, Object>> adsMap = adUtil.getAdsMap();
				String adUnitPath = null;
				boolean enabled = false;
				// Ads are placed only when the ad map is not empty and simple mode is off.
				if (!adsMap.isEmpty() && !checkSimpleMode) {
					Map<String, Object> map = adsMap.get("PS2_AppTx_Listing_Fixed1");
					if (map != null) {
						// This compares string identity. It matches because objectFinish passes
						// the same literal constant, so only the stocks section takes an ad.
						if (name2 == "top20-stocks") {
							adUnitPath = map.get("adUnitPath").toString();
							enabled = (Boolean) map.get("enable");
							adSize = adUtil.getAdSize(map);
						}
					}
					// If Fixed2 is present it overwrites whatever Fixed1 set, so Fixed2 wins when
					// both exist. If neither exists, enabled stays false.
					map = adsMap.get("PS2_AppTx_Listing_Fixed2");
					if (map != null) {
						if (name2 == "top20-stocks") {
							adUnitPath = map.get("adUnitPath").toString();
							enabled = (Boolean) map.get("enable");
							adSize = adUtil.getAdSize(map);
						}
					}
					// The slot is emptied before the new ad view is added, so a rebuild never
					// leaves two ads in it.
					if (enabled) {
						RelativeLayout adLayout = (RelativeLayout) top20.findViewById(R.id.top20_fixedADLayout);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
						// The margins are 15 pixels above and below, not density-scaled units.
						params.setMargins(0, 15, 0, 15);
						PublisherAdView mPublisherAdView = adUtil.initPublisherAdView(adUnitPath, adSize, new HashMap<>());
						adLayout.removeAllViews();
						adLayout.addView(mPublisherAdView, params);
						adLayout.setVisibility(View.VISIBLE);
					}
				}
			}

			// Each group's rows are numbered from 1 by their list position.
			if (i == 0) {// trans list
				List top20s = (List) data.get("top20s");
				j = 0;
				while (j < top20s.size()) {
					View item = getActivity().getLayoutInflater().inflate(R.layout.top20_sub_item, null);
					Map map = (Map) top20s.get(j);
					iniSubItem(item, map, j + 1);
					// The first five rows go into the always-visible container and the rest into
					// the overflow one. With 20 entries, ranks 1 to 5 show at once and 6 to 20
					// wait for "more".
					if (j < 5) {
						top5Trans.addView(item);
					} else {
						otherTrans.addView(item);
					}
					j++;
				}
			} else if (i == 1) {// up list
				List top20s = (List) data.get("top20s");
				j = 0;
				while (j < top20s.size()) {
					View item = getActivity().getLayoutInflater().inflate(R.layout.top20_sub_item, null);
					Map map = (Map) top20s.get(j);
					iniSubItem(item, map, j + 1);
					if (j < 5) {
						top5Up.addView(item);
					} else {
						otherUp.addView(item);
					}
					j++;
				}
			} else {// down list
				List top20s = (List) data.get("top20s");
				j = 0;
				while (j < top20s.size()) {
					View item = getActivity().getLayoutInflater().inflate(R.layout.top20_sub_item, null);
					Map map = (Map) top20s.get(j);
					iniSubItem(item, map, j + 1);
					if (j < 5) {
						top5Down.addView(item);
					} else {
						otherDown.addView(item);
					}
					j++;
				}
			}

		}
		// initView needs the overflow containers from this same inflated section, so each
		// section's controls act only on its own rows.
		initView(top20, name2, otherTrans, otherUp, otherDown);
		top20Layout.addView(top20);
	}

	/**
	 * Starts a load only while the tab is visible. It logs the screen view, shows a cancelable
	 * progress dialog, and runs the task with the stored URL and the "top20" tag.
	 */
	@Override
	protected void lazyLoad() {
		if (!isVisible) {
			return;
		} else {
			sendGA();
			Log.d("test", "lazyload");
			mProgressDialog = new ProgressDialog(getActivity(), R.style.StyledDialog);
			mProgressDialog.setMessage("載入中");
			mProgressDialog.show();
			// Because the dialog can be cancelled, the user can dismiss it before the data
			// arrives. objectFinish still fills the sections afterwards.
			mProgressDialog.setCancelable(true);
			Log.d("test", "homelist progressdialog");
			RelatedStocksAsyncTask top20AsyncTask = new RelatedStocksAsyncTask();
			top20AsyncTask.delegate = this;
			// THREAD_POOL_EXECUTOR lets this load run alongside other AsyncTasks instead of
			// waiting in the default serial queue.
			top20AsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { url, "top20" });

		}

	}

	@Override
	public void DownloadFinish(Boolean refresh) {
	}

	@Override
	public void getImageList(List<Object> topPickList) {

	}

	/**
	 * Logs this tab as a screen view. It needs both the activity and the application reference
	 * taken in onCreate.
	 */
	public void sendGA() {
		String screenName = this.getActivity().getResources().getString(R.string.ga_screen_hk_stocks_top_20);
		application.trackSreen(getActivity(), screenName);
	}
}
