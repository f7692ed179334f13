/*
 * Calls the public helpers that hold real logic and checks their results against fixed inputs. The
 * areas are date and time formatting, string cutting and naming, stream encryption, HTTP calls
 * made against the AppHost server, and the sign-in tasks. The server must be started with
 * AppHost.server() before any network call. The server's own counters and logs, such as push
 * registrations, feedback posts and refused sign-ins, are the proof that a request arrived. Bad
 * input is expected to give null or an empty value rather than an exception.
 */
package com.dorvarix.android.text.epc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.dorvarix.android.text.AppHost;
import com.dorvarix.android.text.AppTestRunner;
import com.dorvarix.android.text.epc.base.LoginAsyncTask;
import com.dorvarix.android.text.epc.base.LogoutAsyncTask;
import com.dorvarix.android.text.epc.dao.GetVersionDao;
import com.dorvarix.android.text.epc.model.VersionContent;
import com.dorvarix.android.text.util.DateUtils;
import com.dorvarix.android.text.util.EncryptUtil;
import com.dorvarix.android.text.util.HtmlUtils;
import com.dorvarix.android.text.util.HttpUtils;
import com.dorvarix.android.text.util.StringUtils;
import com.dorvarix.ps.text.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The public calls of the utility, DAO and task classes that hold real logic. */
@RunWith(AppTestRunner.class)
public class UtilitiesTest {

    @Test
    public void datesAndTimesAreShownInTheAppsFormats() {
        // Time "0905" and date "20261215" become "09:05 2026/12/15": the time goes first with a
        // colon, then the date split by slashes.
        assertEquals("09:05 2026/12/15", StringUtils.getDisplayDate("0905", "20261215"));
        assertEquals("2026/12/15", StringUtils.getDisplayDate("20261215"));
        assertEquals("18:30 2026/12/15", StringUtils.getDisplayDateBookmark("2026-12-15 18:30"));
        assertEquals("2026年12月5日", StringUtils.toDisplayChineseDate("20261205"));
        assertEquals("9時5分", StringUtils.toDisplayChineseTime("0905"));
        // The input is read day first, so "05/12/2026" becomes 5 December and the day loses its
        // leading zero in the Chinese form.
        assertEquals("2026年12月5日 08:15", StringUtils.formatToChineseDate("05/12/2026 08:15"));
        assertEquals("05.12.2026", DateUtils.dateFormat("20261205"));
        // 5 December 2026 falls on a Saturday, so the week name must be 星期六.
        assertEquals("星期六", DateUtils.getWeekOfDate(DateUtils.stringToDate("20261205", "yyyyMMdd")));
        // Parsing the 12-hour stamp with PM and formatting it again must give back the same text,
        // so both calls use one pattern.
        String stamp = DateUtils.dateToString(DateUtils.stringToDate("05/12/2026 08:15:00 PM"));
        assertEquals("05/12/2026 08:15:00 PM", stamp);
        // unreadable input gives the empty or missing value, never an exception
        assertNull(StringUtils.getDisplayDate("x"));
        assertEquals("", StringUtils.toDisplayChineseDate("abc"));
        assertNull(DateUtils.dateFormat(" "));
        assertFalse(StringUtils.isToday("bad"));
    }

    @Test
    public void stringRulesCutCheckAndName() {
        // The first four characters are kept and "..." is added only when the text is longer; a
        // text of exactly four characters comes back unchanged.
        assertEquals("港鐵新線...", StringUtils.shortString("港鐵新線下月通車", 4));
        assertEquals("港鐵", StringUtils.shortString("港鐵", 4));
        assertTrue(StringUtils.validEmail("reader.one@news-app.example"));
        assertFalse(StringUtils.validEmail("reader@"));
        // Tabs and line breaks count as blank, not only spaces.
        assertTrue(StringUtils.isEmpty(" \t\r\n"));
        assertEquals("即時新聞", StringUtils.getChannelName("008"));
        assertEquals("paper-mt", StringUtils.getPaperListName("001015"));
        ArrayList<String> codes = new ArrayList<String>();
        codes.add("00005");
        codes.add("00700");
        // The codes are joined by commas with no spaces and no trailing comma.
        assertEquals("00005,00700", StringUtils.arrayListToString(codes));
        assertEquals("<ul><li>00005</li><li>00700</li></ul>", HtmlUtils.ul(codes));
        // A blank value gives an empty string rather than a table row with an empty cell.
        assertEquals("", HtmlUtils.tr("作者", " "));
    }

