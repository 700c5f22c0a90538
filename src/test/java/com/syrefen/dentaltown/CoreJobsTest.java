/*
 * Robolectric tests drive MainActivity against the stub API server and check its tabs, drawer,
 * login dialog, logout, forgotten-password dialog, settings dialog, contact page, feedback form,
 * change history and menu header. Before each test, start() starts the server, logs out the shared
 * User singleton and builds a fully set-up activity. Work that runs in the background is awaited
 * with TestSupport.waitFor polling a condition. Posted UI work is run by idling the main looper.
 * What the server received is read back from the JSON arrays in ApiServer.data("core"). Tests that
 * log in end with a logout so the singleton carries no member into later tests.
 */
package com.syrefen.dentaltown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.syrefen.dentaltown.fragments.MoreFragment;
import com.syrefen.dentaltown.models.Section;
import com.syrefen.dentaltown.models.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.ApiServer;

/** Start, navigation, login, logout, settings, contact and feedback from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {

    /**
     * Rebuilt before every test; clickDrawer, actions and headerShown read only this instance, not
     * activities a test builds itself.
     */
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        TestSupport.startServer();
        // Logging out before the build makes the activity start with no member, whatever an
        // earlier test left in the singleton.
        User.getInstance().logout();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Later steps read the action bar title and the toolbar menu, so the test waits until the
        // action bar exists.
        TestSupport.waitFor(() -> activity.getSupportActionBar() != null);
    }

    @Test
    public void startShowsTabsDrawerAndActionsPerTab() throws Exception {
        // The tab strip is taken to be the second child of the pager's parent; its labels are
        // collected in order, so tab index 1 is Messages.
        View tabs = ((android.view.ViewGroup) activity.findViewById(R.id.pager).getParent()).getChildAt(1);
        assertEquals(List.of("Forums", "Messages", "Classifieds", "CE", "Menu"), TestSupport.texts(tabs));

        // The drawer's top-level labels come from each group's toString, in adapter order.
        ExpandableListAdapter menu = ((ExpandableListView) activity.findViewById(R.id.sideMenu)).getExpandableListAdapter();
        List<String> groups = new ArrayList<>();
        for (int g = 0; g < menu.getGroupCount(); g++)
            groups.add(menu.getGroup(g).toString());
        assertEquals(List.of("Message Boards", "Private Messages", "Dentaltown Magazine", "Continuing Education",
                "Podcasts", "Classifieds", "Blogs", "News", "Settings & Help"), groups);

        // Forums tab: search, preferences and new topic; search opens SearchActivity with no category.
        assertTrue(actions().findItem(R.id.action_search).isVisible());
        // The handler is called directly with a fake menu item, so the toolbar itself is not
        // clicked.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertFalse(search.hasExtra("com.syrefen.dentaltown.SEARCH_CATEGORY"));

        // Drawer: Inbox moves to the messages tab and hides the forum actions.
        clickDrawer("Inbox");
        // Pager item 1 is the second tab, the Messages tab in the list checked above.
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Messages", activity.getSupportActionBar().getTitle());
        assertFalse(actions().findItem(R.id.action_search).isVisible());

        // Course Categories: CE tab; a search from there is a CE search.
        clickDrawer("Course Categories");
        assertEquals("Continuing Education", activity.getSupportActionBar().getTitle());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        // getNextStartedActivity removes the intent it returns, so each read sees only what was
        // started since the last read.
        assertEquals("CE", shadowOf(activity).getNextStartedActivity().getStringExtra("com.syrefen.dentaltown.SEARCH_CATEGORY"));

        // Children that open their own screens.
        clickDrawer("All Shows");
        Intent podcasts = shadowOf(activity).getNextStartedActivity();
        assertEquals(BlogsMainActivity.class.getName(), podcasts.getComponent().getClassName());
        assertTrue(podcasts.getBooleanExtra("handlingPodcasts", false));
        // The shows entry opens the blogs screen in podcast mode, starting at position 2.
        assertEquals(2, podcasts.getIntExtra("startPosition", -1));
        // Each pair is a drawer label and the simple name of the activity it should start; the
        // label doubles as the assertion message, so a failure names the item.
        for (String[] c : new String[][] {{"Today's Active Cases", "ActiveCasesActivity"}, {"Industry News", "IndustryNewsActivity"},
                {"Read Current Issue", "MagazineActivity"}, {"Manage Subscriptions", "ManageSubscriptionsActivity"},
                {"Feedback", "FeedbackActivity"}}) {
            clickDrawer(c[0]);
            assertEquals(c[0], "com.syrefen.dentaltown." + c[1], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void loginDialogRefusesThenLogsInAndShowsTheMember() throws Exception {
        // With no member logged in, this action brings up the login dialog, which is awaited as
        // the latest showing dialog.
        TestSupport.tapAction(activity, R.id.action_submit_ad);
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView error = login.findViewById(R.id.error);

        // Empty fields are refused with a toast before anything reaches the error view.
        signIn(login, "", "");
        assertEquals("Please enter your username...", ShadowToast.getTextOfLatestToast());

        // A wrong password is reported in the dialog's error view once the server's reply arrives,
        // hence the wait.
        signIn(login, "achen", "wrong1");
        TestSupport.waitFor(() -> error.isShown());
        assertEquals("Invalid Username or Password", error.getText().toString());

        // An account still awaiting approval gets its own message and leaves the singleton logged
        // out.
        signIn(login, "gnewman", "welcome7");
        TestSupport.waitFor(() -> error.getText().toString().contains("waiting for approval"));
        assertFalse(User.getInstance().isLoggedIn());

        // A valid login closes the dialog and fills the drawer header with the member's name and
        // location.
        signIn(login, "fhale", "implant66");
        TestSupport.waitFor(() -> !login.isShowing());
        View header = headerShown();
        assertEquals("fhale", ((TextView) header.findViewById(R.id.username)).getText().toString());
        assertEquals("Boston, MA", ((TextView) header.findViewById(R.id.location)).getText().toString());
        // In the background: the profile, then this device registered for the member.
        TestSupport.waitFor(() -> User.getInstance().userProfile != null && hasDevice(6));
        assertEquals("Dr Fiona Hale", User.getInstance().userProfile.displayName);
        // Clears the login so later tests start logged out.
        User.getInstance().logout();
    }

    @Test
    public void logoutClearsTheStoredLoginAndHidesTheHeader() throws Exception {
        TestSupport.logIn(activity, "fhale", "implant66");
        View header = headerShown();

        clickDrawer("Logout");
        assertEquals(View.GONE, header.getVisibility());
        assertFalse(User.getInstance().isLoggedIn());
        // The default "x" would be returned if the key were absent, so this proves the token is
        // stored and empty; memberId is likewise stored as "0".
        assertEquals("", activity.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).getString("token", "x"));
        assertEquals("0", activity.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).getString("memberId", ""));
    }

    @Test
    public void forgotPasswordSendsAReminderToAKnownAddress() throws Exception {
        TestSupport.tapAction(activity, R.id.action_submit_ad);
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The forgot-password link brings up a second dialog; the test waits until the latest
        // dialog is the one with an email field.
        ShadowDialog.getLatestDialog().findViewById(R.id.forgotPassword).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.email) != null);
        AlertDialog forgot = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText email = forgot.findViewById(R.id.email);

        // An empty address is refused with a toast.
        forgot.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("The EMAIL field must not be empty.", ShadowToast.getTextOfLatestToast());

        // An unknown address gives an error toast and leaves the dialog open for another try.
        email.setText("nobody@example.com");
        forgot.getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> "Error, check the e-mail entered and try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(forgot.isShowing());

        // A known address closes the dialog and is recorded by the server in passwordEmails.
        email.setText("alice.chen@example.com");
        forgot.getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> "Password Reminder Sent".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(forgot.isShowing());
        // The flag is OR-ed over every entry, so earlier reminders in the array do not hide this
        // one.
        boolean sent = false;
        for (JsonElement e : ApiServer.data("core").getAsJsonArray("passwordEmails"))
            sent |= e.getAsJsonObject().get("email").getAsString().equals("alice.chen@example.com");
        assertTrue(sent);
    }

    @Test
    public void settingsDialogOpensEachScreen() throws Exception {
        String[] screens = {"EditUserProfileActivity", "ForumPreferencesActivity", "FeedbackActivity"};
        // Four passes: items 0 to 2 start the three screens in order, and item 3, Cancel, starts
        // nothing, so the next intent is null.
        for (int i = 0; i < 4; i++) {
            // The dialog is opened again on each pass, so every click is on a freshly shown
            // dialog.
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_preferences));
            android.app.AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Cancel", shadowOf(settings).getItems()[3].toString());
            shadowOf(settings).clickOnItem(i);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (i < 3)
                assertEquals("com.syrefen.dentaltown." + screens[i], next.getComponent().getClassName());
            else
                assertNull(next);
        }
    }

    @Test
    public void contactUsOpensTheContactPage() throws Exception {
        clickDrawer("Contact Us");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(DTWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://dentaltown.com/contact", web.getStringExtra("com.syrefen.dentaltown.WEBDOC"));
        // Building the web page from the same intent checks the title it shows for this address.
        DTWebViewActivity page = Robolectric.buildActivity(DTWebViewActivity.class, web).setup().get();
        assertEquals("Contact Us", page.getSupportActionBar().getTitle());
    }

    @Test
    public void feedbackIsRefusedWithoutTextAndThenKeptByTheServer() throws Exception {
        // The feedback form fills name and email from the profile, so the test waits for the
        // background profile fetch first.
        TestSupport.logIn(activity, "achen", "smile123");
        TestSupport.waitFor(() -> User.getInstance().userProfile != null);
        clickDrawer("Feedback");
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Dr Alice Chen", ((EditText) feedback.findViewById(R.id.feedbackName)).getText().toString());
        assertEquals("alice.chen@example.com", ((EditText) feedback.findViewById(R.id.feedbackEmail)).getText().toString());

        EditText text = feedback.findViewById(R.id.feedbackText);
        // Whitespace-only text is refused; only the absence of the success toast is checked, not
        // the refusal's wording.
        text.setText("   ");
        shadowOf(feedback).clickMenuItem(R.id.action_submit);
        String refused = ShadowToast.getTextOfLatestToast();
        assertFalse(refused.contains("submitted"));

        // Markup and a newline are accepted; on success the field is cleared and the server's
        // newest feedback entry carries the member id and an HTML body with the name and text.
        text.setText("The topic list is <b>great</b>.\nThanks!");
        shadowOf(feedback).clickMenuItem(R.id.action_submit);
        TestSupport.waitFor(() -> "Your feedback was submitted. Thanks!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text.getText().toString());
        JsonArray kept = ApiServer.data("core").getAsJsonArray("feedback");
        String body = kept.get(kept.size() - 1).getAsJsonObject().get("htmlBody").getAsString();
        assertEquals(1, kept.get(kept.size() - 1).getAsJsonObject().get("memberId").getAsInt());
        assertTrue(body, body.contains("Dr Alice Chen") && body.contains("great"));
        User.getInstance().logout();
    }

    @Test
    public void changeHistoryShowsTheReleaseNotes() throws Exception {
        // ForumsJobsTest.frag finds the MoreFragment, and onTabSelected(true) fills its list as if
        // its tab had been chosen.
        MoreFragment more = ForumsJobsTest.frag(activity, MoreFragment.class);
        more.onTabSelected(true);
        tapSection(more.getListView(), "View Changes History");
        Dialog log = ShadowDialog.getLatestDialog();
        assertTrue(log.isShowing());
        // The dialog's WebView is found by walking its decor view, and its content is read from
        // the last loadDataWithBaseURL call.
        WebView notes = find(log.getWindow().getDecorView(), WebView.class);
        String html = shadowOf(notes).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("1.5.5.3") && html.contains("Fixes and improvements."));
    }

    @Test
    public void theMenuHeaderOpensTheMembersProfileWhenTheProfileFetchFails() throws Exception {
        // The profile handler throws, so every profile fetch in this test fails; the finally block
        // registers the core handlers again for the tests that follow.
        ApiServer server = ApiServer.start();
        server.on("jGetUserByID", r -> {
            throw new IllegalStateException("profile unavailable");
        });
        try {
            // A separate activity is built here, so this test acts on it through its list rows
            // rather than through clickDrawer, which reads the field.
            org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
            TestSupport.logIn(c.get(), "cnovak", "floss456");
            TestSupport.waitFor(() -> User.getInstance().userProfile == null);
            MoreFragment more = ForumsJobsTest.frag(c.get(), MoreFragment.class);
            more.onTabSelected(true);
            ListView rows = more.getListView();
            // Row 0 is the header; even with no profile it opens the member's profile, using the
            // id from the login.
            rows.performItemClick(null, 0, 0);
            Intent profile = shadowOf(c.get()).getNextStartedActivity();
            assertEquals("3", profile.getStringExtra("com.syrefen.dentaltown.USER_PROFILE_ID"));

            // Logged out and closed, the menu checks for the profile no more.
            tapSection(rows, "Logout");
            assertFalse(User.getInstance().isLoggedIn());
            // After the activity is destroyed, advancing the main looper five seconds runs
            // anything the menu had scheduled.
            c.pause().stop().destroy();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        } finally {
            stubserver.CoreApi.register(server);
        }
    }

    /** Taps the menu row with the title. */
    private static void tapSection(ListView rows, String title) {
        // Every row is scanned and each Section with a matching title is clicked; other rows are
        // skipped, and no match clicks nothing.
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (rows.getAdapter().getItem(i) instanceof Section && title.equals(((Section) rows.getAdapter().getItem(i)).title))
                rows.performItemClick(null, i, 0);
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * view of the class, or null.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v))
            return (T) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) v).getChildAt(i), cls);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Finds the first child with this label in any group and clicks it as a user would, failing
     * the test if no child matches.
     */
    private void clickDrawer(String child) {
        ExpandableListView list = activity.findViewById(R.id.sideMenu);
        ExpandableListAdapter menu = list.getExpandableListAdapter();
        for (int g = 0; g < menu.getGroupCount(); g++)
            for (int c = 0; c < menu.getChildrenCount(g); c++)
                if (child.equals(menu.getChild(g, c).toString())) {
                    // A child has a flat list position only while its group is expanded, so the
                    // group is expanded before the packed position is converted.
                    list.expandGroup(g);
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    list.performItemClick(null, flat, 0);
                    // Idling runs the work the click posted, so callers can assert on the result
                    // at once.
                    shadowOf(android.os.Looper.getMainLooper()).idle();
                    return;
                }
        throw new AssertionError("no drawer item " + child);
    }

    /**
     * The toolbar's menu, whose items the activity shows or hides per tab.
     */
    private android.view.Menu actions() {
        return ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Waits until the drawer header is visible and returns it for field checks.
     */
    private View headerShown() throws InterruptedException {
        View header = activity.findViewById(R.id.navHeader);
        TestSupport.waitFor(() -> header.getVisibility() == View.VISIBLE);
        return header;
    }

    /**
     * Fills both fields, presses the positive button and idles the looper; the server's reply can
     * come later, so callers still wait for its effect.
     */
    private static void signIn(AlertDialog login, String username, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Scans the server's stored devices for an entry whose memberID equals the given id.
     */
    private static boolean hasDevice(int memberId) {
        for (JsonElement e : ApiServer.data("core").getAsJsonArray("devices"))
            if (e.getAsJsonObject().get("memberID").getAsInt() == memberId)
                return true;
        return false;
    }
}
