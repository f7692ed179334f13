/*
 * Contract for a drawer list row: its adapter row type, its built view, and its title.
 */
package com.dorvarix.android.text.epc.widget;

import android.view.LayoutInflater;
import android.view.View;

public interface DrawerSection {
    public abstract int getViewType();
    public abstract View getView(LayoutInflater inflater, View convertView);
    public abstract String getTitle();
}
