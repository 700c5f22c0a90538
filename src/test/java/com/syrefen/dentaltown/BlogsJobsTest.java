/*
 * Tests the blogs screens as reached from MainActivity's side menu, against the stub ApiServer.
 * fromSideMenu clicks a menu label and hands over to follow, which builds the started activity
 * while holding the ApiServer.class lock. Holding the lock makes the server's answers wait until
 * the screen's first frame has run; follow then records the controller and reports the screen as
 * the top task. page finds a fragment by class, rows and texts flatten each list row into its
 * visible texts joined by " / ", and rowWith and tapRow wait for a row before using it. shared
 * reads the share intent by reflection, and the paging test changes the server's post store under
 * the same lock, removing its posts in a finally block.
 */
package com.syrefen.dentaltown;

import static com.syrefen.dentaltown.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.syrefen.dentaltown.fragments.ActiveBlogsFragment;
import com.syrefen.dentaltown.fragments.BlogCategoriesFragment;
import com.syrefen.dentaltown.fragments.BlogListViewFragment;
import com.syrefen.dentaltown.listadapters.PodcastsListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import stubserver.ApiServer;

/**
 * Only the paging part of allBlogsOpenABlogAndReadAPost adds data to the server, and it removes it
 * again; the follow test ends with the subscription it added taken away.
 */
@RunWith(RobolectricTestRunner.class)
public class BlogsJobsTest {

    /** The controllers of the screens followed, to pause and resume them. */
    static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /**
     * Runs before each test; every helper here assumes the server is answering.
     */
    @Before
    public void server() throws Exception {
        TestSupport.startServer();
    }

    /** Clicks a side menu label in MainActivity and follows the screen it starts. */
    static <T extends Activity> T fromSideMenu(String group, String label, Class<T> cls) {
        // A new MainActivity each call, so its side menu starts collapsed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView menu = main.findViewById(R.id.sideMenu);
        // Scans every group; a group's children have a flat list position only once it is
        // expanded, hence expandGroup before the inner loop.
        for (int g = 0; g < menu.getExpandableListAdapter().getGroupCount(); g++) {
            if (!group.equals(menu.getExpandableListAdapter().getGroup(g)))
                continue;
            menu.expandGroup(g);
            // getPackedPositionForChild encodes group and child, and getFlatListPosition turns
            // that into the row index performItemClick needs.
            for (int c = 0; c < menu.getExpandableListAdapter().getChildrenCount(g); c++)
                if (label.equals(menu.getExpandableListAdapter().getChild(g, c)))
                    menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
        }
        // follow fails the test if the click started anything other than cls.
        return follow(main, cls);
    }

    /** The screen that the activity started, built with the intent the app gave it. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // screen can be followed once.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        // The server (whose data calls lock ApiServer.class) answers after the screen's first frame
        // has made its menu, as it does on a device.
        ActivityController<T> c;
        synchronized (ApiServer.class) {
            c = Robolectric.buildActivity(cls, started).setup();
            // Idling 100 ms runs the main-looper tasks that setup posted while server threads
            // still wait on the lock; leaving the block lets them answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        T next = c.get();
        // Recorded so a test can pause or resume this screen through its controller; follow only
        // adds entries.
        controllers.put(next, c);
        // The app asks the system which screen is on top (BlogListViewFragment.onListItemClick).
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(next, cls);
        // setTasks replaces the task list with this single task, so the app's top-activity check
        // sees the screen just built.
        shadowOf((ActivityManager) next.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        return next;
    }

    @SuppressWarnings("unchecked")
    static <F extends Fragment> F page(FragmentActivity a, Class<F> cls) {
        // Matches the exact class only; a subclass of cls is not returned.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f.getClass() == cls)
                return (F) f;
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /** Each row of the list as the user sees it: the texts of its visible views, joined. */
    static List<String> rows(ListFragment f) {
        List<String> out = new ArrayList<>();
        ListView lv = f.getListView();
        Adapter a = lv.getAdapter();
        // No adapter yet gives an empty list, so rowWith keeps waiting instead of failing.
        if (a == null)
            return out;
        for (int i = 0; i < a.getCount(); i++)
            out.add(String.join(" / ", texts(a.getView(i, null, lv), new ArrayList<>())));
        return out;
    }

