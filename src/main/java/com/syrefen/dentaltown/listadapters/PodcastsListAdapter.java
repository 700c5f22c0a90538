/*
 * Binds blog posts to list rows in one of three modes chosen by public flags: a compact post row,
 * an expanded row with snippet and date, or a detail row that hosts a shared WebView built by
 * loadBlogPost. Under each post, getView adds one view per attached podcast. Tapping a podcast
 * view either plays video in a separate activity or hands audio to the listener, and both paths
 * report the play to the server and to analytics. The download button enqueues the file with
 * Android's DownloadManager and records it in dataSource by URL.
 * updateDownloadButtonAndProgressBar then polls the download on a background thread, which the
 * row's ViewHolder keeps so a recycled row can stop it.
 */
package com.syrefen.dentaltown.listadapters;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syrefen.dentaltown.BlogsMainActivity;
import com.syrefen.dentaltown.DT_Activity;
import com.syrefen.dentaltown.MainApplication;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.VideoActivity;
import com.syrefen.dentaltown.models.BlogPost;
import com.syrefen.dentaltown.models.Download;
import com.syrefen.dentaltown.models.Podcast;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.DT_DataSource;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PodcastsListAdapter extends ArrayAdapter<BlogPost> {
    private final Context context;
    /**
     * Read and cast to BlogPost by position, so every element must be a BlogPost or null.
     */
    private final List<Object> blogPosts;
    /**
     * Looks up, creates and deletes download records keyed by media URL; getView checks it for
     * null when drawing, but the download click handler and the polling thread call it directly,
     * so it must be set before a download is tapped.
     */
    public DT_DataSource dataSource;
    /**
     * Receives audio plays; when it is null, a tap on an audio podcast is still counted but
     * nothing is started.
     */
    public PodcastsListAdapter.PodcastsPlaybackListener mListener;
    /**
     * Mode flags read on each getView: detail takes precedence, then posts or categories, else the
     * compact row; they pick a row's visible section only when the row is inflated, so they should
     * be set before the list first draws.
     */
    public boolean handlingBlogPosts,handlingBlogCategories,handlingBlogDetail;
    /**
     * Static so the single detail WebView outlives any one row and can be moved between rows;
     * getView reparents it into the detail row.
     */
    public static WebView prerenderedWebView;


    public PodcastsListAdapter(Context context, int resource, List<Object> objects) {
        // The base adapter gets no items; getCount and getItem below read blogPosts instead, and
        // since the list is kept by reference, caller changes show once the adapter is told its
        // data changed.
        super(context, resource);

        this.context = context;

        this.blogPosts = objects;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // In detail mode, a fresh WebView is built from the first post on every call, replacing
        // the static one before it is placed into the row below.
        if(this.handlingBlogDetail) {loadBlogPost();}

        ViewHolder holder = new ViewHolder();

        final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = convertView;
        // Sections are toggled and holder fields filled only here, when a row is first inflated; a
        // recycled row keeps the section it was created with.
        if(convertView == null)
        {
            row = inflater.inflate(R.layout.list_podcast, parent, false);

            LinearLayout expanded = row.findViewById(R.id.expandedPodcasts);
            LinearLayout regular = row.findViewById(R.id.regularPodcasts);
            LinearLayout blogpostdetail = row.findViewById(R.id.blogPostDetail);
            if(handlingBlogDetail){
                regular.setVisibility(View.GONE);
                expanded.setVisibility(View.GONE);
                blogpostdetail.setVisibility(View.VISIBLE);
                holder.postcontent = row.findViewById(R.id.blogPostContent);
            }
            else if(handlingBlogPosts || handlingBlogCategories){
                regular.setVisibility(View.GONE);
                blogpostdetail.setVisibility(View.GONE);
                expanded.setVisibility(View.VISIBLE);
                holder.imageView = row.findViewById(R.id.BlogPostImageView);
                holder.title = row.findViewById(R.id.BlogTitle);
                holder.displayName = row.findViewById(R.id.BlogMetaLabel);
                holder.postdescription = row.findViewById(R.id.BlogDescription);
                holder.lastupdated = row.findViewById(R.id.LastUpdatedLabel);
            }
            else{
                regular.setVisibility(View.VISIBLE);
                expanded.setVisibility(View.GONE);
                blogpostdetail.setVisibility(View.GONE);
                holder.imageView = row.findViewById(R.id.blogPostImage);
                holder.title = row.findViewById(R.id.blogPostTitle);
                holder.displayName = row.findViewById(R.id.blogPostDisplayName);
            }
            // Present in all three modes; podcast views are rebuilt into it on every bind.
            holder.podcastsContainer = row.findViewById(R.id.podcastsContainer);
            row.setTag(holder);
        }
        else
        {
            // Reuses the holder stored on the recycled row, and the holder created above is
            // discarded.
            holder = (ViewHolder) row.getTag();
        }

        // A recycled row still holds the previous post's podcast views, so they are removed before
        // the new ones are added.
        holder.podcastsContainer.removeAllViewsInLayout();
        holder.podcastsContainer.invalidate();

        // Stops polling threads started for whatever this row showed before, so they no longer
        // touch its views; each thread ends when it sees the interrupt or is woken from its sleep.
        if (holder.downloadThread != null){
            holder.downloadThread.interrupt();
            holder.downloadThread = null;
        }
        for (Thread thread : holder.downloadThreads) {
            thread.interrupt();
        }
        holder.downloadThreads.clear();

        // A null entry skips all binding below.
        BlogPost blogPost = (BlogPost) blogPosts.get(position);

        if(blogPost != null) {

            if(this.handlingBlogPosts || this.handlingBlogCategories || this.handlingBlogDetail){
                if(this.handlingBlogDetail){
                    holder.postcontent = row.findViewById(R.id.blogPostContent);
                    if(holder.postcontent != null) {
                        int index;
                        // The layout's placeholder is swapped for the prerendered WebView at the
                        // same child index, so it keeps its place among its siblings.
                        ViewGroup parent1 = (ViewGroup) holder.postcontent.getParent();
                        index = parent1.indexOfChild(holder.postcontent);
                        parent1.removeView(holder.postcontent);
                        // A view can have only one parent, so the WebView is detached from any
                        // earlier row first; addView throws an IllegalStateException otherwise.
                        ViewGroup wvparent = (ViewGroup) prerenderedWebView.getParent();
                        if(wvparent != null){
                            wvparent.removeView(prerenderedWebView);
                        }
                        parent1.addView(prerenderedWebView,index);
                    }
                }
                else {
                    // An empty featured image hides the image view; it is shown again for posts
                    // that do have an image.
                    if (!"".equals(blogPost.featuredImage)) {
                        holder.imageView.setVisibility(View.VISIBLE);
                        Picasso.get().load(blogPost.featuredImage).into(holder.imageView);
                    } else {
                        holder.imageView.setVisibility(View.GONE);
                    };
                    // The snippet is shown with a trailing ellipsis, e.g. "Short intro" becomes
                    // "Short intro...".
                    holder.lastupdated.setText(blogPost.postDate);
                    if(blogPost.postSnippet != null)
                        holder.postdescription.setText(blogPost.postSnippet + "...");
                    holder.title.setText(blogPost.blogPostTitle);
                    holder.displayName.setText(blogPost.displayName);
                }
            }
            else{

                holder.title.setText(blogPost.blogPostTitle);
                holder.displayName.setText(blogPost.displayName);

                if("".equals(blogPost.blogImage)){
                    holder.imageView.setVisibility(View.GONE);
                }
                else{
                    holder.imageView.setVisibility(View.VISIBLE);
                    // Compact rows build the image URL as the UserUploadsUrl property + memberId +
                    // "/blog/" + blogImage.
                    Picasso.get().load(AppProperties.property(this.context, "UserUploadsUrl") + blogPost.memberId + "/blog/" + blogPost.blogImage).into(holder.imageView);
                }
            }

            if(blogPost.podcasts != null){
                for(int i = 0; i < blogPost.podcasts.size(); i++){

                    final Podcast podcast = blogPost.podcasts.get(i);
                    Log.d(" podcast? ", podcast.toString());
                    // A spacer goes between podcast views, so n podcasts add n - 1 spacers.
                    if(i>0){
                        View spacerView = inflater.inflate(R.layout.view_spacer, null);
                        holder.podcastsContainer.addView(spacerView);
                    }

                    View podcastView = inflater.inflate(R.layout.view_podcast, null);
                    TextView texttitle = (TextView) podcastView.findViewById(R.id.podcastTitle);
                    texttitle.setText(podcast.mediaTitle);

                    TextView textsubtitle = (TextView) podcastView.findViewById(R.id.podcastSubtitle);
                    // mediaTypeId "2" marks video and any other number marks audio. Example: a
                    // video with fileDuration "45:00" and an empty fileSize gives postDate + " •
                    // video • 45:00"; a null or empty duration or size is left out.
                    String subtitle = blogPost.postDate + " • " + ((Integer.parseInt(podcast.mediaTypeId) == 2) ? "video" : "audio");
                    if(podcast.fileDuration != null && !podcast.fileDuration.isEmpty())
                        subtitle += " • " + podcast.fileDuration;
                    if(podcast.fileSize != null && !podcast.fileSize.isEmpty())
                        subtitle += " • " + podcast.fileSize;
                    textsubtitle.setText(subtitle);

                    final View viewedStatus = podcastView.findViewById(R.id.podcastViewedStatus);
                    // The marker shows for podcasts the member has not viewed; INVISIBLE keeps its
                    // space, so the text beside it does not shift.
                    viewedStatus.setVisibility(podcast.viewedByMember ? View.INVISIBLE : View.VISIBLE);

                    holder.podcastsContainer.addView(podcastView);

                    podcastView.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                        Log.d("CLICKED", "CLICKED");
                        // Hidden at once on tap, without waiting for the server to record the
                        // view.
                        viewedStatus.setVisibility(View.INVISIBLE);
                        if(Integer.parseInt(podcast.mediaTypeId) == 2) {
                            playVideo(podcast);
                        }
                        else {
                            playAudio(podcast, blogPost);
                        }
                    }});

                    // The URL's last path segment names the file for both the existence check and
                    // the download destination, e.g. .../media/show12.mp3 gives show12.mp3.
                    final Uri uri = Uri.parse(podcast.mediaUrlString);

                    final String filename = uri.getLastPathSegment();
                    final boolean fileAlreadyDownloaded = checkFileExists(filename);
                    final ProgressBar downloadProgress = (ProgressBar) podcastView.findViewById(R.id.podcastDownloadProgress);
                    final ImageButton downloadButton = (ImageButton) podcastView.findViewById(R.id.podcastDownload);
                    // Copy of the holder for the click handler, so a download started from it
                    // registers its polling thread on this row's holder.
                    final PodcastsListAdapter.ViewHolder viewHolder = holder;

                    downloadButton.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {

                            // On Android 6 and later, without storage permission the click only
                            // requests permission; the user has to tap again after granting it.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (ContextCompat.checkSelfPermission(PodcastsListAdapter.this.context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    if (ActivityCompat.shouldShowRequestPermissionRationale((DT_Activity)PodcastsListAdapter.this.context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        ActivityCompat.requestPermissions((DT_Activity)PodcastsListAdapter.this.context, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, BlogsMainActivity.RESULT_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE);
                                        return;
                                    } else {
                                        ActivityCompat.requestPermissions((DT_Activity)PodcastsListAdapter.this.context, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, BlogsMainActivity.RESULT_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE);
                                        return;
                                    }
                                }
                            }

                            // Reported to the server on every tap that passes the permission
                            // check, including taps on a download that is already recorded.
                            PodcastsListAdapter.this.incrementMediaDownloads(podcast);

                            // An existing record for this URL means the download was enqueued
                            // earlier, so only the progress display is resumed.
                            Download download = PodcastsListAdapter.this.dataSource.downloadFromUrl(podcast.mediaUrlString);

                            if (download == null) {
                                DownloadManager.Request request = new DownloadManager.Request(uri);
                                request.setDescription(podcast.mediaTitle);
                                request.setTitle(podcast.mediaTitle);

                                // Saved to the public Downloads directory under the same name that
                                // checkFileExists looks for; the system notification stays after
                                // completion.
                                request.allowScanningByMediaScanner();
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

                                DownloadManager manager = (DownloadManager) PodcastsListAdapter.this.context.getSystemService(Context.DOWNLOAD_SERVICE);

                                long enqueueId = manager.enqueue(request);

                                // The DownloadManager id is stored with the URL, so later binds of
                                // this podcast find and poll the same download.
                                PodcastsListAdapter.this.dataSource.createDownload(podcast.mediaUrlString, podcast.mediaTitle, filename, enqueueId);

                                PodcastsListAdapter.this.updateDownloadButtonAndProgressBar(viewHolder, downloadButton, downloadProgress, enqueueId);
                            } else {
                                PodcastsListAdapter.this.updateDownloadButtonAndProgressBar(viewHolder, downloadButton, downloadProgress, download.getDownloadId());
                            }
                        }
                    });

                    // Sets the initial state of the button and bar: with no record, an existing
                    // file hides both and a missing file shows only the button; with a record, the
                    // status query decides.
                    Download download = null;

                    if (PodcastsListAdapter.this.dataSource != null) {
                        download = PodcastsListAdapter.this.dataSource.downloadFromUrl(podcast.mediaUrlString);
                    }

                    if (download == null) {
                        if (fileAlreadyDownloaded) {
                            downloadButton.setVisibility(View.GONE);
                            downloadProgress.setVisibility(View.GONE);
                        } else {
                            downloadButton.setVisibility(View.VISIBLE);
                            downloadProgress.setVisibility(View.GONE);
                        }
                    } else {
                        updateDownloadButtonAndProgressBar(holder, downloadButton, downloadProgress, download.getDownloadId());
                    }
                }
            }
        }

        return row;
    }


    /**
     * Builds the static WebView from the first list item's postDescription HTML, enables
     * JavaScript for the height check run after loading, and attaches a client that opens tapped
     * links outside the app. It must run before getView places prerenderedWebView in a detail row,
     * and the list must hold at least one item.
     */
    public void loadBlogPost() {
        BlogPost blogPost = (BlogPost) this.blogPosts.get(0);

        try {
            InputStream stream= this.getContext().getAssets().open("ad_content_active_topic.html");
            int size = stream.available();

            byte[] buffer = new byte[size];
            stream.read(buffer);
            stream.close();
            new String(buffer);

            prerenderedWebView = new WebView(getContext());
            prerenderedWebView.getSettings().setJavaScriptEnabled(true);

            // The base URL lets relative links and resources in the post resolve against the site.
            prerenderedWebView.loadDataWithBaseURL("https://www.dentaltown.com", blogPost.postDescription, "text/html", "UTF-8", "");
        } catch (Exception e) {
            Log.d("AD LOAD ERROR", "unable to load blog html");
        }

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Every link the page would follow is sent to an external ACTION_VIEW activity;
                // returning true keeps the WebView on the post.
                Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                view.getContext().startActivity(intent);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hide and reload the post if it still has no height a second after loading;
                // otherwise show it
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run()
                    {
                        // Cancelling inside the task ends the Timer's thread after this single
                        // run.
                        timer.cancel();
                        // evaluateJavascript has to be called on the WebView's UI thread, so the
                        // check is posted there from the timer thread.
                        prerenderedWebView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // getDocumentHeight is a script function expected in the loaded
                                // page; its result arrives as a string, so a zero height is
                                // compared as "0".
                                prerenderedWebView.evaluateJavascript("getDocumentHeight()", new ValueCallback<String>()
                                {
                                    @Override
                                    public void onReceiveValue(String height)
                                    {
                                        Log.d("Value",height);
                                        if (height.equals("0"))
                                        {
                                            prerenderedWebView.setVisibility(View.GONE);
                                            // Reloading fires onPageFinished again, so the
                                            // one-second check repeats until a non-zero height is
                                            // reported.
                                            prerenderedWebView.reload();
                                        }
                                        else
                                        {
                                            prerenderedWebView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            }
                        });
                    }
                }, 1000);

            }};
        prerenderedWebView.setWebViewClient(webViewClient);

    }

    /**
     * Returns the number of blog posts in the list
     * @see android.widget.Adapter#getCount()
     */
    public int getCount() {
        return this.blogPosts.size();
    }


    /**
     * Returns the blog post from the list
     * @see android.widget.Adapter#getItem(int)
     */
    public BlogPost getItem(int item) {
        return (BlogPost)this.blogPosts.get(item);
    }

    /**
     * Stops any audio podcast held by the application before starting VideoActivity, so audio and
     * video don't play together; the casts require the context to be an Activity whose application
     * is MainApplication.
     */
    private void playVideo(Podcast podcast) {
        ((MainApplication)((Activity)this.context).getApplication()).stopPodcast();

        this.incrementMediaPlays(podcast);

        Intent intent = new Intent(this.context, VideoActivity.class);
        // VideoActivity gets the stream URL and the title through these extras.
        intent.putExtra("com.syrefen.dentaltown.VIDEO_URL", podcast.mediaUrlString);
        intent.putExtra("com.syrefen.dentaltown.VIDEO_TITLE", podcast.mediaTitle);
        this.context.startActivity(intent);
    }

    private void playAudio(Podcast podcast, BlogPost blogPost) {
        this.incrementMediaPlays(podcast);

        if(PodcastsListAdapter.this.mListener != null) {
            // Playback itself is left to the listener, which also receives the post that the
            // podcast belongs to.
            PodcastsListAdapter.this.mListener.onPlayPodcast(podcast, blogPost);
        }
    }

    /**
     * Reports a play with a GET that sends play=true and download=false with the media and site
     * ids, ignoring its outcome; then sends the title as a Google Analytics event and as a
     * Firebase event.
     */
    private void incrementMediaPlays(Podcast podcast) {
        RequestParams params = new RequestParams();
        params.put("mediaID", podcast.mediaId);
        params.put("play", "true");
        params.put("download", "false");
        params.put("siteID", AppProperties.property(this.context, "SiteId"));

        RestClient client = new RestClient(this.context);

        client.get("jInsertMemberMediaView", params, new RestClientResponseHandler() {
            public void onFailure() {
            }

            public void onSuccess(JsonObject response) {
            }
        });

        ((MainApplication)((Activity)this.context).getApplication()).getTracker().send((new HitBuilders.EventBuilder()).setCategory("Mobile App Podcast Play").setAction(podcast.mediaTitle).setLabel("Android").build());

        Bundle bundle = new Bundle();
        bundle.putString("value", podcast.mediaTitle);
        ((MainApplication)((Activity)this.context).getApplication()).getFirebase().logEvent("Mobile_App_Podcast_Play", bundle);
    }

    /**
     * Same server call as incrementMediaPlays with the flags swapped, followed by a Google
     * Analytics event only.
     */
    private void incrementMediaDownloads(Podcast podcast) {
        RequestParams params = new RequestParams();
        params.put("mediaID", podcast.mediaId);
        params.put("play", "false");
        params.put("download", "true");
        params.put("siteID", AppProperties.property(this.context, "SiteId"));

        RestClient client = new RestClient(this.context);

        client.get("jInsertMemberMediaView", params, new RestClientResponseHandler() {
            public void onFailure() {
            }

            public void onSuccess(JsonObject response) {
            }
        });

        ((MainApplication)((Activity)this.context).getApplication()).getTracker().send((new HitBuilders.EventBuilder()).setCategory("Mobile App Podcast Download").setAction(podcast.mediaTitle).setLabel("Android").build());
    }

    /**
     * Reads the download's status once and sets the row to match, using DownloadManager's status
     * constants: 1 pending, 2 running, 4 paused, 8 successful, 16 failed. For 1, 2 and 4 it starts
     * a polling thread, after stopping any earlier one tied to the same progress bar.
     */
    private void updateDownloadButtonAndProgressBar(final PodcastsListAdapter.ViewHolder holder, final ImageButton downloadButton, final ProgressBar downloadProgress, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager)this.context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(new long[]{downloadId});

        Cursor cursor = downloadManager.query(query);
        // An id that DownloadManager no longer knows gives an empty cursor, and the views are left
        // as they were.
        if (cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex("status"));

            switch (status) {
                case 1:
                case 2:
                case 4:
                    downloadButton.setVisibility(View.GONE);
                    downloadProgress.setVisibility(View.VISIBLE);

                    // Pending and paused downloads have no advancing byte count, so the bar spins
                    // instead of filling.
                    if (status == 4 || status == 1) {
                        downloadProgress.setIndeterminate(true);
                    } else {
                        downloadProgress.setIndeterminate(false);
                    }

                    // The progress bar's tag holds the thread last started for it, so a new poller
                    // replaces rather than joins the old one for that bar.
                    if (downloadProgress.getTag() instanceof Thread) {
                        ((Thread) downloadProgress.getTag()).interrupt();
                        downloadProgress.setTag(null);
                    }

                    // Polls the download manager every half second to update the progress bar
                    holder.downloadThread = new Thread(new Runnable() {
                        public void run() {
                            boolean loop = true;

                            while(loop) {
                                // interrupted() also clears the flag; an interrupt that arrives
                                // during the sleep is caught below instead.
                                if (Thread.interrupted()) {
                                    return;
                                }

                                DownloadManager.Query query = new DownloadManager.Query();
                                query.setFilterById(downloadId);
                                Cursor c = downloadManager.query(query);
                                // A download removed from DownloadManager leaves the cursor empty
                                // and is handled like a failed one.
                                final int status = c.moveToFirst() ? c.getInt(c.getColumnIndex("status")) : 16;

                                // A failed download ends polling; its record is removed and the
                                // button is shown again so the user can retry.
                                if (status == 16) {
                                    // Deleting the record lets the next tap enqueue a fresh
                                    // download.
                                    PodcastsListAdapter.this.dataSource.deleteDownload(downloadId);
                                    ((Activity)PodcastsListAdapter.this.context).runOnUiThread(new Runnable() {
                                        public void run() {
                                            downloadButton.setVisibility(View.VISIBLE);
                                            downloadProgress.setVisibility(View.GONE);
                                        }
                                    });
                                    c.close();
                                    return;
                                }

                                if (status == 4 || status == 1) {
                                    ((Activity)PodcastsListAdapter.this.context).runOnUiThread(new Runnable() {
                                        public void run() {
                                            downloadProgress.setIndeterminate(true);
                                        }
                                    });
                                } else {
                                    ((Activity)PodcastsListAdapter.this.context).runOnUiThread(new Runnable() {
                                        public void run() {
                                            downloadProgress.setIndeterminate(false);
                                        }
                                    });
                                    int downloadBytes = c.getInt(c.getColumnIndex("bytes_so_far"));
                                    int totalBytes = c.getInt(c.getColumnIndex("total_size"));

                                    // On success the record is dropped and the loop ends after
                                    // this pass; bytes then equal the total, so progress reaches
                                    // 100 and the bar is hidden.
                                    if (c.getInt(c.getColumnIndex("status")) == 8) {
                                        PodcastsListAdapter.this.dataSource.deleteDownload(downloadId);
                                        loop = false;
                                    }

                                    // Computed in long so that bytes times 100 cannot overflow int
                                    // for large files; e.g. 2,500,000 of 10,000,000 bytes gives
                                    // 250,000,000 / 10,000,000 = 25.
                                    final int progress = (int)((long)downloadBytes * 100L / (long)totalBytes);
                                    ((Activity)PodcastsListAdapter.this.context).runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (progress >= 100) {
                                                downloadProgress.setVisibility(View.GONE);
                                            } else {
                                                downloadProgress.setProgress(progress);
                                            }

                                        }
                                    });
                                }

                                c.close();

                                try {
                                    // Polls every half second; an interrupt here, as when getView
                                    // rebinds the row, ends the loop.
                                    Thread.sleep(500L);
                                } catch (InterruptedException e) {
                                    loop = false;
                                }
                            }

                        }
                    });
                    // Kept on the holder so getView can interrupt it when the row is rebound, and
                    // on the bar so a later call for the same bar can stop it.
                    holder.downloadThreads.add(holder.downloadThread);
                    downloadProgress.setTag(holder.downloadThread);
                    holder.downloadThread.start();
                    break;
                case 8:
                    // A finished download needs no record and no button; on later binds,
                    // checkFileExists finds the file and keeps the button hidden.
                    PodcastsListAdapter.this.dataSource.deleteDownload(downloadId);
                    downloadButton.setVisibility(View.GONE);
                    downloadProgress.setVisibility(View.GONE);
                    break;
                case 16:
                    this.dataSource.deleteDownload(downloadId);

                    if (downloadProgress.getTag() instanceof Thread) {
                        ((Thread) downloadProgress.getTag()).interrupt();
                        downloadProgress.setTag(null);
                    }

                    downloadButton.setVisibility(View.VISIBLE);
                    downloadProgress.setVisibility(View.GONE);
                    // Reset so the bar spins if a later download starts on it.
                    downloadProgress.setIndeterminate(true);
            }
        }

        cursor.close();
    }

    private boolean checkFileExists(String filename) {
        // Same directory and name as the DownloadManager destination used in getView.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + filename);
        return file.exists();
    }

    /**
     * Views looked up once at inflation and stored as the row's tag; which fields are set depends
     * on the mode the row was inflated in.
     */
    public static class ViewHolder
    {
        public ImageView imageView;
        public TextView title, lastupdated;
        public TextView postdescription;
        public TextView meta;
        public WebView postcontent;
        public ViewGroup podcastsContainer;
        /**
         * The latest poller started for this row; downloadThreads holds every poller started for
         * it, so rebinding can stop them all.
         */
        public Thread downloadThread;
        public final List<Thread> downloadThreads = new ArrayList<Thread>();
        public TextView displayName;
    }

    /**
     * Implemented by whoever plays audio; receives the tapped podcast and its post.
     */
    public interface PodcastsPlaybackListener {
        void onPlayPodcast(Podcast podcast, BlogPost blogPost);
    }
}
