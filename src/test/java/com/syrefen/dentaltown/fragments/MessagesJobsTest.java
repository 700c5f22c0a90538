/*
 * Drives the app's private-message screens under Robolectric against the ApiServer test server,
 * logged in as member 4, and checks what they show against the server's in-memory message store.
 * Each test reaches a folder through folder(), which switches the outer pager to the Messages tab
 * and the inner pager to Inbox or Sent, then finds that fragment among the activity's fragments.
 * From there open() and reply() build the detail and reply activities from the intents the
 * previous screen started. Loads are asynchronous, so assertions poll with waitFor until a count
 * or text appears. The helpers stored, storedIds and inboxOf read ApiServer.data("messages")
 * directly, so sends and deletes in one test change what later reads of that store see.
 */
package com.syrefen.dentaltown.fragments;

import static com.syrefen.dentaltown.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syrefen.dentaltown.MainActivity;
import com.syrefen.dentaltown.MessageDetailActivity;
import com.syrefen.dentaltown.PostMessageReplyActivity;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.ApiServer;

/** Private messages of dwebb (member 4): the folders, a message, replies, a photo and deleting. */
@RunWith(RobolectricTestRunner.class)
public class MessagesJobsTest {

    /**
     * Set by logIn before every test; folder, open and drawer read its views and fragment manager,
     * and open takes started intents from its shadow.
     */
    MainActivity main;

    @Before
    public void logIn() throws Exception {
        // Started first so that the login call below, and any request the built activity makes,
        // has a server to answer it.
        TestSupport.startServer();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.logIn(main, "dwebb", "scaler789");
    }

    @Test
    public void inboxShowsTheNewestMessagesThenTheNextPageAtTheEnd() throws Exception {
        MessagesBaseFolderFragment inbox = folder(0);
        List<JsonObject> mine = stored(0);
        // The first page holds 10 rows, so more than 10 stored inbox messages are needed to see a
        // second page load.
        assertTrue(mine.size() > 10);
        // Polled because the first page arrives asynchronously; reading the count at once would
        // race the request.
        waitFor(() -> inbox.getListAdapter().getCount() == 10);
        assertTrue(row(inbox, 0).contains("Holiday hours"));
        assertTrue(row(inbox, 0).contains("Dr Fiona Hale"));

        // Selecting the last row lets the folder ask for its next page; the wait then expects the
        // list to reach the full stored inbox count.
        scrollToEnd(inbox);
        waitFor(() -> inbox.getListAdapter().getCount() == mine.size());
        assertTrue(row(inbox, mine.size() - 1).contains("Sleep apnea references"));
    }

    @Test
    public void sentShowsWhatDwebbSentWithTheRecipient() throws Exception {
        MessagesBaseFolderFragment sent = folder(1);
        waitFor(() -> sent.getListAdapter().getCount() > 0);
        // Sent messages sit under folder -1 in the store; the first page shows at most 10 of them,
        // so a short folder shows all.
        assertEquals(Math.min(10, stored(-1).size()), sent.getListAdapter().getCount());
        // The newest sent message is the one with the largest date value, found here without
        // relying on the store's order; it must be the top row.
        JsonObject newest = stored(-1).stream().max((a, b) -> Long.compare(a.get("date").getAsLong(), b.get("date").getAsLong())).get();
        assertTrue(row(sent, 0).contains(newest.get("subject").getAsString()));
        // The row shows the recipient's display name, looked up in the server's member records by
        // recipientId.
        assertTrue(row(sent, 0).contains(ApiServer.member(newest.get("recipientId").getAsInt()).get("displayName").getAsString()));
    }

    @Test
    public void openingAMessageShowsItsBodyFromTheServer() throws Exception {
        MessageDetailActivity detail = open(folder(0), "Sterilization audit");
        TextView text = detail.findViewById(R.id.MessageText);
        // The body reaches the screen only after the server answers, so the text is polled rather
        // than read once.
        waitFor(() -> text.getText().toString().contains("Sterilization audit: details for Dr. Webb."));
        assertEquals("Dr Alice Chen", detail.getSupportActionBar().getTitle());
    }

