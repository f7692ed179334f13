/*
 * Shows the device's details beside a feedback form, and runs a three-step connection check on
 * request. Tapping start runs TestIntenetNet. Its onPostExecute starts TestServerNet, whose
 * onPostExecute starts TestStorageServer, so the three checks run one after another on the main
 * thread's callbacks. Each check leaves exactly one view of its success/fail pair visible.
 * Submitting first needs a live connection, then formValidation copies the trimmed form fields
 * into the string fields, and only then does FeedbackTask post them. The post sends those fields
 * together with the device values captured in onCreate, and the activity finishes only when the
 * post succeeds.
 */
package com.dorvarix.android.text.epc.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvarix.android.text.epc.EpcApp;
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

import java.net.HttpURLConnection;
import java.net.URL;

import mehdi.sakout.fancybuttons.FancyButton;

public class DiagnosticTestActivity extends BaseSlidingMenuFragmentActivity {

    /**
     * Used to record the start-test and submit events through trackEvent.
     */
    private EpcApp application;

    private ClearableEditText contactEt;
    private ClearableEditText phoneEt;
    private EditText contentEt;
    private ClearableSpinner classifyTv;
    /**
     * Success and fail views, one pair per check; all six get the same icon font and are toggled
     * by the matching task's onPostExecute.
     */
    private TextView intenetStateSuccee, intenetStateFail, serverStateSuccee,
                     serverStateFail, storageServerStateSuccee, storageServerStateFail;
    private FancyButton startTest;
    private LinearLayout testContent;

    /**
     * Email, device, os, storage, restStorage and version are filled once in onCreate; contact,
     * category, content and phone are filled by formValidation. FeedbackTask reads all ten on its
     * background thread.
     */
    private String email;
    private String device;
    private String os;
    private String storage;
    private String restStorage;
    private String contact;
    private String phone;
    private String category;
    private String content;
    private String version;

    private PreferencesUtils preferencesUtils;

