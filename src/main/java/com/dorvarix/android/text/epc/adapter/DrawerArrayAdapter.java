/*
 * Feeds the navigation drawer list from DrawerSection items and lets each section choose its row
 * type and build its own row view. The adapter itself only reports row-type counts and delegates
 * rendering to the section.
 */
package com.dorvarix.android.text.epc.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dorvarix.android.text.epc.widget.DrawerSection;

import java.util.List;

public class DrawerArrayAdapter extends ArrayAdapter<DrawerSection> {
    private LayoutInflater mInflater;

    public DrawerArrayAdapter(Context context, List<DrawerSection> sections) {
        super(context, 0, sections);
        mInflater = LayoutInflater.from(context);
    }

    public static enum RowType {
        LIST_ITEM, HEADER_ITEM, HEADER_LOGIN_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per RowType constant, so each section's getViewType value must fall
        // between 0 and this count minus one for ListView recycling to accept it.
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Log.d("test", "drawItem: position = " + position + " getItem(position) " + getItem(position).getTitle());
        return getItem(position).getView(mInflater, convertView);

    }
}
