/*
 * Settings screen holding one switch that turns simple mode on or off. initView reads the stored
 * mode string and sets the switch to match. Every later toggle sends an analytics event and stores
 * the enable or disable resource string through PreferencesUtils. The back arrow only finishes the
 * activity.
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
import com.dorvarix.ps.text.R;
import com.kyleduo.switchbutton.SwitchButton;

public class SetChangeSimpleModeActivity extends BaseSlidingMenuFragmentActivity {
    private ImageView headerback;
    private TextView headerLogo, simpleModelIcon;
    private LinearLayout simpleModeLayout;
    private PreferencesUtils preferencesUtils;
    private SwitchButton simpleMode;
    private EpcApp application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_subpage);
        application = (EpcApp) getApplication();
        Log.i("test", "simaplemodeactivity");

        initView();
    }

    private void initView(){
        preferencesUtils = PreferencesUtils.getInstance(this);
        String mode = preferencesUtils.getSimpleMode();
        simpleMode = (SwitchButton) findViewById(R.id.simple_mode);

        // The stored value is compared, ignoring case, with the enable string. Any other value,
        // including the disable string, shows the switch off.
        if (mode.equalsIgnoreCase(getResources().getString(R.string.enable))) {
            simpleMode.setChecked(true);
        }else {
            simpleMode.setChecked(false);
        }
        headerback = (ImageView) findViewById(R.id.header_back);
        headerback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetChangeSimpleModeActivity.this.finish();
            }
        });

        headerLogo = (TextView) findViewById(R.id.header_logo_button);
        headerLogo.setText(getResources().getText(R.string.change_simple_mode));

        simpleModelIcon = (TextView) findViewById(R.id.simpleModeIcon);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "hket-icon.ttf");
        simpleModelIcon.setTypeface(typeface);
        // Shows a glyph from the icon font bundled in assets.
        simpleModelIcon.setText(String.valueOf('\uE928'));

        simpleModeLayout = (LinearLayout) findViewById(R.id.simpleMode);
        // setting_subpage is a shared layout, and only this screen's section is made visible.
        simpleModeLayout.setVisibility(View.VISIBLE);


        // The listener is attached after setChecked, so setting the starting state neither sends
        // an event nor rewrites the preference.
        simpleMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    application.trackEvent(SetChangeSimpleModeActivity.this, getResources().getString(R.string.ga_category_setting), getResources().getString(R.string.ga_action_simple_mode), getResources().getString(R.string.ga_label_open));
                    preferencesUtils.setSimpleMode(getResources().getString(R.string.enable));
                } else {
                    application.trackEvent(SetChangeSimpleModeActivity.this, getResources().getString(R.string.ga_category_setting), getResources().getString(R.string.ga_action_simple_mode), getResources().getString(R.string.ga_label_close));
                    preferencesUtils.setSimpleMode(getResources().getString(R.string.disable));
                }
            }
        });
    }
}