    @Test
    public void streamsEncryptedWithAKeyDecryptWithIt() throws Exception {
        byte[] text = "財經新聞 e-paper 2026".getBytes("UTF-8");
        ByteArrayOutputStream sealed = new ByteArrayOutputStream();
        EncryptUtil.encrypt(new ByteArrayInputStream(text), sealed, "key-1");
        // Reading the sealed bytes as ISO-8859-1 maps every byte to one character, so finding the
        // plain ASCII word in that text would show it was left unencrypted.
        assertFalse(new String(sealed.toByteArray(), "ISO-8859-1").contains("e-paper"));
        ByteArrayOutputStream opened = new ByteArrayOutputStream();
        EncryptUtil.decrypt(new ByteArrayInputStream(sealed.toByteArray()), opened, "key-1");
        assertArrayEquals(text, opened.toByteArray());
        // The string overload must round-trip too, and decryptToByte must give back the UTF-8
        // bytes of the original text.
        assertArrayEquals(text, EncryptUtil.decryptToByte(EncryptUtil.encrypt("財經新聞 e-paper 2026", "key-1"), "key-1"));
        // The digest comes back as upper-case hex, 32 characters for the 16 bytes.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", EncryptUtil.MD5("abc"));
    }

    @Test
    public void httpGetAndPostsReachTheServerAndTheVersionXmlIsRead() throws Exception {
        AppHost.server();
        // Version 0.9 is older than the served one, so the answer includes an updateUrl.
        String answer = HttpUtils.get("http://textapp.example/epcapp-app/text-api-epc/check-version?version=0.9");
        assertTrue(answer, answer.contains("updateUrl"));

        Context context = RuntimeEnvironment.getApplication();
        VersionContent old = GetVersionDao.getInstance(context).getVersion("text", "0.9");
        assertNotNull(old.getUpdateUrl());
        assertNotNull(old.getDescription());
        // For version 1.0 the DAO returns a VersionContent with no updateUrl rather than null, so
        // the getter can be called safely.
        VersionContent current = GetVersionDao.getInstance(context).getVersion("text", "1.0");
        assertNull(current.getUpdateUrl());

        // The count is read before the call, so only the registration made here is measured,
        // whatever earlier tests sent.
        int pushes = AppHost.server().pushRegistrationCount();
        GetVersionDao.getInstance(context).pushDevice("u1", "device-1", "text");
        assertEquals(pushes + 1, AppHost.server().pushRegistrationCount());

        // A 321-byte file in the cache directory stands for the attachment, and the server reports
        // its length in place of its contents.
        File photo = new File(context.getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(new byte[321]);
        out.close();
        Map<String, String> form = new HashMap<String, String>();
        form.put("content", "意見");
        // The attached_file field holds a path; postMultipartEntity sends it as a file part, which
        // the server logs as "(file, 321 bytes)".
        form.put("attached_file", photo.getPath());
        assertNotNull(HttpUtils.postMultipartEntity("http://textapp.example/epcapp-app/text-api-epc/feedback/APP", form));
        List<Map<String, String>> posts = AppHost.server().feedbackPosts();
        // The last post is taken, so feedback sent by earlier tests does not matter.
        Map<String, String> last = posts.get(posts.size() - 1);
        assertEquals("意見", last.get("content"));
        assertEquals("(file, 321 bytes)", last.get("attached_file"));
    }

    @Test
    public void signInTasksGetTheServersRefusal() {
        AppHost.server();
        final List<Object> answers = new ArrayList<Object>();
        new LogoutAsyncTask(RuntimeEnvironment.getApplication(), new LogoutAsyncTask.LogoutAsyncCallback() {
            @Override
            public void logoutResponse(String output) {
                answers.add(output);
            }
        }, "device-1", "u1", "t1").execute();
        Activity form = Robolectric.buildActivity(Activity.class).setup().get();
        form.setContentView(R.layout.activity_login);
        TextView submit = (TextView) form.findViewById(R.id.login);
        // The placeholder text on the login button must be replaced by the task when it ends,
        // which the assertion on the button text below checks.
        submit.setText("…");
        new LoginAsyncTask(form, new LoginAsyncTask.LoginAsyncCallback() {
            @Override
            public void loginResponse(Map<String, Object> loginResponse) {
                answers.add(loginResponse);
            }
        }).execute("800", "device-1", "reader", "15", "480", "1.0", "Android", "phone", "", "secret", "text", "true");
        // Both tasks run in the background, so three seconds of settling lets both callbacks
        // arrive before they are read.
        AppHost.settle(3000);
        // "[, {}]" shows the logout callback got an empty string and the login callback an empty
        // map, in the order they arrived.
        assertEquals("[, {}]", answers.toString());
        assertEquals(form.getString(R.string.login), submit.getText().toString());
        // The server must have logged both refusals, under logout and login2.
        assertTrue(AppHost.server().refusedSignIns().toString().contains("logout"));
        assertTrue(AppHost.server().refusedSignIns().toString().contains("login2"));
    }
}
