/*
 * Shows a settings sub-page with one switch that turns the index bar on or off, and saves the
 * choice through PreferencesUtils. initView reads the stored value and sets the switch to match.
 * It then fills the header and icon and reveals the index-bar section of the shared
 * setting_subpage layout. The change listener is attached only after that, so the first setChecked
 * call does not write back to preferences.
 */
package com.dorvarix.android.text.epc.activity;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvarix.android.text.epc.base.BaseSlidingMenuFragmentActivity;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.ps.text.R;
import com.kyleduo.switchbutton.SwitchButton;

public class SetControlIndexBarActivity extends BaseSlidingMenuFragmentActivity {

    private SwitchButton indexBar;
    private TextView indexBarIcon;
    private PreferencesUtils preferencesUtils;
    private ImageView headerback;
    private TextView headerLogo;
    private LinearLayout indexBarShow;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_subpage);
        initView();
    }

    private void initView() {
        preferencesUtils = PreferencesUtils.getInstance(this);
        String AdsReportShow = preferencesUtils.getIndexBarShow();
        final Resources resources = getResources();
        indexBar = (SwitchButton) findViewById(R.id.index_bar);
        boolean isEnable;
        // The switch is off only when the stored string equals the disable resource string,
        // ignoring case. Any other stored value, including the enable string, leaves the switch
        // on.
        isEnable = AdsReportShow.equalsIgnoreCase(resources.getString(R.string.disable));
        if (isEnable) {
            indexBar.setChecked(false);
        } else {
            indexBar.setChecked(true);
        }
        headerback = (ImageView) findViewById(R.id.header_back);
        headerback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        headerLogo = (TextView) findViewById(R.id.header_logo_button);
        headerLogo.setText(resources.getText(R.string.control_index_bar));
        indexBarIcon = (TextView) findViewById(R.id.indexBarIcon);
        // Icon glyphs come from a font file in the app assets, and the character set below selects
        // one glyph from that font.
        Typeface font = Typeface.createFromAsset(getAssets(), "hket-icon.ttf");
        indexBarIcon.setTypeface(font);
        indexBarIcon.setText(String.valueOf('\ue956'));
        // setting_subpage is shared by several settings screens, so each screen makes only its own
        // section visible.
        indexBarShow = (LinearLayout) findViewById(R.id.indexBarShow);
        indexBarShow.setVisibility(View.VISIBLE);
        // Each toggle writes the enable or disable resource string. These are the same strings
        // that the check above compares against when the screen opens again.
        indexBar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    preferencesUtils.setIndexBarShow(resources.getString(R.string.enable));
                } else {
                    preferencesUtils.setIndexBarShow(resources.getString(R.string.disable));
                }

            }
        });


    }
}
