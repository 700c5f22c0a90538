/*
 * Lists podcast categories in the list UI inherited from BlogCategoriesFragment, filling the
 * shared items list from one request to the jPodcastGetAllTags endpoint. A load runs when the
 * section is selected with an empty list and on onRefresh. Each load here clears the list, parses
 * the Tags array into BlogCategory objects and redraws when the request finishes. Tapping a row
 * opens BlogListViewActivity for that tag.
 */
package com.syrefen.dentaltown.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.syrefen.dentaltown.BlogListViewActivity;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.listadapters.PodcastCategoriesListAdapter;
import com.syrefen.dentaltown.models.BlogCategory;
import com.syrefen.dentaltown.utils.HtmlUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

public class PodcastCategoriesFragment extends BlogCategoriesFragment {

    private static final String LOG_TAG = "PodcastCategoriesFragment";

    public static final String FORUM_ID = "com.syrefen.dentaltown.FORUM_ID";
    public static final String FORUM_NAME = "com.syrefen.dentaltown.FORUM_NAME";

    private PodcastCategoriesListAdapter adapter;

    /**
     * Stores the two strings in the fragment arguments under the keys param1 and param2.
     */
    public static PodcastCategoriesFragment newInstance(String param1, String param2)
    {
        PodcastCategoriesFragment fragment = new PodcastCategoriesFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Both are set before super.onViewCreated, so the superclass sees these values when it
        // sets up the list.
        autoHideListFooter = false;
        footerViewResId = R.layout.list_footer_active_topics;

        super.onViewCreated(view, savedInstanceState);

        adapter = new PodcastCategoriesListAdapter(getActivity(), R.layout.list_forum_category, items);
        setListAdapter(adapter);
        emptyView.setText("No categories found...");
    }

    @Override
    public void onSectionSelected(boolean refresh) {

        // Fetches only when asked to refresh or when nothing is loaded, so returning to a filled
        // section keeps the current list.
        if (refresh || (items.size() <= 0))
            getCategories(true);
    }

    @Override
    public void getCategories(final boolean clearList) {

        Log.d("Dentaltown", "Get Podcast Categories");

        RequestParams params = new RequestParams();

        // The request carries one form field, args, holding
        // {"args":{"pageNumber":"1","displayCount":"100"}} as a string, asking for page 1 with a
        // display count of 100.
        JsonObject argsObject = new JsonObject();
        argsObject.addProperty("pageNumber", "1");
        argsObject.addProperty("displayCount", "100");

        JsonObject jObject = new JsonObject();
        jObject.add("args", argsObject);

        params.put("args", jObject.toString());

        setRefreshing(true);

        RestClient restClient = new RestClient(getActivity());

        // Clearing before the request empties the visible list while the indicator spins;
        // onSuccess clears again, so anything added in between is replaced rather than kept.
        if (clearList)
        {
            items.clear();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }

        restClient.post("jPodcastGetAllTags", params, new RestClientResponseHandler()
        {

            @Override
            public void onSuccess(JsonObject jsonObject)
            {

                // A response that arrives after the fragment has left its activity is dropped.
                if (getActivity() == null)
                    return;

                if (clearList)
                    items.clear();
                JsonArray array = jsonObject.getAsJsonArray("Tags");

                if (array != null && array.size() > 0) {

                    for (int i = 0; i < array.size(); i++) {
                        // Each tag is an array of id, name and post count; JSON nulls become "0",
                        // "" and "0", and the name is decoded by HtmlUtility, turned from HTML
                        // into plain text and trimmed.
                        JsonArray jPost= array.get(i).getAsJsonArray();

                        BlogCategory item = new BlogCategory();

                        item.tagId = jPost.get(0).isJsonNull() ? "0" : jPost.get(0).getAsString();
                        item.tagName = jPost.get(1).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(jPost.get(1).getAsString())).toString().trim();
                        item.numberOfPosts = jPost.get(2).isJsonNull() ? "0" : jPost.get(2).getAsString();

                        items.add(item);
                    }
                }
                else
                    Log.d("Dentaltown", "Podcast Array is null");
            }

            @Override
            public void onFailure() {
                Log.d("Dentaltown", "Get Podcast Categories Failed");
            }

            @Override
            public void onFinish()
            {
                // Redraws the list with whatever onSuccess added and hides the refresh indicator.
                adapter.notifyDataSetChanged();
                setRefreshing(false);
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        // The row object comes from the ListView's own adapter at the clicked position; its tagId
        // and the whole category go to the blog list, with previous set to podcasts.
        BlogCategory item = (BlogCategory)l.getAdapter().getItem(position);

        String tagId = item.tagId;

        Intent intent = new Intent(getActivity(), BlogListViewActivity.class);
        intent.putExtra("com.syrefen.dentaltown.CATEGORY_ID", tagId);
        intent.putExtra("com.syrefen.dentaltown.CATEGORY", item);
        intent.putExtra("previous", "podcasts");
        startActivity(intent);
    }

    @Override
    public void onRefresh()
    {
        super.onRefresh();
        getCategories(true);
    }

    @Override
    public void onSectionUnselected()
    {
        // Does not cancel a running request; it only redraws and hides the indicator.
        adapter.notifyDataSetChanged();
        setRefreshing(false);
    }

    @Override
    public void reset() {
        // Empties the list without starting a new request, unlike onRefresh, which fetches again.
        super.onRefresh();
        items.clear();
        adapter.notifyDataSetChanged();
    }
}
