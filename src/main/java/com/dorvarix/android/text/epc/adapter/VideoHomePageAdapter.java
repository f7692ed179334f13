/*
 * Lists the video home page as RecyclerView rows. Row 0 is a slide pager built from allSegments
 * through LoopViewPagerAdapter. Each later row is a section whose key is type.get(position) and
 * whose title is nameList.get(position). A section row shows a header coloured by the channel of
 * its first item, a horizontal VideoRecycleAdapter list, and a more link that rebuilds
 * MainActivity's tabs. The hotChart section also gets an ad. The row count is the size of
 * segments, and the simple-mode preference shrinks row heights at bind time.
 */
package com.dorvarix.android.text.epc.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.dorvarix.android.text.epc.EpcApp;
import com.dorvarix.android.text.epc.activity.MainActivity;
import com.dorvarix.android.text.epc.util.ADUtil;
import com.dorvarix.android.text.epc.util.ColorUtil;
import com.dorvarix.android.text.epc.util.LocalFileUtil;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.ps.text.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoHomePageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Replaced on each hotChart bind, so it holds the most recent ad view.
     */
    private PublisherAdView adView;

    private final Context mContext;
    /**
     * Static, so each new adapter overwrites it for all instances.
     */
    private static Activity mActivity;

    private final LayoutInflater mLayoutInflater;

    private List<Object> videoList;

    private PreferencesUtils preferencesUtils;

    /**
     * Maps each section key to its list of item maps.
     */
    private Map<String, Object> segments;

    /**
     * Section titles, indexed by adapter position like type.
     */
    private List<Object> nameList;

    /**
     * Section keys, indexed by adapter position.
     */
    private List<Object> type;

    /**
     * Stays null when the activity has no application object. The more click uses it.
     */
    private EpcApp application;

    /**
     * Set once by comparing the preference with a fixed literal, and gates only the ad block. The
     * bind code uses a local of the same name that compares with R.string.enable instead.
     */
    private Boolean checkSimpleMode;


    private List<Object> allSegments;

    private ADUtil adUtil;

    public VideoHomePageAdapter(Context context, Activity activity, Map<String, ?> segments, List<Object> type, List<?> name, List<?> allSegments) {
        Log.d("test", " create recycle");

        mContext = context;
        mActivity = activity;
        mLayoutInflater = LayoutInflater.from(context);
        preferencesUtils = PreferencesUtils.getInstance(mContext);

        String txtSimple = preferencesUtils.getSimpleMode();

        checkSimpleMode = (txtSimple.equalsIgnoreCase("\u958b\u555f"));

        this.segments = (Map<String, Object>) segments;

        this.type = type;

        this.nameList = (List<Object>) name;

        this.allSegments = (List<Object>) allSegments;

        adUtil = ADUtil.getInstance(mContext);

        if (mActivity.getApplication() != null) {
            application = (EpcApp) mActivity.getApplication();
        }
    }


    /**
     * getItemViewType returns the position itself for rows after 0. Each row therefore has its own
     * view type, so a holder is only reused at its own position and the checkType fixed here stays
     * correct.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh;

        // Only position 0 has this view type, so every such holder, recreated ones included,
        // takes the first row's type.
        if (viewType == ITEM_TYPE.ITEM_TYPE_VIDEO_FIRST_ITEM.ordinal()) {

            String checkType = type.get(0).toString();
            // The row-0 holder builds and fills its pager in its constructor.
            vh = new VideoFirstHolder(mLayoutInflater.inflate(R.layout.home_page_slide_item, parent, false), mContext, this.segments, checkType, allSegments);
        } else {

            String checkType = type.get(viewType).toString();

            vh = new VideoHolder(mLayoutInflater.inflate(R.layout.homepage_video_item, parent, false), mContext, this.segments, checkType, allSegments);


        }

        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {


        if (holder instanceof VideoHolder) {
            final List<Map<String, Object>> temp;

            // The section list for this holder's key must exist and be non-empty, because its
            // first item supplies channelCode below.
            temp = (List<Map<String, Object>>) this.segments.get(((VideoHolder) holder).checkType);

            Map<String, Object> output = temp.get(0);


            if (((VideoHolder) holder).typeIcon != null) {
                ((VideoHolder) holder).typeIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "hket-icon.ttf"));
                ((VideoHolder) holder).typeIcon.setText(String.valueOf('\ue90a'));
                ((VideoHolder) holder).typeIcon.setTextColor(ContextCompat.getColor(mContext, ColorUtil.getChannelColorCode(output.get("channelCode").toString())));
            }

            if (((VideoHolder) holder).moreIcon != null) {
                ((VideoHolder) holder).moreIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "hket-icon.ttf"));
                ((VideoHolder) holder).moreIcon.setText(String.valueOf('\ue910'));
            }

            if (((VideoHolder) holder).typename != null) {
                ((VideoHolder) holder).typename.setText(nameList.get(position).toString());
                ((VideoHolder) holder).typename.setTextColor(ContextCompat.getColor(mContext, ColorUtil.getChannelColorCode(output.get("channelCode").toString())));
            }


            if (((VideoHolder) holder).more != null) {

                // needMore is decided when the holder is built, from the first item's videoId.
                if (((VideoHolder) holder).needMore) {

                    ((VideoHolder) holder).homePageMoreLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            application.trackEvent(mActivity, mActivity.getResources().getString(R.string.ga_category_common),
                                    mActivity.getResources().getString(R.string.ga_action_more),
                                    mActivity.getResources().getString(R.string.ga_label_channel_front));

                            // If no menu has the signature code, parentMenu stays the first entry,
                            // and an empty menu list makes get(0) throw.
                            ArrayList<Map<String, Object>> menuList = new LocalFileUtil(mContext).getMenuList();

                            String name = nameList.get(position).toString();

                            ArrayList<Map<String, Object>> subMenuList = new ArrayList<>();

                            Integer number = 0;

                            Map<String, Object> parentMenu = menuList.get(0);

                            for (Map<String, Object> output : menuList) {

                                if (output.get("signatureCode").toString().equalsIgnoreCase("video-home-list")) {
                                    parentMenu = output;
                                    Integer.valueOf(output.get("id").toString());
                                    break;
                                }
                            }


                            // Every submenu is copied. The last one whose chiName matches the
                            // section title sets number to id - 1: id 3 gives tab 2. With no
                            // match, number stays 0.
                            for (Map<String, Object> subMenu : ((List<Map<String, Object>>) parentMenu.get("subMenu"))) {

                                subMenuList.add(subMenu);
                                if (name.equalsIgnoreCase(subMenu.get("chiName").toString())) {
                                    Integer id = (Integer) subMenu.get("id");
                                    number = id - 1;

                                }
                            }


                            // mContext must be a MainActivity, or the casts throw
                            // ClassCastException on click.
                            if (!subMenuList.isEmpty()) {

                                ((MainActivity) mContext).menuHeader = false;

                                ((MainActivity) mContext).initMenuHeader();

                                ((MainActivity) mContext).menuList = subMenuList;

                                ((MainActivity) mContext).video = true;

                                ((MainActivity) mContext).tabsPosition = number;

                                ((MainActivity) mContext).initTabFragment(null, number, true);


                            }

                        }
                    });

                } else {
                    ((VideoHolder) holder).more.setVisibility(View.GONE);
                }
            }


            // The ad is built only for the hotChart section, and only when the constructor's
            // simple-mode check was false.
            if (((VideoHolder) holder).checkType.equalsIgnoreCase("hotChart")) {
                if ( checkSimpleMode == false) {
                    String adUnitPath = null;
                    boolean enable = false;
                    ArrayList<AdSize> AdSizes = new ArrayList<>();
                    Map<String, Map<String, Object>> adsMap = adUtil.getAdsMap();
                    adView = new PublisherAdView(mContext);
                    // enable stays false when the ads map is empty or the fixed key is missing, so
                    // no ad is added. A present entry must hold a non-null Boolean under enable.
                    if (!adsMap.isEmpty()) {
                        Map<String, Object> ads = adsMap.get("PS2_AppTx_Listing_Fixed1");
                        if (ads != null) {
                            adUnitPath = ads.get("adUnitPath").toString();
                            enable = (boolean) ads.get("enable");
                            AdSizes.addAll(adUtil.getAdSize(ads));
                        }
                    }
                    if (enable == true) {
                        // Empty map: the ad request carries no custom targeting.
                        Map<String, String> customTargeting = new HashMap<>();
                        adView = adUtil.initPublisherAdView(adUnitPath, AdSizes, customTargeting);
                        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        adView.setLayoutParams(rlp);
                        adView.setPadding(0, 5, 0, 5);
                        // The listener keeps the view it was made for, not the shared field.
                        final PublisherAdView rowAdView = adView;
                        adView.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                rowAdView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAdFailedToLoad(int error) {
                                super.onAdFailedToLoad(error);
                                rowAdView.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAdOpened() {
                                super.onAdOpened();
                                rowAdView.setVisibility(View.VISIBLE);
                            }
                        });
                        ((VideoHolder) holder).homepage_video_ADLayout.removeAllViews();
                        ((VideoHolder) holder).homepage_video_ADLayout.addView(adView);
                    }
                }
            }


            preferencesUtils = PreferencesUtils.getInstance(mContext);

            String txtSimple = preferencesUtils.getSimpleMode();

            Boolean checkSimpleMode = (txtSimple.equalsIgnoreCase(mContext.getResources().getString(R.string.enable)));

            if (checkSimpleMode) {

                //Set height of the video layout in simple mode
                int pixel = (int) (110 * mContext.getResources().getDisplayMetrics().density + 0.5f);

                if (((VideoHolder) holder).videoLayout != null)
                    ((VideoHolder) holder).videoLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixel));

            }

        } else if (holder instanceof VideoFirstHolder) {

            ((VideoFirstHolder) holder).homePageMoreLayout.setVisibility(View.GONE);

            preferencesUtils = PreferencesUtils.getInstance(mContext);

            String txtSimple = preferencesUtils.getSimpleMode();


            Boolean checkSimpleMode = (txtSimple.equalsIgnoreCase(mContext.getResources().getString(R.string.enable)));

            if (checkSimpleMode) {

                //Set height of the view pager in simple mode
                int pixel = (int) (78 * mContext.getResources().getDisplayMetrics().density + 0.5f);

                if (((VideoFirstHolder) holder).viewPager != null)
                    ((VideoFirstHolder) holder).viewPager.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, pixel));

            }
        }
    }

    @Override
    public int getItemCount() {
        // One row per segments entry, so type and nameList need at least that many entries.
        if (segments == null) {
            return 0;
        } else {
            return segments.size();

        }

    }

    @Override
    public int getItemViewType(int position) {

        // Position 0 maps to ordinal 0. Every other row returns its own position, and
        // ITEM_TYPE_VIDEO_ITEM's ordinal is never compared.
        if (position == 0) {
            return ITEM_TYPE.ITEM_TYPE_VIDEO_FIRST_ITEM.ordinal();
        } else {
            return position;
        }
    }

    /**
     * Holds the slide pager row. Its adapter is created and filled in the constructor.
     */
    public static class VideoFirstHolder extends RecyclerView.ViewHolder {

        ViewGroup indicators;
        ViewPager viewPager;
        RelativeLayout homePageMoreLayout;
        LoopViewPagerAdapter mPagerAdapter;
        String checkType;
        private Context context;
        private Map<String, Object> segments;

        VideoFirstHolder(View itemView, Context context, Map<String, Object> segments, String checkType, List<Object> allSegments) {
            super(itemView);

            this.context = context;

            this.segments = segments;

            this.checkType = checkType;

            viewPager = (ViewPager) itemView.findViewById(R.id.viewPager);
            indicators = (ViewGroup) itemView.findViewById(R.id.indicators);
            homePageMoreLayout = (RelativeLayout) itemView.findViewById(R.id.homepageMoreLayout);


            if (viewPager != null && indicators != null) {

                // A limit of 3 keeps all three possible slides attached.
                viewPager.setOffscreenPageLimit(3);
                // The section list given here is only copied into resultList. The slides come from
                // setList below.
                mPagerAdapter = new LoopViewPagerAdapter(viewPager, indicators, this.context, (List<Object>) this.segments.get(this.checkType), itemView, true, allSegments);
                viewPager.setAdapter(mPagerAdapter);
                // The adapter also registers as a page change listener, so page selections reach
                // it.
                viewPager.addOnPageChangeListener(mPagerAdapter);
                // allSegments must have at least three elements, and the first three non-null ones
                // become the slides.
                mPagerAdapter.setList(allSegments);
            }
        }
    }

    /**
     * Holds one section row: a header, a more link, an optional ad slot, and a horizontal item
     * list.
     */
    public static class VideoHolder extends RecyclerView.ViewHolder {

        String checkType;

        RecyclerView video;

        LinearLayout more;

        LinearLayout videoLayout;

        RelativeLayout homePageMoreLayout;

        TextView typename;
        TextView typeIcon;
        TextView moreIcon;

        /**
         * Stays true unless the constructor finds the first item's videoId is the text "null".
         */
        Boolean needMore = true;

        RelativeLayout homepage_video_ADLayout;

        private Map<String, Object> output;

        private Context context;

        VideoHolder(View itemView, Context context, Map<String, Object> output, String checkType, List<Object> allSegments) {
            super(itemView);

            video = (RecyclerView) itemView.findViewById(R.id.video_recycle_view);
            homePageMoreLayout = (RelativeLayout) itemView.findViewById(R.id.homepageMoreLayout);
            homepage_video_ADLayout = (RelativeLayout) itemView.findViewById(R.id.homepage_video_ADLayout);
            typeIcon = (TextView) itemView.findViewById(R.id.typeIcon);
            more = (LinearLayout) itemView.findViewById(R.id.more);
            typename = (TextView) itemView.findViewById(R.id.typeName);
            moreIcon = (TextView) itemView.findViewById(R.id.moreIcon);
            videoLayout = (LinearLayout) itemView.findViewById(R.id.video_layout);
            this.output = output;

            this.context = context;

            this.checkType = checkType;


            // A missing key, an empty list or a null videoId throws inside the try. The exception
            // is printed and needMore stays true.
            if (this.output != null && !this.output.isEmpty()) {

                try {
                    Map<String, Object> temp = (Map<String, Object>) ((List<Object>) this.output.get(this.checkType)).get(0);

                    if (temp.get("videoId").toString().equalsIgnoreCase("null")) {

                        needMore = false;

                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

            // Items in a section scroll sideways.
            LinearLayoutManager HorizontalLayout = new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false);
            video.setLayoutManager(HorizontalLayout);

            // The inner adapter gets the whole segments map plus this row's key, not just the
            // section list.
            VideoRecycleAdapter adapter = new VideoRecycleAdapter(context, this.output, checkType, allSegments);

            video.setAdapter(adapter);
        }

    }

    /**
     * Only the first constant's ordinal is used, and it is compared in onCreateViewHolder.
     */
    public enum ITEM_TYPE {

        ITEM_TYPE_VIDEO_FIRST_ITEM,
        ITEM_TYPE_VIDEO_ITEM
    }


}
