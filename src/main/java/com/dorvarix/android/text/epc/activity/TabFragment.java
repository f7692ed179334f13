/*
 * Builds a swipeable, tabbed page whose tabs come from a list of menu entries, each entry becoming
 * one child fragment. The caller must supply context, menu list and flags through newInstance or
 * setData before the view is created, because onViewCreated reads them straight from fields.
 * onViewCreated loads stored paper dates first, then has getFragments pick a fragment type per
 * entry from its signatureCode and apiURL, filling any {date} placeholder with those dates. The
 * tab strip is wired to the pager and reports tab clicks and page flips to the application's
 * trackEvent. A progress dialog is created lazily and shared by the show and dismiss helpers.
 */
package com.dorvarix.android.text.epc.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvarix.android.text.epc.EpcApp;
import com.dorvarix.android.text.epc.adapter.TabFragmentPagerAdapter;
import com.dorvarix.android.text.epc.base.TabBaseFragment;
import com.dorvarix.android.text.epc.util.ConventJson;
import com.dorvarix.android.text.epc.util.LocalFileUtil;
import com.dorvarix.android.text.epc.widget.SlidingTabLayout;
import com.dorvarix.ps.text.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class TabFragment extends Fragment {

	private Context mContext;
	/**
	 * Index of the tab selected when the view is built; handed to tabs.setCurrentItem.
	 */
	private int position;
	private Boolean tabsReplace;
	private Boolean realTime;
	/**
	 * When true, every entry that is not home-list becomes a VideoFragment, because this check
	 * comes before the top20 and realtime branches.
	 */
	private Boolean video;
	/**
	 * Null or not decides which analytics action and label the tab listeners send.
	 */
	private String headerName;

	/**
	 * Values go into fields, not a fragment arguments Bundle, so they exist only on the instance
	 * built here.
	 */
	public static TabFragment newInstance(Context context, int position,
			Boolean tabsReplace, ArrayList<Map<String, Object>> menuList,
			Boolean realTime, String headerName, Boolean video) {
		TabFragment f = new TabFragment();
		f.setData(context, position, tabsReplace, menuList, realTime,
				headerName, video);

		return f;
	}

	public void setData(Context context, int position, Boolean tabsReplace,
			ArrayList<Map<String, Object>> menuList, Boolean realTime,
			String headerName, Boolean video) {
		this.mContext = context;
		this.position = position;
		this.tabsReplace = tabsReplace;
		this.menuList = menuList;
		this.realTime = realTime;
		this.headerName = headerName;
		this.video = video;
	}

	private ArrayList<Map<String, Object>> menuList;
	private FragmentPagerAdapter adapter;
	private ViewPager pager;
	private SlidingTabLayout tabs;
	private List<Object> paperDateMap = new ArrayList();
	ArrayList<Map<String, Object>> typeOutput = new ArrayList();
	/**
	 * today, ptDate and mtDate stay empty if no date source is read, so a URL like "x/{date}/y"
	 * becomes "x//y".
	 */
	private String today = "";
	private String ptDate = "";
	private String mtDate = "";
	private Map<String, Object> dateMap;
	private LocalFileUtil localFileUtil;
	private String currentTitleName;
	/**
	 * Only read by a log line in the flip listener.
	 */
	private Boolean checkTouchSlidingTabLayout = false;
	EpcApp application;
	public ProgressDialog mProgressDialog;
	/***** Life Cycle *****/

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frg_tab, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// initialization
		localFileUtil = new LocalFileUtil(mContext);
		typeOutput = localFileUtil.getMenuList();
		// Must run before getFragments, which substitutes these dates into {date} URLs.
		initDate();

		if (getActivity() != null){
			application = (EpcApp) getActivity().getApplication();
		}

		// Same lazy creation as showProgressDialog, so whichever runs first makes the single
		// dialog.
		if(mProgressDialog == null)
		{
			mProgressDialog = new ProgressDialog(getActivity(),R.style.StyledDialog);
			mProgressDialog.setMessage("載入中");
			mProgressDialog.setCancelable(true);
		}

		// The same list backs the adapter and the colorizer below, so tab position n maps to
		// fragments.get(n).
		final LinkedList<TabBaseFragment> fragments = getFragments(menuList);
		adapter = new TabFragmentPagerAdapter(getChildFragmentManager(),
				fragments);
		pager = (ViewPager) view.findViewById(R.id.pager);
		pager.setAdapter(adapter);

		tabs = (SlidingTabLayout) view.findViewById(R.id.tabs);

		SlidingTabLayout.FlipGetNameEvent flipGetNameEvent = new SlidingTabLayout.FlipGetNameEvent() {
			@Override
			public void flipEvent(String currentTitle, boolean checkTouch) {
				currentTitleName = currentTitle;
				Log.i("test","page.get"+String.valueOf(checkTouchSlidingTabLayout));
				// Flips reported with checkTouch true are skipped, so only flips not flagged as
				// touches are tracked.
				if(!checkTouch) {
					if (headerName == null) {
						application.trackEvent(getActivity(), getActivity().getResources().getString(R.string.ga_category_left_right_flip),
								getActivity().getResources().getString(R.string.ga_action_channel_front), currentTitleName);
					}else{
						application.trackEvent(getActivity(), getActivity().getResources().getString(R.string.ga_category_left_right_flip),
								getActivity().getResources().getString(R.string.ga_action_section), currentTitleName);
					}
				}
			}
		};
		tabs.setFlipGetNameEvent(flipGetNameEvent);

		SlidingTabLayout.TabGetNameEvent tabGetNameEvent = new SlidingTabLayout.TabGetNameEvent() {
			@Override
			public void clickEvent(String currentTitle) {
				// With headerName "A" and tab "B", the action is "A" and the label "A - B".
				// Without a headerName, both are "B".
				if (headerName == null) {
					application.trackEvent(getActivity(), getActivity().getResources().getString(R.string.ga_category_menu_bar),
							currentTitle, currentTitle);
				} else {
					application.trackEvent(getActivity(), getActivity().getResources().getString(R.string.ga_category_menu_bar),
							headerName, headerName + " - " + currentTitle);
				}
			}
		};
		tabs.setTabGetNameEvent(tabGetNameEvent);

		tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                return fragments.get(position).getIndicatorColor();
            }

            @Override
            public int getDividerColor(int position) {
                return fragments.get(position).getDividerColor();
            }

        });

		tabs.setBackgroundResource(R.color.tab_background);
		tabs.setCurrentItem(position);
		tabs.setViewPager(pager);
		tabs.setReplace(tabsReplace);
	}

	/**
	 * Does nothing if the dialog was never created or is not showing.
	 */
	public void dismissProgressDialog(){
		if(mProgressDialog != null){
			if(mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}

		}
	}
	/**
	 * Does nothing when detached from an activity; otherwise creates the dialog if needed and
	 * shows it only once.
	 */
	public void showProgressDialog(){
		if(getActivity() != null){
			if(mProgressDialog == null)
			{
				mProgressDialog = new ProgressDialog(getActivity(),R.style.StyledDialog);
				mProgressDialog.setMessage("載入中");
				mProgressDialog.setCancelable(true);
			}
			if(!mProgressDialog.isShowing()){
				mProgressDialog.show();
			}
		}
	}

	/**
	 * Branches are tried in order and the first match wins. home-list is compared with exact case,
	 * the rest ignore case. For example, signatureCode "TOP20LIST" with video false gives a
	 * Top20Fragment, but with video true it gives a VideoFragment. Each entry must have chiName,
	 * signatureCode and apiURL, because toString() is called on them. A null menuList yields an
	 * empty list.
	 */
	private LinkedList<TabBaseFragment> getFragments(ArrayList<Map<String, Object>> menuList){

		final int color;
		final int dividerColor;

		color = getResources().getColor(R.color.tab_text);
		dividerColor = getResources().getColor(R.color.gray);

		Log.i("test","get video boolean "+ video);
		LinkedList<TabBaseFragment> fragments = new LinkedList<TabBaseFragment>();
		if (menuList != null) {
			for (Map<String, Object> map : menuList) {
				Log.d("test","menuList title = " + map.get("chiName").toString());
				if ("home-list".equals(map.get("signatureCode").toString())) {

					fragments.add(HomePageFragment.newInstance(map.get("chiName").toString(), color, dividerColor, 0, mContext));

				} else if (map.get("signatureCode").toString().equalsIgnoreCase("epc-video")) {
					String apiUrl = map.get("apiURL").toString();
					fragments.add(VideoFragment.newInstance(map.get("chiName").toString(), color, dividerColor, 0, mContext,apiUrl,  video,headerName));

				} else if (video){
					String apiUrl = map.get("apiURL").toString();
					fragments.add(VideoFragment.newInstance(map.get("chiName").toString(), color, dividerColor, 0, mContext,apiUrl,  video,headerName));

				} else if (map.get("signatureCode").toString().equalsIgnoreCase("top20list")) {

					String apiUrl = map.get("apiURL").toString();
					Log.e("test","apiUrl = "+ apiUrl);
					fragments.add(Top20Fragment.newInstance(map.get("chiName").toString(), color, dividerColor, 0, mContext,apiUrl));

				}else if (map.get("signatureCode").toString().equalsIgnoreCase("realtime-list-all") ||
						map.get("signatureCode").toString().equalsIgnoreCase("realtime-list-analysis")||
						map.get("signatureCode").toString().equalsIgnoreCase("realtime-list-international")||
						map.get("signatureCode").toString().equalsIgnoreCase("realtime-list-property")) {
					// Only these four realtime codes reach RealTimeListFragment; the signatureCode
					// is passed on as well.
					String apiUrl = map.get("apiURL").toString();
					fragments.add(RealTimeListFragment.newInstance(map.get("chiName").toString(), color, dividerColor, 0, mContext,apiUrl,realTime,headerName,map.get("signatureCode").toString()));
				} else if (map.get("apiURL").toString().contains("text-api-epc") && !(map.get("signatureCode").toString().equalsIgnoreCase("capitalGroup")) &&
						!(map.get("signatureCode").toString().equalsIgnoreCase("illuma"))){
					// Reached only by entries whose apiURL contains text-api-epc and whose code is
					// neither capitalGroup nor illuma. All other entries fall through to
					// WebViewFragment.
					String apiUrl = map.get("apiURL").toString();

					// development host is mapped to the emulator's host address
					if (apiUrl.contains("dev-host.example")) {
						apiUrl = apiUrl.replaceAll("dev-host\\.example", "10.0.3.2");
					}

					if (apiUrl.contains("{date}")) {
						// The list id is the last path segment. For "a/{date}/001014" it is
						// "001014", which takes ptDate. "001015" takes mtDate, and any other id
						// takes today.
						String[] apiUrlTemp = apiUrl.split("/");
						String listId = apiUrlTemp[apiUrlTemp.length - 1];
						Log.d("test","listId = " + listId);
						if (listId.equalsIgnoreCase("001014")) {
							apiUrl = apiUrl.replaceAll("\\{date\\}", ptDate);
						} else if (listId.equalsIgnoreCase("001015")) {
							apiUrl = apiUrl.replaceAll("\\{date\\}", mtDate);
						} else {
							apiUrl = apiUrl.replaceAll("\\{date\\}", today);
						}
					}
					fragments.add(HomeListFragment.newInstance(map.get("chiName").toString(), color, dividerColor, 0, mContext,apiUrl,realTime,headerName,map.get("signatureCode").toString()));

				} else {
					String apiUrl = map.get("apiURL").toString();
					fragments.add(WebViewFragment.newInstance(map.get("chiName").toString(), color, dividerColor, 0, mContext,apiUrl));
				}
			}
		}
		return fragments;
	}

	/**
	 * Each date is the "date" of the last element in the "paper", "pt" and "mt" lists. A missing
	 * key or an empty list throws, since get(size() - 1) becomes get(-1). Any exception moves to
	 * the remote copy.
	 */
	private void initDate() {
		try {

			dateMap = localFileUtil.GetMap("paper-info");
			Log.d("test","dateMap = "+dateMap);
			if (dateMap != null) {
				paperDateMap = (List) dateMap.get("paper");
				today = ((Map<String, Object>) paperDateMap.get(paperDateMap.size() - 1)).get("date").toString();

				List ptList = (List) dateMap.get("pt");
				ptDate = ((Map<String, Object>) ptList.get(ptList.size() - 1)).get("date").toString();

				List mtList = (List) dateMap.get("mt");
				mtDate = ((Map<String, Object>) mtList.get(mtList.size() - 1)).get("date").toString();
			}
		} catch (Exception e) {
			e.printStackTrace();

			try {
				dateMap = null;
				// Only JSONException is caught around this fetch. The remote map is read with the
				// same keys as the local one.
				dateMap = new ConventJson().jsonToMap("http://textapp.example/epcapp-app/text-api-epc/paper/paper-info");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			// With neither copy readable (the local one is dropped above), the dates keep their
			// earlier values.
			if (dateMap != null) {
				paperDateMap = (List) dateMap.get("paper");
				today = ((Map<String, Object>) paperDateMap.get(paperDateMap.size() - 1)).get("date").toString();

				List ptList = (List) dateMap.get("pt");
				ptDate = ((Map<String, Object>) ptList.get(ptList.size() - 1)).get("date").toString();

				List mtList = (List) dateMap.get("mt");
				mtDate = ((Map<String, Object>) mtList.get(mtList.size() - 1)).get("date").toString();
			}

		}
	}

}
