/*
 * Robolectric tests for the magazine screen, run against the stub server that
 * TestSupport.startServer brings up before each test. openMagazine builds MagazineActivity and
 * waits for the current issue's rows. tapCover imitates a tap on a cover by calling the click
 * listener that the cover flow keeps. The tests check the archive cover count, switching issues
 * from the cover flow and from the archive dialog, and the comment thread an article links to. The
 * last test posts a real comment and removes it from the server's data again in a finally block.
 */
package com.syrefen.dentaltown;

import static com.syrefen.dentaltown.ClassifiedsJobsTest.await;
import static com.syrefen.dentaltown.ClassifiedsJobsTest.follow;
import static com.syrefen.dentaltown.ClassifiedsJobsTest.idle;
import static com.syrefen.dentaltown.ClassifiedsJobsTest.listIn;
import static com.syrefen.dentaltown.ClassifiedsJobsTest.tap;
import static com.syrefen.dentaltown.TestSupport.shows;
import static com.syrefen.dentaltown.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MagazineJobsTest {

    @Before
    public void server() throws Exception {
        // Runs before every test, so each test talks to a freshly started stub server.
        TestSupport.startServer();
    }

    /** The magazine screen, as the side menu's "Read Current Issue" starts it. */
    static MagazineActivity openMagazine() throws Exception {
        // An empty intent carries no issue extras, as when the side menu opens the screen; setup()
        // takes the activity through create, start and resume.
        MagazineActivity magazine = Robolectric.buildActivity(MagazineActivity.class, new Intent()).setup().get();
        // The header rows are awaited before returning, so callers start from a list that has
        // already loaded.
        await(listIn(magazine), "Dentaltown Magazine", "December 2026");
        return magazine;
    }

    /** A tap on a cover, as the cover flow library hands it to its item click listener. */
    static void tapCover(AdapterView<?> coverFlow, int position) throws Exception {
        // The listener is read from a private field of EndlessLoopAdapterContainer, so the view
        // passed in must be an instance of that class. The listener is then called directly with a
        // null item view and with the position also used as the id, so it must not touch the view.
        java.lang.reflect.Field f = it.moondroid.coverflow.components.ui.containers.EndlessLoopAdapterContainer.class.getDeclaredField("mOnItemClickListener");
        f.setAccessible(true);
        ((AdapterView.OnItemClickListener) f.get(coverFlow)).onItemClick(coverFlow, null, position, position);
        // Runs whatever work the listener posted to the main looper before the caller checks the
        // result.
        idle();
    }

    @Test
    public void currentIssueWithArchiveCoverFlowAndSections() throws Exception {
        MagazineActivity magazine = openMagazine();
        List<String> rows = await(listIn(magazine), "Features", "Digital Dentures, Start to Finish", "Practice Management", "Hiring Your First Associate");
        AdapterView<?> coverFlow = magazine.findViewById(R.id.coverflow);
        // The cover flow gets its adapter only after the archive list loads, so the count can't be
        // read at once.
        waitFor(() -> coverFlow.getAdapter() != null);
        // The stub data yields five covers: the current issue plus the archive.
        assertEquals(5, coverFlow.getAdapter().getCount());
    }

    @Test
    public void openAnArchiveIssueFromTheCoverFlowAndTheArchiveScreen() throws Exception {
        MagazineActivity magazine = openMagazine();
        AdapterView<?> coverFlow = magazine.findViewById(R.id.coverflow);
        waitFor(() -> coverFlow.getAdapter() != null);
        // Cover 1 should load November 2026 in place of the current issue.
        tapCover(coverFlow, 1);
        List<String> rows = await(listIn(magazine), "November 2026", "Guided Surgery in General Practice");
        // The current issue's article must be gone, which shows the list was replaced rather than
        // added to.
        assertFalse(rows.toString().contains("Digital Dentures"));

        // The archive menu item opens an AlertDialog with a second cover flow, which is fetched as
        // the latest dialog.
        shadowOf(magazine).clickMenuItem(R.id.action_magazine_archives);
        idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        AdapterView<?> archiveFlow = dialog.findViewById(R.id.archiveCoverFlow);
        // Tapping a cover only picks it; the issue loads when the positive button is pressed, here
        // giving September 2026.
        tapCover(archiveFlow, 3);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        await(listIn(magazine), "September 2026", "Endo Files: Rotary or Reciprocating?");
    }

    @Test
    public void readAnArticleWithItsCommentsThread() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The comment-thread tests log in through MainActivity before they open the magazine.
        TestSupport.logIn(main, "dwebb", "scaler789");
        MagazineActivity magazine = openMagazine();
        await(listIn(magazine), "Digital Dentures, Start to Finish");
        MagazineArticleDetailActivity article = tap(magazine, listIn(magazine), "Digital Dentures, Start to Finish", MagazineArticleDetailActivity.class);
        View root = article.getWindow().getDecorView();
        waitFor(() -> shows(root, "Digital dentures have moved from novelty to routine"));
        Intent thread = IndustryNewsJobsTest.commentThread(article);
        // The thread intent must point at the article's existing topic and at the magazine
        // discussions forum.
        assertEquals("3101", thread.getStringExtra("com.syrefen.dentaltown.TOPIC_ID"));
        assertEquals("2574", thread.getStringExtra("com.syrefen.dentaltown.FORUM_ID"));
    }

    @Test
    public void firstCommentOnAnArticleStartsItsThread() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.logIn(main, "fhale", "implant66");
        MagazineActivity magazine = openMagazine();
        MagazineArticleDetailActivity article = tap(magazine, listIn(magazine), "Managing Dentin Hypersensitivity", MagazineArticleDetailActivity.class);
        waitFor(() -> shows(article.getWindow().getDecorView(), "Hypersensitivity is among the most common complaints"));
        PostNewTopicActivity post = IndustryNewsJobsTest.commentForm(article);
        // The form opens in the magazine discussions forum and the comment posts there.
        assertEquals("Magazine Article Discussions", post.forumSpinner.getSelectedItem());
        try {
            ((android.widget.EditText) post.findViewById(R.id.post_body)).setText("Which desensitizer do you use?");
            shadowOf(post).clickMenuItem(R.id.action_post);
            // The form finishing is the sign that the post went through.
            waitFor(post::isFinishing);
            // The new topic as the server stored it; it must sit in the same forum id that the
            // previous test's thread used.
            com.google.gson.JsonObject topic = IndustryNewsJobsTest.commentOn("5", "9503");
            assertEquals(2574, topic.get("forumId").getAsInt());

            // Opened again, the article counts that comment and opens its thread.
            MagazineArticleDetailActivity again = tap(magazine, listIn(magazine), "Managing Dentin Hypersensitivity", MagazineArticleDetailActivity.class);
            waitFor(() -> shows(again.getWindow().getDecorView(), "Hypersensitivity is among the most common complaints"));
            androidx.appcompat.widget.Toolbar bar = again.findViewById(R.id.toolbar);
            // The toolbar title is refreshed asynchronously, so the test waits for the count to
            // read one.
            waitFor(() -> "Comments (1)".equals(bar.getMenu().findItem(R.id.action_comment).getTitle().toString()));
            assertEquals(topic.get("id").getAsString(), IndustryNewsJobsTest.commentThread(again).getStringExtra("com.syrefen.dentaltown.TOPIC_ID"));
        } finally {
            // Removes the posted topic from the shared server data, so that later tests see the
            // article with no comments again.
            stubserver.ApiServer.data("forums").getAsJsonArray("topics").remove(IndustryNewsJobsTest.commentOn("5", "9503"));
        }
    }
}
