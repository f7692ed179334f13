package com.dorvarix.android.text.epc.widget;

import android.os.Parcelable;
import android.view.View;

/**
 * Receives the search actions of the search list and of the advanced search dialog. It is a
 * Parcelable because SearchDialogFragment carries it in its arguments bundle.
 */
public interface RecyclerViewClickListener extends Parcelable {

    /** A search started from the search row of the list at position, with the keyword typed. */
    void searchClicked(View v, int position, String keyword);

    /** An advanced search confirmed in the dialog, with the keyword typed there. */
    void advanceSearchClicked(View v, String keyword);
}
