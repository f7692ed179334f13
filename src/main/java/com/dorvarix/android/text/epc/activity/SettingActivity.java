/*
 * Builds the settings screen: it styles a fixed set of icon text views with an icon font, shows
 * the app name and version, and wires each setting row to a click handler. onCreate inflates the
 * layout and stores the EpcApp instance before calling initView, which does every view lookup and
 * so must run after setContentView. Most rows open their own sub-screen with
 * startActivityForResult, some after sending an analytics event through the shared EpcApp; the
 * terms row instead opens a web page in an outside viewer. onActivityResult saves a returned
 * video-play limit into PreferencesUtils, and touches that reach the activity are consumed.
 */
package com.dorvarix.android.text.epc.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvarix.android.text.epc.EpcApp;
import com.dorvarix.android.text.epc.base.BaseSlidingMenuFragmentActivity;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.android.text.util.SystemUtils;
import com.dorvarix.ps.text.R;

public class SettingActivity extends BaseSlidingMenuFragmentActivity implements
		View.OnClickListener {
	
	/**
	 * Application object cast to EpcApp in onCreate; the contact-us, push, user-guide and terms
	 * listeners use it to send analytics events, so it is set before initView attaches them.
	 */
	private EpcApp application;
	private ProgressDialog prodia;

	// setting fields
	private LinearLayout textSize, pushNotification, changeUpDownColor,
			limitContentDownload, clearAllData, controlIndexBar,
			changeSimpleMode, todayNotShow, inAppHistory, contactUs, userGuide,
			termsAndConditions;
			
	/**
	 * Left-hand icon views; initView gives each one the hket-icon.ttf asset font and a single code
	 * point, and versionIcon sits beside the version label.
	 */
	private TextView textSizeIcon, notificationIcon, upDownColorIcon, downloadLimitIcon, clearAllDataIcon, controlIndexBarIcon
	, contactUsIcon, userGuideIcon, conditionsIcon, changeSimpleModeIcon, todayNotShowIcon, inAppHistoryIcon, versionIcon;
	
	/**
	 * Right-hand views, one per row; initView sets every one of them to the same code point,
	 * 0xe904, in the same font.
	 */
	private TextView textSizeRight, notificationRight, upDownColorRight, downloadLimitRight, clearAllDataRight, controlIndexBarRight
	, contactUsRight, userGuideRight, conditionsRight, changetSimpleModeRight, todayNotShowRight, inAppHistoryRight;
	
	/**
	 * Label that shows the app name, a space and the installed version name.
	 */
	private TextView versionNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The layout must be inflated first, because initView casts the results of findViewById
		// for ids that are expected to exist in activity_setting.
		setContentView(R.layout.activity_setting);
		application = (EpcApp)getApplication();

		initView();

	}

	/**
	 * Init the view, including header view
	 */
	private void initView() {

		// Only the back button is null-checked, so a layout without header_back still loads;
		// tapping it just closes this screen.
		ImageView backBtn = (ImageView) findViewById(R.id.header_back);
		
		if (backBtn != null){
			backBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		
		/**********************IMG ICON***********************/
		textSizeIcon = (TextView) findViewById(R.id.textSizeIcon);
		// Each icon view gets the icon font and one character from the Unicode private-use range,
		// so what appears is whatever glyph the font maps to that code point, not readable text.
		textSizeIcon.setTypeface(Typeface.createFromAsset(getAssets(),
				"hket-icon.ttf"));
		textSizeIcon.setText(String.valueOf((char) 0xe920));
		
		textSizeRight = (TextView) findViewById(R.id.textSizeRight);
		textSizeRight.setTypeface(Typeface.createFromAsset(getAssets(),
				"hket-icon.ttf"));
		// The same right-hand code point, 0xe904, is repeated on every row, so all rows end with
		// an identical marker.
		textSizeRight.setText(String.valueOf((char) 0xe904));
		
		notificationIcon = (TextView) findViewById(R.id.notificationIcon);
		notificationIcon.setTypeface(Typeface.createFromAsset(getAssets(),
				"hket-icon.ttf"));
		notificationIcon.setText(String.valueOf((char) 0xe921));
		
		notificationRight = (TextView) findViewById(R.id.notificationRight);
		notificationRight.setTypeface(Typeface.createFromAsset(getAssets(),
				"hket-icon.ttf"));
		notificationRight.setText(String.valueOf((char) 0xe904));
		
		upDownColorIcon = (TextView) findViewById(R.id.upDownColorIcon);
		upDownColorIcon.setTypeface(Typeface.createFromAsset(getAssets(),
				"hket-icon.ttf"));
		upDownColorIcon.setText(String.valueOf((char) 0xe922));
		
		upDownColorRight = (TextView) findViewById(R.id.upDownColorRight);
		upDownColorRight.setTypeface(Typeface.createFromAsset(getAssets(),
				"hket-icon.ttf"));
		upDownColorRight.setText(String.valueOf((char) 0xe904));
		
		downloadLimitIcon = (TextView) findViewById(R.id.downloadLimitIcon);
		downloadLimitIcon.setTypeface(Typeface.createFromAsset(getAssets(),
				"hket-icon.ttf"));
		downloadLimitIcon.setText(String.valueOf((char) 0xe923));	
		
		downloadLimitRight = (TextView) findViewById(R.id.downloadLimitRight);
		downloadLimitRight.setTypeface(Typeface.createFromAsset(getAssets(),
				"hket-icon.ttf"));
		downloadLimitRight.setText(String.valueOf((char) 0xe904));	
		
		clearAllDataIcon = (TextView) findViewById(R.id.clearAllDataIcon);
		clearAllDataIcon.setTypeface(Typeface.createFromAsset(getAssets(),
				"hket-icon.ttf"));
		clearAllDataIcon.setText(String.valueOf((char) 0xe924));	
		
		clearAllDataRight = (TextView) findViewById(R.id.clearAllDataRight);
		clearAllDataRight.setTypeface(Typeface.createFromAsset(getAssets(),
				"hket-icon.ttf"));
		clearAllDataRight.setText(String.valueOf((char) 0xe904));	
		
		controlIndexBarIcon = (TextView) findViewById(R.id.controlIndexBarIcon);
		controlIndexBarIcon.setTypeface(Typeface.createFromAsset(getAssets(),
				"hket-icon.ttf"));
		controlIndexBarIcon.setText(String.valueOf((char) 0xe956));		
		
		controlIndexBarRight = (TextView) findViewById(R.id.controlIndexBarRight);
		controlIndexBarRight.setTypeface(Typeface.createFromAsset(getAssets(),
				"hket-icon.ttf"));
		controlIndexBarRight.setText(String.valueOf((char) 0xe904));
		
		contactUsIcon = (TextView) findViewById(R.id.contactUsIcon);
		contactUsIcon.setTypeface(Typeface.createFromAsset(getAssets(),
				"hket-icon.ttf"));
		contactUsIcon.setText(String.valueOf((char) 0xe925));
		
		contactUsRight = (TextView) findViewById(R.id.contactUsRight);
		contactUsRight.setTypeface(Typeface.createFromAsset(getAssets(),
				"hket-icon.ttf"));
		contactUsRight.setText(String.valueOf((char) 0xe904));
		
		userGuideIcon = (TextView) findViewById(R.id.userGuideIcon);
		userGuideIcon.setTypeface(Typeface.createFromAsset(getAssets(),
				"hket-icon.ttf"));
		userGuideIcon.setText(String.valueOf((char) 0xe926));
		
		userGuideRight = (TextView) findViewById(R.id.userGuideRight);
		userGuideRight.setTypeface(Typeface.createFromAsset(getAssets(),
				"hket-icon.ttf"));
		userGuideRight.setText(String.valueOf((char) 0xe904));
		
		conditionsIcon = (TextView) findViewById(R.id.conditionsIcon);
		conditionsIcon.setTypeface(Typeface.createFromAsset(getAssets(),
				"hket-icon.ttf"));
		conditionsIcon.setText(String.valueOf((char) 0xe927));	
		
		conditionsRight = (TextView) findViewById(R.id.conditionsRight);
		conditionsRight.setTypeface(Typeface.createFromAsset(getAssets(),
				"hket-icon.ttf"));
		conditionsRight.setText(String.valueOf((char) 0xe904));	
		
		changeSimpleModeIcon = (TextView) findViewById(R.id.changeSimpleModeIcon);
		changeSimpleModeIcon.setTypeface(Typeface.createFromAsset(getAssets(),
				"hket-icon.ttf"));
		changeSimpleModeIcon.setText(String.valueOf((char) 0xe928));	
		
		changetSimpleModeRight = (TextView) findViewById(R.id.changeSimpleModeRight);
		changetSimpleModeRight.setTypeface(Typeface.createFromAsset(getAssets(),
				"hket-icon.ttf"));
		changetSimpleModeRight.setText(String.valueOf((char) 0xe904));	

		todayNotShowIcon = (TextView) findViewById(R.id.todayNotShowIcon);
		todayNotShowIcon.setTypeface(Typeface.createFromAsset(getAssets(),
				"hket-icon.ttf"));
		// The simple-mode, today-not-show and in-app-history icons all use code point 0xe928, so
		// they draw the same glyph.
		todayNotShowIcon.setText(String.valueOf((char) 0xe928));	
		
		todayNotShowRight = (TextView) findViewById(R.id.todayNotShowRight);
		todayNotShowRight.setTypeface(Typeface.createFromAsset(getAssets(),
				"hket-icon.ttf"));
		todayNotShowRight.setText(String.valueOf((char) 0xe904));
		
		inAppHistoryIcon = (TextView) findViewById(R.id.inAppHistoryIcon);
		inAppHistoryIcon.setTypeface(Typeface.createFromAsset(getAssets(),
				"hket-icon.ttf"));
		inAppHistoryIcon.setText(String.valueOf((char) 0xe928));	
		
		inAppHistoryRight = (TextView) findViewById(R.id.inAppHistoryRight);
		inAppHistoryRight.setTypeface(Typeface.createFromAsset(getAssets(),
				"hket-icon.ttf"));
		inAppHistoryRight.setText(String.valueOf((char) 0xe904));
		
		versionIcon = (TextView) findViewById(R.id.versionIcon);
		versionIcon.setTypeface(Typeface.createFromAsset(getAssets(),
				"hket-icon.ttf"));
		// versionIcon reuses 0xe927, the same code point as the terms-and-conditions icon.
		versionIcon.setText(String.valueOf((char) 0xe927));	
		
		versionNum = (TextView) findViewById(R.id.versionNo);
		
		// Joins the app_name string resource, one space and the version name from
		// SystemUtils.getVersionName; for a name X and version name V the label reads "X V".
		versionNum.setText(getResources().getString(R.string.app_name) + " " + SystemUtils.getVersionName(getApplicationContext()));		

		/**
		 * Setting
		 */
		// Text size
		textSize = (LinearLayout) findViewById(R.id.text_size);
		// Push Notifications
		pushNotification = (LinearLayout) findViewById(R.id.push_notification);
		// Up Down Color
		changeUpDownColor = (LinearLayout) findViewById(R.id.change_up_down_color);
		// Limit Content Download
		limitContentDownload = (LinearLayout) findViewById(R.id.limit_content_download);
		// Clear All Data
		clearAllData = (LinearLayout) findViewById(R.id.clear_all_data);
		// Control Index Bar
		controlIndexBar = (LinearLayout) findViewById(R.id.control_index_bar);
		// Change Simple Mode
		changeSimpleMode = (LinearLayout) findViewById(R.id.change_simple_mode);
		// Today Not Show
		todayNotShow = (LinearLayout) findViewById(R.id.today_not_show);
		// IAP History
		inAppHistory = (LinearLayout) findViewById(R.id.in_app_history); 
		// Contact Us
		contactUs = (LinearLayout) findViewById(R.id.contact_us);
		// User Guide
		userGuide = (LinearLayout) findViewById(R.id.user_guide);
		// Terms and Conditions
		termsAndConditions = (LinearLayout) findViewById(R.id.terms_and_conditions);
			
		// text size
		textSize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Each row below follows this pattern: build an explicit intent for its target
				// screen, put the boolean extra menuHeader as false, and start it for a result
				// with a row-specific request code.
				Intent intent = new Intent(SettingActivity.this, SetTextSizeActivity.class);
				intent.putExtra("menuHeader", false);
				// Request code 129 tags this launch; onActivityResult only acts on 127, so a
				// result from this screen goes straight to the superclass.
				startActivityForResult(intent, 129);
			}
		});

		// Limit Content Download
		limitContentDownload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(SettingActivity.this, SetLimitDownloadActivity.class);
				intent.putExtra("menuHeader", false);
				startActivityForResult(intent, 123);
				
			}
		});
		// Clear All Data
		clearAllData.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(SettingActivity.this, SetClearAllDownloadsActivity.class);
				intent.putExtra("menuHeader", false);
				// Request code 124 is used by the clear-data, index-bar and contact-us launches
				// alike, so a returned result cannot be told apart by request code alone.
				startActivityForResult(intent, 124);
				
			}
		});
		// Control Index Bar
		controlIndexBar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				Intent intent = new Intent(SettingActivity.this, SetControlIndexBarActivity.class);
				intent.putExtra("menuHeader", false);
				startActivityForResult(intent, 124);
			
			}
		});
		// Change Simple Mode
		changeSimpleMode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(SettingActivity.this, SetChangeSimpleModeActivity.class);
				intent.putExtra("menuHeader", false);
				startActivityForResult(intent, 120);
			
			}
		});
		// Today Not Show
		todayNotShow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(SettingActivity.this, TodayNotShowActivity.class);
				intent.putExtra("menuHeader", false);
				startActivityForResult(intent, 133);
				
			}
		});
		
		// In App History
		inAppHistory.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, InAppHistoryActivity.class);
				intent.putExtra("menuHeader", false);
				startActivityForResult(intent, 134);
			}
		});

		// Contact Us
		contactUs.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				// The event is sent before the screen opens, with the settings category, the
				// feedback action and an empty label; the row then opens DiagnosticTestActivity.
				application.trackEvent(SettingActivity.this, getResources().getString(R.string.ga_category_setting), 
						getResources().getString(R.string.ga_action_feedback), "");

				Intent intent = new Intent(SettingActivity.this, DiagnosticTestActivity.class);
				intent.putExtra("menuHeader", false);
				startActivityForResult(intent, 124);
			
			}
		});
		// change up and down color
		changeUpDownColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(SettingActivity.this, SetUpDownColorActivity.class);
				intent.putExtra("menuHeader", false);
				startActivityForResult(intent, 125);
			}
		});

		// pushNotification
		pushNotification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// Logs the push-preferences action under the settings category, then opens the
				// notification screen with request code 126.
				application.trackEvent(SettingActivity.this, getResources().getString(R.string.ga_category_setting), 
						getResources().getString(R.string.ga_action_push_preferences), "");

				Intent intent = new Intent(SettingActivity.this, SetInAppNotificationActivity.class);
				intent.putExtra("menuHeader", false);
				startActivityForResult(intent, 126);
			}
		});

		// User guide
		userGuide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// Logs the instructions-for-use action before opening the guide screen with
				// request code 131.
				application.trackEvent(SettingActivity.this, getResources().getString(R.string.ga_category_setting), 
						getResources().getString(R.string.ga_action_instructions_for_use), "");

				Intent intent = new Intent(SettingActivity.this, UserGuildeActivity.class);
				intent.putExtra("menuHeader", false);
				startActivityForResult(intent, 131);	
				
			}
		});

		// Terms and Conditions
		termsAndConditions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				application.trackEvent(SettingActivity.this, getResources().getString(R.string.ga_category_setting), 
						getResources().getString(R.string.ga_action_terms_and_conditions), "");

				// startActivity with ACTION_VIEW throws ActivityNotFoundException when no
				// installed app can show the URI; the catch prints the trace and shows a short
				// toast instead of letting the activity crash.
				try {
					Uri uri = Uri
							.parse("http://www.newsportal.example/eti/info/subscriptionTandC");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				
					// Started without a request code, so nothing comes back to onActivityResult
					// from the viewer.
					startActivity(intent);
					
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(SettingActivity.this, "無法瀏覽網頁", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

	}

	/**
	 * Only request code 127 with non-null data is handled, and resultCode is never checked, so a
	 * cancelled result that still carries data is saved too. The limitVideoPlay string extra goes
	 * to the PreferencesUtils singleton; if the extra is missing, getStringExtra returns null and
	 * that null is what gets passed to setLimitVideoPlay.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(requestCode == 127 && data != null){
			
			String limitPlay = data.getStringExtra("limitVideoPlay");
			
			PreferencesUtils preferencesUtils = PreferencesUtils.getInstance(this);
			
			preferencesUtils.setLimitVideoPlay(limitPlay);
			
		}
		
		// Every result, handled here or not, is still passed on, so any handling in
		// BaseSlidingMenuFragmentActivity still runs.
		super.onActivityResult(requestCode, resultCode, data);
	}




	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true marks every touch that reaches the activity, one that no view consumed,
		// as handled.
		return true;
	}

}
