/*
 * Turns a list of article maps into RecyclerView rows of four kinds: a search header, a larger
 * first row, a standard row and an ad row. For each position, getItemViewType picks the kind. For
 * an ad position it also builds or reuses an ad layout and leaves it in a field, and
 * onCreateViewHolder then wraps that layout, so the two calls must run in that order for the same
 * position. onBindViewHolder fills a HomeListHolder from the map at that position. It loads the
 * thumbnail from one of three local image folders when a copy exists, and from a remote URL built
 * from the map's prefix otherwise. Each holder sets its own click handler, which turns the row
 * position into an index without the header and ad rows and passes it to the next activity.
 * AdvanceSearchHolder runs the search box, the result count and the search dialog, and reports
 * searches through RecyclerViewClickListener.
 */
package com.dorvarix.android.text.epc.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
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
import com.dorvarix.android.text.epc.widget.SearchDialogFragment;
import com.dorvarix.android.text.util.StringUtils;
import com.dorvarix.ps.text.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The ordinals of these constants are the int view types passed between getItemViewType and
     * onCreateViewHolder, so both methods must compare against the same enum.
     */
    public enum ITEM_TYPE {
        ITEM_TYPE_ADVANCE_SEARCH,
        ITEM_TYPE_FIRST_ITEM,
        ITEM_TYPE_ITEM,
        ITEM_TYPE_AD
    }

    public final static int DIALOG_FRAGMENT = 1;
    /**
     * Static, so one value is shared by every adapter instance. Each constructor that gets an
     * activity overwrites it, and the click handler of the static HomeListHolder reads it to send
     * its tracking event.
     */
    private static EpcApp application;
    public ADUtil adUtil;
    /**
     * Result count passed to the search header, which lowers it for the header and ad rows before
     * showing it.
     */
    private int size;
    private String type;
    private String title;
    /**
     * When true, rows use the real-time layout and position 0 is never given the first-item type.
     */
    public Boolean realTime;
    private String keyword;
    /**
     * Starts as "" so that getItemViewType can call contains on it when the first constructor is
     * used or a null header name is passed.
     */
    private String headerName = "";
    private String channelCode;
    private String sectionCode;
    private Date currentSelectDate;

    private String signatureCode;
    private RecyclerViewClickListener itemListener;
    private Boolean isAdvanceSearch;
    private Map<String, Object> advanceStatus;
    private LocalFileUtil localFileUtil;
    private final Context mContext;
    private static Activity mActivity;
    private final LayoutInflater mLayoutInflater;
    /**
     * Stored as given, not copied. The holders keep the same reference, so their click handlers
     * see whatever the list holds at click time.
     */
    private ArrayList<Map<String, Object>> output;
    private PreferencesUtils preferencesUtils;

    /**
     * Set by each getItemViewType call for an ad position and read by the next onCreateViewHolder
     * call for the ad type.
     */
    private RelativeLayout ad_layout;
    private PublisherAdView recycleAdView;
    private int currentPosition;
    /**
     * Keys are adapter positions that hold ad rows. The click handlers walk the keys in insertion
     * order and count the ones before the clicked row, so the keys must be inserted in ascending
     * order. The constructors replace this initial empty map with the caller's map.
     */
    private LinkedHashMap<Integer, Map<String, Object>> adListMap = new LinkedHashMap<>();
    private Boolean checkAdType;
    private Boolean checkSimpleMode;
    /**
     * Cache of built ad layouts keyed by adapter position, so a position gets its ad view once and
     * scrolling back to it reuses that view.
     */
    private Map<Integer, RelativeLayout> adViewMap = new HashMap<>();


    /**
     * Constructor for search results. It calls getApplication on the activity with no null check,
     * so the activity must be non-null. It leaves signatureCode null, headerName as "" and
     * realTime false.
     */
    public RecycleAdapter(Context context, Activity activity, ArrayList<Map<String, Object>> output, String type, String keyword, RecyclerViewClickListener itemListener, Boolean isAdvanceSearch, Map<String, Object> advanceStatus, int size, LinkedHashMap<Integer, Map<String, Object>> adListMap, String channelCode, String sectionCode, String title) {
        Log.d("test", " create recycle");

        mContext = context;
        mActivity = activity;
        application = (EpcApp) mActivity.getApplication();
        mLayoutInflater = LayoutInflater.from(context);
        this.output = output;
        this.type = type;
        this.keyword = keyword;
        this.itemListener = itemListener;
        this.isAdvanceSearch = isAdvanceSearch;
        this.advanceStatus = advanceStatus;
        this.size = size;
        this.realTime = false;
        this.title = title;
        this.localFileUtil = new LocalFileUtil(mContext);
        adUtil = ADUtil.getInstance(mContext);
        this.adListMap = adListMap;
        this.channelCode = channelCode;
        this.sectionCode = sectionCode;
        // Read once here. getItemViewType uses this cached flag, while onBindViewHolder reads the
        // preference again on every bind.
        checkSimpleMode = PreferencesUtils.getInstance(mContext).getSimpleMode().equalsIgnoreCase("開啟");

    }

    /**
     * Constructor for list screens. A null activity is allowed, and the shared static application
     * then keeps the value set by an earlier instance. This path sets no click listener, no search
     * state and no result size.
     */
    public RecycleAdapter(Context context, Activity activity, ArrayList<Map<String, Object>> output, String type, String keyword, Boolean realTime, String title, String headerName, LinkedHashMap<Integer, Map<String, Object>> adListMap, String channelCode, String sectionCode, Date currentSelectDate, String signatureCode) {
        Log.d("test", " create recycle");

        mContext = context;
        mActivity = activity;
        if (mActivity != null) {
            application = (EpcApp) mActivity.getApplication();
        }
        mLayoutInflater = LayoutInflater.from(context);
        preferencesUtils = PreferencesUtils.getInstance(mContext);
        String localMode = preferencesUtils.getSimpleMode();
        // Both constructors read the simple-mode preference. getItemViewType checks it to keep
        // ads out when simple mode is on.
        checkSimpleMode = localMode.equalsIgnoreCase("開啟")? true:false; //true = simple mode enabled
        this.output = output;
        this.type = type;
        this.keyword = keyword;
        this.isAdvanceSearch = false;
        this.realTime = realTime;
        this.title = title;
        this.signatureCode = signatureCode;
        // A null header name keeps the "" default, which getItemViewType depends on.
        if (headerName != null) {
            this.headerName = headerName;
        }
        this.localFileUtil = new LocalFileUtil(mContext);
        adUtil = ADUtil.getInstance(mContext);
        this.adListMap = adListMap;
        this.channelCode = channelCode;
        this.sectionCode = sectionCode;
        this.currentSelectDate = currentSelectDate;
    }

    /**
     * Inflates the layout for the view type chosen by getItemViewType. The search header and the
     * row types each get their own layout, and the ad type wraps a layout built in code.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            if (viewType == ITEM_TYPE.ITEM_TYPE_ADVANCE_SEARCH.ordinal()) {
                Log.d("test", " return advance");
                return new AdvanceSearchHolder(mLayoutInflater.inflate(R.layout.advance_search_first_item, viewGroup, false), mContext, output, keyword, itemListener, isAdvanceSearch, advanceStatus, size, adListMap);
            } else if (viewType == ITEM_TYPE.ITEM_TYPE_FIRST_ITEM.ordinal()) {

                // Both row branches set the holder's search flag from type. When it is true, the
                // article click handler subtracts one from the position for the header row.
                return new HomeListHolder(mLayoutInflater.inflate(R.layout.home_list_first_item, viewGroup, false), mContext, output, type, realTime, title, (type.equalsIgnoreCase("advanceSearch")), adListMap, headerName, currentSelectDate, signatureCode);
            } else if (viewType == ITEM_TYPE.ITEM_TYPE_AD.ordinal()) {
                // Uses the layout left in ad_layout by the getItemViewType call that RecyclerView
                // makes for the same position just before this one.
                return new ADHolder(ad_layout);
            } else {
                return new HomeListHolder(mLayoutInflater.inflate(R.layout.home_list_item, viewGroup, false), mContext, output, type, realTime, title, (type.equalsIgnoreCase("advanceSearch")), adListMap, headerName, currentSelectDate, signatureCode);
            }

    }

    /**
     * Returns the name of the folder that localFileUtil.imagePathExist finds under the given
     * subfolder, or "" when it finds none. The caller uses this name as one segment of the local
     * image path.
     */
    private String ImagePathName(String directory) {

        File imagePath = localFileUtil.imagePathExist(directory);

        if (imagePath == null) {
            return "";
        }
        String name = imagePath.getName();

        return name;
    }

    /**
     * Fills row holders only; the search header fills itself in its constructor and ad holders
     * only get their recycling turned off. Any exception in the try block is caught and ignored. A
     * map that lacks a key such as headline or imageName therefore leaves the row with only the
     * fields set before the failure.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {


        if (viewHolder instanceof ADHolder) {
            // Ad holders are kept out of the recycled pool, so the per-position layout from
            // adViewMap is not handed to another position.
            viewHolder.setIsRecyclable(false);
        }

        if (viewHolder instanceof HomeListHolder) {
            File file;
            try {
                // The map is read at the raw adapter position, so the ad positions in adListMap
                // must match entries in output as the caller built them.
                Map<String, Object> outputMap = output.get(position);
                ((HomeListHolder) viewHolder).title.setText(outputMap.get("headline").toString());
                this.currentPosition = position;
                String label = "";

                String channel = "";
                if (outputMap.get("contentimport") != null) {
                    label = outputMap.get("contentimport").toString();
                }
                if (outputMap.get("label") != null) {
                    channel = outputMap.get("label").toString();
                    if (!"null".equals(channel)) {
                        label += " | " + channel;
                    }
                }
                if (outputMap.get("articleAuthors") != null && !"null".equals(outputMap.get("articleAuthors").toString())) {
                    List<Map<String, String>> authorList = ((List) outputMap.get("articleAuthors"));
                    Map<String, String> map = authorList.get(0);
                    label += " | " + map.get("authorName").toString();

                }

                // The display date needs both the time text and the date text; if either is
                // missing, the time field is cleared so an old value from a recycled row does not
                // stay.
                if (outputMap.get("publishTimeStr") != null && outputMap.get("publishDateStr") != null) {
                    String date = StringUtils.getDisplayDate(outputMap.get("publishTimeStr").toString(), outputMap.get("publishDateStr").toString());
                    ((HomeListHolder) viewHolder).displayTime.setText(date);
                } else {
                    ((HomeListHolder) viewHolder).displayTime.setText("");
                }
                // A value whose text is the literal "null" is treated as no image, in the same way
                // as the other "null" checks in this method.
                String imageName = outputMap.get("imageName").toString();
                preferencesUtils = PreferencesUtils.getInstance(mContext);
                String localSimpleModel = preferencesUtils.getSimpleMode();
                // The image is hidden when simple mode is on. Here the preference is compared with
                // the R.string.enable resource rather than with the fixed text the constructors
                // use.
                if (!"null".equals(imageName)&& !localSimpleModel.equalsIgnoreCase(mContext.getResources().getString(R.string.enable))) {
                    Log.d("test", "result != null? " + outputMap.get("imageName") + "position = " + position);

                    ((HomeListHolder) viewHolder).imgLayout.setVisibility(View.VISIBLE);
                    // Only the first two dot-separated parts are used. A name such as "abc.jpg"
                    // gives base "abc" and extension "jpg". A name with no dot makes urlArray[1]
                    // throw, and the outer catch stops the bind.
                    String[] urlArray = imageName.split("\\.");
                    String url = outputMap.get("prefix").toString();

                    file = new File("");
                    String filePath = "";
                    String path = "";

                    // Tries the three fixed image subfolders in order and stops at the first one
                    // that holds the file. If none holds it, file is left as the last path tried
                    // and url keeps the remote prefix.
                    for (int i = 0; i < 3; i++) {

                        switch (i) {
                            case 0:
                                path = "hket";
                                break;
                            case 1:
                                path = "mt";
                                break;
                            case 2:
                                path = "pt";
                                break;
                        }
                        // Rebuilds the display name without the size suffix, so a name such as
                        // "abc_135.jpg" becomes "abc.jpg".
                        imageName = urlArray[0] + "." + urlArray[1];
                        if (imageName.contains("_135")) {
                            String[] imageArr = imageName.split("_135");
                            imageName = imageArr[0] + imageArr[1];
                        }
                        // Local copies are stored with the suffix; for "abc.jpg" the file looked
                        // for is "abc_135.jpg" inside the found folder's list directory.
                        filePath = urlArray[0] + "_135." + urlArray[1];


                        file = new File(mContext.getFilesDir().getAbsolutePath() + "/iet_text/image/" + path + "/" + ImagePathName(path) + "/list", filePath);
                        Log.d("Recycle", "file = " + file.toString());
                        if (file.exists()) {
                            Log.d("test", "local have slideshow image");
                            // This url is not used when the file exists, because both loaders
                            // below load the File directly; it matters only for the remote
                            // branches.
                            url = "file://" + mContext.getFilesDir().getAbsolutePath() + "/iet_text/image/" + path + "/" + ImagePathName(path) + "/list";

                            break;

                        }

                    }


                    // Names that contain the text gif go to Glide with asGif. All others go to
                    // Picasso.
                    if (imageName.contains("gif") == true) {
                        if (file.exists()) {
                            Glide.with(mContext).load(file).into(((HomeListHolder) viewHolder).imglogo);

                        } else {

                            String imageUrl = "";
                            String rule = "";
                            // The first row asks for the _600 variant and the other rows for _135.
                            // With prefix P, "abc.jpg" at position 2 gives P + "abc_135.jpg".
                            if (position == 0) {
                                rule = urlArray[0] + "_600." + urlArray[1];
                            } else {
                                rule = urlArray[0] + "_135." + urlArray[1];
                            }
                            // Prefixes that contain this fixed rule path take the plain file name
                            // with no size suffix.
                            if (url.contains("/v3/image/channel/001/rule/") == true) {
                                rule = urlArray[0] + "." + urlArray[1];
                            }
                            imageUrl = url + rule;

                            // Uri.parse of the prefix plus the chosen name; no check is made that
                            // the prefix ends with a separator.
                            Glide.with(mContext).load(Uri.parse(imageUrl)).asGif().into(((HomeListHolder) viewHolder).imglogo);
                        }

                    } else {


                        if (file.exists()) {
                            Picasso.with(mContext).load(file).into(((HomeListHolder) viewHolder).imglogo);

                        } else {
                            String imageUrl = "";
                            String rule = "";
                            if (position == 0) {
                                rule = urlArray[0] + "_600." + urlArray[1];
                            } else {
                                rule = urlArray[0] + "_135." + urlArray[1];
                            }
                            if (url.contains("/v3/image/channel/001/rule/") == true) {
                                rule = urlArray[0] + "." + urlArray[1];
                            }
                            imageUrl = url + rule;
                            Picasso.with(mContext).load(Uri.parse(imageUrl)).into(((HomeListHolder) viewHolder).imglogo);


                        }

                    }


                } else {
                    ((HomeListHolder) viewHolder).imgLayout.setVisibility(View.GONE);
                }
                TextView label1 = ((HomeListHolder) viewHolder).bookmarks;
                // These views are null when the inflated layout lacks them, so the icon and
                // channel colour are set only on layouts that have them.
                if (((HomeListHolder) viewHolder).channelIcon != null) {
                    ((HomeListHolder) viewHolder).channelIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "hket-icon.ttf"));
                    ((HomeListHolder) viewHolder).channelIcon.setText(String.valueOf('\ue90a'));
                }
                // The channel name and both icon colours come from the row's channelCode. The
                // colour helper returns a colour resource id, which ContextCompat turns into a
                // colour value.
                if (((HomeListHolder) viewHolder).clockIcon != null) {
                    if (outputMap.get("channelCode") != null) {
                        ((HomeListHolder) viewHolder).channel.setText(StringUtils.getChannelName(outputMap.get("channelCode").toString()));
                        ((HomeListHolder) viewHolder).clockIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "hket-icon.ttf"));
                        ((HomeListHolder) viewHolder).clockIcon.setText(String.valueOf('\ue912'));
                        ((HomeListHolder) viewHolder).channel.setTextColor(ContextCompat.getColor(mContext, ColorUtil.getChannelColorCode(outputMap.get("channelCode").toString())));
                        ((HomeListHolder) viewHolder).channelIcon.setTextColor(ContextCompat.getColor(mContext, ColorUtil.getChannelColorCode(outputMap.get("channelCode").toString())));
                    }

                }


                // Real-time rows hide the image and the clock, and split the publish moment in
                // two: the date goes into displayTime and the time into realTimeValue. This
                // overwrites the date set earlier.
                if (realTime) {
                    ((HomeListHolder) viewHolder).imgLayout.setVisibility(View.GONE);
                    ((HomeListHolder) viewHolder).clockIcon.setVisibility(View.GONE);
                    ((HomeListHolder) viewHolder).realTimeLayout.setVisibility(View.VISIBLE);
                    ((HomeListHolder) viewHolder).realTimeClockIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "hket-icon.ttf"));
                    ((HomeListHolder) viewHolder).realTimeClockIcon.setText(String.valueOf('\ue912'));
                    if (outputMap.get("publishTimeStr") != null && outputMap.get("publishDateStr") != null) {
                        // This local String shadows the realTime field only inside this block.
                        String realTime = StringUtils.getDisplayDate(outputMap.get("publishDateStr").toString());
                        ((HomeListHolder) viewHolder).displayTime.setText(realTime);
                        String time = StringUtils.getDisplayTime(outputMap.get("publishTimeStr").toString());
                        ((HomeListHolder) viewHolder).realTimeValue.setText(time);
                    } else {
                        ((HomeListHolder) viewHolder).realTimeValue.setText("");
                    }
                }
                // On the paper overview list every row shows the paper strip, and the category
                // name is filled in when the map has one.
                if (signatureCode != null && signatureCode.equalsIgnoreCase("paper-list-overview")) {
                    ((HomeListHolder) viewHolder).paperLayout.setVisibility(View.VISIBLE);
                    ((HomeListHolder) viewHolder).paperIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "hket-icon.ttf"));
                    ((HomeListHolder) viewHolder).paperIcon.setText(String.valueOf('\ue90a'));
                    ((HomeListHolder) viewHolder).moreIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "hket-icon.ttf"));
                    ((HomeListHolder) viewHolder).moreIcon.setText(String.valueOf('\ue910'));

                    if (outputMap.get("typeCategoryName") != null) {
                        ((HomeListHolder) viewHolder).paperType.setText(outputMap.get("typeCategoryName").toString());
                    }

                }
                // The expert list shows the label and the authors. The label's toString throws on
                // a missing label key, and the outer catch then ends the bind.
                if (signatureCode != null && signatureCode.equalsIgnoreCase("expert-list")) {
                    ((HomeListHolder) viewHolder).authorLayout.setVisibility(View.VISIBLE);
                    ((HomeListHolder) viewHolder).label.setText(outputMap.get("label").toString());

                    list:
                    {
                        // When there are no authors, both the author text and its indicator are
                        // hidden.
                        if (outputMap.get("articleAuthors") != null && !outputMap.get("articleAuthors").toString().equalsIgnoreCase("null")) {
                            List<Map<String, String>> author = (List) outputMap.get("articleAuthors");
                            String str = "";
                            // Names are joined with " / ": authors A and B give "A / B". The text
                            // is set on every pass, and the last pass leaves the full string.
                            for (int i = 0; i < author.size(); i++) {
                                Map<String, String> displayIteem = author.get(i);
                                if (i == author.size() - 1) {
                                    str += displayIteem.get("authorName").toString();
                                } else {
                                    str += displayIteem.get("authorName").toString() + " / ";
                                }
                                ((HomeListHolder) viewHolder).author.setText(str);
                            }
                        } else {
                            ((HomeListHolder) viewHolder).author.setVisibility(View.GONE);
                            ((HomeListHolder) viewHolder).indicator.setVisibility(View.GONE);
                        }

                    }


                }


            } catch (Exception e) {
            }


        }


    }

    /**
     * Decides the view type and, for an ad position, also prepares the ad view as a side effect.
     * RecyclerView calls this before onCreateViewHolder, and onCreateViewHolder reads ad_layout
     * from here. Ad positions come first, then the search header at position 0, then the
     * first-item row, and every other position is a plain row.
     */
    @Override
    public int getItemViewType(int position) {
        // Ads appear only when simple mode was off when the adapter was built and the position is
        // a key of adListMap.
        if (!adListMap.isEmpty() && checkSimpleMode == false && adListMap.containsKey(position)) {
            // A fresh layout and ad view are made on every call. When the device is offline or the
            // ad entry is disabled, this empty layout becomes the ad row, and the position still
            // counts as an ad.
            ad_layout = new RelativeLayout(mContext);
            recycleAdView = new PublisherAdView(mContext);

            // The ad entry must hold adUnitPath and a Boolean enable value; a missing key throws
            // here.
            if (ConnectivityUtil.isConnected(mContext)) {
                String adUnitPath = "";
                Map<String, Object> adItem = adListMap.get(position);
                adUnitPath = adItem.get("adUnitPath").toString();
                boolean enable = (boolean) adItem.get("enable");


                ArrayList<AdSize> adSizeArray = new ArrayList<AdSize>();
                adSizeArray.addAll(adUtil.getAdSize(adItem));

                // A disabled entry still returns the ad type; its row is just the empty layout.
                if (enable) {
                    // The first call for a position builds and caches the view; later calls take
                    // the cached layout in the else branch.
                    if (!adViewMap.containsKey(position)) {

                        Map<String, String> adTargeting = new HashMap<String, String>();

                        // Section and channel codes are added as targeting only when they are
                        // non-null.
                        if(sectionCode != null){
                            adTargeting.put(adUtil.SECTION, sectionCode);
                        }
                        if(channelCode != null){
                            adTargeting.put(adUtil.CHANNEL, channelCode);
                        }

                        // The ad view made above is replaced by the one that ADUtil builds from
                        // the unit path, the sizes and the targeting.
                        recycleAdView = adUtil.initPublisherAdView(adUnitPath, adSizeArray, adTargeting);
                        RelativeLayout.LayoutParams roomResultParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        roomResultParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        ad_layout.setPadding(0, 15, 0, 15);
                        ad_layout.addView(recycleAdView, roomResultParams);
                        // The cache entry is written before the listener is set, so the failure
                        // callback can find the layout by the captured position.
                        adViewMap.put(position, ad_layout);
                        recycleAdView.setAdListener(new AdListener() {

                            public void onAdLoaded() {
                                super.onAdLoaded();
                            }

                            public void onAdClosed() {
                                super.onAdClosed();

                            }

                            // Empties this position's layout and drops its padding, so that row
                            // shrinks to nothing.
                            public void onAdFailedToLoad(int errorCode) {
                                super.onAdFailedToLoad(errorCode);
                                adViewMap.get(position).removeAllViews();
                                adViewMap.get(position).setPadding(0, 0, 0, 0);

                            }
                        });

                    } else {
                        // Hands back the cached layout, so the holder made for this position wraps
                        // the same view as before.
                        ad_layout = adViewMap.get(position);
                    }

                }

            }


            return ITEM_TYPE.ITEM_TYPE_AD.ordinal();
        } else if (position == 0 && type.equalsIgnoreCase("advanceSearch")) {
            // The search header takes position 0 even when the list is empty, which getItemCount
            // allows for.
            return ITEM_TYPE.ITEM_TYPE_ADVANCE_SEARCH.ordinal();
        } else if (position == 0 && type.equalsIgnoreCase("homeList") && realTime == false && (signatureCode == null || !signatureCode.contains("paper-list") && !signatureCode.contains("expert")) && !headerName.contains("報章")) {

            // Position 0 gets the first-item layout only for home lists that are not real-time and
            // whose signature code, if set, contains neither paper-list nor expert. The header
            // name must also not contain a fixed text.
            return ITEM_TYPE.ITEM_TYPE_FIRST_ITEM.ordinal();
        } else {
            return ITEM_TYPE.ITEM_TYPE_ITEM.ordinal();
        }
    }

    /**
     * Search screens always report at least one row so the search header shows with no results.
     * Other screens report 0 for a null list.
     */
    @Override
    public int getItemCount() {
        if (type.equalsIgnoreCase("advanceSearch")) {
            // An empty or null result list still gives 1, and the header row at position 0 is then
            // the only row.
            return (output != null && !output.isEmpty()) ? output.size() : 1;
        } else {
            return (output == null) ? 0 : output.size();
        }

    }

    /**
     * Holds only the prepared ad layout; it has nothing to bind.
     */
    public class ADHolder extends RecyclerView.ViewHolder {
        public ADHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Row holder. Its constructor looks up the row's views and sets one of two click handlers: one
     * opens the paper tabs, the other opens the article reader.
     */
    public static class HomeListHolder extends RecyclerView.ViewHolder {

        LinearLayout imgLayout;
        LinearLayout realTimeLayout;
        TextView realTimeClockIcon;
        TextView realTimeValue;
        LinearLayout paperLayout;
        TextView paperIcon;
        TextView paperType;
        TextView moreIcon;
        TextView title;
        TextView displayTime;
        TextView channel;
        ImageView imglogo;
        TextView bookmarks;
        TextView channelIcon;
        TextView clockIcon;

        LinearLayout authorLayout;
        TextView author;
        TextView label;
        TextView indicator;

        private ArrayList<Map<String, Object>> urlOutput;
        private ArrayList<Map<String, Object>> subMenuList;


        private Context context;
        private String checkType;
        private Boolean realTime;
        String titleBar;
        String signatureCode;
        List<Object> subMenu = new ArrayList<Object>();
        Integer id;
        Date currentSelectDate;
        /**
         * True when the selected date, or today if no date was given, is a Saturday. The paper
         * click handler reads it to shift tab positions.
         */
        Boolean paperIsSat = false;
        private LinkedHashMap<Integer, Map<String, Object>> adListMap;

        /**
         * Keeps the shared output list, the ad map and the header for use at click time.
         * findViewById returns null for views that the inflated layout lacks, and the bind code
         * checks for some of these.
         */
        HomeListHolder(View itemView, final Context mContext, ArrayList<Map<String, Object>> output, String type, Boolean realTime, final String title, final Boolean advanceSearch, LinkedHashMap<Integer, Map<String, Object>> adList, final String header, Date currentSelectDate, String signCode) {
            super(itemView);

            // ui declare
            this.title = (TextView) itemView.findViewById(R.id.name);
            displayTime = (TextView) itemView.findViewById(R.id.displayTime);
            channel = (TextView) itemView.findViewById(R.id.channel);
            imglogo = (ImageView) itemView.findViewById(R.id.imglogo);
            imgLayout = (LinearLayout) itemView.findViewById(R.id.imgLayout);
            bookmarks = (TextView) itemView.findViewById(R.id.bookmarks);
            channelIcon = (TextView) itemView.findViewById(R.id.channelIcon);
            clockIcon = (TextView) itemView.findViewById(R.id.clockIcon);
            realTimeLayout = (LinearLayout) itemView.findViewById(R.id.realTimeLayout);
            realTimeClockIcon = (TextView) itemView.findViewById(R.id.realTimeClockIcon);
            realTimeValue = (TextView) itemView.findViewById(R.id.realTime);
            paperLayout = (LinearLayout) itemView.findViewById(R.id.paperLayout);
            paperIcon = (TextView) itemView.findViewById(R.id.paperIcon);
            paperType = (TextView) itemView.findViewById(R.id.paperType);
            moreIcon = (TextView) itemView.findViewById(R.id.moreIcon);
            authorLayout = (LinearLayout) itemView.findViewById(R.id.authorLayout);
            author = (TextView) itemView.findViewById(R.id.author);
            label = (TextView) itemView.findViewById(R.id.label);
            indicator = (TextView) itemView.findViewById(R.id.indicator);

            urlOutput = output;
            context = mContext;
            checkType = type;
            this.realTime = realTime;
            this.titleBar = title;
            this.signatureCode = signCode;
            adListMap = adList;
            this.currentSelectDate = currentSelectDate;
            // Only paper overview rows work out the weekday and the submenu and open the tab
            // screen. All other rows open the article reader.
            if (signatureCode != null && signatureCode.equalsIgnoreCase("paper-list-overview")) {
                if(this.currentSelectDate != null) {
                    // The weekday of the chosen date is compared with Calendar.SATURDAY.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(this.currentSelectDate);
                    int day = calendar.get(Calendar.DAY_OF_WEEK);
                    if (day == Calendar.SATURDAY) {
                        paperIsSat = true;
                        Log.d("test", "currentSelectDate is saturday");
                    } else {
                        paperIsSat = false;
                        Log.d("test", "currentSelectDate is not saturday");
                    }
                }else{
                    // With no chosen date, today's weekday from the default calendar is used.
                    int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                    if (day == Calendar.SATURDAY) {
                        paperIsSat = true;
                        Log.d("test", "currentSelectDate is saturday");
                    } else {
                        paperIsSat = false;
                        Log.d("test", "currentSelectDate is not saturday");
                    }
                }
                // Takes the submenu from the first menu entry whose subMenu is not the text "null"
                // and whose signatureCode is the paper overview code. If no entry matches, subMenu
                // stays empty and id stays null.
                List<Map<String, Object>> menuList = new LocalFileUtil(context).getMenuList();

                for (Map<String, Object> menuItem : menuList) {
                    Log.d("test", "menuList " + menuItem.keySet());
                    if (!menuItem.get("subMenu").toString().equalsIgnoreCase("null") && menuItem.get("signatureCode").toString().equalsIgnoreCase("paper-list-overview")) {

                        subMenu = (List<Object>) menuItem.get("subMenu");
                        id = (Integer) menuItem.get("id");
                        break;
                    }
                }
                // Each submenu item is cast to a map so the whole list can go into the intent as a
                // serializable ArrayList.
                subMenuList = new ArrayList<Map<String, Object>>();
                for (Object item : subMenu) {
                    subMenuList.add((Map<String, Object>) item);

                }


                // Opens MainActivity on the paper tabs and selects the tab that matches the
                // clicked row.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        application.trackEvent(mContext, mContext.getResources().getString(R.string.ga_category_common), mContext.getResources().getString(R.string.ga_action_more), mContext.getResources().getString(R.string.ga_action_channel_front));

                        // Starts as the raw adapter position and is replaced below by a 1-based
                        // index that skips ad rows.
                        int position = getPosition();
                        Log.d("HomeListHolder", "onClick--> position = " + position);

                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra("tabsReplace", true);
                        intent.putExtra("menuHeader", false);
                        intent.putExtra("headerName", titleBar);
                        // Passes the menu id minus one. This unboxes id, so a matching menu entry
                        // must have been found in the constructor.
                        intent.putExtra("mainId", id - 1);
                        Log.i("test", "adListMap isEmpty = " + adListMap.isEmpty());

                        // Turns the row into a 1-based tab index, minus the ad rows before it.
                        // With ads at 3 and 10: row 1 gives 2, row 5 gives 5 and row 12 gives 11.
                        if (adListMap != null && !adListMap.isEmpty()) {
                            ArrayList<Object> alist = new ArrayList<Object>(adListMap.keySet());
                            Object[] array = alist.toArray();
                            Log.i("test", "adListMap = " + adListMap.keySet().toString());
                            // Stops at the first ad key greater than the clicked position; i is
                            // then the number of ads before the row. Only when the row is past the
                            // last key does the else branch count every ad.
                            for (int i = 0; i < array.length; i++) {

                                if (getPosition() < Integer.parseInt(array[i].toString())) {
                                    position = getPosition() + 1 - i;
                                    Log.i("test", "adListMap position= " + position);
                                    break;
                                } else if (i == (array.length - 1) && getPosition() >= Integer.parseInt(array[i].toString())) {
                                    position = getPosition() + 1 - (i + 1);
                                    Log.i("test", "adListMap position111= " + position);

                                }
                            }

                        } else {
                            // Without ads the index is simply the position plus one.
                            position = getPosition() + 1;
                        }
                        // shift the tab position by two past the fifth tab when the date is a Saturday
                        if (paperIsSat && position > 5) {
                            position += 2;
                        }

                        intent.putExtra("tabsPAPER", true);
                        intent.putExtra("tabsPosition", position);
                        intent.putExtra("tabsSubMenu", subMenuList);
                        context.startActivity(intent);
                    }
                });

            } else {

                // Opens the article reader with the id list of every article and video row. The
                // position is turned into an index within that list.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = getPosition();
                        Log.d("HomeListHolder", "onClick--> position = " + position);

                        // Stays on this value unless the signature code picks one of the two other
                        // paper types below.
                        String typeFlag = "hket";

                        ArrayList<Map<String, Object>> arraylist = new ArrayList<Map<String, Object>>();
                        // Only rows that have an id and an articleId (or, for a video row, a
                        // videoId) are passed on. This is why the clicked position is adjusted for
                        // header and ad rows below.
                        for (Map<String, Object> urlOutputMap : urlOutput) {
                            Map<String, Object> idMap = new HashMap<String, Object>();
                            if (urlOutputMap.get("id") != null && urlOutputMap.get("articleId") != null) {
                                idMap.put("id", urlOutputMap.get("id"));
                                idMap.put("articleId", urlOutputMap.get("articleId"));
                                arraylist.add(idMap);
                            } else if (urlOutputMap.get("id") != null && urlOutputMap.get("videoId") != null) {
                                idMap.put("id", urlOutputMap.get("id"));
                                idMap.put("videoId", urlOutputMap.get("videoId"));
                                arraylist.add(idMap);
                            }
                        }
                        // FLAG_ACTIVITY_NEW_TASK allows the start from a non-activity context.
                        Intent intent = new Intent(context, ArticleActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        position = getPosition();
                        // On search screens row 0 is the search header, so one is subtracted.
                        if (advanceSearch) {

                            position = getPosition() - 1;
                        }

                        // Subtracts the number of ad rows before the clicked row, in the same way
                        // as the paper handler. With ads at 3 and 10 and no header, row 5 gives 4
                        // and row 12 gives 10.
                        if (!adListMap.isEmpty()) {
                            ArrayList<Object> alist = new ArrayList<Object>(adListMap.keySet());
                            Object[] array = alist.toArray();
                            for (int i = 0; i < array.length; i++) {

                                if (getPosition() < Integer.parseInt(array[i].toString())) {
                                    position = position - i;
                                    break;

                                } else if (i == (array.length - 1) && getPosition() >= Integer.parseInt(array[i].toString())) {
                                    position = position - (i + 1);

                                }
                            }
                        }
                        Log.i("test", "currentPosition adapter position " + position);
                        // When online and that ads entry in the ads map is enabled, the index is
                        // then shifted further.
                        if (ConnectivityUtil.isConnected(mContext)) {
                            Map<String, Map<String, Object>> adsMap = ADUtil.getInstance(mContext).getAdsMap();
                            boolean enable = false;
                            if (!adsMap.isEmpty()) {
                                if (adsMap.containsKey("PS2_AppTx_Detail_Page")) {
                                    enable = (boolean) adsMap.get("PS2_AppTx_Detail_Page").get("enable");
                                }

                            }
                            if (enable) {
                                // Adds one for every full seven by integer division: 15 becomes 15
                                // + 2 = 17 and 6 stays 6.
                                position = position + position / 7;
                            }

                        }

                        intent.putExtra("position", position);
                        intent.putExtra("arraylist", arraylist);
                        // Paper list codes select the mt or pt type; a null or other code keeps
                        // the default.
                        if (signatureCode != null) {
                            if (signatureCode.equalsIgnoreCase("paper-list-mt")) {
                                typeFlag = "mt";
                            } else if (signatureCode.equalsIgnoreCase("paper-list-pt")) {
                                typeFlag = "pt";
                            }
                        }
                        intent.putExtra("type", typeFlag);
                        intent.putExtra("signatureCode", signatureCode);
                        intent.putExtra("title", title);
                        intent.putExtra("headerName", header);
                        intent.putExtra("menuHeader", false);
                        context.startActivity(intent);
                    }
                });

            }

        }


    }

    /**
     * Search header row. Its constructor fills the search box, the clear button and the result
     * count, and opens the search dialog when tapped.
     */
    public static class AdvanceSearchHolder extends RecyclerView.ViewHolder {
        EditText searchView;
        TextView advanceSearchIcon;
        TextView clearButton;
        LinearLayout advanceSearch;
        TextView searchIcon;
        CardView showAdvanceSearch;
        TextView total;


        private View holderView;
        private int size;
        private ArrayList<Map<String, Object>> output;
        private RecyclerViewClickListener itemListener;
        private Context mContext;
        private LinkedHashMap<Integer, Map<String, Object>> adListMap;

        AdvanceSearchHolder(View itemView, final Context mContext, ArrayList<Map<String, Object>> output, String keyword, RecyclerViewClickListener itemListener, Boolean isAdvanceSearch, final Map<String, Object> advanceStatus, int size, LinkedHashMap<Integer, Map<String, Object>> adList) {
            super(itemView);
            this.mContext = mContext;
            this.itemListener = itemListener;
            this.holderView = itemView;
            // Read in the constructor, before the holder is bound. This captured value is what the
            // editor action passes to searchClicked.
            final int position = getPosition();
            this.size = size;
            this.adListMap = adList;

            searchView = (EditText) itemView.findViewById(R.id.searchView);
            advanceSearchIcon = (TextView) itemView.findViewById(R.id.advance_search_icon);
            advanceSearchIcon.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "hket-icon.ttf"));
            advanceSearchIcon.setText(String.valueOf('\ue904'));

            clearButton = (TextView) itemView.findViewById(R.id.clearButton);
            clearButton.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "hket-icon.ttf"));
            clearButton.setTextColor(ContextCompat.getColor(mContext, R.color.footer_not_select));
            clearButton.setText(String.valueOf('\ue911'));

            // The keyword must be non-null; a non-empty one shows the clear button from the start.
            if (!keyword.equalsIgnoreCase("")) {
                clearButton.setVisibility(View.VISIBLE);
            }

            searchView.setText(keyword);
            searchView.addTextChangedListener(new TextWatcher() {


                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Shows the clear button while there is text and makes it INVISIBLE, which
                    // keeps its space, when the text is empty.
                    if (s.length() > 0) {
                        clearButton.setVisibility(View.VISIBLE);
                    } else {
                        clearButton.setVisibility(View.INVISIBLE);
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchView.setText("");
                }
            });

            total = (TextView) itemView.findViewById(R.id.total);
            // A size of 0 shows the zero-result text without any adjustment.
            if (size == 0) {
                total.setText("共0個文章及短片搜尋結果");
            } else {
                // With ads present, one is subtracted for the header row and one more for each ad
                // key inside the output list. Size 22, 22 entries and ads at 3 and 10 give 22 - 1
                // - 2 = 19.
                if (!adListMap.isEmpty()) {
                    this.size = this.size - 1;
                    for (int adPosition : adListMap.keySet()) {
                        // Ad keys at or past the end of the output list are not counted.
                        if (output.size() > adPosition) {
                            this.size = this.size - 1;
                        }
                    }
                }
                total.setText("共" + this.size + "個文章及短片搜尋結果");
            }
            // Sets up the button that opens the advanced search dialog, using the status given to
            // the holder.
            initAdvanceSearch(itemView, advanceStatus);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getPosition();
                    Log.d("AdvanceSearchHolder", "onClick--> position = " + position);

                }
            });
            // Only IME_ACTION_SEND is handled: it clears focus, hides the keyboard and passes the
            // typed text to the listener. Other actions return false so the default handling runs.
            searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        searchView.clearFocus();
                        InputMethodManager in = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        in.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        // Goes through the holder's own listener field; with a null listener this
                        // call throws.
                        AdvanceSearchHolder.this.itemListener.searchClicked(holderView, position, v.getText().toString());
                        handled = true;
                    }

                    return handled;
                }
            });
        }

        /**
         * Opens the advanced search dialog. The dialog gets the current box text and, when
         * present, the earlier advanced status.
         */
        private void initAdvanceSearch(View itemView, final Map<String, Object> advanceStatus) {
            showAdvanceSearch = (CardView) itemView.findViewById(R.id.show_advance_search);
            advanceSearch = (LinearLayout) itemView.findViewById(R.id.advance_search);
            showAdvanceSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SearchDialogFragment newFragment;
                    // A null status starts the dialog with no earlier settings. Otherwise the map
                    // is cast to HashMap, so the caller must have passed a HashMap.
                    if (advanceStatus == null) {
                        newFragment = SearchDialogFragment.newInstence(mContext, itemListener, searchView.getText().toString(), null);
                    } else {
                        newFragment = SearchDialogFragment.newInstence(mContext, itemListener, searchView.getText().toString(), (HashMap<String, Object>) advanceStatus);
                    }

                    // Casts the holder's context to Activity to reach its fragment manager, so the
                    // adapter must be given an activity context on this path.
                    newFragment.show(((Activity) mContext).getFragmentManager(), "SearchDialog");
                }
            });
        }
    }
}
