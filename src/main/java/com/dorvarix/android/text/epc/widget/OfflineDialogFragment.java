/*
 * Shows a no-network alert with two actions. Retry repeats the click that needed the network: for
 * a ListView it performs an item click at the stored position, and for any other view it calls the
 * view's click handler. Offline read looks up the locally stored menu entry whose signatureCode is
 * "paper-list-overview" and starts MainActivity on its sub-entries. It then either finishes a
 * MenuActivity or hides the menuLayout of the current activity.
 */
package com.dorvarix.android.text.epc.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dorvarix.android.text.epc.activity.MainActivity;
import com.dorvarix.android.text.epc.util.LocalFileUtil;
import com.dorvarix.ps.text.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OfflineDialogFragment extends DialogFragment{

    private View view;
    /**
     * Used only when the stored view is a ListView; the factory without a position leaves it at 0.
     */
    private int position = 0;
    private Activity activity;

    public static OfflineDialogFragment newInstance(View view, Activity activity) {
        OfflineDialogFragment f = new OfflineDialogFragment();
        f.setView(view);
        f.setActivity(activity);
        return f;
    }

    public static OfflineDialogFragment newInstance(View view, int position, Activity activity) {
        OfflineDialogFragment f = new OfflineDialogFragment();
        f.setView(view);
        f.setPosition(position);
        f.setActivity(activity);
        return f;
    }

    private void setActivity(Activity activity) {
        this.activity = activity;
    }

    private void setView(View view) {
        this.view = view;
    }

    private void setPosition(int position) {
        this.position = position;
    }

    @Override
    public Dialog onCreateDialog(Bundle icicle) {
        // A dialog the system rebuilt has lost both fields: it works on the activity now showing
        // it, and its retry only closes it.
        if (activity == null) {
            activity = getActivity();
        }
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.no_network_title)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // repeat the click that needed the network
                        if (view instanceof ListView) {
                            ListView listView = (ListView) view;
                            // A fresh item view is built from the adapter for the click, together
                            // with the adapter's id at that position.
                            listView.performItemClick(listView.getAdapter().getView(position, null, null), position, listView.getItemIdAtPosition(position));
                        } else if (view != null) {
                            view.callOnClick();
                        }
                    }
                })
                .setNegativeButton(R.string.offline_read, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d("test", "activity = " + activity.getClass().getSimpleName());

                        LocalFileUtil localFileUtil = new LocalFileUtil(activity);
                        ArrayList<Map<String, Object>> menuList = localFileUtil.getMenuList();
                        List<Object> subMenu = new ArrayList<>();
                        // If no menu entry matches, mainId stays 0, headerName stays empty and the
                        // sub-entry list stays empty, so the intent carries mainId -1 and an empty
                        // tab list.
                        int mainId = 0;
                        String headerName = "";

                        for (Map<String, Object> menu : menuList) {
                            // Every entry checked must have a signatureCode, or toString throws
                            // NullPointerException. The first match wins.
                            if (menu.get("signatureCode").toString().equalsIgnoreCase("paper-list-overview")) {
                                subMenu = (List) menu.get("subMenu");
                                headerName = menu.get("chiName").toString();
                                // Parsing through toString accepts a number or numeric text; for
                                // example, "7" gives 7, which is sent as mainId 6.
                                mainId = Integer.valueOf(menu.get("id").toString());
                                break;
                            }
                        }

                        ArrayList<Map<String, Object>> subMenuList = new ArrayList<>();
                        // The maps are copied into an ArrayList so the list can be sent as a
                        // Serializable extra.
                        for (Map<String, Object> subMenuMap : (List<Map<String, Object>>)(List<?>)subMenu) {
                            subMenuList.add(subMenuMap);
                        }

                        Intent subMenuIntent = new Intent(activity, MainActivity.class);
                        subMenuIntent.putExtra("tabsReplace", true);
                        subMenuIntent.putExtra("menuHeader", false);
                        subMenuIntent.putExtra("headerName", headerName);
                        subMenuIntent.putExtra("mainId", mainId-1);
                        subMenuIntent.putExtra("tabsSubMenu", subMenuList);
                        activity.startActivity(subMenuIntent);

                        RelativeLayout menuLayout = (RelativeLayout) activity.findViewById(R.id.menuLayout);

                        // Compares the simple class name, so any activity class named MenuActivity
                        // is finished. Any other activity only has its menuLayout hidden, and only
                        // if it has one.
                        if (activity.getClass().getSimpleName().equalsIgnoreCase("MenuActivity")) {
                            activity.finish();
                        } else if (menuLayout != null){
                            menuLayout.setVisibility(View.GONE);
                        }
                    }
                })
                .create();
    }

}
