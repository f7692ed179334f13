/*
 * "More" page with a back icon and rows for downloading news and for settings, each decorated with
 * glyphs from the icon font. The download row opens DownloadActivity for a result with request
 * code 128, but only when the device is online; otherwise it shows a no-network dialog. The
 * settings row logs an analytics event and opens SettingActivity for a result with request code
 * 130. Both started screens receive menuHeader false.
 */
package com.dorvarix.android.text.epc.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvarix.android.text.epc.EpcApp;
import com.dorvarix.android.text.epc.base.BaseSlidingMenuFragmentActivity;
import com.dorvarix.android.text.util.NetworkStateUtils;
import com.dorvarix.ps.text.R;

public class MoreActivity extends BaseSlidingMenuFragmentActivity {
    private LinearLayout downloadNews , bookmarks, setting;
    private TextView header_back, downloadNewsIcon, downloadNewsRight, bookmarksIcon, booMmarkRight, settingIcon, settingRight;
    /**
     * Application object used to log the settings event.
     */
    private EpcApp application;

    @Override
    public void setContentView() {
        super.setContentView(R.layout.more_page);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (EpcApp) getApplication();
        initView();
    }

    private void initView() {
        header_back = (TextView) findViewById(R.id.header_back);
        // The back icon is optional in the layout; the icon views below it are used without a null
        // check.
        if (header_back != null) {
            Typeface myFont = Typeface.createFromAsset(MoreActivity.this.getAssets(), "hket-icon.ttf");
            header_back.setTypeface(myFont);
            header_back.setText(String.valueOf('\ue901'));

            header_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    finish();

                }
            });
        }
        downloadNewsIcon = (TextView) findViewById(R.id.downloadNewsIcon);
        // The same icon font is loaded again for each view that shows a glyph.
        Typeface myFont = Typeface.createFromAsset(MoreActivity.this.getAssets(), "hket-icon.ttf");
        downloadNewsIcon.setTypeface(myFont);
        downloadNewsIcon.setText(String.valueOf('\ue929'));

        downloadNewsRight = (TextView) findViewById(R.id.downloadNewsRight);
        myFont = Typeface.createFromAsset(MoreActivity.this.getAssets(), "hket-icon.ttf");
        downloadNewsRight.setTypeface(myFont);
        downloadNewsRight.setText(String.valueOf('\ue904'));

        settingIcon = (TextView) findViewById(R.id.settingIcon);
        myFont = Typeface.createFromAsset(MoreActivity.this.getAssets(), "hket-icon.ttf");
        settingIcon.setTypeface(myFont);
        settingIcon.setText(String.valueOf('\ue92b'));

        settingRight = (TextView) findViewById(R.id.settingRight);
        myFont = Typeface.createFromAsset(MoreActivity.this.getAssets(), "hket-icon.ttf");
        settingRight.setTypeface(myFont);
        settingRight.setText(String.valueOf('\ue904'));

        downloadNews = (LinearLayout)findViewById(R.id.downloadNews);

        downloadNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DownloadActivity is opened only when a connection is present.
                if(NetworkStateUtils.isInternetConnected(MoreActivity.this)){
                    Intent intent = new Intent(MoreActivity.this,DownloadActivity.class);
                    intent.putExtra("menuHeader",false);
                    startActivityForResult(intent,128);
                }else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MoreActivity.this);
                    builder.setMessage(getResources().getString(R.string.no_network_title));
                    // The OK button only dismisses the dialog; it performs no other action.
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.create().show();
                }
            }
        });

        setting = (LinearLayout)findViewById(R.id.setting);

        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is logged before navigating, with the setting label under the other
                // category.
                application.trackEvent(MoreActivity.this, getResources().getString(R.string.ga_category_other), getResources().getString(R.string.ga_action_more), getResources().getString(R.string.ga_label_setting));

                Intent intent = new Intent(MoreActivity.this,SettingActivity.class);
                intent.putExtra("menuHeader",false);
                // Request code 130 tells a settings result apart from the download result (128).
                startActivityForResult(intent,130);
            }
        });


    }
}
