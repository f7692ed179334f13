/*
 * Lays out the home page as one list of rows: each section key in type names a list of item maps
 * in segments, and the adapter shows those sections in order, with advert rows placed at the
 * positions keyed in adListMap. The constructor runs checkTypePosition once to give each shown
 * item a row number in positionMap and to mark each section's first row in typeSet. getItemCount,
 * getItemViewType, onBindViewHolder and the holders' click handlers all read those two structures,
 * so they must agree with the row count. getItemViewType also builds or fetches the advert layout
 * for an ad row and leaves it in a field that onCreateViewHolder then wraps. Item rows open
 * ArticleActivity with a list drawn from allSegments, and the more links switch MainActivity to a
 * channel's tab.
 */
package com.dorvarix.android.text.epc.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.dorvarix.android.text.epc.EpcApp;
import com.dorvarix.android.text.epc.activity.ArticleActivity;
import com.dorvarix.android.text.epc.activity.MainActivity;
import com.dorvarix.android.text.epc.util.ADUtil;
import com.dorvarix.android.text.epc.util.ColorUtil;
import com.dorvarix.android.text.epc.util.ConnectivityUtil;
import com.dorvarix.android.text.epc.util.LocalFileUtil;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.android.text.epc.widget.RecyclerViewClickListener;
import com.dorvarix.android.text.util.StringUtils;
import com.dorvarix.ps.text.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Nothing rebuilds positionMap or typeSet after the constructor, so row numbers always describe
 * the data as it was passed in, even if the caller later changes the lists it handed over.
 */
