/*
 * Builds one navigation-drawer row for a title: a colored icon glyph and, when sub-entries are
 * given, a collapsible panel below the row that lists them two per line. The arrow on the row
 * shows or hides that panel. Tapping a sub-entry first checks the network. When offline, it opens
 * an OfflineDialogFragment that can replay the tap. When online, it starts MainActivity with
 * extras naming the section, the chosen tab and the full sub-entry list, records a tracking event
 * through EpcApp, and hides the activity's menuLayout.
 */
package com.dorvarix.android.text.epc.widget;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.dorvarix.android.text.epc.EpcApp;
import com.dorvarix.android.text.epc.activity.MainActivity;
import com.dorvarix.android.text.epc.adapter.DrawerArrayAdapter;
import com.dorvarix.android.text.util.NetworkStateUtils;
import com.dorvarix.ps.text.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One row in the drawer list. getView builds the view from the constructor's values, so the fields
 * are only read after construction, except for the view references that getView stores.
 */
public class DrawerItem implements DrawerSection {

    private String title;
    private LinearLayout linearLayout;
    private boolean highlight;
    private Context context;
    private boolean buttonVisible;
    private Class<?> className;
    private Integer color;
    private boolean needLogin;

    /**
     * Each element must be a Map with a "chiName" value and an Integer "id"; getView casts every
     * element. The list must not be null, and an empty list means the row has no panel.
     */
    private List<Object> subMenu;
    /**
     * The same maps copied into an ArrayList so they can travel as a Serializable intent extra.
     */
    private ArrayList<Map<String, Object>> subMenuList;
    private LinearLayout subItem;
    private TextView rightArrow;
    private Activity activity;
    /**
     * Sent to MainActivity as mainId after subtracting one; for example, id 3 becomes mainId 2.
     */
    private int id;
    private EpcApp application;
    private Boolean addSubMenu;

    public DrawerItem(String title, boolean buttonVisible, Context context, Class<?> className, Integer color, boolean needLogin, List<Object> subMenu, Activity activity, int id) {
        this.title = title;
        this.context = context;
        this.buttonVisible = buttonVisible;
        this.className = className;
        this.color = color;
        this.needLogin = needLogin;

        this.subMenu = subMenu;
        this.activity = activity;
        this.id = id;
        // The activity must be non-null and its Application must be an EpcApp, or this cast throws
        // ClassCastException.
        this.application = (EpcApp) activity.getApplication();
        this.addSubMenu = true;
    }

