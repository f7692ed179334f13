/*
 * Tests the contact and utility screens against the local server: the diagnostic screen's three
 * checks, the two feedback forms and what their posts carry, the stored messages list, the menu's
 * search and links, and the directions screen with the startup guide. open starts a screen
 * directly with the network on, checks runs the diagnostic, and confirm accepts whichever dialog
 * is showing. Failures are made by pointing the proxy port properties at a port from
 * AppHost.deadPort and restoring them afterwards. Submissions are counted through the server's
 * feedback log.
 */
package com.dorvarix.android.text.epc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvarix.android.text.AppHost;
import com.dorvarix.android.text.AppTestRunner;
import com.dorvarix.android.text.epc.activity.DiagnosticTestActivity;
import com.dorvarix.android.text.epc.activity.DirectionsActivity;
import com.dorvarix.android.text.epc.activity.EmailActivity;
import com.dorvarix.android.text.epc.activity.FeedbackActivity;
import com.dorvarix.android.text.epc.activity.MainActivity;
import com.dorvarix.android.text.epc.activity.MenuActivity;
import com.dorvarix.android.text.epc.activity.SettingActivity;
import com.dorvarix.android.text.epc.activity.StockActivity;
import com.dorvarix.android.text.epc.activity.StartupMenuActivity;
import com.dorvarix.android.text.epc.dao.EmailDao;
import com.dorvarix.android.text.epc.model.Email;
import com.dorvarix.ps.text.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** Contact us (diagnostic test, feedback form), the messages list, the menu, directions and startup screens. */
@RunWith(AppTestRunner.class)
public class ContactTest {

