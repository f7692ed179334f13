/*
 * A LinearLayout that tracks a current state among integer keys, each mapped to a label string.
 * Both constructors load four labels from string resources and start in DOWNLOAD. addState adds or
 * replaces labels, and setState accepts only keys already in the map, so the current state always
 * has a label. getText hands a label to the caller, and nothing here puts it on screen.
 */
package com.dorvarix.android.text.epc.base;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.LinearLayout;

import com.dorvarix.ps.text.R;

public class StateButton extends LinearLayout {

	/**
	 * Keyed by the state constants; keys 0 to 3 are filled at construction.
	 */
	private SparseArray<String>	stateMap;
	private int state;
	private Context context;

	public static final int DOWNLOAD = 0;
	public static final int CONTINUS = 1;
	public static final int PAUSE = 2;
	public static final int DELETE = 3;

	public StateButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		// context must be assigned first, because initDownloadStateMap reads resources through it.
		initDownloadStateMap();
		state = DOWNLOAD;
	}

	public StateButton(Context context)
	{
		super(context);
		this.context = context;
		initDownloadStateMap();
		state = DOWNLOAD;
	}

	/**
	 * Calling this again builds a new map, which drops any states added through addState.
	 */
	public void initDownloadStateMap() {
		stateMap = new SparseArray<String>();
		stateMap.put(DOWNLOAD,
				context.getResources().getString(R.string.download_button_download));
		stateMap.put(CONTINUS,
				context.getResources().getString(R.string.download_button_continue));
		stateMap.put(PAUSE,
				context.getResources().getString(R.string.download_button_pause));
		stateMap.put(DELETE,
				context.getResources().getString(R.string.download_button_delete));
	}

	public String getText(int key) {
		// Returns null for a key that is not in the map.
		return stateMap.get(key);
	}

	public void addState(int key, String value) {
		// An existing key is overwritten, and a new key becomes acceptable to setState.
		stateMap.put(key, value); 
	}

	public void setState(int state) {
		// indexOfKey is negative for unknown keys, so setState(7) is ignored unless addState(7,
		// ...) was called first.
		if (stateMap.indexOfKey(state) >= 0) {
			this.state = state;
			int currentState = this.state;
		}
	}
	public int getState() {
		return state;
	}


}
