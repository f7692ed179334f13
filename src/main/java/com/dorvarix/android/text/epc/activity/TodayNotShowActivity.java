/*
 * Settings subpage with one switch for hiding something for the current day. Turning it on stores
 * today's date as yyyyMMdd in preferences, and turning it off stores an empty string. The switch
 * shows on only when the stored value equals today's date, so the choice lapses on the next day.
 */
package com.dorvarix.android.text.epc.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvarix.android.text.epc.EpcApp;
import com.dorvarix.android.text.epc.base.BaseSlidingMenuFragmentActivity;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.android.text.util.DateUtils;
import com.dorvarix.ps.text.R;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.Date;

public class TodayNotShowActivity extends BaseSlidingMenuFragmentActivity {

    private TextView headerLogo;
    private ImageView headerback;
    private LinearLayout todayNotShowLayout;
    private SwitchButton todayNotShow;
    private TextView todayNotShowIcon;
    private PreferencesUtils preferencesUtils;
    private EpcApp application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_subpage);

        application = (EpcApp) getApplication();
        Log.i("test", "todayNotShowActivity");
        initView();

    }

    private void initView() {
        preferencesUtils = PreferencesUtils.getInstance(this);

        String todayNotShowDate = preferencesUtils.getTodayNotShow() ;

        todayNotShow = (SwitchButton) findViewById(R.id.today_not_show);
        // A date saved yesterday, such as "20240101" read on "20240102", leaves the switch off.
        if(todayNotShowDate.equalsIgnoreCase(DateUtils.dateToString(new Date(),"yyyyMMdd"))){
            todayNotShow.setChecked(true);
        }else{
            todayNotShow.setChecked(false);
        }
        

        headerback = (ImageView) findViewById(R.id.header_back);
        headerback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        headerLogo = (TextView) findViewById(R.id.header_logo_button);

        headerLogo.setText(getResources().getText(R.string.today_not_show));

        todayNotShowIcon = (TextView) findViewById(R.id.todayNotShowIcon);
        todayNotShowIcon.setTypeface(Typeface.createFromAsset(getAssets(), "hket-icon.ttf"));
        // Icon glyph drawn from the font set on the line above.
        todayNotShowIcon.setText(String.valueOf('\ue928'));

        todayNotShowLayout = (LinearLayout) findViewById(R.id.todayNotShow);
        todayNotShowLayout.setVisibility(View.VISIBLE);

        // The listener is attached only after the initial setChecked, so showing the stored state
        // does not write it back to preferences.
        todayNotShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked){
                    preferencesUtils.setTodayNotShow(DateUtils.dateToString(new Date(),"yyyyMMdd"));
                }else{
                    preferencesUtils.setTodayNotShow("");
                }
            }
        });


    }

}
