/*
 * Turns a mixed list of topics and ad markers into ListView rows. getItemViewType classifies each
 * element by its runtime class; getView then binds a topic row through a recycled ViewHolder or,
 * for a video-ad marker, moves one shared prerendered WebView into the row. loadad builds that
 * WebView from an asset HTML page and must have run before any video-ad row is drawn, because
 * getView reads the static prerenderedWebView. The static fields adHTML, prerenderedWebView and
 * firstNonLocalIndex are shared by every instance. Taps on a topic row compute a page number from
 * the reply count and the posts-per-page setting, then start the topic or forum screen.
 */
package com.syrefen.dentaltown.listadapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrefen.dentaltown.ForumTopicsActivity;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.TopicViewActivity;
import com.syrefen.dentaltown.fragments.ForumCategoriesFragment;
import com.syrefen.dentaltown.models.BannerAd;
import com.syrefen.dentaltown.models.NativeCustomVideoAd;
import com.syrefen.dentaltown.models.Topic;
import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.DateUtility;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ActiveTopicListAdapter extends ArrayAdapter<Topic> {

    private final Context context;
    /**
     * Holds Topic objects mixed with ad marker objects; the position in this list is the row
     * position.
     */
    private final List<Object> topics;
    /**
     * Static, so each loadad call replaces the markup for every adapter instance.
     */
    public static String adHTML;
    public LinearLayout headerLayout;
    public LinearLayout headerDivider;
    /**
     * The row at this position gets the active-topics header, but only when it is above 0; row 0
     * never gets it.
     */
    public static int firstNonLocalIndex;
    /**
     * When true, getView hides both the local and the active headers on every topic row.
     */
    public Boolean handlingRecentActivity = false;

    /**
     * These values are what getItemViewType returns and what getView switches on.
     */
    private static final int TYPE_TOPIC = 0;
    private static final int TYPE_NATIVE_CONTENT_AD = 1;
    private static final int TYPE_NATIVE_VIDEO_AD = 2;
    private static final int TYPE_BANNER_AD = 3;
    private static final int TYPE_MAX_COUNT = TYPE_BANNER_AD + 1;


    /**
     * One WebView is shared by every video-ad row; a view can have only one parent, so getView
     * detaches it before attaching it to a new row.
     */
    public static WebView prerenderedWebView;

    public ActiveTopicListAdapter(Context context, int resourceId, List<Object> topics) {

        // No list reaches the superclass; getCount and getItem read the topics field instead.
        super(context, resourceId);
        this.context = context == null ? getContext() : context;

        this.topics = topics;

    }

    /**
     * Reads the ad page from assets, puts the configured SiteId into its targeting call, then
     * builds the shared WebView and loads the page into it.
     */
    public void loadad() {

        try {
            InputStream inputStream = getContext().getAssets().open("ad_content_active_topic.html");
            // available() is taken as the whole file size and the file is read in a single call.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            adHTML = new String(buffer);
            // Example: with SiteId set to 7 the call becomes setTargeting('site_id', ['7']); the
            // replace is literal, so it only fires when the asset contains that exact text.
            String replace = "setTargeting('site_id', ['" + AppProperties.property(context, "SiteId") + "'])";
            adHTML = adHTML.replace("setTargeting('site_id', ['2'])", replace);
            Log.d("ad html", adHTML);
        } catch (Exception e) {
            Log.d("AD LOAD ERROR", "unable to load ad html");
        }
        // create the web view
        prerenderedWebView = new WebView(getContext());
        // JavaScript must be on, both for the ad script and for the getDocumentHeight() call made
        // after the page loads.
        prerenderedWebView.getSettings().setJavaScriptEnabled(true);
        // The base URL gives the inline markup an origin and resolves relative URLs within it.
        prerenderedWebView.loadDataWithBaseURL("https://www.community.example", adHTML, "text/html", "UTF-8", "");

        // Create the view client to deal with ads clicks
        WebViewClient topicAdWebViewClient = new WebViewClient() {
            // Every navigation the ad starts is handed to an ACTION_VIEW intent, and returning
            // true keeps it out of the WebView so the ad page stays loaded.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                // Deal with clicks on the ad
                Intent intent =
                        new Intent(Intent.ACTION_VIEW, request.getUrl());
                view.getContext().startActivity(intent);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // after a delay, hide and reload the ad if it rendered with no height
                Timer timer = new Timer();
                // A fresh Timer is created on each page finish and cancelled inside its own task,
                // so each timer runs once.
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        // The TimerTask runs on the timer's own thread, so the WebView call is
                        // posted to the view's UI thread.
                        prerenderedWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                prerenderedWebView.evaluateJavascript("getDocumentHeight()", new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String value) {
                                        Log.d("Value", value);
                                        // evaluateJavascript returns the result as JSON text, so a
                                        // zero height arrives as the string "0". The reload
                                        // triggers onPageFinished again, so the height is checked
                                        // every two seconds until it is nonzero.
                                        if (value.equals("0")) {
                                            prerenderedWebView.setVisibility(View.GONE);
                                            prerenderedWebView.reload();
                                        }
                                        else {
                                            prerenderedWebView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            }
                        });

                    }
                };
                // Wait 2000 ms after the page finishes before measuring its height.
                timer.schedule(task, 2000);

            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }
        };
        prerenderedWebView.setWebViewClient(topicAdWebViewClient);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView may come from a row of any type, so each branch below checks the tag's class
        // before reusing it.
        final int itemType = getItemViewType(position);

        switch (itemType) {

            case TYPE_TOPIC:

                Log.d("dentaltown", "topic. position: " + position);

                Log.d("what is it? ", position + " " + this.topics.get(position));

                ViewHolder viewHolder = new ViewHolder();

                // create topic object

                final Topic topic = (Topic) this.topics.get(position);


                if (convertView == null
                        || (convertView.getTag() instanceof NativeVideoAdViewHolder)
                        || (convertView.getTag() instanceof NativeContentAdViewHolder) || (convertView.getTag() instanceof AdViewHolder)) {
                    viewHolder = new ViewHolder();

                } else {
                    if (convertView.getTag() == null)
                        viewHolder = new ViewHolder();
                    else
                        viewHolder = (ViewHolder) convertView.getTag();
                }

                // No row to reuse: inflate the topic layout and cache all of its children in the
                // holder.
                if (convertView == null) {

                    LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = layoutInflater.inflate(R.layout.list_active_topic, parent, false);
                    viewHolder.subject = convertView.findViewById(R.id.TopicSubject);
                    viewHolder.message = convertView.findViewById(R.id.TopicMessage);
                    viewHolder.lastComment = convertView.findViewById(R.id.TopicLastComment);
                    viewHolder.typeIndicator = convertView.findViewById(R.id.TopicTypeIndicator);
                    viewHolder.image = convertView.findViewById(R.id.TopicImage);
                    viewHolder.webView = convertView.findViewById(R.id.TopicWebView);
                    viewHolder.thumbCountTextView = convertView.findViewById(R.id.thumbCountTextView);
                    viewHolder.thumbCountImage = convertView.findViewById(R.id.thumbCountIcon);
                    viewHolder.commentCountTextView = convertView.findViewById(R.id.commentCountTextView);
                    viewHolder.viewCountTextView = convertView.findViewById(R.id.viewCountTextView);
                    viewHolder.timeSinceTextView = convertView.findViewById(R.id.timeSinceTextView);
                    viewHolder.topicCategory = convertView.findViewById(R.id.topicCategory);
                    viewHolder.commentCountIcon = convertView.findViewById(R.id.commentCountIcon);
                    viewHolder.topicMetaLayout = convertView.findViewById(R.id.topicMetaLayout);
                    viewHolder.localTopicHeader = convertView.findViewById(R.id.localTopicHeader);
                    viewHolder.activeTopicHeader = convertView.findViewById(R.id.activeTopicHeader);
                    viewHolder.localTopicTextView = convertView.findViewById(R.id.localTopicLabel);
                    viewHolder.viewAllButton = convertView.findViewById(R.id.view_all_button);
                    convertView.setTag(viewHolder);

                } else {
                    // A recycled ad row cannot hold the topic layout, so a new topic layout is
                    // inflated in its place rather than reused.
                    if (convertView.getTag() instanceof NativeVideoAdViewHolder
                            || convertView.getTag() instanceof NativeContentAdViewHolder || (convertView.getTag() instanceof AdViewHolder)) {


                        viewHolder = new ViewHolder();
                        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = layoutInflater.inflate(R.layout.list_active_topic, parent, false);
                        viewHolder.subject = convertView.findViewById(R.id.TopicSubject);
                        viewHolder.message = convertView.findViewById(R.id.TopicMessage);
                        viewHolder.lastComment = convertView.findViewById(R.id.TopicLastComment);
                        viewHolder.typeIndicator = convertView.findViewById(R.id.TopicTypeIndicator);
                        viewHolder.image = convertView.findViewById(R.id.TopicImage);
                        viewHolder.webView = convertView.findViewById(R.id.TopicWebView);
                        viewHolder.thumbCountTextView = convertView.findViewById(R.id.thumbCountTextView);
                        viewHolder.thumbCountImage = convertView.findViewById(R.id.thumbCountIcon);
                        viewHolder.commentCountTextView = convertView.findViewById(R.id.commentCountTextView);
                        viewHolder.viewCountTextView = convertView.findViewById(R.id.viewCountTextView);
                        viewHolder.timeSinceTextView = convertView.findViewById(R.id.timeSinceTextView);
                        viewHolder.topicCategory = convertView.findViewById(R.id.topicCategory);
                        viewHolder.commentCountIcon = convertView.findViewById(R.id.commentCountIcon);
                        viewHolder.topicMetaLayout = convertView.findViewById(R.id.topicMetaLayout);
                        viewHolder.localTopicHeader = convertView.findViewById(R.id.localTopicHeader);
                        viewHolder.activeTopicHeader = convertView.findViewById(R.id.activeTopicHeader);
                        viewHolder.localTopicTextView = convertView.findViewById(R.id.localTopicLabel);
                        viewHolder.viewAllButton = convertView.findViewById(R.id.view_all_button);
                        convertView.setTag(viewHolder);

                    } else {
                        viewHolder = (ViewHolder) convertView.getTag();

                    }


                }

                if (topic != null) {

                    // The local-topics header appears only on row 0, and only when isLocal is
                    // exactly true; a null isLocal counts as not local.
                    if (topic.isLocal != null && topic.isLocal == true && position == 0) {
                        viewHolder.localTopicHeader.setVisibility(View.VISIBLE);
                        viewHolder.localTopicTextView.setText("Local Topics for: " + topic.locality);
                    } else {
                        viewHolder.localTopicHeader.setVisibility(View.GONE);
                    }

                    // Example: with firstNonLocalIndex 3, row 3 shows the active-topics header and
                    // every other row hides it.
                    if (position == firstNonLocalIndex && position > 0) {
                        viewHolder.activeTopicHeader.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.activeTopicHeader.setVisibility(View.GONE);
                    }


                    // Applied after the two checks above, so it overrides whatever they set.
                    if (handlingRecentActivity) {
                        viewHolder.activeTopicHeader.setVisibility(View.GONE);
                        viewHolder.localTopicHeader.setVisibility(View.GONE);
                    }

                    // compute time since last posting

                    String timeSince = DateUtility.secondsToTime(topic.timeSinceLastPost, false);

                    // topic subject

                    String s = topic.subject + " <small><i>(by " + topic.starter + ", started " + topic.postDate + ")</i></small>";

                    // Html.fromHtml renders the byline appended to the subject as small italic
                    // text inside the same TextView.
                    viewHolder.subject.setText(Html.fromHtml(s));

                    // topic message

                    String messageText = topic.message;
                    // A null or empty message is shown as "..." so the row keeps its height.
                    if (messageText == null || messageText.isEmpty())
                        messageText = "...";

                    viewHolder.message.setText(messageText);

                    // topic last comment

                    if (!(topic.replyCount.equals("0")))
                        viewHolder.lastComment.setText("Last Reply by " + topic.displayName + " ... " + timeSince);
                    else
                        viewHolder.lastComment.setText("Posted " + timeSince);


                    // Without a thumb count, the thumb icon and its label are hidden and the meta
                    // row gets a -60 left margin to close the gap they leave.
                    if (topic.thumbCount != null) {

                        viewHolder.thumbCountTextView.setText(topic.thumbCount);
                    } else {
                        viewHolder.thumbCountTextView.setVisibility(View.GONE);
                        viewHolder.thumbCountImage.setVisibility(View.GONE);
                        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        viewHolder.topicMetaLayout.setOrientation(LinearLayout.HORIZONTAL);
                        layoutParams.setMargins(-60, 5, 15, 5);
                        viewHolder.topicMetaLayout.setLayoutParams(layoutParams);
                    }

                    viewHolder.commentCountTextView.setText(topic.replyCount);
                    viewHolder.viewCountTextView.setText(topic.viewCount);
                    viewHolder.timeSinceTextView.setText(topic.abbreviatedTimeSinceLastPost);
                    viewHolder.topicCategory.setText(topic.forum);

                    // topic avatar image

                    if (topic.posterImage != null) {
                        // Only an empty string hides the avatar; a null posterImage leaves the
                        // image view as the recycled row had it.
                        if (!topic.posterImage.isEmpty()) {
                            viewHolder.image.setVisibility(View.VISIBLE);
                            Picasso.get().load(topic.posterImage).into(viewHolder.image);
                        } else {
                            viewHolder.image.setVisibility(View.GONE);
                        }
                    }


                    // video url

                    if (topic.videoUrl != null) {
                        // Builds a small HTML page around an autoplaying, muted HTML5 video; the
                        // URL is HTML-encoded so quotes in it cannot break out of the src
                        // attribute.
                        if (!topic.videoUrl.isEmpty()) {
                            viewHolder.webView.setVisibility(View.VISIBLE);
                            String videoHTML = "<html>\n" +
                                    "<head>\n" +
                                    "<script type=\"text/javascript\">" + "var bg = document.getElementById (\"bg\"); \n" + " function playbg() {\n" + "   bg.play(); \n" + " }\n" + "</script>\n" + "</head>\n" + "   <video id=\"bg\" style=\"width:380px; height:214px;\"\n" + "       controls controlsList=\"nodownload\" autoplay muted \n" + "       onload=\"playbg();\" " + "onplay=\"var s=this;setTimeout(function(){s.style.visibility='visible';},500);\"" + "\n" + "       poster=\"https://image.flaticon.com/icons/png/512/70/70776.png\">" +
                                    "       <source src=\"" + TextUtils.htmlEncode(topic.videoUrl) + "\" type=\"video/mp4\">\n" +
                                    "       Sorry, this video is not supported.\n" +
                                    "   </video>\n" +
                                    "</html>";
                            Log.d("video html", videoHTML);
                            viewHolder.webView.getSettings().setJavaScriptEnabled(true);
                            // The empty base URL means the page has no origin of its own.
                            viewHolder.webView.loadDataWithBaseURL("", videoHTML, "text/html", "UTF-8", "");
                        } else {
                            viewHolder.webView.setVisibility(View.GONE);
                        }
                    }


                }
                // Listeners are set again on every bind because rows are recycled and each
                // listener must capture this position's topic.
                viewHolder.viewAllButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ForumTopicsActivity.class);
                        intent.putExtra("com.syrefen.dentaltown.FORUM_LOCATION_ID", "");
                        intent.putExtra("com.syrefen.dentaltown.FORUM_LOCATION_NAME", "");
                        intent.putExtra(String.valueOf(ForumCategoriesFragment.FORUM_IS_LOCAL), true);
                        context.startActivity(intent);
                    }
                });

                // A tap on the subject opens the topic through gotToBeginningOfTopic; taps on the
                // message or the last-reply line go through goToLastReply.
                viewHolder.subject.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        gotToBeginningOfTopic(topic);
                    }
                });

                viewHolder.message.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        goToLastReply(topic);
                    }
                });

                viewHolder.lastComment.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        goToLastReply(topic);
                    }
                });

                // A tap on the category label opens the topic's forum.
                viewHolder.topicCategory.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        goToTopicForum(topic);
                    }
                });

                if (topic.isPromoted == true) {
                    viewHolder.typeIndicator.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.typeIndicator.setVisibility(View.GONE);
                }

                break;
            case TYPE_NATIVE_VIDEO_AD:
                Log.d("dentaltown", "native custom video ad - position: " + position);

                // A fresh row or a recycled topic row is replaced with the ad layout and tagged
                // with an AdViewHolder.
                if (convertView == null || convertView.getTag() instanceof ViewHolder) {
                    LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = layoutInflater.inflate(R.layout.list_ad_webview, parent, false);
                    AdViewHolder adHolder = new AdViewHolder();
                    convertView.setTag(adHolder);
                }

                AdViewHolder adHolder = (AdViewHolder) convertView.getTag();
                // The placeholder is found by id; after the swap below it is gone from the row, so
                // on a recycled ad row this lookup returns null and the swap is skipped.
                adHolder.webView = (WebView) convertView.findViewById(R.id.TopicWebView);

                // swap the placeholder web view for the shared prerendered ad
                if(adHolder.webView != null) {
                    // The shared view goes in at the placeholder's index so it takes the
                    // placeholder's place in the layout.
                    final ViewGroup parentView = (ViewGroup) adHolder.webView.getParent();
                    int index = parentView.indexOfChild(adHolder.webView);

                    parentView.removeView(adHolder.webView);

                    // remove the prerenderedWebView from it's parent if required
                    ViewGroup adPrerenderedWebViewParent = (ViewGroup) prerenderedWebView.getParent();
                    // Without this step addView would throw, because the shared view may still be
                    // attached to another row.
                    if (adPrerenderedWebViewParent != null)
                        adPrerenderedWebViewParent.removeView(prerenderedWebView);

                    parentView.addView(prerenderedWebView, index);
                }
                // The ad row is returned here and never reaches the topic handling below.
                return convertView;
            case TYPE_NATIVE_CONTENT_AD:
                Log.d("dentaltown", "native custom template ad - position: " + position);
                break;
        }

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {


        // BannerAd is checked first and NativeAd before NativeCustomVideoAd; anything else, null
        // included, is treated as a topic.
        Object item = this.topics.get(position);

        if (item instanceof BannerAd)
            return TYPE_BANNER_AD;

        if (item instanceof NativeAd) {
            return TYPE_NATIVE_CONTENT_AD;
        } else if (item instanceof NativeCustomVideoAd) {
            return TYPE_NATIVE_VIDEO_AD;
        }

        return TYPE_TOPIC;
    }

    /**
     * Tag for video-ad rows; getView tests for it so that such a row is never rebound as a topic
     * row.
     */
    private static final class AdViewHolder{
        WebView webView;
    }

    public static class BannerAdViewHolder {
        WebView webView;
    }


    public static class ViewHolder {
        TextView subject;
        TextView message;
        TextView lastComment;
        TextView typeIndicator;
        ImageView image;
        TextView info;
        TextView thumbCountTextView;
        ImageView thumbCountImage;
        TextView commentCountTextView;
        TextView viewCountTextView;
        TextView timeSinceTextView;
        TextView topicCategory;
        WebView webView;
        ImageView commentCountIcon;
        LinearLayout topicLayout;
        LinearLayout topicMetaLayout;
        TextView localTopicTextView;
        LinearLayout localTopicHeader;
        LinearLayout activeTopicHeader;
        Button viewAllButton;

    }

    /**
     * getView tests for this class as a recycled tag and inflates a new topic layout instead of
     * reusing such a row.
     */
    public static class NativeContentAdViewHolder {
        NativeAdView contentAdView;
        ImageView imageView;
        ImageView logoView;
        TextView headlineTextView;
        TextView bodyTextView;
        TextView advertiserTextView;
    }

    public static class NativeVideoAdViewHolder {
        ImageView posterImageView;
        ImageView playButton;
        TextView urlLabel;
        LinearLayout urlContainer;
        LinearLayout headerLayout;
        TextView bodyTextView;
        TextView advertiserTextView;
        TextView headlineTextView;
        ImageView logoView;
    }

    // navigate to top of topic being viewed
    public void gotToBeginningOfTopic(Topic topic) {

        // A posts-per-page value saved in preferences wins; without one, the app's TopicsPerPage
        // property is used.
        SharedPreferences userPreferences = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        String postsPerPage = userPreferences.getString("PostsPerPage", null);    // retrieve saved post per page or null

        if (postsPerPage == null)
            postsPerPage = AppProperties.property(context, "TopicsPerPage");   // retrieve default posts per page value

        // Both flags on TopicViewActivity are set to false before the screen starts, so it neither
        // jumps to the last page nor scrolls to the last post.
        TopicViewActivity.setScrollToLastTopic(false);
        TopicViewActivity.setGoToLastPage(false);

        // Removes every non-digit so the count can be parsed, for example "1,234" becomes "1234";
        // the cleaned value is written back into the topic and shows on later binds.
        topic.replyCount = topic.replyCount.replaceAll("[^\\p{Nd}]+", "");

        // get current page number

        double postCount = Integer.parseInt(topic.replyCount) + (topic.isCase ? 1 : 0);
        // The page is the one holding the last post. Example: 45 replies on a case topic make 46
        // posts; at 20 per page that is ceil(2.3) = 3. With 0 replies the result is max(1, 0) = 1.
        double pgs = Integer.parseInt(postsPerPage);
        int pageNumber = Math.max(1, (int) Math.ceil(postCount / pgs));

        Intent intent = new Intent(this.context, TopicViewActivity.class);
        intent.putExtra("com.syrefen.dentaltown.TOPIC_ID", topic.topicId);
        intent.putExtra("com.syrefen.dentaltown.FORUM_ID", topic.forumId);
        intent.putExtra("com.syrefen.dentaltown.TOPIC_SUBJECT", topic.subject);
        intent.putExtra("com.syrefen.dentaltown.PAGE_NUMBER", pageNumber);

        this.context.startActivity(intent);
    }

    // navigate to last reply of topic being viewed
    public void goToLastReply(Topic topic) {

        // Reads the page size the same way as gotToBeginningOfTopic; only the two
        // TopicViewActivity flags set below differ.
        SharedPreferences userPreferences = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        String postsPerPage = userPreferences.getString("PostsPerPage", null);    // retrieve saved post per page or null

        if (postsPerPage == null)
            postsPerPage = AppProperties.property(context, "TopicsPerPage");   // retrieve default posts per page value

            // The descending flag is read from the User singleton's profile.
            User currUser = User.getInstance();
            String decending = "false";
            // Descending applies only when a profile exists and its flag is exactly true.
            if (currUser.userProfile != null && User.getInstance().userProfile.isDecending != null && User.getInstance().userProfile.isDecending == true) {
                decending = "true";
            }

            // Ascending order sets both flags, so the topic opens on its last page scrolled to the
            // last post; descending clears both.
            TopicViewActivity.setScrollToLastTopic(!Boolean.parseBoolean(decending));
            TopicViewActivity.setGoToLastPage(!Boolean.parseBoolean(decending));

        topic.replyCount = topic.replyCount.replaceAll("[^\\p{Nd}]+", "");

        // get current page number

            double postCount = Integer.parseInt(topic.replyCount) + (topic.isCase ? 1 : 0);
            // Same page arithmetic as in gotToBeginningOfTopic: (replies + 1 for a case topic)
            // divided by posts per page, rounded up, minimum 1.
            double pgs = Integer.parseInt(postsPerPage);
            int pageNumber = Math.max(1, (int) Math.ceil(postCount / pgs));

        Intent intent = new Intent(this.context, TopicViewActivity.class);
        intent.putExtra("com.syrefen.dentaltown.TOPIC_ID", topic.topicId);
        intent.putExtra("com.syrefen.dentaltown.FORUM_ID", topic.forumId);
        intent.putExtra("com.syrefen.dentaltown.TOPIC_SUBJECT", topic.subject);
        intent.putExtra("com.syrefen.dentaltown.PAGE_NUMBER", pageNumber);

        this.context.startActivity(intent);
    }

    // navigate to the forum in which the topic is posted
    public void goToTopicForum(Topic topic) {

        // Only the forum id is passed, with no page or location extras.
        Intent intent = new Intent(this.context, ForumTopicsActivity.class);

        intent.putExtra("com.syrefen.dentaltown.FORUM_ID", topic.forumId);

        this.context.startActivity(intent);

    }

    @Override
    public int getCount() {

        // The count includes ad entries, so positions line up one to one with the mixed list.
        return this.topics.size();
    }

    @Override
    public Topic getItem(int position) {
        // Ad positions return a newly built empty Topic on each call, so callers never get a
        // ClassCastException but also never get the same object twice.
        return this.topics.get(position) instanceof Topic ? (Topic) this.topics.get(position) : new Topic();

    }
}
