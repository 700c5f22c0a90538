/*
 * Shows a paged, pull-to-refresh list of topics for one forum or for one location, and a flag read
 * from the fragment arguments picks which of two server feeds to use. Each fetch builds request
 * params and calls RestClient. It turns every positional JSON row into a Topic appended to the
 * inherited items list, then notifies the reused adapter and stops the refresh indicator. The
 * forum feed also fills the Forum model, the header text and the follow state. The follow icon is
 * applied through updateFollowButton once the options menu exists. Tapping a topic row opens
 * TopicViewActivity with that topic's ids, subject and the forum path.
 */
package com.syrefen.dentaltown.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.TopicViewActivity;
import com.syrefen.dentaltown.listadapters.ForumTopicsListAdapter;
import com.syrefen.dentaltown.models.Forum;
import com.syrefen.dentaltown.models.Topic;
import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.HtmlUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * List fragment whose items, currentPage, menu and emptyView come from DT_ListFragment; every
 * fetch here writes into that same items list, which the adapter also holds.
 */
public class ForumTopicsFragment extends DT_ListFragment {

    //<editor-fold desc="Fields">

    public static final String FORUM_ID = "com.syrefen.dentaltown.FORUM_ID";
    public static final String FORUM_PATH = "com.syrefen.dentaltown.FORUM_PATH";

    /**
     * Holds the forum id from the arguments; name, description, flags and path are filled only by
     * the forum feed's ParentForum row.
     */
    private Forum forum;
    private ForumTopicsListAdapter adapter;

    /**
     * Public copy of forum.path, assigned together with it when the forum feed loads.
     */
    public String forumPath;

    /**
     * True selects the location feed (getLocalTopics) and the location name for header and empty
     * text; false selects the forum feed.
     */
    public Boolean handlingLocalTopics;
    public String locationID;
    public String locationName;

    /**
     * Follow state kept apart from the menu, so it can be learned from the server before the menu
     * icon exists.
     */
    private Boolean isFollowed = false;

    private static final String LOG_TAG = "ForumTopicsFragment";
    private View headerView;

    /**
     * Cached result of getFirstNonLocalIndex, recomputed after each forum-feed request.
     */
    private int firstNonLocalIndex = 0;

    //</editor-fold>

    //<editor-fold desc="Overrides">

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Requires an arguments bundle; all four params are read as strings that default to empty.
        Bundle args = getArguments();

        forum = new Forum();
        forum.forumId = args.getString("param1", "");
        // Boolean.parseBoolean gives true only for "true" in any letter case, so an empty or
        // missing param2 selects the forum feed.
        handlingLocalTopics = Boolean.parseBoolean(args.getString("param2", ""));
        locationID = args.getString("param3", "");
        locationName = args.getString("param4", "");

        Log.d("handling? ", String.valueOf(handlingLocalTopics));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Set before super.onViewCreated runs so that call already sees it.
        autoHideListFooter = true;

        super.onViewCreated(view, savedInstanceState);

        // The header view and the adapter outlive view recreation, so they are built only once;
        // the header is still added to each new ListView.
        if(headerView == null) {
            headerView = getActivity().getLayoutInflater().inflate(R.layout.list_topic_subject_header, null);
        }

        // Passing false makes the header non-selectable, but it still takes list positions, which
        // is why onListItemClick subtracts the header count.
        getListView().addHeaderView(headerView, null, false);

        if(adapter == null) {
            adapter = new ForumTopicsListAdapter(getActivity(), R.layout.list_forum_topic, items);
        }

        adapter.handlingLocalTopics = handlingLocalTopics;
        setListAdapter(adapter);

        // With saved state the list is not refetched; only the header and empty text are redrawn
        // from the retained items and forum fields.
        if(savedInstanceState != null) {
            updateHeader();
        } else if(!handlingLocalTopics) {
            getForumTopics(true);
        } else {
            getLocalTopics(true);
        }

