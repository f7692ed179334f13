/*
 * Shows the download state of three article sets, "hket", "mt" and "pt", and lets the user fetch,
 * pause or delete each one, or fetch every missing set at once. onCreate refreshes two stored info
 * files when online. initPaperDate then reads each set's latest date, zip passwords and sizes into
 * fields, and initNumberProgressBar marks a set finished when its extracted text and image
 * directories exist on disk. Each start runs one text and one images DownloadAsyncTask on a shared
 * executor. Their listeners move the progress bars and unpack each zip through unpackZip. The
 * per-set Boolean flags, together with the bar values, decide whether a click starts, pauses or
 * deletes.
 */
package com.dorvarix.android.text.epc.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.dorvarix.android.text.epc.EpcApp;
import com.dorvarix.android.text.epc.base.BaseSlidingMenuFragmentActivity;
import com.dorvarix.android.text.epc.base.DownloadAsyncTask;
import com.dorvarix.android.text.epc.base.ThreadPool;
import com.dorvarix.android.text.epc.util.ConnectivityUtil;
import com.dorvarix.android.text.epc.util.LocalFileUtil;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.android.text.util.StringUtils;
import com.dorvarix.ps.text.R;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import net.lingala.zip4j.core.ZipFile;

/**
 * All per-set state is held in parallel field groups, one group per set id. The strings "hket",
 * "mt" and "pt" serve both as ids given to DownloadAsyncTask and as folder names under
 * getFilesDir()/iet_text. A new set or a renamed one therefore touches every branch that compares
 * setId, and every hard-coded path.
 */
public class DownloadActivity extends BaseSlidingMenuFragmentActivity {
    // logging
    private static final String TAG = "Download";
    /**
     * Cast once in onCreate. It is used only for screen and event tracking calls.
     */
    private EpcApp application;
    private ImageView headerback;
    /**
     * Created in onCreate. It is used there to refresh the two info files, and in initPaperDate to
     * read them back as maps.
     */
    LocalFileUtil localFileUtil;
    private Context mContext;
    /**
     * Read once in onCreate. Each start handler compares it case-insensitively with "WIFI only"
     * and, on a match, refuses to start unless Wi-Fi is connected. Any other value only needs some
     * connection. A preference change made while this screen is open is not picked up until it is
     * created again.
     */
    private String downloadLimit;
    private TextView download_hket_label;
    private TextView download_mt_label;
    private TextView download_pt_label;

    /**
     * Built by a field initializer, so it runs when the activity object is constructed, before
     * onCreate. This class reads it only in onCreate.
     */
    PreferencesUtils preferencesUtils = PreferencesUtils.getInstance(this);

    /**
     * Replaced in initPaperDate by the parsed paper-info file, so this empty map is never read.
     * The "paper", "mt" and "pt" entries are lists whose last element supplies each set's date.
     * GetMap may leave the field null, and initPaperDate checks for that.
     */
    private Map <String, Object> dateMap = new HashMap<String, Object>();
    /**
     * Replaced in initPaperDate by the parsed user-download-info file. It is keyed by set id, and
     * each value holds "text" and "images" maps with "password", "size" and "downloadPath"
     * entries. Every start path reads downloadPath from here, after hasDownloadInfo has confirmed
     * the set's entry.
     */
    private Map <String, Object> downloadInfoMap = new HashMap<String, Object> ();

    /**
     * Latest date string for the set, filled by initPaperDate. It prefixes both the directory
     * names checked in initNumberProgressBar and the zip names built in onFinishListener. It stays
     * empty when either info map is null. The size strings are read as "<number>MB", and the
     * passwords go to the zip library when an archive is encrypted.
     */
    private String hket = "";
    private String hketTextSize = "";
    private String hketTextPassword = "";
    private String hketFullSize = "";
    private String hketImageSize = "";
    private String hketImagePassword = "";

    /**
     * Same roles as the hket group, for the pt set. Its defaults apply when the pt entry is
     * absent: text "0MB" and images "10MB".
     */
    private String pt = "";
    private String ptTextSize = "";
    private String ptTextPassword = "";
    private String ptFullSize ="";
    private String ptImageSize = "";
    private String ptImagePassword = "";

    /**
     * Same roles as the hket group, for the mt set, with the same "0MB" and "10MB" defaults when
     * its entry is absent.
     */
    private String mt = "";
    private String mtTextSize = "";
    private String mtTextPassword = "";
    private String mtFullSize ="";
    private String mtImageSize = "";
    private String mtImagePassword = "";

    private TextView downloadNewsIcon;
    private TextView downloadNewsIcon_a;
    private TextView downloadNewsIcon_b;
    private TextView downloadNewsIcon_c;

    /**
     * Status texts and icon views per set. The status views and bars are looked up in
     * initNumberProgressBar, not in initView. A bar value of 100 doubles as the "set is on disk"
     * state that the click handlers and onFinishListener test.
     */
    private TextView hketStatus;
    private TextView mtStatus;
    private TextView ptStatus;
    private TextView hketIcon;
    private TextView mtIcon;
    private TextView ptIcon;

    private TextView allIcon;

    /**
     * true means a click on the set starts a download. false means the set is either complete (bar
     * at 100, so a click offers delete) or started and unfinished (a click offers pause). A flag
     * goes false on start or when initNumberProgressBar finds the files. It returns to true only
     * on delete or on a failed images unpack.
     */
    private Boolean hketFlag = true;
    private Boolean mtFlag = true;
    private Boolean ptFlag = true;

    /**
     * true lets the "all" button start downloads. It is cleared when that button starts them, when
     * initNumberProgressBar finds all three sets, or when all bars reach 100 in onFinishListener.
     * Any delete or failed images unpack sets it again.
     */
    private Boolean allFlag = true;

    private LinearLayout allDownload;
    private LinearLayout hketDownload;
    private LinearLayout mtDownload;
    private LinearLayout ptDownload;

    private NumberProgressBar hketProgressBar;
    private NumberProgressBar ptProgressBar;
    private NumberProgressBar mtProgressBar;

    /**
     * Filled lazily by getExecutorService and handed to every task of every set. The pause dialogs
     * call shutdownNow on it, which is not limited to one set's tasks. The next start then asks
     * ThreadPool for an executor again.
     */
    private ExecutorService executorService = null;