    @Override
    public int getViewType() {
        return DrawerArrayAdapter.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        // Each call inflates a fresh row and builds the panel's lines from scratch, so panel lines
        // never pile up across calls. linearLayout, subItem and rightArrow always point at the
        // views from the latest call.
        View view = inflater.inflate(R.layout.drawer_list_item, null);
        Log.d("test", "drawItem: gettitle" + getTitle() + " title = " + title);
        linearLayout = (LinearLayout) view.findViewById(R.id.drawer_listItem_linear);

        view.setTag("drawer_listItem");

        subItem = (LinearLayout) view.findViewById(R.id.subItem);

        rightArrow = (TextView)view.findViewById(R.id.drawer_listItem_right_arrow);
        rightArrow.setTypeface(Typeface.createFromAsset(activity.getAssets(), "hket-icon.ttf"));
        // Starts with the glyph that the toggle below pairs with a hidden panel.
        rightArrow.setText(String.valueOf('\ue904'));

        if (!subMenu.isEmpty()) {
            //add subMenu List if not empty

            rightArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("test", "drawItem: rightArrow onclick " + getTitle());

                    // Only GONE and VISIBLE are handled, so a panel in the INVISIBLE state stays
                    // as it is.
                    if (subItem.getVisibility() == View.GONE) {
                        rightArrow.setText(String.valueOf('\ue905'));
                        subItem.setVisibility(View.VISIBLE);
                    } else if (subItem.getVisibility() == View.VISIBLE) {
                        rightArrow.setText(String.valueOf('\ue904'));
                        subItem.setVisibility(View.GONE);
                    }
                }
            });


            Log.d("test", "drawItem: addSubMenu " + getTitle() + " title = " + title);
            subMenuList = new ArrayList<>();
            // The unchecked double cast compiles for any list. An element that is not a Map fails
            // with ClassCastException while this loop copies it.
            for (Map<String, Object> subMenuMap : (List<Map<String, Object>>)(List<?>)subMenu) {
                subMenuList.add(subMenuMap);
            }

            Log.d("test", "drawItem: subMenuList size " + subMenuList.size() + " title = " + title);

            float scale = context.getResources().getDisplayMetrics().density;

            // two sub menu entries per row
            for (int i = 0; i < subMenu.size(); i++) {
                // Each pass consumes two entries: one by the i++ inside the body and one by the
                // loop. With five entries, the lines hold (0,1), (2,3) and (4), and the last line
                // is added by the early break when i reaches 5.
                final LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelOffset(R.dimen.menu_list_height)));
                linearLayout.setGravity(Gravity.CENTER_VERTICAL);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                //TextView name, icon
                final Map<String, Object> mapA = (Map<String, Object>) subMenu.get(i);
                final TextView name1 = new TextView(context);
                // TableLayout.LayoutParams is a LinearLayout.LayoutParams subclass, so its 0.5
                // weight works in this horizontal line; two names at 0.5 split the leftover width
                // evenly.
                TableLayout.LayoutParams params = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);
                params.setMargins(10, 0, 50, 0);
                name1.setLayoutParams(params);
                name1.setText(mapA.get("chiName").toString());
                name1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                // The click handler reads this tag back as an Integer, so "id" must hold an
                // Integer or the click throws ClassCastException.
                name1.setTag(mapA.get("id"));
                name1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(!NetworkStateUtils.isInternetConnected(context)) {
                            // The dialog is given this same view so its retry button can repeat
                            // this click.
                            showOfflineDialog(name1);
                        } else {

                            Intent subMenuIntent = new Intent(context, MainActivity.class);
                            subMenuIntent.putExtra("tabsReplace", true);
                            subMenuIntent.putExtra("menuHeader", false);
                            subMenuIntent.putExtra("headerName", title);
                            subMenuIntent.putExtra("mainId", id - 1);
                            // Sub-entry ids are turned into zero-based tab positions; for example,
                            // id 1 becomes tabsPosition 0.
                            subMenuIntent.putExtra("tabsPosition", (Integer) v.getTag()-1);
                            if (title.equalsIgnoreCase("即時新聞")) {
                                Log.d("test","title equal RealTime");
                                subMenuIntent.putExtra("realTime", true);
                            }
                            if (title.equalsIgnoreCase("短片區")) {
                                Log.d("test","title equal Video");
                                subMenuIntent.putExtra("video", true);
                            }
                            // The whole list is sent so the target can build every tab, and
                            // tabsPosition picks which tab to open.
                            subMenuIntent.putExtra("tabsSubMenu", subMenuList);
                            // The event label joins the section title and the entry name with " -
                            // ".
                            application.trackEvent(activity, activity.getResources().getString(R.string.ga_category_right_drawer), title, title + " - " + mapA.get("chiName").toString());
                            context.startActivity(subMenuIntent);
                            // The activity must contain a menuLayout view, or this line throws
                            // NullPointerException after the new activity has already been
                            // started.
                            activity.findViewById(R.id.menuLayout).setVisibility(View.GONE);

                        }
                    }
                });

                TextView icon1 = new TextView(context);
                LinearLayout.LayoutParams lparams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                lparams1.setMargins(50, 0, 10, 0);
                icon1.setLayoutParams(lparams1);
                icon1.setGravity(Gravity.CENTER);
                icon1.setTypeface(Typeface.createFromAsset(context.getAssets(), "hket-icon.ttf"));
                // color is a color resource id; a null value fails when it is unboxed here.
                icon1.setTextColor(ContextCompat.getColor(context, color));
                icon1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                icon1.setText(String.valueOf('\ue90a'));

                linearLayout.addView(icon1);
                linearLayout.addView(name1);

                i++;

                // An odd entry count leaves the last line with one name, and the loop ends here.
                if(i==subMenu.size()){
                    subItem.addView(linearLayout);
                    break;
                }

                // The second name on the line repeats the same click logic with its own map.
                final Map<String, Object> mapB = (Map<String, Object>) subMenu.get(i);
                final TextView name2 = new TextView(context);
                TableLayout.LayoutParams params2 = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);
                params2.setMargins(10, 0, 10, 0);
                name2.setLayoutParams(params2);
                name2.setText(mapB.get("chiName").toString());
                Log.i("test", "test name1" + mapB.get("chiName").toString());
                name2.setTag(mapB.get("id"));
                name2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                name2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(!NetworkStateUtils.isInternetConnected(context)) {
                            showOfflineDialog(name2);
                        } else {

                            Intent subMenuIntent = new Intent(context, MainActivity.class);
                            subMenuIntent.putExtra("tabsReplace", true);
                            subMenuIntent.putExtra("menuHeader", false);
                            subMenuIntent.putExtra("headerName", title);
                            subMenuIntent.putExtra("mainId", id - 1);
                            subMenuIntent.putExtra("tabsPosition", (Integer) v.getTag()-1);
                            if (title.equalsIgnoreCase("即時新聞")) {
                                Log.d("test","title equal RealTime");
                                subMenuIntent.putExtra("realTime", true);
                            }
                            if (title.equalsIgnoreCase("短片區")) {
                                Log.d("test","title equal Video");
                                subMenuIntent.putExtra("video", true);
                            }
                            subMenuIntent.putExtra("tabsSubMenu", subMenuList);
                            application.trackEvent(activity, activity.getResources().getString(R.string.ga_category_right_drawer), title, title + " - " + mapB.get("chiName").toString());
                            context.startActivity(subMenuIntent);
                            activity.findViewById(R.id.menuLayout).setVisibility(View.GONE);

                        }

                    }
                });

                TextView icon2 = new TextView(context);
                LinearLayout.LayoutParams lparams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                lparams2.setMargins(10, 0, 10, 0);
                icon2.setLayoutParams(lparams2);
                icon2.setGravity(Gravity.CENTER);
                icon2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                icon2.setTypeface(Typeface.createFromAsset(context.getAssets(), "hket-icon.ttf"));
                icon2.setTextColor(ContextCompat.getColor(context, color));
                icon2.setText(String.valueOf('\ue90a'));

                linearLayout.addView(icon2);
                linearLayout.addView(name2);

                subItem.addView(linearLayout);
            }

            addSubMenu = false;

        } else {
            // A row with no sub-entries has no arrow and no click handling for the panel.
            rightArrow.setVisibility(View.GONE);
        }

        TextView drawerListItem = (TextView) view.findViewById(R.id.drawer_listItem_imageView);
        drawerListItem.setTypeface(Typeface.createFromAsset(context.getAssets(), "hket-icon.ttf"));
        drawerListItem.setTextColor(ContextCompat.getColor(context, color));

        // One fixed title gets its own glyph; every other title shares the glyph used by the
        // sub-entries.
        if (title.equalsIgnoreCase("首頁")) {
            drawerListItem.setText(String.valueOf('\ue934'));
        } else {
            drawerListItem.setText(String.valueOf('\ue90a'));
        }

        // Only this title, which is also the one that adds the realTime extra, shows the new_item
        // badge.
        if (title.equalsIgnoreCase("即時新聞")) {
            Log.d("test", "drawItem: new item " + getTitle() + " title = " + title);
            TextView newItem = (TextView)view.findViewById(R.id.new_item);
            newItem.setTypeface(Typeface.createFromAsset(context.getAssets(), "hket-icon.ttf"));
            newItem.setText(String.valueOf('\ue917'));
            newItem.setVisibility(View.VISIBLE);
        }

        TextView drawerListTitle = (TextView) view.findViewById(R.id.drawer_listItem_text);
        drawerListTitle.setText(title);
        // The tag carries the row's target class on the title view.
        drawerListTitle.setTag(className);

        TextView drawerListLogin = (TextView) view.findViewById(R.id.drawer_listItem_login);
        // The login requirement is carried as the text "true" or "false".
        drawerListLogin.setText(String.valueOf(needLogin));

        return view;
    }

    /**
     * Shows the offline dialog so that at most one fragment is tagged "dialog" at a time, because
     * any earlier one is removed in the same transaction. addToBackStack lets Back undo the
     * transaction.
     */
    public void showOfflineDialog(View view) {

        FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();
        Fragment fragment = activity.getFragmentManager().findFragmentByTag("dialog");

        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }

        fragmentTransaction.addToBackStack(null);

        OfflineDialogFragment offlineDialogFragment = OfflineDialogFragment.newInstance(view, activity);
        offlineDialogFragment.show(fragmentTransaction, "dialog");
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Null until getView has run, then the container from the latest call.
     */
    public LinearLayout getLinearLayout() {
        return linearLayout;
    }
    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }
}
