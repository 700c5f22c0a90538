/*
 * Shows a list of industry news fetched page by page from the REST call jGetIndustryNews, and
 * opens a detail activity for a tapped item. The first fetch runs when the view is created or the
 * section is selected while the inherited items list is empty. Pull-to-refresh reloads with
 * clearing, while loadMore appends. Each response row is a positional JSON array mapped field by
 * field into an IndustryNews, which is handed to IndustryNewsListAdapter.
 */
package com.syrefen.dentaltown.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.syrefen.dentaltown.IndustryNewsDetailActivity;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.listadapters.IndustryNewsListAdapter;
import com.syrefen.dentaltown.models.IndustryNews;
import com.syrefen.dentaltown.models.Magazine;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.HtmlUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class IndustryNewsFragment extends DT_ListFragment{

    public static final String TOPIC_ID = "com.syrefen.dentaltown.TOPIC_ID";
    private static final String LOG_TAG = ActiveTopicFragment.class.getSimpleName();

    private View headerView;
    private Magazine magazine;
    private IndustryNewsListAdapter adapter;

    /**
     * Stores two strings under "param1" and "param2"; nothing in this class reads them back.
     */
    public static IndustryNewsFragment newInstance(String param1, String param2){
        IndustryNewsFragment fragment = new IndustryNewsFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is remade with each view, but the fetch runs only when items is empty, so a
        // view rebuilt over loaded data does not refetch.
        adapter = new IndustryNewsListAdapter(getActivity(), R.layout.list_industry_news, items);
        setListAdapter(adapter);

        if(items.size() <= 0) {
            getIndustryNews(true);
        }
    }

    /**
     * forceRefresh is not used: loading happens only for an empty list.
     */
    public void onSectionSelected(boolean forceRefresh) {
        if(items.size() <= 0) {
            getIndustryNews(true);
        }
    }

    /**
     * clearList true empties items before adding the new results; false appends to them. The page
     * number sent is the inherited currentPage as text, and the page size comes from the
     * TopicsPerPage property.
     */
    public void getIndustryNews(final boolean clearList) {
        Log.d("Dentaltown", "Get Industry News");
        RequestParams params = new RequestParams();
        params.put("siteId", AppProperties.property(getActivity(), "SiteId"));
        params.put("postsPerPage", AppProperties.property(getActivity(), "TopicsPerPage"));
        params.put("pagenbr", currentPage + "");
        params.put("videoOnly", "false");

        setRefreshing(true);
        RestClient client = new RestClient(getActivity());
        client.get("jGetIndustryNews", params, new RestClientResponseHandler() {


            @Override
            public void onSuccess(JsonObject result) {
                // Stops if the fragment detached while the request ran, since the loop below calls
                // getActivity().
                if (getActivity() == null) {
                    return;
                }
                ArrayList<IndustryNews> results =  new ArrayList<IndustryNews>();
                // The list is cleared only on a successful response, so a failed refresh keeps the
                // old items.
                if (clearList) { items.clear(); }
                JsonArray industryNewsArray = result.getAsJsonArray("IndustryNews");

                if (industryNewsArray != null && industryNewsArray.size() > 0) {
                    for (int i = 0; i < industryNewsArray.size(); i++) {
                        // Each row is read by position: 0 member id, 1 image URL, 2 release id, 3
                        // title, 4 subtitle, 5 date, 6 featured image file name. A JSON null at
                        // any position becomes an empty string.
                        JsonArray newsItem = industryNewsArray.get(i).getAsJsonArray();
                        IndustryNews news = new IndustryNews();

                        news.memberId = newsItem.get(0).isJsonNull() ? "" : newsItem.get(0).getAsString();
                        news.imageUrl = newsItem.get(1).isJsonNull() ? "" : newsItem.get(1).getAsString();
                        news.releaseId = newsItem.get(2).isJsonNull() ? "" : newsItem.get(2).getAsString();
                        // Decoded first, then parsed as HTML and reduced to plain text, so tags
                        // are dropped and entities become characters.
                        news.title = newsItem.get(3).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(newsItem.get(3).getAsString())).toString();
                        news.subtitle = newsItem.get(4).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(newsItem.get(4).getAsString())).toString();
                        String datedata = newsItem.get(5).isJsonNull() ? "" : newsItem.get(5).getAsString();
                        if (datedata.isEmpty()) {
                            news.releaseDate = "";
                        } else {
                            // Keeps only digits and dots and reads the rest as milliseconds since
                            // the epoch; for example "/Date(1500000000000)/" gives 1500000000000.
                            // A dot left in the string makes parseLong throw.
                            Long unix = Long.parseLong(datedata.replaceAll("[^\\d.]", ""));
                            Date date = new Date(unix);
                            // Month written out in the default locale, giving text like "March 5,
                            // 2018".
                            news.releaseDate = new SimpleDateFormat("MMMM d, yyyy").format(date);
                        }
                        news.featuredImage = newsItem.get(6).isJsonNull() ? "" : newsItem.get(6).getAsString();
                        // The base path and AppName are prefixed even when the file name is empty,
                        // giving a URL ending in "/pressreleases/".
                        news.featuredImage = "https://www.dentalsite.example/images/" + AppProperties.property(getActivity(), "AppName") + "/pressreleases/" + news.featuredImage;

                        adapter.addItem(news);
                    }

                } else {
                    Log.d("Dentaltown", "Industry News Array is null");
                }

            }

            @Override
            public void onFailure() {
                Log.d("Dentaltown", "Get Industry News Failed");
            }

            @Override
            public void onFinish() {
                // Items added in onSuccess only appear once the adapter is notified here, where
                // the refresh indicator also stops.
                adapter.notifyDataSetChanged();
                setRefreshing(false);
            }

        });

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // ListView positions count header views, so they are subtracted before indexing the
        // adapter; with one header, a tap at position 3 reads adapter item 2. Rows the adapter
        // reports as non-item are ignored.
        int index = position - getListView().getHeaderViewsCount();
        if(adapter.isPositionTypeItem(index)) {
            IndustryNews item = (IndustryNews)adapter.getItem(index);
            Intent intent = new Intent(getActivity(), IndustryNewsDetailActivity.class);
            intent.putExtra("com.syrefen.dentaltown.RELEASE_ID", item.releaseId);
            startActivity(intent);
        }
    }

    @Override
    public void onRefresh(){
        super.onRefresh();
        // Fetches for the current currentPage and replaces the list with the result.
        getIndustryNews(true);
    }

    @Override
    public void loadMore() {
        // Appends the results for currentPage; this class never changes currentPage itself.
        getIndustryNews(false);
    }

    @Override
    public void onTabSelected(boolean forceRefresh) {
        onSectionSelected(forceRefresh);
    }

    @Override
    public void onTabReselected() {
        scrollToTop();
    }
}