    private ImageView headerback;
    private TextView headerLogo,contactUsIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostic_test);

        application = (EpcApp) getApplication();

        headerback = (ImageView)findViewById(R.id.header_back);
        headerback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        headerLogo = (TextView)findViewById(R.id.header_logo_button);
        headerLogo.setText(getResources().getText(R.string.contact_us));

        // Tapping the background layout hides the soft keyboard, using the tapped view's window
        // token.
        LinearLayout mainList = (LinearLayout) findViewById(R.id.mian_list);
        mainList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        intenetStateSuccee = (TextView) findViewById(R.id.intenet_state_succee);
        // One typeface, loaded from the app's assets, is shared by all six state views. Every
        // success view gets one glyph from it and every fail view another.
        Typeface tf = Typeface.createFromAsset(getAssets(), "hket-icon.ttf");
        intenetStateSuccee.setTypeface(tf);
        intenetStateSuccee.setText(String.valueOf('\ue902'));
        intenetStateFail = (TextView) findViewById(R.id.intenet_state_fail);
        intenetStateFail.setTypeface(tf);
        intenetStateFail.setText(String.valueOf('\ue901'));
        serverStateSuccee = (TextView) findViewById(R.id.server_network_state_succee);
        serverStateSuccee.setTypeface(tf);
        serverStateSuccee.setText(String.valueOf('\ue902'));
        serverStateFail = (TextView) findViewById(R.id.server_network_state_fail);
        serverStateFail.setTypeface(tf);
        serverStateFail.setText(String.valueOf('\ue901'));
        storageServerStateSuccee = (TextView) findViewById(R.id.sql_network_state_succee);
        storageServerStateSuccee.setTypeface(tf);
        storageServerStateSuccee.setText(String.valueOf('\ue902'));
        storageServerStateFail = (TextView) findViewById(R.id.sql_network_state_fail);
        storageServerStateFail.setTypeface(tf);
        storageServerStateFail.setText(String.valueOf('\ue901'));
        startTest = (FancyButton) findViewById(R.id.start);
        testContent = (LinearLayout) findViewById(R.id.test_content);

        // Shows the result area and hides the start button, so the button can't be tapped again to
        // start a second chain while this one runs.
        startTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                application.trackEvent(DiagnosticTestActivity.this, getResources().getString(R.string.ga_category_setting),
                                   getResources().getString(R.string.ga_action_start_feedback_test), "");
                PreferencesUtils.getInstance(DiagnosticTestActivity.this);
                testContent.setVisibility(View.VISIBLE);
                startTest.setVisibility(View.GONE);
                // Starts the chain with the first URL taken from a string resource; the next two
                // checks are started from the onPostExecute callbacks.
                new TestIntenetNet().execute(getResources().getString(R.string.tset_network));

            }
        });

        ((TextView) findViewById(R.id.version_name)).setText(getResources()
                .getString(R.string.app_name) + " " + SystemUtils.getVersionName(this));
        // Version string kept for the feedback post; the line above shows it with the app name
        // prepended.
        version = SystemUtils.getVersionName(this);

        ((TextView) findViewById(R.id.device_name)).setText(android.os.Build.MODEL);
        ((TextView) findViewById(R.id.operating_system)).setText("Android "
                + android.os.Build.VERSION.RELEASE);
        ((TextView) findViewById(R.id.capacity)).setText(StorageUtils
                .getSDTotalSize(this));
        ((TextView) findViewById(R.id.surplus_capacity)).setText(StorageUtils
                .getSDAvailableSize(this));

        // The stored email is shown and later posted exactly as read, with no check that it is
        // present.
        String userEmail = PreferencesUtils.getInstance(this).getStringProperty(PreferencesUtils.EMAIL);
        ((TextView) findViewById(R.id.email)).setText(userEmail);
        this.email = userEmail;

        // The device, OS and storage values are read back from the TextViews after being set, so
        // the posted values are exactly the text the user sees.
        TextView deviceNameTv = (TextView) findViewById(R.id.device_name);
        deviceNameTv.setText(android.os.Build.MODEL);
        device = deviceNameTv.getText().toString();
        TextView osTv = (TextView) findViewById(R.id.operating_system);
        osTv.setText("Android " + android.os.Build.VERSION.RELEASE);
        os = osTv.getText().toString();
        TextView storageTv = (TextView) findViewById(R.id.capacity);
        storageTv.setText(StorageUtils.getSDTotalSize(this));
        storage = storageTv.getText().toString();
        TextView restStorageTv = (TextView) findViewById(R.id.surplus_capacity);
        restStorageTv.setText(StorageUtils.getSDAvailableSize(this));
        restStorage = restStorageTv.getText().toString();

        contactEt = (ClearableEditText) findViewById(R.id.contact);
        phoneEt = (ClearableEditText) findViewById(R.id.phone);
        contentEt = (EditText) findViewById(R.id.content);
        classifyTv = (ClearableSpinner) findViewById(R.id.classify);

        // Five category labels from string resources feed the spinner; formValidation later reads
        // the chosen text, not an index.
        String classifyContent[] = new String[] {
            getResources().getString(R.string.layout_content),
            getResources().getString(R.string.browse_login),
            getResources().getString(R.string.speed),
            getResources().getString(R.string.account),
            getResources().getString(R.string.other)
        };
        ArrayAdapter<String> spAdapter = new ArrayAdapter<String>(
            DiagnosticTestActivity.this,
            android.R.layout.simple_spinner_item, classifyContent);
        spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        classifyTv.setAdapter(spAdapter);

        TextView explainTv = (TextView) findViewById(R.id.explain);
        // The statement is rendered from HTML. The link colour is inserted as the integer from
        // getColor concatenated into the font tag.
        explainTv.setText(Html
                          .fromHtml("個人資料聲明︰<br>以上資料與內容，僅作是次客戶服務聯絡與跟進使用，並保證不會用作任何形式的推廣宣傳之用。如欲了解本公司的個人資料政策，請 <font color="
                                    + getResources().getColor(R.color.blue)
                                    + "> <a href=\"http://www.news-app.example/eti/info/privacyPolicy\">按此</a></font>。當閣下按下「提交」後，代表接受本個人私隱政策聲明。<br><br><br>客戶服務部查詢電話︰<b>+852 5550 0100</b> <br>查詢電郵︰<b>support@news-app.example</b> <br><br>*如用戶未登入，請填入聯絡電郵。<br>"));
        // LinkMovementMethod is what makes the anchor in the HTML text respond to taps; without it
        // the link is shown but not clickable.
        explainTv.setMovementMethod(LinkMovementMethod.getInstance());
        FancyButton clearBtn = (FancyButton) findViewById(R.id.clear);
        clearBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears only the four user-entered fields; the email and device details stay as
                // they were.
                contactEt.setText("");
                classifyTv.setText("");
                contentEt.setText("");
                phoneEt.setText("");
            }
        });

        FancyButton submitBtn = (FancyButton) findViewById(R.id.submit);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                application.trackEvent(DiagnosticTestActivity.this,
                                       getResources().getString(R.string.ga_category_setting),
                                       getResources().getString(R.string.ga_action_submit_feedback), "");
                PreferencesUtils.getInstance(DiagnosticTestActivity.this);
                // Offline: only a dialog appears, whose OK button just dismisses it. No validation
                // or post takes place.
                if (!NetworkStateUtils.isInternetConnected(DiagnosticTestActivity.this)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DiagnosticTestActivity.this);
                    builder.setMessage(getResources().getString(R.string.no_network_title3));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.create().show();
                } else {
                    // The task starts only after validation has set contact, category, content and
                    // phone, which it then posts.
                    if (formValidation()) {

                        new FeedbackTask().execute();
                    }
                }
            }
        });
    }

    /**
     * Handle form validation
     */
    private boolean formValidation() {
        // Checks run in the order contact, category, content. The first empty one shows its alert
        // and returns false at once, so later fields keep any value from an earlier call. Example:
        // a contact of three spaces trims to "" and triggers the fill_contact alert.
        if (StringUtils.isEmpty(contactEt.getText().toString().trim())) {
            AlertUtils.showAlertBox(this, getResources().getString(
                                        R.string.fill_contact));
            return false;
        } else {
            this.contact = contactEt.getText().toString().trim();
        }
        // The emptiness test here uses the untrimmed spinner text, while the stored category is
        // trimmed.
        if (StringUtils.isEmpty(classifyTv.getText().toString())) {
            AlertUtils.showAlertBox(this, getResources().getString(
                                        R.string.fill_category));
            return false;
        } else {
            this.category = classifyTv.getText().toString().trim();
        }
        if (StringUtils.isEmpty(contentEt.getText().toString().trim())) {
            AlertUtils.showAlertBox(this, getResources().getString(
                                        R.string.fill_content));
            return false;
        } else {
            this.content = contentEt.getText().toString().trim();
        }
        // Phone is optional: it is stored even when empty, and validation still succeeds.
        this.phone = phoneEt.getText().toString().trim();
        return true;
    }

    /**
     * Handle feedback submit
     */
    private class FeedbackTask extends AsyncTask<Void, Void, String> {

        /**
         * Holds the overlay view from onPreExecute; it is set to null after hiding so hide runs at
         * most once.
         */
        View loadingLayer;

        @Override
        protected void onPreExecute() {
            loadingLayer = LoadingLayer.show(DiagnosticTestActivity.this);
        }

        @Override
        protected String doInBackground(Void... params) {
            // null when the post failed, so onPostExecute keeps the form open.
            return FeedbackDao.getInstance(DiagnosticTestActivity.this).postFeedback(
                email, device, os, storage, restStorage, contact, phone,
                category,
                content, version) ? "ok" : null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The overlay is removed before either outcome is shown, so a failure alert doesn't
            // sit under it.
            if (loadingLayer != null) {
                LoadingLayer.hide(DiagnosticTestActivity.this, loadingLayer);
                loadingLayer = null;
            }
            // Failure keeps the form and its input in place so the user can retry.
            if (result == null) {
                AlertUtils.showAlertBox(DiagnosticTestActivity.this, getResources().getString(R.string.fail_submit));
                return;
            }
            // Only a successful post shows the success message and finishes the activity.
            Toast.makeText(
                DiagnosticTestActivity.this,
                getResources().getString(R.string.success_submit),
                Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * First check of the chain. It probes the URL passed in and reports only whether the reply was
     * HTTP 200.
     */
    private class TestIntenetNet extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

            // The result defaults to "0". Any non-200 status, a malformed URL, or an exception
            // such as a connect timeout after 10000 ms leaves it at "0". Example: a 404 reply
            // returns "0", and the fail view is shown.
            URL url = null;
            String res ="0";
            String urlUrl = params[0].trim();
            HttpURLConnection conn = null;
            try {
                url = new URL(urlUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10000);
                conn.setRequestMethod("GET");
                Log.d("test", "conn.getResponseCode() = " + conn.getResponseCode());
                if (conn.getResponseCode() == 200) {
                    res = "200";
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Disconnecting in finally releases the connection on both the success and the
                // exception path; conn is null only when the URL or openConnection threw.
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            // Only the exact string "200" counts as success; "0" covers every kind of failure.
            if ("200".equalsIgnoreCase(result)) {
                intenetStateSuccee.setVisibility(View.VISIBLE);
                intenetStateFail.setVisibility(View.GONE);
            } else {
                intenetStateSuccee.setVisibility(View.GONE);
                intenetStateFail.setVisibility(View.VISIBLE);
            }

            // The next check is started whatever this one's outcome, so all three checks always
            // run in order.
            new TestServerNet().execute("http://textapp.news-app.example/epcapp-app/css/webapp_topick.css");
        }
    }

    /**
     * Second check: same probe logic as TestIntenetNet, against a fixed URL. It updates the server
     * pair and then starts the third check.
     */
    private class TestServerNet extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            URL url = null;
            // Stays "0" unless the server answers exactly 200; exceptions are printed and reported
            // as failure.
            String res = "0";
            String urlUrl = params[0].trim();
            HttpURLConnection conn = null;
            try {
                url = new URL(urlUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10000);
                conn.setRequestMethod("GET");
                if (conn.getResponseCode() == 200) {
                    res = "200";
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            if ("200".equalsIgnoreCase(result)) {
                serverStateSuccee.setVisibility(View.VISIBLE);
                serverStateFail.setVisibility(View.GONE);
            } else {
                serverStateSuccee.setVisibility(View.GONE);
                serverStateFail.setVisibility(View.VISIBLE);
            }
            // Third and last check; its URL comes from a string resource, and nothing is chained
            // after it.
            new TestStorageServer().execute(getResources().getString(R.string.tset_storage_server));
        }
    }

    /**
     * Final check: same probe as the others, updating the storage-server pair only.
     */
    private class TestStorageServer extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            URL url = null;
            // Stays "0" for any non-200 status or exception, which shows the fail view.
            String res = "0";
            String urlUrl = params[0].trim();
            HttpURLConnection conn = null;
            try {
                url = new URL(urlUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10000);
                conn.setRequestMethod("GET");
                if (conn.getResponseCode() == 200) {
                    res = "200";
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            if ("200".equalsIgnoreCase(result)) {
                storageServerStateSuccee.setVisibility(View.VISIBLE);
                storageServerStateFail.setVisibility(View.GONE);
            } else {
                storageServerStateSuccee.setVisibility(View.GONE);
                storageServerStateFail.setVisibility(View.VISIBLE);
            }
        }
    }
}
