/*
 * Robolectric tests for the podcast parts of the blogs hub: the recent, tag and show lists,
 * playback through the application's music service, the floating overlay icon, the video hand-off
 * and downloads. Before each test the stub server starts and ShadowMediaPlayer treats every source
 * as a one-minute track, so durations and positions are predictable. media reads the live counters
 * in the server's data, so a test records a count before a tap and then waits for it to rise by
 * one. podcastRow lays out a list, and find walks its views to the row that holds a given title,
 * which the playback and download tests then click.
 */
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

import android.app.Dialog;
import android.app.DownloadManager;
import android.view.WindowManager;
import android.os.Parcelable;
import android.os.Looper;
import android.content.pm.PackageManager;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syrefen.dentaltown.fragments.ActivePodcastsFragment;
import com.syrefen.dentaltown.fragments.BlogListViewFragment;
import com.syrefen.dentaltown.fragments.PodcastCategoriesFragment;
import com.syrefen.dentaltown.fragments.RecentPodcastsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PodcastsJobsTest {

    @Before
    public void server() throws Exception {
        TestSupport.startServer();
        // Every podcast address plays as a one-minute track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /**
     * Searches the "media" array of the stub server's blogs data and returns the stored object
     * itself. Counters such as plays and downloads therefore show the server's current values on
     * each call. An unknown id fails the test.
     */
    static JsonObject media(int mediaId) {
        for (JsonElement e : ApiServer.data("blogs").getAsJsonArray("media"))
            if (e.getAsJsonObject().get("mediaId").getAsInt() == mediaId)
                return e.getAsJsonObject();
        throw new AssertionError("no media " + mediaId);
    }

    /** The podcast row with this title inside the list's rows. */
    static View podcastRow(ListView lv, String title) {
        // A ListView only has child views for rows that have been laid out, so it is measured and
        // laid out 1080 wide and 20000 tall to make room for every row before its children are
        // searched.
        lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 1080, 20000);
        for (int i = 0; i < lv.getChildCount(); i++) {
            View found = find(lv.getChildAt(i), title);
            if (found != null)
                return found;
        }
        throw new AssertionError("no podcast " + title);
    }

    /**
     * Depth-first search for the row that holds a podcastTitle with this text. A title view on its
     * own never matches. For a group, the first title in its subtree is checked. If it matches and
     * its parent is not podcastsContainer, the search climbs from that parent until the next
     * parent up is podcastsContainer or there is none, and returns that view. Otherwise each child
     * is searched in turn, which reaches titles after the first. Titles whose direct parent is the
     * container never match.
     */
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

    /** The views the app put over other apps. */
    static List<View> overlays(WindowManager wm) {
        // Collects every view added through the shadowed window manager whose layout type is
        // TYPE_APPLICATION_OVERLAY, which is how the tests count the floating icon.
        List<View> out = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                out.add(v);
        return out;
    }

    /**
     * Opens the hub's Recent Podcasts page from the side menu and calls rowWith for a known
     * episode before returning the fragment.
     */
    static RecentPodcastsFragment recentPodcasts() throws Exception {
        BlogsMainActivity hub = fromSideMenu("Podcasts", "Recent Podcasts", BlogsMainActivity.class);
        RecentPodcastsFragment recent = page(hub, RecentPodcastsFragment.class);
        rowWith(recent, "Episode 13: Sinus lifts without fear");
        return recent;
    }

    @Test
    public void recentPodcastsFromTheSideMenu() throws Exception {
        BlogsMainActivity hub = fromSideMenu("Podcasts", "Recent Podcasts", BlogsMainActivity.class);
        assertEquals("Podcasts", hub.getTitle().toString());
        RecentPodcastsFragment recent = page(hub, RecentPodcastsFragment.class);
        rowWith(recent, "Episode 13: Sinus lifts without fear");
        // Only posts with media, newest first, each with its podcasts.
        assertEquals("Episode 15: Lasers in perio / Dr Evan Price / Episode 15: Lasers in perio / Feb 3, 2025 • audio"
                + " • 29 mins • 27.6 MB / Episode 15 bonus: Q&A / Feb 3, 2025 • audio • 12 mins • 11.2 MB", rows(recent).get(0));
        assertTrue(rows(recent).get(2).startsWith("Interceptive ortho in kids / Dr Fiona Hale / Interceptive ortho in kids / Jan 28, 2025 • video"));
        // This post has no media, so it has no row.
        assertFalse(rows(recent).toString().contains("Guided surgery on a budget"));
    }

    @Test
    public void podcastTagsListTheirPosts() throws Exception {
        BlogsMainActivity hub = fromSideMenu("Podcasts", "Podcast Categories", BlogsMainActivity.class);
        PodcastCategoriesFragment tags = page(hub, PodcastCategoriesFragment.class);
        rowWith(tags, "Orthodontics (3)");
        // Counts fall from 5 to 1, equal counts are in alphabetical order, and the last row has
        // empty text, hence the trailing ", ]".
        assertEquals("[Technology (5), Orthodontics (3), Practice Management (3), Endodontics (1), Implants (1),"
                + " Periodontics (1), ]", rows(tags).toString());

        tapRow(tags, "Orthodontics (3)");
        BlogListViewActivity byTag = follow(hub, BlogListViewActivity.class);
        assertEquals("Podcasts", byTag.getTitle().toString());
        BlogListViewFragment list = page(byTag, BlogListViewFragment.class);
        rowWith(list, "Aligners for adults: the first visit");
        assertEquals("Showing Posts for: Orthodontics / 3 Posts", rows(list).get(0));
        // The row text is passed as the message so that a failure shows what the row held.
        assertTrue(rows(list).get(2), rows(list).get(2).contains("/ Retention forever? (audio) / January 17, 2025 • audio"));
    }

    @Test
    public void allShowsOpenAShow() throws Exception {
        BlogsMainActivity hub = fromSideMenu("Podcasts", "All Shows", BlogsMainActivity.class);
        ActivePodcastsFragment shows = page(hub, ActivePodcastsFragment.class);
        rowWith(shows, "Ortho Talk Radio");
        assertEquals(3, rows(shows).size());
        assertTrue(rows(shows).get(0).startsWith("Dental Podcast Hour / Weekly conversations"));

        tapRow(shows, "Ortho Talk Radio");
        BlogListViewActivity show = follow(hub, BlogListViewActivity.class);
        assertEquals("Podcasts", show.getTitle().toString());
        BlogListViewFragment posts = page(show, BlogListViewFragment.class);
        rowWith(posts, "Aligners for adults: the first visit");
        assertTrue(rows(posts).get(0).startsWith("Ortho Talk Radio / Dr Fiona Hale | 3 Posts | "));
        assertTrue(rows(posts).get(2).startsWith("Retention forever? / Dr Fiona Hale"));
    }

    @Test
    public void podcastScreenListsAShowsPodcastPosts() throws Exception {
        BlogsMainActivity hub = fromSideMenu("Podcasts", "All Shows", BlogsMainActivity.class);
        ActivePodcastsFragment shows = page(hub, ActivePodcastsFragment.class);
        rowWith(shows, "Tech in the Operatory");
        // The extras ActiveBlogsFragment puts when it starts the podcast screen.
        Intent intent = new Intent(hub, PodcastListViewActivity.class)
                .putExtra("com.syrefen.dentaltown.BLOG", (Parcelable) shows.getListView().getAdapter().getItem(1));
        // A show-notes post without audio or video is not one of the show's podcast posts.
        JsonObject notes = BlogsJobsTest.post(9990, 203, "Show notes only", 1800000000000L);
        JsonArray stored = ApiServer.data("blogs").getAsJsonArray("posts");
        // The extra post is added to the shared posts array, and removed again, while holding the
        // ApiServer class lock. The finally block restores the data even when loading the screen
        // fails.
        synchronized (ApiServer.class) {
            stored.add(notes);
        }
        PodcastListViewActivity show;
        BlogListViewFragment posts;
        try {
            hub.startActivity(intent);
            show = follow(hub, PodcastListViewActivity.class);
            assertEquals("Podcasts", show.getTitle().toString());
            posts = page(show, PodcastListViewActivity.ShowPostsFragment.class);
            rowWith(posts, "Intraoral scanners compared");
        } finally {
            synchronized (ApiServer.class) {
                stored.remove(notes);
            }
        }
        assertTrue(rows(posts).get(0).startsWith("Tech in the Operatory / Carla Novak | 3 Posts | "));
        // rowWith0 gives -1 because the show-notes post got no row.
        assertEquals(-1, BlogsJobsTest.rowWith0(posts, "Show notes only"));

        // Tapping a post opens a second PodcastListViewActivity for that post alone.
        tapRow(posts, "Cloud practice software");
        PodcastListViewActivity post = follow(show, PodcastListViewActivity.class);
        BlogListViewFragment detail = page(post, PodcastListViewActivity.ShowPostsFragment.class);
        rowWith(detail, "• audio • 19 mins • 17.9 MB");
        // The view count is matched as any number because it can change between runs; the comment
        // count must be exactly one.
        assertTrue(rows(detail).get(0), rows(detail).get(0).matches("Cloud practice software / \\d+ Views \\| 1 Comment"));
    }

    @Test
    public void playPauseResumeAndSeekAnAudioPodcast() throws Exception {
        // With the overlay permission granted, a tap plays at once; the next test covers the
        // refused case.
        ShadowSettings.setCanDrawOverlays(true);
        RecentPodcastsFragment recent = recentPodcasts();
        MainApplication app = (MainApplication) recent.getActivity().getApplication();
        // Recorded before the tap, so waiting for plays + 1 shows that the server counted this
        // play.
        int plays = media(9002).get("plays").getAsInt();

        podcastRow(recent.getListView(), "Episode 13: Sinus lifts without fear").performClick();
        waitFor(() -> app.musicSrv.isPlaying() && media(9002).get("plays").getAsInt() == plays + 1);
        // Advancing the main looper by one second lets the footer's delayed updates run. The 60000
        // ms track from setUp reads "01:00".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View footer = recent.getView();
        assertEquals("Episode 13: Sinus lifts without fear", ((TextView) footer.findViewById(R.id.nowPlayingTitle)).getText().toString());
        assertEquals("01:00", ((TextView) footer.findViewById(R.id.nowPlayingDuration)).getText().toString());
        assertTrue(footer.findViewById(R.id.nowPlayingPlayPauseButton).isSelected());

        // Play/pause toggles: the first press pauses and clears the button's selected state, the
        // second resumes.
        footer.findViewById(R.id.nowPlayingPlayPauseButton).performClick();
        assertFalse(app.musicSrv.isPlaying());
        assertFalse(footer.findViewById(R.id.nowPlayingPlayPauseButton).isSelected());
        footer.findViewById(R.id.nowPlayingPlayPauseButton).performClick();
        assertTrue(app.musicSrv.isPlaying());

        SeekBar seek = footer.findViewById(R.id.nowPlayingSeekBar);
        // A user drag is imitated by calling the listener directly: progress set to 30 with
        // fromUser true, then the touch released. One more second of playback gives "00:31".
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 30, true);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:31", ((TextView) footer.findViewById(R.id.nowPlayingCurrent)).getText().toString());
    }

    @Test
    public void playingNeedsTheOverlayPermission() throws Exception {
        // Without the permission, the tap only opens the system overlay settings screen; nothing
        // plays and no podcast is set.
        ShadowSettings.setCanDrawOverlays(false);
        RecentPodcastsFragment recent = recentPodcasts();
        MainApplication app = (MainApplication) recent.getActivity().getApplication();
        podcastRow(recent.getListView(), "Episode 14: Burnout and balance").performClick();
        Intent asked = shadowOf(recent.getActivity()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertFalse(app.musicSrv.isPlaying());
        assertNull(app.musicSrv.podcast);
    }

    @Test
    public void theFloatingIconWhileLeavingTheHub() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        RecentPodcastsFragment recent = recentPodcasts();
        MainApplication app = (MainApplication) recent.getActivity().getApplication();
        podcastRow(recent.getListView(), "Cloud practice software").performClick();
        waitFor(() -> app.musicSrv.isPlaying());
        WindowManager wm = (WindowManager) app.musicSrv.getSystemService(Context.WINDOW_SERVICE);

        // Pausing the hub while audio plays must put up exactly one overlay icon.
        BlogsJobsTest.controllers.get(recent.getActivity()).pause();
        assertEquals(1, overlays(wm).size());
        overlays(wm).get(0).performClick();
        // The icon starts the hub from the application, with handlingPodcasts set, rather than
        // from an activity.
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(BlogsMainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("handlingPodcasts", false));

        // The hub the icon opens shows the now-playing dialog of the podcast.
        ActivityController<BlogsMainActivity> hub = Robolectric.buildActivity(BlogsMainActivity.class, back).setup();
        // Once the hub is back in front, the icon is gone and the now-playing dialog is shown.
        assertEquals(0, overlays(wm).size());
        Dialog shown = ShadowDialog.getLatestDialog();
        View dialog = shown.findViewById(R.id.nowPlayingPlayPauseButton).getRootView();
        assertEquals("Cloud practice software", ((TextView) dialog.findViewById(R.id.nowPlayingTitle)).getText().toString());
        assertEquals("01:00", ((TextView) dialog.findViewById(R.id.nowPlayingDuration)).getText().toString());

        // Home with the dialog open, then the icon again: the hub keeps its one dialog.
        hub.pause();
        overlays(wm).get(0).performClick();
        hub.newIntent(shadowOf(app).getNextStartedActivity()).resume();
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());

        // Paused long enough for the hub's footer to see it, played again, then closed: the
        // podcast stops and the footer goes with it.
        View footer = page(hub.get(), RecentPodcastsFragment.class).getView().findViewById(R.id.nowPlayingTitle);
        dialog.findViewById(R.id.nowPlayingPlayPauseButton).performClick();
        assertFalse(app.musicSrv.isPlaying());
        // Two seconds of paused time give the footer's periodic check time to see the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        dialog.findViewById(R.id.nowPlayingPlayPauseButton).performClick();
        assertTrue(app.musicSrv.isPlaying());
        // Dismissing the dialog stops playback, clears the service's podcast and hides the footer.
        shown.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app.musicSrv.podcast);
        assertFalse(footer.isShown());
    }

    @Test
    public void aVideoPodcastStopsTheAudioAndPlaysInTheVideoScreen() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        RecentPodcastsFragment recent = recentPodcasts();
        MainApplication app = (MainApplication) recent.getActivity().getApplication();
        // Audio plays first, so the video tap can be shown to stop it.
        podcastRow(recent.getListView(), "Episode 15 bonus: Q&A").performClick();
        waitFor(() -> app.musicSrv.isPlaying());
        // Read after the audio is playing, so the rise that is waited for comes from the video
        // tap.
        int plays = media(9021).get("plays").getAsInt();

        podcastRow(recent.getListView(), "Intraoral scanners compared").performClick();
        assertFalse(app.musicSrv.isPlaying());
        assertNull(app.musicSrv.podcast);
        // The video opens in VideoActivity with its address and title as extras instead of in the
        // music service.
        Intent video = shadowOf(recent.getActivity()).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8765/files/podcasts/scanners.mp4", video.getStringExtra("com.syrefen.dentaltown.VIDEO_URL"));
        assertEquals("Intraoral scanners compared", video.getStringExtra("com.syrefen.dentaltown.VIDEO_TITLE"));
        waitFor(() -> media(9021).get("plays").getAsInt() == plays + 1);
    }

    @Test
    public void downloadAPodcast() throws Exception {
        RecentPodcastsFragment recent = recentPodcasts();
        BlogsMainActivity hub = (BlogsMainActivity) recent.getActivity();
        DownloadManager dm = (DownloadManager) hub.getSystemService(Context.DOWNLOAD_SERVICE);
        int downloads = media(9003).get("downloads").getAsInt();

        // Without the storage permission it is asked for; a refusal is told.
        podcastRow(recent.getListView(), "Episode 14: Burnout and balance").findViewById(R.id.podcastDownload).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(hub).getLastRequestedPermission().requestedPermissions[0]);
        hub.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to access storage for saving files."));
        assertEquals(0, shadowOf(dm).getRequestCount());

        // Once the permission is granted, the same tap queues one DownloadManager request for the
        // podcast's file, named after its episode and saved in the Download folder. The server's
        // download counter also rises by one.
        shadowOf(hub.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        podcastRow(recent.getListView(), "Episode 14: Burnout and balance").findViewById(R.id.podcastDownload).performClick();
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals("http://127.0.0.1:8765/files/podcasts/ep14.mp3", shadowOf(request).getUri().toString());
        assertEquals("Episode 14: Burnout and balance", shadowOf(request).getTitle().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/ep14.mp3"));
        waitFor(() -> media(9003).get("downloads").getAsInt() == downloads + 1);
    }
}
