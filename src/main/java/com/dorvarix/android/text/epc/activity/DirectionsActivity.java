/*
 * Shows a dialog-style screen with three HTML-formatted entries from string resources: a guide
 * entry that returns to StartupMenuActivity, and two entries that open URLs from resources in
 * another app. The close icon finishes the activity, and so does any touch that no child view
 * handles.
 */
package com.dorvarix.android.text.epc.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvarix.android.text.epc.base.BaseSlidingMenuFragmentActivity;
import com.dorvarix.android.text.util.StringUtils;
import com.dorvarix.ps.text.R;

public class DirectionsActivity extends BaseSlidingMenuFragmentActivity {
    private TextView dialogName;
    private ImageView dialogIcon, dialogClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_directions);

        dialogIcon = (ImageView) findViewById(R.id.dialog_icon);
        // Shows the function icon as the header background; the visibility is set explicitly here.
        dialogIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.function_07));
        dialogIcon.setVisibility(View.VISIBLE);

        dialogClose = (ImageView) findViewById(R.id.dialog_close);
        dialogClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        dialogName = (TextView) findViewById(R.id.dialog_name);
        dialogName.setText(getResources().getString(R.string.setting_directions_and_contact_us));

        TextView guideLine = (TextView) findViewById(R.id.guide_line);
        guideLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startupMenuActvity = new Intent(DirectionsActivity.this, StartupMenuActivity.class);
                // With CLEAR_TOP, if StartupMenuActivity is already in the back stack, the
                // activities above it are finished and it comes to the top instead of a new copy
                // being stacked.
                startupMenuActvity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(startupMenuActvity);
            }
        });
        guideLine.setText(Html.fromHtml(getResources().getString(R.string.setting_guide_line)));

        TextView contactUs = (TextView) findViewById(R.id.contact_us);
        contactUs.setText(Html.fromHtml(getResources().getString(R.string.setting_contact_us)));
        contactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String url = getResources().getString(R.string.url_contact_us);
                // An empty URL resource makes the tap do nothing. Otherwise ACTION_VIEW hands the
                // URI to whichever app handles it.
                if (!StringUtils.isEmpty(url)) {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            }
        });

        TextView accountQuery = (TextView) findViewById(R.id.account_query);
        accountQuery.setText(Html.fromHtml(getResources().getString(R.string.setting_account_query)));
        accountQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getResources().getString(R.string.url_account_query);
                // Same rule as the contact entry: an empty resource URL disables the tap.
                if (!StringUtils.isEmpty(url)) {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            }
        });


    }

    /**
     * Runs only for touches that no child view consumed, so tapping outside the clickable entries
     * closes the screen.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }

}
