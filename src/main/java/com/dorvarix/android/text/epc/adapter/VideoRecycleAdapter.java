/*
 * Lists the videos of one category, the List stored under the key type in the segments map, in a
 * RecyclerView with a single row type. Each holder gets that same list and reads from it both when
 * bound and when tapped. Tapping an item with a videoId opens ArticleActivity over a list built
 * from allSegments, which holds videos and articles together. Tapping any other item opens its
 * videoUrl with ACTION_VIEW. homePage only changes the title passed to the activity.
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
import android.widget.TextView;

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
import java.util.List;
import java.util.Map;

public class VideoRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    /**
     * Category name to item list; type picks the one this adapter shows.
     */
    private Map<String, Object> segments;
    /**
     * Every item across categories. It is used only when a row is tapped, to build the list given
     * to ArticleActivity.
     */
    private List<Object> allSegments;
    private String type;
    private List<Object> videoList;
    private PreferencesUtils preferencesUtils;
    private Boolean homePage;

    public enum ITEM_TYPE {
        ITEM_TYPE_VIDEO_ITEM
    }

    /**
     * segments must hold a List under type, or videoList is null and getItemCount fails. homePage
     * is false in this constructor.
     */
    public VideoRecycleAdapter(Context context, Map<String, Object> segments, String type, List<Object> allSegment) {
        Log.d("test", " create recycle");
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        this.segments = segments;
        this.allSegments = allSegment;
        this.type = type;
        videoList = (List<Object>) segments.get(type);
        this.homePage = false;
    }

    public VideoRecycleAdapter(Context context, Map<String, Object> segments, String type, List<Object> allSegment, Boolean homePage) {
        Log.d("test", " create recycle");
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        this.segments = segments;
        this.allSegments = allSegment;
        this.type = type;
        videoList = (List<Object>) segments.get(type);
        this.homePage = homePage;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE.ITEM_TYPE_VIDEO_ITEM.ordinal()) {
            // The title handed to the holder comes from StringUtils.getVideoName(type). The null
            // branch cannot be reached, since getItemViewType only returns this type.
            return new VideoHolder(mLayoutInflater.inflate(R.layout.homepage_video_sub_item, parent, false), mContext, (List<Object>) segments.get(type), type, StringUtils.getVideoName(type), allSegments, homePage);
        } else {
            return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VideoHolder) {
            // Every key read below through toString must be present: channelCode, channelChiName,
            // publishTimeStr, publishDateStr, headline, prefix and imageName.
            Map<String, Object> segment = (Map<String, Object>) ((VideoHolder) holder).output.get(position);
            // set channel icon and channelCode
            ((VideoHolder) holder).channelIcon.setText(String.valueOf('\ue90a'));
            ((VideoHolder) holder).channelIcon.setTextColor(ContextCompat.getColor(mContext, ColorUtil.getChannelColorCode(segment.get("channelCode").toString())));
            // An empty channelCode hides the icon and any other shows it. The colour is still looked up first.
            if (segment.get("channelCode").toString().equalsIgnoreCase("")) {
                ((VideoHolder) holder).channelIcon.setVisibility(View.GONE);
            } else {
                ((VideoHolder) holder).channelIcon.setVisibility(View.VISIBLE);
            }
            ((VideoHolder) holder).channel.setText(segment.get("channelChiName").toString());
            ((VideoHolder) holder).channel.setTextColor(ContextCompat.getColor(mContext, ColorUtil.getChannelColorCode(segment.get("channelCode").toString())));
            ((VideoHolder) holder).displayTime.setText(StringUtils.getDisplayDate(segment.get("publishTimeStr").toString(), segment.get("publishDateStr").toString()));
            ((VideoHolder) holder).name.setText(segment.get("headline").toString());
            String url = segment.get("prefix").toString();
            String image = segment.get("imageName").toString();
            preferencesUtils = PreferencesUtils.getInstance(mContext);
            String simpleModeStatus = preferencesUtils.getSimpleMode();
            // An image is shown only when the name is not "null" or empty and simple mode does not
            // match R.string.enable.
            if (!"null".equals(image) && !"".equalsIgnoreCase(image)
                    && !simpleModeStatus.equalsIgnoreCase(mContext.getResources().getString(R.string.enable))) {
                String[] image_array = image.split("\\.");
                // For example, "clip.jpg" becomes "clip_600.jpg" and is appended to the prefix. A
                // name with no dot cannot be split this way.
                String image_url = image_array[0] + "_600." + image_array[1];
                ((VideoHolder) holder).imgLayout.setVisibility(View.VISIBLE);
                // No fit() is used here, unlike VideoPageAdapter, so Picasso is not asked to scale
                // the image to the view's size.
                Picasso.with(mContext).load(Uri.parse(url + image_url)).into(((VideoHolder) holder).imgLogo);
            } else {
                ((VideoHolder) holder).imgLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // This is the same list each holder gets as output, so counts and indexes agree.
        return videoList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return ITEM_TYPE.ITEM_TYPE_VIDEO_ITEM.ordinal();
    }

    public static class VideoHolder extends RecyclerView.ViewHolder {
        private Context context;
        private List<Object> output;
        ImageView imgLogo, bookmarks;
        TextView name, channelIcon, channel, clockIcon, displayTime;
        LinearLayout imgLayout;

        /**
         * The font and clock glyph are set once per holder here, instead of at every bind.
         */
        VideoHolder(View v, final Context context, final List<Object> output, final String type, final String title, final List<Object> allSegs, final Boolean homePage) {
            super(v);
            this.context = context;
            this.output = output;
            imgLogo = (ImageView) v.findViewById(R.id.imglogo);
            name = (TextView) v.findViewById(R.id.name);
            bookmarks = (ImageView) v.findViewById(R.id.bookmarks);
            channelIcon = (TextView) v.findViewById(R.id.channelIcon);
            channelIcon.setTypeface(Typeface.createFromAsset(context.getAssets(), "hket-icon.ttf"));
            channel = (TextView) v.findViewById(R.id.channel);
            clockIcon = (TextView) v.findViewById(R.id.clockIcon);
            clockIcon.setTypeface(Typeface.createFromAsset(context.getAssets(), "hket-icon.ttf"));
            clockIcon.setText(String.valueOf('\ue912'));
            displayTime = (TextView) v.findViewById(R.id.displayTime);
            imgLayout = (LinearLayout) v.findViewById(R.id.imgLayout);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url;

                    // A videoId that is present and not the text "null" opens ArticleActivity. Any
                    // other item falls to the URL branch.
                    if (((Map) output.get(getPosition())).get("videoId") != null && !((Map) output.get(getPosition())).get("videoId").toString().equalsIgnoreCase("null")) {
                        int videoPosition = 0;
                        ArrayList<Map<String, Object>> videoList = new ArrayList<>();
                        // Videos with an id and a real videoId are listed, then articles with an
                        // id and a real articleId; all other items are skipped. For example, with
                        // [article A, video V1, item with no id, video V2] and V2 tapped, the list
                        // is [A, V1, V2] and videoPosition is 2.
                        for (int i = 0; i < allSegs.size(); i++) {
                            Map<String, Object> item = (Map<String, Object>) allSegs.get(i);
                            Map<String, Object> videoInfo = new HashMap<>();
                            if (item.get("id") != null && item.get("videoId") != null && !item.get("videoId").toString().equalsIgnoreCase("null")) {
                                videoInfo.put("id", item.get("id"));
                                videoInfo.put("videoId", item.get("videoId"));
                                videoList.add(videoInfo);
                                if (item.get("videoId").toString().equalsIgnoreCase(((Map) output.get(getPosition())).get("videoId").toString())) {
                                    // The last case-insensitive videoId match wins. If none
                                    // matches, the position stays 0.
                                    videoPosition = videoList.size() - 1;
                                }
                            } else if (item.get("id") != null && item.get("articleId") != null && !item.get("articleId").toString().equalsIgnoreCase("null")) {
                                videoInfo.put("id", item.get("id"));
                                videoInfo.put("articleId", item.get("articleId"));
                                videoList.add(videoInfo);
                            }
                        }
                        Intent intent = new Intent(VideoHolder.this.context, ArticleActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // When online and the detail-page ad entry is enabled, one step is added
                        // for every seven. For example, 9 / 7 = 1 gives 10.
                        if (ConnectivityUtil.isConnected(context)) {
                            ADUtil adUtil = ADUtil.getInstance(context);
                            Map<String, Map<String, Object>> adsMap = adUtil.getAdsMap();
                            Boolean check_enable = false;
                            if (!adsMap.isEmpty() && adsMap.containsKey("PS2_AppTx_Detail_Page")) {
                                Map<String, Object> AVD = adsMap.get("PS2_AppTx_Detail_Page");
                                check_enable = (boolean) AVD.get("enable");
                            }
                            if (check_enable) {
                                int position = videoPosition / 7;
                                videoPosition = videoPosition + position;
                            }
                        }
                        intent.putExtra("position", videoPosition);
                        intent.putExtra("arraylist", videoList);
                        intent.putExtra("type", "hket");
                        // On the home page a fixed title literal is used instead of the category
                        // title.
                        if (homePage) {
                            intent.putExtra("title", "首頁");
                        } else {
                            intent.putExtra("title", title);
                        }
                        intent.putExtra("menuHeader", false);
                        VideoHolder.this.context.startActivity(intent);
                    } else {
                        // The URL is built and logged before the check. The viewer is started only
                        // when videoUrl is not the text "null".
                        url = ((Map) output.get(getPosition())).get("videoUrl").toString() + "?cttw=bmta";
                        Log.d("video test", "url = " + url);
                        if (!((Map) output.get(getPosition())).get("videoUrl").toString().equalsIgnoreCase("null")) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            VideoHolder.this.context.startActivity(i);
                        }
                    }
                }
            });
        }
    }
}
