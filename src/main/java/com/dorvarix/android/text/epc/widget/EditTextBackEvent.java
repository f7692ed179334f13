package com.dorvarix.android.text.epc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditTextBackEvent extends EditText {

	public EditTextBackEvent(Context context) {
		super(context);
	}
	
	public EditTextBackEvent(Context context, AttributeSet set) {
		super(context, set);
	}

	public EditTextBackEvent(Context context, AttributeSet set, int defStyle) {
		super(context, set, defStyle);
	}

	/**
	 * Drops focus when Back is released while the keyboard is up. Back then goes through
	 * dispatchKeyEvent; every other key goes on to the input method.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			
			if(event.getAction()  == KeyEvent.ACTION_UP) {
				clearFocus();
			}
			return super.dispatchKeyEvent(event);
		}
		
		return super.onKeyPreIme(keyCode, event);
	}
}
