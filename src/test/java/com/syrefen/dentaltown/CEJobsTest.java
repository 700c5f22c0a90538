/*
 * Runs the continuing-education screens as a user would, from MainActivity's CE tab through lists,
 * paging, course and series detail, demographics, purchases, exams, evaluations and reviews. ce,
 * detail and follow build the screens from the intents the app starts; listWith finds the shown
 * ListView on a pager's current page that holds a text, and tapRow scrolls to a row before
 * clicking it. Store changes go straight into ApiServer.data("ce") arrays: addCourses and
 * purchased return Runnables that undo them, and forget deletes one member's rows. Tests that
 * change member 5 call forget before and in finally, so each starts with that member new to CE.
 * returnTo hands a finished screen's result back to its caller, as the system would.
 */
package com.syrefen.dentaltown;

import static com.syrefen.dentaltown.TestSupport.shows;
import static com.syrefen.dentaltown.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiServer;

/**
 * The continuing-education jobs run as the user runs them, against the replacement server. Member 5
 * (eprice) is the one whose CE record tests change; each such test clears it before and after.
 */
@RunWith(RobolectricTestRunner.class)
public class CEJobsTest {

    /** MainActivity on the CE tab, page given (0 All, 1 Categories, 2 My Courses, 3 Free), as the user taps them. */
    static MainActivity ce(int page, String user, String password) throws Exception {
        // Started before any screen is built.
        TestSupport.startServer();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A null user leaves the screen logged out.
        if (user != null)
            TestSupport.logIn(a, user, password);
        // Tab 3 of the main pager is the CE tab; the CE pager exists only after that tab has been
        // shown, hence the wait.
        tabs(a.findViewById(R.id.pager)).getTabAt(3).performClick();
        waitFor(() -> a.findViewById(R.id.ce_pager) != null);
        tabs(a.findViewById(R.id.ce_pager)).getTabAt(page).performClick();
        return a;
    }

    /** The tab strip beside a pager. */
    static SmartTabLayout tabs(View pager) {
        // Looks only at the pager's siblings and returns null when no SmartTabLayout is there,
        // which makes the caller fail on the null.
        ViewGroup parent = (ViewGroup) pager.getParent();
        for (int i = 0; i < parent.getChildCount(); i++)
            if (parent.getChildAt(i) instanceof SmartTabLayout)
                return (SmartTabLayout) parent.getChildAt(i);
        return null;
    }

    static View root(Activity a) {
        // The decor view covers the whole window of the activity, not only its content.
        return a.getWindow().getDecorView();
    }

