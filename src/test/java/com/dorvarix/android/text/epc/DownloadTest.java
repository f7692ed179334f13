/*
 * Drives the download screen through the app's real flow against the local test server, checking
 * labels, toasts, dialogs and the files written under the app's files directory. Most tests start
 * at the main screen through main(), which also records where the server's request log stands, so
 * requested() only sees requests made from that point on. Downloads run on background threads, so
 * the tests wait either with until(), which polls a label, or by pumping the main looper by hand.
 * Network state and the Wi-Fi-only setting are switched between steps to reach each refusal path.
 */
package com.dorvarix.android.text.epc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.dorvarix.android.text.AppHost;
import com.dorvarix.android.text.AppTestRunner;
import com.dorvarix.android.text.epc.activity.DownloadActivity;
import com.dorvarix.android.text.epc.activity.MoreActivity;
import com.dorvarix.android.text.epc.activity.SetClearAllDownloadsActivity;
import com.dorvarix.android.text.epc.activity.SetLimitDownloadActivity;
import com.dorvarix.android.text.epc.adapter.TabFragmentPagerAdapter;
import com.dorvarix.android.text.epc.base.ThreadPool;
import com.dorvarix.ps.text.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/** The e-paper: the download screen per edition, its offline reading, and clearing all downloads. */
@RunWith(AppTestRunner.class)
public class DownloadTest {

    /**
     * Size of the server's request log when main() was last called; requested() reads only the
     * entries after it.
     */
    private static int mark;

    private static Activity main() {
        // Taken before the main screen opens, so the requests made during startup count toward
        // requested().
        mark = AppHost.server().requestLog().size();
        return AppHost.mainScreen();
    }

    private static Activity start(Class<? extends Activity> type) {
        // The intent is built on the application context, so the screen starts without needing a
        // running activity below it.
        return AppHost.start(new Intent(RuntimeEnvironment.getApplication(), type).putExtra("menuHeader", false));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the app until the view shows the text: downloads take real time (at most about 15 s here). */
    private static void until(Activity activity, int id, String shown) {
        // The loop stops as soon as the label matches, or after 300 settle calls of 200 each. It
        // never fails by itself, so the caller's asserts report a label that never changed.
        for (int i = 0; i < 300 && !shown.equals(text(activity, id)); i++) {
            AppHost.settle(200);
        }
    }

    private static File files(String path) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
    }

    /** The latest issue date of a paper-info key, as the app cached it. */
    private static String latest(String key) throws Exception {
        // Assumes the cached file holds an object whose key maps to an array of entries with a
        // "date" field. The last entry is taken as the latest, and an empty array makes the index
        // -1 and throws.
        JSONArray dates = new JSONObject(new String(Files.readAllBytes(files("iet_text/paper-info.txt").toPath()),
                StandardCharsets.UTF_8)).getJSONArray(key);
        return dates.getJSONObject(dates.length() - 1).getString("date");
    }