        // Before the forum feed returns, this shows whatever forum.name holds at that point;
        // updateHeader rewrites the same text after a load.
        emptyView.setText("No Topics Posted In " + (handlingLocalTopics ? locationName : forum.name) + "...");

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // ListView positions include header rows. With the one header added here, tapping position
        // 3 maps to adapter index 2.
        int realPosition = position - getListView().getHeaderViewsCount();
        // Rows the adapter does not report as items are ignored, so only real topics open.
        if(!adapter.isPositionTypeItem(realPosition)) return;

        Topic topic = (Topic) adapter.getItem(realPosition);

        // Launch topic view
        Intent intent = new Intent(getActivity(), TopicViewActivity.class);
        intent.putExtra("com.syrefen.dentaltown.TOPIC_ID", topic.topicId);
        intent.putExtra("com.syrefen.dentaltown.FORUM_ID", topic.forumId);
        intent.putExtra("com.syrefen.dentaltown.TOPIC_SUBJECT", topic.subject);
        // forum.path is set only by the forum feed, so this extra carries whatever the Forum holds
        // when the location feed is in use.
        intent.putExtra(ForumTopicsFragment.FORUM_PATH, forum.path);

        startActivity(intent);

    }

    @Override
    public void onRefresh() {
        // Both refresh and loadMore reuse the fetch methods; clearList true replaces the list,
        // false appends the next page at the currentPage kept by the superclass.
        super.onRefresh();

        if(!handlingLocalTopics) {
            getForumTopics(true);
        } else {
            getLocalTopics(true);
        }
    }

    @Override
    public void loadMore() {

        if(!handlingLocalTopics) {
            getForumTopics(false);
        } else {
            getLocalTopics(false);
        }

    }

    //</editor-fold>

    //<editor-fold desc="Menu">

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Enables onCreateOptionsMenu for this fragment once its activity exists.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Keeps the menu in the inherited field so updateFollowButton can reach the follow item
        // later.
        this.menu = menu;

        inflater.inflate(R.menu.menu_fragment_forum_topics, this.menu);

        if (this.menu.findItem(R.id.action_new_topic) != null) {
            // The new-topic action is hidden while the user singleton reports isTimeout.
            this.menu.findItem(R.id.action_new_topic).setVisible(!User.getInstance().isTimeout);
        }
        // Reapplies any follow state that arrived from the forum feed before the menu was created.
        updateFollowButton(isFollowed);

    }

    /**
     * Before onCreateOptionsMenu has run, menu is null and only isFollowed is set.
     */
    public void updateFollowButton(Boolean isFollowing) {
        // The field is always updated, even when the menu is null, so a later onCreateOptionsMenu
        // can apply it.
        isFollowed = isFollowing;
        if (menu != null)
            menu.findItem(R.id.action_follow).setIcon(isFollowed ? R.drawable.unsubscribe3_50 : R.drawable.subscribe3_50);

    }

    public void toggleFollowed() {
        SharedPreferences prefs = getActivity().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);

        // The target state is computed once and captured by both callbacks; isFollowed and the
        // icon change only in onSuccess, so a failed call leaves the state as it was.
        final Boolean follow = !isFollowed;

        RequestParams params = new RequestParams();
        // Both requests identify the member by the stored memberId and the forum by its id; the
        // subscribe and delete calls differ in endpoint and in the extra type fields.
        params.put("userID", prefs.getString("memberId", ""));
        params.put("subscribedID", forum.forumId);
        RestClient client = new RestClient(getActivity());

        if(follow) {

            // The subscribe call sends subType and email fields, while the delete call sends
            // subscriptionType; each uses "F" as its type value.
            params.put("subType", "F");
            params.put("email", "1");
            client.get("jSubscribe", params, new RestClientResponseHandler() {
                @Override
                public void onSuccess(JsonObject json) {
                    updateFollowButton(follow);
                    Toast.makeText(getActivity(), "You are now subscribed to this forum.", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure() {
                    Toast.makeText(getActivity(), "There was an error trying to follow this forum. Please try again later or contact support@forumapp.example if the problem persists.", Toast.LENGTH_SHORT).show();
                }
            });

        } else {

            params.put("subscriptionType", "F");
            client.get("jSubsDeleteSubscriptionBySubscribedID", params, new RestClientResponseHandler() {
                @Override
                public void onSuccess(JsonObject json) {
                    updateFollowButton(follow);
                    Toast.makeText(getActivity(), "You are no longer subscribed to this forum.", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure() {
                    Toast.makeText(getActivity(), "There was an error trying to unsubscribe from this forum. Please try again later or contact support@forumapp.example if the problem persists.", Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    //</editor-fold>

    //<editor-fold desc="API Methods">

    public void getLocalTopics(final boolean clearList) {

        // The location feed takes its request as one JSON object nested under "args" and
        // serialized into a single "args" param.
        Log.d("Dentaltown", "Get Forum Topics For " + locationID);

        // Get the preferences
        SharedPreferences prefs = getActivity().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        RequestParams params = new RequestParams();

        // Start refreshing
        setRefreshing(true);

        // Add the args to post
        JsonObject argsObject = new JsonObject();
        argsObject.addProperty("locationID", locationID);
        argsObject.addProperty("pageNumber", currentPage);
        argsObject.addProperty("forumID", forum.forumId);
        // postsPerPage is sent as the stored string, falling back to "20", while pageNumber is
        // sent as a number.
        argsObject.addProperty("postsPerPage", prefs.getString("PostsPerPage", "20"));

        // Add the global object to the request
        JsonObject globalObject = new JsonObject();
        globalObject.add("args", argsObject);
        params.put("args", globalObject.toString());

        // Make the rest call
        RestClient client = new RestClient(getActivity());
        client.get("jGetTopicsByLocation", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject json) {

                // Responses that arrive after the fragment has left its activity are dropped
                // before touching items.
                if(getActivity() == null) return;

                // Clearing happens only once a response is in, so the old rows stay visible while
                // the request is pending.
                if(clearList) {
                    items.clear();
                }

                JsonArray arr = json.getAsJsonArray("Topics");

                Topic topic;
                JsonArray node;
                String postDateString;
                String lastPostDateString;
                Date postDate;
                Date lastPostDate;
                Date now;

                // Dates are shown as month/day/year without zero padding, in the device's default
                // time zone.
                SimpleDateFormat postDateFormat = new SimpleDateFormat("M/d/yyyy");
                String formattedPostDate;
                String formattedLastPostDate;
                double timeSinceLastPost;

                // A missing or empty Topics array leaves items unchanged, or empty if clearList
                // was set.
                if(arr != null && arr.size() > 0) {

                    for(int i = 0; i < arr.size(); i++) {
                        node = arr.get(i).getAsJsonArray();

                        topic = new Topic();

                        // A null date becomes "0", i.e. the epoch. Otherwise every character
                        // except digits and dots is stripped before parsing as milliseconds, so
                        // "/Date(1500000000000)/" becomes 1500000000000.
                        postDateString = node.get(7).isJsonNull() ? "0" : node.get(7).getAsString();
                        postDate = new Date(Long.parseLong(postDateString.replaceAll("[^\\d.]", "")));
                        formattedPostDate = postDateFormat.format(postDate);

                        lastPostDateString = node.get(8).isJsonNull() ? "0" : node.get(8).getAsString();
                        lastPostDate = new Date(Long.parseLong(lastPostDateString.replaceAll("[^\\d.]", "")));
                        formattedLastPostDate = postDateFormat.format(lastPostDate);

                        now = new Date();

                        // Seconds since the last post, or -1 when older than 30 days
                        timeSinceLastPost = (now.getTime() - lastPostDate.getTime()) / 1000;
                        Calendar thirtyDaysAgo = Calendar.getInstance();
                        // The cut-off is 30 calendar days back from the current moment; anything
                        // older is marked -1 rather than given an age.
                        thirtyDaysAgo.add(Calendar.DAY_OF_YEAR, -30);
                        // The age and the 30-day cut both use lastPostDate.
                        if(lastPostDate.compareTo(thirtyDaysAgo.getTime()) < 0) {
                            timeSinceLastPost = -1;
                        }

                        // Rows are positional arrays; this feed reads up to index 30, so each row
                        // must hold at least 31 entries or JsonArray.get throws.
                        topic.topicId = node.get(1).isJsonNull() ? "" : node.get(1).getAsString();
                        topic.subject = node.get(3).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(node.get(3).getAsString())).toString().trim();
                        topic.displayName = node.get(19).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(node.get(19).getAsString())).toString().trim();
                        topic.viewCount = node.get(6).isJsonNull() ? "" : node.get(6).getAsString();
                        topic.replyCount = node.get(5).isJsonNull() ? "" : node.get(5).getAsString();
                        topic.postDate = formattedPostDate;
                        topic.lastPostDate = formattedLastPostDate;
                        topic.timeSinceLastPost = timeSinceLastPost;
                        topic.icon = node.get(9).isJsonNull() ? "" : node.get(9).getAsString();
                        topic.isPinned = node.get(13).isJsonNull() ? false : node.get(13).getAsBoolean();
                        topic.isClosed = node.get(14).isJsonNull() ? false : node.get(14).getAsBoolean();
                        topic.isCase = node.get(15).isJsonNull() ? false : node.get(15).getAsBoolean();
                        topic.caseImage = node.get(10).isJsonNull() ? "" : node.get(10).getAsString();
                        topic.mediaTypeId = node.get(17).isJsonNull() ? "" : node.get(17).getAsString();
                        topic.isPoll = node.get(18).isJsonNull() ? false : node.get(18).getAsBoolean();
                        // forumId comes from the fragment's own forum, while the forum label is
                        // read from the row itself.
                        topic.forumId = forum.forumId;
                        topic.forum = node.get(12).isJsonNull() ? "" : node.get(12).getAsString();
                        topic.message = node.get(4).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(node.get(4).getAsString())).toString();
                        topic.isPromoted = false;
                        topic.thumbCount = node.get(30).isJsonNull() ? "" : node.get(30).getAsString();

                        items.add(topic);
                    }
                }

            }

            @Override
            public void onFailure() {
                Log.d("Dentaltown", "Get Local Topics Failed");
            }

            @Override
            public void onFinish() {
                // Runs for this request as a whole, refreshing the adapter, stopping the indicator
                // and redrawing the header text.
                adapter.notifyDataSetChanged();
                setRefreshing(false);
                // The local feed never fills forum.name. The header and the empty text show
                // locationName.
                updateHeader();
            }
        });

    }

    public void getForumTopics(final boolean clearList) {

        Log.d("Dentaltown", "Get Forum Topics For " + forum.forumId);

        // Get the preferences
        SharedPreferences prefs = getActivity().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);

        RequestParams params = new RequestParams();
        // siteID and topicsPerPage come from app properties, whereas the location feed reads its
        // page size from preferences.
        params.put("siteID", AppProperties.property(getActivity(), "SiteId"));
        params.put("userID", prefs.getString("memberId", ""));
        params.put("pageNbr", "" + currentPage);
        params.put("topicsPerPage", AppProperties.property(getActivity(), "TopicsPerPage"));
        params.put("forumID", forum.forumId);

        // Start refreshing
        setRefreshing(true);

        // Make the rest call
        RestClient client = new RestClient(getActivity());
        client.get("jGetForumByID", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject json) {

                // Same detached-fragment guard as the location feed, placed before items is
                // touched.
                if(getActivity() == null) return;

                // Clear the list if we need
                if(clearList) {
                    items.clear();
                }

                // Set up the forum
                JsonArray arr = json.getAsJsonArray("ParentForum");

                // Only the first ParentForum row is used. With no row, the forum fields, header
                // and isFollowed keep their previous values.
                if(arr != null && arr.size() > 0) {
                    JsonArray node = arr.get(0).getAsJsonArray();

                    // Set up the forum node
                    forum.name = node.get(1).isJsonNull() ? "" : node.get(1).getAsString();
                    forum.description = node.get(2).isJsonNull() ? "" : node.get(2).getAsString();
                    forum.isPostable = node.get(3).isJsonNull() ? false : node.get(3).getAsBoolean();
                    forum.isClosed = node.get(6).isJsonNull() ? false : node.get(6).getAsBoolean();
                    // Assigned directly without touching the menu; updateFollowButton after the
                    // topic loop pushes it to the icon.
                    isFollowed = node.get(11).isJsonNull() ? false : node.get(11).getAsBoolean();

                    // Falls back to the forum id when the row has no path.
                    forum.path = node.get(7).isJsonNull() ? forum.forumId : node.get(7).getAsString();
                    forumPath = forum.path;

                    updateHeader();
                }

                // Start setting up the topics
                arr = json.getAsJsonArray("ChildTopic");

                // Add the topics to the list
                Topic topic;
                JsonArray node;
                String postDateString;
                String lastPostDateString;
                Date postDate;
                Date lastPostDate;
                Date now;
                Date msgDate;

                SimpleDateFormat postDateFormat = new SimpleDateFormat("M/d/yyyy");
                String formattedPostDate;
                String formattedLastPostDate;
                String msgDateString;
                double timeSinceLastPost;

                if(arr != null && arr.size() > 0) {

                    for(int i = 0; i < arr.size(); i++) {
                        node = arr.get(i).getAsJsonArray();

                        // In this feed index 15 is the post date and index 5 the last-post date.
                        postDateString = node.get(15).isJsonNull() ? "0" : node.get(15).getAsString();
                        postDate = new Date(Long.parseLong(postDateString.replaceAll("[^\\d.]", "")));
                        formattedPostDate = postDateFormat.format(postDate);

                        lastPostDateString = node.get(5).isJsonNull() ? "0" : node.get(5).getAsString();
                        lastPostDate = new Date(Long.parseLong(lastPostDateString.replaceAll("[^\\d.]", "")));
                        formattedLastPostDate = postDateFormat.format(lastPostDate);

                        now = new Date();
                        // msgDate parses the same index 5 as lastPostDate, so the age and the
                        // 30-day cut measure the same timestamp.
                        msgDateString = node.get(5).isJsonNull() ? "0" : node.get(5).getAsString();
                        msgDate = new Date(Long.parseLong(msgDateString.replaceAll("[^\\d.]", "")));

                        // Seconds since the last post, or -1 when older than 30 days
                        timeSinceLastPost = (now.getTime() - msgDate.getTime()) / 1000;
                        Calendar thirtyDaysAgo = Calendar.getInstance();
                        thirtyDaysAgo.add(Calendar.DAY_OF_YEAR, -30);
                        if(lastPostDate.compareTo(thirtyDaysAgo.getTime()) < 0) {
                            timeSinceLastPost = -1;
                        }

                        topic = new Topic();
                        topic.topicId = node.get(0).isJsonNull() ? "" : node.get(0).getAsString();
                        topic.subject = node.get(1).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(node.get(1).getAsString())).toString().trim();
                        topic.displayName = node.get(2).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(node.get(2).getAsString())).toString().trim();
                        topic.viewCount = node.get(3).isJsonNull() ? "" : node.get(3).getAsString();
                        topic.replyCount = node.get(4).isJsonNull() ? "" : node.get(4).getAsString();
                        topic.postDate = formattedPostDate;
                        topic.lastPostDate = formattedLastPostDate;
                        topic.timeSinceLastPost = timeSinceLastPost;
                        topic.icon = node.get(6).isJsonNull() ? "" : node.get(6).getAsString();
                        topic.isPinned = node.get(7).isJsonNull() ? false : node.get(7).getAsBoolean();
                        topic.isClosed = node.get(8).isJsonNull() ? false : node.get(8).getAsBoolean();
                        topic.isCase = node.get(9).isJsonNull() ? false : node.get(9).getAsBoolean();
                        topic.caseImage = node.get(10).isJsonNull() ? "" : node.get(10).getAsString();
                        topic.mediaTypeId = node.get(11).isJsonNull() ? "" : node.get(11).getAsString();
                        topic.isPoll = node.get(12).isJsonNull() ? false : node.get(12).getAsBoolean();
                        topic.forumId = forum.forumId;
                        // Topics here take the forum name just parsed from ParentForum, which is
                        // empty or stale if that array was missing.
                        topic.forum = forum.name;
                        topic.message = node.get(13).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(node.get(13).getAsString())).toString();
                        topic.isPromoted = false;

                        // Location fields default to non-local and empty so rows shorter than 19
                        // entries still have defined values.
                        topic.isLocal = false;
                        topic.locationID = "";
                        topic.locality = "";

                        // Indices 16 to 18 are read only when the row holds at least 19 entries.
                        if(node.size() >= 19) {
                            topic.isLocal = node.get(16).isJsonNull() ? false : node.get(16).getAsBoolean();
                            topic.locationID = node.get(17).isJsonNull() ? "" : node.get(17).getAsString();

                            // Overwritten by each such row, so the adapter keeps the location id
                            // of the last row that carries one.
                            adapter.locationID = topic.locationID;
                            topic.locality = node.get(18).isJsonNull() ? "" : node.get(18).getAsString();
                        }

                        // Index 19 is only read when the row has more than 19 entries. Gson's
                        // JsonArray.get throws on an out-of-range index.
                        topic.thumbCount = (node.size() <= 19 || node.get(19).isJsonNull()) ? "" : node.get(19).getAsString();

                        items.add(topic);
                    }

                } else {

                    Log.d("Dentaltown", "Topic Array is null");

                }

                // Runs whether or not topics were found, applying the isFollowed value set from
                // ParentForum.
                updateFollowButton(isFollowed);

            }

            @Override
            public void onFailure() {
                Log.d("Dentaltown", "Get Forum Topics Failed");
            }

            @Override
            public void onFinish() {

                // Recomputed after every forum-feed request, including failed ones, over whatever
                // items currently holds.
                firstNonLocalIndex = getFirstNonLocalIndex();
                // Written to a static field, so every ForumTopicsListAdapter instance reads this
                // same value.
                ForumTopicsListAdapter.firstNonLocalIndex = firstNonLocalIndex;

                adapter.notifyDataSetChanged();
                setRefreshing(false);
            }
        });


    }

    //</editor-fold>

    //<editor-fold desc="Misc Methods">

    public int getFirstNonLocalIndex() {

        // Returns the index of the first topic whose isLocal is false. For local, local, non-local
        // it returns 2.
        if(items.size() > 0) {
            int size = items.size();

            for(int i = 0; i < size; i++) {
                if(!((Topic) items.get(i)).isLocal) {
                    return i;
                }
            }
        }

        // Reached both for an empty list and when every topic is local, so either case yields 1.
        return 1;
    }

    //</editor-fold>

    private void updateHeader() {
        // Needs headerView, which is inflated in onViewCreated, so this must run after that point.
        TextView subjectLabel = (TextView) headerView.findViewById(R.id.topic_subject_header);
        if(handlingLocalTopics) {
            subjectLabel.setText(locationName);
        } else {
            subjectLabel.setText(forum.name);
        }

        // Keeps the empty-list message in step with the header, using the location name or the
        // forum name by the same flag.
        emptyView.setText("No Topics Posted In " + (handlingLocalTopics ? locationName : forum.name) + "...");
    }

}
