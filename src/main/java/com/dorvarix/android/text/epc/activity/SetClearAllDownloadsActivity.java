/*
 * Settings screen that shows how much space the downloaded text and image folders under the app's
 * files directory take, and clears them on confirm. initView measures both folders for the label.
 * The confirm click logs an analytics event, deletes both folders with deleteRecursive, shows a
 * toast and then measures and relabels again.
 */
package com.dorvarix.android.text.epc.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvarix.android.text.epc.EpcApp;
import com.dorvarix.android.text.epc.base.BaseSlidingMenuFragmentActivity;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.android.text.util.FileUtils;
import com.dorvarix.ps.text.R;

import java.io.File;

import mehdi.sakout.fancybuttons.FancyButton;

public class SetClearAllDownloadsActivity extends BaseSlidingMenuFragmentActivity {

    private TextView headerLogo;
    private TextView clearAllDataIcon;
    private TextView fileSize;
    private FancyButton confirm;
    private ImageView headerback;
    private LinearLayout clearAllData;
    private String folderSize;
    private PreferencesUtils preferencesUtils;

    //Google Analytic
    private EpcApp application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_subpage);
        // application is assigned after initView, which works because it is only read inside the
        // confirm click handler, which runs after onCreate returns.
        initView();
        application = (EpcApp)getApplication();
    }

    private void initView() {
        headerback = (ImageView) findViewById(R.id.header_back);
        headerback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetClearAllDownloadsActivity.this.finish();
            }
        });

        headerLogo = (TextView) findViewById(R.id.header_logo_button);
        headerLogo.setText(getResources().getText(R.string.clear_all_data));

        clearAllData = (LinearLayout) findViewById(R.id.clearAllDownload);
        // setting_subpage is a shared layout, and only the clear-downloads section is made
        // visible.
        clearAllData.setVisibility(View.VISIBLE);

        clearAllDataIcon = (TextView) findViewById(R.id.clearAllDataIcon);
        Typeface typeface = Typeface.createFromAsset(getAssets(),"hket-icon.ttf");
        clearAllDataIcon.setTypeface(typeface);
        clearAllDataIcon.setText(String.valueOf('\uE924'));

        preferencesUtils = PreferencesUtils.getInstance(this);
        fileSize = (TextView) findViewById(R.id.fileSize);
        Log.d("test","root path = " + getFilesDir().getAbsolutePath() + "/iet_text/");
        // If measuring throws, the label shows this "0".
        folderSize = "0";

        // The label shows the sum of both folder sizes, formatted once. For example, 1200 and 800
        // bytes are passed on as 2000.
        try {
            File dirText = new File(getFilesDir().getAbsolutePath() + "/iet_text/text/");
            long s = FileUtils.getDirSize(dirText);
            File dirImages = new File(getFilesDir().getAbsolutePath() + "/iet_text/image/");
            long ls = FileUtils.getDirSize(dirImages);

            folderSize = FileUtils.formatFileSize(s + ls);
        } catch (Exception e) {
            e.printStackTrace();
        }

        fileSize.setText(getResources().getString(R.string.setting_clear_tab1) + " " + folderSize);
        confirm = (FancyButton) findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                application.trackEvent(SetClearAllDownloadsActivity.this,  getResources().getString(R.string.ga_category_setting), getResources().getString(R.string.ga_action_comfirm_clear_downloads), "");
                preferencesUtils = PreferencesUtils.getInstance(SetClearAllDownloadsActivity.this);
                String path = getFilesDir().getAbsolutePath() + "/iet_text/text/";
                File fileText = new File(path);
                // Deletes the text and image folders themselves, not just their contents.
                deleteRecursive(fileText);

                String path2 = getFilesDir().getAbsolutePath() + "/iet_text/image/";
                File fileImage = new File(path2);
                deleteRecursive(fileImage);

                Toast.makeText(SetClearAllDownloadsActivity.this,  "已經全部刪除！", Toast.LENGTH_SHORT).show();
                // If measuring throws here, folderSize keeps the size from before the deletion.
                try {
                    File dirText = new File(getFilesDir().getAbsolutePath() + "/iet_text/text/");
                    long s = FileUtils.getDirSize(dirText);

                    File dirImages = new File(getFilesDir().getAbsolutePath() + "/iet_text/image/");
                    long ls = FileUtils.getDirSize(dirImages);

                    folderSize = FileUtils.formatFileSize(s + ls);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                fileSize.setText(getResources().getString(R.string.setting_clear_tab1) + " " + folderSize);
            }
        });
    }

    /**
     * Depth-first: children are removed before their parent, because File.delete fails on a
     * directory that is not empty. A path that does not exist is neither a directory nor
     * deletable, so nothing happens. The results of delete are not checked.
     */
    public void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }
}
