/*
 * Shows a settings sub-page where the user picks one of two download-limit modes, stored as the
 * literal strings "WIFI only" or "WiFi + Data" through PreferencesUtils. initView creates the icon
 * font once and reuses it for every icon, then marks the row that matches the stored mode. It
 * wires each row so that a tap reports an analytics event, saves the new mode and moves the marker
 * glyph. The marker is shown as the glyph in one TextView and a single space in the other, so
 * after any tap exactly one row shows it.
 */
package com.dorvarix.android.text.epc.activity;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvarix.android.text.epc.EpcApp;
import com.dorvarix.android.text.epc.base.BaseSlidingMenuFragmentActivity;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.ps.text.R;

public class SetLimitDownloadActivity extends BaseSlidingMenuFragmentActivity {

    private TextView wifiOnly;
    private TextView data;
    private TextView downloadLimitIcon;
    private PreferencesUtils preferencesUtils;
    private ImageView headerback;
    private TextView headerLogo;
    private LinearLayout limitDownloadView;
    private LinearLayout wifi;
    private LinearLayout wifi3g;
    private TextView downloadLimitIcon_a;
    private EpcApp application;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_subpage);
        initView();
        application = (EpcApp) getApplication();

    }

    private void initView() {
        preferencesUtils = PreferencesUtils.getInstance(this);
        String limitDownload = preferencesUtils.getLimitDownload();
        wifiOnly = (TextView) findViewById(R.id.wifiOnly);
        // One Typeface is created from the asset font and shared by all icon TextViews on this
        // screen.
        Typeface font = Typeface.createFromAsset(getAssets(), "hket-icon.ttf");
        wifiOnly.setTypeface(font);
        data = (TextView) findViewById(R.id.data);
        data.setTypeface(font);
        // The comparison ignores case. Any stored value other than WIFI only, such as WiFi + Data
        // or an unexpected string, marks the data row. Only one TextView is written here, so the
        // other keeps whatever text the layout gives it.
        if(limitDownload.equalsIgnoreCase("WIFI only"))//WIFI only, WiFi + Data
        {
            wifiOnly.setText(String.valueOf('\ue902'));
        }else
        {
            data.setText(String.valueOf('\ue902'));
        }

        headerback = (ImageView) findViewById(R.id.header_back);
        headerback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        final Resources resources = getResources();
        headerLogo = (TextView) findViewById(R.id.header_logo_button);
        headerLogo.setText(resources.getText(R.string.limit_content_download));
        downloadLimitIcon = (TextView) findViewById(R.id.downloadLimitIcon);
        downloadLimitIcon.setTypeface(font);
        downloadLimitIcon.setText(String.valueOf('\ue923'));
        downloadLimitIcon_a = (TextView) findViewById(R.id.downloadLimitIcon_a);
        downloadLimitIcon_a.setTypeface(font);
        downloadLimitIcon_a.setText(String.valueOf('\ue923'));
        // Reveals this screen's section of the shared setting_subpage layout.
        limitDownloadView = (LinearLayout) findViewById(R.id.limitDownload);
        limitDownloadView.setVisibility(View.VISIBLE);
        wifi = (LinearLayout) findViewById(R.id.wifi);
        wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the choice under the download-limit action before saving, so the event
                // is sent even if the stored value was already WIFI only.
                application.trackEvent(SetLimitDownloadActivity.this,
                        getResources().getString(R.string.ga_category_setting),
                        getResources().getString(R.string.ga_action_download_limit),
                        getResources().getString(R.string.ga_label_wifi_only));
                // This literal must equal the one checked when the screen opens, because it is the
                // only value that marks the Wi-Fi row there.
                preferencesUtils.setLimitDownload("WIFI only");
                wifiOnly.setText(String.valueOf('\ue902'));
                data.setText(" ");
            }
        });
        wifi3g = (LinearLayout) findViewById(R.id.wifi3g);
        wifi3g.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the Wi-Fi plus mobile data label, then saves and moves the marker to the
                // data row while the Wi-Fi row is blanked with a space.
                application.trackEvent(SetLimitDownloadActivity.this,
                        getResources().getString(R.string.ga_category_setting),
                        getResources().getString(R.string.ga_action_download_limit),
                        getResources().getString(R.string.ga_label_wifi_4g));
                preferencesUtils.setLimitDownload("WiFi + Data");
                data.setText(String.valueOf('\ue902'));
                wifiOnly.setText(" ");
            }
        });

    }
}