    private static void mobileData() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected, available mobile network as the active one, so the app sees a connection
        // that is not Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Checks the message of the dialog in front, then taps the given button unless it is null. */
    private static void dialog(String message, Integer button) {
        // The cast fails if the newest dialog is not a support AlertDialog, which surfaces as a
        // test error rather than an assertion.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        if (button != null) {
            dialog.getButton(button).performClick();
            // Runs what the click posted to the main looper, so the caller's next asserts see its
            // effect.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Leaves the activity in front with Back, as the system does, to the one below it. */
    private static void back(Activity from, Activity to) {
        // Follows the order the system uses on Back: the leaving screen pauses before the one
        // below resumes, and is only stopped and destroyed after that.
        from.finish();
        AppHost.controller(from).pause();
        AppHost.controller(to).restart().resume();
        AppHost.controller(from).stop().destroy();
        AppHost.settle(500);
    }

    /** Whether the local server was asked for the given part since the app's start in this test. */
    private static boolean requested(String part) {
        List<String> log = AppHost.server().requestLog();
        // The sublist is joined into one string, so the part matches anywhere inside any logged
        // request.
        return log.subList(mark, log.size()).toString().contains(part);
    }

    @Test
    public void moreOpensTheDownloadScreenWithEachEditionsDateAndSize() throws Exception {
        main();
        Activity more = start(MoreActivity.class);
        more.findViewById(R.id.downloadNews).performClick();
        // follow() returns the activity the tap started, which must be the download screen.
        Activity download = AppHost.follow();
        assertEquals(DownloadActivity.class, download.getClass());
        JSONObject hket = new JSONObject(new String(Files.readAllBytes(files("iet_text/user-download-info.txt").toPath()),
                StandardCharsets.UTF_8)).getJSONObject("hket");
        // Sizes are stored as numbers with an "MB" suffix. BigDecimal keeps their scale, so
        // "1.20MB" plus "3.5MB" gives 4.70 and the label must read "4.70MB".
        BigDecimal size = new BigDecimal(hket.getJSONObject("text").getString("size").replace("MB", ""))
                .add(new BigDecimal(hket.getJSONObject("images").getString("size").replace("MB", "")));
        String date = latest("paper");
        // The date is split into its first four characters, the next two and the rest, joined by
        // slashes.
        assertEquals("日報 - " + date.substring(0, 4) + "/" + date.substring(4, 6) + "/" + date.substring(6) + " - " + size + "MB",
                text(download, R.id.download_hket));
        assertTrue(text(download, R.id.download_mt).startsWith("周刊 mt - " + latest("mt").substring(0, 4) + "/"));
        assertEquals("未下載", text(download, R.id.paperSize3));

        // With the network off, the same tap starts no screen and only shows the message dialog.
        // That dialog is checked but not dismissed.
        AppHost.network(false);
        more.findViewById(R.id.downloadNews).performClick();
        assertNull(AppHost.nextStarted());
        dialog("未能連接網絡，請檢查網絡設定。", null);
    }

    @Test
    public void anEditionDownloadsWithProgressAndUnpacksBothZipsWithTheirPasswords() throws Exception {
        main();
        Activity download = start(DownloadActivity.class);
        download.findViewById(R.id.hketDownload).performClick();
        assertEquals("開始下載", ShadowToast.getTextOfLatestToast());
        NumberProgressBar bar = (NumberProgressBar) download.findViewById(R.id.hketProgressBar);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Main-looper tasks run one at a time so the bar can be read at 100 before the finished
        // state replaces the label. When the looper is idle, a 5 ms sleep lets the background
        // download post its next update. The loop is capped at 3000 rounds.
        for (int i = 0; i < 3000 && bar.getProgress() < 100; i++) {
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
        // 100 percent as the images task reported it, before its finish marks the edition
        assertEquals(100, bar.getProgress());
        assertEquals("下載中…", text(download, R.id.paperSize1));
        until(download, R.id.paperSize1, "已下載");
        assertEquals("已下載", text(download, R.id.paperSize1));
        assertEquals("未下載", text(download, R.id.paperSize2));
        assertEquals(0, ((NumberProgressBar) download.findViewById(R.id.mtProgressBar)).getProgress());
        // Only the tapped edition is fetched; nothing was asked for the other edition's files.
        assertFalse(requested("_mt_"));

        // Unpacked files sit under a folder prefix made of the latest paper date and the edition
        // key.
        String set = latest("paper") + "_hket_";
        assertTrue(files("iet_text/text/hket/" + set + "text/article/1000001.json.txt").isFile());
        assertTrue(files("iet_text/text/hket/" + set + "text/list/001001.json.txt").isFile());
        assertTrue(files("iet_text/image/hket/" + set + "images/p1000001-1.png").isFile());
        assertTrue(files("iet_text/image/hket/" + set + "images/list/p1000001-1_135.png").isFile());
        // The zips are removed once they have been unpacked.
        assertFalse(files("iet_text/text/hket/" + set + "text.zip").exists());
        assertFalse(files("iet_text/image/hket/" + set + "images.zip").exists());

        // A freshly started screen shows the edition as downloaded, so that state is read back
        // from storage rather than held in the old screen.
        assertEquals("已下載", text(start(DownloadActivity.class), R.id.paperSize1));
    }

    @Test
    public void aFinishedEditionOffersDeleteAndARunningOneOffersCancel() throws Exception {
        main();
        Activity download = start(DownloadActivity.class);
        download.findViewById(R.id.ptDownload).performClick();
        until(download, R.id.paperSize3, "已下載");
        // Tapping a finished edition asks to delete it. Confirming removes both its text and image
        // folders.
        download.findViewById(R.id.ptDownload).performClick();
        dialog("確定要刪除已下載的內容嗎？", DialogInterface.BUTTON_POSITIVE);
        assertEquals("未下載", text(download, R.id.paperSize3));
        assertFalse(files("iet_text/text/pt").exists());
        assertFalse(files("iet_text/image/pt").exists());

        // the download thread is busy, so the edition's transfers wait in its queue
        final CountDownLatch busy = new CountDownLatch(1);
        // The task waits on a latch that nothing counts down in this test, so it keeps the pool's
        // executor occupied.
        ThreadPool.getInstance(download).getExecutorService().submit(new Callable<Object>() {
            public Object call() throws Exception {
                busy.await();
                return null;
            }
        });
        download.findViewById(R.id.ptDownload).performClick();
        // The label switches at once even though no transfer has started, which gives the cancel
        // tap something to cancel.
        assertEquals("下載中…", text(download, R.id.paperSize3));
        download.findViewById(R.id.ptDownload).performClick();
        dialog("確定要取消下載嗎？", DialogInterface.BUTTON_POSITIVE);
        until(download, R.id.paperSize3, "未下載");
        // A cancelled download is reported with the same failure toast and resets the bar to 0.
        assertEquals("下載失敗", ShadowToast.getTextOfLatestToast());
        assertEquals("未下載", text(download, R.id.paperSize3));
        assertEquals(0, ((NumberProgressBar) download.findViewById(R.id.ptProgressBar)).getProgress());
        assertFalse(files("iet_text/image/pt").exists());
    }

    @Test
    public void allIsDoneOnceEachEditionIsDownloadedByItselfAndAnEditionWithoutDownloadInfoFails() throws Exception {
        main();
        Activity download = start(DownloadActivity.class);
        // Each row pairs an edition's button with its status label.
        int[][] editions = {{R.id.hketDownload, R.id.paperSize1}, {R.id.mtDownload, R.id.paperSize2}, {R.id.ptDownload, R.id.paperSize3}};
        for (int[] edition : editions) {
            download.findViewById(edition[0]).performClick();
            until(download, edition[1], "已下載");
        }
        download.findViewById(R.id.allDownload).performClick();
        // With all three editions already present, the all-download button only reports
        // completion.
        assertEquals("已完成下載", ShadowToast.getTextOfLatestToast());

        download.findViewById(R.id.ptDownload).performClick();
        dialog("確定要刪除已下載的內容嗎？", DialogInterface.BUTTON_POSITIVE);
        File info = files("iet_text/user-download-info.txt");
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8));
        // The edition's entry is removed from the saved download info so that its next tap has
        // nothing to fetch.
        saved.remove("pt");
        Files.write(info.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
        // opened offline, the screen reads that saved info; the network is back for the tap
        AppHost.network(false);
        download = start(DownloadActivity.class);
        AppHost.network(true);
        download.findViewById(R.id.ptDownload).performClick();
        // Without that entry, the tap fails at once with the failure toast and the label stays
        // unchanged.
        assertEquals("下載失敗", ShadowToast.getTextOfLatestToast());
        assertEquals("未下載", text(download, R.id.paperSize3));
    }

    @Test
    public void wifiOnlyRefusesMobileDataAndNoNetworkRefusesAll() {
        main();
        // The Wi-Fi-only setting is chosen on its own screen before the download screen opens.
        // Both single and all downloads are then refused on mobile data.
        start(SetLimitDownloadActivity.class).findViewById(R.id.wifi).performClick();
        mobileData();
        Activity download = start(DownloadActivity.class);
        download.findViewById(R.id.hketDownload).performClick();
        assertEquals("已設定只限WiFi下載，請連接WiFi。", ShadowToast.getTextOfLatestToast());
        download.findViewById(R.id.allDownload).performClick();
        assertEquals("已設定只限WiFi下載，請連接WiFi。", ShadowToast.getTextOfLatestToast());
        assertEquals("未下載", text(download, R.id.paperSize1));

        // This choice allows any network type, so the next refusal comes only from having no
        // network.
        start(SetLimitDownloadActivity.class).findViewById(R.id.wifi3g).performClick();
        AppHost.network(false);
        download = start(DownloadActivity.class);
        download.findViewById(R.id.mtDownload).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        AppHost.settle(1000);
        // The settle gives any stray transfer time to reach the server; none did.
        assertFalse(requested("/download/"));

        // With mobile data allowed by the setting, the same edition now downloads.
        mobileData();
        download = start(DownloadActivity.class);
        download.findViewById(R.id.mtDownload).performClick();
        until(download, R.id.paperSize2, "已下載");
        assertEquals("已下載", text(download, R.id.paperSize2));
    }

    @Test
    public void theNewspaperTabReadsTheDownloadedIssueOffline() {
        Activity main = main();
        Activity download = start(DownloadActivity.class);
        download.findViewById(R.id.hketDownload).performClick();
        until(download, R.id.paperSize1, "已下載");
        AppHost.network(false);
        back(download, main);

        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Page 2 of the pager is the tab that shows the downloaded paper.
        pager.setCurrentItem(2);
        AppHost.settle(3000);
        RecyclerView rows = (RecyclerView) ((TabFragmentPagerAdapter) pager.getAdapter()).getItem(2).getView()
                .findViewById(R.id.homelist_recycle_view);
        assertEquals("政府推出新一輪支援措施", ((TextView) rows.findViewById(R.id.name)).getText().toString());
        ImageView thumbnail = (ImageView) rows.findViewById(R.id.imglogo);
        for (int i = 0; i < 100 && !(thumbnail.getDrawable() instanceof BitmapDrawable); i++) {
            AppHost.settle(200);
        }
        // A width of 135 matches the list-size image that was unpacked. Together with the two
        // request checks, this shows both the list and the thumbnail came from local files while
        // offline.
        assertEquals(135, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
        assertFalse(requested("paper-list/"));
        assertFalse(requested("p1000001-1"));
    }

    @Test
    public void clearAllDownloadsShowsTheSizeThenDeletesItAllAndShowsZero() throws Exception {
        Activity main = main();
        Activity download = start(DownloadActivity.class);
        download.findViewById(R.id.mtDownload).performClick();
        until(download, R.id.paperSize2, "已下載");
        back(download, main);
        main.findViewById(R.id.header_right_button).performClick();
        AppHost.follow().findViewById(R.id.clear_all_data).performClick();
        Activity clear = AppHost.follow();
        assertEquals(SetClearAllDownloadsActivity.class, clear.getClass());
        long bytes = 0;
        for (File dir : new File[]{files("iet_text/text"), files("iet_text/image")}) {
            // Sums the sizes of all regular files under both folders. For example, 2560 bytes
            // becomes 2560 / 1024.0 = 2.5, shown as "2.50KB".
            bytes += Files.walk(dir.toPath()).filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        }
        assertEquals("已用空間： " + new DecimalFormat("0.00").format(bytes / 1024.0) + "KB", text(clear, R.id.fileSize));

        clear.findViewById(R.id.confirm).performClick();
        assertEquals("已經全部刪除！", ShadowToast.getTextOfLatestToast());
        // After deletion the size reads in bytes with no decimals, and both folders are gone.
        assertEquals("已用空間： 0B", text(clear, R.id.fileSize));
        assertFalse(files("iet_text/text").exists());
        assertFalse(files("iet_text/image").exists());
    }
}
