/*
 * Loads the list of continuing-education categories for the configured site from the
 * "jCEGetCategories" endpoint into the inherited items list, and opens course search for the
 * category that is tapped. onViewCreated must run before any fetch, because getCECategories and
 * its onFinish callback both use the adapter it creates. Each fetch takes a new number from
 * requestGeneration and captures it in its callback. A response is parsed only while the fragment
 * is still attached and its number is still the latest, so an older reply cannot mix its rows into
 * a newer list.
 */
package com.syrefen.dentaltown.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.syrefen.dentaltown.CESearchCoursesActivity;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.listadapters.ContinuingEducationCategoriesListAdapter;
import com.syrefen.dentaltown.models.Section;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.JsonUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

public class CECategoriesFragment extends DT_ListFragment {

    private static final String LOG_TAG = ForumCategoriesFragment.class.getSimpleName();
    /**
     * Intent extra key under which the tapped Section is handed to the course search activity.
     */
    public static final String CATEGORY = "com.syrefen.dentaltown.CATEGORY";

    private ContinuingEducationCategoriesListAdapter adapter;
    /**
     * Counts fetches started; only the callback whose captured number matches the current value
     * may add rows.
     */
    private int requestGeneration;

    public CECategoriesFragment() {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter wraps the inherited items list itself, so every change to items shows up
        // after notifyDataSetChanged.
        adapter = new ContinuingEducationCategoriesListAdapter(getActivity(), R.layout.list_ce_category, items);
        setListAdapter(adapter);

        emptyView.setText("No categories found...");
    }

    /**
     * Refetches only when forced or when nothing is loaded yet; otherwise the categories already
     * shown are kept.
     */
    public void onSectionSelected(boolean reset) {
        // TODO: Save position instead?
        if (reset || items.size() <= 0)
            getCECategories(true);
    }

    public void getCECategories(final boolean clear)
    {
        Log.d("Dentaltown", "Get CE Categories");

        RequestParams params = new RequestParams();
        params.put("siteID", AppProperties.property(getActivity(), "SiteId"));

        setRefreshing(true);
        // Example: the first fetch captures 1; if a refresh starts before its reply, the counter
        // becomes 2, and the first reply sees 1 != 2 and is skipped.
        final int generation = ++requestGeneration;

        RestClient client = new RestClient(getActivity());
        // Clearing happens before the request is sent, so the list stays empty while loading; with
        // clear false, new rows are appended after the old ones.
        if (clear)
        {
            items.clear();
            adapter.notifyDataSetChanged();
        }
        client.get("jCEGetCategories", params, new RestClientResponseHandler() {

            @Override
            public void onSuccess(JsonObject responseObject) {
                // The response can arrive after the fragment is detached, or after a newer request
                // has started. Parsing is skipped then.
                if (getActivity() == null || generation != requestGeneration)
                    return;

                // Each entry of "Categories" is a positional array: index 0 is the id, 1 is the
                // HTML title and 2 is the sort order.
                JsonArray objects = responseObject.getAsJsonArray("Categories");

                if (objects != null && objects.size() > 0) {
                    for (int position = 0; position < objects.size(); position++) {
                        JsonArray data = objects.get(position).getAsJsonArray();

                        Section category = new Section();
                        // A JSON null id becomes 0 rather than throwing.
                        category.sectionId = data.get(0).isJsonNull() ? 0 : data.get(0).getAsInt();
                        category.title = JsonUtility.parseHtml(data, 1);
                        category.order = JsonUtility.parseInt(data, 2);
                        items.add(category);
                    }
                } else {
                    Log.d("Dentaltown", "Categories Array is null");
                }
            }

            @Override
            public void onFailure() {
                Log.d("Dentaltown", "Get CE Categories Failed");
            }

            @Override
            public void onFinish() {

                // Runs after a skipped reply too, so the refresh indicator still stops.
                adapter.notifyDataSetChanged();
                setRefreshing(false);
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Object selectedListItem = l.getAdapter().getItem(position);

        // The cast assumes every row in items is a Section, which holds as long as only this
        // fragment fills the list.
        Section selectedCategory = (Section) selectedListItem;

        Intent intent = new Intent(getActivity(), CESearchCoursesActivity.class);
        intent.putExtra(CATEGORY, selectedCategory);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();

        // Pull-to-refresh always reloads from scratch.
        getCECategories(true);
    }

    /**
     * Only redraws and hides the indicator; a request still in flight is not cancelled and can
     * still add rows when it returns.
     */
    public void onSectionUnselected() {
        adapter.notifyDataSetChanged();
        setRefreshing(false);
    }

    /**
     * Empties the list without fetching; requestGeneration is not advanced here, so a reply
     * already in flight still passes the check.
     */
    public void reset() {
        super.onRefresh();

        items.clear();
        adapter.notifyDataSetChanged();
    }
}
