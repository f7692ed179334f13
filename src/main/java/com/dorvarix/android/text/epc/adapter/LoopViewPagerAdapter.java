/*
 * Shows up to three slides taken from a list of entry maps, with a row of dots that follows the
 * selected page. setList copies the first three non-null entries into outputList and calls
 * notifyDataSetChanged, which rebuilds the dots before the base class refreshes the pages.
 * getView, getItem, getPagerCount and initIndicators all read outputList, so no page appears until
 * setList runs. getView fills a slide with channel, date, headline and an optional image. Tapping
 * a slide opens ArticleActivity with an id list built from allSegments and the tapped page index.
 */
package com.dorvarix.android.text.epc.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvarix.android.text.epc.activity.ArticleActivity;
import com.dorvarix.android.text.epc.util.ColorUtil;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.android.text.util.StringUtils;
import com.dorvarix.ps.text.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Looping pager adapter showing up to three slides with indicator dots.
 */
public class LoopViewPagerAdapter extends BaseLoopPagerAdapter {
    /**
     * Holds the child views of one inflated slide. It is stored as the view's tag, so a reused
     * convertView skips findViewById.
     */
    public static class ViewHolder {
        TextView displayStart;
        TextView channel;
        ImageView target;
        TextView channelIcon;
        TextView clockIcon;
        TextView title;
        ImageView bookmarks;
    }

    /**
     * Dot container: child i is the dot for page i.
     */
    private final ViewGroup mIndicators;
    /**
     * Page whose dot is activated, kept so that the next selection can switch that dot off.
     */
    private int mLastPosition;

    /**
     * The pages actually shown. Only setList fills it.
     */
    private List<Map<String, Object>> outputList;
    List<Object> resultList;
    private Context mContext;

    /**
     * When true, the click intent gets a title extra. The video constructor sets it false.
     */
    private Boolean homePage;

    /**
     * In video mode, entries without a videoId carry only their id. The homepage constructor sets
     * it false.
     */
    private Boolean video;

    /**
     * Held by reference and read at click time, so later changes to the list show up in the
     * intent.
     */
    private List<Object> allSegments;

    View view;

    private PreferencesUtils preferencesUtils;

    /**
     * Default constructor.
     *
     * @param pager      the {@link ViewPager}
     * @param indicators the container holding the indicator dots for this pager
     */
    public LoopViewPagerAdapter(final ViewPager pager, final ViewGroup indicators, Context context, List<Object> result, View view, List<Object> allSegments, Boolean homePage) {
        // The result list is copied into resultList only; pages come from setList.
        super(pager);

        mIndicators = indicators;

        outputList = new ArrayList<>();

        resultList = new ArrayList<>();

        mContext = context;

        resultList.addAll(result);

        this.view = view;

        this.video = false;

        this.allSegments = allSegments;

        this.homePage = homePage;
    }
    public LoopViewPagerAdapter(final ViewPager pager, final ViewGroup indicators, Context context, List<Object> result, View view, Boolean video, List<Object> allSegments) {
        super(pager);

        mIndicators = indicators;

        outputList = new ArrayList<>();

        resultList = new ArrayList<>();

        mContext = context;

        resultList.addAll(result);

        this.view = view;

        this.video = video;

        this.allSegments = allSegments;

        this.homePage = false;
    }

    /**
     * result must have at least three elements, or get throws IndexOutOfBoundsException. Null
     * entries are skipped, so [a, null, c] gives two pages, a and c, and page 1 is then source
     * element 2.
     */
    public void setList(List<Object> result) {
        outputList.clear();

        if (result.get(0) != null)
            outputList.add((Map<String, Object>) result.get(0));
        if (result.get(1) != null)
            outputList.add((Map<String, Object>) result.get(1));
        if (result.get(2) != null)
            outputList.add((Map<String, Object>) result.get(2));

        notifyDataSetChanged();

    }