public class HomePageRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for its Application and resources when a more link sends a tracking event; application
     * stays null when this is null.
     */
    private Activity mActivity;
    private final Context mContext;

    /**
     * Section keys in display order; each key must map to a list in segments, or checkTypePosition
     * and getItemCount fail on the null list.
     */
    private List<Object> type;

    private final LayoutInflater mLayoutInflater;

    /**
     * Section key to its list of item maps; binding reads fields such as headline, channelCode,
     * imageName and prefix from these maps.
     */
    private Map<String, Object> segments;

    /**
     * Flat list of item maps used to build the article list and start index passed to
     * ArticleActivity, and also handed to the slider and video adapters.
     */
    private List<Object> allSegments;

    private RecyclerViewClickListener itemListener;

    private List<Object> nameList;

    /**
     * Row positions of each section's first item; these rows get a FIRST_ view type and the larger
     * image size when an image is loaded.
     */
    private TreeSet typeSet = new TreeSet();
    /**
     * Row position to advert settings; a key marks a row that shows an advert instead of an item,
     * and checkTypePosition leaves such rows out of positionMap when it meets them.
     */
    private LinkedHashMap<Integer, Map<String, Object>> adListMap   = new LinkedHashMap<>();
    /**
     * Advert layouts already built, by row position, so an ad row gets back the same view instead
     * of a new ad request each time its type is asked.
     */
    private Map<Integer, RelativeLayout> adViewMap  = new HashMap<>();
    /**
     * Handoff from getItemViewType to onCreateViewHolder: the layout for the ad row whose type was
     * asked most recently.
     */
    private RelativeLayout ad_layout;
    private PublisherAdView recycleAdView;

    /**
     * Section key to the row positions of its shown items, in item order; a row's index in this
     * list, plus the highlight offset, picks the item in segments.
     */
    private Map<String, List<Integer>> positionMap = new HashMap<>();

    private int size;

    private List<Integer> igoreList;

    private PreferencesUtils preferencesUtils;

    /**
     * checkSimpleMode is read once in the constructor and gates advert setup; binding reads the
     * preference again on each call to decide whether to load images.
     */
    private Boolean checkSimpleMode, checkAdType;

    private ADUtil adUtil;

    private EpcApp application;

    /**
     * The lists are cast and stored as given, so the adapter works on the caller's own lists; ad
     * positions must be known here because the row layout is computed at the end of the
     * constructor.
     */
    public HomePageRecycleAdapter(Context context, Activity mActivity, Map<String, Object> segments, List<?> type, List<?> nameList, List<?> allSegments,  LinkedHashMap<Integer, Map<String, Object>> adListMap) {
        igoreList = new ArrayList<Integer>();
        Log.d("test", " create recycle");
        this.mContext = context;
        this.mActivity = mActivity;
        this.mLayoutInflater = LayoutInflater.from(context);
        this.segments = segments;
        this.type = (List<Object>) type;
        this.nameList = (List<Object>) nameList;
        this.allSegments = (List<Object>) allSegments;
        if(this.mActivity != null){
            application = (EpcApp) this.mActivity.getApplication();
        }
        adUtil = ADUtil.getInstance(mActivity);
        this.adListMap = adListMap;
        preferencesUtils = PreferencesUtils.getInstance(mContext);
        // Simple mode counts as on when the stored value equals this fixed literal, ignoring case.
        checkSimpleMode = preferencesUtils.getSimpleMode().equalsIgnoreCase("開啟");
        // Must run after adListMap is set, since the rows it hands out step over ad positions.
        checkTypePosition();
    }

    /**
     * Walks the sections in order with one running row counter, recording each shown item's row in
     * positionMap. For example, with highlight holding 5 items, freeZone 3 and an ad key at row 4:
     * highlight gets rows 0, 1 and 2 (items 1 and 2 take none) and 0 goes into typeSet; freeZone's
     * first item takes row 3, also put in typeSet, the counter then reaches 4, an ad key, so it
     * jumps to 5, and freeZone ends with rows 3, 5 and 6.
     */
    private void checkTypePosition() {
        int indexPosition = 0;
        for(Object o : type) {
            List<Map<String, Object>> output_check = (List) segments.get(o.toString());
            Log.i("test", "segments " + segments + " o " + o.toString());
            // Rows of the current section, in item order; stored under the section key once all
            // its items are walked.
            List<Integer> h = new ArrayList<>();
            for(int i = 0; i < output_check.size(); i++) {
                // The first video item takes a row with no header entry in typeSet and no ad
                // check. Later items of that list take no position, as getItemCount counts the
                // video list as one row.
                if(i == 0 && o.toString().equalsIgnoreCase("highlightVideoList")) {
                    h.add(indexPosition);
                    indexPosition++;
                }else if(!o.toString().equalsIgnoreCase("highlightVideoList")){
                    //init title and logo index position
                    if (i == 0) {
                        Log.d("test", "loop type = " + o.toString() + " index = " + indexPosition);
                        typeSet.add(indexPosition);
                    }
                    //pass two item in list
                    if(((i != 1) && (i != 2)) || !o.toString().equalsIgnoreCase("highlight")) {
                        h.add(indexPosition);
                        indexPosition++;
                        // The reserved row is tested only right after an item is placed, and the
                        // counter steps past it by one.
                        if(!adListMap.isEmpty()){
                            if(adListMap.containsKey(indexPosition)
                                    && !o.toString().equalsIgnoreCase("highlightVideoList")){
                                indexPosition++;
                            }
                        }

                    }
                }

            }
            // Rows come from one counter that only rises, so no row is in two sections' lists;
            // getItemViewType relies on this when it searches every key for a row.
            positionMap.put(o.toString(), h);
        }
    }

    /**
     * Picks the layout and holder from the view type that getItemViewType returned; each
     * HomePageHolder is tied to one section key and that section's list for its whole life.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        // The ad holder wraps ad_layout as left by the getItemViewType call for this row, which
        // RecyclerView makes before creating the holder; that layout is empty when the advert is
        // off, offline or failed to load.
        if(viewType == ITEM_TYPE.ITEM_TYPE_AD.ordinal()){
            return new ADHolder(ad_layout);

        }else if(viewType == ITEM_TYPE.ITEM_TYPE_FIRST_ITEM_HIGHLIGHT.ordinal())
            return new HomePageHolder(mLayoutInflater.inflate(R.layout.home_page_slide_item, parent, false), mContext, (List<Object>)segments.get("highlight"), "highlight", positionMap, allSegments);
        else if(viewType == ITEM_TYPE.ITEM_TYPE_FIRST_ITEM_FREEZONE.ordinal()){
            // Header rows of the other sections share one layout; the highlight header above uses
            // the slide layout instead, and a layout with a view pager and indicators makes the
            // holder set up a looping pager.
            return new HomePageHolder(mLayoutInflater.inflate(R.layout.home_page_other_item, parent, false), mContext, (List<Object>)segments.get("freeZone"), "freeZone", positionMap, allSegments);
        }else if(viewType == ITEM_TYPE.ITEM_TYPE_FIRST_ITEM_INVESTHIGHLIGHT.ordinal()){
            return new HomePageHolder(mLayoutInflater.inflate(R.layout.home_page_other_item, parent, false), mContext, (List<Object>)segments.get("investHighlight"), "investHighlight", positionMap, allSegments);
        }else if(viewType == ITEM_TYPE.ITEM_TYPE_FIRST_ITEM_EPC.ordinal()){
            return new HomePageHolder(mLayoutInflater.inflate(R.layout.home_page_other_item, parent, false), mContext, (List<Object>)segments.get("epcHomeHighlight"), "epcHomeHighlight", positionMap, allSegments);
        }else if(viewType == ITEM_TYPE.ITEM_TYPE_FIRST_ITEM_CHINAHIGHLIGHT.ordinal()){
            return new HomePageHolder(mLayoutInflater.inflate(R.layout.home_page_other_item, parent, false), mContext, (List<Object>)segments.get("chinaHighlight"), "chinaHighlight", positionMap, allSegments);
        }else if(viewType == ITEM_TYPE.ITEM_TYPE_FIRST_ITEM_TOPICKTOPSLIDER.ordinal()){
            return new HomePageHolder(mLayoutInflater.inflate(R.layout.home_page_other_item, parent, false), mContext, (List<Object>)segments.get("topickTopSlider"), "topickTopSlider", positionMap, allSegments);
        }

        else if(viewType == ITEM_TYPE.ITEM_TYPE_ITEM_HIGHLIGHT.ordinal())
            return new HomePageHolder(mLayoutInflater.inflate(R.layout.home_list_item, parent, false), mContext, (List<Object>)segments.get("highlight"), "highlight", positionMap, allSegments);
        else if(viewType == ITEM_TYPE.ITEM_TYPE_ITEM_FREEZONE.ordinal()){
            // Plain item rows of all sections share the list item layout and differ only in the
            // section key and list they carry.
            return new HomePageHolder(mLayoutInflater.inflate(R.layout.home_list_item, parent, false), mContext, (List<Object>)segments.get("freeZone"), "freeZone", positionMap, allSegments);
        }else if(viewType == ITEM_TYPE.ITEM_TYPE_ITEM_INVESTHIGHLIGHT.ordinal()){
            return new HomePageHolder(mLayoutInflater.inflate(R.layout.home_list_item, parent, false), mContext, (List<Object>)segments.get("investHighlight"), "investHighlight", positionMap, allSegments);
        }else if(viewType == ITEM_TYPE.ITEM_TYPE_ITEM_EPC.ordinal()){
            return new HomePageHolder(mLayoutInflater.inflate(R.layout.home_list_item, parent, false), mContext, (List<Object>)segments.get("epcHomeHighlight"), "epcHomeHighlight", positionMap, allSegments);
        }else if(viewType == ITEM_TYPE.ITEM_TYPE_ITEM_CHINAHIGHLIGHT.ordinal()){
            return new HomePageHolder(mLayoutInflater.inflate(R.layout.home_list_item, parent, false), mContext, (List<Object>)segments.get("chinaHighlight"), "chinaHighlight", positionMap, allSegments);
        }else if(viewType == ITEM_TYPE.ITEM_TYPE_ITEM_TOPICKTOPSLIDER.ordinal()){
            return new HomePageHolder(mLayoutInflater.inflate(R.layout.home_list_item, parent, false), mContext, (List<Object>)segments.get("topickTopSlider"), "topickTopSlider", positionMap, allSegments);
        }else if(viewType == ITEM_TYPE.ITEM_TYPE_ITEM_VIDEO.ordinal()){
            // The video row gets the whole segments map rather than one list, and its inner
            // horizontal list shows the videos.
            return new VideoHolder(mLayoutInflater.inflate(R.layout.homepage_video_item, parent, false), mContext, segments, "highlightVideoList", positionMap, allSegments);
        }

        // Reached for view type -1, which getItemViewType returns for a row no section owns.
        return null;

    }

    /**
     * View types are these ordinals: a FIRST_ type for each section's header row, a plain type for
     * its other rows, one type for the video row and one for advert rows. Both sides compare only
     * ordinal(), so reordering the constants changes the numbers but not the mapping.
     */
    public enum ITEM_TYPE{
        ITEM_TYPE_FIRST_ITEM_HIGHLIGHT,
        ITEM_TYPE_FIRST_ITEM_FREEZONE,
        ITEM_TYPE_FIRST_ITEM_INVESTHIGHLIGHT,
        ITEM_TYPE_FIRST_ITEM_EPC,
        ITEM_TYPE_FIRST_ITEM_CHINAHIGHLIGHT,
        ITEM_TYPE_FIRST_ITEM_TOPICKTOPSLIDER,

        ITEM_TYPE_ITEM_HIGHLIGHT,
        ITEM_TYPE_ITEM_FREEZONE,
        ITEM_TYPE_ITEM_INVESTHIGHLIGHT,
        ITEM_TYPE_ITEM_EPC,
        ITEM_TYPE_ITEM_CHINAHIGHLIGHT,
        ITEM_TYPE_ITEM_TOPICKTOPSLIDER,
        ITEM_TYPE_ITEM_VIDEO,

        ITEM_TYPE_AD
    }


    /**
     * Fills a row from the item map its row position selects; views absent from the holder's
     * layout are null and each is skipped.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if(holder instanceof ADHolder){
            // Keeps the ad holder out of the reuse pool, so its layout, which adViewMap also holds
            // for this row, is not rebound to another position.
            holder.setIsRecyclable(false);
        }

        if (holder instanceof HomePageHolder) {
            // The row's index in its section's positionMap list gives the item index; in the
            // example under checkTypePosition, freeZone's row 6 is index 2, its third item.
            int type_position;
            //inner list position
            type_position = positionMap.get(((HomePageHolder) holder).checkType).indexOf(position);
            //highlight skips its first two items
            if (((HomePageHolder) holder).checkType.equalsIgnoreCase("highlight")) {
                // Highlight rows map to items from 2 on: its first row, index 0, shows item 2 and
                // the next rows items 3, 4 and so on, so items 0 and 1 are not bound to any row
                // here.
                type_position = positionMap.get(((HomePageHolder) holder).checkType).indexOf(position) + 2;
            }
            // Cast without checks: the section value must be a list of maps and the computed index
            // must fall within it.
            final Map<String, Object> output = ((List<Map<String, Object>>) segments.get(((HomePageHolder) holder).checkType)).get(type_position);

            if (((HomePageHolder) holder).title != null)
                ((HomePageHolder) holder).title.setText(output.get("headline").toString());
            if (((HomePageHolder) holder).typeIcon != null) {
                ((HomePageHolder) holder).typeIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "hket-icon.ttf"));
                ((HomePageHolder) holder).typeIcon.setText(String.valueOf('\ue90a'));
                ((HomePageHolder) holder).typeIcon.setTextColor(ContextCompat.getColor(mContext, ColorUtil.getChannelColorCode(output.get("channelCode").toString())));
            }

            if (((HomePageHolder) holder).typename != null) {
                // An empty section name from getHomeListName hides the more bar for this holder.
                if(StringUtils.getHomeListName(((HomePageHolder) holder).checkType).equalsIgnoreCase(""))
                    ((HomePageHolder) holder).homePageMoreLayout.setVisibility(View.GONE);
                ((HomePageHolder) holder).typename.setText(StringUtils.getHomeListName(((HomePageHolder) holder).checkType));
                ((HomePageHolder) holder).typename.setTextColor(ContextCompat.getColor(mContext, ColorUtil.getChannelColorCode(output.get("channelCode").toString())));
            }
            String content = "";
            if (output.get("contentimport") != null) {
                content = output.get("contentimport").toString();
            }

            if (output.get("label") != null && !"null".equals(output.get("label").toString())){
                content = content + " | " + output.get("label").toString();
            }
            if (output.get("articleAuthors") != null && !"null".equals(output.get("articleAuthors").toString()))
                content = content + " | " + ((Map) ((List) output.get("articleAuthors")).get(0)).get("authorName").toString();


            // Time is shown only when both the time and date strings exist;
            // StringUtils.getDisplayDate combines them into one text.
            if ((output.get("publishTimeStr") != null && output.get("publishDateStr") != null) && ((HomePageHolder) holder).displayTime != null)
                ((HomePageHolder) holder).displayTime.setText(StringUtils.getDisplayDate(output.get("publishTimeStr").toString(),
                        output.get("publishDateStr").toString()));
            else {
                // Cleared otherwise, since a reused holder would still show the time of the row it
                // showed before.
                if (((HomePageHolder) holder).displayTime != null)
                    ((HomePageHolder) holder).displayTime.setText("");
            }
            // imageName must be present, as toString is called on it; the text "null" is treated
            // as no image.
            String imgName = output.get("imageName").toString();
            preferencesUtils = PreferencesUtils.getInstance(mContext);
            // The simple mode preference is fetched again on each bind, so a change takes effect
            // on the next bind without a new adapter.
            String check = preferencesUtils.getSimpleMode();

            // An image loads only when the name is neither "null" nor empty and the simple mode
            // setting differs from the app's enable string; otherwise the image area is hidden and
            // the pager height shrinks.
            if (!"null".equals(imgName) && !(imgName.equalsIgnoreCase("")) && !(check.equalsIgnoreCase(mContext.getResources().getString(R.string.enable)))) {

                // The name is split on dots and only the first two parts are used: "abc.jpg"
                // becomes "abc_600.jpg" on a header row and "abc_135.jpg" on other rows, and
                // "a.b.jpg" becomes "a_135.b".
                String[] parts = imgName.split("\\.");
                try {
                    if (typeSet.contains(position)) {
                        imgName = parts[0] + "_600." + parts[1];
                    } else {
                        imgName = parts[0] + "_135." + parts[1];
                    }
                    String prefix = output.get("prefix").toString();
                    if (((HomePageHolder) holder).imglogo != null)
                        Picasso.with(mContext).load(Uri.parse(prefix + imgName)).into(((HomePageHolder) holder).imglogo);
                } catch (Exception e) {
                    // A name without a dot makes parts[1] out of range and a missing prefix throws
                    // on toString; both land here and leave the image view as it was.
                    e.printStackTrace();
                }
            } else {
                if (((HomePageHolder) holder).imgLayout != null)
                    ((HomePageHolder) holder).imgLayout.setVisibility(View.GONE);
                // 78 dp converted to pixels and rounded: at density 2.0 this is (int)(156 + 0.5) =
                // 156, and at 1.5 it is (int)(117 + 0.5) = 117.
                int px = (int) (78 * mContext.getResources().getDisplayMetrics().density + 0.5f);
                if (((HomePageHolder) holder).viewPager != null)
                    ((HomePageHolder) holder).viewPager.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px));
            }

            TextView tv = ((HomePageHolder) holder).bookmarks;
            // Channel name and icon are set only when both views and a channelCode exist, with
            // their colours taken from the channel's colour code.
            if (((HomePageHolder) holder).channelIcon != null && output.get("channelCode") != null && ((HomePageHolder) holder).channel != null) {
                ((HomePageHolder) holder).channel.setText(StringUtils.getChannelName(output.get("channelCode").toString()));
                ((HomePageHolder) holder).channelIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "hket-icon.ttf"));
                ((HomePageHolder) holder).channelIcon.setText(String.valueOf('\ue90a'));
                ((HomePageHolder) holder).channel.setTextColor(ContextCompat.getColor(mContext, ColorUtil.getChannelColorCode(output.get("channelCode").toString())));
                ((HomePageHolder) holder).channelIcon.setTextColor(ContextCompat.getColor(mContext, ColorUtil.getChannelColorCode(output.get("channelCode").toString())));
            }

            // Icon glyphs come from the icon font asset; a new Typeface is created from that asset
            // each time a row is bound.
            if (((HomePageHolder) holder).clockIcon != null) {
                ((HomePageHolder) holder).clockIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "hket-icon.ttf"));
                ((HomePageHolder) holder).clockIcon.setText(String.valueOf('\ue912'));
            }
            if (((HomePageHolder) holder).moreIcon != null) {
                ((HomePageHolder) holder).moreIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "hket-icon.ttf"));
                ((HomePageHolder) holder).moreIcon.setText(String.valueOf('\ue910'));
            }
            if (((HomePageHolder) holder).more != null) {
                // freeZone hides its more link and gets a listener that does nothing, replacing
                // any earlier one; all other sections open their channel's tab.
                if (!((HomePageHolder) holder).checkType.equalsIgnoreCase("freeZone")) {
                    ((HomePageHolder) holder).more.setVisibility(View.VISIBLE);
                    ((HomePageHolder) holder).homePageMoreLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Sends a tracking event first; application was taken from mActivity
                            // in the constructor.
                            application.trackEvent(mActivity, mActivity.getResources().getString(R.string.ga_category_common),
                                    mActivity.getResources().getString(R.string.ga_action_more),
                                    mActivity.getResources().getString(R.string.ga_label_main_page_menu_bar));
                            LocalFileUtil localFileUtil = new LocalFileUtil(mContext);
                            ArrayList<Map<String, Object>> allTabSubMenuList;
                            allTabSubMenuList = localFileUtil.getMenuList();
                            String title = StringUtils.getChannelName(output.get("channelCode").toString());
                            Log.d("test", "channelName = " + title);
                            ArrayList<Map<String, Object>> menuList = new ArrayList<>();
                            int tabBarPosition = 0;
                            // Finds menu entries for the item's channel by chiName, or, for one
                            // fixed channel name, also by a fixed signatureCode. Each match adds
                            // all its subMenu entries to menuList, and the last match sets the
                            // tab.
                            for (Map mapList : allTabSubMenuList) {
                                if (title.equalsIgnoreCase(mapList.get("chiName").toString()) || (title.equalsIgnoreCase("報章") && mapList.get("signatureCode").toString().equalsIgnoreCase("paper-list-overview"))) {
                                    if (!mapList.get("subMenu").toString().equalsIgnoreCase("null")) {
                                        for (Map map : (List<Map>) mapList.get("subMenu")) {
                                            menuList.add(map);
                                        }
                                        // The tab index is the menu id less one, so an entry with
                                        // id 4 gives tab 3.
                                        tabBarPosition = (int) mapList.get("id") - 1;
                                    } else {
                                        tabBarPosition = (int) mapList.get("id") - 1;
                                    }
                                }
                            }

                            // With sub menus, MainActivity rebuilds its header and shows them from
                            // tab 0; mContext must be a MainActivity or these casts throw.
                            if (!menuList.isEmpty()) {
                                ((MainActivity) mContext).menuHeader = false;
                                ((MainActivity) mContext).initMenuHeader();
                                ((MainActivity) mContext).menuList = menuList;
                                ((MainActivity) mContext).tabsPosition = 0;
                                // For this fixed channel name MainActivity's video flag is set
                                // before the tab fragment is built.
                                if (title.equalsIgnoreCase("短片區")) {
                                    Log.d("test", "title equal Video");
                                    ((MainActivity) mContext).video = true;
                                }
                                ((MainActivity) mContext).initTabFragment(null, 0, true);
                            } else {
                                // Without sub menus it switches to the matched tab, but a tab of
                                // 0, from menu id 1 or from no match at all, leaves the screen as
                                // it is.
                                if (tabBarPosition != 0) {
                                    ((MainActivity) mContext).menuHeader = false;
                                    ((MainActivity) mContext).initMenuHeader();
                                    ((MainActivity) mContext).tabsPosition = tabBarPosition;
                                    ((MainActivity) mContext).initTabFragment(null, tabBarPosition, true);
                                }

                            }
                        }
                    });
                } else {
                    ((HomePageHolder) holder).more.setVisibility(View.GONE);
                    ((HomePageHolder) holder).homePageMoreLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                }

            }
        }else if (holder instanceof VideoHolder) {
            // The video section has a single row, index 0, so its first item supplies the
            // channelCode for the colours; the videos themselves come from the adapter set up in
            // VideoHolder.
            int type_position = positionMap.get(((VideoHolder) holder).checkType).indexOf(position);
            final Map<String, Object> output = ((List<Map<String, Object>>) segments.get(((VideoHolder) holder).checkType)).get(type_position);
            if(((VideoHolder) holder).typeIcon != null){
                ((VideoHolder) holder).typeIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "hket-icon.ttf"));
                ((VideoHolder) holder).typeIcon.setText(String.valueOf('\ue90a'));
                ((VideoHolder) holder).typeIcon.setTextColor(ContextCompat.getColor(mContext, ColorUtil.getChannelColorCode(output.get("channelCode").toString())));
            }
            if(((VideoHolder) holder).moreIcon != null){
                ((VideoHolder) holder).moreIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "hket-icon.ttf"));
                ((VideoHolder) holder).moreIcon.setText(String.valueOf('\ue910'));
            }

            if(((VideoHolder) holder).typename != null){
                ((VideoHolder) holder).typename.setText(StringUtils.getHomeListName(((VideoHolder) holder).checkType));
                ((VideoHolder) holder).typename.setTextColor(ContextCompat.getColor(mContext, ColorUtil.getChannelColorCode(output.get("channelCode").toString())));
            }

            // Like the item more link, but it matches only on chiName, sends no tracking event and
            // acts only when the matched entries have sub menus.
            if(((VideoHolder) holder).more != null){
                ((VideoHolder) holder).homePageMoreLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LocalFileUtil localFileUtil = new LocalFileUtil(mContext);
                        ArrayList<Map<String, Object>> allTabSubMenuList;
                        allTabSubMenuList = localFileUtil.getMenuList();

                        String title = StringUtils.getChannelName(output.get("channelCode").toString());

                        ArrayList<Map<String, Object>> menuList = new ArrayList<>();
                        int tabBarPosition = 0;
                        for (Map mapList : allTabSubMenuList) {
                            if (title.equalsIgnoreCase(mapList.get("chiName").toString())) {
                                if (!mapList.get("subMenu").toString().equalsIgnoreCase("null")) {
                                    for (Map map : (List<Map>) mapList.get("subMenu")) {
                                        menuList.add(map);
                                    }
                                    // Here the tab value is the id itself, not the id less one.
                                    tabBarPosition = (int) mapList.get("id");
                                } else {
                                    tabBarPosition = (int) mapList.get("id");
                                }
                            }
                        }
                        if (!menuList.isEmpty()) {
                            ((MainActivity) mContext).menuHeader = false;
                            ((MainActivity) mContext).initMenuHeader();
                            ((MainActivity) mContext).menuList = menuList;
                            ((MainActivity) mContext).tabsPosition = 0;
                            if(title.equalsIgnoreCase("短片區")){
                                Log.d("test", "title equal Video");
                                ((MainActivity) mContext).video = true;
                            }
                            ((MainActivity) mContext).initTabFragment(null, 0, true);
                        }
                    }
                });
            }
        }
    }

    /**
     * Ad rows are checked first; any other row gets the view type of the section that owns it, as
     * a FIRST_ type when typeSet marks it.
     */
    @Override
    public int getItemViewType(int position) {
        if(!adListMap.isEmpty() && adListMap.containsKey(position)) {
            // A fresh layout and ad view are made on each call for an ad row; when no advert
            // applies, this fresh empty layout is what onCreateViewHolder wraps.
            ad_layout = new RelativeLayout(mContext);
            recycleAdView = new PublisherAdView(mContext);
            if (ConnectivityUtil.isConnected(mContext)) {
                final Map<String, Object> adMap = adListMap.get(position);
                // An advert is set up only when online, the row has settings and simple mode is
                // off; enable must hold a boolean or the cast throws.
                if (adMap != null && !checkSimpleMode) {
                    String adUnitPath = adMap.get("adUnitPath").toString();
                    final boolean settingEnable = (boolean) adMap.get("enable");

                    ArrayList<AdSize> arraylist = new ArrayList<>();
                    arraylist.addAll(adUtil.getAdSize(adMap));

                    if (settingEnable) {
                        // The first request for a row builds the ad view from its unit path and
                        // sizes, adds it full width and right aligned to the padded layout, and
                        // caches the layout under the row.
                        if (!adViewMap.containsKey(position)) {
                            recycleAdView = adUtil.initPublisherAdView(adUnitPath, arraylist, new HashMap<String, String>());

                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            ad_layout.setPadding(0, 15, 0, 15);
                            ad_layout.addView(recycleAdView, lp);
                            adViewMap.put(position, ad_layout);

                            recycleAdView.setAdListener(new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                    super.onAdLoaded();

                                }

                                @Override
                                public void onAdClosed() {
                                    super.onAdClosed();
                                }

                                // A failed load empties this position's layout and drops its
                                // padding, so that layout takes no height.
                                @Override
                                public void onAdFailedToLoad(int i) {
                                    super.onAdFailedToLoad(i);
                                    adViewMap.get(position).removeAllViews();
                                    adViewMap.get(position).setPadding(0, 0, 0, 0);
                                }
                            });
                        }else {
                            // Later requests for the same row hand back the cached layout, so no
                            // new ad request is made for it.
                            ad_layout = adViewMap.get(position);
                        }
                    }
                }
            }

            // Returned whenever the row is an ad key, whether or not an advert was set up or has
            // loaded.
            return ITEM_TYPE.ITEM_TYPE_AD.ordinal();
        }

        // positionMap is a HashMap with no fixed key order, but each row belongs to at most one
        // key, so the result does not depend on that order.
        if(typeSet.contains(position)){
            for(String s : positionMap.keySet()){
                if(positionMap.get(s).contains(position)){
                    switch(s){
                        case "freeZone":
                            return ITEM_TYPE.ITEM_TYPE_FIRST_ITEM_FREEZONE.ordinal();
                        case "investHighlight":
                            return ITEM_TYPE.ITEM_TYPE_FIRST_ITEM_INVESTHIGHLIGHT.ordinal();
                        case "highlight":
                            return ITEM_TYPE.ITEM_TYPE_FIRST_ITEM_HIGHLIGHT.ordinal();
                        case "epcHomeHighlight":
                            return ITEM_TYPE.ITEM_TYPE_FIRST_ITEM_EPC.ordinal();
                        case "chinaHighlight":
                            return ITEM_TYPE.ITEM_TYPE_FIRST_ITEM_CHINAHIGHLIGHT.ordinal();
                        case "topickTopSlider":
                            return ITEM_TYPE.ITEM_TYPE_FIRST_ITEM_TOPICKTOPSLIDER.ordinal();
                        default:
                            // Any other section key on a header row gets the freeZone header type.
                            return ITEM_TYPE.ITEM_TYPE_FIRST_ITEM_FREEZONE.ordinal();
                    }
                }
            }
        }else{
            for(String s : positionMap.keySet()){
                if(positionMap.get(s).contains(position)){
                    switch(s){
                        case "freeZone":
                            return ITEM_TYPE.ITEM_TYPE_ITEM_FREEZONE.ordinal();
                        case "investHighlight":
                            return ITEM_TYPE.ITEM_TYPE_ITEM_INVESTHIGHLIGHT.ordinal();
                        case "highlight":
                            return ITEM_TYPE.ITEM_TYPE_ITEM_HIGHLIGHT.ordinal();
                        case "epcHomeHighlight":
                            return ITEM_TYPE.ITEM_TYPE_ITEM_EPC.ordinal();
                        case "chinaHighlight":
                            return ITEM_TYPE.ITEM_TYPE_ITEM_CHINAHIGHLIGHT.ordinal();
                        case "topickTopSlider":
                            return ITEM_TYPE.ITEM_TYPE_ITEM_TOPICKTOPSLIDER.ordinal();
                        case "highlightVideoList":
                            return ITEM_TYPE.ITEM_TYPE_ITEM_VIDEO.ordinal();
                        default:
                            // Any other section key gets the epcHomeHighlight row type.
                            return ITEM_TYPE.ITEM_TYPE_ITEM_EPC.ordinal();

                    }
                }
            }
        }
        // No section owns this row; onCreateViewHolder returns null for this type.
        return -1;
    }

    /**
     * Counts one row per item, one row for the video section, and one ad row for each of the first
     * adListMap.size() sections that is not the video section. For highlight 5, freeZone 3 and one
     * ad key: 5 + 1 + 3 = 9, less 2 gives 7, matching rows 0 to 6 in the example under
     * checkTypePosition.
     */
    @Override
    public int getItemCount() {
        int item_count = 0;
        for(int i = 0; i < type.size(); i++){
            List<Map<String, Object>> output_check = (List) segments.get(type.get(i).toString());

            if(adListMap.isEmpty()){
                //the video list takes one row, other lists one row per item
                if(!type.get(i).toString().equalsIgnoreCase("highlightVideoList")) {
                    item_count += output_check.size();
                }else{
                    item_count++;
                }

            }else{
                //the first sections each get one extra row for an advert
                if(i < adListMap.size()){
                    if(!type.get(i).toString().equalsIgnoreCase("highlightVideoList")) {
                        item_count += output_check.size() + 1;
                    }else{
                        item_count++;
                    }
                }else{
                    if(!type.get(i).toString().equalsIgnoreCase("highlightVideoList")) {
                        item_count += output_check.size();
                    }else{
                        item_count++;
                    }
                }


            }
        }

        // The 2 taken off are the two highlight items that checkTypePosition gives no row; they
        // are taken off whether or not highlight is among the sections.
        return item_count - 2;
    }

    /**
     * Plain holder for an ad row; its view is the layout handed over through ad_layout.
     */
    public class ADHolder extends RecyclerView.ViewHolder{

        public ADHolder(View view){
            super(view);
        }
    }

    /**
     * Holds one row's views, its section key and its section list; one holder type serves header
     * and item layouts, so any view not in the inflated layout is null.
     */
    public static class HomePageHolder extends RecyclerView.ViewHolder {
        ViewPager viewPager;
        ViewGroup indicators;
        TextView title, displayTime, channel, typename, bookmarks, channelIcon, clockIcon, moreIcon, typeIcon;
        ImageView imglogo;
        LinearLayout more, imgLayout;
        LoopViewPagerAdapter mPagerAdapter;
        String checkType;
        private List<Object> output;
        private List<Object> allSegments;
        private Context context;
        RelativeLayout homePageMoreLayout;

        HomePageHolder(View itemView, final Context context, final List<Object> output, final String checkType, final Map<String, List<Integer>> positionMap, final List<Object> allSegments) {
            super(itemView);
            viewPager = (ViewPager) itemView.findViewById(R.id.viewPager);
            indicators = (ViewGroup) itemView.findViewById(R.id.indicators);
            title = (TextView) itemView.findViewById(R.id.name);
            displayTime = (TextView) itemView.findViewById(R.id.displayTime);
            channel = (TextView) itemView.findViewById(R.id.channel);
            imgLayout = (LinearLayout) itemView.findViewById(R.id.imgLayout);
            typename = (TextView) itemView.findViewById(R.id.typeName);
            bookmarks = (TextView) itemView.findViewById(R.id.bookmarks);
            channelIcon = (TextView) itemView.findViewById(R.id.channelIcon);
            clockIcon = (TextView) itemView.findViewById(R.id.clockIcon);
            more = (LinearLayout) itemView.findViewById(R.id.more);
            moreIcon = (TextView) itemView.findViewById(R.id.moreIcon);
            imglogo = (ImageView) itemView.findViewById(R.id.imglogo);
            homePageMoreLayout = (RelativeLayout) itemView.findViewById(R.id.homepageMoreLayout);
            typeIcon = (TextView) itemView.findViewById(R.id.typeIcon) ;
            this.output = output;
            this.context = context;
            this.checkType = checkType;
            this.allSegments = allSegments;

            // When the layout has both a view pager and indicators, the pager gets a looping
            // adapter over the section list that also acts as its page change listener, with up to
            // 3 pages kept off screen.
            if (viewPager != null) {
                if (indicators != null) {

                    viewPager.setOffscreenPageLimit(3);
                    mPagerAdapter = new LoopViewPagerAdapter(viewPager, indicators, context, output,  itemView, allSegments, true);
                    viewPager.setAdapter(mPagerAdapter);
                    viewPager.addOnPageChangeListener(mPagerAdapter);
                    // The pager adapter is given allSegments as well as the section list passed to
                    // its constructor.
                    mPagerAdapter.setList(allSegments);
                }

            }

            // Opens ArticleActivity with a list built from allSegments and a start index pointing
            // at the clicked item.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("HomeListHolder", "onClick--> position = " + getPosition());
                    ArrayList articleList = new ArrayList();
                    // Same row to item rule as in onBindViewHolder, including the 2 added for
                    // highlight, so the click resolves to the item the row shows.
                    int exactPosition = positionMap.get(checkType).indexOf(getPosition());
                    if(checkType.equalsIgnoreCase("highlight")){
                        exactPosition = positionMap.get(checkType).indexOf(getPosition()) + 2;
                    }
                    int position = 0;
                    Log.d("HomeListHolder", "exactPosition = " + exactPosition);
                    // Entries with an id and a videoId other than "null" go in as id and videoId;
                    // otherwise entries with an id and an articleId other than "null" go in as id
                    // and articleId; others are left out.
                    for (int i = 0; i < allSegments.size(); i++) {
                        Map<String, Object> segment = (Map) allSegments.get(i);
                        Map<String, Object> map = new HashMap<>();
                        if (segment.get("id") != null && segment.get("videoId") != null && !(segment.get("videoId").toString().equalsIgnoreCase("null"))) {
                            map.put("id", segment.get("id"));
                            map.put("videoId", segment.get("videoId"));
                            articleList.add(map);
                        } else {
                            if (segment.get("id") != null && segment.get("articleId") != null && !(segment.get("articleId").toString().equalsIgnoreCase("null"))) {
                                map.put("id", segment.get("id"));
                                map.put("articleId", segment.get("articleId"));
                                // The start index is the index in allSegments of the last entry
                                // whose articleId equals the clicked item's; it stays 0 when none
                                // matches.
                                if (segment.get("articleId").toString().equalsIgnoreCase(((Map<String, Object>) output.get(exactPosition)).get("articleId").toString())) {
                                    Log.d("HomeListHolder", "position = " + i);
                                    position = i;
                                }
                                articleList.add(map);
                            }
                        }
                    }

                    Intent intent;
                    intent = new Intent(HomePageHolder.this.context, ArticleActivity.class);
                    // The new task flag lets startActivity work when the context passed in is not
                    // an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Detail adverts count as on only when online and the ad settings hold the
                    // fixed detail page key with enable set to true; a missing enable value throws
                    // on the cast.
                    if (ConnectivityUtil.isConnected(context)) {
                        //Ad setting
                        Map<String, Map<String, Object>> adSetting = ADUtil.getInstance(context).getAdsMap();
                        boolean detailAD = false;
                        if (!adSetting.isEmpty() && adSetting.containsKey("PS2_AppTx_Detail_Page")) {
                            Map detailADSetting = adSetting.get("PS2_AppTx_Detail_Page");
                            detailAD = (boolean) detailADSetting.get("enable");
                        }

                        // With detail adverts on, the index grows by itself divided by 7 in
                        // integer division: 15 becomes 15 + 2 = 17, while 6 stays 6.
                        if (detailAD) {
                            int ad_position = position / 7;
                            position += ad_position;
                        }
                    }

                    // Extras passed to ArticleActivity: the start index, the entry list, a fixed
                    // title, a type and the menuHeader flag set to false.
                    intent.putExtra("position", position);

                    intent.putExtra("arraylist", articleList);
                    intent.putExtra("title", "首頁");
                    intent.putExtra("type", "hket");
                    intent.putExtra("menuHeader", false);

                    HomePageHolder.this.context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Holder for the single video row; its inner list is set up once here from the whole segments
     * map and is not touched again in onBindViewHolder.
     */
    public static class VideoHolder extends RecyclerView.ViewHolder {
        RecyclerView video;
        TextView typename, moreIcon, typeIcon;
        LinearLayout more, videoLayout;
        String checkType;
        private Map<String, Object> output;
        private List<Object> allSegments;
        private Context context;
        RelativeLayout homePageMoreLayout;

        VideoHolder(View itemView, final Context context, final Map<String, Object> output, final String checkType, final Map<String, List<Integer>> positionMap, List<Object> allSegments) {
            super(itemView);
            video = (RecyclerView) itemView.findViewById(R.id.video_recycle_view);
            homePageMoreLayout = (RelativeLayout) itemView.findViewById(R.id.homepageMoreLayout);
            typeIcon = (TextView) itemView.findViewById(R.id.typeIcon);
            more = (LinearLayout) itemView.findViewById(R.id.more);
            typename = (TextView) itemView.findViewById(R.id.typeName);
            moreIcon = (TextView) itemView.findViewById(R.id.moreIcon);
            this.output = output;
            this.context = context;
            this.checkType = checkType;
            this.allSegments = allSegments;

            // The inner list scrolls horizontally, so the video row shows its items side by side
            // within one row of the outer list.
            LinearLayoutManager linearLayoutHorizontal = new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false);
            video.setLayoutManager(linearLayoutHorizontal);
            video.setAdapter(new VideoRecycleAdapter(context, output, checkType, allSegments, true));
        }
    }
}
