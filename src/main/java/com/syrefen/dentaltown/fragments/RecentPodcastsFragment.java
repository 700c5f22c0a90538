/*
 * Lists blog posts that carry media, fetched page by page from a REST endpoint, and drives a "now
 * playing" footer bound to the application's music service. getPodcasts first turns each row of
 * the BlogPosts array into a BlogPost, then attaches each row of the BlogPostMediaItems array to
 * its post by blogPostId. The footer's seek bar, play/pause button and labels read
 * MainApplication.musicSrv, and a Handler re-posts the timer Runnable once per second while audio
 * is playing or still preparing. On Android M and later, playback waits for the overlay
 * permission: the chosen podcast is stored, the settings screen is opened, and onActivityResult
 * resumes playback.
 */
package com.syrefen.dentaltown.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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

import com.syrefen.dentaltown.BlogListViewActivity;
import com.syrefen.dentaltown.MainActivity;
import com.syrefen.dentaltown.MainApplication;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.listadapters.PodcastsListAdapter;
import com.syrefen.dentaltown.models.Blog;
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
 * Implements the adapter's playback listener, so a tap on a row's play control arrives in
 * onPlayPodcast.
 */
public class RecentPodcastsFragment extends DT_ListFragment implements PodcastsListAdapter.PodcastsPlaybackListener {

    private PodcastsListAdapter adapter;
    /**
     * Calls updatePodcastPosition, which posts this same Runnable again, so one post keeps the
     * loop running until a stop condition or stopUpdateTimer.
     */
    private Runnable timer;
    private Handler handler;
    private SeekBar seekBar = null;
    /**
     * Opened in onViewCreated and shared with the adapter.
     */
    private DT_DataSource dataSource;

    private static final String LOG_TAG = "RecentPodcastsFragment";


    public static final String OPEN_NOW_PLAYING_DIALOG = "com.syrefen.dentaltown.OPEN_NOW_PLAYING_DIALOG";


    public Blog blog;
    public boolean handingBlogPosts;

    /**
     * Seconds chosen while dragging the seek bar; -1 means the current drag has not moved it yet.
     */
    private int seekTo;
    private ImageButton playPausebutton = null;

    /**
     * The pending podcast and its post, kept so playPodcast can still reach them after the overlay
     * permission screen returns.
     */
    private Podcast currentPodcast;
    private BlogPost currentBlogPost;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Assigned before calling super so they are already set while the base fragment's
        // onViewCreated runs; footerView is read only after that call.
        autoHideListFooter = false;
        footerViewResId = R.layout.list_footer_podcasts;
        super.onViewCreated(view, savedInstanceState);

        dataSource = new DT_DataSource(getActivity());
        dataSource.open();

        adapter = new PodcastsListAdapter(getActivity(), R.layout.list_podcast, items);
        adapter.mListener = this;
        adapter.dataSource = dataSource;
        setListAdapter(adapter);

        // Fetch the list data:
        if (savedInstanceState == null && items.size() <= 0) {
            // Fetches only on a fresh creation with an empty list, so a restored fragment or
            // already loaded items are not fetched again here.
            getPodcasts(true);
        }

        handler = new Handler();

        timer = new Runnable() {
            @Override
            public void run() {
                updatePodcastPosition();
            }
        };

