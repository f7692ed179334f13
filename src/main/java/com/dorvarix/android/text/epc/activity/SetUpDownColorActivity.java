/*
 * Shows a settings sub-page for choosing which colour marks a rise and which marks a fall. The
 * choice is stored as the literal strings "Up Red Down Green" or "Up Green Down Red" through
 * PreferencesUtils. initView creates the icon font once and marks the row that matches the stored
 * scheme with a glyph. It wires both rows so that a tap sends an analytics event, saves the scheme
 * and moves the glyph. onCreate sets the application field after initView, which works because the
 * field is read only inside the tap listeners.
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

public class SetUpDownColorActivity extends BaseSlidingMenuFragmentActivity {

    private TextView greenUp;
    private TextView redUp;
    private TextView upDownColorIcon;
    private PreferencesUtils preferencesUtils;
    private ImageView headerback;
    private TextView headerLogo;
    private LinearLayout changeUpDownColor;
    private LinearLayout green;
    private LinearLayout red;
    private TextView upDownColorIcon_a;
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
        String upDownColor = preferencesUtils.getUpDownColor();
        greenUp = (TextView) findViewById(R.id.green_up);
        Typeface font = Typeface.createFromAsset(getAssets(), "hket-icon.ttf");
        greenUp.setTypeface(font);
        redUp = (TextView) findViewById(R.id.red_up);
        redUp.setTypeface(font);
        // The check is case-insensitive. Any value other than Up Red Down Green, including the
        // other scheme or an unexpected string, marks the green-up row. Only that one TextView is
        // written, and the other keeps its layout text.
        if(upDownColor.equalsIgnoreCase("Up Red Down Green"))//Up Red Down Green, Up Green Down Red
        {
            redUp.setText(String.valueOf('\ue902'));
        }else
        {
            greenUp.setText(String.valueOf('\ue902'));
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
        headerLogo.setText(resources.getText(R.string.change_up_down_color));
        upDownColorIcon = (TextView) findViewById(R.id.upDownColorIcon);
        upDownColorIcon.setTypeface(font);
        upDownColorIcon.setText(String.valueOf('\ue922'));
        // The same glyph is placed in both icon views of this section, sharing the font created
        // above.
        upDownColorIcon_a = (TextView) findViewById(R.id.upDownColorIcon_a);
        upDownColorIcon_a.setTypeface(font);
        upDownColorIcon_a.setText(String.valueOf('\ue922'));
        // Reveals this screen's section of the shared setting_subpage layout.
        changeUpDownColor = (LinearLayout) findViewById(R.id.change_up_down_color);
        changeUpDownColor.setVisibility(View.VISIBLE);
        green = (LinearLayout) findViewById(R.id.greenUp);
        green.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event is sent before saving on every tap, even when the chosen scheme is
                // already stored.
                application.trackEvent(SetUpDownColorActivity.this,
                        getResources().getString(R.string.ga_category_setting),
                        getResources().getString(R.string.ga_action_color_conversion),
                        getResources().getString(R.string.ga_label_green_up));
                preferencesUtils.setUpDownColor("Up Green Down Red");
                greenUp.setText(String.valueOf('\ue902'));
                // The marker moves by writing the glyph to the chosen row and a single space to
                // the other.
                redUp.setText(" ");
            }
        });
        red = (LinearLayout) findViewById(R.id.redUp);
        red.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same category and action as the green row and differs only in the label
                // resource.
                application.trackEvent(SetUpDownColorActivity.this,
                        getResources().getString(R.string.ga_category_setting),
                        getResources().getString(R.string.ga_action_color_conversion),
                        getResources().getString(R.string.ga_label_green_down));
                // This literal must equal the one checked when the screen opens, because it is the
                // only value that marks the red-up row there.
                preferencesUtils.setUpDownColor("Up Red Down Green");
                redUp.setText(String.valueOf('\ue902'));
                greenUp.setText(" ");
            }
        });

    }

}