    private static Activity open(Class<? extends Activity> type) {
        // Called for its effect of making sure the local server is running before the screen
        // starts.
        AppHost.server();
        AppHost.network(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        intent.putExtra("menuHeader", false);
        return AppHost.start(intent);
    }

    private static void fill(Activity form, String contact, String category, String content) {
        ((TextView) form.findViewById(R.id.contact)).setText(contact);
        ((TextView) form.findViewById(R.id.classify)).setText(category);
        ((TextView) form.findViewById(R.id.content)).setText(content);
    }

    private static boolean[] checks(Activity diagnostic) {
        // Starting the checks and allowing 3 s lets all three finish.
        diagnostic.findViewById(R.id.start).performClick();
        AppHost.settle(3000);
        // The two arrays pair up by index: the pass and fail views of the same check.
        int[] ok = {R.id.intenet_state_succee, R.id.server_network_state_succee, R.id.sql_network_state_succee};
        int[] fail = {R.id.intenet_state_fail, R.id.server_network_state_fail, R.id.sql_network_state_fail};
        boolean[] passed = new boolean[3];
        for (int i = 0; i < 3; i++) {
            passed[i] = diagnostic.findViewById(ok[i]).getVisibility() == View.VISIBLE;
            // Each check must show exactly one of its pass and fail marks; the results come in the
            // order internet, server, sql.
            assertTrue(passed[i] != (diagnostic.findViewById(fail[i]).getVisibility() == View.VISIBLE));
        }
        return passed;
    }

    @Test
    public void contactUsFromSettingsPassesTheThreeChecks() {
        open(SettingActivity.class).findViewById(R.id.contact_us).performClick();
        Activity diagnostic = AppHost.follow();
        assertEquals(DiagnosticTestActivity.class, diagnostic.getClass());
        List<String> texts = AppHost.visibleTexts(diagnostic);
        // The screen shows the device's Android release.
        assertTrue(texts.toString(), texts.contains("Android " + android.os.Build.VERSION.RELEASE));
        assertArrayEquals(new boolean[] {true, true, true}, checks(diagnostic));
    }

    @Test
    public void theChecksFailWhenTheServerCannotBeReached() throws Exception {
        Activity diagnostic = open(DiagnosticTestActivity.class);
        String http = System.getProperty("http.proxyPort");
        String https = System.getProperty("https.proxyPort");
        // The checks reach the server through the proxy these properties name, so pointing them at
        // a dead port makes the server unreachable.
        String dead = AppHost.deadPort();
        try {
            System.setProperty("http.proxyPort", dead);
            System.setProperty("https.proxyPort", dead);
            // With both proxy ports dead every check fails, the internet check included.
            assertArrayEquals(new boolean[] {false, false, false}, checks(diagnostic));
        } finally {
            // Restored in finally, so later tests get the proxy back even if the assertion fails.
            System.setProperty("http.proxyPort", http);
            System.setProperty("https.proxyPort", https);
        }
    }

    @Test
    public void aSubmittedFormReachesTheServerWithItsFields() {
        Activity diagnostic = open(DiagnosticTestActivity.class);
        int before = AppHost.server().feedbackCount();
        // The content has spaces on both sides to show that the post trims it.
        fill(diagnostic, "reader@mail.example", "速度", " 載入很慢 ");
        ((TextView) diagnostic.findViewById(R.id.phone)).setText("55500101");
        diagnostic.findViewById(R.id.submit).performClick();
        AppHost.settle(2000);
        List<Map<String, String>> posts = AppHost.server().feedbackPosts();
        assertEquals(before + 1, posts.size());
        // The new post is the one at the index of the old count.
        Map<String, String> post = posts.get(before);
        assertEquals("reader@mail.example", post.get("contact"));
        assertEquals("速度", post.get("category"));
        assertEquals("載入很慢", post.get("content"));
        assertEquals("55500101", post.get("phone"));
        assertEquals("Android " + android.os.Build.VERSION.RELEASE, post.get("os"));
        assertEquals(android.os.Build.MODEL, post.get("device"));
        // Besides the typed fields the post carries version and storage, and no email field.
        assertTrue(post.containsKey("version") && post.containsKey("storage") && !post.containsKey("email"));
        assertEquals(diagnostic.getString(R.string.success_submit), ShadowToast.getTextOfLatestToast());
        // Success shows a toast and closes the form.
        assertTrue(diagnostic.isFinishing());
    }

    @Test
    public void anEmptyFieldOrNoNetworkIsRefusedAndNothingIsSent() {
        Activity diagnostic = open(DiagnosticTestActivity.class);
        int before = AppHost.server().feedbackCount();
        // Each form leaves one field blank in turn, with spaces counting as blank, and each must
        // give its own message, in the same order as the fields.
        String[][] forms = {{"  ", "速度", "x"}, {"a@b.example", "", "x"}, {"a@b.example", "速度", " "}};
        int[] messages = {R.string.fill_contact, R.string.fill_category, R.string.fill_content};
        for (int i = 0; i < forms.length; i++) {
            fill(diagnostic, forms[i][0], forms[i][1], forms[i][2]);
            diagnostic.findViewById(R.id.submit).performClick();
            AppHost.settle(300);
            assertEquals(diagnostic.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
        // A complete form sent offline gets the no-network alert instead of a post.
        AppHost.network(false);
        fill(diagnostic, "a@b.example", "速度", "x");
        diagnostic.findViewById(R.id.submit).performClick();
        AppHost.settle(300);
        assertEquals(diagnostic.getString(R.string.no_network_title3),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // None of the four attempts reached the server, and the form stays open.
        assertEquals(before, AppHost.server().feedbackCount());
        assertFalse(diagnostic.isFinishing());
    }

    @Test
    public void aPostTheServerNeverGetsKeepsEitherFormOpenWithAnAlert() throws Exception {
        Activity feedback = open(FeedbackActivity.class);
        // The feedback form refuses a blank contact just as the diagnostic form does.
        fill(feedback, " ", "其他", "意見");
        feedback.findViewById(R.id.submit).performClick();
        AppHost.settle(300);
        assertEquals(feedback.getString(R.string.fill_contact), ShadowToast.getTextOfLatestToast());
        // A second form is opened alongside so the same failing post runs through both.
        Activity diagnostic = open(DiagnosticTestActivity.class);
        String https = System.getProperty("https.proxyPort");
        String dead = AppHost.deadPort();
        try {
            // Only the https proxy is made dead, so the posts fail while the field checks still
            // pass; both forms must then show the failure toast and stay open.
            System.setProperty("https.proxyPort", dead);
            for (Activity form : new Activity[] {feedback, diagnostic}) {
                fill(form, "reader@mail.example", "其他", "意見");
                form.findViewById(R.id.submit).performClick();
                AppHost.settle(2000);
                assertEquals(form.getString(R.string.fail_submit), ShadowToast.getTextOfLatestToast());
                assertFalse(form.isFinishing());
            }
        } finally {
            System.setProperty("https.proxyPort", https);
        }
    }

    /** Answers yes to the dialog on screen and gives what that started. */
    private static Intent confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(100);
        return AppHost.nextStarted();
    }

    @Test
    public void feedbackFormPostsAndOffersCallAndMail() {
        Activity feedback = open(FeedbackActivity.class);
        int before = AppHost.server().feedbackCount();
        // The phone number and the mail address each ask through a dialog first; confirm accepts
        // it and returns the call or mail intent built from the text shown.
        feedback.findViewById(R.id.us_phone).performClick();
        Intent call = confirm();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + ((TextView) feedback.findViewById(R.id.us_phone)).getText(), call.getDataString());
        feedback.findViewById(R.id.us_email).performClick();
        Intent mail = confirm();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + ((TextView) feedback.findViewById(R.id.us_email)).getText(), mail.getDataString());
        fill(feedback, "reader@mail.example", "其他", "意見");
        feedback.findViewById(R.id.submit).performClick();
        AppHost.settle(2000);
        assertEquals(before + 1, AppHost.server().feedbackCount());
        assertEquals("意見", AppHost.server().feedbackPosts().get(before).get("content"));
        assertTrue(feedback.isFinishing());
    }

    private static Email email(String title, String content) throws Exception {
        Email email = new Email();
        // Status "No" is what the list test later expects to be gone once the list is shown.
        email.setStatus("No");
        for (String[] f : new String[][] {{"title", title}, {"content", content}}) {
            // title and content are set through their declared fields by reflection, with no
            // setter used here.
            Field field = Email.class.getDeclaredField(f[0]);
            field.setAccessible(true);
            field.set(email, f[1]);
        }
        return email;
    }

    @Test
    public void messagesAreListedNewestFirstMarkedReadAndDeletedOnTap() throws Exception {
        EmailDao dao = EmailDao.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(dao.createEmail(email("舊訊息", "第一封")));
        // The message stored second counts as the newest.
        assertTrue(dao.createEmail(email("新訊息", "第二封")));
        Activity list = open(EmailActivity.class);
        AppHost.settle(500);
        List<String> texts = AppHost.visibleTexts(list);
        assertTrue(texts.toString(), texts.indexOf("新訊息") >= 0 && texts.indexOf("新訊息") < texts.indexOf("舊訊息"));
        // Showing the list leaves no message with status No.
        assertEquals(0, dao.getEmailByStatus("No").size());
        ((ListView) list.findViewById(R.id.email_listView)).getChildAt(0).findViewById(R.id.email_delete).performClick();
        // Deleting the first row, the newest message, leaves only the older message, both in
        // storage and on screen.
        AppHost.settle(500);
        assertEquals(1, dao.getEmail().size());
        assertEquals("舊訊息", dao.getEmail().get(0).getTitle());
        assertFalse(AppHost.visibleTexts(list).contains("新訊息"));
        list.findViewById(R.id.header_back).performClick();
        // The header's back button closes the list.
        assertTrue(list.isFinishing());
    }

    @Test
    public void menuSearchesByKeywordOrStockCodeAndOpensItsLinks() {
        Activity menu = open(MenuActivity.class);
        TextView search = (TextView) menu.findViewById(R.id.searchView);
        // a typed key goes on to the input method, not into the field ahead of it
        assertFalse(search.onKeyPreIme(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals("", search.getText().toString());
        search.setText("港鐵");
        // Sending a keyword starts the main screen with the keyword and searchReplace set, and
        // closes the menu.
        search.onEditorAction(EditorInfo.IME_ACTION_SEND);
        Intent main = AppHost.nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("港鐵", main.getStringExtra("keyword"));
        assertTrue(main.getBooleanExtra("searchReplace", false) && menu.isFinishing());
        // A new menu is opened because the first one finished.
        menu = open(MenuActivity.class);
        ((ViewGroup) menu.findViewById(R.id.select)).getChildAt(1).performClick();
        ((TextView) menu.findViewById(R.id.searchView)).setText("700");
        ((TextView) menu.findViewById(R.id.searchView)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The second option under select switches the search to stock codes, so 700 starts the
        // stock screen with that code.
        Intent stock = AppHost.nextStarted();
        assertEquals(StockActivity.class.getName(), stock.getComponent().getClassName());
        assertEquals("700", stock.getStringExtra("code"));
        // Each link button needs a fresh menu, and its target is compared as a URI string.
        open(MenuActivity.class).findViewById(R.id.facebook).performClick();
        assertEquals(menu.getString(R.string.facebook_link), AppHost.nextStarted().getDataString());
        open(MenuActivity.class).findViewById(R.id.desktop).performClick();
        assertEquals("http://www.newsportal.example/", AppHost.nextStarted().getDataString());
    }

    @Test
    public void directionsOpenTheGuideAndItsLinks() {
        Activity directions = open(DirectionsActivity.class);
        directions.findViewById(R.id.contact_us).performClick();
        // Both help links open URLs held in the app's strings.
        assertEquals(directions.getString(R.string.url_contact_us), AppHost.nextStarted().getDataString());
        directions.findViewById(R.id.account_query).performClick();
        assertEquals(directions.getString(R.string.url_account_query), AppHost.nextStarted().getDataString());
        directions.findViewById(R.id.guide_line).performClick();
        Activity guide = AppHost.follow();
        // The guide link opens the startup guide itself, not an intent to be checked.
        assertEquals(StartupMenuActivity.class, guide.getClass());
        Gallery gallery = (Gallery) guide.findViewById(R.id.mygallery);
        // The guide has four pages and opens on the first, whose image is the first guide
        // drawable.
        assertEquals(4, gallery.getAdapter().getCount());
        assertEquals(0, gallery.getSelectedItemPosition());
        assertTrue(gallery.getSelectedView().isShown());
        assertEquals(R.drawable.epc_userguideline_1,
                shadowOf(((ImageView) gallery.getSelectedView().findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
        guide.findViewById(R.id.close_button).performClick();
        // Closing the guide goes to the main screen, finishes the guide and starts nothing more.
        assertEquals(MainActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
        assertTrue(guide.isFinishing());
        assertNull(AppHost.nextStarted());
    }
}
