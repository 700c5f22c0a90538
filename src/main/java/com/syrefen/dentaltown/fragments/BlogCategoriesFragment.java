/*
 * Shows popular blog tags, fetched with a POST to "jBlogsGetPopularTags", as a list, and opens the
 * blog list screen for a tapped tag. getCategories can clear the list at once, sends an empty
 * "args" parameter, and maps each positional tag array into a BlogCategory. onFinish then redraws
 * the adapter and stops the refresh indicator. onSectionSelected fetches only when forced or when
 * the list is empty, so returning to the tab keeps rows already loaded.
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

public class BlogCategoriesFragment extends DT_ListFragment {
    private static final String LOG_TAG = "BlogCategoriesFragment";

    public static final String FORUM_ID = "com.syrefen.dentaltown.FORUM_ID";
    public static final String FORUM_NAME = "com.syrefen.dentaltown.FORUM_NAME";

    private PodcastCategoriesListAdapter adapter;

    /**
     * Stores the two values in the arguments bundle under "param1" and "param2".
     */
    public static BlogCategoriesFragment newInstance(String param1, String param2) {
        BlogCategoriesFragment fragment = new BlogCategoriesFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);

        return fragment;
    }

    public BlogCategoriesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Assigned before the super call so they are already set when the parent's onViewCreated
        // runs.
        autoHideListFooter = false;
        footerViewResId = R.layout.list_footer_active_topics;

        super.onViewCreated(view, savedInstanceState);

        adapter = new PodcastCategoriesListAdapter(getActivity(), R.layout.list_forum_category, items);
        setListAdapter(adapter);

        emptyView.setText("No categories found...");

        // Passes true so the first load always fetches.
        if (refreshOnLoad) {
            onSectionSelected(true);
        }
    }

    /**
     * Called when section is selected. This will load a new list of items if called when fragment is currently hidden.
     */
    public void onSectionSelected(boolean forceRefresh) {
        // Skips the request when rows are already loaded and no refresh is forced.
        if (forceRefresh || items.size() <= 0) {
            getCategories(true);
        }
    }

    /**
     * Gets categories.
     *
     * @param clearList whether or not to clear the list
     */
    public void getCategories(final boolean clearList) {
        Log.d("Dentaltown", "Get Blog Categories");

        RequestParams params = new RequestParams();
        params.put("args", "");

        setRefreshing(true);

        RestClient client = new RestClient(getActivity());
        // Clears the rows before the request is sent. The adapter check covers calls that come
        // before onViewCreated has created the adapter.
        if (clearList) {
            items.clear();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        client.post("jBlogsGetPopularTags", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
                // If the fragment is no longer attached, the reply is dropped and items stay
                // unchanged.
                if (getActivity() == null) {
                    return;
                }

                // Clears again on the reply, so the new results replace anything added while the
                // request was in flight.
                if (clearList)
                    items.clear();
                JsonArray blogArray = response.getAsJsonArray("Tags");

                if (blogArray != null && blogArray.size() > 0) {

                    // Loop through the array and decode all the category parts.
                    for (int i = 0; i < blogArray.size(); i++) {
                        JsonArray jsonArray = blogArray.get(i).getAsJsonArray();

                        BlogCategory category = new BlogCategory();
                        // Tag arrays are positional: 0 id, 1 name, 2 post count. A null id or
                        // count becomes "0", and a null name becomes "".
                        category.tagId = jsonArray.get(0).isJsonNull() ? "0" : jsonArray.get(0).getAsString();
                        // The name is entity-decoded, stripped of HTML, then trimmed.
                        category.tagName = jsonArray.get(1).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(jsonArray.get(1).getAsString())).toString().trim();
                        category.numberOfPosts = jsonArray.get(2).isJsonNull() ? "0" : jsonArray.get(2).getAsString();

                        items.add(category);
                    }
                } else {
                    Log.d("Dentaltown", "Podcast Array is null");
                }
            }

            @Override
            public void onFailure() {
                Log.d("Dentaltown", "Get Podcast Categories Failed");
            }

            @Override
            public void onFinish() {
                adapter.notifyDataSetChanged();
                setRefreshing(false);
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        BlogCategory item = (BlogCategory) l.getAdapter().getItem(position);
        String blogCategoryId = item.tagId;

        // Passes both the tag id and the whole category object to the blog list screen.
        Intent intent = new Intent(getActivity(), BlogListViewActivity.class);
        intent.putExtra("com.syrefen.dentaltown.CATEGORY_ID", blogCategoryId);
        intent.putExtra("com.syrefen.dentaltown.CATEGORY", item);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        getCategories(true);
    }

    /**
     * Called when a section becomes invisible.
     */
    public void onSectionUnselected() {
        adapter.notifyDataSetChanged();
        setRefreshing(false);
    }

    public void reset() {
        // Empties the list without fetching. The next onSectionSelected reloads it because items
        // is empty.
        super.onRefresh();
        items.clear();
        adapter.notifyDataSetChanged();
    }
}
