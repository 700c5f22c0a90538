/*
 * Runs the forum features end to end against the stub ApiServer: the forums tabs and lists,
 * reading and paging a topic, polls, votes, follows, replies, quotes, edits, reports, blocks, tag
 * removal, posting a new topic, search and forum preferences. Each test starts where a user would,
 * usually MainActivity or an activity built from the same extras the app sends. It moves on
 * through the started intents with follow and waits for visible text with waitFor and waitShows.
 * Writes are checked in toasts or on screen and also in the server's JSON through ApiServer.data.
 * Before each test the server is started and the shared User instance logged out; after each, the
 * AsyncTask pool is drained.
 */
package com.syrefen.dentaltown;

import static com.syrefen.dentaltown.TestSupport.shows;
import static com.syrefen.dentaltown.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.syrefen.dentaltown.fragments.ActiveTopicFragment;
import com.syrefen.dentaltown.fragments.ForumCategoriesFragment;
import com.syrefen.dentaltown.fragments.ForumSubCategoryFragment;
import com.syrefen.dentaltown.fragments.ForumTopicsFragment;
import com.syrefen.dentaltown.fragments.RecentActivityFragment;
import com.syrefen.dentaltown.fragments.TopicViewFragment;
import com.syrefen.dentaltown.models.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;

/** The forums jobs, each from where the user starts it. */
@RunWith(RobolectricTestRunner.class)
public class ForumsJobsTest {