    private boolean isResume = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download);
        mContext = this;

        application = (EpcApp) this.getApplication();

        downloadLimit = preferencesUtils.getLimitDownload();
        localFileUtil = new LocalFileUtil(this);

        // The two info files are refreshed only when a connection exists. Offline, this step is
        // skipped, and initPaperDate works from whatever GetMap returns for these names, possibly
        // null.
        if(ConnectivityUtil.isConnected(getApplicationContext())) {
            localFileUtil.SaveTxt("paper-info");
            localFileUtil.SaveTxt("user-download-info");
        }

        // The order matters. initView binds the labels and icons that the next two methods write.
        // initPaperDate sets the dates that initNumberProgressBar builds directory names from.
        // initNumberProgressBar looks up the bars and status views that the click handlers in
        // initButtonLayout read.
        initView();
        initPaperDate();
        initNumberProgressBar();
        initButtonLayout();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Tracks a screen view each time the activity becomes visible again, not only on creation.
        String screenName = getResources().getString(R.string.ga_screen_article_download);
        application.trackSreen(this, screenName);
    }

    /**
     * Derives each set's state from disk alone: a set counts as present only when both its text
     * and images directories exist. For hket with date D, it checks
     * <filesDir>/iet_text/text/hket/D_hket_text and <filesDir>/iet_text/image/hket/D_hket_images,
     * the zip names from onFinishListener without ".zip". A present set gets bar 100, the finished
     * status and a false flag. A missing one gets bar 0 and keeps its flag true.
     */
    public void initNumberProgressBar(){
        File hketImageCheck;
        File hketTextCheck;
        File mtImageCheck;
        File mtTextCheck;
        File ptImageCheck;
        File ptTextCheck;
        File f = this.getFilesDir();

        // With an empty date (no info maps read), these paths end in "_hket_text" and the like.
        hketTextCheck = new File(f + "/iet_text/text/hket/" + this.hket + "_" + "hket" + "_" + "text");
        hketImageCheck = new File(f + "/iet_text/image/hket/" + this.hket + "_" + "hket" + "_" + "images");
        mtTextCheck = new File(f + "/iet_text/text/mt/" + mt + "_" + "mt" + "_" + "text");
        mtImageCheck = new File(f + "/iet_text/image/mt/" + mt + "_" + "mt" + "_" + "images");
        ptImageCheck = new File(f + "/iet_text/image/pt/" + pt + "_" + "pt" + "_" + "images");
        ptTextCheck = new File(f + "/iet_text/text/pt/" + pt + "_" + "pt" + "_" + "text");

        boolean ptFileExist =  false;
        boolean hketFileExist = false;
        boolean mtFileExist = false;

        // exists() is paired with isDirectory() so that a plain file at the path does not count.
        // Both directories are required, so a set whose text directory exists but whose images
        // directory does not shows as not downloaded.
        if((ptTextCheck.exists() && ptTextCheck.isDirectory())&&(ptImageCheck.exists() && ptImageCheck.isDirectory())){
            ptFileExist = true;
        }
        if((hketTextCheck.exists() && hketTextCheck.isDirectory())&&(hketImageCheck.exists() && hketImageCheck.isDirectory())){
            hketFileExist = true;
        }
        if((mtTextCheck.exists() && mtTextCheck.isDirectory())&&(mtImageCheck.exists() && mtImageCheck.isDirectory())){
            mtFileExist = true;
        }

        hketStatus = (TextView)findViewById(R.id.paperSize1);
        hketProgressBar = (NumberProgressBar) findViewById(R.id.hketProgressBar);
        // Only 0 or 100 are possible here; intermediate values appear only through
        // onProgressUpdateListener during a download.
        hketProgressBar.setProgress(hketFileExist? 100:0);
        if(hketFileExist){
            hketStatus.setText(getResources().getText(R.string.finishDownload));
            hketFlag = false;
        }else{
            hketStatus.setText(getResources().getText(R.string.notDownload));
        }
        // One glyph from the hket-icon.ttf font marks a present set and another marks a missing
        // one. onFinishListener and the delete dialogs set the same characters, so a change of
        // glyph has to be made in all of those places.
        hketIcon.setText(hketFileExist? String.valueOf('\ue94a'):String.valueOf('\ue948'));

        mtStatus = (TextView)findViewById(R.id.paperSize2);
        mtProgressBar = (NumberProgressBar) findViewById(R.id.mtProgressBar);
        mtProgressBar.setProgress(mtFileExist?100:0);
        if(mtFileExist){
            mtStatus.setText(getResources().getText(R.string.finishDownload));
            mtFlag = false;
        }else{
            mtStatus.setText(getResources().getText(R.string.notDownload));
        }
        mtIcon.setText(mtFileExist? String.valueOf('\ue94a'):String.valueOf('\ue948'));

        ptStatus = (TextView)findViewById(R.id.paperSize3);
        ptProgressBar = (NumberProgressBar) findViewById(R.id.ptProgressBar);
        ptProgressBar.setProgress(ptFileExist?100:0);
        if(ptFileExist){
            ptStatus.setText(getResources().getText(R.string.finishDownload));
            ptFlag = false;
        }else{
            ptStatus.setText(getResources().getText(R.string.notDownload));
        }
        ptIcon.setText(ptFileExist? String.valueOf('\ue94a'):String.valueOf('\ue948'));

        // allFlag is cleared only when all three sets are present, so a single missing set keeps
        // the "all" button able to start downloads.
        if(ptFileExist&&mtFileExist&&hketFileExist){
            allFlag = false;
        }

        // When all three exist, the "all" icon gets the present-set glyph here. onFinishListener
        // instead sets it to empty text once all bars reach 100.
        allIcon.setText(ptFileExist&&mtFileExist&&hketFileExist? String.valueOf('\ue94a'):String.valueOf('\ue948'));
    }

    /**
     * Installs four click listeners. Each per-set listener switches three ways on its flag and
     * bar. A true flag starts the two downloads after connection checks. A false flag with the bar
     * at 100 asks to delete the set's folders. A false flag with the bar below 100 asks to stop
     * the executor. The "all" listener only ever starts downloads or shows a toast.
     */
    public void initButtonLayout(){
        allDownload = (LinearLayout)findViewById(R.id.allDownload);
        allDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When allFlag is false, the else branches only show a toast. If all three bars
                // are at 100 it is download_finish; otherwise it is download_continue, which also
                // covers sets that were skipped for lack of info.
                if(allFlag) {
                    // The Wi-Fi rule is checked before general connectivity. Under "WIFI only", an
                    // offline device therefore gets the no-Wi-Fi message rather than the
                    // no-network one.
                    if ((downloadLimit.equalsIgnoreCase("WIFI only") && !ConnectivityUtil
                            .isConnectedWifi(mContext))) {
                        Toast.makeText(mContext, R.string.no_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!ConnectivityUtil.isConnected(mContext)) {
                        Toast.makeText(mContext, R.string.no_network,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    application.trackEvent(DownloadActivity.this, getResources().getString(R.string.ga_category_article_download), getResources().getString(R.string.ga_action_download)
                            + getResources().getString(R.string.ga_action_all),"");

                    // Cleared before the sets are examined, so a second tap falls through to the
                    // toast branches. The start toast and the "all" icon change below happen even
                    // when every set ends up skipped.
                    allFlag = false;
                    // A set already at 100, or without saved download info, is skipped, so "all"
                    // only fetches what is missing.
                    if(hketProgressBar.getProgress()!= 100 && hasDownloadInfo("hket")) {
                        hketStatus.setText(getResources().getText(R.string.downloading));
                        hketFlag = false;

                        // Each set start creates two tasks for the same date, "text" and "images",
                        // each fetching that set's downloadPath. Both are given the images size
                        // and both report to onFinishListener, but only the images task reports
                        // progress. setCurrentSetId is what lets the shared listeners route
                        // callbacks back to this set.
                        Map<String, Object> map = (Map<String, Object>) downloadInfoMap.get("hket");
                        // The size argument is the text before the first "MB" parsed as a double,
                        // so "12.5MB" gives 12.5. An empty or non-numeric size string throws
                        // NumberFormatException.
                        DownloadAsyncTask downloadAsyncTaskA = new DownloadAsyncTask(mContext, "text", hket, Double.valueOf(hketImageSize.split("MB")[0]));
                        downloadAsyncTaskA.setsExecutor(getExecutorService());
                        downloadAsyncTaskA.setCurrentSetId("hket");
                        downloadAsyncTaskA.setOnFinishListener(onFinishListener);
                        downloadAsyncTaskA.execute(new String[]{((Map<String, String>) map.get("text")).get("downloadPath").toString()});

                        DownloadAsyncTask downloadAsyncTaskB = new DownloadAsyncTask(mContext, "images", hket, Double.valueOf(hketImageSize.split("MB")[0]));
                        downloadAsyncTaskB.setsExecutor(getExecutorService());
                        downloadAsyncTaskB.setCurrentSetId("hket");
                        downloadAsyncTaskB.setOnProgressUpdateListener(onProgressUpdateListener);
                        downloadAsyncTaskB.setOnFinishListener(onFinishListener);
                        downloadAsyncTaskB.execute(new String[]{((Map<String, String>) map.get("images")).get("downloadPath").toString()});
                        // Switches the icon to the glyph used while a download runs.
                        // onFinishListener replaces it on success or failure of the images task.
                        hketIcon.setText(String.valueOf('\ue949'));
                    }
                    // Same start sequence for mt. It is independent of the hket block, so one set
                    // being skipped does not stop the others.
                    if(mtProgressBar.getProgress()!= 100 && hasDownloadInfo("mt")) {
                        mtStatus.setText(getResources().getText(R.string.downloading));
                        mtFlag = false;

                        Map<String, Object> map = (Map<String, Object>) downloadInfoMap.get("mt");
                        DownloadAsyncTask downloadAsyncTaskA = new DownloadAsyncTask(mContext, "text", mt, Double.valueOf(mtImageSize.split("MB")[0]));
                        downloadAsyncTaskA.setsExecutor(getExecutorService());
                        downloadAsyncTaskA.setCurrentSetId("mt");
                        downloadAsyncTaskA.setOnFinishListener(onFinishListener);
                        downloadAsyncTaskA.execute(new String[]{((Map<String, String>) map.get("text")).get("downloadPath").toString()});

                        DownloadAsyncTask downloadAsyncTaskB = new DownloadAsyncTask(mContext, "images", mt, Double.valueOf(mtImageSize.split("MB")[0]));
                        downloadAsyncTaskB.setsExecutor(getExecutorService());
                        downloadAsyncTaskB.setCurrentSetId("mt");
                        downloadAsyncTaskB.setOnProgressUpdateListener(onProgressUpdateListener);
                        downloadAsyncTaskB.setOnFinishListener(onFinishListener);
                        downloadAsyncTaskB.execute(new String[]{((Map<String, String>) map.get("images")).get("downloadPath").toString()});
                        mtIcon.setText(String.valueOf('\ue949'));
                    }

                    // Same start sequence for pt. It is the last set examined before the shared
                    // start toast.
                    if(ptProgressBar.getProgress()!= 100 && hasDownloadInfo("pt")) {
                        ptStatus.setText(getResources().getText(R.string.downloading));
                        ptFlag = false;
                        Map<String, Object> map = (Map<String, Object>) downloadInfoMap.get("pt");
                        DownloadAsyncTask downloadAsyncTaskA = new DownloadAsyncTask(mContext, "text", pt, Double.valueOf(ptImageSize.split("MB")[0]));
                        downloadAsyncTaskA.setsExecutor(getExecutorService());
                        downloadAsyncTaskA.setCurrentSetId("pt");
                        downloadAsyncTaskA.setOnFinishListener(onFinishListener);
                        downloadAsyncTaskA.execute(new String[]{((Map<String, String>) map.get("text")).get("downloadPath").toString()});

                        DownloadAsyncTask downloadAsyncTaskB = new DownloadAsyncTask(mContext, "images", pt, Double.valueOf(ptImageSize.split("MB")[0]));
                        downloadAsyncTaskB.setsExecutor(getExecutorService());
                        downloadAsyncTaskB.setCurrentSetId("pt");
                        downloadAsyncTaskB.setOnProgressUpdateListener(onProgressUpdateListener);
                        downloadAsyncTaskB.setOnFinishListener(onFinishListener);
                        downloadAsyncTaskB.execute(new String[]{((Map<String, String>) map.get("images")).get("downloadPath").toString()});
                        ptIcon.setText(String.valueOf('\ue949'));
                    }
                    Toast.makeText(mContext, R.string.download_start, Toast.LENGTH_SHORT).show();
                    allIcon.setText(String.valueOf('\ue949'));
                }else if(hketProgressBar.getProgress()==100 && mtProgressBar.getProgress()==100 && ptProgressBar.getProgress()==100){
                    Toast.makeText(mContext, R.string.download_finish, Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(mContext, R.string.download_continue, Toast.LENGTH_SHORT).show();
                }

            }
        });

        // The hket listener holds the template that the mt and pt listeners repeat with their own
        // ids, folders and tracking labels.
        hketDownload = (LinearLayout)findViewById(R.id.hketDownload);
        hketDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Start branch, taken only while hketFlag is true.
                if (hketFlag) {

                    if ((downloadLimit.equalsIgnoreCase("WIFI only") && !ConnectivityUtil
                            .isConnectedWifi(mContext))) {
                        Toast.makeText(mContext, R.string.no_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!ConnectivityUtil.isConnected(mContext)) {
                        Toast.makeText(mContext, R.string.no_network,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Without this set's saved download info there is no path to fetch.
                    if (!hasDownloadInfo("hket")) {
                        Toast.makeText(mContext, R.string.download_fail, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    application.trackEvent(DownloadActivity.this, getResources().getString(R.string.ga_category_article_download), getResources().getString(R.string.ga_action_download)
                    + getResources().getString(R.string.ga_action_article),"");

                    hketStatus.setText(getResources().getText(R.string.downloading));
                    // The flag drops before the tasks are created, so a second tap during the
                    // download opens the pause dialog instead of starting a duplicate pair of
                    // tasks.
                    hketFlag = false;

                    Map<String, Object> map = (Map<String, Object>) downloadInfoMap.get("hket");
                    DownloadAsyncTask downloadAsyncTaskA = new DownloadAsyncTask(mContext, "text", hket, Double.valueOf(hketImageSize.split("MB")[0]));
                    downloadAsyncTaskA.setsExecutor(getExecutorService());
                    downloadAsyncTaskA.setCurrentSetId("hket");
                    downloadAsyncTaskA.setOnFinishListener(onFinishListener);
                    downloadAsyncTaskA.execute(new String[]{((Map<String, String>) map.get("text")).get("downloadPath").toString()});

                    DownloadAsyncTask downloadAsyncTaskB = new DownloadAsyncTask(mContext, "images", hket, Double.valueOf(hketImageSize.split("MB")[0]));
                    downloadAsyncTaskB.setsExecutor(getExecutorService());
                    downloadAsyncTaskB.setCurrentSetId("hket");
                    downloadAsyncTaskB.setOnProgressUpdateListener(onProgressUpdateListener);
                    downloadAsyncTaskB.setOnFinishListener(onFinishListener);
                    downloadAsyncTaskB.execute(new String[]{((Map<String, String>) map.get("images")).get("downloadPath").toString()});

                    Toast.makeText(mContext, R.string.download_start, Toast.LENGTH_SHORT).show();
                    hketIcon.setText(String.valueOf('\ue949'));

                } else {
                    // Flag false with the bar at 100 means the set is on disk, so the click offers
                    // deletion. Any lower bar value, including 0 before the images task reports
                    // progress, goes to the pause branch.
                    if(hketProgressBar.getProgress()==100){
                        application.trackEvent(DownloadActivity.this, getResources().getString(R.string.ga_category_article_download), getResources().getString(R.string.ga_action_delete_download)
                                + getResources().getString(R.string.ga_action_article),"");

                        // The tracking events fire before the dialog is shown and again on the
                        // choice made, so a cancelled delete is tracked as well.
                        new AlertDialog.Builder(DownloadActivity.this)
                                .setTitle(R.string.download_button_delete)
                                .setMessage(R.string.download_delete_confirm)

                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                application.trackEvent(DownloadActivity.this, getResources().getString(R.string.ga_category_article_download), getResources().getString(R.string.ga_action_comfirm_delete_download)
                                                        + getResources().getString(R.string.ga_action_article),"");

                                                // Deletes the whole hket folders under text and
                                                // image, not just the current date's directories, so
                                                // any other dated directories inside go too.
                                                File textFile = new File(getFilesDir().getAbsolutePath() + "/iet_text/text/hket");
                                                if(textFile.exists())
                                                    deleteRecursive(textFile);

                                                File imageFile = new File(getFilesDir().getAbsolutePath() + "/iet_text/image/hket");
                                                if(imageFile.exists())
                                                    deleteRecursive(imageFile);
                                                // Resets the set to its startable state. allFlag is
                                                // set as well, because at least one set is now
                                                // missing.
                                                hketProgressBar.setProgress(0);
                                                hketFlag = true;
                                                allFlag = true;
                                                hketIcon.setText(String.valueOf('\ue948'));
                                                allIcon.setText(String.valueOf('\ue948'));
                                                hketStatus.setText(getResources().getText(R.string.notDownload));

                                            }
                                        })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        application.trackEvent(DownloadActivity.this, getResources().getString(R.string.ga_category_article_download), getResources().getString(R.string.ga_action_cancel_delete_download)
                                                + getResources().getString(R.string.ga_action_article),"");
                                    }
                                }).show();
                    }else {
                        // Records the same delete_download action as the delete branch before the
                        // pause dialog is shown.
                        application.trackEvent(DownloadActivity.this, getResources().getString(R.string.ga_category_article_download), getResources().getString(R.string.ga_action_delete_download)
                                + getResources().getString(R.string.ga_action_article), "");
                        new AlertDialog.Builder(DownloadActivity.this)
                                .setTitle(R.string.download_button_pause)
                                .setMessage(R.string.download_cancel_confirm)

                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                application.trackEvent(DownloadActivity.this, getResources().getString(R.string.ga_category_article_download), getResources().getString(R.string.ga_action_comfirm_delete_download)
                                                        + getResources().getString(R.string.ga_action_article),"");
                                                // Stops the shared executor only while it is still
                                                // running. shutdownNow interrupts its running work
                                                // and drops queued tasks, for every set that uses
                                                // it. Only the executor is touched; the set's flag,
                                                // bar and status keep their current values.
                                                if (!executorService.isTerminated() && !executorService.isShutdown()) {
                                                    Log.d(TAG, "shutdownNow");
                                                    executorService.shutdownNow();
                                                }
                                            }
                                        })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        application.trackEvent(DownloadActivity.this, getResources().getString(R.string.ga_category_article_download), getResources().getString(R.string.ga_action_cancel_delete_download)
                                                + getResources().getString(R.string.ga_action_article),"");
                                    }
                                }).show();
                    }
                }
            }
        });

        // Same three-way switch as the hket listener, using mtFlag, the mt folders and the
        // personal finance magazine tracking label.
        mtDownload = (LinearLayout)findViewById(R.id.mtDownload);
        mtDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Start branch for mt, taken only while mtFlag is true.
                if(mtFlag) {
                    if ((downloadLimit.equalsIgnoreCase("WIFI only") && !ConnectivityUtil
                            .isConnectedWifi(mContext))) {
                        Toast.makeText(mContext, R.string.no_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!ConnectivityUtil.isConnected(mContext)) {
                        Toast.makeText(mContext, R.string.no_network,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Without this set's saved download info there is no path to fetch.
                    if (!hasDownloadInfo("mt")) {
                        Toast.makeText(mContext, R.string.download_fail, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    application.trackEvent(DownloadActivity.this, getResources().getString(R.string.ga_category_article_download), getResources().getString(R.string.ga_action_download)
                            + getResources().getString(R.string.ga_action_personal_finance_magazine),"");

                    mtStatus.setText(getResources().getText(R.string.downloading));
                    mtFlag = false;

                    Map<String, Object> map = (Map<String, Object>) downloadInfoMap.get("mt");
                    DownloadAsyncTask downloadAsyncTaskA = new DownloadAsyncTask(mContext, "text", mt, Double.valueOf(mtImageSize.split("MB")[0]));
                    downloadAsyncTaskA.setsExecutor(getExecutorService());
                    downloadAsyncTaskA.setCurrentSetId("mt");
                    downloadAsyncTaskA.setOnFinishListener(onFinishListener);
                    downloadAsyncTaskA.execute(new String[]{((Map<String, String>) map.get("text")).get("downloadPath").toString()});

                    DownloadAsyncTask downloadAsyncTaskB = new DownloadAsyncTask(mContext, "images", mt, Double.valueOf(mtImageSize.split("MB")[0]));
                    downloadAsyncTaskB.setsExecutor(getExecutorService());
                    downloadAsyncTaskB.setCurrentSetId("mt");
                    downloadAsyncTaskB.setOnProgressUpdateListener(onProgressUpdateListener);
                    downloadAsyncTaskB.setOnFinishListener(onFinishListener);
                    downloadAsyncTaskB.execute(new String[]{((Map<String, String>) map.get("images")).get("downloadPath").toString()});

                    Toast.makeText(mContext, R.string.download_start, Toast.LENGTH_SHORT).show();
                    mtIcon.setText(String.valueOf('\ue949'));

                } else {
                    // Bar at 100 means the mt files are on disk, so the click offers deletion;
                    // below 100 it offers pause.
                    if(mtProgressBar.getProgress()==100){
                        application.trackEvent(DownloadActivity.this, getResources().getString(R.string.ga_category_article_download), getResources().getString(R.string.ga_action_delete_download)
                                + getResources().getString(R.string.ga_action_personal_finance_magazine),"");

                        new AlertDialog.Builder(DownloadActivity.this)
                                .setTitle(R.string.download_button_delete)
                                .setMessage(R.string.download_delete_confirm)

                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {

                                                application.trackEvent(DownloadActivity.this, getResources().getString(R.string.ga_category_article_download), getResources().getString(R.string.ga_action_comfirm_delete_download)
                                                        + getResources().getString(R.string.ga_action_personal_finance_magazine),"");

                                                // Removes both mt folders with every dated directory
                                                // inside them, then resets the bar, the flags and
                                                // the icons.
                                                File textFile = new File(getFilesDir().getAbsolutePath() + "/iet_text/text/mt");
                                                if(textFile.exists())
                                                    deleteRecursive(textFile);

                                                File imageFile = new File(getFilesDir().getAbsolutePath() + "/iet_text/image/mt");
                                                if(imageFile.exists())
                                                    deleteRecursive(imageFile);

                                                mtProgressBar.setProgress(0);
                                                mtFlag = true;
                                                allFlag = true;
                                                mtIcon.setText(String.valueOf('\ue948'));
                                                allIcon.setText(String.valueOf('\ue948'));
                                                mtStatus.setText(getResources().getText(R.string.notDownload));

                                            }
                                        })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        application.trackEvent(DownloadActivity.this, getResources().getString(R.string.ga_category_article_download), getResources().getString(R.string.ga_action_cancel_delete_download)
                                                + getResources().getString(R.string.ga_action_personal_finance_magazine),"");
                                    }
                                }).show();
                    }else {
                        application.trackEvent(DownloadActivity.this, getResources().getString(R.string.ga_category_article_download), getResources().getString(R.string.ga_action_delete_download)
                                + getResources().getString(R.string.ga_action_personal_finance_magazine), "");
                        new AlertDialog.Builder(DownloadActivity.this)
                                .setTitle(R.string.download_button_pause)
                                .setMessage(R.string.download_cancel_confirm)

                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                application.trackEvent(DownloadActivity.this, getResources().getString(R.string.ga_category_article_download), getResources().getString(R.string.ga_action_comfirm_delete_download)
                                                        + getResources().getString(R.string.ga_action_personal_finance_magazine),"");
                                                // Same shared-executor stop as in the hket pause
                                                // dialog, so it also halts any hket or pt tasks
                                                // running on it.
                                                if (!executorService.isTerminated() && !executorService.isShutdown()) {
                                                    Log.d(TAG, "shutdownNow");
                                                    executorService.shutdownNow();
                                                }
                                            }
                                        })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        application.trackEvent(DownloadActivity.this, getResources().getString(R.string.ga_category_article_download), getResources().getString(R.string.ga_action_cancel_delete_download)
                                                + getResources().getString(R.string.ga_action_personal_finance_magazine),"");
                                    }
                                }).show();
                    }
                }
            }
        });

        // Same three-way switch for pt. Its connection toasts use LENGTH_SHORT where the other
        // listeners use LENGTH_LONG.
        ptDownload = (LinearLayout)findViewById(R.id.ptDownload);
        ptDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Start branch for pt, taken only while ptFlag is true.
                if(ptFlag) {
                    if ((downloadLimit.equalsIgnoreCase("WIFI only") && !ConnectivityUtil
                            .isConnectedWifi(mContext))) {
                        Toast.makeText(mContext, R.string.no_wifi,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (!ConnectivityUtil.isConnected(mContext)) {
                        Toast.makeText(mContext, R.string.no_network,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Without this set's saved download info there is no path to fetch.
                    if (!hasDownloadInfo("pt")) {
                        Toast.makeText(mContext, R.string.download_fail, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    application.trackEvent(DownloadActivity.this, getResources().getString(R.string.ga_category_article_download), getResources().getString(R.string.ga_action_download)
                            + getResources().getString(R.string.ga_action_home),"");

                    ptStatus.setText(getResources().getText(R.string.downloading));
                    ptFlag = false;

                    Map<String, Object> map = (Map<String, Object>) downloadInfoMap.get("pt");

                    DownloadAsyncTask downloadAsyncTaskA = new DownloadAsyncTask(mContext, "text", pt, Double.valueOf(ptImageSize.split("MB")[0]));
                    downloadAsyncTaskA.setsExecutor(getExecutorService());
                    downloadAsyncTaskA.setCurrentSetId("pt");
                    downloadAsyncTaskA.setOnFinishListener(onFinishListener);
                    downloadAsyncTaskA.execute(new String[]{((Map<String, String>) map.get("text")).get("downloadPath").toString()});

                    DownloadAsyncTask downloadAsyncTaskB = new DownloadAsyncTask(mContext, "images", pt, Double.valueOf(ptImageSize.split("MB")[0]));
                    downloadAsyncTaskB.setsExecutor(getExecutorService());
                    downloadAsyncTaskB.setCurrentSetId("pt");
                    downloadAsyncTaskB.setOnProgressUpdateListener(onProgressUpdateListener);
                    downloadAsyncTaskB.setOnFinishListener(onFinishListener);
                    downloadAsyncTaskB.execute(new String[]{((Map<String, String>) map.get("images")).get("downloadPath").toString()});

                    Toast.makeText(mContext, R.string.download_start, Toast.LENGTH_SHORT).show();
                    ptIcon.setText(String.valueOf('\ue949'));

                } else {
                    // Bar at 100 means the pt files are on disk, so the click offers deletion;
                    // below 100 it offers pause.
                    if(ptProgressBar.getProgress()==100){
                        application.trackEvent(DownloadActivity.this, getResources().getString(R.string.ga_category_article_download), getResources().getString(R.string.ga_action_delete_download)
                                + getResources().getString(R.string.ga_action_home),"");
                        new AlertDialog.Builder(DownloadActivity.this)
                                .setTitle(R.string.download_button_delete)
                                .setMessage(R.string.download_delete_confirm)

                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {

                                                application.trackEvent(DownloadActivity.this, getResources().getString(R.string.ga_category_article_download), getResources().getString(R.string.ga_action_comfirm_delete_download)
                                                        + getResources().getString(R.string.ga_action_home),"");

                                                // Removes both pt folders with every dated directory
                                                // inside them, then resets the bar, the flags and
                                                // the icons.
                                                File textFile = new File(getFilesDir().getAbsolutePath() + "/iet_text/text/pt");
                                                if(textFile.exists())
                                                    deleteRecursive(textFile);

                                                File imageFile = new File(getFilesDir().getAbsolutePath() + "/iet_text/image/pt");
                                                if(imageFile.exists())
                                                    deleteRecursive(imageFile);

                                                ptProgressBar.setProgress(0);
                                                ptFlag = true;
                                                allFlag = true;
                                                ptIcon.setText(String.valueOf('\ue948'));
                                                allIcon.setText(String.valueOf('\ue948'));
                                                ptStatus.setText(getResources().getText(R.string.notDownload));

                                            }
                                        })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        application.trackEvent(DownloadActivity.this, getResources().getString(R.string.ga_category_article_download), getResources().getString(R.string.ga_action_cancel_delete_download)
                                                + getResources().getString(R.string.ga_action_home),"");
                                    }
                                }).show();
                    }else {
                        application.trackEvent(DownloadActivity.this, getResources().getString(R.string.ga_category_article_download), getResources().getString(R.string.ga_action_delete_download)
                                + getResources().getString(R.string.ga_action_home), "");
                        new AlertDialog.Builder(DownloadActivity.this)
                                .setTitle(R.string.download_button_pause)
                                .setMessage(R.string.download_cancel_confirm)

                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                application.trackEvent(DownloadActivity.this, getResources().getString(R.string.ga_category_article_download), getResources().getString(R.string.ga_action_comfirm_delete_download)
                                                        + getResources().getString(R.string.ga_action_home),"");
                                                // Same shared-executor stop as the other pause
                                                // dialogs.
                                                if (!executorService.isTerminated() && !executorService.isShutdown()) {
                                                    Log.d(TAG, "shutdownNow");
                                                    executorService.shutdownNow();
                                                }
                                            }
                                        })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        application.trackEvent(DownloadActivity.this, getResources().getString(R.string.ga_category_article_download), getResources().getString(R.string.ga_action_cancel_delete_download)
                                                + getResources().getString(R.string.ga_action_home),"");
                                    }
                                }).show();
                    }
                }
            }
        });


    }

    /**
     * Returns the cached executor. It fetches one from ThreadPool when none is held, or when a
     * pause dialog has shut the held one down. It is called once per task, so consecutive calls
     * with no shutdown in between return the same instance. Whether ThreadPool supplies a fresh
     * executor after a shutdown depends on ThreadPool; this method only asks again.
     */
    private ExecutorService getExecutorService() {
        if (executorService == null || executorService.isShutdown()) {
            Log.d("Download", "create executor");
            executorService = ThreadPool.getInstance(getApplicationContext()).getExecutorService();
        }
        return executorService;
    }

    /**
     * Reads both info files back as maps. Only when both are non-null does it fill each set's
     * date, passwords and sizes and write its label. If either is null, nothing here changes:
     * dates and passwords stay empty, sizes stay empty strings, and the labels are not written.
     */
    public void initPaperDate() {
        dateMap = localFileUtil.GetMap("paper-info");
        downloadInfoMap = localFileUtil.GetMap("user-download-info");
        if(dateMap != null && downloadInfoMap != null) {
            // The hket dates come from the "paper" key, while mt and pt use keys matching their
            // ids. The last list element is taken as the current date. A missing key or an empty
            // list throws here.
            List<Object> hket = (List<Object>) dateMap.get("paper");
            Map<String, String> date = (Map<String, String>) hket.get(hket.size() - 1);

            Map<String, Object> downloadHket = (Map<String, Object>) downloadInfoMap.get("hket");

            this.hket = date.get("date").toString();
            // An entry that is null, or whose string form equals "null", counts as absent. The
            // text size then defaults to "0MB" and the image size to "10MB", and the passwords
            // keep their empty initial values. The same test is repeated for the images part.
            if(downloadHket!=null && !downloadHket.toString().equalsIgnoreCase("null")){
                this.hketTextPassword = ((Map<String, String>) downloadHket.get("text")).get("password").toString();
                this.hketTextSize = ((Map<String, String>) downloadHket.get("text")).get("size").toString();
            }else{
                hketTextSize = "0MB";
            }
            if(downloadHket!=null && !downloadHket.toString().equalsIgnoreCase("null")){
                this.hketImagePassword = ((Map<String, String>) downloadHket.get("images")).get("password").toString();
                this.hketImageSize = ((Map<String, String>) downloadHket.get("images")).get("size").toString();
            }else{
                hketImageSize = "10MB";
            }
            // Adds the two numbers with BigDecimal, so decimal sizes sum exactly. "1.5MB" plus
            // "12.25MB" gives "13.75MB", and the defaults give 0 + 10 = "10MB". Only the text
            // before the first "MB" is used; a non-numeric value throws NumberFormatException.
            hketFullSize = new BigDecimal(hketTextSize.split("MB")[0]).add(new BigDecimal(hketImageSize.split("MB")[0])) + "MB";

            // The label joins subtitle, display date and total size with " - ".
            this.download_hket_label.setText(getResources().getText(R.string.download_subtitle1_hket) + " - " + StringUtils.getDisplayDate(this.hket)
                    + " - " + hketFullSize);

            // mt repeats the hket steps with its own key and fields, and falls back to the same
            // defaults when its entry is absent.
            List<Object> mt = (List<Object>) dateMap.get("mt");
            Map<String, String> date2 = (Map<String, String>) mt.get(mt.size() - 1);

            Map<String, Object> downloadMt = (Map<String, Object>) downloadInfoMap.get("mt");
            this.mt = date2.get("date").toString();
            if(downloadMt!=null && !downloadMt.toString().equalsIgnoreCase("null")){
                this.mtTextPassword = ((Map<String, String>) downloadMt.get("text")).get("password").toString();
                this.mtTextSize = ((Map<String, String>) downloadMt.get("text")).get("size").toString();
            }else{
                mtTextSize = "0MB";
            }
            if(downloadMt!=null && !downloadMt.toString().equalsIgnoreCase("null")){
                this.mtImagePassword = ((Map<String, String>) downloadMt.get("images")).get("password").toString();
                this.mtImageSize = ((Map<String, String>) downloadMt.get("images")).get("size").toString();
            }else{
                mtImageSize = "10MB";
            }
            mtFullSize = new BigDecimal(mtTextSize.split("MB")[0]).add(new BigDecimal(mtImageSize.split("MB")[0])) + "MB";

            this.download_mt_label.setText(getResources().getText(R.string.download_subtitle1_mt) + " - " + StringUtils.getDisplayDate(this.mt)
                    + " - " + mtFullSize);

            // pt repeats the same steps with the "pt" key and fields.
            List<Object> pt = (List<Object>) dateMap.get("pt");
            Map<String, String> date3 = (Map<String, String>) pt.get(pt.size() - 1);

            Map<String, Object> downloadPt = (Map<String, Object>) downloadInfoMap.get("pt");
            this.pt = date3.get("date").toString();
            if(downloadPt!=null && !downloadPt.toString().equalsIgnoreCase("null")){
                this.ptTextPassword = ((Map<String, String>) downloadPt.get("text")).get("password").toString();
                this.ptTextSize = ((Map<String, String>) downloadPt.get("text")).get("size").toString();
            }else{
                ptTextSize = "0MB";
            }
            if(downloadPt!=null && !downloadPt.toString().equalsIgnoreCase("null")){
                this.ptImagePassword = ((Map<String, String>) downloadPt.get("images")).get("password").toString();
                this.ptImageSize = ((Map<String, String>) downloadPt.get("images")).get("size").toString();
            }else{
                ptImageSize = "10MB";
            }
            ptFullSize = new BigDecimal(ptTextSize.split("MB")[0]).add(new BigDecimal(ptImageSize.split("MB")[0])) + "MB";

            this.download_pt_label.setText(getResources().getText(R.string.download_subtitle1_pt) + " - " + StringUtils.getDisplayDate(this.pt)
                    + " - " + ptFullSize);

        }
    }

    /**
     * Binds the header and label views and prepares the icon TextViews. Each icon view gets its
     * typeface from the hket-icon.ttf asset. Its glyphs are characters from the Unicode private
     * use area, which only render as intended with that font set.
     */
    public void initView(){

        headerback = (ImageView)(findViewById(R.id.header_back));
        headerback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back control closes this screen with finish().
                finish();
            }
        });

        downloadNewsIcon = (TextView)(findViewById(R.id.downloadNewsIcon));
        downloadNewsIcon.setTypeface(Typeface.createFromAsset(getAssets(), "hket-icon.ttf"));
        downloadNewsIcon.setText(String.valueOf('\ue929'));

        downloadNewsIcon_a = (TextView)(findViewById(R.id.downloadNewsIcon_a));
        downloadNewsIcon_a.setTypeface(Typeface.createFromAsset(getAssets(), "hket-icon.ttf"));
        downloadNewsIcon_a.setText(String.valueOf('\ue929'));

        downloadNewsIcon_b = (TextView)(findViewById(R.id.downloadNewsIcon_b));
        downloadNewsIcon_b.setTypeface(Typeface.createFromAsset(getAssets(), "hket-icon.ttf"));
        downloadNewsIcon_b.setText(String.valueOf('\ue929'));

        downloadNewsIcon_c = (TextView)(findViewById(R.id.downloadNewsIcon_c));
        downloadNewsIcon_c.setTypeface(Typeface.createFromAsset(getAssets(), "hket-icon.ttf"));
        downloadNewsIcon_c.setText(String.valueOf('\ue929'));

        // Labels that initPaperDate fills with the subtitle, date and total size of each set.
        download_hket_label = (TextView)(findViewById(R.id.download_hket));
        download_mt_label = (TextView)(findViewById(R.id.download_mt));
        download_pt_label = (TextView)(findViewById(R.id.download_pt));

        // Icons whose glyphs are later set by initNumberProgressBar, the click handlers and
        // onFinishListener. They need the font before any of those run.
        hketIcon = (TextView)(findViewById(R.id.hket_icon));
        hketIcon.setTypeface(Typeface.createFromAsset(getAssets(), "hket-icon.ttf"));
        mtIcon = (TextView)(findViewById(R.id.mt_icon));
        mtIcon.setTypeface(Typeface.createFromAsset(getAssets(), "hket-icon.ttf"));
        ptIcon = (TextView)(findViewById(R.id.pt_icon));
        ptIcon.setTypeface(Typeface.createFromAsset(getAssets(), "hket-icon.ttf"));
        allIcon = (TextView)findViewById(R.id.all_icon);
        allIcon.setTypeface(Typeface.createFromAsset(getAssets(), "hket-icon.ttf"));
    }

    /**
     * Deletes children before their parent because File.delete fails on a non-empty directory. For
     * image/hket containing D_hket_images/a.jpg, it deletes a.jpg, then D_hket_images, then
     * image/hket.
     */
    public void deleteRecursive(File fileOrDirectory) {
        // A plain file skips the loop and is deleted directly.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Routes progress by set id to the matching bar; an unknown id is ignored. Only images tasks
     * register this listener, so each bar shows images progress alone.
     */
    private DownloadAsyncTask.OnProgressUpdateListener onProgressUpdateListener = new DownloadAsyncTask.OnProgressUpdateListener() {

        @Override
        public void onUpdate(String setId, Integer progress) {

            if(setId.equalsIgnoreCase("hket")){
                hketProgressBar.setProgress(progress);
            }else if(setId.equalsIgnoreCase("mt")){
                mtProgressBar.setProgress(progress);
            }else if(setId.equalsIgnoreCase("pt")){
                ptProgressBar.setProgress(progress);
            }
        }
    };

    /**
     * Called for both the text and the images task of a set. It unpacks the downloaded zip into
     * the set's folder. Only for the images task does it turn the result into UI state: success
     * marks the set finished, and failure deletes both of its folders and resets it. A failed text
     * unpack is only logged.
     */
    private DownloadAsyncTask.OnFinishListener onFinishListener = new DownloadAsyncTask.OnFinishListener() {

        @Override
        public void onFinish(String type, String setId) {
            File file = null;
            boolean result = true;

            String destination = "";
            String zipName = "";

            // Maps the set id to its date. An unknown id leaves destination empty, so the zip name
            // starts with "_".
            if(setId.equalsIgnoreCase("hket")){
                destination = hket;
            }else if(setId.equalsIgnoreCase("mt")){
                destination = mt;
            }else if(setId.equalsIgnoreCase("pt")){
                destination = pt;
            }

            // Text zips live in and unpack into text/<setId>/, and images zips into
            // image/<setId>/. tempText is also the folder for any type other than "images".
            String tempText = getFilesDir().getAbsolutePath() + "/iet_text/text/" + setId + "/";

            String tempImage = "";

            tempImage = type.equalsIgnoreCase("images") ? getFilesDir().getAbsolutePath() + "/iet_text/image/" + setId + "/" : tempText;

            // For the hket images with date D, this gives D_hket_images.zip in
            // <filesDir>/iet_text/image/hket/. initNumberProgressBar checks for the same name
            // without ".zip" in that folder on the next launch.
            zipName = destination + "_" + setId + "_"
                        + type + ".zip";

            // If the zip exists, unpackZip deletes it whether or not extraction succeeded.
            result = unpackZip(tempImage,zipName, type, setId);

            Log.d("test", "success to extact" + destination + "_" + setId + "_"
                    + type + ".zip" + " zip? " + result);

            // Failure branch. Cleanup happens only for type "images". Both the text and image
            // folders of the set are removed, whatever the text task produced, and the set becomes
            // startable again along with the "all" button.
            if (!result) {
                if(setId.equalsIgnoreCase("hket")) {
                    if(type.equalsIgnoreCase("images")) {
                        file = new File(getFilesDir().getAbsolutePath() + "/iet_text/text/hket");
                        if(file.exists())
                            deleteRecursive(file);

                        file = new File(getFilesDir().getAbsolutePath() + "/iet_text/image/hket");
                        if(file.exists())
                            deleteRecursive(file);

                        hketProgressBar.setProgress(0);
                        hketFlag = true;
                        allFlag = true;
                        hketStatus.setText(getResources().getText(R.string.notDownload));

                        hketIcon.setText(String.valueOf('\ue948'));
                        allIcon.setText(String.valueOf('\ue948'));

                        Toast.makeText(mContext, R.string.download_fail, Toast.LENGTH_SHORT).show();
                    }

                }
                else if(setId.equalsIgnoreCase("mt")) {
                    if(type.equalsIgnoreCase("images")) {
                        file = new File(getFilesDir().getAbsolutePath() + "/iet_text/text/mt");
                        if(file.exists())
                            deleteRecursive(file);

                        file = new File(getFilesDir().getAbsolutePath() + "/iet_text/image/mt");
                        if(file.exists())
                            deleteRecursive(file);

                        mtProgressBar.setProgress(0);
                        mtFlag = true;
                        allFlag = true;
                        mtIcon.setText(String.valueOf('\ue948'));
                        allIcon.setText(String.valueOf('\ue948'));
                        mtStatus.setText(getResources().getText(R.string.notDownload));

                        Toast.makeText(mContext, R.string.download_fail, Toast.LENGTH_SHORT).show();
                    }

                }
                else if(setId.equalsIgnoreCase("pt")) {
                    if(type.equalsIgnoreCase("images")) {
                        file = new File(getFilesDir().getAbsolutePath() + "/iet_text/text/pt");
                        if (file.exists())
                            deleteRecursive(file);

                        file = new File(getFilesDir().getAbsolutePath() + "/iet_text/image/pt");
                        if (file.exists())
                            deleteRecursive(file);

                        ptProgressBar.setProgress(0);
                        ptFlag = true;
                        allFlag = true;
                        ptIcon.setText(String.valueOf('\ue948'));
                        allIcon.setText(String.valueOf('\ue948'));
                        ptStatus.setText(getResources().getText(R.string.notDownload));

                        Toast.makeText(mContext, R.string.download_fail, Toast.LENGTH_SHORT).show();
                    }
                }
            }else{

                // Success branch. Only the images task marks a set finished. A successful text
                // unpack changes nothing on screen, even if the images task is still running.
                if(setId.equalsIgnoreCase("hket")) {
                    if(type.equalsIgnoreCase("images")) {
                        hketIcon.setText(String.valueOf('\ue94a'));
                        hketProgressBar.setProgress(100);
                        hketStatus.setText(getResources().getText(R.string.finishDownload));
                    }
                }
                else if(setId.equalsIgnoreCase("mt")) {
                    if(type.equalsIgnoreCase("images")) {

                        mtIcon.setText(String.valueOf('\ue94a'));
                        mtProgressBar.setProgress(100);
                        mtStatus.setText(getResources().getText(R.string.finishDownload));
                    }
                }
                else if(setId.equalsIgnoreCase("pt")) {
                    if(type.equalsIgnoreCase("images")) {

                        ptIcon.setText(String.valueOf('\ue94a'));
                        ptProgressBar.setProgress(100);
                        ptStatus.setText(getResources().getText(R.string.finishDownload));
                    }
                }

                // Once all three bars reach 100, the "all" icon is cleared and the "all" button
                // no longer starts downloads.
                if(ptProgressBar.getProgress()==100&&mtProgressBar.getProgress()==100&&hketProgressBar.getProgress()==100){
                    allIcon.setText("");
                    allFlag = false;
                }
            }
        }
    };

    /** True when user-download-info holds an entry for the set. */
    private boolean hasDownloadInfo(String setId) {
        // Checks the map itself first, because initPaperDate may have stored a null from GetMap.
        return downloadInfoMap != null && downloadInfoMap.get(setId) != null;
    }

    /**
     * Extracts path/zipName into path using the set's password if the zip is encrypted. It returns
     * false when the zip is missing, extraction throws or the zip cannot be opened.
     */
    private boolean unpackZip(String path, String zipName, String type, String setId)
    {
        // Logs the folder and zip name before any file access, so a failed run still shows which
        // archive was looked for.
        Log.d("test","path = "+path+" zipname = "+zipName);

        File file;
        try
        {
            boolean result = false;
            file = new File(path, zipName);
            // A missing file skips the extraction block and the method returns false, which
            // onFinishListener treats as a failed download.
            ZipFile zip = new ZipFile(file);

            if(file.exists()) {
                try {

                    Log.d(TAG, "Has encrypt?  " + zip.isEncrypted());
                    // Chooses the password by set id and type. An unknown set id sets none. When
                    // no info was read, the empty initial passwords are used.
                    if (zip.isEncrypted()) {
                        if (setId.equalsIgnoreCase("hket")) {
                            if (type.equalsIgnoreCase("images")) {
                                zip.setPassword(hketImagePassword);
                            } else {
                                zip.setPassword(hketTextPassword);
                            }
                        } else if (setId.equalsIgnoreCase("mt")) {

                            if (type.equalsIgnoreCase("images")) {
                                zip.setPassword(mtImagePassword);
                            } else {
                                zip.setPassword(mtTextPassword);
                            }
                        } else if (setId.equalsIgnoreCase("pt")) {
                            if (type.equalsIgnoreCase("images")) {
                                zip.setPassword(ptImagePassword);
                            } else {
                                zip.setPassword(ptTextPassword);
                            }
                        }

                    }

                    // Extracts into the same folder that holds the zip, so the extracted content
                    // sits beside it until the zip is deleted below.
                    zip.extractAll(path);
                    result = true;

                } catch (Exception e) {
                    Log.e(TAG, "Unable to extract zip", e);
                    // Returns false; the finally block still runs first and deletes the zip.
                    return result;
                } finally {
                    // Deletes the archive after every attempt on an existing file. A failed zip
                    // therefore cannot be retried from disk and has to be downloaded again.
                    file.delete();
                }
            }

            return result;
        }
        catch(Exception e)
        {
            // The outer catch handles exceptions thrown outside the inner try, such as while
            // building the File or the ZipFile, and also reports failure.
            Log.e(TAG, "Unable to find zip file", e);
            return false;
        }
    }
}
