/*
 * Lists video entries in a RecyclerView and mixes in banner ad rows at the positions that are keys
 * of adListMap. getItemViewType picks each row's type, and for an ad row it builds or fetches that
 * position's ad container into the shared ad_layout field. onCreateViewHolder then wraps that
 * container in an ADHolder, so it relies on the type lookup for a position running before the
 * holder for it is created. Video rows are filled from the map at the same index of output.
 * Tapping a row either opens ArticleActivity with a list of video ids or passes the video URL to
 * an outside viewer.
 */
package com.dorvarix.android.text.epc.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.dorvarix.android.text.epc.activity.ArticleActivity;
import com.dorvarix.android.text.epc.util.ADUtil;
import com.dorvarix.android.text.epc.util.ColorUtil;
import com.dorvarix.android.text.epc.util.ConnectivityUtil;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.android.text.util.StringUtils;
import com.dorvarix.ps.text.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class VideoPageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context mContext;
    /**
     * One map per adapter position; getItemCount is its size, so ad positions count inside it and
     * binding indexes it by the raw position.
     */
    private ArrayList<Map<String, Object>> output;
    private final LayoutInflater mLayoutInflater;
    private PreferencesUtils preferencesUtils;
    /**
     * Read once in the constructor; while true, getItemViewType never returns the ad type, so ad
     * positions are bound as ordinary video rows.
     */
    private Boolean checkSimpleMode;
    private Boolean checkAdType;
    private String headername, title, channelCode, sectionCode;
    /**
     * Keys are adapter positions given to ads; each value must hold "adUnitPath", a Boolean
     * "enable" and whatever ADUtil.getAdSize reads.
     */
    private LinkedHashMap<Integer, Map<String, Object>> adListMap;
    private PublisherAdView recycleAdView;
    /**
     * Written by getItemViewType and read by the next onCreateViewHolder call for the ad type; it
     * holds the container for the last ad position looked up.
     */
    private RelativeLayout ad_layout;
    /**
     * Ad container cached per position, so a position that comes back into view reuses its already
     * requested ad instead of asking for a new one; the failure listener also clears it through
     * this map.
     */
    private Map<Integer, RelativeLayout> adViewMap = new HashMap<>();
    private Map<Integer, RelativeLayout> adLayoutMap = new HashMap<>();
    /**
     * Static and set by every constructor; the static VideoHolder click code reads it, so it holds
     * whichever adapter's ADUtil was created last.
     */
    private static ADUtil adUtil;


    public VideoPageAdapter(Context context, ArrayList<Map<String, Object>> output, String title, String headername, LinkedHashMap<Integer, Map<String, Object>> adListMap, String channelCode, String sectionCode) {
        Log.d("test", " create recycle");
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        preferencesUtils = PreferencesUtils.getInstance(mContext);
        // Compared case-insensitively against a fixed literal, while onBindViewHolder checks the
        // same preference against R.string.enable.
        checkSimpleMode = preferencesUtils.getSimpleMode().equalsIgnoreCase("開啟") ? true : false;
        this.output = output;
        this.title = title;
        this.headername = headername;
        this.adListMap = adListMap;
        this.channelCode = channelCode;
        this.sectionCode = sectionCode;
        adUtil = ADUtil.getInstance(mContext);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The ad type carries no parent-specific view; it reuses the container getItemViewType has
        // just placed in ad_layout.
        if (viewType == ITEM_TYPE.ITEM_TYPE_AD.ordinal()) {
            return new ADHolder(ad_layout);
        }
        return new VideoHolder(mLayoutInflater.inflate(R.layout.video_sub_item, parent, false), mContext, output, title, headername, adListMap);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ADHolder) {
            // A non-recyclable holder is not passed on to another position, which keeps each
            // position's ad container tied to it.
            holder.setIsRecyclable(false);
        }
        if (holder instanceof VideoHolder) {
            final Map<String, Object> segment = output.get(position);
            if (((VideoHolder) holder).titleView != null) {
                ((VideoHolder) holder).titleView.setText(segment.get("headline").toString());
            }
            // Both date strings are needed. Otherwise the text is cleared, so a reused holder does
            // not keep the time from its last item.
            if (segment.get("publishTimeStr") != null && segment.get("publishDateStr") != null && ((VideoHolder) holder).displayTime != null) {
                ((VideoHolder) holder).displayTime.setText(StringUtils.getDisplayDate(segment.get("publishTimeStr").toString(), segment.get("publishDateStr").toString()));
            } else if (((VideoHolder) holder).displayTime != null) {
                ((VideoHolder) holder).displayTime.setText("");
            }
            // "imageName" must be present. The text "null" and the empty string both count as no
            // image, and so does simple mode being on; in each of these cases the image area is
            // hidden.
            String image = segment.get("imageName").toString();
            preferencesUtils = PreferencesUtils.getInstance(mContext);
            String simpleModeStatus = preferencesUtils.getSimpleMode();
            if (!"null".equals(image) && !"".equalsIgnoreCase(image)
                    && !simpleModeStatus.equalsIgnoreCase(mContext.getResources().getString(R.string.enable))) {
                // The name must contain a dot. For example, "clip.jpg" becomes "clip_600.jpg", and
                // any text after a second dot is dropped. The result is appended to "prefix" to
                // build the URL.
                String[] image_array = image.split("\\.");
                String image_url = image_array[0] + "_600." + image_array[1];
                String url = segment.get("prefix").toString();
                ((VideoHolder) holder).imgLayout.setVisibility(View.VISIBLE);
                if (((VideoHolder) holder).imglogo != null) {
                    // fit() asks Picasso to scale the image to the ImageView's measured size.
                    Picasso.with(mContext).load(Uri.parse(url + image_url)).fit().into(((VideoHolder) holder).imglogo);
                }
            } else {
                ((VideoHolder) holder).imgLayout.setVisibility(View.GONE);
            }
            ImageView bookmarks = ((VideoHolder) holder).bookmarks;
            // The label, icon and colours are set only when both views exist and "channelCode" is
            // present. Otherwise a reused holder keeps what its last binding set.
            if (((VideoHolder) holder).channelIcon != null && segment.get("channelCode") != null && ((VideoHolder) holder).channel != null) {
                ((VideoHolder) holder).channel.setText(StringUtils.getChannelName(segment.get("channelCode").toString()));
                ((VideoHolder) holder).channelIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "hket-icon.ttf"));
                ((VideoHolder) holder).channelIcon.setText(String.valueOf('\ue90a'));
                ((VideoHolder) holder).channel.setTextColor(ContextCompat.getColor(mContext, ColorUtil.getChannelColorCode(segment.get("channelCode").toString())));
                ((VideoHolder) holder).channelIcon.setTextColor(ContextCompat.getColor(mContext, ColorUtil.getChannelColorCode(segment.get("channelCode").toString())));
            }
            if (((VideoHolder) holder).clockIcon != null) {
                ((VideoHolder) holder).clockIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "hket-icon.ttf"));
                ((VideoHolder) holder).clockIcon.setText(String.valueOf('\ue912'));
            }
        }

    }

    @Override
    public int getItemCount() {
        // A null list gives an empty adapter.
        return output == null ? 0 : output.size();
    }

    @Override
    public int getItemViewType(int position) {

        // The ad type is returned whenever the position is a key, simple mode is off and the map
        // is non-empty. This holds even offline or when the entry is disabled, and in those cases
        // the row is a fresh empty container.
        if (!adListMap.isEmpty() && !checkSimpleMode && adListMap.containsKey(position)) {
            recycleAdView = new PublisherAdView(mContext);
            // A new container is made on every lookup. It is replaced by the cached one when this
            // position was already built.
            ad_layout = new RelativeLayout(mContext);
            if (ConnectivityUtil.isConnected(mContext)) {
                Map<String, Object> adItem = adListMap.get(position);
                if (adItem != null) {
                    String adUnitPath = adItem.get("adUnitPath").toString();
                    boolean enable = (boolean) adItem.get("enable");
                    ArrayList<AdSize> adSize = new ArrayList<>();
                    adSize.addAll(adUtil.getAdSize(adItem));
                    if (enable) {
                        // The ad view is built and its request set up only the first time a
                        // position is seen. Later lookups take the branch below.
                        if (!adViewMap.containsKey(position)) {
                            this.recycleAdView = adUtil.initPublisherAdView(adUnitPath, adSize, new HashMap<String, String>());
                            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            // The padding is in pixels and gives the ad a 15-pixel gap above and
                            // below.
                            ad_layout.setPadding(0, 15, 0, 15);
                            ad_layout.addView(this.recycleAdView, rlp);
                            recycleAdView.setAdListener(new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                    super.onAdLoaded();
                                }

                                @Override
                                public void onAdClosed() {
                                    super.onAdClosed();
                                }

                                @Override
                                public void onAdFailedToLoad(int i) {
                                    super.onAdFailedToLoad(i);
                                    // On a failed load, the cached container for this position is
                                    // emptied and its padding removed, so the row collapses to
                                    // nothing.
                                    adViewMap.get(position).removeAllViews();
                                    adViewMap.get(position).setPadding(0, 0, 0, 0);
                                }
                            });
                            adViewMap.put(position, ad_layout);

                        } else {
                            // This is the cached container; onCreateViewHolder will wrap this same
                            // view again.
                            ad_layout = adViewMap.get(position);
                        }
                    }
                }
            }
            return ITEM_TYPE.ITEM_TYPE_AD.ordinal();
        }
        return ITEM_TYPE.ITEM_TYPE_VIDEO_ITEM.ordinal();
    }


    /**
     * Wraps the prebuilt ad container as it is; there is nothing to bind.
     */
    public class ADHolder extends RecyclerView.ViewHolder {

        public ADHolder(View itemView) {
            super(itemView);
        }
    }


    /**
     * The holder keeps the adapter's output list and adListMap from creation, so a tap reads those
     * same objects at the time of the click.
     */
    public static class VideoHolder extends RecyclerView.ViewHolder {
        private Context context;
        private ArrayList<Map<String, Object>> output;
        TextView titleView, channel, channelIcon, clockIcon, displayTime;
        ImageView imglogo, bookmarks;
        LinearLayout imgLayout;

        VideoHolder(View v, final Context context, final ArrayList<Map<String, Object>> output, final String title, final String headername, final LinkedHashMap<Integer, Map<String, Object>> adListMap) {
            super(v);
            // Any of these may be missing from the layout; onBindViewHolder null-checks several of
            // them before use.
            titleView = (TextView) v.findViewById(R.id.name);
            displayTime = (TextView) v.findViewById(R.id.displayTime);
            channel = (TextView) v.findViewById(R.id.channel);
            imgLayout = (LinearLayout) v.findViewById(R.id.imgLayout);
            bookmarks = (ImageView) v.findViewById(R.id.bookmarks);
            channelIcon = (TextView) v.findViewById(R.id.channelIcon);
            clockIcon = (TextView) v.findViewById(R.id.clockIcon);
            imglogo = (ImageView) v.findViewById(R.id.imglogo);
            this.context = context;
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A videoId that is present and not the text "null" opens the in-app page.
                    // Every other item is opened by URL in the else branch.
                    if (output.get(getPosition()).get("videoId") != null && !output.get(getPosition()).get("videoId").toString().equalsIgnoreCase("null")) {
                        ArrayList<Map<String, Object>> videoList = new ArrayList<>();
                        // Only items that carry both "id" and "videoId" are listed, and only those
                        // two keys are copied into each entry.
                        for (Map<String, Object> item : output) {
                            Map<String, Object> videoInfo = new HashMap<>();
                            if (item.get("id") != null && item.get("videoId") != null) {
                                videoInfo.put("id", item.get("id"));
                                videoInfo.put("videoId", item.get("videoId"));
                                videoList.add(videoInfo);
                            }
                        }
                        int addListPosition = 0;
                        Intent intent = new Intent(VideoHolder.this.context, ArticleActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // skip the ad rows placed before this item
                        for (final int adRow : adListMap.keySet()) {
                            // This counts ad keys strictly below the tapped position. For example,
                            // with ads at 3 and 8, a tap at 10 counts 2, so adjustpos is 8.
                            if (getPosition() > adRow) {
                                addListPosition++;
                            }
                        }
                        int adjustpos = getPosition() - addListPosition;
                        // The shift below applies only when online and the detail-page ad entry is
                        // enabled; offline, the position is passed as computed.
                        if (ConnectivityUtil.isConnected(context)) {
                            Map<String, Map<String, Object>> adsMap = adUtil.getAdsMap();
                            Boolean check_enbale = false;
                            if (!adsMap.isEmpty() && adsMap.containsKey("PS2_AppTx_Detail_Page")) {
                                Map<String, Object> AVD = adsMap.get("PS2_AppTx_Detail_Page");
                                // "enable" is cast to boolean, so the entry must hold a Boolean
                                // there.
                                check_enbale = (boolean) AVD.get("enable");
                            }
                            if (check_enbale) {
                                // Every full seven positions adds one. For example, 15 / 7 = 2
                                // gives 17, while positions 0 to 6 are unchanged.
                                int adPosition = adjustpos / 7;
                                adjustpos = adjustpos + adPosition;
                            }
                        }
                        intent.putExtra("position", adjustpos);
                        intent.putExtra("arraylist", videoList);
                        intent.putExtra("type", "hket");
                        intent.putExtra("title", title);
                        intent.putExtra("menuHeader", false);
                        VideoHolder.this.context.startActivity(intent);
                    } else {
                        // "videoUrl" must be present. A fixed query string is appended, and
                        // ACTION_VIEW leaves the choice of app to the system.
                        String url = output.get(getPosition()).get("videoUrl").toString() + "?cttw=bmta";
                        Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
                        mediaIntent.setData(Uri.parse(url));
                        VideoHolder.this.context.startActivity(mediaIntent);
                    }
                }
            });
        }
    }

    /**
     * Ordinals serve as view-type ints: video rows are 0 and ad rows are 1.
     */
    public enum ITEM_TYPE {
        ITEM_TYPE_VIDEO_ITEM, ITEM_TYPE_AD;
    }

}
