/*
 * Shows a list of classified-ad categories, or the subcategories of one category, and opens the
 * next screen when a row is tapped. getClassifiedCategories fetches rows from one of two routes,
 * picked by handlingSubCategories, and appends them to the shared items list that the adapter
 * displays. A generation counter drops responses from older requests, so only the newest fetch
 * fills the list and clears the refresh spinner. Tapping a top-level row opens the subcategory
 * screen with an AdCategory, and tapping a subcategory row opens the ad list with both the
 * category and the subcategory.
 */
package com.syrefen.dentaltown.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syrefen.dentaltown.AdsSubCategoryActivity;
import com.syrefen.dentaltown.ClassifiedListActivity;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.listadapters.BlogCategoriesListAdapter;
import com.syrefen.dentaltown.models.AdCategory;
import com.syrefen.dentaltown.models.AdSubCategory;
import com.syrefen.dentaltown.models.BlogCategory;
import com.syrefen.dentaltown.utils.HtmlUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

public class ClassifiedCategoriesFragment extends DT_ListFragment {
    private Activity mActivity;

    /**
     * The category whose subcategories are listed. It has to be set, along with
     * handlingSubCategories, before onViewCreated for the header to show, and before any fetch for
     * its ID to be sent.
     */
    public AdCategory adCategory;
    public boolean handlingSubCategories;

    private View headerView;
    private SharedPreferences settings;
    private BlogCategoriesListAdapter adapter;
    /**
     * Incremented by every fetch. Each callback compares it with the value it captured, so a reply
     * to a superseded request is ignored.
     */
    private int requestGeneration;
    public static final String AD_CATEGORY = "com.syrefen.dentaltown.AD_CATEGORY";

