package com.syrefen.dentaltown;

import static com.syrefen.dentaltown.ClassifiedsJobsTest.await;
import static com.syrefen.dentaltown.ClassifiedsJobsTest.idle;
import static com.syrefen.dentaltown.ClassifiedsJobsTest.listIn;
import static com.syrefen.dentaltown.ClassifiedsJobsTest.tap;
import static com.syrefen.dentaltown.TestSupport.shows;
import static com.syrefen.dentaltown.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.syrefen.dentaltown.fragments.LoginFragment;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IndustryNewsJobsTest {

    @Before
    public void server() throws Exception {
        TestSupport.startServer();
    }

    /** The news screen, as the side menu's "Industry News" starts it. */
    static IndustryNewsActivity openNews() throws Exception {
        return Robolectric.buildActivity(IndustryNewsActivity.class, new Intent()).setup().get();
    }

    @Test
    public void j14IndustryNewsListNewestFirst() throws Exception {
        IndustryNewsActivity news = openNews();
        List<String> rows = await(listIn(news), "New Intraoral Scanner Cuts Scan Time in Half", "Annual Meeting Registration Opens");
        assertEquals(6, rows.size());
        assertTrue(rows.get(0).contains("New Intraoral Scanner"));
        assertEquals("Industry News", news.getTitle().toString());
    }

    @Test
    public void j15NewsItemWithItsCommentsThread() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.logIn(main, "fhale", "implant66");
        IndustryNewsActivity news = openNews();
        await(listIn(news), "New Intraoral Scanner");
        IndustryNewsDetailActivity item = tap(news, listIn(news), "New Intraoral Scanner", IndustryNewsDetailActivity.class);
        View root = item.getWindow().getDecorView();
        waitFor(() -> shows(root, "Acme Dental announced the ScanPro 5"));
        shadowOf(item).clickMenuItem(R.id.action_comment);
        Intent thread = shadowOf(item).getNextStartedActivity();
        assertEquals(TopicViewActivity.class.getName(), thread.getComponent().getClassName());
        assertEquals("3201", thread.getStringExtra("com.syrefen.dentaltown.TOPIC_ID"));
        assertEquals("2573", thread.getStringExtra("com.syrefen.dentaltown.FORUM_ID"));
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
        assertEquals(null, shadowOf(item).getNextStartedActivity());
        ClassifiedsJobsTest.closeLogin(item);
    }
}
