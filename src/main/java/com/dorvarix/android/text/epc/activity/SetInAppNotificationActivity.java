/*
 * Shows a settings sub-page with one switch for push notifications. It saves the choice through
 * PreferencesUtils and reports each change as an analytics event through EpcApp.trackEvent.
 * initView matches the switch to the stored value before attaching its listener, so only later
 * user toggles save or report anything. onCreate assigns the application field after initView;
 * this works because the listener reads it only when a toggle happens, and by then it is set.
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

import com.dorvarix.android.text.epc.EpcApp;
import com.dorvarix.android.text.epc.base.BaseSlidingMenuFragmentActivity;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.ps.text.R;
import com.kyleduo.switchbutton.SwitchButton;

public class SetInAppNotificationActivity extends BaseSlidingMenuFragmentActivity {

    private SwitchButton push;
    private TextView notificationIcon;
    private PreferencesUtils preferencesUtils;
    private ImageView headerback;
    private TextView headerLogo;
    private LinearLayout notification;
    private TextView notificationIcon_a;
    /**
     * Set in onCreate after initView and read only inside the switch listener, so it must not be
     * used during initView.
     */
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
        String push_th = preferencesUtils.getPushNotification();
        final Resources resources = getResources();
        push = (SwitchButton) findViewById(R.id.push);
        boolean isEnable;
        // The switch is off only when the stored value matches the disable string, ignoring case.
        // Any other value, including the enable string, turns it on.
        isEnable = push_th.equalsIgnoreCase(resources.getString(R.string.disable));
        if (isEnable) {
            push.setChecked(false);
        } else {
            push.setChecked(true);
        }
        headerback = (ImageView) findViewById(R.id.header_back);
        headerback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        headerLogo = (TextView) findViewById(R.id.header_logo_button);
        headerLogo.setText(resources.getText(R.string.msg_favourite));
        notificationIcon_a = (TextView) findViewById(R.id.notificationIcon_a);
        Typeface font = Typeface.createFromAsset(getAssets(), "hket-icon.ttf");
        notificationIcon_a.setTypeface(font);
        notificationIcon_a.setText(String.valueOf('\ue921'));
        // Reveals the notification section of the shared setting_subpage layout, which other
        // settings screens also use.
        notification = (LinearLayout) findViewById(R.id.notification);
        notification.setVisibility(View.VISIBLE);
        push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Both branches save first and then send a setting-category event under the
                // push-preferences action. They differ only in the stored string and in the open
                // or close label.
                if (isChecked) {
                    preferencesUtils.setPushNotification(resources.getString(R.string.enable));

                    application.trackEvent(SetInAppNotificationActivity.this,
                            getResources().getString(R.string.ga_category_setting),
                            getResources().getString(R.string.ga_action_push_preferences),
                            getResources().getString(R.string.ga_action_open_notification));
                } else {
                    preferencesUtils.setPushNotification(resources.getString(R.string.disable));

                    application.trackEvent(SetInAppNotificationActivity.this,
                            getResources().getString(R.string.ga_category_setting),
                            getResources().getString(R.string.ga_action_push_preferences),
                            getResources().getString(R.string.ga_action_close_notification));
                }

            }
        });


    }
}
