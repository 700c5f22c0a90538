/*
 * Shows forum activity from the last 90 days, fetched page by page from the jGetUserActivity
 * endpoint, and opens the tapped topic in TopicViewActivity. getRecentActivity builds a request
 * from the inherited currentPage and a configured page size. Its response handler turns each
 * positional JSON row into a Topic and adds it to the inherited items list that the adapter
 * displays. onResume, onSectionSelected, onRefresh and loadMore all call getRecentActivity, and
 * clearList decides whether the fetched page replaces the list or extends it. onListItemClick
 * turns a topic's formatted reply count back into a number to choose which page of the topic to
 * open.
 */
package com.syrefen.dentaltown.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.TopicViewActivity;
import com.syrefen.dentaltown.listadapters.ActiveTopicListAdapter;
import com.syrefen.dentaltown.models.Topic;
import com.syrefen.dentaltown.models.User;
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

public class RecentActivityFragment extends DT_ListFragment {
    private static final String LOG_TAG = "RecentActivityFragment";
    /**
     * Set in onAttach, or in onViewCreated if still null. It is the context for requests,
     * properties and the adapter, and onSuccess drops the response while it is null.
     */
    private Activity mActivity;

    /**
     * Intent extra key under which the tapped topic's id is passed to TopicViewActivity.
     */
    public static final String TOPIC_ID = "com.syrefen.dentaltown.TOPIC_ID";
    /**
     * Built over the same items list the response handler fills, so notifyDataSetChanged is enough
     * to show new rows.
     */
    private ActiveTopicListAdapter adapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetches only when nothing is loaded, so coming back to the fragment keeps the current
        // list instead of reloading it.
        if (this.items.size() <= 0) {
            getRecentActivity(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (mActivity == null)
            this.mActivity = getActivity();

        super.onViewCreated(view, savedInstanceState);

        // When the fragment is not attached, no adapter is made and the field stays null.
        if (getActivity() != null) {
            adapter = new ActiveTopicListAdapter(mActivity, R.layout.list_active_topic, items);
            adapter.handlingRecentActivity = true;

            setListAdapter(adapter);
        }

        emptyView.setText("No Recent Activity found within the last 90 days...");
    }

    public void onSectionSelected(boolean forceRefresh) {
        // Clears the rows and returns to page 1 before fetching. The adapter is notified first so
        // the list stops showing the old rows during the request.
        if (forceRefresh || this.items.size() <= 0) {
            this.items.clear();
            this.currentPage = 1;

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            getRecentActivity(true);
        }
    }

    public void getRecentActivity(final boolean clearList) {
        Log.d("Dentaltown", "Get Recent Activity");

        RequestParams params = new RequestParams();
        // Page size comes from app properties. The 90-day window matches the empty-view text, and
        // userId is always sent as "0".
        params.put("postsPerPage", AppProperties.property(mActivity, "TopicsPerPage"));
        params.put("pagenbr", "" + this.currentPage);
        params.put("days", "90");
        params.put("userId", "0");

        // Turned on before the request; onFinish turns it off.
        setRefreshing(true);
        new RestClient(mActivity).get("jGetUserActivity", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject obj) {
                if (mActivity == null) {
                    return;
                }

                // The list is cleared only once a response arrives, so a failed refresh keeps the
                // rows already shown.
                if (clearList)
                    items.clear();

                JsonArray array = obj.getAsJsonArray("Activity");

                if (array != null && array.size() > 0) {
                    for (int i = 0; i < array.size(); i++) {
                        // Each row is a positional array whose slots are fixed by the reads below:
                        // 0 to 6 describe the post, 7 is its date, 8 the last-post time, 9 to 19
                        // topic and forum details, 20 the picture, 22 the video and 24 the thumb
                        // count.
                        JsonArray innerArray = array.get(i).getAsJsonArray();

                        Topic topic = new Topic();
                        Date date = new Date();

                        String timeString = "0";
                        if (!innerArray.get(8).isJsonNull())
                            timeString = innerArray.get(8).getAsString();

                        // Keeps only digits and dots before parsing as epoch milliseconds, so
                        // "x123y" becomes 123. A JSON null falls back to "0", the epoch.
                        timeString = timeString.replaceAll("[^\\d.]", "");

                        Date timeSincePost = new Date(Long.parseLong(timeString));
                        // The subtraction and division happen in long arithmetic before widening
                        // to double, so a gap of 90500 ms gives 90.0 seconds.
                        double seconds = (date.getTime() - timeSincePost.getTime()) / 1000;

                        String timeStamp = "0";
                        if (!innerArray.get(7).isJsonNull())
                            timeStamp = innerArray.get(7).getAsString();

                        timeStamp = timeStamp.replaceAll("[^\\d.]", "");

                        Long timeOfDate = Long.parseLong(timeStamp);
                        Date dateOfPost = new Date(timeOfDate);
                        String formattedDate = "M/d/yyyy";
                        // Month/day/year without zero padding, formatted in the device's default
                        // time zone.
                        SimpleDateFormat sdf = new SimpleDateFormat(formattedDate);

                        topic.place = innerArray.get(0).isJsonNull() ? "" : innerArray.get(0).getAsString();
                        topic.topicId = innerArray.get(1).isJsonNull() ? "" : innerArray.get(1).getAsString();
                        topic.replyId = innerArray.get(2).isJsonNull() ? "" : innerArray.get(2).getAsString();
                        topic.subject = innerArray.get(3).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(innerArray.get(3).getAsString())).toString();
                        topic.message = innerArray.get(4).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(innerArray.get(4).getAsString())).toString();

                        // Counts are stored as grouped text in the default locale, for example
                        // 1234 becomes "1,234"; a null count becomes "0".
                        topic.replyCount = String.format("%,d", (innerArray.get(5).isJsonNull() ? 0 : Integer.parseInt(innerArray.get(5).getAsString())));
                        topic.viewCount = String.format("%,d", (innerArray.get(6).isJsonNull() ? 0 : Integer.parseInt(innerArray.get(6).getAsString())));
                        topic.thumbCount = String.format("%,d", (innerArray.get(24).isJsonNull() ? 0 : Integer.parseInt(innerArray.get(24).getAsString())));
                        topic.postDate = sdf.format(dateOfPost).toString();

                        topic.abbreviatedTimeSinceLastPost = DateUtility.secondsToTime(seconds, true);
                        topic.timeSinceLastPost = seconds;

                        topic.icon = innerArray.get(9).isJsonNull() ? "" : innerArray.get(9).getAsString();
                        topic.displayName = innerArray.get(10).isJsonNull() ? "" : innerArray.get(10).getAsString();
                        topic.forumId = innerArray.get(11).isJsonNull() ? "" : innerArray.get(11).getAsString();
                        topic.forum = innerArray.get(12).isJsonNull() ? "" : innerArray.get(12).getAsString();
                        topic.isPinned = innerArray.get(13).isJsonNull() ? false : innerArray.get(13).getAsBoolean();
                        topic.isClosed = innerArray.get(14).isJsonNull() ? false : innerArray.get(14).getAsBoolean();
                        topic.isCase = innerArray.get(15).isJsonNull() ? false : innerArray.get(15).getAsBoolean();
                        topic.lastPostBy = innerArray.get(16).isJsonNull() ? "" : innerArray.get(16).getAsString();
                        topic.mediaTypeId = innerArray.get(17).isJsonNull() ? "" : innerArray.get(17).getAsString();
                        topic.isPoll = innerArray.get(18).isJsonNull() ? false : innerArray.get(18).getAsBoolean();
                        topic.starter = innerArray.get(19).isJsonNull() ? "" : innerArray.get(19).getAsString();

                        //Set User Profile Picture
                        String userPicture = innerArray.get(20).isJsonNull() ? "" : innerArray.get(20).getAsString();
                        // This feed sets no location data and marks no row as promoted.
                        topic.isLocal = false;
                        topic.locality = "";
                        topic.locationID = "";

                        if (!userPicture.isEmpty()) {
                            // A case topic's opening post (replyId "0") takes its image from the
                            // Cases folder keyed by topic id. Every other row uses the folder of
                            // the user in lastPostBy.
                            if (topic.isCase && topic.replyId.equals("0")) {
                                topic.posterImage = "https://www.forum-site.example/MessageBoard/useruploads/Cases/" + topic.topicId + "/" + userPicture;
                            } else {
                                topic.posterImage = "https://www.forum-site.example/MessageBoard/useruploads/images/" + topic.lastPostBy + "/" + userPicture;
                            }
                        } else {
                            topic.posterImage = "";
                        }

                        String videoUrl = "";
                        // The stored file name is joined to the media base under lastPostBy. A
                        // null slot leaves videoUrl empty.
                        if (!innerArray.get(22).isJsonNull()) {
                            videoUrl = innerArray.get(22).getAsString();
                            videoUrl = "https://media.forum-site.example/UserMedia/" + topic.lastPostBy + "/" + videoUrl;
                        }

                        topic.videoUrl = videoUrl;
                        topic.isPromoted = false;

                        items.add(topic);

                    }
                } else {
                    Log.d("Dentaltown", "Recent Activity Array is null");
                }
            }