    public ClassifiedCategoriesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fetch happens only when the list is empty, so coming back to a filled list keeps its
        // rows without a network call.
        if (items.size() <= 0) {
            Log.d("RESUMED", "NEED CATEGORIES");
            getClassifiedCategories(true);
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ClassifiedCategoriesFragment.
     */
    public static ClassifiedCategoriesFragment newInstance(String param1, String param2) {
        ClassifiedCategoriesFragment fragment = new ClassifiedCategoriesFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        if (mActivity == null)
            mActivity = getActivity();

        super.onViewCreated(view, savedInstanceState);

        // The adapter wraps the same items list that the fetch callbacks append to, so
        // notifyDataSetChanged is enough to show new rows.
        adapter = new BlogCategoriesListAdapter(mActivity, R.layout.list_forum_category, items);
        setListAdapter(adapter);

        // The header is inflated only once and is added with isSelectable false, so the title
        // shows above the rows but cannot be clicked.
        if (handlingSubCategories && adCategory != null) {
            if (headerView == null) {
                headerView = getActivity().getLayoutInflater().inflate(R.layout.list_topic_subject_header, null);
            }
            // Add header. Pass null for data since header contains no used data.
            getListView().addHeaderView(headerView, null, false);
            // View items in header
            TextView headerTextView = (TextView) headerView.findViewById(R.id.topic_subject_header);
            headerTextView.setText(adCategory.categoryName);
        }

        emptyView.setText("No categories found...");

    }

    /**
     * Builds a JSON body of the form {"args":{...}}, sends it as the "args" request parameter, and
     * parses the "Table" array of the reply into BlogCategory rows. When clearList is true, the
     * old rows are removed before the request goes out.
     */
    public void getClassifiedCategories(final boolean clearList) {
        Log.d("Dentaltown", "Get Classified Categories");

        RequestParams params = new RequestParams();

        JsonObject argObject = new JsonObject();

        // In subcategory mode with a null adCategory, the args object is sent empty.
        if (handlingSubCategories) {
            if (adCategory != null) {
                argObject.addProperty("categoryID", adCategory.categoryID);
            }
        }
        else {
            // Top-level categories are requested with a single blank property
            argObject.addProperty("", "");
        }

        JsonObject input = new JsonObject();
        input.add("args", argObject);

        RestClient client = new RestClient(getActivity());

        params.put("args", input.toString());

        setRefreshing(true);
        // Example: two quick refreshes capture 1 and 2. When reply 1 arrives the counter is
        // already 2, so its rows are skipped and its onFinish leaves the spinner running.
        final int generation = ++requestGeneration;
        // Clearing happens before the request, so the list stays empty if the fetch fails.
        if (clearList) {
            items.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        if (mActivity == null)
            mActivity = getActivity();

        String route = handlingSubCategories ? "jGetClassifiedAdSubCategories" : "jGetClassifiedAdCategories";

        client.get(route, params, new RestClientResponseHandler() {

            @Override
            public void onSuccess(JsonObject response) {

                // Returns before parsing if no activity was ever resolved or a newer request has
                // started; onFinish still runs.
                if (mActivity == null || generation != requestGeneration)
                    return;

                // Each element of "Table" is itself an array: column 0 holds the ID, column 1 the
                // HTML-encoded name and column 2 the post count. A JSON null becomes "", "" or "0"
                // respectively.
                JsonArray categoryArray = response.getAsJsonArray("Table");
                if (categoryArray != null && categoryArray.size() > 0) {

                    for (int i = 0; i < categoryArray.size(); i++) {
                        JsonArray categoryObject = categoryArray.get(i).getAsJsonArray();

                        BlogCategory item = new BlogCategory();

                        item.tagId = categoryObject.get(0).isJsonNull()? "": categoryObject.get(0).getAsString();
                        item.tagName  = HtmlUtility.Decode(categoryObject.get(1).isJsonNull()? "": categoryObject.get(1).getAsString());
                        item.numberOfPosts  = categoryObject.get(2).isJsonNull()? "0": categoryObject.get(2).getAsString();

                        items.add(item);
                    }
                }
                else {
                    Log.d("Dentaltown", "Topic Array is null");
                }
            }

            @Override
            public void onFailure() {
                Log.d("Dentaltown", "Get Classified Categories Failed");
            }

            @Override
            public void onFinish() {
                // Runs after success and after failure alike, so the list is redrawn even for a
                // stale reply. Only the newest request turns refreshing off.
                adapter.notifyDataSetChanged();
                if (generation == requestGeneration) {
                    setRefreshing(false);
                }
            }

        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The item comes from the ListView's own adapter, so the header row shifts positions
        // correctly. The non-selectable header never gets here.
        BlogCategory item = (BlogCategory) l.getAdapter().getItem(position);

        if (item != null) {
            // Subcategory rows pass the parent category through unchanged and pack the tapped row
            // into an AdSubCategory.
            if (handlingSubCategories) {
                Intent intent = new Intent(mActivity, ClassifiedListActivity.class);
                intent.putExtra(ClassifiedListFragment.CATEGORY, adCategory);
                AdSubCategory adSubCategory =  new AdSubCategory();
                adSubCategory.subCategoryName = item.tagName;
                adSubCategory.subCategoryID = item.tagId;
                adSubCategory.numberOfPosts = item.numberOfPosts;
                intent.putExtra("com.syrefen.dentaltown.SUB_CATEGORY", adSubCategory);
                startActivity(intent);
            }
            else {
                // This local AdCategory shadows the field and is built only to pass the tapped row
                // on.
                AdCategory adCategory =  new AdCategory();
                adCategory.categoryName = item.tagName;
                adCategory.categoryID = item.tagId;
                adCategory.numberOfPosts = item.numberOfPosts;
                Intent intent = new Intent(mActivity, AdsSubCategoryActivity.class);
                intent.putExtra(AD_CATEGORY, adCategory);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        getClassifiedCategories(true);
    }

    /**
     * Hides any spinner left by a fetch that was still running when the section lost focus.
     */
    public void onSectionUnselected() {
        adapter.notifyDataSetChanged();
        setRefreshing(false);
    }

    /**
     * Refetches only when forced or when nothing is loaded yet.
     */
    public void onSectionSelected(boolean forceRefresh) {
        if (forceRefresh || items.size() <= 0) {
            getClassifiedCategories(true);
        }
    }

    /**
     * Empties the list without starting a new fetch.
     */
    public void reset() {
        super.onRefresh();
        items.clear();
        adapter.notifyDataSetChanged();
    }
}
