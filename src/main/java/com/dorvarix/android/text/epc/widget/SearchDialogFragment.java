/*
 * Shows an advanced-search dialog whose factory packs a keyword, a Parcelable click listener and
 * optional saved selections into the fragment arguments. onCreateView reads them back, logs a
 * screen view, inflates the layout, then calls initSearch and initSpinner in that order. The
 * search button builds a space-joined summary of the choices for an analytics event, hands the
 * root view and keyword to the listener, and dismisses the dialog. The reset button returns every
 * spinner to its first item and clears the stock field.
 */
package com.dorvarix.android.text.epc.widget;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorvarix.android.text.epc.EpcApp;
import com.dorvarix.ps.text.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mehdi.sakout.fancybuttons.FancyButton;

public class SearchDialogFragment extends DialogFragment {

    /**
     * The view fields are assigned in initSearch and initSpinner and are read later by the click
     * handlers.
     */
    EditText stock;
    FancyButton btnReset;
    FancyButton btnAdvanceSearch;
    private TextView closeIcon;
    Spinner timeSearchSpinner, channelSearchSpinner, columnSearchSpinner, authorSearchSpinner;
    private RecyclerViewClickListener mListener;
    private EpcApp application;
    /**
     * Taken from the arguments; it appears in the analytics summary only when it is non-empty.
     */
    private String keyword;
    /**
     * Saved choices used only to restore the form: Integer positions under "time", "channel",
     * "column" and "author", plus a "stock" value. Stays null when the caller passed none.
     */
    private Map<String, Object> advanceStatus;

    /**
     * The map is stored only when it is non-null, so a missing key later leaves advanceStatus null
     * and the spinners keep their defaults.
     */
    public static final SearchDialogFragment newInstence(Context instance, RecyclerViewClickListener listener, String keyword, HashMap<String, Object> advanceStatus) {
        SearchDialogFragment sdl = new SearchDialogFragment();
        Bundle args = new Bundle(1);
        args.putString("keyword", keyword);
        args.putParcelable("listener", listener);
        if (null != advanceStatus)
            args.putSerializable("advanceStatus", advanceStatus);
        sdl.setArguments(args);
        return sdl;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (null != getActivity()) {
            application = (EpcApp) getActivity().getApplication();
        }

        String screenName = getActivity().getResources().getString(R.string.ga_screen_high_level_search);
        application.trackSreen(getActivity(), screenName);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The listener travels through the Bundle, so it must be Parcelable.
        mListener = getArguments().getParcelable("listener");
        if (null != getArguments().getSerializable("advanceStatus")) {
            advanceStatus = (Map<String, Object>) getArguments().getSerializable("advanceStatus");
        }
        keyword = getArguments().getString("keyword");

        // The two-argument inflate attaches the layout to container when container is non-null.
        View mView = inflater.inflate(R.layout.advance_search_dialog,
                container);

        // initSearch must run first because it assigns stock, and initSpinner writes to stock when
        // it restores saved choices.
        initSearch(mView);
        initSpinner(mView);

        return mView;
    }

    public void initSearch(final View v) {
        btnAdvanceSearch = (FancyButton) v.findViewById(R.id.btn_advance_search);
        btnReset = (FancyButton) v.findViewById(R.id.btn_reset);
        stock = (EditText) v.findViewById(R.id.stock);
        closeIcon = (TextView) v.findViewById(R.id.closeIcon);
        // The icon font is loaded from the app's assets each time the view is created.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "hket-icon.ttf");
        closeIcon.setTypeface(font);

        // This is a code point drawn by the icon font set on closeIcon above, not ordinary text.
        char cross = 0xe901;

        closeIcon.setText(String.valueOf(cross));

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        btnAdvanceSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("test", "timeSearchSpinner " + timeSearchSpinner.getSelectedItem().toString() +
                        "channelSearchSpinner " + channelSearchSpinner.getSelectedItem().toString() +
                        "columnSearchSpinner " + columnSearchSpinner.getSelectedItem().toString());

                // The keyword entry is added only when the keyword is non-empty, the four spinner
                // entries are always added, and the stock entry only when the field has text. For
                // example, keyword "abc" with an empty stock field gives five entries.
                ArrayList<String> status = new ArrayList<String>();

                if (!keyword.toString().equals("")) {
                    status.add("文章及短片：" + keyword);
                }

                status.add("選擇時間：" + timeSearchSpinner.getSelectedItem().toString());
                status.add("選擇頻道：" + channelSearchSpinner.getSelectedItem().toString());
                status.add("選擇欄名：" + columnSearchSpinner.getSelectedItem().toString());
                status.add("選擇作者：" + authorSearchSpinner.getSelectedItem().toString());

                if (!stock.getText().toString().equals("")) {
                    status.add("股票編號：" + stock.getText().toString());
                }

                String statusText = "";
                // Every entry except the last gets a trailing space, so entries A, B and C become
                // "A B C" with no trailing space.
                for (int i = 0; i < status.size(); i++) {
                    statusText += i != status.size() - 1 ? status.get(i) + " " : status.get(i);
                }

                // The joined summary is sent as the label of the search analytics event.
                application.trackEvent(getActivity(), getActivity().getString(R.string.ga_category_search), getActivity().getString(R.string.ga_action_high_level_search), statusText);
                // The listener receives the dialog's root view, not the clicked button
                mListener.advanceSearchClicked(v, keyword);
                dismiss();
            }
        });
        // Reset leaves the keyword untouched; position 0 is the first entry of each spinner's
        // string array.
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeSearchSpinner.setSelection(0);
                channelSearchSpinner.setSelection(0);
                columnSearchSpinner.setSelection(0);
                authorSearchSpinner.setSelection(0);
                stock.setText("");
            }
        });
    }

    private void initSpinner(View v) {
        // Each spinner gets its own ArrayAdapter, built from a string array resource and the
        // shared spinner_item row layout.
        ArrayAdapter<String> timeSearchAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_item, getActivity().getResources().getStringArray(R.array.timesearch));

        timeSearchSpinner = (Spinner) v.findViewById(R.id.timeSearch);
        timeSearchSpinner.setAdapter(timeSearchAdapter);

        ArrayAdapter<String> channelSearchAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_item, getActivity().getResources().getStringArray(R.array.channelsearch));

        channelSearchSpinner = (Spinner) v.findViewById(R.id.channelSearch);
        channelSearchSpinner.setAdapter(channelSearchAdapter);

        ArrayAdapter<String> columnSearchAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_item, getActivity().getResources().getStringArray(R.array.columnsearch));

        columnSearchSpinner = (Spinner) v.findViewById(R.id.columnSearch);
        columnSearchSpinner.setAdapter(columnSearchAdapter);

        ArrayAdapter<String> authorSearchAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_item, getActivity().getResources().getStringArray(R.array.authorsearch));

        authorSearchSpinner = (Spinner) v.findViewById(R.id.authorSearch);
        authorSearchSpinner.setAdapter(authorSearchAdapter);

        // Restoring casts each stored value to Integer and uses it as a spinner position, so it
        // must be within the size of that spinner's array. The stock value is restored through
        // toString.
        if (null != advanceStatus) {
            timeSearchSpinner.setSelection((Integer) advanceStatus.get("time"));
            channelSearchSpinner.setSelection((Integer) advanceStatus.get("channel"));
            columnSearchSpinner.setSelection((Integer) advanceStatus.get("column"));
            authorSearchSpinner.setSelection((Integer) advanceStatus.get("author"));
            stock.setText(advanceStatus.get("stock").toString());
        }
    }
}
