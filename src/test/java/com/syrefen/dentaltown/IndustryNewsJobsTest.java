/*
 * Robolectric tests of the industry news screen, run against a stub API server that
 * TestSupport.startServer starts before each test. Each test opens the news activity and waits for
 * its rows using helpers shared with ClassifiedsJobsTest. It then checks paging, or taps a row to
 * open the detail activity and presses its Comment menu item. Comment either starts the thread
 * screen or opens the new-topic form, depending on whether the item already has a discussion.
 * Posting a comment adds a topic to the server's "forums" data, which commentOn finds; the posting
 * test removes it afterwards so later tests start from the same store.
 */
package com.syrefen.dentaltown;

import static com.syrefen.dentaltown.ClassifiedsJobsTest.await;
import static com.syrefen.dentaltown.ClassifiedsJobsTest.idle;
import static com.syrefen.dentaltown.ClassifiedsJobsTest.listIn;
import static com.syrefen.dentaltown.ClassifiedsJobsTest.rows;
import static com.syrefen.dentaltown.ClassifiedsJobsTest.tap;
import static com.syrefen.dentaltown.TestSupport.shows;
import static com.syrefen.dentaltown.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syrefen.dentaltown.fragments.LoginFragment;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class IndustryNewsJobsTest {

    @Before
    public void server() throws Exception {
        TestSupport.startServer();
    }

    /** The news screen, as the side menu's "Industry News" starts it. */
    static IndustryNewsActivity openNews() throws Exception {
        // An empty Intent matches how the side menu starts the screen, and setup() takes the
        // activity through create, start and resume so the list begins loading.
        return Robolectric.buildActivity(IndustryNewsActivity.class, new Intent()).setup().get();
    }

    @Test
    public void industryNewsListNewestFirstPaged() throws Exception {
        // Adds 20 extra news items so a second page exists; the returned Runnable undoes this in
        // the finally block, keeping the shared store unchanged for other tests.
        Runnable cleanup = ClassifiedsJobsTest.addPagingItems("news", "releaseId", "date", "Paging News", 20);
        try {
            IndustryNewsActivity news = openNews();
            ListView list = listIn(news);
            List<String> first = await(list, "New Intraoral Scanner Cuts Scan Time in Half", "Annual Meeting Registration Opens");
            // The first page holds 20 rows, so paging only starts once the list is scrolled.
            assertEquals(20, first.size());
            assertTrue(first.get(0).contains("New Intraoral Scanner"));
            assertEquals("Industry News", news.getTitle().toString());
            // scrolled to the end, the second page follows the first
            list.setSelection(list.getCount() - 1);
            await(list, "Paging News 20");
            List<String> rows = rows(list);
            // 26 rows means the second page added 6, and subList(0, 20) proves the first page
            // stayed in place rather than being replaced.
            assertEquals(26, rows.size());
            assertEquals(first, rows.subList(0, 20));
            // The first row of the second page is Paging News 15, so newest-first order carries on
            // across the page boundary.
            assertTrue(rows.get(20), rows.get(20).contains("Paging News 15"));
        } finally {
            cleanup.run();
        }
    }

    @Test
    public void newsItemWithItsCommentsThread() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The test logs in first because when logged out, Comment starts no activity (see
        // loggedOutCommentAsksToLogIn).
        TestSupport.logIn(main, "fhale", "implant66");
        IndustryNewsActivity news = openNews();
        await(listIn(news), "New Intraoral Scanner");
        IndustryNewsDetailActivity item = tap(news, listIn(news), "New Intraoral Scanner", IndustryNewsDetailActivity.class);
        View root = item.getWindow().getDecorView();
        waitFor(() -> shows(root, "Acme Dental announced the ScanPro 5"));
        Intent thread = commentThread(item);
        // This item already has a discussion in the server data, so Comment passes its topic and
        // forum ids to the thread screen instead of opening the form.
        assertEquals("3201", thread.getStringExtra("com.syrefen.dentaltown.TOPIC_ID"));
        assertEquals("2573", thread.getStringExtra("com.syrefen.dentaltown.FORUM_ID"));
    }

    @Test
    public void firstCommentOnANewsItemIsPostedInTheNewsForum() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.logIn(main, "fhale", "implant66");
        IndustryNewsActivity news = openNews();
        await(listIn(news), "Biocompatible Resin");
        IndustryNewsDetailActivity item = tap(news, listIn(news), "Biocompatible Resin", IndustryNewsDetailActivity.class);
        waitFor(() -> shows(item.getWindow().getDecorView(), "PermaPrint resin is cleared"));
        PostNewTopicActivity post = commentForm(item);
        // The form opens in the news discussions forum.
        assertEquals("Industry News Discussions", post.forumSpinner.getSelectedItem());
        try {
            ((EditText) post.findViewById(R.id.post_body)).setText("Has anyone tried it for long-span bridges?");
            // Pressing Post sends the comment; the activity finishes only after that, so the wait
            // below ensures the topic is stored before it is looked up.
            shadowOf(post).clickMenuItem(R.id.action_post);
            waitFor(post::isFinishing);
            // Media type 6 is a news release, and 8804 is this item's id, so this topic belongs to
            // the item just commented on.
            JsonObject topic = commentOn("6", "8804");
            // 2573 is the same forum id that the existing thread carried in
            // newsItemWithItsCommentsThread.
            assertEquals(2573, topic.get("forumId").getAsInt());
            assertEquals("Biocompatible Resin Cleared for Long-Term Crowns", topic.get("subject").getAsString());
            assertTrue(topic.get("message").getAsString().contains("long-span bridges"));

            // Opened again, Comment opens the thread that the first comment started.
            IndustryNewsDetailActivity again = tap(news, listIn(news), "Biocompatible Resin", IndustryNewsDetailActivity.class);
            waitFor(() -> shows(again.getWindow().getDecorView(), "PermaPrint resin is cleared"));
            assertEquals(topic.get("id").getAsString(), commentThread(again).getStringExtra("com.syrefen.dentaltown.TOPIC_ID"));
        } finally {
            // Runs in finally so the new topic is removed even when an assertion fails.
            ApiServer.data("forums").getAsJsonArray("topics").remove(commentOn("6", "8804"));
        }
    }

    /** Comment on a news item or article without a discussion: the new-topic form, once its forums are loaded. */
    static PostNewTopicActivity commentForm(android.app.Activity item) throws InterruptedException {
        shadowOf(item).clickMenuItem(R.id.action_comment);
        PostNewTopicActivity post = Robolectric.buildActivity(PostNewTopicActivity.class, shadowOf(item).getNextStartedActivity()).setup().get();
        // A count above one means the forum list has loaded from the server.
        waitFor(() -> post.forumSpinner.getCount() > 1);
        // Runs any remaining queued work before the form is handed to the caller.
        idle();
        return post;
    }

    /** Comment on a news item or article with a discussion: the thread screen it starts. */
    static Intent commentThread(android.app.Activity item) {
        shadowOf(item).clickMenuItem(R.id.action_comment);
        Intent thread = shadowOf(item).getNextStartedActivity();
        // Fails straight away if the item opened the new-topic form instead, that is, if it had no
        // discussion.
        assertEquals(TopicViewActivity.class.getName(), thread.getComponent().getClassName());
        return thread;
    }

    /** The topic started in the server's store for the media item (5 an article, 6 a news release), or null. */
    static JsonObject commentOn(String mediaTypeId, String mediaId) {
        // Scans the topics in order and returns the first match; both ids are compared as strings
        // read with getAsString.
        for (JsonElement e : ApiServer.data("forums").getAsJsonArray("topics"))
            if (mediaTypeId.equals(e.getAsJsonObject().get("mediaTypeId").getAsString()) && mediaId.equals(e.getAsJsonObject().get("mediaId").getAsString()))
                return e.getAsJsonObject();
        return null;
    }

    @Test
    public void loggedOutCommentAsksToLogIn() throws Exception {
        ClassifiedsJobsTest.loggedOut();
        IndustryNewsActivity news = openNews();
        await(listIn(news), "Study Club Network");
        IndustryNewsDetailActivity item = tap(news, listIn(news), "Study Club Network", IndustryNewsDetailActivity.class);
        waitFor(() -> shows(item.getWindow().getDecorView(), "The network now counts more than 300 chapters"));
        shadowOf(item).clickMenuItem(R.id.action_comment);
        idle();
        // When logged out, pressing Comment starts no activity.
        assertEquals(null, shadowOf(item).getNextStartedActivity());
        // Closes the login prompt that Comment showed in place of the form.
        ClassifiedsJobsTest.closeLogin(item);
    }
}
