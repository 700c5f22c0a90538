package com.syrefen.dentaltown;

import static com.syrefen.dentaltown.BlogsJobsTest.follow;
import static com.syrefen.dentaltown.BlogsJobsTest.fromSideMenu;
import static com.syrefen.dentaltown.BlogsJobsTest.page;
import static com.syrefen.dentaltown.BlogsJobsTest.rowWith;
import static com.syrefen.dentaltown.BlogsJobsTest.rows;
import static com.syrefen.dentaltown.BlogsJobsTest.tapRow;
import static com.syrefen.dentaltown.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syrefen.dentaltown.fragments.ActivePodcastsFragment;
import com.syrefen.dentaltown.fragments.BlogListViewFragment;
import com.syrefen.dentaltown.fragments.PodcastCategoriesFragment;
import com.syrefen.dentaltown.fragments.RecentPodcastsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PodcastsJobsTest {

    @Before
    public void server() throws Exception {
        TestSupport.startServer();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        // Every podcast address plays as a one-minute track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    static JsonObject media(int mediaId) {
        for (JsonElement e : ApiServer.data("blogs").getAsJsonArray("media"))
            if (e.getAsJsonObject().get("mediaId").getAsInt() == mediaId)
                return e.getAsJsonObject();
        throw new AssertionError("no media " + mediaId);
    }

    /** The podcast row with this title inside the list's rows. */
    static View podcastRow(ListView lv, String title) {
        for (int i = 0; i < lv.getChildCount(); i++) {
            View found = find(lv.getChildAt(i), title);
            if (found != null)
                return found;
        }
        throw new AssertionError("no podcast " + title);
    }

    static View find(View v, String title) {
        if (v.getId() == R.id.podcastTitle)
            return null;
        if (v instanceof ViewGroup) {
            TextView t = v.findViewById(R.id.podcastTitle);
            if (t != null && title.equals(t.getText().toString()) && ((View) t.getParent()).getId() != R.id.podcastsContainer) {
                View row = (View) t.getParent();
                while (row.getParent() != null && ((View) row.getParent()).getId() != R.id.podcastsContainer)
                    row = (View) row.getParent();
                return row;
            }
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), title);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    static RecentPodcastsFragment recentPodcasts() throws Exception {
        BlogsMainActivity hub = fromSideMenu("Podcasts", "Recent Podcasts", BlogsMainActivity.class);
        RecentPodcastsFragment recent = page(hub, RecentPodcastsFragment.class);
        rowWith(recent, "Episode 13: Sinus lifts without fear");
        recent.getListView().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        recent.getListView().layout(0, 0, 1080, 20000);
        return recent;
    }

    @Test
    public void recentPodcastsFromTheSideMenu() throws Exception {
        BlogsMainActivity hub = fromSideMenu("Podcasts", "Recent Podcasts", BlogsMainActivity.class);
        assertEquals("Podcasts", hub.getTitle().toString());
        RecentPodcastsFragment recent = page(hub, RecentPodcastsFragment.class);
        rowWith(recent, "Episode 13: Sinus lifts without fear");
        System.out.println("RECENTPOD " + rows(recent));
    }

    @Test
    public void podcastTagsListTheirPosts() throws Exception {
        BlogsMainActivity hub = fromSideMenu("Podcasts", "Podcast Categories", BlogsMainActivity.class);
        PodcastCategoriesFragment tags = page(hub, PodcastCategoriesFragment.class);
        rowWith(tags, "Orthodontics (");
        System.out.println("PODTAGS " + rows(tags));
        tapRow(tags, "Orthodontics (");
        BlogListViewActivity byTag = follow(hub, BlogListViewActivity.class);
        assertEquals("Podcasts", byTag.getTitle().toString());
        BlogListViewFragment list = page(byTag, BlogListViewFragment.class);
        rowWith(list, "Interceptive ortho in kids");
        System.out.println("PODBYTAG " + rows(list));
    }

    @Test
    public void allShowsOpenAShow() throws Exception {
        BlogsMainActivity hub = fromSideMenu("Podcasts", "All Shows", BlogsMainActivity.class);
        ActivePodcastsFragment shows = page(hub, ActivePodcastsFragment.class);
        rowWith(shows, "Ortho Talk Radio");
        System.out.println("SHOWS " + rows(shows));
        tapRow(shows, "Ortho Talk Radio");
        BlogListViewActivity show = follow(hub, BlogListViewActivity.class);
        assertEquals("Podcasts", show.getTitle().toString());
        BlogListViewFragment posts = page(show, BlogListViewFragment.class);
        rowWith(posts, "Retention forever?");
        System.out.println("SHOWPOSTS " + rows(posts));
    }

    @Test
    public void playPauseSeekAndTheFloatingIcon() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        RecentPodcastsFragment recent = recentPodcasts();
        MainApplication app = (MainApplication) recent.getActivity().getApplication();
        int plays = media(9002).get("plays").getAsInt();

        podcastRow(recent.getListView(), "Episode 13: Sinus lifts without fear").performClick();
        waitFor(() -> app.musicSrv.isPlaying());
        View footer = recent.getView();
        System.out.println("FOOTER " + TestSupport.texts(footer.findViewById(R.id.nowPlayingTitle)) + TestSupport.texts((View) footer.findViewById(R.id.nowPlayingDuration).getParent()));
        waitFor(() -> media(9002).get("plays").getAsInt() == plays + 1);

        footer.findViewById(R.id.nowPlayingPlayPauseButton).performClick();
        assertFalse(app.musicSrv.isPlaying());
        footer.findViewById(R.id.nowPlayingPlayPauseButton).performClick();
        assertTrue(app.musicSrv.isPlaying());
        SeekBar seek = footer.findViewById(R.id.nowPlayingSeekBar);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 30, true);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        System.out.println("POS " + app.musicSrv.getCurrentPosition());
    }
}