    static List<String> texts(View v, List<String> out) {
        // A view that is GONE or INVISIBLE hides its whole subtree from the text.
        if (v.getVisibility() != View.VISIBLE)
            return out;
        // Empty texts are kept, which is why a row with only an empty TextView shows as an empty
        // entry, like the trailing ", ]" in the categories list.
        if (v instanceof TextView)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static int rowWith(ListFragment f, String words) throws InterruptedException {
        // Polls until some row holds the words, then scans again for the index.
        waitFor(() -> rows(f).stream().anyMatch(r -> r.contains(words)));
        List<String> rows = rows(f);
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).contains(words))
                return i;
        // Only reached if the row disappears between the wait and the scan.
        return -1;
    }

    static void tapRow(ListFragment f, String words) throws InterruptedException {
        // The row index from rowWith is the adapter position; no row view is passed.
        f.getListView().performItemClick(null, rowWith(f, words), 0);
    }

    /** What the Share item hands to the app the user picks (the share provider's intent). */
    static Intent shared() throws Exception {
        // ActivityChooserModel is not public API, so its static get and getIntent are reached by
        // reflection; "share_history.xml" is the history file name the share provider uses by
        // default.
        Class<?> model = Class.forName("androidx.appcompat.widget.ActivityChooserModel");
        Method get = model.getDeclaredMethod("get", Context.class, String.class);
        Method intent = model.getDeclaredMethod("getIntent");
        get.setAccessible(true);
        intent.setAccessible(true);
        return (Intent) intent.invoke(get.invoke(null, RuntimeEnvironment.getApplication(), "share_history.xml"));
    }

    @Test
    public void recentBlogPostsFromTheSideMenu() throws Exception {
        BlogsMainActivity hub = fromSideMenu("Blogs", "Recent Blog Posts", BlogsMainActivity.class);
        assertEquals("Blogs", hub.getTitle().toString());
        // The hub's page fragments are searched by class, so the tab that holds them does not
        // matter.
        BlogListViewFragment recent = page(hub, BlogListViewFragment.class);
        rowWith(recent, "Guided surgery on a budget");
        List<String> rows = rows(recent);
        // Newest first: title, author, snippet and date, then the post's podcasts under it.
        assertTrue(rows.get(0), rows.get(0).startsWith("Guided surgery on a budget / Dr Alice Chen / You don't need"));
        assertTrue(rows.get(0), rows.get(0).endsWith("/ 02/04/2025"));
        // The second row holds the post's podcasts, each title followed by its date, media type,
        // length and size line.
        assertTrue(rows.get(1), rows.get(1).contains("Episode 15: Lasers in perio / 02/03/2025 • audio • 29 mins • 27.6 MB"
                + " / Episode 15 bonus: Q&A / 02/03/2025 • audio • 12 mins • 11.2 MB"));
    }

    @Test
    public void blogCategoriesListPostsByTag() throws Exception {
        BlogsMainActivity hub = fromSideMenu("Blogs", "Blog Categories", BlogsMainActivity.class);
        BlogCategoriesFragment tags = page(hub, BlogCategoriesFragment.class);
        // Waits for the last tag, so the whole list has arrived before it is compared.
        rowWith(tags, "Marketing (1)");
        // Each tag once, however many times the preselected tab asked for them.
        assertEquals("[Practice Management (6), Technology (6), Implants (5), Periodontics (4), Endodontics (3),"
                + " Hygiene (3), Orthodontics (3), Marketing (1), ]", rows(tags).toString());

        // Tapping a tag on the hub starts a list screen for that tag.
        tapRow(tags, "Endodontics (3)");
        BlogListViewFragment list = page(follow(hub, BlogListViewActivity.class), BlogListViewFragment.class);
        rowWith(list, "Finding the MB2 canal");
        List<String> rows = rows(list);
        // The first row is a header naming the tag and how many posts it has.
        assertEquals("Showing Posts for: Endodontics / 3 Posts", rows.get(0));
        assertTrue(rows.get(1).startsWith("Irrigation protocols that work / Dr Brian Ortiz"));
        assertTrue(rows.get(2).contains("Reciprocating file demo / January 16, 2025 • video • 4 mins • 26 MB"));
    }

    @Test
    public void allBlogsOpenABlogAndReadAPost() throws Exception {
        BlogsMainActivity hub = fromSideMenu("Blogs", "All Blogs", BlogsMainActivity.class);
        ActiveBlogsFragment blogs = page(hub, ActiveBlogsFragment.class);
        rowWith(blogs, "Hygiene Today");
        // Start and end are checked separately so the view count between them is not fixed by the
        // test.
        assertTrue(rows(blogs).get(4), rows(blogs).get(4).startsWith("The Endo Corner / Root canal therapy explained"
                + " one canal at a time. / Dr Brian Ortiz | "));
        assertTrue(rows(blogs).get(4), rows(blogs).get(4).endsWith(" views | 3 posts / Last Updated: 01/29/2025"));

        tapRow(blogs, "The Endo Corner");
        BlogListViewActivity blog = follow(hub, BlogListViewActivity.class);
        BlogListViewFragment posts = page(blog, BlogListViewFragment.class);
        rowWith(posts, "Finding the MB2 canal");
        List<String> rows = rows(posts);
        // The blog's header row gives author and post count before the varying part.
        assertTrue(rows.get(0), rows.get(0).startsWith("The Endo Corner / Dr Brian Ortiz | 3 Posts | "));
        assertTrue(rows.get(1).startsWith("Irrigation protocols that work / Dr Brian Ortiz / Sodium hypochlorite"));
        assertEquals(5, rows.size()); // the header, three posts and the list's footer
        // Once the blog's posts are in, the share item carries the blog's address with its id 102.
        assertEquals("https://www.dentaltown.com/Dentaltown/Blogs.aspx?action=VIEWBLOG&b=102", shared().getStringExtra(Intent.EXTRA_TEXT));

        tapRow(posts, "Rotary or reciprocating?");
        // The post screen is started by the blog screen, so it is followed from there, not from
        // the hub.
        BlogListViewFragment post = page(follow(blog, BlogListViewActivity.class), BlogListViewFragment.class);
        rowWith(post, "Reciprocating file demo");
        // PodcastsListAdapter.prerenderedWebView is a static WebView; the wait ends once it has
        // been handed HTML holding the post's body.
        waitFor(() -> shadowOf(PodcastsListAdapter.prerenderedWebView).getLastLoadDataWithBaseURL().data.contains("Both work."));
        rows = rows(post);
        // The regex escapes ? and |, and allows any number of views.
        assertTrue(rows.get(0), rows.get(0).matches("Rotary or reciprocating\\? / \\d+ Views \\| 6 Comments"));
        assertTrue(rows.get(1), rows.get(1).startsWith("Reciprocating file demo / January 16, 2025 • video"));
        String html = shadowOf(PodcastsListAdapter.prerenderedWebView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<p>Both work. I use reciprocating files for curved canals"));
        // The loaded page wraps the body with a script defining getDocumentHeight.
        assertTrue(html, html.contains("function getDocumentHeight()"));
        Intent share = shared();
        assertEquals("https://www.dentaltown.com/Dentaltown/Blogs.aspx?action=VIEWPOST&b=102&bp=5012", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Check out this blog on Dentaltown", share.getStringExtra(Intent.EXTRA_SUBJECT));

        // A blog with more posts than a page (20): scrolling to the end brings the second page after the first.
        JsonArray stored = ApiServer.data("blogs").getAsJsonArray("posts");
        // Kept so that exactly these objects can be removed again in finally.
        List<JsonObject> added = new ArrayList<>();
        for (int i = 1; i <= 25; i++) // older than the seeded posts, in order
            added.add(post(9900 + i, 103, String.format("Paging post %02d", i), 1700000000000L - i * 60000L));
        try {
            // Locked so server threads never read the post array while it grows.
            synchronized (ApiServer.class) {
                added.forEach(stored::add);
            }
            // The hub's All Blogs fragment is still the one tapped earlier in this test.
            tapRow(blogs, "Running a Modern Practice");
            BlogListViewFragment many = page(follow(hub, BlogListViewActivity.class), BlogListViewFragment.class);
            rowWith(many, "Paging post 17");
            // rowWith0 does not wait, so this checks the list as it stands now: three seeded posts
            // plus posts 1 to 17 make the 20 of the first page.
            assertEquals(-1, rowWith0(many, "Paging post 18")); // the first page ends at the 20th post
            ListView lv = many.getListView();
            // Selecting the last row scrolls the list to its end, which is what asks for the next
            // page.
            lv.setSelection(lv.getAdapter().getCount() - 1);
            rowWith(many, "Paging post 25");
            List<String> titles = new ArrayList<>();
            // Only post rows carry the author between separators; their first segment is the
            // title.
            for (String r : rows(many))
                if (r.contains(" / Carla Novak / "))
                    titles.add(r.split(" / ")[0]);
            // The seeded posts come first, newest first, then the added ones from 1 to 25, since
            // every added post is older.
            List<String> expected = new ArrayList<>(Arrays.asList("Reviews and your online reputation",
                    "Hiring your first office manager", "Five numbers every office should track"));
            added.forEach(p -> expected.add(p.get("title").getAsString()));
            assertEquals(expected, titles);
        } finally {
            // Locked again and run even when an assertion fails, so later tests see the seeded
            // store.
            synchronized (ApiServer.class) {
                added.forEach(stored::remove);
            }
        }
    }

    /** A post for the server's store, without tags, image or media. */
    static JsonObject post(int id, int blogId, String title, long date) {
        // The body wraps the title in a paragraph; image is JSON null and tags an empty array.
        JsonObject p = new JsonObject();
        p.addProperty("id", id);
        p.addProperty("blogId", blogId);
        p.addProperty("title", title);
        p.addProperty("body", "<p>" + title + "</p>");
        p.addProperty("date", date);
        p.addProperty("views", 0);
        p.addProperty("comments", 0);
        p.add("image", JsonNull.INSTANCE);
        p.add("tags", new JsonArray());
        return p;
    }

    /**
     * The non-waiting form of rowWith, for checking that a row is absent.
     */
    static int rowWith0(ListFragment f, String words) {
        List<String> rows = rows(f);
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).contains(words))
                return i;
        return -1;
    }

    @Test
    public void followAndUnfollowABlog() throws Exception {
        BlogsMainActivity hub = fromSideMenu("Blogs", "All Blogs", BlogsMainActivity.class);
        tapRow(page(hub, ActiveBlogsFragment.class), "Hygiene Today");
        BlogListViewActivity blog = follow(hub, BlogListViewActivity.class);
        rowWith(page(blog, BlogListViewFragment.class), "Talking about flossing");

        // Not logged in yet: the server refuses.
        shadowOf(blog).clickMenuItem(R.id.action_follow);
        // Waits for any toast, since the refusal arrives asynchronously.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There was an error trying to follow this blog."));

        // Logs in from the blog screen, then the same menu item is tried again.
        TestSupport.logIn(blog, "eprice", "crown555");
        shadowOf(blog).clickMenuItem(R.id.action_follow);
        // The count reaches 2 because the refusal was the first toast.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("You are now subscribed to this blog.", ShadowToast.getTextOfLatestToast());
        // Subscriptions are keyed by member id as a string; member 5's list must now hold blog
        // 104.
        assertTrue(ApiServer.data("blogs").getAsJsonObject("subscriptions").getAsJsonArray("5").contains(new JsonPrimitive(104)));

        // The same menu item toggles, so a third tap unsubscribes.
        shadowOf(blog).clickMenuItem(R.id.action_follow);
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertEquals("You are now unsubscribed to this blog.", ShadowToast.getTextOfLatestToast());
        assertFalse(ApiServer.data("blogs").getAsJsonObject("subscriptions").getAsJsonArray("5").contains(new JsonPrimitive(104)));
    }

    @Test
    public void searchFromTheBlogsHub() throws Exception {
        BlogsMainActivity hub = fromSideMenu("Blogs", "Recent Blog Posts", BlogsMainActivity.class);
        shadowOf(hub).clickMenuItem(R.id.action_search);
        Intent search = shadowOf(hub).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // "BL" is the category the search screen is opened with from the blogs hub.
        assertEquals("BL", search.getStringExtra("com.syrefen.dentaltown.SEARCH_CATEGORY"));
        // The hub's rows are in, so no answer to it lands in the next test.
        rowWith(page(hub, BlogListViewFragment.class), "Guided surgery on a budget");
    }
}
