/*
 * Lists topics from jGetTopicsBySubscriptionsAndDate with display type "ac" over a fixed 30-day
 * range and opens a tapped topic at a computed page. onViewCreated builds the adapter, sets up the
 * header and loads the first page when nothing is loaded. getActiveTopicsExtended overrides the
 * inherited loader: it sends the page and range, then maps each positional row of "Topics" into a
 * Topic in the shared items list. onRefresh replaces that list and loadMore appends to it. Reply
 * counts are stored with grouping separators, which the click handler strips before computing the
 * page.
 */
package com.syrefen.dentaltown.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.TopicViewActivity;
import com.syrefen.dentaltown.listadapters.ActiveTopicListAdapter;
import com.syrefen.dentaltown.models.Topic;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.DateUtility;
import com.syrefen.dentaltown.utils.HtmlUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ActiveCasesFragment extends DT_ListFragment {
    private static final String LOG_TAG = ActiveTopicFragment.class.getSimpleName();
    private ActiveTopicListAdapter adapter;
    /**
     * Captured in onViewCreated and used for the adapter, the app properties and the RestClient;
     * the success callback checks it before changing the list.
     */
    private Activity mActivity;


    /**
     * Stores the two strings in the arguments bundle under "param1" and "param2".
     */
    public static ActiveCasesFragment newInstance(String param1, String param2) {
        ActiveCasesFragment fragment = new ActiveCasesFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {
        // Taken before the superclass setup so everything below can use it.
        mActivity = getActivity();
       super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            // Built only when the fragment has an activity.
            adapter = new ActiveTopicListAdapter(mActivity, R.layout.list_active_topic, items);
            adapter.handlingRecentActivity = false;
            setListAdapter(adapter);
        }
        headerLayout.setVisibility(View.VISIBLE);
        headerDivider.setVisibility(View.VISIBLE);
        // Shows the header and hides the filter button, because the range here is fixed.
        filterButton.setVisibility(View.GONE);
        topicDescription = "Active Cases";
        // dateRange is sent as dayCount, so the header text below and the query both mean 30 days;
        // change them together.
        dateRange = "30";
        topicDescriptor.setText(topicDescription + " - Last 30 Days");

        // Loads only on a fresh creation with an empty list; after a restore, or with rows already
        // present, no request starts here.
        if (savedInstanceState == null && items.size() <= 0) {
            getActiveTopicsExtended(true);
        }

        emptyView.setText("No Active Cases found within the last 30 days...");
    }


    @Override
    public void getActiveTopicsExtended(final boolean clearList) {
        Log.d("Dentaltown", "Get Active Cases");

        RequestParams params = new RequestParams();
        JsonObject innerObj = new JsonObject();

        innerObj.addProperty("displayType","ac");
        innerObj.addProperty("endDate","");
        innerObj.addProperty("dayCount",dateRange);
        innerObj.addProperty("pageNbr", currentPage);
        innerObj.addProperty("PostsPerPage", AppProperties.property(mActivity, "TopicsPerPage"));

        JsonObject outerObj = new JsonObject();
        outerObj.add("args", innerObj);

        Log.d("inner obj",innerObj.toString());

        params.put("args", outerObj.toString());

        setRefreshing(true);
        new RestClient(mActivity).get("jGetTopicsBySubscriptionsAndDate", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject json) {

                Log.d("Active topics", json.toString());

                if (mActivity == null) return;
                if (clearList) {
                    items.clear();
                }
                JsonArray topics = json.getAsJsonArray("Topics");
                Log.d("topic array", String.valueOf(topics));

                if (topics == null || topics.size() <= 0) {
                    Log.d("Dentaltown", "Active Cases Array is null");
                    // dateDescription is an inherited field that is not set in this class, so the
                    // message uses whatever value the superclass holds.
                    emptyView.setText("No Active Cases Found Within the " + dateDescription + "...");
                } else {
                    for (int i=0; i<topics.size(); i++) {

                        // Columns: 0 place, 1 local, 2 topic id, 3 reply id, 4 subject, 5 message,
                        // 6 replies, 7 views, 8 post date, 9 last post time, 10 icon, 11 forum id,
                        // 12 forum, 13 case, 14 media type, 15 poll, 16 thumbs, 18 starter, 19
                        // starter id, 24 display name, 28 poster file, 30 video file, 33 locality,
                        // 34 location id, 36 last poster.
                        JsonArray topicJson = topics.get(i).getAsJsonArray();
                        Date endDate = new Date();
                        Date startDate = new Date();

                        String dateString = "";
                        if (topicJson.get(9).isJsonNull()) {
                            dateString = "0";
                        } else {
                            dateString = topicJson.get(9).getAsString();
                        }
                        // Keeps only digits and dots and reads the result as milliseconds; a null
                        // time becomes 0.
                        Long epoch = Long.parseLong(dateString.replaceAll("[^\\d.]", ""));
                        startDate = new Date(epoch);
                        // Whole seconds since the last post, truncated: a post 90,500 ms ago gives
                        // 90.
                        long timeSinceLastPost = (endDate.getTime() - startDate.getTime()) / 1000;


                        // dateString, epoch and startDate are reused for the post date, so
                        // timeSinceLastPost has to be computed before this overwrite.
                        if (topicJson.get(8).isJsonNull()) {
                            dateString = "0";
                        } else {
                            dateString = topicJson.get(8).getAsString();
                        }
                        epoch = Long.parseLong(dateString.replaceAll("[^\\d.]", ""));
                        startDate = new Date(epoch);
                        // Month and day are not zero-padded.
                        SimpleDateFormat postDateFormatter = new SimpleDateFormat("M/d/yyyy");

                        Topic topic = new Topic();
                        topic.place = topicJson.get(0).isJsonNull() ? "" : topicJson.get(0).getAsString();
                        topic.topicId = topicJson.get(2).isJsonNull() ? "" : topicJson.get(2).getAsString();
                        topic.replyId = topicJson.get(3).isJsonNull() ? "" : topicJson.get(3).getAsString();
                        topic.subject = topicJson.get(4).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(topicJson.get(4).getAsString())).toString();
                        topic.message = topicJson.get(5).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(topicJson.get(5).getAsString())).toString();
                        // A null count becomes 0, and values are formatted with grouping
                        // separators in the default locale, so 12345 becomes "12,345".
                        topic.replyCount = String.format("%,d", topicJson.get(6).isJsonNull() ? 0 : Integer.parseInt(topicJson.get(6).getAsString()));
                        topic.viewCount = String.format("%,d", topicJson.get(7).isJsonNull() ? 0 : Integer.parseInt(topicJson.get(7).getAsString()));
                        topic.thumbCount = String.format("%,d", topicJson.get(16).isJsonNull() ? 0 : Integer.parseInt(topicJson.get(16).getAsString()));
                        topic.postDate = postDateFormatter.format(new Date(startDate.getTime())).toString();
                        topic.timeSinceLastPost = timeSinceLastPost;
                        topic.abbreviatedTimeSinceLastPost = DateUtility.secondsToTime(topic.timeSinceLastPost, true);
                        topic.icon = topicJson.get(10).isJsonNull() ? "" : topicJson.get(10).getAsString();
                        topic.displayName = topicJson.get(24).isJsonNull() ? "" : topicJson.get(24).getAsString();
                        topic.forumId = topicJson.get(11).isJsonNull() ? "" : topicJson.get(11).getAsString();
                        topic.forum = topicJson.get(12).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(topicJson.get(12).getAsString())).toString();
                        // Fixed values that are not read from the response.
                        topic.isPinned = false;
                        topic.isClosed = false;
                        topic.isCase = topicJson.get(13).isJsonNull() ? false : topicJson.get(13).getAsBoolean();
                        // Must be set before videoUrl and posterImage, which put the last poster's
                        // id in their paths.
                        topic.lastPostBy = topicJson.get(36).isJsonNull() ? "" : topicJson.get(36).getAsString();
                        topic.mediaTypeId = topicJson.get(14).isJsonNull() ? "" : topicJson.get(14).getAsString();
                        topic.isPoll = topicJson.get(15).isJsonNull() ? false : topicJson.get(15).getAsBoolean();
                        topic.starter = topicJson.get(18).isJsonNull() ? "" : topicJson.get(18).getAsString();
                        topic.startUserId = topicJson.get(19).isJsonNull() ? "" : topicJson.get(19).getAsString();
                        topic.videoUrl = topicJson.get(30).isJsonNull() ? "" : "https://media.forum.example/UserMedia/" + topic.lastPostBy + "/" + topicJson.get(30).getAsString();

                        String posterImage = topicJson.get(28).isJsonNull() ? "" : topicJson.get(28).getAsString();

                        topic.isLocal = topicJson.get(1).isJsonNull() ? false : topicJson.get(1).getAsBoolean();
                        topic.locationID = topicJson.get(34).isJsonNull() ? "" : topicJson.get(34).getAsString();
                        topic.locality = topicJson.get(33).isJsonNull() ? "" : topicJson.get(33).getAsString();

                        if (!posterImage.isEmpty()) {
                            // A case's opening post (reply id "0") takes its poster from the Cases
                            // folder keyed by topic id. Topic 55 with file a.jpg gives
                            // …/Cases/55/a.jpg, while other posts use the images folder keyed by
                            // lastPostBy.
                            if (topic.isCase && topic.replyId.equals("0")) {
                                topic.posterImage = "https://www.forum.example/MessageBoard/useruploads/Cases/" + topic.topicId + "/" + posterImage;
                            } else {
                                topic.posterImage = "https://www.forum.example/MessageBoard/useruploads/images/" + topic.lastPostBy + "/" + posterImage;
                            }
                        } else {
                            topic.posterImage = "";
                        }
                        topic.isPromoted = false;
                        items.add(topic);
                    }
                }
            }

            @Override
            public void onFailure() {
                // A failed request shows the same message as an empty result.
                emptyView.setText("No Active Cases Found Within the " + dateDescription + "...");
                Log.d("Dentaltown", "Get Active Cases Failed");
            }

            @Override
            public void onFinish() {
                // Redraws the list and hides the refresh indicator when the request finishes.
                adapter.notifyDataSetChanged();
                setRefreshing(false);
            }
        });
    }


    @Override
    public void onListItemClick(ListView l,
                                View v,
                                int position,
                                long id) {

        Topic item = (Topic) l.getAdapter().getItem(position);
        // Sets the static flag before the activity starts. The page is (replies + 1 for a case) /
        // 20 rounded up, at least 1. For example, a case with 39 replies gives 40/20 = page 2, one
        // with 40 replies gives page 3, and a non-case with 0 replies gives page 1.
        TopicViewActivity.setScrollToLastTopic(true);
        // replyCount is stored with grouping separators, strip them before parsing
        int startPage = Math.max(1, (int) Math.ceil((Integer.parseInt(item.replyCount.replaceAll("[^\\d]", "")) + (item.isCase ? 1 : 0)) / 20.0));

        Intent intent = new Intent(getActivity(),
                TopicViewActivity.class);
        intent.putExtra("com.syrefen.dentaltown.TOPIC_ID", item.topicId);
        intent.putExtra("com.syrefen.dentaltown.FORUM_ID", item.forumId);
        intent.putExtra("com.syrefen.dentaltown.TOPIC_SUBJECT", item.subject);
        intent.putExtra("com.syrefen.dentaltown.PAGE_NUMBER", startPage);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // Runs the inherited refresh handling, then reloads and replaces the list.
        getActiveTopicsExtended(true);
    }

    @Override
    public void loadMore() {
        // Fetches with the current currentPage and appends to the loaded topics.
        getActiveTopicsExtended(false);
    }

}
