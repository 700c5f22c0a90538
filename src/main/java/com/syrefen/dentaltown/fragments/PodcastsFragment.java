/*
 * Shows a paged list of blog posts that carry podcast media and drives a now-playing footer for
 * the app's shared music service. getPodcasts requests one page of posts plus a separate list of
 * media rows, builds BlogPost items, then attaches each Podcast to its post by blogPostId. Adapter
 * rows call back into onPlayPodcast, which may first ask for the overlay permission and then
 * starts playback through the application object. A Handler-posted Runnable refreshes the footer's
 * times, seek bar and play button once per second while the service is playing or still preparing.
 * The seek bar and button send user actions back to the service.
 */
package com.syrefen.dentaltown.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrefen.dentaltown.MainActivity;
import com.syrefen.dentaltown.MainApplication;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.listadapters.PodcastsListAdapter;
import com.syrefen.dentaltown.models.BlogPost;
import com.syrefen.dentaltown.models.Podcast;
import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.DT_DataSource;
import com.syrefen.dentaltown.utils.DateUtility;
import com.syrefen.dentaltown.utils.HtmlUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Receives play requests from PodcastsListAdapter rows and mirrors MainApplication.musicSrv in the
 * footer; playback itself lives in the service, so the fragment only holds the pending selection
 * and the polling timer.
 */