    @Test
    public void replyFromTheInboxGoesToItsSender() throws Exception {
        PostMessageReplyActivity reply = reply(open(folder(0), "Bite splint follow-up"));
        // The To field is filled from the opened inbox message, that is, with its sender's name.
        assertEquals("Hank B", ((EditText) reply.findViewById(R.id.post_to)).getText().toString());

        // An empty body is refused before anything is sent.
        shadowOf(reply).clickMenuItem(R.id.action_post);
        assertEquals("The MESSAGE field must not be empty.", ShadowToast.getTextOfLatestToast());

        ((EditText) reply.findViewById(R.id.post_body)).setText("Splint fits well, thanks.");
        send(reply);
        // Member 8 is that sender; the reply must be in their inbox in the store, with member 4 as
        // senderId.
        assertTrue(inboxOf(8).contains("Splint fits well, thanks."));
    }

    @Test
    public void replyFromSentGoesToItsRecipient() throws Exception {
        PostMessageReplyActivity reply = reply(open(folder(1), "Ultrasonic inserts"));
        // From Sent, the To field holds the message's recipient, here the same member as in the
        // inbox case.
        assertEquals("Hank B", ((EditText) reply.findViewById(R.id.post_to)).getText().toString());
        ((EditText) reply.findViewById(R.id.post_body)).setText("Forgot the order number: 7781.");
        send(reply);
        assertTrue(inboxOf(8).contains("Forgot the order number: 7781."));
        // Member 4's own inbox must not receive the text, which shows the reply was not addressed
        // back to the sender.
        assertFalse(inboxOf(4).contains("Forgot the order number: 7781."));
    }

    @Test
    public void aPhotoPickedFromTheGalleryIsUploadedIntoTheMessage() throws Exception {
        // The upload goes through Ion, which needs the support library's lifecycle classes.
        PostMessageReplyActivity reply = reply(open(folder(0), "Front desk training"));
        TestSupport.attachPhoto(reply);
        EditText body = reply.findViewById(R.id.post_body);
        String html = Html.toHtml(body.getText());
        // The body's HTML must name member 4's upload path, which shows the picked photo was
        // uploaded and inserted as an image.
        assertTrue(html.contains("useruploads/4/"));

        // Text goes after the image so that the sent body has to carry both the words and an img
        // tag.
        body.append("The new schedule is attached.");
        send(reply);
        // Member 7 is the recipient the reply lands with, checked in the store.
        String sent = inboxOf(7);
        assertTrue(sent.contains("The new schedule is attached.") && sent.contains("<img"));
    }

