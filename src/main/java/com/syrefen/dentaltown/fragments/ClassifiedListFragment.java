/*
 * Lists classified ads page by page, either as search results for one category and subcategory or
 * as the ads of the logged-in member, depending on handlingMemberAds. getClassifiedAds builds the
 * request for the current page, then parses each row of the "Table" array into a ClassifiedAd with
 * an image URL, location, date and formatted price. The column positions differ between the two
 * modes. Page-one reloads come from onResume, onRefresh, onSectionSelected and reset, while
 * loadMore fetches the current page without clearing. Tapping an ad opens its details, but only
 * for a logged-in user; otherwise a login dialog is shown.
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

import com.syrefen.dentaltown.ClassifiedAdDetailActivity;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.listadapters.ClassifiedsListAdapter;
import com.syrefen.dentaltown.models.AdCategory;
import com.syrefen.dentaltown.models.AdSubCategory;
import com.syrefen.dentaltown.models.ClassifiedAd;
import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.HtmlUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ClassifiedListFragment extends DT_ListFragment {

    private static final String LOG_TAG = ClassifiedCategoriesFragment.class.getSimpleName();

    private Activity mActivity;

    public AdCategory adCategory;
    public AdSubCategory adSubCategory;
    /**
     * Picks both the endpoint and the column layout used when parsing every row.
     */
    public Boolean handlingMemberAds = false;


    private View headerView;

    private SharedPreferences settings;

    private ClassifiedsListAdapter adapter;
    public static final String CATEGORY = "com.syrefen.dentaltown.CATEGORY";
    public static final String SUBCATEGORY = "com.syrefen.dentaltown.SUBCATEGORY";

    /**
     * Host prefix for image URLs, "www" or "staging" depending on the stored preference. The fetch
     * callbacks read it when building each URL.
     */
    private String stagingString;

    public ClassifiedListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ClassifiedListFragment.
     */
    public static ClassifiedListFragment newInstance(String param1, String param2) {
        ClassifiedListFragment fragment = new ClassifiedListFragment();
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

        adapter = new ClassifiedsListAdapter(mActivity, R.layout.list_classified_ad, items);
        setListAdapter(adapter);

        emptyView.setText("No ads found...");

        // When both a category and a subcategory arrive as arguments, the fragment starts in
        // search mode for that pair and shows them in the header.
        Bundle extras = getArguments();

        if (extras != null) {
            adCategory = extras.getParcelable(CATEGORY);
            adSubCategory = extras.getParcelable(SUBCATEGORY);

            if (adCategory != null && adSubCategory != null) {

                //Add Header Info
                handlingMemberAds = false;
                // The fetch starts before the header is attached, but its result is only applied
                // later, in the callback.
                getClassifiedAds(true);
                if (headerView == null) {
                    headerView = getActivity().getLayoutInflater().inflate(R.layout.list_topic_subject_header, null);
                }
                // Add header. Pass null for data since header contains no used data.
                getListView().addHeaderView(headerView, null, false);
                // View items in header
                TextView headerTextView = (TextView) headerView.findViewById(R.id.topic_subject_header);
                headerTextView.setText(adCategory.categoryName + " - " + adSubCategory.subCategoryName);
            }
        }

        // The preference defaults to true, so "www" is used unless the preference is stored as
        // false.
        stagingString = this.getActivity().getSharedPreferences("UserPreferences",
                Context.MODE_PRIVATE).getBoolean("UseProductionApis", true) ? "www" : "staging";
    }

    public void onSectionUnselected() {
        adapter.notifyDataSetChanged();
        setRefreshing(false);
    }

    /**
     * Always reloads from page one, whatever the value of forceRefresh.
     */
    public void onSectionSelected(boolean forceRefresh) {
        items.clear();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        if (mActivity == null)
            mActivity = getActivity();

        if (adapter == null) {
            if (getActivity() != null) {
                adapter = new ClassifiedsListAdapter(mActivity, R.layout.list_classified_ad, items);
                adapter.notifyDataSetChanged();
            }
        }
        currentPage = 1;
        getClassifiedAds(true);
    }

    /**
     * Builds {"args":{...}} for the current page, with the page size read from the TopicsPerPage
     * property. It appends the parsed rows to items; when clearList is true it replaces them
     * instead.
     */
    public void getClassifiedAds(final boolean clearList) {
        Log.d("Dentaltown", "Get Classified Ads");

        RequestParams params = new RequestParams();

        JsonObject argObject = new JsonObject();
        // Null category or subcategory fields are replaced with blank IDs, so the search sends
        // empty strings rather than failing.
        if (adCategory == null) {
            adCategory = new AdCategory();
            adCategory.categoryID = "";
            adCategory.categoryName = "";
        }

        if (adSubCategory == null) {
            adSubCategory = new AdSubCategory();
            adSubCategory.subCategoryID = "";
            adSubCategory.subCategoryName = "";
        }

        // Search mode sends the site, the category and subcategory IDs, and blank keyword and
        // state values. Member mode sends only the user's ID, the page number and the page size.
        if (!handlingMemberAds) {
            argObject.addProperty("siteID", AppProperties.property(getActivity(), "SiteId"));
            argObject.addProperty("keyword", "");
            argObject.addProperty("categoryID", adCategory.categoryID);
            argObject.addProperty("subCategoryID", adSubCategory.subCategoryID);
            argObject.addProperty("state", "");
            argObject.addProperty("pageNumber", currentPage);
            argObject.addProperty("numRecs", AppProperties.property(getActivity(), "TopicsPerPage"));
        }
        else {
            argObject.addProperty("memberID", User.getInstance().userId);
            argObject.addProperty("pageNumber", currentPage);
            argObject.addProperty("displayCount", AppProperties.property(getActivity(), "TopicsPerPage"));
        }

        JsonObject input = new JsonObject();
        input.add("args", argObject);

        params.put("args", input.toString());

        Log.d("params? ", params.toString());

        setRefreshing(true);

        if (mActivity == null)
            mActivity = getActivity();

        String endPoint = handlingMemberAds? "jGetClassifiedAdsByMember": "jSearchClassifiedAds";

        new RestClient(getActivity()).get(endPoint, params, new RestClientResponseHandler() {

            @Override
            public void onSuccess(JsonObject response) {
                String tmpString = response.toString();

                if (handlingMemberAds)
                    Log.d(" response? ", tmpString);

                if (mActivity == null)
                    return;

                // Old rows are removed only once a reply arrives, so a failed reload keeps the
                // previous list on screen.
                if (clearList) {
                    items.clear();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                JsonArray numRecsArray = response.getAsJsonArray(handlingMemberAds?"Table1":"NumRecs");

                JsonArray adArray = response.getAsJsonArray("Table");
                if (adArray != null && adArray.size() > 0) {

                    for (int i = 0; i < adArray.size(); i++) {
                        JsonArray adObject = adArray.get(i).getAsJsonArray();

                        ClassifiedAd item = new ClassifiedAd();

                        // Search rows and member rows order their columns differently. Each field
                        // reads the index for the active mode and falls back to "" when the value
                        // is a JSON null.
                        item.adOwnerID = adObject.get(handlingMemberAds?16:15).isJsonNull()? "": adObject.get(handlingMemberAds?16:15).getAsString();
                        item.title = HtmlUtility.Decode((adObject.get(handlingMemberAds?3:2).isJsonNull())? "": adObject.get((handlingMemberAds?3:2)).getAsString());
                        item.adSnippet  = HtmlUtility.Decode((adObject.get(handlingMemberAds?15:12).isJsonNull())? "": adObject.get((handlingMemberAds?15:12)).getAsString());

                        String tmpImageName = adObject.get(handlingMemberAds?14:6).isJsonNull()? "": adObject.get(handlingMemberAds?14:6).getAsString();

                        String rawImageURLPath = "https://" + stagingString + "." + AppProperties.property(getActivity(), "AppName").toLowerCase() + ".com/images/classifiedads/";

                        if (tmpImageName != null && !tmpImageName.equals("") && !tmpImageName.equals("TBD")) {
                            tmpImageName = tmpImageName.replace(".jpg", "_sm.jpg");

                            item.imageURL = rawImageURLPath + item.adOwnerID + "/" + tmpImageName;
                        }
                        else
                            item.imageURL =  "";

                        if ("TBD".equals(tmpImageName))
                            item.imageURL = "";

                        // For member ads the location is built from columns 9, 8 and 7, e.g.
                        // "City, ST 12345". When column 9 is null the comma is dropped too, giving
                        // "ST 12345".
                        if (handlingMemberAds) {
                            String sepText = (adObject.get(9).isJsonNull())? "" : ", ";
                            String rawText = ((adObject.get(9).isJsonNull())? "" : adObject.get(9).getAsString()) + sepText +
                                    ((adObject.get(8).isJsonNull())? "" : adObject.get(8).getAsString()) + " " + ((adObject.get(7).isJsonNull())? "" : adObject.get(7).getAsString());
                            item.location = rawText;
                        }
                        else
                            item.location  = (adObject.get(3).isJsonNull())? "": adObject.get(3).getAsString();

                        // Posted date arrives as a string containing epoch milliseconds
                        Long postedOnLong = Long.parseLong((adObject.get(handlingMemberAds?2:1).isJsonNull())? "0": adObject.get(handlingMemberAds?2:1).getAsString().replaceAll("[^\\d.]", ""));
                        // Every character except digits and dots is stripped before parsing, so
                        // "(1000)" becomes 1000 ms. A null value becomes 0. The date is then shown
                        // in the device time zone as, for example, "1/1/1970".
                        Date date = new Date(postedOnLong);
                        SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy");
                        item.postedOn = format.format(date).toString();


                        // Price is in column 4 in both modes and becomes 0.00 when null.
                        item.price  = (adObject.get(4).isJsonNull())? 0.00: adObject.get(4).getAsDouble();

                        // The US number format with pattern "#.00" and grouping by three turns
                        // 1234.5 into "$1,234.50".
                        NumberFormat formatObj = NumberFormat.getNumberInstance(java.util.Locale.US);
                        if (formatObj instanceof DecimalFormat) {
                            ((DecimalFormat) formatObj).applyPattern("#.00");
                            //Grouping used
                            ((DecimalFormat) formatObj).setGroupingUsed(true);
                            //Grouping size
                            ((DecimalFormat) formatObj).setGroupingSize(3);

                            // Now, let's format the value
                            item.formattedPrice = "$" + formatObj.format(item.price);
                        }

                        item.categoryName  = (adObject.get(handlingMemberAds?12:7).isJsonNull())? "": adObject.get(handlingMemberAds?12:7).getAsString();
                        item.subCategoryName = (adObject.get(handlingMemberAds?13:8).isJsonNull())? "": adObject.get(handlingMemberAds?13:8).getAsString();
                        item.categoryId = (adObject.get(handlingMemberAds?10:9).isJsonNull())? "": adObject.get(handlingMemberAds?10:9).getAsString();
                        item.subCategoryId = (adObject.get(handlingMemberAds?11:10).isJsonNull())? "": adObject.get(handlingMemberAds?11:10).getAsString();
                        item.adId = (adObject.get(0).isJsonNull())? "": adObject.get(0).getAsString();

                        items.add(item);
                    }
                }
                else {
                    Log.d("Dentaltown", "Ad Array is null");
                }
            }

            @Override
            public void onFailure() {
                Log.d("Dentaltown", "Get Classified Ads Failed");
            }

            @Override
            public void onFinish() {
                // Runs after success and after failure alike, so the list redraws and the spinner
                // stops either way.
                adapter.notifyDataSetChanged();
                setRefreshing(false);
            }

        });
    }

    public static boolean adImageExists(String URLName){
        return true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        ClassifiedAd item = (ClassifiedAd) l.getAdapter().getItem(position);

        if (item != null) {
            // Details open only for a logged-in user; anyone else gets the login dialog and stays
            // on the list.
            if (User.getInstance().isLoggedIn()) {
                Intent intent = new Intent(getActivity(), ClassifiedAdDetailActivity.class);
                intent.putExtra("com.syrefen.dentaltown.AD", item);
                startActivity(intent);
            } else {
                new LoginFragment().show(getActivity().getSupportFragmentManager(), "login");
            }
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // A pull-to-refresh always starts over at page one and replaces the list.
        currentPage = 1;
        getClassifiedAds(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume reloads page one, filling in blank IDs first so the request can be built.
        if (adCategory == null) {
            adCategory = new AdCategory();
            adCategory.categoryID = "";
            adCategory.categoryName = "";
        }

        if (adSubCategory == null) {
            adSubCategory = new AdSubCategory();
            adSubCategory.subCategoryID = "";
            adSubCategory.subCategoryName = "";
        }

        currentPage = 1;
        getClassifiedAds(true);
    }


    @Override
    public void loadMore() {
        getClassifiedAds(false);
    }

    /**
     * Clears the list and reloads from page one.
     */
    public void reset() {
        super.onRefresh();
        items.clear();
        adapter.notifyDataSetChanged();
        currentPage = 1;
        getClassifiedAds(true);
    }



}
