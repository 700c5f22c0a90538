/*
 * Shows the site's top-level forums as a list and opens the next screen when one is tapped.
 * getForumCategories sends the site id to the jGetForumsTopLevelBySiteID service. Its success
 * callback fills the inherited items list, which the adapter made in onViewCreated displays, and
 * onFinish redraws the list and stops the refresh indicator. A counter bumped on each request lets
 * a late answer from an older request be dropped. onListItemClick sends plain forums to
 * ForumSubCategoryActivity, and sends forums with a child id, or the local entry, to
 * ForumTopicsActivity.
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

import com.syrefen.dentaltown.ForumSubCategoryActivity;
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

public class ForumCategoriesFragment extends DT_ListFragment {

    /**
     * Intent extra keys put by onListItemClick; ForumSubCategoryFragment uses the same three forum
     * key strings.
     */
    public final static String FORUM_ID = "com.syrefen.dentaltown.FORUM_ID";
    public final static String FORUM_NAME = "com.syrefen.dentaltown.FORUM_NAME";
    public final static String FORUM_PATH = "com.syrefen.dentaltown.FORUM_PATH";
    public final static String FORUM_LOCATION_ID = "com.syrefen.dentaltown.FORUM_LOCATION_ID";
    public final static String FORUM_LOCATION_NAME = "com.syrefen.dentaltown.FORUM_LOCATION_NAME";
    /**
     * Not a key string itself: onListItemClick turns this value into an extra key with
     * String.valueOf, which gives the key "false", while the value stored under it is true.
     */
    public final static Boolean FORUM_IS_LOCAL = false;

    private ForumCategoriesListAdapter adapter;
    /**
     * Counts the requests started by getForumCategories; each response compares the number it
     * captured with this field to tell whether it is still the latest.
     */
    private int requestGeneration;
    private SharedPreferences settings;
    /**
     * Kept from onAttach, or filled from getActivity() later, and used as the Context for
     * properties, the REST client and intents; onSuccess returns early when it is null.
     */
    private Activity mActivity;
    private static final String LOG_TAG = "ForumCategoriesFragment";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is kept; otherwise mActivity stays null until onViewCreated or
        // getForumCategories falls back to getActivity().
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only when the list is empty, so returning to the screen keeps the entries already
        // fetched.
        if(items.size() <= 0) {
            Log.d("RESUMED", "NEED CATEGORIES");
            getForumCategories(true);
        }
    }

    public static ForumCategoriesFragment newInstance(String param1, String param2) {
        ForumCategoriesFragment fragment = new ForumCategoriesFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
    	// onAttach may have received a non-Activity context, so the host activity is fetched here
    	// before it is handed to the adapter.
    	if(mActivity == null)
            mActivity = getActivity();
    	
    	super.onViewCreated(view, savedInstanceState);
    	// The adapter is built on the inherited items list, and changes to that list show up once
    	// notifyDataSetChanged is called on it.
    	adapter = new ForumCategoriesListAdapter(mActivity, R.layout.list_forum_category, items);
        setListAdapter(adapter);
        emptyView.setText("No categories found...");
    }

    public void onSectionSelected(boolean forceRefresh){
        // Fetches when forced or when nothing has been loaded yet; otherwise the current list is
        // kept.
        if(forceRefresh || items.size() <= 0)
            getForumCategories(true);
    }

    public void getForumCategories(final boolean clearList){
        Log.d("Dentaltown", "Get Forum Categories");
        RequestParams params = new RequestParams();
        params.put("siteID", AppProperties.property(mActivity, "SiteId"));

        setRefreshing(true);
        // The number is taken before the request starts, so an answer to an earlier call finds a
        // larger requestGeneration and is ignored. Example: with calls 1 and 2 in a row, the
        // answer to call 1 carries 1, finds 2, and adds nothing.
        final int generation = ++requestGeneration;
        // Clearing before the request empties the screen at once; the adapter can be null if this
        // runs before onViewCreated.
        if(clearList){
            items.clear();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }

        if(mActivity == null)
            mActivity = getActivity();

        RestClient restClient = new RestClient(mActivity);
        restClient.get("jGetForumsTopLevelBySiteID", params, new RestClientResponseHandler() {

            @Override
            public void onFinish() {
                // Redraws the list with whatever onSuccess added and hides the refresh indicator.
                adapter.notifyDataSetChanged();
                setRefreshing(false);
            }

            @Override
            public void onFailure() {
                // Only logs; the list keeps whatever it held after the clearing above.
                Log.d("Dentaltown", "Get Forum Categories Failed");
            }

            @Override
            public void onSuccess(JsonObject response) {
                Log.d("RESPONSE", response.toString());

            	// The fragment may have been detached before the response arrived, or a newer request
            	// has started; in that case nothing is added.
            	if(mActivity == null || generation != requestGeneration)
            		return;

                // A local forum entry, if present, goes first in the list
                int offset = 0;
                // Table2, when present, must hold a first row that is an array; its elements 0, 1
                // and 6 give the local forum's id, name and count, so that row needs at least
                // seven elements.
                if(response.getAsJsonArray("Table2") != null && response.getAsJsonArray("Table2").size() > 0){
                    JsonArray locationArray = response.getAsJsonArray("Table2").get(0).getAsJsonArray();
                    if(locationArray != null && locationArray.size() > 0){
                        Forum localForum = new Forum();
                        localForum.forumId = locationArray.get(0).getAsString();
                        localForum.name = "Local Topics for - " + locationArray.get(1).getAsString();
                        localForum.isLocal = true;
                        localForum.forumCount = locationArray.get(6).getAsString();
                        localForum.description = "";
                        items.add(localForum);
                        // Later forums are inserted from this position, so they follow the local
                        // entry.
                        offset = 1;
                    }
                }

                // Each Forum row is an array read by position: 0 id, 1 name, 2 description, 3
                // count, 4 path, 5 child id. A JSON null in any of them becomes an empty string.
                JsonArray forumArray = response.getAsJsonArray("Forum");

                if(forumArray != null && forumArray.size() > 0){
                    for(int i = 0; i < forumArray.size();i++){

                        JsonArray forum = forumArray.get(i).getAsJsonArray();

                        Forum data = new Forum();
                        data.forumId = forum.get(0).isJsonNull() ? "" : forum.get(0).getAsString();
                        // Names and descriptions go through HtmlUtility.Decode and then
                        // Html.fromHtml, so markup is reduced to plain text before trimming.
                        data.name = forum.get(1).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(forum.get(1).getAsString())).toString().trim();
                        data.description = forum.get(2).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(forum.get(2).getAsString())).toString().trim();
                        data.forumCount = forum.get(3).isJsonNull() ? "" : forum.get(3).getAsString();
                        data.path = forum.get(4).isJsonNull() ? "" : forum.get(4).getAsString();
                        data.childId = forum.get(5).isJsonNull() ? "" : forum.get(5).getAsString();
                        data.isLocal = false;
                        // Inserting at a rising offset keeps the service's order behind the local
                        // entry. Example: with a local entry and rows A and B, the list becomes
                        // local, A, B; without a local entry it becomes A, B. With clearList
                        // false, the new rows would go in front of earlier ones.
                        items.add(offset, data);
                        offset++;
                    }
                }else{
                    Log.d("Dentaltown", "Topic Array is null");
                }
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Forum data = (Forum)l.getAdapter().getItem(position);
        // A non-local forum without a child id opens as a sub category; the local entry and forums
        // that have a child id go straight to topics.
        if((data.childId == null || data.childId.isEmpty()) && !data.isLocal){
            Intent intent = new Intent(mActivity, ForumSubCategoryActivity.class);
            intent.putExtra(FORUM_ID, data.forumId);
            intent.putExtra(FORUM_NAME, data.name);
            // A path containing a comma is passed on as is; a single-level path is replaced by the
            // forum id. Example: "3,17" is sent unchanged, while "17" sends forumId instead.
            if(data.path.contains(","))
                intent.putExtra(FORUM_PATH, data.path);
            else
                intent.putExtra(FORUM_PATH, data.forumId);
            startActivity(intent);
        }else{
            Intent intent = new Intent(mActivity, ForumTopicsActivity.class);
            if(data.isLocal){
                // The local entry's forumId holds the first Table2 value, so it is sent under the
                // location keys rather than FORUM_ID.
                intent.putExtra(FORUM_LOCATION_ID, data.forumId);
                intent.putExtra(FORUM_LOCATION_NAME, data.name);
                intent.putExtra(String.valueOf(FORUM_IS_LOCAL), true);
            }else {
                // Topics open for the child id, which also stands in for the path when the path
                // has no comma.
                intent.putExtra(FORUM_ID, data.childId);
                intent.putExtra(FORUM_NAME, data.name);
                if(data.path.contains(","))
                    intent.putExtra(FORUM_PATH, data.path);
                else
                    intent.putExtra(FORUM_PATH, data.childId);
            }
            startActivity(intent);
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // Pull-to-refresh always reloads from scratch.
        getForumCategories(true);
    }

	public void onSectionUnselected() {
		// Redraws the list and stops any running refresh indicator without starting a new request.
		adapter.notifyDataSetChanged();
        setRefreshing(false);
	}

    public void reset() {
        // Empties the list without fetching; the next onResume or onSectionSelected finds it empty
        // and loads again.
        super.onRefresh();
        items.clear();
        adapter.notifyDataSetChanged();
    }


}
