/*
 * Shows an alert with an update button that opens the store listing for the app id taken from a
 * link. If no app can handle the market scheme, it opens the link itself. newInstance stores the
 * values both in fields and in the fragment arguments, and onCreateDialog reads them back from the
 * arguments.
 */
package com.dorvarix.android.text.epc.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dorvarix.ps.text.R;

public class ForceUpdateDialogFragment extends DialogFragment {

  private String error;
  private String description;
  private String url;

  public static ForceUpdateDialogFragment newInstance(String error, String description, String url) {

    ForceUpdateDialogFragment dialogFragment = new ForceUpdateDialogFragment();
    dialogFragment.setTitle(error);
    dialogFragment.setDescription(description);
    dialogFragment.setUrl(url);
    // Kept in the arguments too, so a dialog the system rebuilds still has them.
    Bundle args = new Bundle();
    args.putString("error", error);
    args.putString("description", description);
    args.putString("url", url);
    dialogFragment.setArguments(args);

    return dialogFragment;
  }

  private void setTitle(String error) {
    this.error = error;
  }

  private void setDescription(String description) {
    this.description = description;
  }

  private void setUrl(String url) {
    this.url = url;
  }

  @Override
  public Dialog onCreateDialog(Bundle icicle) {
    // Values from the arguments overwrite the fields; for a fresh instance they are the same
    // values.
    if (getArguments() != null) {
      error = getArguments().getString("error");
      description = getArguments().getString("description");
      url = getArguments().getString("url");
    }

    AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(error).setMessage(description).setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        // The url must contain "id="; path is everything after its first occurrence. For example,
        // "details?id=a.b.c&x=1" gives "a.b.c&x=1".
        String path = url.split("id=")[1];
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + path)));
        } catch (ActivityNotFoundException ex) {
          // no store app installed, open the plain link instead
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
      }
    }).create();

    return dialog;
  }
}