@SuppressWarnings("EmptyMethod")
public class PodcastsFragment extends DT_ListFragment
        implements PodcastsListAdapter.PodcastsPlaybackListener{

    private static final String LOG_TAG = PodcastsFragment.class.getSimpleName();

    public static final String OPEN_NOW_PLAYING_DIALOG = "com.syrefen.dentaltown.OPEN_NOW_PLAYING_DIALOG";

    private DT_DataSource dataSource;
    private PodcastsListAdapter adapter;

    private SeekBar seekBar = null;
    private Handler handler;
    /**
     * Posted on handler; each run calls updatePodcastPosition, which may post this same Runnable
     * again, forming a one-second polling loop.
     */
    private Runnable timer;
    /**
     * Seek target in whole seconds, matching the seek bar max set in updatePodcastPosition; -1
     * means the current drag has not moved the thumb yet.
     */
    private int seekTo;
    private ImageButton playPausebutton = null;

    /**
     * Selection held across the overlay permission round trip: onPlayPodcast stores it, and
     * playPodcast, possibly called later from onActivityResult, reads it.
     */
    private Podcast currentPodcast;
    private BlogPost currentBlogPost;

    public PodcastsFragment() {
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Assigned before the superclass call so that call can use the podcast footer layout;
        // footerView is read further down.
        footerViewResId = R.layout.list_footer_podcasts;

        super.onViewCreated(view, savedInstanceState);

        // Opened here and handed to the adapter, which uses this same instance.
        dataSource = new DT_DataSource(getActivity());
        dataSource.open();

        // create a new Adapter
        adapter = new PodcastsListAdapter(getActivity(), R.layout.list_podcast, items);
        adapter.mListener = this;
        adapter.dataSource = dataSource;
        adapter.handlingBlogDetail = false;
        adapter.handlingBlogCategories = false;
        setListAdapter(adapter);

        // Fetch only on a fresh start with an empty list; after a state restore, or with items
        // already loaded, the existing list is kept and no request is sent.
        if(savedInstanceState == null) {
            // refresh list of results
            if (items.size() <= 0) {
                getPodcasts(true);
            }
        }

        // Created during onViewCreated on the main thread, so the timer's UI updates run there.
        handler = new Handler();
        timer = new Runnable() {
            @Override
            public void run() {
                updatePodcastPosition();
            }
        };

        this.seekBar = (SeekBar) footerView.findViewById(R.id.nowPlayingSeekBar);
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the label; setProgress calls from updatePodcastPosition
                // are ignored here. Progress is in seconds, so 125 gives minutes 2 and remainder
                // 125 - 120 = 5, shown as 02:05.
                if (fromUser) {
                    seekTo = progress;
                    int minutes;
                    if (seekTo < 60) {
                        minutes = 0;
                    } else {
                        minutes = (int) Math.floor(seekTo / 60);
                    }
                    ((TextView)footerView.findViewById(R.id.nowPlayingCurrent))
                            .setText(String.format("%02d", minutes) + ":" + String.format("%02d", seekTo - (minutes * 60) ));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Polling is stopped during a drag so its setProgress calls do not move the thumb
                // under the finger, and -1 marks that no new position has been chosen yet.
                stopUpdateTimer();
                seekTo = -1;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A touch without movement leaves seekTo at -1 and causes no seek; otherwise
                // seconds become milliseconds for the service, e.g. 125 becomes 125000. Polling
                // resumes only while playing.
                if (seekTo != -1) {
                    MainApplication app = (MainApplication) getActivity().getApplication();
                    app.musicSrv.seek(seekTo * 1000);
                    if(app.musicSrv.isPlaying()) {
                        Log.d("Dentaltown", "Starting Timer after Seek");
                        startUpdateTimer();
                    }
                }
            }
        });

        this.playPausebutton = (ImageButton) footerView.findViewById(R.id.nowPlayingPlayPauseButton);
        this.playPausebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageButton ib = (ImageButton)v;
                MainApplication app = (MainApplication) getActivity().getApplication();
                // The branch follows the service's real state rather than the button's selected
                // flag, so a tap acts on what is actually playing.
                if (app.musicSrv.isPlaying()) {
                    app.pausePodcast();
                    stopUpdateTimer();
                    ib.setSelected(false);
                } else {
                    app.restartPodcast();
                    startUpdateTimer();
                    ib.setSelected(true);
                }
            }
        });

        // From API 23 the overlay permission is granted at runtime, so the podcast icon is set up
        // only once it is; older versions need no check.
        if (Build.VERSION.SDK_INT >= 23) {
            if (Settings.canDrawOverlays(getActivity())) {
                setupPodcastIcon();
            }
        } else {
            setupPodcastIcon();
        }

        emptyView.setText("There are currently no podcasts available. We frequently update our content, check back again at a later time.");

        // Fill the footer from any podcast already loaded in the service: updatePodcastPosition
        // sets times and may start polling, and updateFooter shows or hides the footer and loads
        // image and title.
        updatePodcastPosition();
        updateFooter();
    }

    /**
     * Row taps do nothing; playback starts through onPlayPodcast instead.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    /**
     * Loads page currentPage of posts with media; clearList true replaces the list and false
     * appends the page. Results arrive asynchronously in the handler below.
     */
    public void getPodcasts(final boolean clearList) {
        Log.d("Dentaltown", "Get Podcasts");

        SharedPreferences preferences = getActivity().getSharedPreferences("UserPreferences", 0);

        RequestParams params = new RequestParams();
        params.put("postsPerPage", AppProperties.property(getActivity(), "TopicsPerPage"));
        params.put("pagenbr", "" + currentPage);
        params.put("siteID", AppProperties.property(getActivity(), "SiteId"));
        // Logged-out users are sent as member 0; logged-in users send the stored memberId, or an
        // empty string if none is stored.
        params.put("memberID", User.getInstance().isLoggedIn() ? preferences.getString("memberId", "") : "0");

        setRefreshing(true);

        new RestClient(getActivity()).get("jGetAllBlogPostsWithMedia", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject result) {

                // The response can arrive after the fragment is detached, when getActivity() is
                // null and nothing should be touched.
                if (getActivity() == null) return; // already closed

                // Clearing waits until the response is in hand, so the old list stays visible
                // during the request.
                if(clearList) {
                    items.clear();
                }

                JsonArray rows = result.getAsJsonArray("BlogPosts");
                if (rows != null && rows.size() > 0) {
                    for (int i = 0; i < rows.size(); i++) {
                        // Each post is a positional array: columns 0 to 8 hold blog id, image,
                        // blog title, member id, display name, post id, post title, content and
                        // date.
                        JsonArray row = rows.get(i).getAsJsonArray();
                        String dateString = row.get(8).isJsonNull() ? "" : row.get(8).getAsString();
                        // Every character other than digits and dots is removed and the rest is
                        // read as epoch milliseconds, so (1500000000000) becomes 1500000000000; a
                        // null date becomes an empty string, which Long.parseLong rejects with
                        // NumberFormatException.
                        dateString = dateString.replaceAll("[^\\d.]", "");
                        Date postDate = new Date(Long.parseLong(dateString));
                        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
                        // The date is rendered in the MST zone in the form Jul 14, 2017, so the
                        // shown day does not depend on the device's zone.
                        sdf.setTimeZone(TimeZone.getTimeZone("MST"));

                        BlogPost item = new BlogPost();
                        item.blogId = row.get(0).isJsonNull() ? "" : row.get(0).getAsString();
                        item.blogImage = row.get(1).isJsonNull() ? "" : row.get(1).getAsString();
                        // Titles and content are entity-decoded, passed through Html.fromHtml to
                        // strip markup, then trimmed.
                        item.blogTitle = row.get(2).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(row.get(2).getAsString())).toString().trim();
                        item.memberId = row.get(3).isJsonNull() ? "" : row.get(3).getAsString();
                        item.displayName = row.get(4).isJsonNull() ? "" : row.get(4).getAsString();
                        item.blogPostId = row.get(5).isJsonNull() ? "" : row.get(5).getAsString();
                        item.blogPostTitle = row.get(6).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(row.get(6).getAsString())).toString().trim();
                        item.blogContent = row.get(7).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(row.get(7).getAsString())).toString().trim();
                        item.postDate = sdf.format(postDate);

                        // Starts empty; the media loop below fills it.
                        item.podcasts = new ArrayList<>();
                        items.add(item);
                    }

                } else {
                    Log.d("Dentaltown", "Blog Post Array is null");
                }

                JsonArray mediaRows = result.getAsJsonArray("BlogPostMediaItems");
                if (mediaRows != null && mediaRows.size() > 0) {
                    for (int i = 0; i < mediaRows.size(); i++) {
                        // Media rows are positional too: podcast id, post id, media type, media
                        // id, title, viewed flag, URL, duration, size.
                        JsonArray row = mediaRows.get(i).getAsJsonArray();

                        Podcast podcast = new Podcast();
                        podcast.podcastId = row.get(0).isJsonNull() ? "" : row.get(0).getAsString();
                        podcast.blogPostId = row.get(1).isJsonNull() ? "" : row.get(1).getAsString();
                        podcast.mediaTypeId = row.get(2).isJsonNull() ? "" : row.get(2).getAsString();
                        podcast.mediaId = row.get(3).isJsonNull() ? "" : row.get(3).getAsString();
                        podcast.mediaTitle = row.get(4).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(row.get(4).getAsString())).toString().trim();
                        podcast.viewedByMember = row.get(5).isJsonNull() ? false : row.get(5).getAsBoolean();
                        podcast.mediaUrlString = row.get(6).isJsonNull() ? "" : row.get(6).getAsString();
                        podcast.fileDuration = row.get(7).isJsonNull() ? "" : row.get(7).getAsString();
                        podcast.fileSize = row.get(8).isJsonNull() ? "" : row.get(8).getAsString();

                        // Converted only when present; an empty duration stays empty.
                        if (podcast.fileDuration != null && !podcast.fileDuration.isEmpty()) {
                            podcast.fileDuration = DateUtility.fileDurationToTime(podcast.fileDuration);
                        }

                        // Each media row is matched to a loaded post by blogPostId, searching
                        // every item including earlier pages; rows whose post is not in the list
                        // are dropped. The podcast also takes the post's formatted date.
                        BlogPost post = getBlogPostById(podcast.blogPostId);
                        if (post != null) {
                            podcast.postDate = post.postDate;
                            post.podcasts.add(podcast);
                        }
                    }

                } else {
                    Log.d("Dentaltown", "Podcasts Array is null");
                }
            }

            @Override
            public void onFailure() {
                Log.d("Dentaltown", "Get Podcasts Failed");
            }

            @Override
            public void onFinish() {
                // The list is redrawn and the refresh indicator cleared in this finish callback
                // rather than in onSuccess.
                adapter.notifyDataSetChanged();
                setRefreshing(false);
            }
        });
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // A refresh replaces the list, while loadMore below appends the next page.
        getPodcasts(true);
    }

    @Override
    public void loadMore() {
        getPodcasts(false);
    }

    /********************************
     * General Blog Post Helper Methods
     ********************************/

    private BlogPost getBlogPostById(String blogPostId) {
        // Linear, case-insensitive scan returning the first post whose blogPostId matches, or
        // null; every entry of items is cast to BlogPost, so the list must hold only posts.
        BlogPost post;
        for (int i = 0;i<items.size();i++) {
            post = (BlogPost)items.get(i);
            if (post.blogPostId.equalsIgnoreCase(blogPostId)) return post;
        }
        return null;
    }


    /********************************
     * Podcast Player Helper Methods
     ********************************/

    public void setupPodcastIcon() {
        // When musicSrv is null the icon is not set up.
        MainApplication app = (MainApplication) getActivity().getApplication();
        if (app.musicSrv != null) {
            app.musicSrv.initPodcastIcon();
        }
    }

    private void updatePodcastPosition() {

        // Guards the timer tick, which can fire after the fragment is detached.
        if (getActivity() == null || getActivity().getApplication() == null) return;

        MainApplication app = (MainApplication) getActivity().getApplication();

        // Only a service holding both a podcast and its post has anything to show; otherwise
        // updateFooter hides the footer and stops polling.
        if (app.musicSrv != null && app.musicSrv.podcast != null && app.musicSrv.blogPost != null) {
            int currentPosition = app.musicSrv.getCurrentPosition();
            int duration = app.musicSrv.getDuration();
            // Duration arrives in milliseconds: 185000 gives 185 seconds, minutes 3 and remainder
            // 5, shown as 03:05, and the seek bar max becomes 185 so progress counts seconds.
            int seconds = (int) Math.floor(duration / 1000);
            int minutes;
            if (duration < 60) {
                minutes = 0;
            } else {
                minutes = (int) Math.floor(seconds / 60);
            }
            ((TextView)footerView.findViewById(R.id.nowPlayingDuration))
                    .setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds - (minutes * 60) ));
            this.seekBar.setMax(seconds);

            // Same split for the current position, e.g. 61500 ms gives 61 seconds, shown as 01:01.
            seconds = (int) Math.floor(currentPosition / 1000);
            if (seconds < 60) {
                minutes = 0;
            } else {
                minutes = (int) Math.floor(seconds / 60);
            }
            ((TextView)footerView.findViewById(R.id.nowPlayingCurrent))
                    .setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds - (minutes * 60) ));
            this.seekBar.setProgress(seconds);

            if (app.musicSrv.isPlaying()) {
                this.playPausebutton.setSelected(true);
            } else {
                this.playPausebutton.setSelected(false);
            }

            // Re-post while playing or still preparing, so the display catches up once preparation
            // ends; once prepared and paused the loop ends and startUpdateTimer must restart it.
            if (!app.musicSrv.isPrepared() || app.musicSrv.isPlaying()) {
                handler.postDelayed(timer, 1000);
            }

        } else {
            updateFooter();
            return;
        }
    }

    private void startUpdateTimer() {
        // Schedules a single tick one second from now; the tick keeps itself going through
        // updatePodcastPosition.
        handler.postDelayed(timer, 1000);
    }

    private void stopUpdateTimer() {
        // Removes every pending post of this Runnable, ending the loop.
        handler.removeCallbacks(timer);
    }

    private void updateFooter() {
        // Shows the footer with the service's podcast image and title and starts polling if
        // playing, or hides it and stops polling when nothing is loaded.
        MainApplication app = (MainApplication) getActivity().getApplication();
        if (app.musicSrv != null && app.musicSrv.podcast != null && app.musicSrv.blogPost != null) {

            footerView.setVisibility(View.VISIBLE);

            // Set up image
            ImageView nowPlayingImage = (ImageView)footerView.findViewById(R.id.nowPlayingImage);

            // Image URL is the configured uploads base, then the post author's member id, /blog/
            // and the image file name.
            Picasso.get().load(AppProperties.property(getActivity(), "UserUploadsUrl") + app.musicSrv.blogPost.memberId + "/blog/" + app.musicSrv.blogPost.blogImage).into(nowPlayingImage);

            // Set up title
            TextView nowPlayingTitle = (TextView)footerView.findViewById(R.id.nowPlayingTitle);
            nowPlayingTitle.setText(app.musicSrv.podcast.mediaTitle);
            // A TextView must be selected for marquee ellipsizing to scroll a long title.
            nowPlayingTitle.setSelected(true);

            // start timer if playing
            if(app.musicSrv.isPlaying() == true) {
                startUpdateTimer();
            }

        } else {
            footerView.setVisibility(View.GONE);
            stopUpdateTimer();
            return;
        }
    }
    
    /********************************
     * Podcast Player Control Methods
     ********************************/

    @Override
    public void onPlayPodcast(Podcast podcast, BlogPost blogPost) {
        // Kept in fields because playback may only begin after the permission screen returns
        // through onActivityResult.
        this.currentPodcast = podcast;
        this.currentBlogPost = blogPost;

        if (Build.VERSION.SDK_INT >= 23) {
            if (Settings.canDrawOverlays(getActivity())) {
                playPodcast();
            } else {
                // Without the permission the user is sent to the system settings page for this
                // package; nothing plays until onActivityResult sees it granted.
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getActivity().getApplication().getPackageName()));
                // OVERLAY_PERMISSION links this request to the check in onActivityResult.
                startActivityForResult(intent, MainActivity.OVERLAY_PERMISSION);
            }
        } else {
            playPodcast();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Rechecks the permission itself instead of resultCode; if it is still missing, the stored
        // selection is not played.
        if (requestCode == MainActivity.OVERLAY_PERMISSION) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (Settings.canDrawOverlays(getActivity())) {
                    setupPodcastIcon();
                    playPodcast();
                }
            }
        }
    }

    public void playPodcast() {
        MainApplication app = (MainApplication) getActivity().getApplication();
        // The application object starts playback; footer, timer and button are then brought in
        // line with it.
        app.playPodcast(currentPodcast, currentBlogPost);
        updateFooter();
        startUpdateTimer();
        playPausebutton.setSelected(true);
    }

    @Override
    public void onPause() {
        // Stop polling first so no tick touches the views while paused.
        stopUpdateTimer();
        // Interrupts the running download thread of each visible row's view holder and drops the
        // reference, so downloads do not continue while paused.
        int first = getListView().getFirstVisiblePosition();
        int last = getListView().getLastVisiblePosition();
        for(int index = first; index <= last; index++) {
            View listItem = getListView().getChildAt(index);
            if(listItem != null) {
                PodcastsListAdapter.ViewHolder holder = (PodcastsListAdapter.ViewHolder) listItem.getTag();
                if(holder != null) {
                    if(holder.downloadThread != null) {
                        holder.downloadThread.interrupt();
                        holder.downloadThread = null;
                    }
                }
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts polling; the first tick stops the loop again unless the service is playing or
        // still preparing.
        startUpdateTimer();
    }

}