    @Test
    public void deletingTwoMessagesRemovesThemFromTheFolderAndTheServer() throws Exception {
        MessagesBaseFolderFragment inbox = folder(0);
        // The first page must be complete so that positions 1 and 2 exist and the count after
        // deleting is known.
        waitFor(() -> inbox.getListAdapter().getCount() == 10);
        ListView list = inbox.getListView();
        // Ids are read before deleting, since the rows at these positions change once two are
        // removed.
        String first = ((com.syrefen.dentaltown.models.DT_Message) list.getItemAtPosition(1)).id;
        String second = ((com.syrefen.dentaltown.models.DT_Message) list.getItemAtPosition(2)).id;
        // Holds references to the inbox's stored message objects, so the finally block can put
        // back any the delete took out.
        List<JsonObject> before = stored(0);
        try {
            list.setItemChecked(1, true);
            list.setItemChecked(2, true);
            // Checking rows starts the fragment's action mode, whose title counts the checked
            // rows.
            assertEquals("2 Selected", inbox.actionMode.getTitle().toString());
            inbox.actionMode.getMenu().performIdentifierAction(R.id.delete, 0);

            // The two rows leave the list at once, without waiting for the server: 10 minus 2
            // gives 8.
            assertEquals(8, list.getCount());
            // The server side is polled separately: neither id may remain anywhere in the store.
            waitFor(() -> !storedIds().contains(first) && !storedIds().contains(second));

            // Scrolled to the end, the folder asks for its next page, and no message shows twice.
            scrollToEnd(inbox);
            androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipe = inbox.getView().findViewById(R.id.swipe_container);
            // Each poll advances the main looper by 50 ms so delayed work can run; the wait ends
            // once the refresh spinner is hidden.
            waitFor(() -> {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                return !swipe.isRefreshing();
            });
            // Page 2 means exactly one further page was fetched after the first.
            assertEquals(2, inbox.currentPage);
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < list.getCount(); i++)
                shown.add(((com.syrefen.dentaltown.models.DT_Message) list.getItemAtPosition(i)).id);
            // A list and its set differ in size only if some id shows twice; the ids are printed
            // as the failure message.
            assertEquals(shown.toString(), shown.size(), new java.util.HashSet<>(shown).size());
            assertFalse(shown.contains(first) || shown.contains(second));
        } finally {
            // Runs even when an assertion fails, so later tests still see every message; restored
            // messages are appended at the end of the store's array, not at their old places.
            for (JsonObject m : before)
                if (!storedIds().contains(m.get("id").getAsString()))
                    ApiServer.data("messages").getAsJsonArray("messages").add(m);
        }
    }

    @Test
    public void aMessageOpenedFromItsPushNotificationLoadsAndGoesUpToTheMessagesTab() throws Exception {
        // The receiver gets an open intent whose com.parse.Data extra is a JSON payload with an
        // event and an eventId.
        Intent push = new Intent("com.parse.push.intent.OPEN").putExtra("com.parse.Data",
                "{\"alert\":\"New message\",\"title\":\"Dentaltown\",\"url\":\"6/avatars/fhale.jpg\",\"event\":3,\"eventId\":\"1105\"}");
        new com.syrefen.dentaltown.utils.DT_PushReceiver().onReceive(main, push);
        // The receiver starts the detail activity through the given context, and the intent is
        // read from the application's shadow.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, started).setup().get();
        TextView text = detail.findViewById(R.id.MessageText);
        // The detail screen has only the intent to go on, so its body appearing shows it fetched
        // the right message from the server.
        waitFor(() -> text.getText().toString().contains("Radiograph settings: details for Dr. Webb."));
        assertEquals("Dr Fiona Hale", detail.getSupportActionBar().getTitle());

        // Up must start MainActivity with START_WITH_TAB 1, the Messages tab, which folder() also
        // selects as outer pager item 1.
        shadowOf(detail).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertEquals(1, up.getIntExtra(MainActivity.START_WITH_TAB, -1));
    }

    @Test
    public void theDrawersSentEntryShowsSentAndLoggingOutEmptiesBothFolders() throws Exception {
        MessagesBaseFolderFragment inbox = folder(0);
        waitFor(() -> inbox.getListAdapter().getCount() > 0);
        // Sent is filled once from its own tab first, so that the drawer's entry makes the only
        // request still to be answered (two at once could answer after the logout below).
        MessagesBaseFolderFragment sent = folder(1);
        waitFor(() -> sent.getListAdapter().getCount() > 0);
        // Back on Inbox so that choosing Sent in the drawer has to switch the inner pager itself.
        folder(0);
        drawer("Sent");
        assertEquals(1, ((ViewPager) main.findViewById(R.id.messages_pager)).getCurrentItem());
        waitFor(() -> sent.getListAdapter().getCount() > 0);

        drawer("Logout");
        // Logout empties both folders' adapters at once, with no wait.
        assertEquals(0, inbox.getListAdapter().getCount());
        assertEquals(0, sent.getListAdapter().getCount());
    }

    // Helpers

    void drawer(String entry) {
        // Searches each group's children by text, expands the matching group so the child gets a
        // flat position, and clicks it; every match is clicked, and an entry that is missing does
        // nothing.
        android.widget.ExpandableListView menu = main.findViewById(R.id.sideMenu);
        android.widget.ExpandableListAdapter a = menu.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++)
            for (int c = 0; c < a.getChildrenCount(g); c++)
                if (entry.equals(a.getChild(g, c))) {
                    menu.expandGroup(g);
                    // getFlatListPosition turns the packed group and child into the row index
                    // performItemClick expects; it counts only visible rows, hence the expandGroup
                    // before it.
                    menu.performItemClick(null, menu.getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForChild(g, c)), 0);
                }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The Messages tab, then the folder's own tab (0 Inbox, 1 Sent). */
    MessagesBaseFolderFragment folder(int page) throws Exception {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        // Idling after each setCurrentItem lets the pager create and attach that page's fragments
        // before the next step.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((ViewPager) main.findViewById(R.id.messages_pager)).setCurrentItem(page);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Only 0 and 1 are meant; any other page number looks for the Sent fragment.
        Class<?> type = page == 0 ? MessagesInboxFragment.class : MessagesSentFragment.class;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return (MessagesBaseFolderFragment) f;
        // Reached when the wanted fragment is not yet among the activity's fragments.
        throw new AssertionError("no folder " + page);
    }

    MessageDetailActivity open(MessagesBaseFolderFragment folder, String subject) throws Exception {
        // Only rows loaded so far are searched, so a subject beyond the first page is not found.
        waitFor(() -> folder.getListAdapter().getCount() > 0);
        ListView list = folder.getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (row(folder, i).contains(subject)) {
                // The click starts the detail activity from main; Robolectric does not launch it,
                // so it is built here from the recorded intent.
                list.performItemClick(null, i, i);
                Intent started = shadowOf(main).getNextStartedActivity();
                return Robolectric.buildActivity(MessageDetailActivity.class, started).setup().get();
            }
        throw new AssertionError("no row " + subject);
    }

    PostMessageReplyActivity reply(MessageDetailActivity detail) throws Exception {
        TextView text = detail.findViewById(R.id.MessageText);
        // The reply item is used only after the message body has loaded.
        waitFor(() -> text.getText().length() > 0);
        shadowOf(detail).clickMenuItem(R.id.action_reply);
        return Robolectric.buildActivity(PostMessageReplyActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
    }

    static void send(PostMessageReplyActivity reply) throws Exception {
        // The activity finishing is taken as the sign that the send went through; the toast text
        // is then checked.
        shadowOf(reply).clickMenuItem(R.id.action_post);
        waitFor(reply::isFinishing);
        assertEquals("Your message was successfully sent.", ShadowToast.getTextOfLatestToast());
    }

    static void scrollToEnd(MessagesBaseFolderFragment folder) {
        ListView list = folder.getListView();
        // Selecting the last row scrolls it into view, and idling the looper lets the list's
        // scroll handling run; on an empty list the position is -1.
        list.setSelection(list.getCount() - 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The texts of a row as the list's adapter draws it. */
    static String row(MessagesBaseFolderFragment folder, int i) {
        ListView list = folder.getListView();
        StringBuilder out = new StringBuilder();
        // Asks the adapter for a fresh row view with no view to reuse, so the texts come from the
        // adapter's data, not from the screen.
        collect(list.getAdapter().getView(i, null, list), out);
        return out.toString();
    }

    static void collect(View v, StringBuilder out) {
        // Depth-first walk in child order; EditText and Button are TextViews too, so their text is
        // included, each followed by a newline.
        if (v instanceof TextView)
            out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** dwebb's stored messages of a folder, newest first. */
    static List<JsonObject> stored(int folder) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : ApiServer.data("messages").getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            // Matches owner 4 and the folder number exactly; the list keeps the store's array
            // order.
            if (m.get("owner").getAsInt() == 4 && m.get("folder").getAsInt() == folder)
                out.add(m);
        }
        return out;
    }

    static List<String> storedIds() {
        // Every message in the store counts, of any owner or folder.
        List<String> out = new ArrayList<>();
        for (JsonElement e : ApiServer.data("messages").getAsJsonArray("messages"))
            out.add(e.getAsJsonObject().get("id").getAsString());
        return out;
    }

    /** The bodies in a member's inbox that came from dwebb. */
    static String inboxOf(int member) {
        StringBuilder out = new StringBuilder();
        for (JsonElement e : ApiServer.data("messages").getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            // Bodies are joined with newlines, so callers test with contains; an empty string
            // means no such message.
            if (m.get("owner").getAsInt() == member && m.get("folder").getAsInt() == 0 && m.get("senderId").getAsInt() == 4)
                out.append(m.get("body").getAsString()).append('\n');
        }
        return out.toString();
    }
}
