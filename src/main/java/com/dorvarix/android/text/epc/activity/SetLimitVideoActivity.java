/*
 * Shows a dialog-style screen for choosing the video playback limit. It marks the current choice
 * with an arrow and, when the user taps an option, returns that option's label to the calling
 * activity instead of saving it. The stored value is only read here, through
 * PreferencesUtils.getLimitVideoPlay. A touch that no view consumes closes the screen without
 * setting a result.
 */
package com.dorvarix.android.text.epc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvarix.android.text.epc.base.BaseSlidingMenuFragmentActivity;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.ps.text.R;

public class SetLimitVideoActivity extends BaseSlidingMenuFragmentActivity implements View.OnClickListener {
    private ImageView dialogClose;
    private ImageView dialogIcon;
    private TextView dialogName;
    private TextView wifi;
    private TextView wifi3g;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setlimitdownload);

        initView();
    }

    private void initView() {
        dialogIcon = (ImageView) findViewById(R.id.dialog_icon);
        dialogIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.function_03));
        dialogIcon.setVisibility(View.VISIBLE);
        dialogClose = (ImageView) findViewById(R.id.dialog_close);
        dialogClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        dialogName = (TextView) findViewById(R.id.dialog_name);
        dialogName.setText(getResources().getString(R.string.limit_video_download));


        PreferencesUtils preferencesUtils;
        preferencesUtils = PreferencesUtils.getInstance(this);
        String wifidata = preferencesUtils.getLimitVideoPlay();
        final ImageView wifiArrow = (ImageView) findViewById(R.id.wifi_right_arrow);
        final ImageView wifi3gArrow = (ImageView) findViewById(R.id.wifi_3g_right_arrow);

        // The arrow goes on the Wi-Fi row only when the stored value equals the setting_wifi
        // string, ignoring case. Any other value puts the arrow on the Wi-Fi plus mobile row.
        if (wifidata.equalsIgnoreCase(getResources().getString(R.string.setting_wifi))) {
            wifiArrow.setVisibility(View.VISIBLE);
        } else {
            wifi3gArrow.setVisibility(View.VISIBLE);
        }


        wifi = (TextView) findViewById(R.id.select_wifi);
        wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferencesUtils.getInstance(SetLimitVideoActivity.this);
                Intent intent = new Intent();
                // The caller receives the row's displayed text, a CharSequence taken from the
                // TextView, under the extra key limitVideoPlay with result code 127. Code that
                // handles the result must expect that key, that code and the same display text.
                intent.putExtra("limitVideoPlay", wifi.getText());
                setResult(127, intent);
                finish();
            }
        });

        wifi3g = (TextView) findViewById(R.id.select_wifi_3g);
        wifi3g.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferencesUtils.getInstance(SetLimitVideoActivity.this);
                Intent intent = new Intent();
                // This button returns the same key and code as the Wi-Fi row, so the caller can
                // tell the two apart only by the returned text.
                intent.putExtra("limitVideoPlay", wifi3g.getText());
                setResult(127, intent);
                finish();
            }
        });

    }

    /**
     * Called for touches that no view in the window consumes, so tapping empty space dismisses the
     * screen. Returning true marks the event as handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }


    @Override
    public void onClick(View v) {

    }

}
