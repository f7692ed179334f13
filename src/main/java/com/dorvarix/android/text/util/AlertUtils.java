/*
 * Shows short messages to the user: a reused toast, a one-button informational dialog and a
 * two-button confirmation dialog.
 */
package com.dorvarix.android.text.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.dorvarix.android.flip.R;

public class AlertUtils {
	/**
	 * One toast is shared across calls, so a new message replaces the visible text instead of
	 * queuing another toast. It keeps the context from the first call.
	 */
	private static Toast toast;

	public static void showAlertBox(Context context, String message){
		if(message == null || message.equals("")) return;
		if(toast==null){
			toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
		}
		toast.setText(message);
		toast.show();
	}

	public static void showDialog(Context context, String title, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if(title!=null && !title.equals("")){
			builder.setTitle(title);
		}
		// Without a message nothing is shown, even if a title was given.
		if(message!=null && !message.equals("")){
			builder.setMessage(message);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			});
			builder.create().show();
		}
	}

	/**
	 * The same listener receives both buttons and tells them apart by its which argument,
	 * BUTTON_POSITIVE or BUTTON_NEGATIVE.
	 */
	public static void showConfirmDialog(Context context, String title, String message, DialogInterface.OnClickListener listener){
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setTitle(title)
				.setPositiveButton(R.string.ok, listener)
				.setNegativeButton(R.string.cancel,listener)
				.show();
	}
}
