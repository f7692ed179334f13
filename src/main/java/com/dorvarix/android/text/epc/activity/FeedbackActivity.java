/*
 * Shows a feedback form in which fixed device and account details sit beside user-entered contact,
 * category, content and an optional phone number, and sends them all through FeedbackDao. onCreate
 * reads the account login id, device model, OS release, storage sizes and app version once, and
 * stores them in fields. Each submit first checks connectivity, then formValidation stores the
 * user's input in the shared fields, then a new FeedbackTask posts every field off the main
 * thread. The phone and email rows ask for confirmation before handing off to a dialer or mail
 * app.
 */
package com.dorvarix.android.text.epc.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvarix.android.text.epc.base.BaseSlidingMenuFragmentActivity;
import com.dorvarix.android.text.epc.dao.FeedbackDao;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.android.text.epc.widget.ClearableEditText;
import com.dorvarix.android.text.epc.widget.ClearableSpinner;
import com.dorvarix.android.text.util.AlertUtils;
import com.dorvarix.android.text.util.LoadingLayer;
import com.dorvarix.android.text.util.NetworkStateUtils;
import com.dorvarix.android.text.util.StorageUtils;
import com.dorvarix.android.text.util.StringUtils;
import com.dorvarix.android.text.util.SystemUtils;
import com.dorvarix.ps.text.R;

public class FeedbackActivity extends BaseSlidingMenuFragmentActivity{
	
	private ClearableEditText contactEt;
	private ClearableSpinner classifyTv;
	private EditText contentEt;
	private ClearableEditText phoneEt;
	/**
	 * Values posted by FeedbackTask. The first five and version are set once in onCreate; contact,
	 * category, content and phone are overwritten by formValidation on each submit.
	 */
	private String email, device, os, storage, restStorage, contact, category, content, phone,version;
	private ImageView dialogIcon;
	private ImageView dialogClose;
	private TextView dialogName;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		
		// The screen reuses a dialog-style header, so the icon is switched on and the title is set
		// to the feedback label.
		dialogIcon = (ImageView)findViewById(R.id.dialog_icon);
		dialogIcon.setVisibility(View.VISIBLE);
		
		dialogClose = (ImageView)findViewById(R.id.dialog_close);
		dialogClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		dialogName = (TextView)findViewById(R.id.dialog_name);
		dialogName.setText(getResources().getString(R.string.setting_feedback));
		
