/*
 * Checks member 4's subscription screens against the stub server's `messages` data: the summary
 * counts, one category list, the notification toggles, keyword settings and deleting. Navigation
 * runs from the drawer to the summary and then to a category. The shared fields `summaryActivity`,
 * `current` and `fragment` let later helpers act on the screen opened last, and `ProfileJobsTest`
 * reuses these helpers by setting `main` itself. Server-side results are polled with `waitFor`,
 * since each change reaches the stub asynchronously.
 */
package com.syrefen.dentaltown;

import static com.syrefen.dentaltown.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syrefen.dentaltown.fragments.ManageSubscriptionCategoryFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.ApiServer;

/** dwebb's (member 4) subscriptions: the summary, one category, notifications, keywords, deleting. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsJobsTest {

    MainActivity main;

    /**
     * Starts the server, then `MainActivity`, then logs in as member 4; the helpers below need
     * `main` set this way.
     */
    @Before
    public void logIn() throws Exception {
        TestSupport.startServer();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.logIn(main, "dwebb", "scaler789");
    }

    @Test
    public void theSummaryCountsEachKindOfSubscription() throws Exception {
        ManageSubscriptionsActivity summary = summary();
        TextView following = summary.findViewById(R.id.followingCount);
        waitFor(() -> following.getText().length() > 0);
        // Each count is compared with the stub records of member 4 of one type ("U", "F" or "T")
        // and with member 4's keywords, so the expected numbers follow the data.
        assertEquals("" + stored("U").size(), following.getText().toString());
        assertEquals("" + stored("F").size(), ((TextView) summary.findViewById(R.id.forumsCount)).getText().toString());
        assertEquals("" + stored("T").size(), ((TextView) summary.findViewById(R.id.topicsCount)).getText().toString());
        assertEquals("" + keywords().size(), ((TextView) summary.findViewById(R.id.keywordsCount)).getText().toString());
        // Monitoring is for administrators only.
        assertEquals(View.GONE, summary.findViewById(R.id.category_monitoring).getVisibility());
    }

    @Test
    public void subscribedTopicsShowTheirCountsAndOpenTheTopic() throws Exception {
        ListView list = category(R.id.category_topics);
        // The trailing "(By " makes the match land on the topic's title line followed by its
        // author.
        int row = rowOf(list, "Immediate implant placement in the esthetic zone (By ");
        // `(?s)` lets `.` cross the newlines that `texts` puts between the row's texts.
        assertTrue(texts(list, row).matches("(?s).*\\d+ views \\| \\d+ comments \\| Implants.*"));

        list.performItemClick(rowView(list, row), row, row);
        Intent topic = shadowOf(current).getNextStartedActivity();
        assertEquals(TopicViewActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals("1", topic.getStringExtra("com.syrefen.dentaltown.TOPIC_ID"));
    }

    @Test
    public void emailAndPushOfAFollowedMemberAreToggledOnTheServer() throws Exception {
        ListView list = category(R.id.category_following);
        View row = rowView(list, rowOf(list, "Greg Newman"));
        CheckedTextView email = row.findViewById(R.id.emailNotification), push = row.findViewById(R.id.pushNotification);
        // Member 4's "U" subscription to member 7; its stored flags must match the two boxes
        // before anything is clicked.
        JsonObject sub = subscription("U", 7);
        assertEquals(sub.get("email").getAsBoolean(), email.isChecked());
        assertEquals(sub.get("push").getAsBoolean(), push.isChecked());
        boolean wasEmail = email.isChecked(), wasPush = push.isChecked();

        email.performClick();
        // Each click is awaited on the server as a flip from the value before the click.
        waitFor(() -> subscription("U", 7).get("email").getAsBoolean() != wasEmail);
        push.performClick();
        waitFor(() -> subscription("U", 7).get("push").getAsBoolean() != wasPush);
        assertEquals(!wasEmail, email.isChecked());
    }

    @Test
    public void aKeywordsCategoriesAndFrequencyAreSaved() throws Exception {
        ListView list = category(R.id.category_keywords);
        View row = rowView(list, rowOf(list, "scaling"));
        // Stored categories 1 and 3 show in the first and third boxes.
        assertTrue(((CheckedTextView) row.findViewById(R.id.keywordCat0)).isChecked());
        assertFalse(((CheckedTextView) row.findViewById(R.id.keywordCat1)).isChecked());
        assertTrue(((CheckedTextView) row.findViewById(R.id.keywordCat2)).isChecked());

        // Starting from [1,3]: checking box 1 adds 2, then unchecking boxes 0 and 2 leaves [2],
        // and unchecking box 1 leaves [].
        tick(row, R.id.keywordCat1, "[1,2,3]");
        tick(row, R.id.keywordCat0, "[2,3]");
        tick(row, R.id.keywordCat2, "[2]");
        // No category left is sent as "0".
        tick(row, R.id.keywordCat1, "[]");

        row.findViewById(R.id.frequencyWeekly).performClick();
        // Choosing weekly is expected to store frequency 2 for the keyword.
        waitFor(() -> keyword("scaling").get("frequency").getAsInt() == 2);
    }

    @Test
    public void deletedSubscriptionsAndKeywordsLeaveTheListAndTheServer() throws Exception {
        ListView forums = category(R.id.category_forums);
        int endo = rowOf(forums, "Endodontics");
        int before = forums.getCount();
        // Checking a row opens the list's choice action mode, whose delete item `deleteChecked`
        // uses.
        forums.setItemChecked(endo, true);
        deleteChecked();
        assertEquals(before - 1, forums.getCount());
        // Only the subscription to forum 2 goes; the one to forum 1 must remain.
        waitFor(() -> subscription("F", 2) == null);
        assertTrue(subscription("F", 1) != null);

        ListView words = category(R.id.category_keywords);
        words.setItemChecked(rowOf(words, "hygiene"), true);
        deleteChecked();
        waitFor(() -> keyword("hygiene") == null);
        assertTrue(keyword("periodontics") != null);
    }

    // Helpers

    static void tick(View row, int box, String stored) throws Exception {
        row.findViewById(box).performClick();
        waitFor(() -> keyword("scaling").getAsJsonArray("categories").toString().equals(stored));
    }

    /**
     * Shared navigation state: the summary is built once, `current` is the screen opened last, and
     * `fragment` is the latest category's list fragment.
     */
    ManageSubscriptionsActivity summaryActivity;
    android.app.Activity current;
    ManageSubscriptionCategoryFragment fragment;

    /** The drawer's "Manage Subscriptions". */
    ManageSubscriptionsActivity summary() {
        // Searches every group of the drawer's expandable menu for the "Manage Subscriptions"
        // child, expands its group and clicks the child at its flat list position. The next
        // started activity is then built as the summary screen.
        ExpandableListView menu = main.findViewById(R.id.sideMenu);
        ExpandableListAdapter a = menu.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++)
            for (int c = 0; c < a.getChildrenCount(g); c++)
                if ("Manage Subscriptions".equals(a.getChild(g, c))) {
                    menu.expandGroup(g);
                    int flat = menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    menu.performItemClick(null, flat, 0);
                }
        Intent started = shadowOf(main).getNextStartedActivity();
        summaryActivity = Robolectric.buildActivity(ManageSubscriptionsActivity.class, started).setup().get();
        current = summaryActivity;
        return summaryActivity;
    }

    /** A category of the summary screen, loaded. */
    ListView category(int row) throws Exception {
        // Opens the summary only the first time; each call then opens a new category screen and
        // replaces `current` and `fragment`.
        if (summaryActivity == null)
            summary();
        summaryActivity.findViewById(row).performClick();
        ManageSubscriptionCategoryActivity activity = Robolectric.buildActivity(ManageSubscriptionCategoryActivity.class,
                shadowOf(summaryActivity).getNextStartedActivity()).setup().get();
        current = activity;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ManageSubscriptionCategoryFragment)
                fragment = (ManageSubscriptionCategoryFragment) f;
        ListView list = fragment.getListView();
        // The category list loads asynchronously, so this waits for at least one row before
        // returning.
        waitFor(() -> list.getCount() > 0);
        return list;
    }

    void deleteChecked() {
        fragment.getListView();
        // Idling lets the action mode start before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        android.view.ActionMode mode = actionMode(fragment.getListView());
        mode.getMenu().performIdentifierAction(R.id.delete, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static android.view.ActionMode actionMode(ListView list) {
        try {
            // The list keeps its choice action mode in a private `AbsListView` field, read here by
            // reflection; a missing field fails the test.
            java.lang.reflect.Field f = android.widget.AbsListView.class.getDeclaredField("mChoiceActionMode");
            f.setAccessible(true);
            return (android.view.ActionMode) f.get(list);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the first row whose visible text contains the words as a substring, or fails the
     * test.
     */
    static int rowOf(ListView list, String words) {
        for (int i = 0; i < list.getCount(); i++)
            if (texts(list, i).contains(words))
                return i;
        throw new AssertionError("no row " + words);
    }

    /** The row as shown, or as the adapter draws it when it is scrolled out of sight. */
    static View rowView(ListView list, int i) {
        View v = list.getChildAt(i - list.getFirstVisiblePosition());
        return v != null ? v : list.getAdapter().getView(i, null, list);
    }

    static String texts(ListView list, int i) {
        StringBuilder out = new StringBuilder();
        collect(rowView(list, i), out);
        return out.toString();
    }

    /**
     * Skips any view that is not itself `VISIBLE`, together with its children, and ends each text
     * with a newline.
     */
    static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView)
            out.append(((TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                collect(((android.view.ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Collects member 4's subscription records of the given type from the stub's `messages` data.
     */
    static List<JsonObject> stored(String type) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : ApiServer.data("messages").getAsJsonArray("subscriptions")) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("memberId").getAsInt() == 4 && s.get("type").getAsString().equals(type))
                out.add(s);
        }
        return out;
    }

    /**
     * Returns null when member 4 has no subscription of that type to the target.
     */
    static JsonObject subscription(String type, int target) {
        for (JsonObject s : stored(type))
            if (s.get("subscribedId").getAsInt() == target)
                return s;
        return null;
    }

    static List<JsonObject> keywords() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : ApiServer.data("messages").getAsJsonArray("keywords"))
            if (e.getAsJsonObject().get("memberId").getAsInt() == 4)
                out.add(e.getAsJsonObject());
        return out;
    }

    /**
     * Returns null when member 4 has no such keyword, which the delete test waits for.
     */
    static JsonObject keyword(String word) {
        for (JsonObject k : keywords())
            if (k.get("keyword").getAsString().equals(word))
                return k;
        return null;
    }
}