    @Before
    public void server() throws Exception {
        TestSupport.startServer();
        // The member of an earlier test is logged out (the app keeps the user in one instance).
        User.getInstance().logout();
        // Granted at install on a device (a normal permission); Parse checks it when it logs a post.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @After
    public void settle() throws InterruptedException {
        // Post images still loading are drawn before the next test starts its app.
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        // Polls until no task is running and none is queued. Only then is the main looper idled,
        // so results posted by those tasks are delivered inside this test.
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    // ---- helpers ----

    static <T> T frag(FragmentActivity a, Class<T> c) {
        // Returns the first fragment of the class, searched depth first through child managers, or
        // null when none matches.
        return find(a.getSupportFragmentManager().getFragments(), c);
    }

    /**
     * A fragment that is not added is not searched into, because its child manager is usable only
     * while the fragment has a host.
     */
    private static <T> T find(java.util.List<Fragment> list, Class<T> c) {
        for (Fragment f : list) {
            if (c.isInstance(f))
                return c.cast(f);
            if (f.isAdded()) {
                T t = find(f.getChildFragmentManager().getFragments(), c);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    /**
     * Works only for ListFragments; any other fragment fails the cast.
     */
    static ListView list(Object fragment) {
        return ((ListFragment) fragment).getListView();
    }

    /** Taps the row that shows the words (scrolled into view as the user would). */
    static void tapRow(ListView lv, String words) throws InterruptedException {
        // Waits until some adapter row shows the words, because the list may still be loading from
        // the server.
        waitFor(() -> position(lv, words) >= 0);
        int pos = position(lv, words);
        // Selecting the row scrolls it on screen so that a child view exists for it.
        lv.setSelection(pos);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Children are indexed from the first visible row, hence the subtraction.
        View v = lv.getChildAt(pos - lv.getFirstVisiblePosition());
        // Passing the row's view, position and id calls the list's click listener as a real tap
        // would.
        lv.performItemClick(v, pos, lv.getItemIdAtPosition(pos));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static boolean has(ListView lv, String words) {
        return position(lv, words) >= 0;
    }

    /**
     * Inflates each row fresh from the adapter instead of reading the on-screen children, so rows
     * scrolled out of view are found too. Returns the first index whose text contains the words,
     * or -1 when there is no adapter or no match.
     */
    static int position(ListView lv, String words) {
        if (lv.getAdapter() == null)
            return -1;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new view, so the rows shown on screen
            // are left alone.
            View v = lv.getAdapter().getView(i, null, lv);
            if (all(v).contains(words))
                return i;
        }
        return -1;
    }

    /**
     * Joins the text of every TextView in the tree, depth first, one per line. Buttons and
     * EditTexts are TextViews, so their text counts too.
     */
    static String all(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof android.widget.TextView)
            b.append(((android.widget.TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                b.append(all(((android.view.ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    static <A extends Activity> A follow(Activity from, Class<A> cls) {
        // Taking the next started intent removes it from the queue, so each call uses up one
        // intent. If none was started, the call fails with a NullPointerException.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // The activity is built from the very intent the app sent, so it reads the same extras it
        // would read on a device.
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /**
     * On timeout, the AssertionError is replaced by one that lists every text on screen at that
     * moment.
     */
    static void waitShows(Activity a, String words) throws InterruptedException {
        try {
            waitFor(() -> shows(root(a), words));
        } catch (AssertionError e) {
            throw new AssertionError("no '" + words + "' in " + TestSupport.texts(root(a)));
        }
    }

    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void forumsHomeHasThreeTabs() throws Exception {
        MainActivity a = main();
        waitShows(a, "Active Topics");
        assertTrue(shows(root(a), "Categories"));
        assertTrue(shows(root(a), "My Activity"));
        // forums_pager is the pager inside the forums tab. Its page 1 holds the Categories list,
        // which must then show a category.
        ViewPager pager = (ViewPager) root(a).findViewById(R.id.forums_pager);
        pager.setCurrentItem(1);
        waitFor(() -> shows(list(frag(a, ForumCategoriesFragment.class)), "Clinical Dentistry"));
    }

    @Test
    public void activeTopicsTakeADateRangeAndASort() throws Exception {
        MainActivity a = main();
        ActiveTopicFragment f = frag(a, ActiveTopicFragment.class);
        waitFor(() -> has(list(f), "Phoenix study club"));
        // The item count for the range in effect at start is the baseline the 90-day range must
        // exceed.
        int day = f.items.size();
        root(a).findViewById(R.id.dateRangeButton).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(4);
        waitFor(() -> f.items.size() > day);
        assertTrue(shows(root(a), "Active Topics - Last 90 Days"));
        int first = f.items.size();
        // Selecting the last row triggers the next page, which grows items.
        list(f).setSelection(list(f).getCount() - 1);
        waitFor(() -> f.items.size() > first);
        // The range picked again reloads from the first page, and scrolling brings the second back.
        int both = f.items.size();
        // Reload is detected by identity: a fresh list holds a new object at index 0.
        Object top = f.items.get(0);
        root(a).findViewById(R.id.dateRangeButton).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(4);
        waitFor(() -> !f.items.isEmpty() && f.items.get(0) != top);
        list(f).setSelection(list(f).getCount() - 1);
        // Two pages again give exactly the count that two pages gave before.
        waitFor(() -> f.items.size() == both);
        root(a).findViewById(R.id.filterButton).performClick();
        // Item 3 of the sort dialog is Active Cases. The wait needs the header, a case topic
        // present and a general topic gone.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(3);
        waitFor(() -> shows(root(a), "Active Cases - Last 90 Days") && has(list(f), "Case: Calcified canals")
                && !has(list(f), "Phoenix study club"));
    }

    @Test
    public void activeTopicOpensOnItsLastPage() throws Exception {
        MainActivity a = main();
        // Posts per page is stored as the string "3" and committed synchronously before the tap.
        // The topic's 9 posts divided by 3 per page give 3 pages, so the row opens page 3 and its
        // last post reads Post 9 of 9.
        a.getSharedPreferences("UserPreferences", 0).edit().putString("PostsPerPage", "3").commit();
        ActiveTopicFragment f = frag(a, ActiveTopicFragment.class);
        tapRow(list(f), "What got you into dentistry?");
        // peek leaves the intent in the queue for follow to take next.
        Intent i = shadowOf(a).peekNextStartedActivity();
        assertEquals(3, i.getIntExtra("com.syrefen.dentaltown.PAGE_NUMBER", 0));
        TopicViewActivity t = follow(a, TopicViewActivity.class);
        waitShows(t, "Post 9 of 9");
    }

    /**
     * True once any item is a NativeCustomVideoAd.
     */
    static boolean hasAd(ActiveTopicFragment f) {
        return f.items.stream().anyMatch(o -> o instanceof com.syrefen.dentaltown.models.NativeCustomVideoAd);
    }

    @Test
    public void theAdComesBackWhenTheForumsTabIsSelectedAgain() throws Exception {
        MainActivity a = main();
        ActiveTopicFragment f = frag(a, ActiveTopicFragment.class);
        waitFor(() -> hasAd(f));
        // A tap on the ad's row, beside its web view, opens nothing.
        for (int i = 0; i < f.items.size(); i++)
            if (f.items.get(i) instanceof com.syrefen.dentaltown.models.NativeCustomVideoAd)
                list(f).performItemClick(null, i, 0);
        // Every ad row was clicked, and no intent was started by them.
        assertNull(shadowOf(a).getNextStartedActivity());
        // R.id.pager is the activity's outer tab pager, not forums_pager. Moving to page 1 and
        // back to 0 counts as selecting the forums tab again.
        ViewPager tabs = (ViewPager) root(a).findViewById(R.id.pager);
        tabs.setCurrentItem(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        tabs.setCurrentItem(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The list is loaded again from its first page, with its ad.
        waitFor(() -> has(list(f), "Phoenix study club") && hasAd(f));
    }

    @Test
    public void anAnswerThatArrivesAfterLeavingIsIgnored() throws Exception {
        android.widget.TextView empty;
        // The activity is set up, paused, stopped and destroyed while the lock on ApiServer.class
        // is held, so the list's answer is handled only after destroy.
        synchronized (ApiServer.class) {
            org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
            // The empty view is kept from before destroy so the test can still watch it
            // afterwards.
            empty = frag(c.get(), ActiveTopicFragment.class).getView().findViewById(R.id.emptyView);
            c.pause().stop().destroy();
        }
        // The active topics, with their banner, come after the app has closed.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
    }

    @Test
    public void myActivityShowsTheMembersTopics() throws Exception {
        MainActivity a = main();
        RecentActivityFragment f = frag(a, RecentActivityFragment.class);
        ViewPager pager = (ViewPager) root(a).findViewById(R.id.forums_pager);
        pager.setCurrentItem(2);
        // Before login the tab shows its empty message.
        waitFor(() -> shows(f.getView(), "No Recent Activity found"));
        TestSupport.logIn(a, "bortiz", "molar2020");
        // Moving away and back makes the tab load again, now that a member is logged in.
        pager.setCurrentItem(0);
        pager.setCurrentItem(2);
        waitFor(() -> has(list(f), "Best lunch spots near the Phoenix convention center"));
    }

    @Test
    public void categoriesListLocalTopicsAndOpenSubCategories() throws Exception {
        MainActivity a = main();
        TestSupport.logIn(a, "cnovak", "floss456");
        ViewPager pager = (ViewPager) root(a).findViewById(R.id.forums_pager);
        pager.setCurrentItem(1);
        ForumCategoriesFragment f = frag(a, ForumCategoriesFragment.class);
        // The refresh makes the list fetch again with the member logged in, which adds the
        // local-topics row.
        f.onRefresh();
        waitFor(() -> has(list(f), "Local Topics for - Portland, OR"));
        tapRow(list(f), "Clinical Dentistry");
        ForumSubCategoryActivity s = follow(a, ForumSubCategoryActivity.class);
        waitShows(s, "Oral Surgery");
    }

    @Test
    public void nestedSubCategoriesLeadToAForumsTopics() throws Exception {
        // The extras match what the app puts on a sub-category intent. FORUM_PATH is the
        // comma-joined chain of forum ids from the top, here only 10.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), ForumSubCategoryActivity.class)
                .putExtra("com.syrefen.dentaltown.FORUM_ID", "10")
                .putExtra("com.syrefen.dentaltown.FORUM_NAME", "Clinical Dentistry")
                .putExtra("com.syrefen.dentaltown.FORUM_PATH", "10");
        ForumSubCategoryActivity s = Robolectric.buildActivity(ForumSubCategoryActivity.class, in).setup().get();
        ForumSubCategoryFragment top = frag(s, ForumSubCategoryFragment.class);
        tapRow(list(top), "Oral Surgery");
        // A sub-category with children adds a second ForumSubCategoryFragment to the same activity
        // instead of starting a new one.
        waitFor(() -> s.getSupportFragmentManager().getFragments().size() > 1);
        ForumSubCategoryFragment sub = (ForumSubCategoryFragment) s.getSupportFragmentManager().getFragments().get(1);
        tapRow(list(sub), "Sinus Lifts");
        ForumTopicsActivity t = follow(s, ForumTopicsActivity.class);
        waitShows(t, "Crestal vs. lateral window approach");
    }

    /**
     * Builds a forum's topic list from an id, a name and a path. The path is the comma-joined
     * chain of ids ending with that id, as in "10,1" for forum 1.
     */
    static ForumTopicsActivity forumTopics(String id, String name, String path) {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), ForumTopicsActivity.class)
                .putExtra("com.syrefen.dentaltown.FORUM_ID", id)
                .putExtra("com.syrefen.dentaltown.FORUM_NAME", name)
                .putExtra("com.syrefen.dentaltown.FORUM_PATH", path);
        return Robolectric.buildActivity(ForumTopicsActivity.class, in).setup().get();
    }

    @Test
    public void aForumListsItsTopicsAndOpensOne() throws Exception {
        ForumTopicsActivity t = forumTopics("1", "Implants", "10,1");
        ForumTopicsFragment f = frag(t, ForumTopicsFragment.class);
        waitFor(() -> has(list(f), "Immediate implant placement"));
        // The name shown comes from the FORUM_NAME extra.
        assertTrue(shows(root(t), "Implants"));
        tapRow(list(f), "Short implants vs. sinus lift");
        TopicViewActivity v = follow(t, TopicViewActivity.class);
        waitShows(v, "5 mm of bone under the sinus");
    }

    @Test
    public void followAndUnfollowAForum() throws Exception {
        MainActivity a = main();
        TestSupport.logIn(a, "cnovak", "floss456");
        ForumTopicsActivity t = forumTopics("21", "Office Design", "20,21");
        waitShows(t, "Operatory layout");
        // The same menu item toggles the subscription: the first click subscribes and the second
        // unsubscribes.
        shadowOf(t).clickMenuItem(R.id.action_follow);
        waitFor(() -> "You are now subscribed to this forum.".equals(ShadowToast.getTextOfLatestToast()));
        // The subscription must exist in the server's data, not only be announced by the toast.
        assertTrue(subscribed(3, "F", 21));
        shadowOf(t).clickMenuItem(R.id.action_follow);
        waitFor(() -> "You are no longer subscribed to this forum.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!subscribed(3, "F", 21));
    }

    /**
     * Scans the server's messages data for a subscription that matches the member id, the type
     * letter and the subscribed id. The tests use F for forums and T for topics.
     */
    static boolean subscribed(int member, String type, int id) {
        for (com.google.gson.JsonElement e : ApiServer.data("messages").getAsJsonArray("subscriptions")) {
            com.google.gson.JsonObject s = e.getAsJsonObject();
            if (s.get("memberId").getAsInt() == member && s.get("type").getAsString().equals(type)
                    && s.get("subscribedId").getAsInt() == id)
                return true;
        }
        return false;
    }

    @Test
    public void localTopicsOfTheMembersLocation() throws Exception {
        MainActivity a = main();
        TestSupport.logIn(a, "cnovak", "floss456");
        // Active Topics leads with the member's local topics under their header, whose View all lists them.
        ActiveTopicFragment active = frag(a, ActiveTopicFragment.class);
        // The refresh makes the list load again with the member logged in.
        active.onRefresh();
        waitFor(() -> has(list(active), "Does direct mail still work?"));
        // Selecting row 0 and idling places the first row at child 0, so its on-screen view can be
        // checked and its button clicked.
        list(active).setSelection(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View first = list(active).getChildAt(0);
        // The failure message lists the texts of the row.
        assertTrue(TestSupport.texts(first).toString(), shows(first, "Local Topics for: Portland, OR"));
        first.findViewById(R.id.view_all_button).performClick();
        ForumTopicsActivity all = follow(a, ForumTopicsActivity.class);
        waitShows(all, "Does direct mail still work?");
        // The View all list holds only the local topics, so a general topic is absent from it.
        assertTrue(!shows(root(all), "Phoenix study club"));
        // My Activity, made by the same pager, shows neither header.
        ViewPager pager = (ViewPager) root(a).findViewById(R.id.forums_pager);
        pager.setCurrentItem(2);
        RecentActivityFragment mine = frag(a, RecentActivityFragment.class);
        // The wait is for rows rather than text, because the checks that follow are about what is
        // absent.
        waitFor(() -> list(mine).getChildCount() > 0);
        assertTrue(!shows(list(mine), "Local Topics for") && !shows(list(mine), "Active Topics"));

        pager.setCurrentItem(1);
        ForumCategoriesFragment f = frag(a, ForumCategoriesFragment.class);
        f.onRefresh();
        tapRow(list(f), "Local Topics for - Portland, OR");
        ForumTopicsActivity t = follow(a, ForumTopicsActivity.class);
        waitShows(t, "Does direct mail still work?");
        assertTrue(!shows(root(t), "Phoenix study club"));
    }

    @Test
    public void localTopicsThatReachTheAdSlotStillList() throws Exception {
        // Six more topics in the member's town, so the Local Topics list runs past its ad slot.
        java.util.Map<com.google.gson.JsonObject, String> was = new java.util.HashMap<>();
        for (com.google.gson.JsonElement e : ApiServer.data("forums").getAsJsonArray("topics"))
            if (was.size() < 6 && e.getAsJsonObject().get("locationID").getAsString().isEmpty()) {
                was.put(e.getAsJsonObject(), "");
                e.getAsJsonObject().addProperty("locationID", "103");
            }
        try {
            MainActivity a = main();
            TestSupport.logIn(a, "cnovak", "floss456");
            ActiveTopicFragment f = frag(a, ActiveTopicFragment.class);
            // Range item 4 and then sort item 2, which the header check below shows to be Local
            // Topics over the last 90 days.
            root(a).findViewById(R.id.dateRangeButton).performClick();
            shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(4);
            root(a).findViewById(R.id.filterButton).performClick();
            shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
            // Local topics and an ad must show together, and a topic from outside the member's
            // area must be absent.
            waitFor(() -> has(list(f), "Does direct mail still work?") && has(list(f), "Immediate implant placement") && hasAd(f)
                    && !has(list(f), "What got you into dentistry?"));
            assertTrue(shows(root(a), "Local Topics - Last 90 Days"));
        } finally {
            // The old location values are written back even if an assertion above fails.
            was.forEach((t, id) -> t.addProperty("locationID", id));
        }
    }

    /** A topic opened as a forum's topic list opens it (the path of its forum, page 1). */
    static TopicViewActivity topic(String id, String path) {
        // The setting is static, so it is reset before every build to keep one test's choice from
        // carrying into the next.
        TopicViewActivity.setScrollToLastTopic(false);
        // The forum id is the last id in the path. "10,1" gives "1", while "4" gives "4", because
        // lastIndexOf returns -1 and the substring then starts at 0.
        String forum = path.substring(path.lastIndexOf(',') + 1);
        Intent in = new Intent(RuntimeEnvironment.getApplication(), TopicViewActivity.class)
                .putExtra(TopicViewActivity.TOPIC_ID, id)
                .putExtra("com.syrefen.dentaltown.FORUM_ID", forum)
                .putExtra("com.syrefen.dentaltown.FORUM_PATH", path);
        return Robolectric.buildActivity(TopicViewActivity.class, in).setup().get();
    }

    /**
     * The login made through a fresh MainActivity lasts in the User instance for the screens built
     * afterwards.
     */
    static void logIn(String user, String password) throws Exception {
        TestSupport.logIn(main(), user, password);
    }

    @Test
    public void readAThreadPageByPage() throws Exception {
        TopicViewActivity t = topic("1", "10,1");
        waitShows(t, "Post 1 of 46");
        assertTrue(shows(root(t), "1/3"));
        // 46 posts at 20 per page make 3 pages, shown as 1/3. button4 moves to page 2, which
        // starts at Post 21.
        root(t).findViewById(R.id.button4).performClick();
        waitShows(t, "Post 21 of 46");
        root(t).findViewById(R.id.button3).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((android.widget.NumberPicker) picker.findViewById(R.id.numberPicker)).setValue(3);
        // With the picker set to 3, the last page is loaded and it ends at Post 46.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> has(list(frag(t, TopicViewFragment.class)), "Post 46 of 46"));
        // button1 returns to the first page, which starts at Post 1.
        root(t).findViewById(R.id.button1).performClick();
        waitShows(t, "Post 1 of 46");
    }

    @Test
    public void casePollAndVideoTopicsShowTheirParts() throws Exception {
        TopicViewActivity c = topic("2", "10,2");
        waitShows(c, "A 58-year-old patient presented");
        assertTrue(shows(root(c), "At the six-month recall"));
        // The action bar title names the topic's kind: Case here and Poll further down.
        assertEquals("Case", c.getSupportActionBar().getTitle());
        // Topic 20 has the one-level path "4". The check compares positions in the joined texts,
        // so "The bridge was sectioned" must come before "Final bridge".
        TopicViewActivity e = topic("20", "4");
        waitShows(e, "The bridge was sectioned");
        String conclusion = all(root(e));
        assertTrue(conclusion, conclusion.indexOf("The bridge was sectioned") < conclusion.indexOf("Final bridge"));
        TopicViewActivity p = topic("4", "10,1");
        waitFor(() -> has(list(frag(p, TopicViewFragment.class)), "Tissue-level"));
        assertEquals("Poll", p.getSupportActionBar().getTitle());
        TopicViewActivity v = topic("9", "10,2");
        waitShows(v, "A short video of my warm vertical technique");
        // The video image appears only after its row has loaded, so it is polled.
        waitFor(() -> videoImage(v) != null);
    }

    /**
     * Inflates row 0 from the adapter and returns its video image view, or null when row 0 has
     * none.
     */
    static View videoImage(TopicViewActivity t) {
        ListView lv = list(frag(t, TopicViewFragment.class));
        return lv.getAdapter().getView(0, null, lv).findViewById(R.id.topicVideoImage);
    }

    @Test
    public void playATopicsVideo() throws Exception {
        TopicViewActivity t = topic("9", "10,2");
        waitFor(() -> videoImage(t) != null);
        videoImage(t).performClick();
        Intent i = shadowOf(t).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), i.getComponent().getClassName());
        // Only the end of the address is checked, so the server's host and port do not matter.
        assertTrue(i.getStringExtra(VideoActivity.VIDEO_URL).endsWith("/obturation.mp4"));
        assertEquals("Video: Warm vertical obturation technique", i.getStringExtra("com.syrefen.dentaltown.VIDEO_TITLE"));
    }

    @Test
    public void followAndUnfollowATopic() throws Exception {
        logIn("cnovak", "floss456");
        TopicViewActivity t = topic("5", "10,1");
        waitShows(t, "5 mm of bone under the sinus");
        // This is the same toggle as for forums, with type T for topics.
        shadowOf(t).clickMenuItem(R.id.action_follow);
        waitFor(() -> "You are now subscribed to this topic.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(subscribed(3, "T", 5));
        shadowOf(t).clickMenuItem(R.id.action_follow);
        waitFor(() -> "You are no longer subscribed to this topic.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!subscribed(3, "T", 5));
    }

    @Test
    public void shareATopicFromAPost() throws Exception {
        TopicViewActivity t = topic("3", "30,3");
        waitShows(t, "Mine was a great family dentist");
        // The Share item in the first post's overflow starts a chooser. The SEND intent inside it
        // carries a thread link with forum 3 and topic 3, where the forum comes from the path
        // "30,3".
        popup(t, 0, R.id.share);
        Intent chooser = shadowOf(t).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("thread.aspx?s=2&f=3&t=3"));
    }

    /** Opens the overflow of the post row at index and picks the item. */
    static void popup(TopicViewActivity t, int index, int item) throws Exception {
        ListView lv = list(frag(t, TopicViewFragment.class));
        View row = postRow(lv, index);
        row.findViewById(R.id.dropDownImage).performClick();
        // The shadow returns the last popup shown, and its listener is called directly with the
        // item, as a tap on that item would.
        android.widget.PopupMenu m = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(m).getOnMenuItemClickListener().onMenuItemClick(m.getMenu().findItem(item));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The index-th post row (rows having a post header), scrolled into view. */
    static View postRow(ListView lv, int index) {
        // Only rows with a thread header count as posts, so index 0 is the first such row and a
        // header row above it is skipped.
        int seen = 0;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            // seen++ compares before it increments, so index 0 matches the first post row found.
            if (v.findViewById(R.id.threadHeader) != null && seen++ == index) {
                lv.setSelection(i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return lv.getChildAt(i - lv.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no post " + index);
    }

    @Test
    public void replyToATopic() throws Exception {
        logIn("bortiz", "molar2020");
        TopicViewActivity t = topic("16", "10,14");
        waitShows(t, "Parents keep asking about the staining");
        shadowOf(t).clickMenuItem(R.id.action_comment);
        PostReplyActivity r = follow(t, PostReplyActivity.class);
        // Posting with an empty body gives the toast at once, without waiting for any request.
        shadowOf(r).clickMenuItem(R.id.action_post);
        assertEquals("The COMMENT field must not be empty.", ShadowToast.getTextOfLatestToast());
        ((android.widget.EditText) r.findViewById(R.id.post_body)).setText("We use the AAPD template, happy to share.");
        shadowOf(r).clickMenuItem(R.id.action_post);
        waitFor(() -> "Your comment was successfully posted.".equals(ShadowToast.getTextOfLatestToast()));
        // The reply is stored in the topic's JSON in the server data.
        assertTrue(topicData(16).toString().contains("We use the AAPD template"));
    }

    /**
     * Finds a topic by its numeric id in the server's forums data, or returns null. The tests read
     * the reply text, thumbs, poll, message and locationID from it.
     */
    static com.google.gson.JsonObject topicData(int id) {
        for (com.google.gson.JsonElement e : ApiServer.data("forums").getAsJsonArray("topics"))
            if (e.getAsJsonObject().get("id").getAsInt() == id)
                return e.getAsJsonObject();
        return null;
    }

    @Test
    public void thumbsUpAndDownOnOthersPostsOnly() throws Exception {
        logIn("cnovak", "floss456");
        TopicViewActivity t = topic("15", "10,11,13");
        waitShows(t, "At what residual bone height");
        ListView lv = list(frag(t, TopicViewFragment.class));
        postRow(lv, 0).findViewById(R.id.thumbBtn).performClick();
        waitFor(() -> "You have liked this post.".equals(ShadowToast.getTextOfLatestToast()));
        // The thumbs object keys each vote by member id as a string, with 1 for up and -1 for
        // down. The later down replaces the up under the same key "3".
        assertEquals(1, topicData(15).getAsJsonObject("thumbs").get("3").getAsInt());
        postRow(lv, 0).findViewById(R.id.thumbBtnDown).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("You have disliked this post."));
        assertEquals(-1, topicData(15).getAsJsonObject("thumbs").get("3").getAsInt());
    }

    @Test
    public void eachPageShowsTheMembersOwnVotes() throws Exception {
        logIn("cnovak", "floss456");
        TopicViewActivity t = topic("1", "10,1");
        waitShows(t, "Post 1 of 46");
        ListView lv = list(frag(t, TopicViewFragment.class));
        // The icon is told apart by the resource it was made from. It is on for the member's own
        // vote on page 1 and off on page 2, so each page's votes are read again.
        assertEquals(R.drawable.thumb_up_on, thumbUpIcon(postRow(lv, 0)));
        root(t).findViewById(R.id.button4).performClick();
        waitShows(t, "Post 21 of 46");
        assertEquals(R.drawable.thumb_up_off, thumbUpIcon(postRow(lv, 0)));
    }

    static int thumbUpIcon(View row) {
        // The drawable's shadow reports the resource id it was created from.
        return shadowOf(((android.widget.ImageView) row.findViewById(R.id.thumbBtn)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void quoteAnotherMembersPost() throws Exception {
        logIn("bortiz", "molar2020");
        TopicViewActivity t = topic("14", "10,11,12");
        waitShows(t, "fractured root tips");
        popup(t, 1, R.id.quote);
        PostReplyActivity r = follow(t, PostReplyActivity.class);
        android.widget.EditText body = r.findViewById(R.id.post_body);
        // Quote fills the body with a header that begins "Quote: (", and appending leaves that
        // header in place.
        assertTrue(body.getText().toString().startsWith("Quote: ("));
        body.append("Agreed, I use periotomes first.");
        shadowOf(r).clickMenuItem(R.id.action_post);
        waitFor(() -> "Your comment was successfully posted.".equals(ShadowToast.getTextOfLatestToast()));
        String data = topicData(14).toString();
        // The stored message keeps the quoted part as a blockquote followed by the new words.
        assertTrue(data.contains("blockquote") && data.contains("Agreed, I use periotomes first."));
    }

    @Test
    public void editOwnTopic() throws Exception {
        logIn("bortiz", "molar2020");
        TopicViewActivity t = topic("12", "30,3");
        waitShows(t, "In town for the meeting next week");
        popup(t, 0, R.id.edit);
        PostReplyActivity r = follow(t, PostReplyActivity.class);
        android.widget.EditText body = r.findViewById(R.id.post_body);
        // An emptied body gets the same empty-comment toast as a new reply.
        body.setText("");
        shadowOf(r).clickMenuItem(R.id.action_post);
        assertEquals("The COMMENT field must not be empty.", ShadowToast.getTextOfLatestToast());
        body.setText("In town for the meeting next week. Edit: vegetarian options please.");
        shadowOf(r).clickMenuItem(R.id.action_post);
        // The wait is on the stored message, because the edit shows no toast that the test checks.
        waitFor(() -> topicData(12).get("message").getAsString().contains("vegetarian options"));
        assertEquals("101", topicData(12).get("locationID").getAsString());
        // The revision count appears only after the topic is loaded again.
        frag(t, TopicViewFragment.class).onRefresh();
        waitShows(t, "Revisions: 1");
    }

    @Test
    public void voteInAMultipleChoicePoll() throws Exception {
        logIn("cnovak", "floss456");
        TopicViewActivity t = topic("10", "30,3");
        ListView lv = list(frag(t, TopicViewFragment.class));
        waitFor(() -> has(lv, "Pick All That Apply"));
        // Row 0 is the poll header. It is inflated once and kept, so every click and the final
        // text check act on this same view object.
        View header = lv.getAdapter().getView(0, null, lv);
        button(header, "Vote").performClick();
        // Voting with nothing chosen is refused before any request is sent.
        assertEquals("You must make at least one selection before voting.", ShadowToast.getTextOfLatestToast());
        button(header, "Study clubs").performClick();
        button(header, "Live lectures").performClick();
        button(header, "Vote").performClick();
        waitFor(() -> "Your vote has been cast!".equals(ShadowToast.getTextOfLatestToast()));
        String poll = topicData(10).get("poll").toString();
        // Both choices gain a vote and the member joins the voter list, as checked in the stored
        // poll JSON.
        assertTrue(poll.contains("\"votes\":10") && poll.contains("\"votes\":7") && poll.contains("\"voters\":[1,2,4,6,3]"));
        assertTrue(all(header).contains("Total Votes:"));
    }

    /**
     * Depth-first search for a Button whose text equals the given text exactly; returns null when
     * none does.
     */
    static View button(View root, String text) {
        if (root instanceof android.widget.Button && ((android.widget.Button) root).getText().toString().equals(text))
            return root;
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View v = button(((android.view.ViewGroup) root).getChildAt(i), text);
                if (v != null)
                    return v;
            }
        return null;
    }

    @Test
    public void reportAbuseNeedsAReason() throws Exception {
        logIn("cnovak", "floss456");
        TopicViewActivity t = topic("17", "20,21");
        waitShows(t, "Designing a new office");
        popup(t, 1, R.id.report_abuse);
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // OK with no reason is refused with a toast, and the dialog stays open for a second try.
        d.findViewById(R.id.ok).performClick();
        assertEquals("Please Enter a Reason.", ShadowToast.getTextOfLatestToast());
        ((android.widget.EditText) d.findViewById(R.id.reason)).setText("Advertising in a clinical thread");
        d.findViewById(R.id.ok).performClick();
        waitFor(() -> "Report Successfully Submitted.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ApiServer.data("forums").get("reports").toString().contains("Advertising in a clinical thread"));
    }

    @Test
    public void blockAndUnblockAPoster() throws Exception {
        logIn("bortiz", "molar2020");
        TopicViewActivity t = topic("18", "20,22");
        waitShows(t, "We spent a lot on postcards");
        popup(t, 0, R.id.block);
        waitFor(() -> "User successfully blocked".equals(ShadowToast.getTextOfLatestToast()));
        // The block is stored as a memberId and blockedId pair in the messages data.
        assertTrue(ApiServer.data("messages").get("blocks").toString().contains("{\"memberId\":2,\"blockedId\":3}"));
        ListView lv = list(frag(t, TopicViewFragment.class));
        // The blocked poster's posts are replaced by an unblock prompt in the list.
        waitFor(() -> has(lv, "is blocked. Click here to unblock"));
        // The same Block item on the same row now unblocks.
        popup(t, 0, R.id.block);
        waitFor(() -> "User successfully unblocked".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!ApiServer.data("messages").get("blocks").toString().contains("{\"memberId\":2,\"blockedId\":3}"));
    }

    @Test
    public void removeOwnTag() throws Exception {
        logIn("cnovak", "floss456");
        TopicViewActivity t = topic("1", "10,1");
        ListView lv = list(frag(t, TopicViewFragment.class));
        waitFor(() -> has(lv, "@Carla Novak"));
        View chips = postRow(lv, 0).findViewById(R.id.memberTagFlexBox);
        // Removing a tag asks for confirmation first. The positive button sends the removal, after
        // which tag 701 is gone from the data.
        chips.findViewById(R.id.remove_button).performClick();
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !ApiServer.data("forums").get("tags").toString().contains("\"id\":701"));
    }

    @Test
    public void openAPostersProfile() throws Exception {
        TopicViewActivity t = topic("19", "20,5");
        waitShows(t, "Love the page picker");
        ListView lv = list(frag(t, TopicViewFragment.class));
        // A tap on the second post's header opens that poster's profile, with the id passed as a
        // String extra.
        postRow(lv, 1).findViewById(R.id.threadHeader).performClick();
        Intent i = shadowOf(t).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("5", i.getStringExtra("com.syrefen.dentaltown.USER_PROFILE_ID"));
    }

    @Test
    public void aNewTopicNeedsAForumBeforePostingOrTagging() throws Exception {
        MainActivity a = main();
        TestSupport.logIn(a, "cnovak", "floss456");
        shadowOf(a).clickMenuItem(R.id.action_new_topic);
        PostNewTopicActivity p;
        // The screen is built and tapped while the ApiServer.class lock is held, so the tag button
        // is pressed before the forum list can arrive.
        synchronized (ApiServer.class) {
            p = follow(a, PostNewTopicActivity.class);
            // Tagging asked for before the forum list has come.
            p.findViewById(R.id.add_button).performClick();
            assertEquals("You must select a forum prior to tagging members.", ShadowToast.getTextOfLatestToast());
        }
        // A count above 1 is taken as the forum list having loaded.
        waitFor(() -> p.forumSpinner.getCount() > 1);
        ((android.widget.EditText) p.findViewById(R.id.post_body)).setText("Which review sites matter most?");
        shadowOf(p).clickMenuItem(R.id.action_post);
        // No title and no forum picked: the forum check's message replaces the title's.
        assertEquals("Please be sure to choose a forum and sub-forum", ShadowToast.getTextOfLatestToast());
        // With the forums loaded but none picked, tagging is still refused.
        p.findViewById(R.id.add_button).performClick();
        assertEquals("You must select a forum prior to tagging members.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void postANewTopicShowsInItsForumAndActiveTopics() throws Exception {
        MainActivity a = main();
        TestSupport.logIn(a, "bortiz", "molar2020");
        shadowOf(a).clickMenuItem(R.id.action_new_topic);
        PostNewTopicActivity p = follow(a, PostNewTopicActivity.class);
        choose(p.forumSpinner, "Clinical Dentistry");
        choose(p.subForumSpinner, "Implants");

        // Two members tagged through the member search that the post screen starts.
        p.findViewById(R.id.add_button).performClick();
        // The post screen starts member search for a result. The test builds that activity from
        // the same intent and later hands its result back with receiveResult, as the system would.
        Intent asked = shadowOf(p).getNextStartedActivityForResult().intent;
        MemberSearchActivity search = Robolectric.buildActivity(MemberSearchActivity.class, asked).setup().get();
        for (String name : new String[] {"Carla", "Evan"}) {
            // Each name is searched and its single hit tapped, which adds it to the selection that
            // search keeps until Save.
            ListView found = ProfileJobsTest.search(search, name);
            waitFor(() -> found.getCount() == 1 && has(found, name));
            found.performItemClick(ProfileJobsTest.row(found, 0), 0, 0);
        }
        search.findViewById(R.id.save_button).performClick();
        shadowOf(p).receiveResult(asked, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertTrue(shows(p.findViewById(R.id.memberTagFlexBox), "@Carla Novak") && shows(p.findViewById(R.id.memberTagFlexBox), "@Dr Evan Price"));

        // The location: a country, then one of its states.
        p.findViewById(R.id.postLocation).requestFocus();
        // Focusing the location field opens the country picker; a country is picked and then a
        // state in the same picker.
        pick(p, "United States");
        pick(p, "California");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("California", ((android.widget.EditText) p.findViewById(R.id.postLocation)).getText().toString());
        for (Fragment d : p.getSupportFragmentManager().getFragments())
            assertTrue("a state closes the picker", !(d instanceof com.syrefen.dentaltown.utils.CountryPicker));

        // A photo from the gallery is uploaded into the text.
        TestSupport.attachPhoto(p);
        ((android.widget.EditText) p.findViewById(R.id.post_body)).append("Zirconia or titanium for a lower molar?");

        // The photo is attached through TestSupport, and its upload path is expected in the
        // message. With a forum chosen and no title, the title check gives the toast, unlike the
        // earlier test with no forum.
        shadowOf(p).clickMenuItem(R.id.action_post);
        assertEquals("The TOPIC title field must not be empty.", ShadowToast.getTextOfLatestToast());
        ((android.widget.EditText) p.findViewById(R.id.post_subject)).setText("Zirconia implants in molars");
        shadowOf(p).clickMenuItem(R.id.action_post);
        // The screen finishes once the post is accepted.
        waitFor(p::isFinishing);
        // The new topic is found by its subject; if several match, the last one wins.
        com.google.gson.JsonObject topic = null;
        for (com.google.gson.JsonElement e : ApiServer.data("forums").getAsJsonArray("topics"))
            if (e.getAsJsonObject().get("subject").getAsString().equals("Zirconia implants in molars"))
                topic = e.getAsJsonObject();
        assertEquals("205", topic.get("locationID").getAsString());
        assertTrue(topic.get("message").getAsString().contains("useruploads/2/post_"));
        // The tag rows for the topic's id give the set of tagged member ids, compared without
        // regard to order.
        java.util.Set<Integer> tagged = new java.util.HashSet<>();
        for (com.google.gson.JsonElement e : ApiServer.data("forums").getAsJsonArray("tags"))
            if (e.getAsJsonObject().get("topicId").getAsInt() == topic.get("id").getAsInt())
                tagged.add(e.getAsJsonObject().get("memberId").getAsInt());
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(3, 5)), tagged);
        // A fresh screen is built inside each poll, so every poll loads again from the server.
        waitFor(() -> has(list(frag(forumTopics("1", "Implants", "10,1"), ForumTopicsFragment.class)), "Zirconia implants in molars"));
        waitFor(() -> has(list(frag(main(), ActiveTopicFragment.class)), "Zirconia implants in molars"));
    }

    @Test
    public void theForumPickersKeepEachForumsOwnSubForums() throws Exception {
        logIn("bortiz", "molar2020");
        // Started in Clinical Dentistry: a forum picked again lists its sub-forums again.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), PostNewTopicActivity.class)
                .putExtra("com.syrefen.dentaltown.FORUM_PATH", "10");
        // FORUM_PATH 10 starts the screen with that forum chosen.
        PostNewTopicActivity p = Robolectric.buildActivity(PostNewTopicActivity.class, in).setup().get();
        choose(p.subForumSpinner, "Implants");
        choose(p.forumSpinner, "Practice Management");
        choose(p.subForumSpinner, "Office Design");
        choose(p.forumSpinner, "Clinical Dentistry");
        choose(p.subForumSpinner, "Oral Surgery");
        // A sub-forum picked again lists its own forums once.
        waitFor(() -> p.subSubForumSpinner.getCount() == 3);
        choose(p.subForumSpinner, "Implants");
        choose(p.subForumSpinner, "Oral Surgery");
        // The fixed sleep lets a repeated load from the re-picks finish before the count is read.
        // A wait for a count of 3 could pass before duplicates arrived.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3, p.subSubForumSpinner.getCount());

        // Started in Implants: a sub-forum picked under another forum leaves that forum's own list.
        ForumTopicsActivity t = forumTopics("1", "Implants", "10,1");
        // Opened from a forum's topic list, the post screen starts under that forum.
        shadowOf(t).clickMenuItem(R.id.action_new_topic);
        PostNewTopicActivity q = follow(t, PostNewTopicActivity.class);
        choose(q.subForumSpinner, "Implants");
        choose(q.forumSpinner, "Practice Management");
        choose(q.subForumSpinner, "Marketing");
        choose(q.forumSpinner, "Clinical Dentistry");
        choose(q.subForumSpinner, "Implants");
        choose(q.forumSpinner, "Practice Management");
        choose(q.subForumSpinner, "Office Design");
    }

    /** Picks a spinner's entry as the user would. */
    static void choose(android.widget.Spinner s, String name) throws InterruptedException {
        // Polls until the adapter holds the name, since entries come from the server, and then
        // selects it.
        waitFor(() -> {
            for (int i = 0; i < s.getAdapter().getCount(); i++)
                if (name.equals(s.getAdapter().getItem(i))) { s.setSelection(i); return true; }
            return false;
        });
        // Idling lets the selection callback that setSelection posts run before the next step.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Picks the entry of the country/state picker that the post screen shows. */
    static void pick(PostNewTopicActivity p, String name) throws InterruptedException {
        // The picker reopened for states is the same fragment, added again after its removal cleared its tag.
        java.util.function.Supplier<ListView> shown = () -> {
            // A picker on its way out is not resumed, so this finds only the one being shown, or
            // null while none is.
            for (Fragment d : p.getSupportFragmentManager().getFragments())
                if (d instanceof com.syrefen.dentaltown.utils.CountryPicker && d.isResumed() && d.getView() != null)
                    return d.getView().findViewById(R.id.state_province_picker_listview);
            return null;
        };
        waitFor(() -> shown.get() != null && has(shown.get(), name));
        tapRow(shown.get(), name);
    }

    @Test
    public void activeCasesOfTheLast30Days() throws Exception {
        // Built on its own, the screen shows the 30-day range in its header.
        ActiveCasesActivity c = Robolectric.buildActivity(ActiveCasesActivity.class).setup().get();
        waitShows(c, "Active Cases - Last 30 Days");
        ListView lv = list(frag(c, com.syrefen.dentaltown.fragments.ActiveCasesFragment.class));
        waitFor(() -> has(lv, "Case: Calcified canals on #30") && has(lv, "Case: Managing a failing three-unit bridge"));
        assertTrue(!has(lv, "Phoenix study club"));
        tapRow(lv, "Case: Full-arch rehabilitation");
        TopicViewActivity t = follow(c, TopicViewActivity.class);
        waitFor(() -> has(list(frag(t, TopicViewFragment.class)), "Could you post"));
    }

    @Test
    public void searchTheMessageBoards() throws Exception {
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
        TestSupport.search(s, "lateral window");
        ListView lv = list(frag(s, com.syrefen.dentaltown.fragments.SearchFragment.class));
        waitFor(() -> has(lv, "Crestal vs. lateral window approach"));
        assertTrue(!has(lv, "Phoenix study club"));
        tapRow(lv, "Crestal vs. lateral window approach");
        assertEquals(TopicViewActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        // A query with no hits is reported by a toast rather than a list.
        TestSupport.search(s, "zzqqxx");
        waitFor(() -> "No Search Results Found".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The search screen that the action bar's Search opens on a tab of the app's start. */
    static SearchActivity searchFromTab(int tab) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab tapped before Search decides what the search screen looks through: 3 for courses
        // and 2 for classifieds, as the tests below show.
        main.viewPagerTab.getTabAt(tab).performClick();
        TestSupport.tapAction(main, R.id.action_search);
        return follow(main, SearchActivity.class);
    }

    @Test
    public void searchStartedFromContinuingEducationSearchesCourses() throws Exception {
        SearchActivity s = searchFromTab(3);
        TestSupport.search(s, "third molar");
        ListView lv = list(frag(s, com.syrefen.dentaltown.fragments.SearchFragment.class));
        waitFor(() -> has(lv, "Third Molar Extraction Techniques"));
        // A forum post that would match is absent, so only courses are searched.
        assertTrue(!has(lv, "Atraumatic extraction of root tips"));
        TestSupport.search(s, "implant");
        waitFor(() -> has(lv, "Implant Treatment Planning Essentials") && !has(lv, "Third Molar Extraction Techniques"));
        // A tap on a hit opens that course.
        tapRow(lv, "Implant Treatment Planning Essentials");
        CECourseDetailActivity d = follow(s, CECourseDetailActivity.class);
        waitFor(() -> shows(root(d), "Speaker: Dr. Marcus Hale"));
    }

    @Test
    public void searchStartedFromClassifiedsSearchesAds() throws Exception {
        SearchActivity s = searchFromTab(2);
        TestSupport.search(s, "lathe");
        ListView lv = list(frag(s, com.syrefen.dentaltown.fragments.SearchFragment.class));
        waitFor(() -> has(lv, "Bench Lathe and Model Trimmer"));
        assertTrue(!has(lv, "Panoramic X-Ray Unit"));
        TestSupport.search(s, "panoramic");
        waitFor(() -> has(lv, "Panoramic X-Ray Unit") && !has(lv, "Bench Lathe and Model Trimmer"));
    }

    @Test
    public void forumPreferencesAreSavedAndApplied() throws Exception {
        logIn("bortiz", "molar2020");
        // Waits until the member's profile, including isDecending, has loaded before the
        // preferences screen is built.
        waitFor(() -> User.getInstance().userProfile != null && User.getInstance().userProfile.isDecending != null);
        ForumPreferencesActivity f = Robolectric.buildActivity(ForumPreferencesActivity.class).setup().get();
        android.widget.Spinner per = f.findViewById(R.id.postsPerPage);
        for (int i = 0; i < per.getCount(); i++)
            if (per.getItemAtPosition(i).toString().equals("10"))
                per.setSelection(i);
        ((android.widget.CompoundButton) f.findViewById(R.id.showSignature)).setChecked(false);
        f.findViewById(R.id.saveButton).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(f.getString(R.string.preferences_update_successful), ShadowToast.getTextOfLatestToast());
        // The saved values are checked on member 2's record in the server data.
        com.google.gson.JsonObject me = ApiServer.member(2);
        assertEquals("10", me.get("postsPerPage").getAsString());
        assertTrue(!me.get("showSignatureText").getAsBoolean());
        TopicViewActivity t = topic("1", "10,1");
        // At 10 posts per page, topic 1's 46 posts make 5 pages, shown as 1/5.
        waitFor(() -> shows(root(t), "1/5"));
    }
}
