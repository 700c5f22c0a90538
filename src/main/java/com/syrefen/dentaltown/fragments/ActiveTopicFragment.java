/*
 * Shows a paged list of active forum topics fetched from a REST endpoint, with ad rows mixed into
 * the same list, and opens a topic at a computed page when a row is tapped. A fetch builds request
 * parameters from the saved category, day range and currentPage, and its success handler turns
 * each JSON row into a Topic appended to the shared items list. The finish handler then refreshes
 * the adapter, places ads from the banner settings of that response, and publishes the first
 * non-local topic position to the adapter class. The fields adIndex, bannerFrequency and
 * loadedAdSections carry ad placement between loadAds, determineNextSectionToInsertAd and
 * insertAd, so refreshing must clear loadedAdSections along with the items. The adapter is created
 * in onViewCreated, so fetches are expected to start only after it.
 */
package com.syrefen.dentaltown.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.TopicViewActivity;
import com.syrefen.dentaltown.listadapters.ActiveTopicListAdapter;
import com.syrefen.dentaltown.models.NativeCustomVideoAd;
import com.syrefen.dentaltown.models.Topic;
import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.DateUtility;
import com.syrefen.dentaltown.utils.HtmlUtility;
import com.syrefen.dentaltown.utils.JsonUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ActiveTopicFragment extends DT_ListFragment {
    private static final String LOG_TAG = "ActiveTopicFragment";
    private ActiveTopicListAdapter adapter;
    /**
     * Position in the combined list of the first ad slot; set from every banner row of a response,
     * so the last row wins, and a null value there becomes 1.
     */
    private int adIndex = 0;
    private int firstNonLocalIndex = 0;
    /**
     * Distance in list positions between ad slots after adIndex; 0 disables ads, because loadAds
     * runs only when this is above 0.
     */
    private int bannerFrequency = 0;
    /**
     * Computed by loadAds and read by determineNextSectionToInsertAd to detect the single-ad case
     * of a short list.
     */
    private int numberOfAdsToLoad = 0;
    private String bannerUrl = "";
    /**
     * Positions that already hold an ad, stored as decimal strings; insertAd adds to it, and both
     * slot searches skip positions found here so no slot is filled twice.
     */
    private ArrayList<String> loadedAdSections;
    /**
     * Kept so the response handlers can see whether the fragment is still attached; onDetach sets
     * it back to null.
     */
    private Activity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // An answer that arrives after this is ignored by the check on mActivity.
        mActivity = null;
    }

    /**
     * Restores the saved category and date range, picks a site-dependent default range when none
     * is saved, then builds the adapter over the shared items list and fills the header text.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        showSortHeader = true;
        loadedAdSections = new ArrayList<>();
        SharedPreferences prefs = getActivity().getSharedPreferences(("UserPreferences"), Context.MODE_PRIVATE);
        topicCategory = prefs.getString("topicCategory", "at");
        dateRange = prefs.getString("dateRange", null);
        topicDescription = prefs.getString("topicDescription", "Active Topics");
        dateDescription = prefs.getString("dateDescription", "Last 24 Hours");

        // getString can still return null when null was stored for the key, so the category falls
        // back to the same default as the getString call.
        if (topicCategory == null) {
            topicCategory = "at";
            topicDescription = "Active Topics";
        }
        // With no saved range, the SiteId property chooses the day count, and the matching label
        // keeps the header text in step with it; unknown ids get 90 days.
        if (dateRange == null) {
            switch (Integer.valueOf(AppProperties.property(getActivity(), "SiteId"))) {
                case 3:
                    dateRange = "7";
                    dateDescription = "Last 7 Days";
                    break;
                case 2:
                    dateRange = "1";
                    dateDescription = "Last 24 Hours";
                    break;
                case 6:
                    dateRange = "14";
                    dateDescription = "Last 14 Days";
                    break;
                default:
                    dateRange = "90";
                    dateDescription = "Last 90 Days";
            }
        }

        super.onViewCreated(view, savedInstanceState);
        if (mActivity == null) {
            mActivity = getActivity();
        }
        // The adapter needs a host activity; without one, adapter stays null and the null checks
        // in onSectionSelected and onSectionUnselected skip it.
        if (getActivity() != null) {
            adapter = new ActiveTopicListAdapter(mActivity, R.layout.list_active_topic, items);
            adapter.handlingRecentActivity = false;
            setListAdapter(adapter);
        }
        emptyView.setText("Loading Active Topics...");
        headerLayout.setVisibility(View.VISIBLE);
        headerDivider.setVisibility(View.VISIBLE);
        topicDescriptor.setText(topicDescription + " - " + dateDescription);
    }

    /**
     * Reloads page 1 only when forced or when the list is empty, so switching back to a loaded
     * section keeps its rows and scroll position.
     */
    public void onSectionSelected(boolean forceRefresh) {
        if (forceRefresh || items.size() <= 0) {
            items.clear();
            // Ad slots are forgotten with the list, as in onRefresh.
            if (loadedAdSections != null) {
                loadedAdSections.clear();
            }
            currentPage = 1;
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
            getActiveTopicsExtended(true);
        }
    }

    /**
     * Returns the position of the first topic whose isLocal is false, counting ad rows in the
     * position. For example, [local, ad, local, non-local] gives 3 and a non-local first row gives
     * 0. An empty list, or one with only local topics, gives 1.
     */
    public int getFirstNonLocalIndex() {
        int nonLocalIndex = 1;
        int count = items.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                // Ads inserted into the list are skipped.
                if (!(items.get(i) instanceof Topic)) continue;
                Topic t = (Topic) items.get(i);
                if (!t.isLocal) {
                    nonLocalIndex = i;
                    break;
                }
            }
        }
        return nonLocalIndex;
    }

    /**
     * Requests one page of topics for the saved category and day range, clearing the list first
     * when clearList is true, otherwise appending to it as loadMore does.
     */
    @Override
    public void getActiveTopicsExtended(final boolean clearList) {
        RequestParams params = new RequestParams();
        JsonObject args = new JsonObject();
        args.addProperty("displayType", topicCategory);
        args.addProperty("endDate", "");
        args.addProperty("dayCount", dateRange);
        args.addProperty("pageNbr", currentPage);
        args.addProperty("PostsPerPage", AppProperties.property(mActivity, "TopicsPerPage"));
        // The endpoint takes a single "args" parameter whose value is the JSON text {"args":
        // {...}}, so the inner object is wrapped once more and sent as a string.
        final JsonObject argsObj = new JsonObject();
        argsObj.add("args", args);
        Log.d("inner obj", args.toString());
        params.put("args", argsObj.toString());

        setRefreshing(true);

        // A one-element array lets the anonymous handler set the flag; onFinish reads it so ads
        // are placed only after onSuccess got past the detach check.
        final boolean[] dataLoaded = {false};
        new RestClient(mActivity).get("jGetTopicsBySubscriptionsAndDate", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
                Log.d("Active topics", response.toString());
                if (mActivity == null) {
                    return;
                }
                dataLoaded[0] = true;
                if (clearList) {
                    items.clear();
                }
                // Cleared on each response so a URL from an earlier load is not kept when no
                // banner row matches this device.
                bannerUrl = "";
                JsonArray bannerArray = response.getAsJsonArray("BannerInfo");
                if (bannerArray != null && bannerArray.size() > 0) {
                    for (int i = 0; i < bannerArray.size(); i++) {
                        JsonArray banner = bannerArray.get(i).getAsJsonArray();
                        // Size code 10 is taken on tablets and 9 elsewhere; only a matching row
                        // supplies the URL and frequency, while adIndex is read from every row.
                        int adSize = banner.get(2).isJsonNull() ? -1 : banner.get(2).getAsInt();
                        adIndex = banner.get(3).isJsonNull() ? 1 : banner.get(3).getAsInt();
                        if ((adSize == 10 && getResources().getBoolean(R.bool.isTablet)) ||
                                (adSize == 9 && !getResources().getBoolean(R.bool.isTablet))) {
                            bannerUrl = JsonUtility.parseStringAndDecode(banner, 0);
                            bannerFrequency = banner.get(1).isJsonNull() ? 0 : banner.get(1).getAsInt();
                        }
                    }
                }
                JsonArray activeTopicArray = response.getAsJsonArray("Topics");
                Log.d("topic array", String.valueOf(activeTopicArray));
                if (activeTopicArray != null && activeTopicArray.size() > 0) {
                    for (int i = 0; i < activeTopicArray.size(); i++) {
                        JsonArray activeTopic = activeTopicArray.get(i).getAsJsonArray();
                        Date today = new Date();
                        // Everything but digits and dots is removed before parsing, so a value
                        // like "/Date(1700000000000)/" becomes 1700000000000 milliseconds; a null
                        // value becomes 0, the epoch.
                        String timeStampVal = activeTopic.get(9).isJsonNull() ? "0" : activeTopic.get(9).getAsString();
                        timeStampVal = timeStampVal.replaceAll("[^\\d.]", "");
                        Long lspl = Long.parseLong(timeStampVal);
                        Date lastPostDate = new Date(lspl);

                        // Age of the last post in whole seconds, later turned into the short text
                        // by DateUtility.secondsToTime.
                        long timeSinceLastPost = (today.getTime() - lastPostDate.getTime()) / 1000;
                        timeStampVal = activeTopic.get(8).isJsonNull() ? "0" : activeTopic.get(8).getAsString();
                        timeStampVal = timeStampVal.replaceAll("[^\\d.]", "");
                        Long lpl = Long.parseLong(timeStampVal);
                        Date postDate = new Date(lpl);
                        SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy");
                        Topic activeTopicItem = new Topic();

                        activeTopicItem.place = activeTopic.get(0).isJsonNull() ? "" : activeTopic.get(0).getAsString();
                        activeTopicItem.topicId = activeTopic.get(2).isJsonNull() ? "" : activeTopic.get(2).getAsString();
                        activeTopicItem.replyId = activeTopic.get(3).isJsonNull() ? "" : activeTopic.get(3).getAsString();

                        activeTopicItem.subject = activeTopic.get(4).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(activeTopic.get(4).getAsString())).toString();
                        activeTopicItem.message = activeTopic.get(5).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(activeTopic.get(5).getAsString())).toString();
                        // The "%,d" format adds grouping separators, so 1234 becomes "1,234";
                        // onListItemClick strips them again before doing page arithmetic.
                        activeTopicItem.replyCount = String.format("%,d", (activeTopic.get(6).isJsonNull() ? 0 : Integer.parseInt(activeTopic.get(6).getAsString())));

                        activeTopicItem.viewCount = String.format("%,d", (activeTopic.get(7).isJsonNull() ? 0 : Integer.parseInt(activeTopic.get(7).getAsString())));
                        activeTopicItem.thumbCount = String.format("%,d", (activeTopic.get(16).isJsonNull() ? 0 : Integer.parseInt(activeTopic.get(16).getAsString())));

                        activeTopicItem.postDate = sdf.format(postDate);

                        activeTopicItem.timeSinceLastPost = timeSinceLastPost;
                        activeTopicItem.abbreviatedTimeSinceLastPost = DateUtility.secondsToTime(activeTopicItem.timeSinceLastPost, true);

                        activeTopicItem.icon = activeTopic.get(10).isJsonNull() ? "" : activeTopic.get(10).getAsString();

                        activeTopicItem.displayName = activeTopic.get(24).isJsonNull() ? "" : activeTopic.get(24).getAsString();
                        activeTopicItem.forumId = activeTopic.get(11).isJsonNull() ? "" : activeTopic.get(11).getAsString();
                        activeTopicItem.forum = activeTopic.get(12).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(activeTopic.get(12).getAsString())).toString();
                        activeTopicItem.isPinned = false;
                        activeTopicItem.isClosed = false;
                        activeTopicItem.isCase = activeTopic.get(13).isJsonNull() ? false : activeTopic.get(13).getAsBoolean();
                        activeTopicItem.lastPostBy = activeTopic.get(36).isJsonNull() ? "" : activeTopic.get(36).getAsString();
                        activeTopicItem.mediaTypeId = activeTopic.get(14).isJsonNull() ? "" : activeTopic.get(14).getAsString();
                        activeTopicItem.isPoll = activeTopic.get(15).isJsonNull() ? false : activeTopic.get(15).getAsBoolean();
                        activeTopicItem.starter = activeTopic.get(18).isJsonNull() ? "" : activeTopic.get(18).getAsString();
                        activeTopicItem.startUserId = activeTopic.get(19).isJsonNull() ? "" : activeTopic.get(19).getAsString();
                        // lastPostBy must already be set, since the video path is built from it
                        // and the file name in column 30.
                        activeTopicItem.videoUrl = activeTopic.get(30).isJsonNull() ? ""
                                : "https://hwnd.dentaltown.com/UserMedia/" + activeTopicItem.lastPostBy + "/" + activeTopic.get(30).getAsString();


                        String posterImage = activeTopic.get(28).isJsonNull() ? "" : activeTopic.get(28).getAsString();

                        // Local flag and locality
                        activeTopicItem.isLocal = activeTopic.get(1).isJsonNull() ? false : activeTopic.get(1).getAsBoolean();
                        // Locality columns are read from every row of this endpoint, unlike the
                        // length check in getActiveTopics.
                        activeTopicItem.locationID = activeTopic.get(34).isJsonNull()? "" : activeTopic.get(34).getAsString();
                        activeTopicItem.locality = activeTopic.get(33).isJsonNull()? "" : activeTopic.get(33).getAsString();

                        // A case topic whose replyId is "0" takes its image from the case folder
                        // keyed by topicId; any other row uses the folder keyed by lastPostBy.
                        if (!posterImage.isEmpty()) {
                            if (activeTopicItem.isCase && activeTopicItem.replyId.equals("0")) {
                                activeTopicItem.posterImage = "https://www.dentaltown.com/MessageBoard/useruploads/Cases/" + activeTopicItem.topicId + "/" + posterImage;
                            } else {
                                activeTopicItem.posterImage = "https://www.dentaltown.com/MessageBoard/useruploads/images/" + activeTopicItem.lastPostBy + "/" + posterImage;
                            }
                        } else {
                            activeTopicItem.posterImage = "";
                        }

                        activeTopicItem.isPromoted = false;

                        items.add(activeTopicItem);
                    }
                } else {
                    Log.d("Dentaltown", "Active Topic Array is null");
                    emptyView.setText("No Active Topics Found Within the " + dateDescription + "...");
                }
            }

            @Override
            public void onFailure() {
                if (emptyView != null) {
                    emptyView.setText("No Active Topics Found Within the " + dateDescription + "...");
                }
                Log.d("Dentaltown", "Get Active Topics Failed");
            }

            @Override
            public void onFinish() {

                adapter.notifyDataSetChanged();
                // Ads are placed only after a successful load with an ad slot and a spacing above
                // 0; firstNonLocalIndex is computed after that, so its position counts any ad rows
                // just inserted.
                if (dataLoaded[0] && (adIndex > 0) && (bannerFrequency > 0)) {
                    loadAds();
                }

                firstNonLocalIndex = getFirstNonLocalIndex();
                // The adapter field is static, so this value is shared by every
                // ActiveTopicListAdapter instance.
                ActiveTopicListAdapter.firstNonLocalIndex = firstNonLocalIndex;

                setRefreshing(false);
            }
        });

    }

    /**
     * Fetches page currentPage from a second endpoint that uses a different column layout and the
     * "Topic" key, then runs the same banner, ad and non-local steps as getActiveTopicsExtended.
     */
    public void getActiveTopics(final boolean clearList) {

        Log.d("Dentaltown", "Get Active Topics");
        RequestParams params = new RequestParams();
        params.put("postsPerPage", AppProperties.property(mActivity, "TopicsPerPage"));
        params.put("pagenbr", "" + currentPage);
        setRefreshing(true);

        final boolean[] dataLoaded = {false};
        // Same flow as the extended fetch: onSuccess fills items, and onFinish refreshes the
        // adapter and places ads.
        new RestClient(mActivity).get("jGetTodaysActiveTopics", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
                Log.d("Active topics", response.toString());
                if (mActivity == null) {
                    return;
                }
                dataLoaded[0] = true;
                if (clearList) {
                    items.clear();
                }
                bannerUrl = "";
                JsonArray bannerArray = response.getAsJsonArray("BannerInfo");
                if (bannerArray != null && bannerArray.size() > 0) {
                    for (int i = 0; i < bannerArray.size(); i++) {
                        JsonArray banner = bannerArray.get(i).getAsJsonArray();
                        int adSize = banner.get(2).isJsonNull() ? -1 : banner.get(2).getAsInt();
                        adIndex = banner.get(3).isJsonNull() ? 1 : banner.get(3).getAsInt();
                        if ((adSize == 10 && getResources().getBoolean(R.bool.isTablet)) ||
                                (adSize == 9 && !getResources().getBoolean(R.bool.isTablet))) {
                            bannerUrl = JsonUtility.parseStringAndDecode(banner, 0);
                            bannerFrequency = banner.get(1).isJsonNull() ? 0 : banner.get(1).getAsInt();
                        }
                    }
                }
                JsonArray activeTopicArray = response.getAsJsonArray("Topic");
                Log.d("topic array", String.valueOf(activeTopicArray));
                if (activeTopicArray != null && activeTopicArray.size() > 0) {
                    for (int i = 0; i < activeTopicArray.size(); i++) {
                        JsonArray activeTopic = activeTopicArray.get(i).getAsJsonArray();
                        Date today = new Date();
                        // Here column 8 holds the last post time and column 7 the post time, one
                        // position lower than in the extended rows.
                        String timeStampVal = activeTopic.get(8).isJsonNull() ? "0" : activeTopic.get(8).getAsString();
                        timeStampVal = timeStampVal.replaceAll("[^\\d.]", "");
                        Long lspl = Long.parseLong(timeStampVal);
                        Date lastPostDate = new Date(lspl);

                        long timeSinceLastPost = (today.getTime() - lastPostDate.getTime()) / 1000;
                        timeStampVal = activeTopic.get(7).isJsonNull() ? "0" : activeTopic.get(7).getAsString();
                        timeStampVal = timeStampVal.replaceAll("[^\\d.]", "");
                        Long lpl = Long.parseLong(timeStampVal);
                        Date postDate = new Date(lpl);
                        SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy");
                        Topic activeTopicItem = new Topic();

                        activeTopicItem.place = activeTopic.get(0).isJsonNull() ? "" : activeTopic.get(0).getAsString();
                        activeTopicItem.topicId = activeTopic.get(1).isJsonNull() ? "" : activeTopic.get(1).getAsString();
                        activeTopicItem.replyId = activeTopic.get(2).isJsonNull() ? "" : activeTopic.get(2).getAsString();

                        activeTopicItem.subject = activeTopic.get(3).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(activeTopic.get(3).getAsString())).toString();
                        activeTopicItem.message = activeTopic.get(4).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(activeTopic.get(4).getAsString())).toString();
                        activeTopicItem.replyCount = String.format("%,d", (activeTopic.get(5).isJsonNull() ? 0 : Integer.parseInt(activeTopic.get(5).getAsString())));

                        activeTopicItem.viewCount = String.format("%,d", (activeTopic.get(6).isJsonNull() ? 0 : Integer.parseInt(activeTopic.get(6).getAsString())));
                        activeTopicItem.thumbCount = String.format("%,d", (activeTopic.get(24).isJsonNull() ? 0 : Integer.parseInt(activeTopic.get(24).getAsString())));

                        activeTopicItem.postDate = sdf.format(postDate);

                        activeTopicItem.timeSinceLastPost = timeSinceLastPost;
                        activeTopicItem.abbreviatedTimeSinceLastPost = DateUtility.secondsToTime(activeTopicItem.timeSinceLastPost, true);

                        activeTopicItem.icon = activeTopic.get(9).isJsonNull() ? "" : activeTopic.get(9).getAsString();

                        activeTopicItem.displayName = activeTopic.get(10).isJsonNull() ? "" : activeTopic.get(10).getAsString();
                        activeTopicItem.forumId = activeTopic.get(11).isJsonNull() ? "" : activeTopic.get(11).getAsString();
                        activeTopicItem.forum = activeTopic.get(12).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(activeTopic.get(12).getAsString())).toString();
                        // Unlike the extended endpoint, this layout carries pinned and closed
                        // flags, which are read here rather than forced to false.
                        activeTopicItem.isPinned = activeTopic.get(13).isJsonNull() ? false : activeTopic.get(13).getAsBoolean();
                        activeTopicItem.isClosed = activeTopic.get(14).isJsonNull() ? false : activeTopic.get(14).getAsBoolean();
                        activeTopicItem.isCase = activeTopic.get(15).isJsonNull() ? false : activeTopic.get(15).getAsBoolean();
                        activeTopicItem.lastPostBy = activeTopic.get(16).isJsonNull() ? "" : activeTopic.get(16).getAsString();
                        activeTopicItem.mediaTypeId = activeTopic.get(17).isJsonNull() ? "" : activeTopic.get(17).getAsString();
                        activeTopicItem.isPoll = activeTopic.get(18).isJsonNull() ? false : activeTopic.get(18).getAsBoolean();
                        activeTopicItem.starter = activeTopic.get(19).isJsonNull() ? "" : activeTopic.get(19).getAsString();
                        activeTopicItem.startUserId = activeTopic.get(20).isJsonNull() ? "" : activeTopic.get(20).getAsString();
                        activeTopicItem.videoUrl = activeTopic.get(23).isJsonNull() ? ""
                                : "https://hwnd.dentaltown.com/UserMedia/" + activeTopicItem.lastPostBy + "/" + activeTopic.get(23).getAsString();


                        String posterImage = activeTopic.get(21).isJsonNull() ? "" : activeTopic.get(21).getAsString();

                        // Local flag and locality, only present in longer rows
                        activeTopicItem.isLocal = false;
                        activeTopicItem.locationID = "";
                        activeTopicItem.locality = "";

                        // Columns 25 to 27 are read only when the row is long enough, which avoids
                        // an index error on rows that lack them.
                        if (activeTopic.size() >= 28) {
                            activeTopicItem.isLocal = activeTopic.get(25).isJsonNull() ? false : activeTopic.get(25).getAsBoolean();
                            activeTopicItem.locationID = activeTopic.get(26).isJsonNull() ? "" : activeTopic.get(26).getAsString();
                            activeTopicItem.locality = activeTopic.get(27).isJsonNull() ? "" : activeTopic.get(27).getAsString();
                        }

                        if (!posterImage.isEmpty()) {
                            if (activeTopicItem.isCase && activeTopicItem.replyId.equals("0")) {
                                activeTopicItem.posterImage = "https://www.dentaltown.com/MessageBoard/useruploads/Cases/" + activeTopicItem.topicId + "/" + posterImage;
                            } else {
                                activeTopicItem.posterImage = "https://www.dentaltown.com/MessageBoard/useruploads/images/" + activeTopicItem.lastPostBy + "/" + posterImage;
                            }
                        } else {
                            activeTopicItem.posterImage = "";
                        }

                        activeTopicItem.isPromoted = false;

                        items.add(activeTopicItem);
                    }
                } else {
                    Log.d("Dentaltown", "Active Topic Array is null");
                    emptyView.setText("No Active Topics found within the last 30 days...");
                }
            }

            @Override
            public void onFailure() {
                // Unlike the extended handler, this one does not check emptyView for null before
                // setting the text.
                emptyView.setText("No Active Topics found within the last 30 days...");
                Log.d("Dentaltown", "Get Active Topics Failed");
            }

            @Override
            public void onFinish() {

                adapter.notifyDataSetChanged();
                if (dataLoaded[0] && (adIndex > 0) && (bannerFrequency > 0)) {
                    loadAds();
                }

                firstNonLocalIndex = getFirstNonLocalIndex();

                ActiveTopicListAdapter.firstNonLocalIndex = firstNonLocalIndex;
                setRefreshing(false);
            }
        });

    }

    /**
     * Finds the ad slots not yet filled, up to and including the position just past the last item,
     * and inserts one ad per slot. For example, adIndex 3, bannerFrequency 5 and 12 items give
     * slots 3 and 8, while 13 is past the end. adapter.loadad is called once for each new slot.
     */
    private void loadAds() {
        ArrayList<Integer> sectionsToLoadAds = new ArrayList<>();
        Integer topicsPerPage = Integer.parseInt(AppProperties.property(mActivity, "TopicsPerPage"));
        int itemCount = items.size();
        numberOfAdsToLoad = 0;
        int multiplicityCheck = 0;

        // Ad slots sit at adIndex and then every bannerFrequency items after it
        for (int i = 0; i <= itemCount; i++) {
            // multiplicityCheck starts at 0, so the first match is adIndex itself; each match then
            // moves the next target bannerFrequency positions further on.
            if (i == this.adIndex || i == this.adIndex + multiplicityCheck) {
                if (!loadedAdSections.contains("" + i)) {
                    sectionsToLoadAds.add(i);
                    numberOfAdsToLoad++;
                    adapter.loadad();
                }

                multiplicityCheck += bannerFrequency;
            }
        }

        // A list shorter than one spacing but longer than adIndex is set to exactly one ad. For
        // example, adIndex 3, bannerFrequency 5 and 4 items give 1, and
        // determineNextSectionToInsertAd then puts that ad at position 4.
        if (itemCount < bannerFrequency && itemCount > this.adIndex) {
            numberOfAdsToLoad = 1;
        }
        // An ad slot beyond the end of the list means no ads for this load.
        if (adIndex > itemCount) {
            numberOfAdsToLoad = 0;
        }

        for (int i = 0; i < numberOfAdsToLoad; i++) {
            requestAd(i);
        }
    }

    /**
     * adCount only numbers the log line; each call builds an ad object and asks
     * determineNextSectionToInsertAd for its position.
     */
    private void requestAd(int adCount) {
        Log.d("dentaltown", "requestad " + adCount);
        NativeCustomVideoAd ad = new NativeCustomVideoAd();

        int loadAdIndex = determineNextSectionToInsertAd();
        Log.d("ads received", "loaded ad sections" + loadedAdSections.toString());
        insertAd(ad, loadAdIndex);
    }

    /**
     * Repeats the slot walk of loadAds over the list as it stands now and returns the first slot
     * not in loadedAdSections, so ads inserted by earlier calls in the same loadAds loop are
     * skipped.
     */
    private int determineNextSectionToInsertAd() {

        int totalLength = items.size();
        int adNumberToLoad = numberOfAdsToLoad;
        // With an empty or one-item list, or ads switched off, the fallback is adIndex itself;
        // insertAd clamps it to the list size.
        if (totalLength <= 1 || adIndex <= 0 || bannerFrequency <= 0) {
            return adIndex;
        }
        // Matches the single-ad rule in loadAds: a short list gets its ad appended at the end.
        if (adNumberToLoad == 1 && totalLength < bannerFrequency && totalLength > adIndex) {
            return totalLength;
        }

        // Items already include the ads inserted so far, so slots count ad rows too. For example,
        // after an ad goes in at 3 the 12 topics become 13 rows, and the next free slot found is
        // 8.
        int multiplicityCheck = 0;
        for (int i = 0; i < totalLength; i++) {
            if (i == this.adIndex || i == this.adIndex + multiplicityCheck) {
                if (!loadedAdSections.contains("" + i)) {
                    return i;
                }

                multiplicityCheck += bannerFrequency;
            }
        }

        // Reached when every slot in range is taken; insertAd then ignores the position if it is
        // already recorded.
        return adIndex;
    }

    private String getCustomAdTemplateId() {
        Resources res = getContext().getResources();
        final String[] idArray = res.getStringArray(R.array.ad_template_id_array);
        return "YOUR_AD_TEMPLATE_ID";
    }

    /**
     * Inserts an ad row at the given position unless that position is already recorded, then
     * refreshes the adapter.
     */
    private void insertAd(Object ad, int loadAdIndex) {

        int realAdIndex = adIndex;
        // The key is taken before clamping, so an ad placed at the end is still recorded under the
        // position that was asked for.
        String loadedAdIndexString = loadAdIndex + "";
        // A position past the end becomes an append; with 10 items, a requested 12 is inserted at
        // 10.
        if (loadAdIndex > items.size()) {
            loadAdIndex = items.size();
        }

        if (!loadedAdSections.contains(loadedAdIndexString)) {
            loadedAdSections.add(loadedAdIndexString);
            items.add(loadAdIndex, ad);
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Opens the tapped topic at the page the reading order calls for: the last page when posts are
     * shown oldest first, page 1 otherwise.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A tap on an ad's row, beside its web view, opens nothing.
        if (!(items.get(position) instanceof Topic)) return;
        Topic activeTopic = (Topic) l.getAdapter().getItem(position);

        // A saved PostsPerPage wins; otherwise the app's TopicsPerPage property sets the page size
        // used for the page count.
        SharedPreferences prefs = getActivity().getSharedPreferences(("UserPreferences"), Context.MODE_PRIVATE);
        String sPostPerPage = prefs.getString("PostsPerPage", null);
        sPostPerPage = sPostPerPage == null ? AppProperties.property(getActivity(), "TopicsPerPage") : sPostPerPage;
        // Stays "false" when there is no profile or its isDecending is null, which means jumping
        // to the last page and last post.
        String showFirstPostAtTop = "false";
        User currentUser = User.getInstance();
        if (currentUser.userProfile != null) {
            if (User.getInstance().userProfile.isDecending != null) {
                showFirstPostAtTop = User.getInstance().userProfile.isDecending ? "true" : "false";
            }
        }

        // Both TopicViewActivity settings are static and set before the activity starts, so the
        // new screen reads them on its own start.
        TopicViewActivity.setScrollToLastTopic(!Boolean.parseBoolean(showFirstPostAtTop));
        TopicViewActivity.setGoToLastPage(!Boolean.parseBoolean(showFirstPostAtTop));

        // Removes the grouping separators added by "%,d" so parseInt accepts the value; the
        // stripped text is stored back on the topic.
        activeTopic.replyCount = activeTopic.replyCount.replaceAll("[^\\p{Nd}]+", "");

        // A case topic counts one extra post on top of its replies.
        double postCount = ((activeTopic.isCase) ? 1.0 : 0) + (Integer.parseInt(activeTopic.replyCount));

        double postsPerPage = Integer.parseInt(sPostPerPage);

        // For example, 60 replies and 25 per page give ceil(2.4) = 3; zero replies give 0 pages,
        // which max raises to 1.
        int iPageCount = Math.max(1, (int) Math.ceil(postCount / postsPerPage));

        Intent topicViewIntent = new Intent(mActivity, TopicViewActivity.class);
        topicViewIntent.putExtra("com.syrefen.dentaltown.TOPIC_ID", activeTopic.topicId);
        topicViewIntent.putExtra("com.syrefen.dentaltown.FORUM_ID", activeTopic.forumId);
        topicViewIntent.putExtra("com.syrefen.dentaltown.TOPIC_SUBJECT", activeTopic.subject);
        topicViewIntent.putExtra("com.syrefen.dentaltown.PAGE_NUMBER", iPageCount);
        startActivity(topicViewIntent);
    }

    /**
     * Ad positions are forgotten along with the rows, so loadAds can fill them again once the
     * fresh first page arrives.
     */
    @Override
    public void onRefresh() {
        super.onRefresh();
        if (loadedAdSections != null) {
            loadedAdSections.clear();
        }
        getActiveTopicsExtended(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        items.size();
    }

    /**
     * Passes false so the new page is appended after the rows and ads already shown.
     */
    @Override
    public void loadMore() {
       getActiveTopicsExtended(false);
    }

    /**
     * Redraws the list and stops the refresh indicator when the section is left; it does nothing
     * if no adapter was created.
     */
    public void onSectionUnselected() {

        if(adapter != null){
            adapter.notifyDataSetChanged();
            setRefreshing(false);
        }
    }

    /**
     * Empties the list and refreshes the adapter without starting a new fetch; the adapter must
     * already exist, because it is used without a null check.
     */
    public void reset() {
        super.onRefresh();
        items.clear();
        adapter.notifyDataSetChanged();
    }
}