    /** Each row of the list as the user sees it when scrolled to it: its texts joined by " | ". */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            // A spec of 0 is UNSPECIFIED with size 0, so each row is measured at its own size
            // before its texts are read.
            v.measure(0, 0);
            out.add(String.join(" | ", texts(v)));
        }
        return out;
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE)
            return out;
        // Empty texts are skipped, so no empty segments appear between the " | " separators.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** Whether every pager above the view shows the page holding it. */
    static boolean onCurrentPage(View v) {
        // A child of a ViewPager is on the current page only when its left edge equals currentItem
        // times the pager's width; with a width of 480 and item 2 the child must sit at 960.
        for (View c = v; c.getParent() instanceof View; c = (View) c.getParent())
            if (c.getParent() instanceof androidx.viewpager.widget.ViewPager
                    && c.getLeft() != ((androidx.viewpager.widget.ViewPager) c.getParent()).getCurrentItem() * ((View) c.getParent()).getWidth())
                return false;
        return true;
    }

    /** The shown list that has a row holding the text, or null. */
    static ListView listWith(View v, String text) {
        // isShown is false when the view or any ancestor is not visible.
        if (!v.isShown())
            return null;
        // Searched depth-first, so the first list in layout order holding the text is returned.
        if (v instanceof ListView && ((ListView) v).getAdapter() != null && onCurrentPage(v))
            for (String r : rows((ListView) v))
                if (r.contains(text))
                    return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = listWith(((ViewGroup) v).getChildAt(i), text);
                if (l != null)
                    return l;
            }
        return null;
    }

    static ListView waitList(Activity a, String text) throws InterruptedException {
        ListView[] l = new ListView[1];
        // The array lets the lambda hand back the list it found.
        waitFor(() -> (l[0] = listWith(root(a), text)) != null);
        return l[0];
    }

    static int rowWith(ListView list, String text) {
        List<String> r = rows(list);
        for (int i = 0; i < r.size(); i++)
            if (r.get(i).contains(text))
                return i;
        // Fails with the whole row list, so the message shows what was there.
        throw new AssertionError("no row " + text + " in " + r);
    }

    /** Taps the list row showing the text, as the user would (scrolled to it first). */
    static void tapRow(Activity a, String text) throws InterruptedException {
        ListView list = waitList(a, text);
        int pos = rowWith(list, text);
        // Selecting scrolls the row into view; idling lets the layout run so the row's child view
        // exists.
        list.setSelection(pos);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // getChildAt counts from the first visible row: position 25 with row 20 first visible is
        // child 5.
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
    }

    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // Unlike the blogs version, the server is not held off while the screen sets up.
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** Adds n free courses of the test's own (ids 901..), taken by the member when member > 0; returns a cleanup. */
    static Runnable addCourses(int n, int member) throws Exception {
        // Each added course copies the course at index 4 and gets id 900+i, its own name and a
        // start date i days before 1600000000000, so 901 is the newest and the last one added the
        // oldest.
        TestSupport.startServer();
        JsonArray courses = ApiServer.data("ce").getAsJsonArray("courses");
        JsonArray taken = ApiServer.data("ce").getAsJsonArray("taken");
        // The sizes are kept so the cleanup can trim both arrays back; it removes anything
        // appended after this call, not only these courses.
        int cBefore = courses.size(), tBefore = taken.size();
        for (int i = 1; i <= n; i++) {
            JsonObject c = courses.get(4).getAsJsonObject().deepCopy(); // free course 105
            c.addProperty("id", 900 + i);
            c.addProperty("name", "Paging Course " + i);
            c.addProperty("startDate", 1600000000000L - i * 86400000L);
            courses.add(c);
            // A taken row has a view date like the course's start, no exam date and no pass.
            if (member > 0) {
                JsonObject t = new JsonObject();
                t.addProperty("memberId", member);
                t.addProperty("courseId", 900 + i);
                t.addProperty("viewDate", 1600000000000L - i * 86400000L);
                t.add("examDate", com.google.gson.JsonNull.INSTANCE);
                t.addProperty("examPassed", false);
                taken.add(t);
            }
        }
        return () -> {
            while (courses.size() > cBefore)
                courses.remove(courses.size() - 1);
            while (taken.size() > tBefore)
                taken.remove(taken.size() - 1);
        };
    }

    @Test
    public void allAndFreeListsArePagedAndOpenTheirRows() throws Exception {
        // 22 extra courses, none taken, enough to need a second page.
        Runnable cleanup = addCourses(22, 0);
        JsonArray series = ApiServer.data("ce").getAsJsonArray("series");
        // The copied series becomes free through viewCost 0 and gets id 202.
        JsonObject free = series.get(0).getAsJsonObject().deepCopy(); // a free series of the first added course
        free.addProperty("id", 202);
        free.addProperty("title", "Free Starter Series");
        free.addProperty("viewCost", 0);
        series.add(free);
        ApiServer.data("ce").getAsJsonArray("courses").get(9).getAsJsonObject().addProperty("seriesId", 202); // course 901
        try {
            MainActivity a = ce(0, null, null);
            ListView list = waitList(a, "Digital Dentistry Series");
            List<String> r = rows(list);
            // The first page holds 20 rows.
            assertEquals(20, r.size());
            assertTrue(r.get(0), r.get(0).contains("Series Cost to View: $60"));
            assertTrue(r.toString(), r.get(rowWith(list, "Modern Endodontic")).contains("Cost to View: Free"));
            // scrolled to the end, the next page follows
            list.setSelection(list.getCount() - 1);
            // After the second page, the 33rd row, index 32, is the oldest added course.
            waitFor(() -> list.getAdapter().getCount() >= 33);
            assertTrue(rows(list).get(32).contains("Paging Course 22"));

            // Tab 3 of the CE pager is the Free list.
            tabs(a.findViewById(R.id.ce_pager)).getTabAt(3).performClick();
            ListView freeList = waitList(a, "Behavior Guidance for Young Patients");
            assertEquals(20, freeList.getAdapter().getCount());
            // A paid course must not show in the Free list.
            assertFalse(rows(freeList).toString().contains("Implant Treatment Planning"));
            // a series row opens its series
            tapRow(a, "Free Starter Series");
            CESeriesDetailActivity freeSeries = follow(a, CESeriesDetailActivity.class);
            // The series screen is opened with the tapped series' id.
            assertEquals(202, freeSeries.getIntent().getIntExtra("com.syrefen.dentaltown.SERIES_ID", 0));
            waitList(freeSeries, "Paging Course 1");

            // back on All, the list reloads from its first page
            tabs(a.findViewById(R.id.ce_pager)).getTabAt(0).performClick();
            // Waits for the reload; the count going back to 20 shows paging restarted from the
            // first page.
            waitFor(() -> list.getAdapter().getCount() > 0);
            assertEquals(20, list.getAdapter().getCount());
            assertTrue(rows(list).get(0).startsWith("Digital Dentistry Series"));
            tapRow(a, "Digital Dentistry Series");
            CESeriesDetailActivity s = follow(a, CESeriesDetailActivity.class);
            waitList(s, "3D Printing in the Dental Office");
        } finally {
            // The series is removed by object; cleanup then trims the courses and taken rows.
            series.remove(free);
            cleanup.run();
        }
    }

    @Test
    public void categoriesListed() throws Exception {
        MainActivity a = ce(1, null, null);
        // Category rows show their course counts in brackets.
        ListView list = waitList(a, "Endodontics (2)");
        assertTrue(rows(list).toString(), rows(list).contains("Digital Dentistry (3)"));
    }

    @Test
    public void categoryCourses() throws Exception {
        MainActivity a = ce(1, null, null);
        tapRow(a, "Digital Dentistry (3)");
        CESearchCoursesActivity search = follow(a, CESearchCoursesActivity.class);
        ListView list = waitList(search, "Intraoral Scanning Fundamentals");
        List<String> r = rows(list);
        // The first row is the header naming the category.
        assertEquals("Digital Dentistry", r.get(0));
        assertTrue(r.toString(), r.toString().contains("Chairside CAD/CAM Design"));
        assertFalse(r.toString(), r.toString().contains("Modern Endodontic"));
    }

    @Test
    public void myCoursesPaged() throws Exception {
        // 22 courses taken by member 3, so the My Courses list needs a second page.
        Runnable cleanup = addCourses(22, 3);
        try {
            MainActivity a = ce(2, "cnovak", "floss456");
            ListView list = waitList(a, "Implant Treatment Planning Essentials");
            List<String> r = rows(list);
            assertEquals(20, r.size());
            assertTrue(r.toString(), r.get(0).contains("Exam Passed: Yes"));
            list.setSelection(list.getCount() - 1);
            // After scrolling to the end, row index 23 is the last added course, the one with the
            // oldest view date.
            waitFor(() -> list.getAdapter().getCount() >= 24);
            assertTrue(rows(list).get(23).contains("Paging Course 22"));
        } finally {
            cleanup.run();
        }
    }

    /** The course screen as a link, push or search hit opens it: a Course holding only its id. */
    static CECourseDetailActivity detail(int courseId, String user, String password) throws Exception {
        TestSupport.startServer();
        if (user != null)
            TestSupport.logIn(Robolectric.buildActivity(MainActivity.class).create().get(), user, password);
        // Only the id is set, so the detail screen must fetch everything else from the server.
        com.syrefen.dentaltown.models.Course c = new com.syrefen.dentaltown.models.Course();
        c.courseId = courseId;
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CECourseDetailActivity.class);
        i.putExtra("com.syrefen.dentaltown.COURSE", c);
        return Robolectric.buildActivity(CECourseDetailActivity.class, i).setup().get();
    }

    static android.app.Dialog dialog() {
        // The latest dialog shown in the app, whichever screen opened it.
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest alert dialog. */
    static void press(int which) {
        android.app.Dialog d = dialog();
        // Handles both the appcompat and the framework AlertDialog, since either may be shown.
        if (d instanceof androidx.appcompat.app.AlertDialog)
            ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        else
            ((android.app.AlertDialog) d).getButton(which).performClick();
        // Idling runs what the button's click posted to the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Detail screens use a material TabLayout; select() switches tabs without a click.
     */
    static void tab(Activity a, int i) {
        ((com.google.android.material.tabs.TabLayout) a.findViewById(R.id.tabLayout)).getTabAt(i).select();
    }

    @Test
    public void courseDetailFromTheList() throws Exception {
        MainActivity a = ce(0, null, null);
        tapRow(a, "Implant Treatment Planning Essentials");
        CECourseDetailActivity d = follow(a, CECourseDetailActivity.class);
        // Either text shows that the course's description has arrived.
        waitFor(() -> shows(root(d), "Learning Objectives") || shows(root(d), "restorative-driven"));
        assertTrue(shows(root(d), "Speaker: Dr. Marcus Hale"));
        assertTrue(shows(root(d), "Reviews (2)"));
        assertTrue(texts(root(d)).toString(), shows(root(d), "$49"));
    }

    @Test
    public void reviewsTab() throws Exception {
        CECourseDetailActivity d = detail(101, null, null);
        // Waits for the ratings line, so the course has loaded before the tab switches.
        waitFor(() -> shows(root(d), "3 Ratings"));
        tab(d, 1);
        ListView list = waitList(d, "Clear and practical");
        List<String> r = rows(list);
        assertTrue(r.toString(), r.get(0).contains("(3 Total Reviews)"));
        assertTrue(r.toString(), r.toString().contains("Good refresher") && r.toString().contains("Useful for my team"));
    }

    @Test
    public void relatedTab() throws Exception {
        CECourseDetailActivity d = detail(101, null, null);
        waitFor(() -> shows(root(d), "3 Ratings"));
        tab(d, 2);
        ListView list = waitList(d, "Rotary vs. Reciprocating Files");
        assertFalse(rows(list).toString().contains("Modern Endodontic"));
        // A related course opens another course detail screen.
        tapRow(d, "Rotary vs. Reciprocating Files");
        CECourseDetailActivity next = follow(d, CECourseDetailActivity.class);
        waitFor(() -> shows(root(next), "Speaker: Dr. Laura Chen") && shows(root(next), "$25"));
    }

    @Test
    public void seriesDetail() throws Exception {
        MainActivity a = ce(1, null, null);
        tapRow(a, "Digital Dentistry (3)");
        CESearchCoursesActivity search = follow(a, CESearchCoursesActivity.class);
        tapRow(search, "Digital Dentistry Series");
        CESeriesDetailActivity s = follow(search, CESeriesDetailActivity.class);
        ListView list = waitList(s, "3D Printing in the Dental Office");
        List<String> r = rows(list);
        assertTrue(r.toString(), r.get(0).contains("Total CE Credits: 3"));
        assertTrue(r.toString(), r.get(1).contains("Intraoral Scanning Fundamentals"));
        tapRow(s, "Chairside CAD/CAM Design");
        follow(s, CECourseDetailActivity.class);
    }

    @Test
    public void forcedSeriesOrder() throws Exception {
        CECourseDetailActivity d = detail(112, "cnovak", "floss456");
        waitFor(() -> shows(root(d), "View Series"));
        // For a course of a series that must be taken in order, the primary button shows a dialog;
        // its positive button opens the series' first course.
        d.findViewById(R.id.cePrimaryButton).performClick();
        assertTrue(shows(dialog().getWindow().getDecorView(), "must be taken in order"));
        press(DialogInterface.BUTTON_POSITIVE);
        CECourseDetailActivity first = follow(d, CECourseDetailActivity.class);
        waitFor(() -> shows(root(first), "Intraoral Scanning Fundamentals"));
        // Cancel only closes the dialog: no exam opens for the out-of-order course
        d.findViewById(R.id.ceSecondaryButton).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        // Cancel starts nothing, so the queue of started activities stays empty.
        assertEquals(null, shadowOf(d).getNextStartedActivity());
    }

    /** Removes what member m has in the CE store, so a test starts and ends with the member new to CE. */
    static void forget(int m) throws Exception {
        TestSupport.startServer();
        JsonObject ce = ApiServer.data("ce");
        // memberData is keyed by the member id as a string.
        ce.getAsJsonObject("memberData").remove("" + m);
        for (String k : new String[] {"taken", "reviews", "evaluations", "purchases"}) {
            JsonArray a = ce.getAsJsonArray(k);
            // Walks backwards so removing a row does not shift rows still to be checked.
            for (int i = a.size() - 1; i >= 0; i--)
                if (a.get(i).getAsJsonObject().get("memberId").getAsInt() == m)
                    a.remove(i);
        }
    }

    /** Member m has viewed the course (and passed its exam when passed). */
    static void taken(int m, int courseId, boolean passed) {
        JsonObject t = new JsonObject();
        t.addProperty("memberId", m);
        t.addProperty("courseId", courseId);
        // Both dates are the current time; the exam date is JSON null when not passed.
        t.addProperty("viewDate", System.currentTimeMillis());
        if (passed)
            t.addProperty("examDate", System.currentTimeMillis());
        else
            t.add("examDate", com.google.gson.JsonNull.INSTANCE);
        t.addProperty("examPassed", passed);
        // Writes straight to the store without starting the server; callers start it first.
        ApiServer.data("ce").getAsJsonArray("taken").add(t);
    }

    static JsonObject takenRow(int m, int courseId) {
        // Returns the first row for the member and course, or null.
        for (com.google.gson.JsonElement e : ApiServer.data("ce").getAsJsonArray("taken"))
            if (e.getAsJsonObject().get("memberId").getAsInt() == m && e.getAsJsonObject().get("courseId").getAsInt() == courseId)
                return e.getAsJsonObject();
        return null;
    }

    static String toast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Hands the finished screen's result back to the screen that started it, as Android does. */
    static void returnTo(Activity caller, Activity done) {
        // The screen must have finished; its own intent is the one the caller started, which is
        // how receiveResult finds the request.
        assertTrue(done.isFinishing());
        org.robolectric.shadows.ShadowActivity sd = shadowOf(done);
        shadowOf(caller).receiveResult(done.getIntent(), sd.getResultCode(), sd.getResultIntent());
        // Idling lets the caller's onActivityResult work, such as starting the next screen, run
        // before the test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void demographicsThenVideo() throws Exception {
        forget(5);
        try {
            // Course 105, logged in as member 5, who has no CE record after forget.
            CECourseDetailActivity d = detail(105, "eprice", "crown555");
            waitFor(() -> shows(root(d), "Play"));
            d.findViewById(R.id.cePrimaryButton).performClick();
            CEMemberDemographicsActivity demo = follow(d, CEMemberDemographicsActivity.class);
            type(demo, R.id.DemographicsFirstName, "Evan");
            type(demo, R.id.DemographicsLastName, "Price");
            type(demo, R.id.DemographicsAddressStreet, "1 Main St");
            type(demo, R.id.DemographicsAddressCity, "Tempe");
            type(demo, R.id.DemographicsAddressState, "AZ");
            type(demo, R.id.DemographicsAddressCountry, "US");
            type(demo, R.id.DemographicsAddressZip, "85281");
            type(demo, R.id.DemographicsEmail, "evan@example.com");
            demo.findViewById(R.id.DemographicsSubmitButton).performClick();
            // Submitting without a phone shows the toast and leaves the screen open.
            assertEquals("Phone Number is Required", toast());
            assertFalse(demo.isFinishing());
            type(demo, R.id.DemographicsPhone, "480-555-0100");
            demo.findViewById(R.id.DemographicsSubmitButton).performClick();
            // Finishing signals the demographics were saved; the city check reads them from the
            // store.
            waitFor(demo::isFinishing);
            assertEquals("Tempe", ApiServer.data("ce").getAsJsonObject("memberData").getAsJsonObject("5").get("city").getAsString());
            returnTo(d, demo);
            Intent video = shadowOf(d).getNextStartedActivity();
            assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
            assertTrue(video.getStringExtra("com.syrefen.dentaltown.VIDEO_URL").endsWith("/files/ce/course105.mp4"));
            // The server records the view as a taken row once the video starts.
            waitFor(() -> takenRow(5, 105) != null);
            // Builds the video screen from the started intent to check it sets up without failing.
            Robolectric.buildActivity(VideoActivity.class, video).setup();
        } finally {
            forget(5);
        }
    }

    /** Member m has bought the view or the credits of a course; returns a cleanup. */
    static Runnable purchased(int m, int courseId, boolean view, boolean credit) {
        JsonObject p = new JsonObject();
        // The id is 990 plus the course id, 1093 for course 103; the cleanup removes the first
        // equal object from the array.
        p.addProperty("id", 990 + courseId);
        p.addProperty("memberId", m);
        p.addProperty("type", "course");
        p.addProperty("itemId", courseId);
        p.addProperty("view", view);
        p.addProperty("credit", credit);
        p.addProperty("amount", 0);
        p.addProperty("date", System.currentTimeMillis());
        ApiServer.data("ce").getAsJsonArray("purchases").add(p);
        return () -> ApiServer.data("ce").getAsJsonArray("purchases").remove(p);
    }

    @Test
    public void documentAndTextCoursesAreRecordedThenTheExamOpens() throws Exception {
        TestSupport.startServer();
        // Member 3 has bought only the credits of course 103 and only the view of course 104.
        Runnable pdfCredits = purchased(3, 103, false, true), textView = purchased(3, 104, true, false);
        try {
            // Each row gives course id, list title, the screen that shows its material and a text
            // from its exam.
            for (Object[] c : new Object[][] {{103, "Building a Patient-Centered Practice", DocumentWebViewActivity.class, "A strong case presentation"},
                    {104, "Third Molar Extraction Techniques", DTWebViewActivity.class, "Pell and Gregory"}}) {
                // A new logged-in MainActivity for each course.
                MainActivity a = ce(0, "cnovak", "floss456");
                tapRow(a, (String) c[1]);
                CECourseDetailActivity d = follow(a, CECourseDetailActivity.class);
                waitFor(() -> shows(root(d), "Play"));
                d.findViewById(R.id.cePrimaryButton).performClick();
                CEMemberDemographicsActivity demo = follow(d, CEMemberDemographicsActivity.class);
                // Waits until the stored first name is filled in, then submits the form unchanged.
                waitFor(() -> ((TextView) demo.findViewById(R.id.DemographicsFirstName)).getText().toString().equals("Carla"));
                demo.findViewById(R.id.DemographicsSubmitButton).performClick();
                waitFor(demo::isFinishing);
                returnTo(d, demo);
                // The unchecked cast takes the material screen's class from the table row.
                Activity material = follow(d, (Class<? extends Activity>) c[2]);
                if (c[2] == DocumentWebViewActivity.class)
                    assertTrue(material.getIntent().getStringExtra("com.syrefen.dentaltown.WEBDOC").endsWith("/files/ce/course103.pdf"));
                else
                    assertTrue(material.getIntent().getStringExtra("webContent").contains("Read each section"));
                // the exam then opens, and the server has the view
                d.findViewById(R.id.ceSecondaryButton).performClick();
                CECourseExamActivity e = follow(d, CECourseExamActivity.class);
                waitFor(() -> shows(root(e), (String) c[3]));
                // The view must be stored before the loop moves on and the finally deletes it.
                waitFor(() -> takenRow(3, (Integer) c[0]) != null);
            }
        } finally {
            pdfCredits.run();
            textView.run();
            // Both taken rows made by this test are removed again.
            ApiServer.data("ce").getAsJsonArray("taken").remove(takenRow(3, 103));
            ApiServer.data("ce").getAsJsonArray("taken").remove(takenRow(3, 104));
        }
    }

    static void card(Activity p, String number, String expiry, String cvv) {
        // The card form's first three children are the number, expiry and security code fields.
        ViewGroup form = p.findViewById(R.id.BillingCreditCardForm);
        ((TextView) form.getChildAt(0)).setText(number);
        ((TextView) form.getChildAt(1)).setText(expiry);
        ((TextView) form.getChildAt(2)).setText(cvv);
    }

    /** The price the action bar shows. */
    static String price(DT_Activity p) {
        // The first action-bar menu item shows the price as its title.
        return p.menu.getItem(0).getTitle().toString();
    }

    static boolean bought(int m, int itemId) {
        // True when any purchase of the member has this item id, whatever it bought.
        for (com.google.gson.JsonElement e : ApiServer.data("ce").getAsJsonArray("purchases"))
            if (e.getAsJsonObject().get("memberId").getAsInt() == m && e.getAsJsonObject().get("itemId").getAsInt() == itemId)
                return true;
        return false;
    }

    /** The purchase screen for course 106 ($25 to view), opened by its View button. */
    static CEPurchaseActivity purchase(CECourseDetailActivity d) throws InterruptedException {
        // Waits until the price shows, so the course has loaded.
        waitFor(() -> shows(root(d), "$25"));
        d.findViewById(R.id.cePrimaryButton).performClick();
        CEPurchaseActivity p = follow(d, CEPurchaseActivity.class);
        assertTrue(shows(root(p), "Online CE (View Only)"));
        // The action bar repeats the view price with cents.
        assertEquals("$25.00", price(p));
        return p;
    }

    @Test
    public void purchaseCheckedThenDeclined() throws Exception {
        CECourseDetailActivity d = detail(106, "cnovak", "floss456");
        CEPurchaseActivity p = purchase(d);
        waitFor(() -> ((TextView) p.findViewById(R.id.BillingAddressCity)).getText().toString().equals("Portland"));
        View buy = p.findViewById(R.id.PurchaseButton);
        // A number the app rejects locally, then an expired date: both give the toast at once,
        // with no request made.
        card(p, "4111 1111 1111 1112", "12/35", "123");
        buy.performClick();
        assertEquals("Valid Credit Card Required", toast());
        card(p, "4111 1111 1111 1111", "01/20", "123");
        buy.performClick();
        assertEquals("Valid Credit Card Required", toast());
        card(p, "4111 1111 1111 1111", "12/35", "123");
        buy.performClick();
        // With CeApi.salesApproved false the server declines even a valid card, so nothing is
        // bought.
        waitFor(() -> toast().startsWith("Your card was declined."));
        assertFalse(p.isFinishing());
        assertFalse(bought(3, 106));
    }

    @Test
    public void paidPathWhenTheServerApproves() throws Exception {
        forget(5);
        // A static flag on the server; reset in finally so other tests still see declines.
        stubserver.CeApi.salesApproved = true;
        try {
            CECourseDetailActivity d = detail(106, "eprice", "crown555");
            CEPurchaseActivity p = purchase(d);
            type(p, R.id.BillingAddressFirstName, "Evan");
            type(p, R.id.BillingAddressLastName, "Price");
            type(p, R.id.BillingAddressStreet, "1 Main St");
            type(p, R.id.BillingAddressCity, "Tempe");
            type(p, R.id.BillingAddressState, "AZ");
            type(p, R.id.BillingAddressCountry, "US");
            type(p, R.id.BillingAddressZip, "85281");
            type(p, R.id.BillingAddressEmail, "evan@example.com");
            card(p, "5555 5555 5555 4444", "12/35", "321");
            p.findViewById(R.id.PurchaseButton).performClick();
            waitFor(p::isFinishing);
            assertTrue(bought(5, 106));
            // Handing the purchase result back makes the detail screen reload and offer Play.
            returnTo(d, p);
            waitFor(() -> shows(root(d), "Play"));
        } finally {
            stubserver.CeApi.salesApproved = false;
            forget(5);
        }
    }

    @Test
    public void promoCode() throws Exception {
        CECourseDetailActivity d = detail(106, "cnovak", "floss456");
        CEPurchaseActivity p = purchase(d);
        type(p, R.id.PurchasePromotionCode, "BOGUS");
        p.findViewById(R.id.ApplyPromotionCodeButton).performClick();
        // String.valueOf turns a null toast into text, so the wait keeps polling instead of
        // throwing.
        waitFor(() -> String.valueOf(toast()).startsWith("Invalid Promotion Code."));
        assertEquals("$25.00", price(p));
        type(p, R.id.PurchasePromotionCode, "SAVE10");
        p.findViewById(R.id.ApplyPromotionCodeButton).performClick();
        waitFor(() -> shows(root(p), "A promotion discount of $10.00 is being applied to this purchase."));
        // The $10 discount leaves $15.00 of the $25.00.
        assertEquals("$15.00", price(p));
    }

    /** All views of the given class under v, in layout order. */
    static <T extends View> List<T> all(View v, Class<T> cls) {
        List<T> out = new ArrayList<>();
        // Includes v itself, then its children in order, depth-first.
        if (cls.isInstance(v))
            out.add(cls.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(all(((ViewGroup) v).getChildAt(i), cls));
        return out;
    }

    /** A finger tap on the given star of a rating bar. */
    static void touch(android.widget.RatingBar bar, int star) {
        // Taps the middle of the star: a bar 250 wide with 5 stars puts star 4 at 250 × 3.5 / 5 =
        // 175.
        float x = bar.getWidth() * (star - 0.5f) / bar.getNumStars(), y = bar.getHeight() / 2f;
        // A down at time 0 and an up 10 ms later at the same point make one tap.
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps the exam answer on the given question page. */
    static void answer(CECourseExamActivity e, int question, String text) {
        // Switching the question page by its tab; idling lets the pager move before buttons are
        // searched.
        tabs(e.findViewById(R.id.exam_questions_pager)).getTabAt(question).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View page = e.findViewById(R.id.exam_questions_pager);
        for (android.widget.Button b : all(page, android.widget.Button.class))
            if (b.getText().toString().equals(text) && onCurrentPage(b)) {
                b.performClick();
                return;
            }
        throw new AssertionError("no answer " + text);
    }

    static void submitExam(CECourseExamActivity e) {
        shadowOf(e).clickMenuItem(R.id.action_submit);
        // Idling three seconds runs the delayed work that grading posts.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
    }

    @Test
    public void examGraded() throws Exception {
        forget(5);
        try {
            TestSupport.startServer();
            // Viewed but not passed, so the course offers Earn CEUs.
            taken(5, 105, false);
            CECourseDetailActivity d = detail(105, "eprice", "crown555");
            waitFor(() -> shows(root(d), "Earn CEUs"));
            d.findViewById(R.id.ceSecondaryButton).performClick();
            press(DialogInterface.BUTTON_NEGATIVE); // skip the AGD number
            CECourseExamActivity e = follow(d, CECourseExamActivity.class);
            waitFor(() -> shows(root(e), "Tell-show-do means:"));
            answer(e, 0, "Perform without explaining");
            answer(e, 1, "Right after the desired behavior");
            submitExam(e);
            // The toast names the question still unanswered.
            assertEquals("Please answer the following questions: 3", toast());
            answer(e, 2, "Teenagers only");
            submitExam(e);
            // A failing grade is shown as a dialog title and stored with examPassed false.
            assertEquals("Exam Grade: 33%", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            assertFalse(takenRow(5, 105).get("examPassed").getAsBoolean());
            answer(e, 0, "Explain, demonstrate, then perform");
            answer(e, 2, "Very young or anxious children");
            submitExam(e);
            waitFor(e::isFinishing);
            // A pass finishes the exam screen and is stored as examPassed true.
            assertTrue(takenRow(5, 105).get("examPassed").getAsBoolean());
            returnTo(d, e);
            waitFor(() -> shows(root(d), "You completed this course on:"));
            assertTrue(shows(dialog().getWindow().getDecorView(), "Congratulations! You passed the exam."));
        } finally {
            forget(5);
        }
    }

    @Test
    public void evaluationBeforeTheExam() throws Exception {
        forget(5);
        try {
            TestSupport.startServer();
            taken(5, 101, false);
            CECourseDetailActivity d = detail(101, "eprice", "crown555");
            waitFor(() -> shows(root(d), "Earn CEUs"));
            d.findViewById(R.id.ceSecondaryButton).performClick();
            CECourseEvaluationActivity ev = follow(d, CECourseEvaluationActivity.class);
            // Waits until the five questions' spinners are built.
            waitFor(() -> all(root(ev), android.widget.Spinner.class).size() == 5);
            List<android.widget.Spinner> answers = all(root(ev), android.widget.Spinner.class);
            for (int i = 0; i < 4; i++)
                answers.get(i).setSelection(1 + i % 5);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            ev.findViewById(R.id.EvaluationSubmitButton).performClick();
            assertEquals(ev.getString(R.string.evaluation_answer_all_questions), toast());
            // With the fifth answered, submitting finishes the screen.
            answers.get(4).setSelection(5);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            ev.findViewById(R.id.EvaluationSubmitButton).performClick();
            waitFor(ev::isFinishing);
            JsonObject saved = null;
            for (com.google.gson.JsonElement x : ApiServer.data("ce").getAsJsonArray("evaluations"))
                if (x.getAsJsonObject().get("memberId").getAsInt() == 5)
                    saved = x.getAsJsonObject();
            assertEquals(1, saved.getAsJsonObject("answers").get("905").getAsInt());
            returnTo(d, ev);
            assertNotNull(dialog().findViewById(R.id.AGDNumber)); // then the AGD prompt, on the way to the exam
        } finally {
            forget(5);
        }
    }

    @Test
    public void agdNumberPrompt() throws Exception {
        forget(5);
        try {
            TestSupport.startServer();
            taken(5, 105, false);
            CECourseDetailActivity d = detail(105, "eprice", "crown555");
            waitFor(() -> shows(root(d), "Earn CEUs"));
            d.findViewById(R.id.ceSecondaryButton).performClick();
            // Confirming with an empty AGD number shows the toast and starts no exam.
            press(DialogInterface.BUTTON_POSITIVE);
            assertTrue(toast(), toast().startsWith("AGD number is blank."));
            assertEquals(null, shadowOf(d).getNextStartedActivity());
            d.findViewById(R.id.ceSecondaryButton).performClick();
            ((TextView) dialog().findViewById(R.id.AGDNumber)).setText("778812");
            press(DialogInterface.BUTTON_POSITIVE);
            // Peeked so that follow can take the exam intent afterwards.
            waitFor(() -> shadowOf(d).peekNextStartedActivity() != null);
            follow(d, CECourseExamActivity.class);
            // The number typed in the dialog is saved in member 5's data.
            assertEquals("778812", ApiServer.data("ce").getAsJsonObject("memberData").getAsJsonObject("5").get("agdNumber").getAsString());
        } finally {
            forget(5);
        }
    }

    static JsonObject reviewBy(int m) {
        for (com.google.gson.JsonElement x : ApiServer.data("ce").getAsJsonArray("reviews"))
            if (x.getAsJsonObject().get("memberId").getAsInt() == m)
                return x.getAsJsonObject();
        return null;
    }

    @Test
    public void writeAReview() throws Exception {
        forget(5);
        try {
            TestSupport.startServer();
            taken(5, 105, true);
            CECourseDetailActivity d = detail(105, "eprice", "crown555");
            // With the exam passed, the review section shows.
            waitFor(() -> d.findViewById(R.id.CourseReview).isShown());
            // Touching the fourth star opens the review screen with that overall rating.
            touch(d.findViewById(R.id.CourseReviewRatingBar), 4);
            // The controller is kept so the screen can be recreated below.
            org.robolectric.android.controller.ActivityController<CEReviewCourseActivity> review =
                    Robolectric.buildActivity(CEReviewCourseActivity.class, shadowOf(d).getNextStartedActivity()).setup();
            CEReviewCourseActivity first = review.get();
            // The three questions each get a rating bar.
            waitFor(() -> all(first.findViewById(R.id.questionsContainer), android.widget.RatingBar.class).size() == 3);
            List<android.widget.RatingBar> bars = all(first.findViewById(R.id.questionsContainer), android.widget.RatingBar.class);
            first.findViewById(R.id.ReviewSubmitButton).performClick();
            // Submitting with no summary shows this toast first.
            assertEquals("The SUMMARY field must not be empty.", toast());
            type(first, R.id.ReviewTitle, "Great for the whole team");
            type(first, R.id.ReviewComments, "Short and useful.");
            touch(bars.get(0), 5);
            touch(bars.get(1), 3);
            first.findViewById(R.id.ReviewSubmitButton).performClick();
            // Submitting with one question unrated shows this toast.
            assertEquals("All review questions must be rated.", toast());
            // Turned, the screen keeps the ratings given so far, shown and sent.
            review.recreate();
            CEReviewCourseActivity r = review.get();
            bars = all(r.findViewById(R.id.questionsContainer), android.widget.RatingBar.class);
            assertEquals(5f, bars.get(0).getRating(), 0f);
            assertEquals(3f, bars.get(1).getRating(), 0f);
            touch(bars.get(2), 4);
            r.findViewById(R.id.ReviewSubmitButton).performClick();
            waitFor(r::isFinishing);
            assertEquals(4, reviewBy(5).get("overall").getAsInt());
            // The stored ratings, in entry order, are the two given before recreating and the one
            // after.
            assertEquals("[5, 3, 4]", reviewBy(5).getAsJsonObject("ratings").entrySet().stream().map(x -> x.getValue().getAsInt()).collect(java.util.stream.Collectors.toList()).toString());
            returnTo(d, r);
            tab(d, 1);
            // pulled down to refresh, the Reviews tab shows the new review
            ((com.syrefen.dentaltown.fragments.CECourseReviewsFragment) d.mPagerAdapter.getFragment(1)).onRefresh();
            ListView list = waitList(d, "Great for the whole team");
            assertTrue(rows(list).toString(), rows(list).toString().contains("Short and useful."));
        } finally {
            forget(5);
        }
    }

    @Test
    public void courseButtonsAskALoggedOutUserToLogIn() throws Exception {
        // Logged out: both buttons should show the login fragment and start no screen.
        CECourseDetailActivity d = detail(105, null, null);
        waitFor(() -> shows(root(d), "Play"));
        d.findViewById(R.id.cePrimaryButton).performClick();
        d.findViewById(R.id.ceSecondaryButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(d.getSupportFragmentManager().findFragmentByTag("login"));
        assertEquals(null, shadowOf(d).getNextStartedActivity());
    }
}