        seekBar = footerView.findViewById(R.id.nowPlayingSeekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    seekTo = progress;

                    // Splits seconds into minutes and seconds; for example progress 125 gives m =
                    // 2 and s = 5, shown as "02:05".
                    int m = (seekTo < 60) ? 0 : (int) Math.floor(seekTo / 60);
                    int s = seekTo - (m * 60);

                    TextView posTxt = footerView.findViewById(R.id.nowPlayingCurrent);
                    posTxt.setText(String.format("%02d", m) + ":" + String.format("%02d", s));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the periodic update so it cannot overwrite the thumb position during the
                // drag.
                stopUpdateTimer();
                seekTo = -1;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the user actually moved the thumb; the bar counts seconds, so
                // 125 becomes a seek to 125000 ms.
                if(seekTo != -1) {
                    MainApplication mainApplication = (MainApplication) getActivity().getApplication();
                    mainApplication.musicSrv.seek(seekTo * 1000);

                    if(mainApplication.musicSrv.isPlaying())
                    {
                        Log.d("Dentaltown", "Starting Timer after Seek");
                        startUpdateTimer();
                    }
                }
                else if(((MainApplication) getActivity().getApplication()).musicSrv.isPlaying()) {
                    startUpdateTimer();
                }
            }
        });

        playPausebutton = footerView.findViewById(R.id.nowPlayingPlayPauseButton);
        playPausebutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ImageButton button = (ImageButton) view;
                MainApplication mainApplication = (MainApplication) getActivity().getApplication();

                // The button's selected state stands for "playing", so it is cleared on pause and
                // set on resume.
                if(mainApplication.musicSrv.isPlaying())
                {
                    mainApplication.pausePodcast();
                    stopUpdateTimer();
                    button.setSelected(false);
                }
                else {
                    mainApplication.restartPodcast();
                    startUpdateTimer();
                    button.setSelected(true);
                }
            }
        });

        // On M and later the floating icon is set up only if overlay permission is already
        // granted; older versions need no runtime grant.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(getActivity())) {
                setupPodcastIcon();
            }
        } else {
            setupPodcastIcon();
        }

        emptyView.setText("There are currently no podcasts available. We frequently update our content, check back again at a later time.");

        // Syncs the footer with any podcast the service is already playing when this view is
        // created.
        updatePodcastPosition();
        updateFooter();

        // Auto-refresh:
        if (refreshOnLoad) {
            // Runs when the base class asks for a refresh on load, whether or not saved state
            // exists.
            getPodcasts(true);
        }
    }


    /**
     * With clearList true the response replaces the list; with false it is appended, as loadMore
     * does. The page comes from currentPage, and memberID is "0" when logged out, otherwise the
     * stored memberId (or "" if none is stored).
     */
    public void getPodcasts(final boolean clearList) {

      Log.d("Dentaltown", "Get Podcasts");

        SharedPreferences prefs = getActivity().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        RequestParams params = new RequestParams();
        params.put("postsPerPage", AppProperties.property(getActivity(), "TopicsPerPage"));
        params.put("pagenbr", "" + currentPage);
        params.put("siteID", AppProperties.property(getActivity(), "SiteId"));
        String memberId = "0";
        if (User.getInstance().isLoggedIn()) {
            memberId = prefs.getString("memberId", "");
        }
        params.put("memberID", memberId);


        setRefreshing(true);
        new RestClient(getActivity()).get("jGetAllBlogPostsWithMedia", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject json) {
                // The fragment has been detached, so the response is dropped; onFinish still runs
                // afterwards.
                if (getActivity() == null)
                    return;

                if (clearList) {
                    // Clearing inside the callback keeps the old rows on screen until new data
                    // arrives.
                    items.clear();
                }

                JsonArray blogs = json.getAsJsonArray("BlogPosts");

                if (blogs != null && blogs.size() > 0) {
                    JsonArray content;
                    for (int i = 0; i < blogs.size(); i++) {
                        content = blogs.get(i).getAsJsonArray();

                        // The date is cut down to its digits and dots, for example "x(123)"
                        // becomes "123", then read as milliseconds since the epoch; an empty
                        // result leaves postDate empty.
                        String podcastDate = (content.get(8).isJsonNull() ? "" : content.get(8).getAsString());
                        podcastDate = podcastDate.replaceAll("[^\\d.]", "");
                        Date fetchDate = podcastDate.isEmpty() ? null : new Date(Long.parseLong(podcastDate));
                        // Formats as abbreviated month, day and year in the MST zone.
                        SimpleDateFormat df = new SimpleDateFormat("MMM d, yyyy");
                        df.setTimeZone(TimeZone.getTimeZone("MST"));

                        BlogPost b = new BlogPost();
                        // Each post arrives as a positional array: indices 0 to 8 are blog id,
                        // image, blog title, member id, display name, post id, post title, content
                        // and date.
                        b.blogId = content.get(0).isJsonNull() ? "" : content.get(0).getAsString();
                        b.blogImage = content.get(1).isJsonNull() ? "" : content.get(1).getAsString();
                        // Title and content text are entity-decoded, converted from HTML to plain
                        // text and trimmed.
                        b.blogTitle = content.get(2).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(content.get(2).getAsString())).toString().trim();
                        b.memberId = content.get(3).isJsonNull() ? "" : content.get(3).getAsString();
                        b.displayName = content.get(4).isJsonNull() ? "" : content.get(4).getAsString();
                        b.blogPostId = content.get(5).isJsonNull() ? "" : content.get(5).getAsString();
                        b.blogPostTitle = content.get(6).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(content.get(6).getAsString())).toString().trim();
                        b.blogContent = content.get(7).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(content.get(7).getAsString())).toString().trim();
                        b.postDate = (fetchDate == null) ? "" : df.format(fetchDate);
                        // Left empty here; the media pass below fills it.
                        b.podcasts = new ArrayList<Podcast>();

                        items.add(b);
                    }

                }
                else{
                    Log.d("Dentaltown", "Blog Post Array is null");
                }

                JsonArray podcasts = json.getAsJsonArray("BlogPostMediaItems");

                if (podcasts != null && podcasts.size() > 0) {
                    JsonArray content;
                    for (int i = 0; i < podcasts.size(); i++) {
                        // Each media item is also positional: indices 0 to 8 are id, post id,
                        // media type, media id, title, viewed flag, URL, duration and size.
                        content = podcasts.get(i).getAsJsonArray();
                        Podcast p = new Podcast();
                        p.podcastId = content.get(0).isJsonNull() ? "" : content.get(0).getAsString();
                        p.blogPostId = content.get(1).isJsonNull() ? "" : content.get(1).getAsString();
                        p.mediaTypeId = content.get(2).isJsonNull() ? "" : content.get(2).getAsString();
                        p.mediaId = content.get(3).isJsonNull() ? "" : content.get(3).getAsString();
                        p.mediaTitle = content.get(4).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(content.get(4).getAsString())).toString().trim();
                        // A null viewed flag counts as not viewed.
                        p.viewedByMember = content.get(5).isJsonNull() ? false : content.get(5).getAsBoolean();
                        p.mediaUrlString = content.get(6).isJsonNull() ? "" : content.get(6).getAsString();
                        p.fileDuration = content.get(7).isJsonNull() ? "" : content.get(7).getAsString();
                        p.fileSize = content.get(8).isJsonNull() ? "" : content.get(8).getAsString();

                        // Only a non-empty duration is converted for display.
                        if(p.fileDuration != null && !p.fileDuration.isEmpty())
                            p.fileDuration = DateUtility.fileDurationToTime(p.fileDuration);

                        // The search covers every loaded post, including earlier pages when
                        // appending; a media item whose post is not found is dropped.
                        BlogPost b = getBlogPostById(p.blogPostId);

                        if(b != null){
                            // The media item inherits the formatted date of its post.
                            p.postDate = b.postDate;
                            b.podcasts.add(p);
                        }
                    }
                }
                else{
                    Log.d("Dentaltown", "Podcasts Array is null");
                }
            }

            @Override
            public void onFailure() {
                Log.d("Dentaltown", "Get Podcasts Failed");
            }

            @Override
            public void onFinish() {
                // Runs after both success and failure, so the list is redrawn and the spinner
                // stops either way.
                adapter.notifyDataSetChanged();
                setRefreshing(false);
            }
        });
    }

    @Override
    public void onListItemClick (ListView l, View v, int position, long id)
    {
        // Rows hold BlogPost objects, and the whole post is sent to the detail activity with
        // "previous" marking where it came from.
        BlogPost blog = (BlogPost)l.getAdapter().getItem(position);
        Log.d("what is it", blog.blogPostId);

        Bundle bundle = new Bundle();
        Intent blogPostIntent = new Intent(getActivity(), BlogListViewActivity.class);
        blogPostIntent.putExtra("com.syrefen.dentaltown.BLOGPOST", blog);
        blogPostIntent.putExtra("previous","podcasts");
        startActivity(blogPostIntent);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
       // A pull-to-refresh replaces the list instead of appending to it.
       getPodcasts(true);
    }

    @Override
    public void loadMore() {
        // Paging appends to the current list.
        getPodcasts(false);
    }

    /**
     * Linear, case-insensitive search over the loaded posts; returns the first match or null.
     * blogPostId is never null here because getPodcasts stores "" in place of JSON null.
     */
    private BlogPost getBlogPostById(String id)
    {
        for(int i=0; i<items.size(); i++)
        {
            BlogPost b = (BlogPost)items.get(i);
            if(b.blogPostId.equalsIgnoreCase(id))
            {
                return b;
            }
        }
        return null;
    }

    /**
     * Reads position and duration in milliseconds and converts them to whole seconds, for example
     * 185000 ms gives d = 185 and m = 3, shown as "03:05". The seek bar's max and progress are
     * also in seconds, matching the conversion back to milliseconds in onStopTrackingTouch.
     */
    public void updatePodcastPosition()
    {
        // The timer can fire after the fragment is detached, so it stops quietly then and does not
        // re-post.
        if (getActivity() == null || getActivity().getApplication() == null) return;

        MainApplication mainApplication = (MainApplication) getActivity().getApplication();

        if(mainApplication.musicSrv != null && mainApplication.musicSrv.podcast != null && mainApplication.musicSrv.blogPost != null) {
            int currentPodcastPosition = mainApplication.musicSrv.getCurrentPosition();
            int podcastDuration = mainApplication.musicSrv.getDuration();
            int d = (int) Math.floor(podcastDuration / 1000);
            int m = (podcastDuration < 60) ? 0 : (int) Math.floor(d / 60);

            TextView durTxt = footerView.findViewById(R.id.nowPlayingDuration);
            durTxt.setText(String.format("%02d", m) + ":" + String.format("%02d", d - (m * 60)));

            seekBar.setMax(d);

            int sec = (int) Math.floor(currentPodcastPosition / 1000);
            int min = (sec < 60) ? 0 : (int) Math.floor(sec / 60);

            TextView posTxt = footerView.findViewById(R.id.nowPlayingCurrent);
            posTxt.setText(String.format("%02d", min) + ":" + String.format("%02d", sec - (min * 60)));

            seekBar.setProgress(sec);

            if(mainApplication.musicSrv.isPlaying())
            {
                playPausebutton.setSelected(true);
            }
            else
                playPausebutton.setSelected(false);


            // Re-posts while the service is still preparing or is playing; once prepared and
            // paused the loop ends until startUpdateTimer is called again.
            if(!mainApplication.musicSrv.isPrepared() || mainApplication.musicSrv.isPlaying())
            {
                handler.postDelayed(timer, 1000);
            }
        }
        else{
            // With no podcast loaded, the footer is hidden and the timer is stopped.
            updateFooter();
        }
    }

    private void startUpdateTimer()
    {
        // The first tick comes one second after this call, not at once.
        handler.postDelayed(timer, 1000);
    }

    private void stopUpdateTimer()
    {
        // Removes every pending post of the timer Runnable.
        handler.removeCallbacks(timer);
    }

    /**
     * Shows the footer only when both the podcast and its post are known; the artwork URL is the
     * uploads base, then memberId, then "/blog/", then the image name.
     */
    private void updateFooter() {
        MainApplication mainApplication = (MainApplication) getActivity().getApplication();

        if(mainApplication.musicSrv != null &&  mainApplication.musicSrv.podcast != null && mainApplication.musicSrv.blogPost != null && mainApplication.musicSrv.blogPost.blogPostTitle != null && mainApplication.musicSrv.podcast.podcastId != null) {
            footerView.setVisibility(View.VISIBLE);

            ImageView img = footerView.findViewById(R.id.nowPlayingImage);
            Picasso.get().load(AppProperties.property(getActivity(), "UserUploadsUrl") + mainApplication.musicSrv.blogPost.memberId + "/blog/" + mainApplication.musicSrv.blogPost.blogImage).into(img);
            TextView title = footerView.findViewById(R.id.nowPlayingTitle);
            title.setText(mainApplication.musicSrv.podcast.mediaTitle);
            // Selecting the TextView lets it scroll if the layout uses marquee ellipsizing.
            title.setSelected(true);

            if (mainApplication.musicSrv.isPlaying()) {
                startUpdateTimer();
            }
        }
        else
        {
            footerView.setVisibility(View.GONE);
            stopUpdateTimer();
        }
    }

    /**
     * Called when the user presses the 'play' button on a post:
     *
     * @param podcast
     */
    @Override
    public void onPlayPodcast(Podcast podcast, BlogPost blogPost) {
        // Stored first because playback may be postponed until the permission result.
        currentPodcast = podcast;
        currentBlogPost = blogPost;

        // Without overlay permission, the settings screen is opened and playback is left to
        // onActivityResult.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getActivity())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getActivity().getApplication().getPackageName()));
                // OVERLAY_PERMISSION must match the check in onActivityResult.
                startActivityForResult(intent, MainActivity.OVERLAY_PERMISSION);
                return;
            }
        }

        playPodcast();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On a grant, sets up the icon and plays the podcast stored by onPlayPodcast.
        if (requestCode == MainActivity.OVERLAY_PERMISSION) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(getActivity())) {
                    setupPodcastIcon();
                    playPodcast();
                }
            }       // don't handle the else here, if they didn't click yes, we'll open it again whiel they use the app
        }
    }

    /**
     * Does nothing if the music service is not yet available.
     */
    public void setupPodcastIcon() {
        MainApplication mainApplication = (MainApplication) getActivity().getApplication();
            if(mainApplication.musicSrv != null) {
                mainApplication.musicSrv.initPodcastIcon();
            }
    }

    /**
     * Relies on onPlayPodcast having set currentPodcast and currentBlogPost beforehand.
     */
    public void playPodcast() {
        ((MainApplication) getActivity().getApplication()).playPodcast(currentPodcast, currentBlogPost);
        updateFooter();
        startUpdateTimer();
        playPausebutton.setSelected(true);
    }

    /**
     * Actual LifeCycle && Framework Methods:
     * ===========================================================================================
     */

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the update loop; the first tick stops itself unless audio is playing or
        // preparing.
        startUpdateTimer();
    }

    @Override
    public void onPause() {
        // Stopped before pausing so the loop does not keep touching views in the background.
        stopUpdateTimer();


        // Stop the downloads of the visible rows:
        int start = getListView().getFirstVisiblePosition();
        // Visible positions map to child views by subtracting the first visible position; each
        // row's running download thread is interrupted and its reference cleared.
        for (int i = start, j = getListView().getLastVisiblePosition(); i <= j; i++) {
            View view = getListView().getChildAt(i - start);
            if (view != null) {
                PodcastsListAdapter.ViewHolder holder = (PodcastsListAdapter.ViewHolder) view.getTag();
                if (holder != null && holder.downloadThread != null) {
                    holder.downloadThread.interrupt();
                    holder.downloadThread = null;
                }
            }
        }

        super.onPause();
    }

    /**
     * Redraws the rows; forceRefresh only sets the spinner state and starts no fetch.
     */
    public void onSectionSelected(boolean forceRefresh) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            setRefreshing(forceRefresh);
        }
    }

    /**
     * Redraws the rows and always hides the spinner.
     */
    public void onSectionUnselected() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            setRefreshing(false);
        }
    }

    /**
     * Runs the base refresh and empties the list without fetching; a later getPodcasts or refresh
     * reloads it.
     */
    public void reset() {
        super.onRefresh();
        items.clear();
        adapter.notifyDataSetChanged();
    }

}
