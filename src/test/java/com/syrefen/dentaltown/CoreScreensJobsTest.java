/*
 * Drives six core screens and helpers in Robolectric, one job per test: the video player, the help
 * overlay, link taps inside HTML text, opened pushes, the active-topics list and the
 * state/province picker. Most tests start the stub server through TestSupport, build a real
 * activity, act on its views, and then check the Intent that the shadow recorded as started, the
 * stored preferences or the text on screen. Four private helpers stand in for user input and
 * lookup. tap lays out a TextView and feeds a touch to the app's movement method. open hands a
 * push intent straight to the receiver. pick drives the picker fragment, and find searches nested
 * fragment managers.
 */
package com.syrefen.dentaltown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syrefen.dentaltown.fragments.ActiveTopicFragment;
import com.syrefen.dentaltown.models.Course;
import com.syrefen.dentaltown.utils.DT_LinkMovementMethod;
import com.syrefen.dentaltown.utils.DT_PushReceiver;
import com.syrefen.dentaltown.utils.DT_TagHandler;
import com.syrefen.dentaltown.utils.StateProvincePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Video, help overlay, links in HTML text, push opened, the shared list screen and the state picker. */
@RunWith(RobolectricTestRunner.class)
public class CoreScreensJobsTest {

    @Test
    public void videoPlaysTheAddressItIsGivenOrTheDownloadedCopy() throws Exception {
        TestSupport.startServer();
        String url = "http://127.0.0.1/files/clips/implant-demo.mp4";
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, new Intent()
                .putExtra(VideoActivity.VIDEO_URL, url).putExtra(VideoActivity.VIDEO_TITLE, "Implant demo")).setup().get();
        // With no local copy, the VideoView is given the address exactly as passed in the
        // VIDEO_URL extra.
        assertEquals(url, shadowOf((VideoView) video.findViewById(R.id.video)).getVideoURIString());
        assertEquals("Implant demo", video.getSupportActionBar().getTitle());
        // The title is set on the action bar even though the bar itself is hidden.
        assertFalse(video.getSupportActionBar().isShowing());

        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The folder is created first because createNewFile throws when the parent directory does
        // not exist.
        downloads.mkdirs();
        File local = new File(downloads, "crown-prep.mp4");
        local.createNewFile();
        VideoActivity offline = Robolectric.buildActivity(VideoActivity.class, new Intent()
                .putExtra(VideoActivity.VIDEO_URL, "http://127.0.0.1/files/clips/crown-prep.mp4")).setup().get();
        assertEquals("file://" + local.getPath(), shadowOf((VideoView) offline.findViewById(R.id.video)).getVideoURIString());
    }

    @Test
    public void helpOverlayShowsItsLayoutAndClosesWithGotIt() throws Exception {
        HelpOverlayActivity help = Robolectric.buildActivity(HelpOverlayActivity.class, new Intent()
                .putExtra(HelpOverlayActivity.RESOURCE_ID, R.layout.help_overlay_ce_course_exam)).setup().get();
        View root = help.getWindow().getDecorView();
        assertTrue(TestSupport.shows(root, "Tap Submit when every question is answered."));
        // Back leaves the overlay open; only the Got it button closes it.
        help.onBackPressed();
        assertFalse(help.isFinishing());
        help.findViewById(R.id.HelpOverlayDismissButton).performClick();
        assertTrue(help.isFinishing());
        // Closing by the button reports RESULT_OK to whatever started the overlay.
        assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());
    }

    @Test
    public void linksInHtmlTextOpenTheAppsScreens() throws Exception {
        // The activity is only a host. tap builds its own TextView, and the started intents are
        // read from this activity's shadow.
        FeedbackActivity host = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // A thread link maps its t parameter to TOPIC_ID and its f parameter to FORUM_ID, both as
        // strings: t=12 gives "12" and f=10 gives "10".
        tap(host, "<a href=\"https://www.dentaltown.com/MessageBoard/thread.aspx?s=2&f=10&t=12\">topic</a>");
        Intent topic = shadowOf(host).getNextStartedActivity();
        assertEquals(TopicViewActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals("12", topic.getStringExtra("com.syrefen.dentaltown.TOPIC_ID"));
        assertEquals("10", topic.getStringExtra("com.syrefen.dentaltown.FORUM_ID"));

        // acet is a custom tag handled through DT_TagHandler; its src becomes the VIDEO_URL of a
        // VideoActivity intent.
        tap(host, "<acet src=\"http://127.0.0.1/files/clips/demo.mp4\" title=\"Demo\">video</acet>");
        Intent video = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://127.0.0.1/files/clips/demo.mp4", video.getStringExtra(VideoActivity.VIDEO_URL));

        // A link off the site is left to the browser.
        tap(host, "<a href=\"https://example.org/page\">elsewhere</a>");
        Intent browser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/page", browser.getDataString());
    }

    @Test
    public void siteLinksRouteToTheirScreens() throws Exception {
        FeedbackActivity host = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        String site = "https://www.dentaltown.com";
        // Each row holds a link, the expected activity, the extra key and the expected value. A
        // null key means the id travels inside a Course parcelable under COURSE and is compared by
        // courseId. Values are Strings or Integers as the app puts them, so assertEquals also
        // checks the type: FORUM_ID "14" is a String, while SERIES_ID 7 is an Integer. Both the
        // old aspx forms and the path forms of a link must reach the same screen.
        Object[][] routes = {
                {site + "/MessageBoard/forum.aspx?s=2&f=14", ForumTopicsActivity.class, "com.syrefen.dentaltown.FORUM_ID", "14"},
                {site + "/dentaltown/industrynews.aspx?rid=33", IndustryNewsDetailActivity.class, "com.syrefen.dentaltown.RELEASE_ID", "33"},
                {site + "/news/details/34", IndustryNewsDetailActivity.class, "com.syrefen.dentaltown.RELEASE_ID", "34"},
                {site + "/onlinece/viewall", MainActivity.class, "com.syrefen.dentaltown.START_WITH_TAB", 3},
                {site + "/onlinece.aspx?cid=101", CECourseDetailActivity.class, null, 101},
                {site + "/onlinece/details/102", CECourseDetailActivity.class, null, 102},
                {site + "/onlinece/series/7", CESeriesDetailActivity.class, "com.syrefen.dentaltown.SERIES_ID", 7},
                {site + "/onlinece.aspx?sid=7", CESeriesDetailActivity.class, "com.syrefen.dentaltown.SERIES_ID", 7},
        };
        for (Object[] r : routes) {
            tap(host, "<a href=\"" + r[0] + "\">link</a>");
            Intent i = shadowOf(host).getNextStartedActivity();
            // The link serves as the assertion message, so a failure names its row.
            assertEquals((String) r[0], ((Class<?>) r[1]).getName(), i.getComponent().getClassName());
            // For course rows, the Course parcelable is unpacked and its courseId compared; for
            // every other row, the extra is read by key.
            Object extra = r[2] == null ? ((Course) i.getParcelableExtra("com.syrefen.dentaltown.COURSE")).courseId
                    : i.getExtras().get((String) r[2]);
            assertEquals((String) r[0], r[3], extra);
        }
        // A course link whose id is no number is left to the browser.
        tap(host, "<a href=\"" + site + "/onlinece/details/intro-implants\">link</a>");
        // The slug intro-implants is not a number, so the course route does not take it and the
        // link falls through to ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, shadowOf(host).getNextStartedActivity().getAction());
    }

    @Test
    public void pushOpenedStartsTheScreenItsDataNames() throws Exception {
        TestSupport.startServer();
        Application app = RuntimeEnvironment.getApplication();
        // The JSON is what a push carries under com.parse.Data. Event 2 with eventId "3" opens
        // topic 3, and the id stays a String extra.
        open(app, "{\"alert\":\"New reply\",\"title\":\"Dentaltown\",\"url\":\"\",\"event\":2,\"eventId\":\"3\"}");
        Intent topic = shadowOf(app).getNextStartedActivity();
        assertEquals(TopicViewActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals("3", topic.getStringExtra("com.syrefen.dentaltown.TOPIC_ID"));

        // Event 5 opens a course, and the eventId string becomes the int courseId 101 inside the
        // Course parcelable.
        open(app, "{\"alert\":\"New course\",\"title\":\"CE\",\"url\":\"\",\"event\":5,\"eventId\":\"101\"}");
        Intent course = shadowOf(app).getNextStartedActivity();
        assertEquals(CECourseDetailActivity.class.getName(), course.getComponent().getClassName());
        assertEquals(101, ((Course) course.getParcelableExtra("com.syrefen.dentaltown.COURSE")).courseId);
        // The course opened from the push, with no MainActivity in the process: logging in from its
        // Login to Comment dialog completes and the screen goes on as logged in.
        CECourseDetailActivity detail = Robolectric.buildActivity(CECourseDetailActivity.class, course).setup().get();
        // Idling runs the work that setup posted before the menu item is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(detail).clickMenuItem(R.id.action_course_discussion);
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is cast to the appcompat AlertDialog so that its fields and buttons
        // can be reached.
        androidx.appcompat.app.AlertDialog login = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.username)).setText("fhale");
        ((EditText) login.findViewById(R.id.password)).setText("implant66");
        login.getButton(android.app.Dialog.BUTTON_POSITIVE).performClick();
        // The dialog closes only after the login answer comes back, so the test polls instead of
        // asserting at once.
        TestSupport.waitFor(() -> !login.isShowing());
        // The item's title is what reads differently once the screen treats the member as logged
        // in.
        assertEquals("Course Discussion", ((androidx.appcompat.widget.Toolbar) detail.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_course_discussion).getTitle().toString());

        // Event 6 leads to a web page: the started intent's data ends with /files/appstore.html.
        open(app, "{\"alert\":\"Update\",\"title\":\"App\",\"url\":\"\",\"event\":6,\"eventId\":\"0\"}");
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith("/files/appstore.html"));

        // Data without the keys the receiver reads opens nothing.
        open(app, "{\"alert\":\"Hi\",\"event\":1}");
        // The earlier calls took their intents off the queue, so null here means this push started
        // nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void activeTopicsListRefreshesPagesAndFilters() throws Exception {
        TestSupport.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fragment sits inside a child fragment manager, so find searches nested managers as
        // well.
        ActiveTopicFragment list = find(activity.getSupportFragmentManager(), ActiveTopicFragment.class);
        // Both the backing list and the ListView must be filled before the range dialog is used.
        TestSupport.waitFor(() -> list.items.size() > 0 && list.getListView().getCount() > 0);
        Context ctx = activity;

        // Date range: the last 90 days, kept in the stored preferences and shown in the header.
        activity.findViewById(R.id.dateRangeButton).performClick();
        // Item 4 of the range dialog is the 90-day choice, as the stored "90" and the header both
        // confirm.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        // A count above 20 is the test's sign that the longer range has loaded.
        TestSupport.waitFor(() -> list.items.size() > 20);
        assertEquals("90", ctx.getSharedPreferences("UserPreferences", 0).getString("dateRange", ""));
        assertTrue(((TextView) activity.findViewById(R.id.topicDescriptor)).getText().toString().endsWith("Last 90 Days"));

        // Paging: scrolling to the end of the first page asks for the next one, added below it.
        ListView lv = list.getListView();
        // topics counts only Topic entries, so headers and ads mixed into items do not skew the
        // comparisons.
        int first = topics(list);
        // Selecting the last row stands in for scrolling to the end of the list.
        lv.setSelection(lv.getCount() - 1);
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipe = list.getView().findViewById(R.id.swipe_container);
        // Each poll advances the paused main looper by 50 ms so posted and delayed callbacks run.
        // The wait ends once page 2 is loaded and the spinner has stopped.
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            return list.currentPage == 2 && !swipe.isRefreshing();
        });
        // The check uses >= rather than >, so a second page that adds no topics still passes.
        assertTrue(topics(list) >= first);

        // Pull to refresh (back at the top) starts again from page 1.
        lv.setSelection(0);
        // onRefresh is called directly, the same call a swipe gesture would make.
        list.onRefresh();
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            return !swipe.isRefreshing();
        });
        assertEquals(1, list.currentPage);
        // After a refresh only page 1 is held, so the topic count returns to the first page's
        // count.
        assertEquals(first, topics(list));

        // Sort: Active Cases only.
        activity.findViewById(R.id.filterButton).performClick();
        // Item 3 is checked by its label before it is clicked, so a reordered dialog fails here
        // rather than later.
        assertEquals("Active Cases", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[3].toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        // The Active Cases sort keeps fewer topics than the unsorted first page had.
        TestSupport.waitFor(() -> topics(list) < first);
        // The sort is stored under topicCategory as the code ac. The header joins the sort and the
        // range with " - ".
        assertEquals("ac", ctx.getSharedPreferences("UserPreferences", 0).getString("topicCategory", ""));
        assertEquals("Active Cases - Last 90 Days", ((TextView) activity.findViewById(R.id.topicDescriptor)).getText().toString());
    }

    @Test
    public void statePickerFillsTheStateForUsAndCanada() throws Exception {
        TestSupport.startServer();
        // Only courseId is set; the form receives the Course through the COURSE extra.
        Course course = new Course();
        course.courseId = 101;
        CEMemberDemographicsActivity form = Robolectric.buildActivity(CEMemberDemographicsActivity.class,
                new Intent().putExtra("com.syrefen.dentaltown.COURSE", course)).setup().get();
        EditText country = form.findViewById(R.id.DemographicsAddressCountry);
        EditText state = form.findViewById(R.id.DemographicsAddressState);

        // pick takes the country, the search text, the expected row count and the row to tap.
        // Under CA, "nova" leaves one row, and the field receives the code NS rather than the
        // name.
        assertEquals("NS", pick(form, "CA", "nova", 1, 0));
        // Under US, "ca" matches three rows, and the first of them fills the field with CA.
        assertEquals("CA", pick(form, "US", "ca", 3, 0));
        // Outside the US and Canada the state is typed; no picker opens.
        country.setText("FR");
        state.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(form.getSupportFragmentManager().findFragmentByTag("STATE_PROVINCE_PICKER"));
    }

    /**
     * Sets the country and taps the state field, which opens the picker fragment under the tag
     * STATE_PROVINCE_PICKER. It then filters the picker through its search box, checks the
     * filtered count and taps the chosen row. Idling after each tap lets the fragment transaction
     * and the write-back to the state field run. Returns the state field's text.
     */
    private static String pick(CEMemberDemographicsActivity form, String countryCode, String search, int rows, int row) {
        ((EditText) form.findViewById(R.id.DemographicsAddressCountry)).setText(countryCode);
        EditText state = form.findViewById(R.id.DemographicsAddressState);
        state.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        StateProvincePicker picker = (StateProvincePicker) form.getSupportFragmentManager().findFragmentByTag("STATE_PROVINCE_PICKER");
        picker.getSearchEditText().setText(search);
        ListView list = picker.getStateProvinceListView();
        assertEquals(rows, list.getAdapter().getCount());
        // performItemClick with a null view calls the list's item click listener with only the
        // position.
        list.performItemClick(null, row, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return state.getText().toString();
    }

    /**
     * Counts the Topic instances among the fragment's items and skips every other kind of entry.
     */
    private static int topics(ActiveTopicFragment list) {
        int n = 0;
        for (Object o : list.items)
            n += o instanceof com.syrefen.dentaltown.models.Topic ? 1 : 0;
        return n;
    }

    /**
     * Builds a TextView 800 px wide whose text is the given HTML, parsed with the app's tag
     * handler and using its movement method. It then sends a touch at (2,2), which lands on the
     * first character, so the link that opens each test's HTML is the one followed.
     */
    private static void tap(Activity host, String html) {
        TextView text = new TextView(host);
        text.setLayoutParams(new android.view.ViewGroup.LayoutParams(800, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        text.setMovementMethod(DT_LinkMovementMethod.getInstance(host));
        text.setText(Html.fromHtml(html, null, new DT_TagHandler(host)));
        // Measuring and laying out create the text Layout that the movement method needs to turn
        // touch coordinates into a character offset; without it the touch finds no link.
        text.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        text.layout(0, 0, 800, text.getMeasuredHeight());
        // A down and then an up are sent, the pair a tap produces.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            text.getMovementMethod().onTouchEvent(text, (Spannable) text.getText(), MotionEvent.obtain(0, 0, action, 2, 2, 0));
    }

    /**
     * Builds the intent Parse sends when a notification is opened, limited to the app's package,
     * and calls onReceive directly with the application as context. Any activity started that way
     * is then read from the application's shadow.
     */
    private static void open(Application app, String data) {
        Intent push = new Intent("com.parse.push.intent.OPEN").setPackage(app.getPackageName()).putExtra("com.parse.Data", data);
        new DT_PushReceiver().onReceive(app, push);
    }

    /**
     * Depth-first search for the first fragment of the class, or null. It descends into a child
     * manager only when the fragment is added, because getChildFragmentManager throws for a
     * fragment with no host.
     */
    @SuppressWarnings("unchecked")
    private static <T> T find(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f))
                return (T) f;
            T child = f.isAdded() ? find(f.getChildFragmentManager(), cls) : null;
            if (child != null)
                return child;
        }
        return null;
    }
}
