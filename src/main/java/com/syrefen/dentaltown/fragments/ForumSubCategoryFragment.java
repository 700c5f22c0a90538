/*
 * Shows the child forums of one forum under a header with that forum's name, and lets the user go
 * deeper or open its topics. onCreate takes the forum id and name from the arguments.
 * onViewCreated then adds the header and adapter and starts a load. getForumCategories asks the
 * jGetForumByID service for the forum's children, sending the member id and paging values. The
 * success callback rebuilds the inherited items list and onFinish redraws it. A tap on a leaf
 * forum starts ForumTopicsActivity, while a tap on a forum with children stacks another instance
 * of this fragment in the container with a back stack entry.
 */
package com.syrefen.dentaltown.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syrefen.dentaltown.ForumTopicsActivity;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.listadapters.ForumCategoriesListAdapter;
import com.syrefen.dentaltown.models.Forum;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.HtmlUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

public class ForumSubCategoryFragment extends DT_ListFragment {

    /**
     * Same extra key strings as ForumCategoriesFragment.
     */
    public final static String FORUM_ID = "com.syrefen.dentaltown.FORUM_ID";
    public final static String FORUM_NAME = "com.syrefen.dentaltown.FORUM_NAME";
    public final static String FORUM_PATH = "com.syrefen.dentaltown.FORUM_PATH";

    private ForumCategoriesListAdapter adapter;
    /**
     * Inflated once per fragment instance and reused when the view is recreated.
     */
    private View headerView;

    /**
     * Set from the arguments in onCreate, and also set directly by the parent fragment when
     * nested; forumPath is only ever set directly.
     */
    public String forumId;
    public String forumName;
    public String forumPath;
    private static final String LOG_TAG = "ForumSubCategoryFragment";

    @Override
    public void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
        Bundle args = getArguments();
        if(args != null) {
            // Empty strings are used when arguments exist but lack the keys. Nested instances get
            // their id and name through these arguments too.
            forumId = args.getString("param1", "");
            forumName = args.getString("param2", "");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        // Set before the parent's onViewCreated runs, so the value is already in place during that
        // setup.
        autoHideListFooter = true;
        super.onViewCreated(view, savedInstanceState);

        // Add header
        if(headerView == null)
            headerView = getActivity().getLayoutInflater().inflate(R.layout.list_topic_subject_header, null);
        // The header is not selectable and takes list position 0, which onListItemClick skips.
        getListView().addHeaderView(headerView, null, false);
        TextView headerText = ((TextView)headerView.findViewById(R.id.topic_subject_header));
        headerText.setText(forumName);

        // The adapter survives view recreation, so the same adapter and items list are attached to
        // the new ListView.
        if(adapter == null)
            adapter = new ForumCategoriesListAdapter(getActivity(), R.layout.list_forum_category, items);
        setListAdapter(adapter);

        // Loads on first creation, or when no entries survived a recreation. The answer replaces
        // the list, so a load still running from before the recreation adds nothing twice.
        if(savedInstanceState == null || items.isEmpty())
            getForumCategories(true);
    }