            @Override
            public void onFailure() {
                Log.d("Dentaltown", "Get Recent Activity Failed");
            }

            @Override
            public void onFinish() {
                // Redraws the list with whatever rows are present and turns off the spinner
                // started before the request.
                adapter.notifyDataSetChanged();
                setRefreshing(false);
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Topic topic = (Topic) l.getAdapter().getItem(position);

        SharedPreferences prefs = getActivity().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        // The user's saved page size wins, and the app property is used only when none is saved.
        String postsPerPage = prefs.getString("PostsPerPage", null);

        if (postsPerPage == null)
            postsPerPage = AppProperties.property(getActivity(), "TopicsPerPage");

        User user = User.getInstance();
        String isDecending = "false";

        // Descending only when the profile flag is explicitly true. A missing profile or null flag
        // counts as ascending.
        if (user.userProfile != null && User.getInstance().userProfile.isDecending != null && User.getInstance().userProfile.isDecending)
            isDecending = "true";

        // In ascending order the newest reply sits at the end, so the topic opens on its last page
        // and scrolls to the last post. Descending opens at the top.
        TopicViewActivity.setScrollToLastTopic(!Boolean.parseBoolean(isDecending));
        TopicViewActivity.setGoToLastPage(!Boolean.parseBoolean(isDecending));

        // Removes grouping separators added when the row was built, so "1,234" parses as 1234.
        topic.replyCount = topic.replyCount.replaceAll("[^\\p{Nd}]+", "");
        // A case counts one extra post. For example, 45 replies on a case with 20 posts per page
        // gives 46 posts, and ceil(2.3) = 3 pages. Zero replies still yields page 1 through
        // Math.max.
        int numberOfReplies = ((topic.isCase) ? 1 : 0) + Integer.parseInt(topic.replyCount);
        int numberOfPages = Math.max(1, (int) Math.ceil((double) numberOfReplies / (double) Integer.parseInt(postsPerPage)));

        Intent intent = new Intent(mActivity, TopicViewActivity.class);
        intent.putExtra(TOPIC_ID, topic.topicId);
        intent.putExtra("com.syrefen.dentaltown.FORUM_ID", topic.forumId);
        intent.putExtra("com.syrefen.dentaltown.TOPIC_SUBJECT", topic.subject);
        intent.putExtra("com.syrefen.dentaltown.PAGE_NUMBER", numberOfPages);

        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // Calls the base refresh first, then reloads with clearList true so the response replaces
        // the current rows.
        this.getRecentActivity(true);
    }

    @Override
    public void loadMore() {
        // Appends rather than replaces. The page requested is the inherited currentPage, which
        // this method leaves unchanged.
        getRecentActivity(false);
    }

    public void onSectionUnselected() {
        // Redraws the list and stops the spinner when the section is left, even if a request is
        // still running.
        this.adapter.notifyDataSetChanged();
        setRefreshing(false);
    }

    public void reset() {
        // Runs the base refresh step without fetching, then empties the list and redraws it.
        super.onRefresh();
        items.clear();
        adapter.notifyDataSetChanged();
    }
}