    /**
     * Initializes indicator dots
     */
    private void initIndicators() {
        // Dots are built only while fewer than three exist and at least two slides are loaded. A
        // single slide gets no dots. One dot is made per pager page, that is per slide kept.
        if (mIndicators.getChildCount() < 3 && outputList.size() > 1) {
            // Clears earlier dots, for example two dots left from a call when a third slide was
            // still missing.
            mIndicators.removeAllViews();

            final Resources res = mIndicators.getResources();
            final int indicatorSize = res.getDimensionPixelOffset(R.dimen.indicator_size);
            final int indicatorMargin = res.getDimensionPixelOffset(R.dimen.indicator_margin);
            for (int i = 0; i < getPagerCount(); i++) {
                final ImageView indicator = new ImageView(mIndicators.getContext());
                // Partly transparent, 180 of 255.
                indicator.setAlpha(180);
                LinearLayout.LayoutParams indicatorLayoutParams = new LinearLayout.LayoutParams(indicatorSize,
                        indicatorSize);
                // Left margin only, so each dot is spaced from the one before it.
                indicatorLayoutParams.setMargins(indicatorMargin, 0, 0, 0);
                indicatorLayoutParams.gravity = Gravity.CENTER;
                indicator.setLayoutParams(indicatorLayoutParams);
                // Each dot gets its own drawable from the resource. onPageItemSelected flips the
                // dot's activated state.
                indicator.setImageDrawable(res.getDrawable(R.drawable.selector_indicator));
                mIndicators.addView(indicator);
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Dots are rebuilt first, so their count matches the new pages when the base class
        // refreshes.
        initIndicators();
        super.notifyDataSetChanged();

    }

    @Override
    public Object getItem(int position) {

        // position indexes outputList, from 0 to getPagerCount() - 1.
        return outputList.get(position);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup container) {

        ViewHolder holder;
        final int viewPosition = position;
        if (convertView == null) {

            convertView = LayoutInflater.from(container.getContext()).
                    inflate(R.layout.home_page_slide_top, container, false);

            holder = new ViewHolder();

            holder.target = (ImageView) convertView.findViewById(R.id.daimajia_slider_image);

            holder.displayStart = (TextView) convertView.findViewById(R.id.displayTime);

            holder.channel = (TextView) convertView.findViewById(R.id.channel);

            holder.bookmarks = (ImageView) convertView.findViewById(R.id.bookmarks);

            holder.channelIcon = (TextView) convertView.findViewById(R.id.channelIcon);

            holder.clockIcon = (TextView) convertView.findViewById(R.id.clockIcon);

            holder.title = (TextView) convertView.findViewById(R.id.name);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Map<String, Object> output = outputList.get(position);

        // Both date keys must be present and non-null, or toString throws.
        final String displayStart = StringUtils.getDisplayDate(output.get("publishTimeStr").toString(), output.get("publishDateStr").toString());

        String channel = "";

        if (output.get("channelCode") != null) {
            channel = StringUtils.getChannelName(output.get("channelCode").toString());
        }

        // Builds "contentimport | label | first author". For example, "A" with label "B" and
        // author "C" gives "A | B | C". A label whose text is "null" is skipped.
        String content = "";

        if (output.get("contentimport") != null) {
            content = output.get("contentimport").toString();
        }

        if (output.get("label") != null && !"null".equals(output.get("label").toString())) {
            content = content + " | " + output.get("label").toString();
        }

        if (output.get("articleAuthors") != null && !"null".equals(output.get("articleAuthors").toString())
                && !((List<Object>) output.get("articleAuthors")).isEmpty()) {
            content = content + " | " + ((Map<String, Object>) ((List<Object>) output.get("articleAuthors")).get(0)).get("authorName").toString();
        }

        // imageName must be present. The text "null" or an empty name means the slide has no
        // image.
        String imageName = output.get("imageName").toString();

        preferencesUtils = PreferencesUtils.getInstance(mContext);
        String showImage = preferencesUtils.getSimpleMode();
        // The image is hidden when there is no name, or when the simple-mode preference equals
        // R.string.enable, ignoring case.
        if ("null".equals(imageName) || "".equalsIgnoreCase(imageName) || showImage.equalsIgnoreCase(mContext.getResources().getString(R.string.enable))) {
            holder.target.setVisibility(View.GONE);
            holder.channel.setText(channel);
            holder.displayStart.setText(displayStart);
            holder.title.setText(output.get("headline").toString());
            holder.channelIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "hket-icon.ttf"));
            holder.channelIcon.setText(String.valueOf('\ue90a'));
            holder.clockIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "hket-icon.ttf"));
            holder.clockIcon.setText(String.valueOf('\ue912'));
            holder.channel.setTextColor(ContextCompat.getColor(mContext, ColorUtil.getChannelColorCode(output.get("channelCode").toString())));
            holder.channelIcon.setTextColor(ContextCompat.getColor(mContext, ColorUtil.getChannelColorCode(output.get("channelCode").toString())));
        } else {

            // Adds a size suffix before the extension: "pic.jpg" becomes "pic_600.jpg". Only the
            // first two dot-separated parts are kept, and a name with no dot makes name[1] throw.
            String[] name = imageName.split("\\.");
            imageName = name[0] + "_600" + "." + name[1];

            String prefix = output.get("prefix").toString();

            holder.channel.setText(channel);
            holder.displayStart.setText(displayStart);
            holder.title.setText(output.get("headline").toString());
            holder.channelIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "hket-icon.ttf"));
            holder.channelIcon.setText(String.valueOf('\ue90a'));
            holder.clockIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "hket-icon.ttf"));
            holder.clockIcon.setText(String.valueOf('\ue912'));
            holder.channel.setTextColor(ContextCompat.getColor(mContext, ColorUtil.getChannelColorCode(output.get("channelCode").toString())));
            holder.channelIcon.setTextColor(ContextCompat.getColor(mContext, ColorUtil.getChannelColorCode(output.get("channelCode").toString())));
            // The URL is prefix and file name joined with no separator.
            Picasso.with(container.getContext()).load(prefix + imageName).into(holder.target);
        }

        // Set again on every bind so the listener captures this slide's viewPosition.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ArticleActivity.class);
                // Lets startActivity work even when mContext is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                ArrayList<Object> mActionIdList = new ArrayList<>();

                // Each element of allSegments must be a Map, or this loop throws
                // ClassCastException.
                for (Map<String, Object> articleContent : (List<Map<String, Object>>) (List) allSegments) {

                    Map<String, Object> idMap = new HashMap<>();

                    idMap.put("id", articleContent.get("id"));

                    // Entries whose videoId is set and not the text "null" get videoId. Other
                    // entries carry only id in video mode, and articleId otherwise.
                    if ((articleContent.get("videoId") != null && !articleContent.get("videoId").toString().equalsIgnoreCase("null"))) {
                        idMap.put("videoId", articleContent.get("videoId"));

                    } else if (!video) {
                        idMap.put("articleId", articleContent.get("articleId"));
                    }

                    mActionIdList.add(idMap);
                }

                // This is the page index in outputList, not an index into allSegments.
                intent.putExtra("position", Integer.valueOf(viewPosition));
                intent.putExtra("arraylist", mActionIdList);
                if(homePage){
                    intent.putExtra("title", "首頁");
                }

                intent.putExtra("type", "hket");

                intent.putExtra("menuHeader", false);

                mContext.startActivity(intent);

            }
        });


        return convertView;
    }

    @Override
    public void onPageItemSelected(int position) {
        // Set the activated indicator on the current page item

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Requires dots at both indices; a single slide has none. mLastPosition starts at 0, so
            // the first call clears dot 0.
            if (mIndicators.getChildCount() > 0) {
                // Assumes there is a dot for every page. getChildAt returns null past the last
                // dot.
                mIndicators.getChildAt(mLastPosition).setActivated(false);
                mIndicators.getChildAt(position).setActivated(true);
            }
        }

        // Recorded even when no dots exist or the SDK is below Honeycomb.
        mLastPosition = position;
    }


    @Override
    public int getPagerCount() {
        // One page per slide that setList kept.
        return outputList.size();
    }
}