		// A tap on the background layout hides the soft keyboard, using the tapped view's window
		// token.
		LinearLayout mainList = (LinearLayout) this.findViewById(R.id.mian_list);
		mainList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) FeedbackActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
		
		
		TextView versionName = (TextView) this.findViewById(R.id.version_name);
		versionName.setText(getResources().getString(R.string.app_name) + " "
				+ SystemUtils.getVersionName(this));
		
		// The label above prefixes the app name, so the bare version name is stored separately for
		// posting.
		version =  SystemUtils.getVersionName(this);
		
		PreferencesUtils userData = PreferencesUtils
				.getInstance(this);
		// The account shown and posted as email is whatever string is stored under the login_id
		// preference key.
		String accountNo = userData.getStringProperty("login_id");
		
		TextView emailTv = (TextView) this.findViewById(R.id.email);
		emailTv.setText(accountNo);
		email = accountNo;
		
		TextView deviceTv = (TextView) this.findViewById(R.id.device_name);
		deviceTv.setText(android.os.Build.MODEL);
		// The device values are read back from their TextViews, so the posted strings match
		// exactly what the user sees.
		device = deviceTv.getText().toString();
	
		TextView osTv = (TextView) this.findViewById(R.id.operating_system);
		osTv.setText("Android " + android.os.Build.VERSION.RELEASE);
		os = osTv.getText().toString();
		
		TextView storageTv = (TextView) this
				.findViewById(R.id.capacity);
		// The total and available sizes are posted as the formatted strings StorageUtils returns,
		// not as numbers.
		String storageString = StorageUtils.getSDTotalSize(FeedbackActivity.this);
		storageTv.setText(storageString);
		storage = storageTv.getText().toString();
		
		TextView restStorageTv = (TextView) this
				.findViewById(R.id.surplus_capacity);
		String restStorageString = StorageUtils.getSDAvailableSize(FeedbackActivity.this);
		restStorageTv.setText(restStorageString);
		this.restStorage = restStorageTv.getText().toString();
		
		contactEt = (ClearableEditText) this.findViewById(R.id.contact);
		phoneEt = (ClearableEditText) this.findViewById(R.id.phone);
		contentEt = (EditText) this.findViewById(R.id.content);

		// category
		classifyTv = (ClearableSpinner) this.findViewById(R.id.classify);
		// The category choices come from string resources, so the posted category text follows the
		// active locale.
		String[] mlist = { getResources().getString(R.string.layout_content),
				getResources().getString(R.string.browse_login),
				getResources().getString(R.string.speed),
				getResources().getString(R.string.account),
				getResources().getString(R.string.other) };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mlist);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		classifyTv.setAdapter(adapter);

		
		TextView explain = (TextView) this.findViewById(R.id.explain);
		// HTML privacy notice whose colour is the blue resource's int value; the link in it only
		// becomes tappable once LinkMovementMethod is set below.
		String htmlText = "個人私隱聲明︰<br><br>以上資料與內容，僅作是次客戶服務聯絡與跟進使用，並保證不會用作任何形式的推廣宣傳之用。如欲了解本公司的個人資料政策，請按此 <font color="
				+ getResources().getColor(R.color.blue)
				+ "> <a href=\"http://www.publisher.example/info/privacyPolicy\">(http://www.publisher.example/info/privacyPolicy)</a></font>。當閣下按下「送出」->提交後，代表接受本個人私隱政策聲明。<br><br>客戶服務部：";
		TextView usPhone = (TextView) this.findViewById(R.id.us_phone);
		usPhone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						FeedbackActivity.this);
				builder.setTitle(getResources().getString(R.string.phone_alert));
				builder.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The number is taken from usPhone's displayed text and trimmed
								// when the user confirms, so changing the layout text changes the
								// dialled number.
								Intent mIntent = new Intent(
										Intent.ACTION_CALL, Uri.parse("tel:"
												+ usPhone.getText().toString()
														.trim()));
								startActivity(mIntent);
							}
						});
				builder.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.show();

			}
		});

		TextView usEmail = (TextView) this.findViewById(R.id.us_email);
		usEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						FeedbackActivity.this);
				builder.setTitle(getResources().getString(R.string.email_alert));
				builder.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// ACTION_SENDTO with a mailto URI opens a mail composer addressed
								// to the trimmed text of usEmail.
								Intent mIntent = new Intent(
										Intent.ACTION_SENDTO);
								mIntent.setData(Uri.parse("mailto:"
										+ usEmail.getText().toString().trim()));
								startActivity(mIntent);
							}
						});
				builder.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				builder.show();
			}
		});

		// Without the movement method, Html.fromHtml keeps the link styled but taps on it do
		// nothing.
		explain.setText(Html.fromHtml(htmlText));
		explain.setMovementMethod(LinkMovementMethod.getInstance());

		// clear
		LinearLayout clear = (LinearLayout) this.findViewById(R.id.clear);
		// Clearing resets only the four input widgets; the stored field values keep their last
		// validated contents until the next submit.
		clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				contactEt.setText("");
				classifyTv.setText("");
				contentEt.setText("");
				phoneEt.setText("");
			}
		});

		// submit
		LinearLayout submit = (LinearLayout) this.findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PreferencesUtils.getInstance(FeedbackActivity.this);
				// When offline, only an alert is shown; validation and posting are skipped, so the
				// stored fields keep their previous values.
				if(!NetworkStateUtils.isInternetConnected(FeedbackActivity.this)){
					AlertDialog.Builder builder = new AlertDialog.Builder(FeedbackActivity.this);
					builder.setMessage(getResources().getString(R.string.no_network_title));
					builder.setPositiveButton("OK",  new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						});
					builder.create().show();	
				}else{
						if (formValidation()) {

						// An AsyncTask instance can be executed only once, so every valid submit
						// creates a new one.
						new FeedbackTask().execute();
					}
				}
			}
		});
	}

	/**
	 * Validates the form and stores the trimmed input values.
	 * 
	 * @return true if all required fields are filled
	 */
	private boolean formValidation() {

		// contact
		if (StringUtils.isEmpty(contactEt.getText().toString().trim())) {
			AlertUtils.showAlertBox(this,
					getResources().getString(R.string.fill_contact));
			return false;
		}else{
			// Checks run in order and stop at the first empty field, so values from earlier checks
			// stay stored even when a later one fails. Emptiness is tested on the trimmed text,
			// which is the value stored.
			contact = contactEt.getText().toString().trim();
		}
		// category
		if (StringUtils.isEmpty(classifyTv.getText().toString())) {
			AlertUtils.showAlertBox(this,
					getResources().getString(R.string.fill_category));
			return false;
		}else{
			category = classifyTv.getText().toString().trim();
		}
		// content
		if (StringUtils.isEmpty(contentEt.getText().toString().trim())) {
			AlertUtils.showAlertBox(this,
					getResources().getString(R.string.fill_content));
			return false;
		}else{
			content = contentEt.getText().toString().trim();
		}
		
		// Phone is optional and never checked, so an empty string is posted when nothing was
		// typed.
		phone = phoneEt.getText().toString().trim();
		
		return true;
	}

	/**
	 * Posts the feedback in the background behind a loading layer, then shows the success toast
	 * and closes the screen, or keeps the form open with an alert when the post failed.
	 */
	private class FeedbackTask extends AsyncTask<Void, Void, String>{
		
		
		/**
		 * Layer returned by LoadingLayer.show, kept so that onPostExecute can hide the same view.
		 */
		private View loadingLayer;
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the layer covers the form for the
			// whole post.
			this.loadingLayer = LoadingLayer.show(FeedbackActivity.this);
		}
		@Override
		protected String doInBackground(Void... params) {
			// Sends the values captured in onCreate and formValidation. null when the post
			// failed, so onPostExecute keeps the form open.
			return FeedbackDao.getInstance(FeedbackActivity.this).postFeedback(
					email, device, os, storage, restStorage, contact, phone,
					category, content, version) ? "ok" : null;
		}
		@Override
		protected void onPostExecute(String result) {
			// Clearing the reference after hiding means a second call here would skip the hide
			// instead of hiding the same view twice.
			if(null != loadingLayer){
				LoadingLayer.hide(FeedbackActivity.this, loadingLayer);
				loadingLayer = null;//reset
			}
			// On failure the screen stays open with the user's text intact, so the user can submit
			// again.
			if (result == null) {
				AlertUtils.showAlertBox(FeedbackActivity.this,
						getResources().getString(R.string.fail_submit));
				return;
			}
			Toast.makeText(
					FeedbackActivity.this,
					getResources()
							.getString(R.string.success_submit),
					Toast.LENGTH_SHORT).show();
			// Success closes the screen only after the toast is queued; the toast still appears
			// after finish.
			FeedbackActivity.this.finish();
		}	
	}

}