    public void getForumCategories(final boolean clearList){
        Log.d("Dentaltown", "Get Forum Categories");
        // The member id comes from the UserPreferences store; a missing entry sends an empty
        // userID.
        SharedPreferences settings = getActivity().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        RequestParams params = new RequestParams();
        params.put("siteID", AppProperties.property(getActivity(), "SiteId"));
        params.put("userID", settings.getString("memberId", ""));
        // currentPage comes from the parent list fragment and is sent as text; forumID chooses
        // whose children are returned.
        params.put("pageNbr", currentPage+"");
        params.put("topicsPerPage", AppProperties.property(getActivity(), "TopicsPerPage"));
        params.put("forumID", forumId);
        Log.d("Dentaltown", params.toString());
        setRefreshing(true);

        RestClient restClient = new RestClient(getActivity());
        restClient.get("jGetForumByID", params, new RestClientResponseHandler() {

            @Override
            public void onFinish() {
                adapter.notifyDataSetChanged();
                setRefreshing(false);
            }

            @Override
            public void onFailure() {
                Log.d("Dentaltown", "Get Forum Categories Failed");
            }

            @Override
            public void onSuccess(JsonObject response) {

                // An answer that arrives after the fragment left its activity adds nothing.
                if(getActivity() == null)
                    return;

                // Here the list is cleared only when an answer arrives, so the old entries stay
                // visible while the request runs.
                if(clearList) {
                    items.clear();
                }

                // Each ChildForum row is read by position and skips element 6, so a row needs at
                // least 13 elements. Nulls become empty strings, and a null postable flag becomes
                // false.
                JsonArray forumArray = response.getAsJsonArray("ChildForum");

                if(forumArray != null && forumArray.size() > 0){
                    for(int i = 0; i < forumArray.size();i++){

                        JsonArray forum = forumArray.get(i).getAsJsonArray();

                        Forum data = new Forum();
                        data.forumId = forum.get(0).isJsonNull() ? "" : forum.get(0).getAsString();
                        data.name = forum.get(1).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(forum.get(1).getAsString())).toString().trim();
                        data.description = forum.get(2).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(forum.get(2).getAsString())).toString().trim();
                        data.forumCount = forum.get(3).isJsonNull() ? "" : forum.get(3).getAsString();
                        data.topicCount = forum.get(4).isJsonNull() ? "" : forum.get(4).getAsString();
                        data.replyCount = forum.get(5).isJsonNull() ? "" : forum.get(5).getAsString();
                        data.forumPermissions = forum.get(7).isJsonNull() ? "" : forum.get(7).getAsString();
                        data.displayOrder = forum.get(8).isJsonNull() ? "" : forum.get(8).getAsString();
                        data.path = forum.get(9).isJsonNull() ? "" : forum.get(9).getAsString();
                        data.isPostable = forum.get(10).isJsonNull() ? false : forum.get(10).getAsBoolean();
                        data.hasChildren = forum.get(11).isJsonNull() ? "" : forum.get(11).getAsString();
                        data.isVSC = forum.get(12).isJsonNull() ? "" : forum.get(12).getAsString();
                        // childId is always empty here; taps on this list are routed by
                        // hasChildren instead.
                        data.childId = "";

                        items.add(data);
                    }
                }else{
                    Log.d("Dentaltown", "Topic Array is null");
                }
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id){
        super.onListItemClick(l, v, position, id);
        Log.d("Dentaltown","" + position);
        if(position > 0){ // If not the header click...
            // With a header present, getAdapter returns the list's header-aware wrapper, so the
            // clicked position, which counts the header, maps to the right entry.
            Forum data = (Forum)l.getAdapter().getItem(position);
            // hasChildren holds an integer. A null value became "", which is treated as no
            // children.
            if(data.hasChildren.isEmpty() || Integer.parseInt(data.hasChildren) == 0){
                Intent intent = new Intent(getActivity(), ForumTopicsActivity.class);
                intent.putExtra(FORUM_ID, data.forumId);
                intent.putExtra(FORUM_NAME, data.name);
                // The path is sent as is, without the comma check that ForumCategoriesFragment
                // applies.
                intent.putExtra(FORUM_PATH, data.path);
                startActivity(intent);
            }else{
                // Open a nested sub category fragment
                ForumSubCategoryFragment fragment = new ForumSubCategoryFragment();
                Bundle args = new Bundle();
                args.putString("param1", data.forumId);
                args.putString("param2", data.name);
                fragment.setArguments(args);
                // The arguments already carry the id and name for onCreate; these direct
                // assignments also hand over the path, which the arguments do not carry.
                fragment.forumId = data.forumId;
                fragment.forumName = data.name;
                fragment.forumPath = data.path;
                // add keeps the current fragment underneath the new one, and the back stack entry
                // lets Back remove the nested level again.
                getFragmentManager().beginTransaction().add(R.id.forum_sub_category_container, fragment).addToBackStack("Back").commit();
            }
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // Refresh reloads with clearList true, so the answer replaces the whole list.
        getForumCategories(true);
    }
}
