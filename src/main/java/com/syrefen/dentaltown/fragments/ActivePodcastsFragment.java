/*
 * Loads podcast shows from the "jPodcastGetShows" endpoint into the inherited items list, shows
 * them through an ActiveBlogsListAdapter, and opens the blog list screen for a tapped show.
 * getActiveBlogs builds nested JSON arguments and sends a GET. Its onSuccess maps each show's
 * positional array into a Blog, and onFinish tells the adapter to redraw and turns off the refresh
 * indicator. onViewCreated must run before the other entry points, because the adapter is null
 * until then; only onSectionSelected checks for that. Refresh and reset call the parent's
 * onRefresh first; loadMore fetches without clearing, so new rows are appended.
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
import com.syrefen.dentaltown.listadapters.ActiveBlogsListAdapter;
import com.syrefen.dentaltown.models.Blog;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.HtmlUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivePodcastsFragment extends ActiveBlogsFragment {
    private static final String LOG_TAG = "ActivePodcastsFragment";
    /**
     * Created in onViewCreated and null before it.
     */
    private ActiveBlogsListAdapter adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d("APF 2","On view created");


        // Wraps the inherited items list itself, so changes to items appear once
        // notifyDataSetChanged is called.
        adapter = new ActiveBlogsListAdapter(getActivity(), R.layout.list_active_blog, items);
        setListAdapter(adapter);

        emptyView.setText("No Shows Found...");

        // refreshOnLoad is set by the hosting tab fragment before this view exists, so the first
        // fetch starts as soon as the view is built.
        if (refreshOnLoad) {
            getActiveBlogs(true);
        }
    }


    /**
     * Called when section is selected. This will load a new list of items if called when fragment is currently hidden.
     */
    @Override
    public void onSectionSelected(boolean forceRefresh) {
        Log.d("APF 1","On section selected");
        // Returns early if the view has not been created yet.
        if (adapter == null) {
            return;
        }

        // Reloads only when forced or when nothing is loaded yet. The list is cleared and redrawn
        // first so the old rows vanish while the request runs.
        if (forceRefresh || items.size() <= 0) {
            items.clear();
            adapter.notifyDataSetChanged();
            getActiveBlogs(true);
        }
    }

    @Override
    public void getActiveBlogs(final boolean clearList) {
        Log.d("Dentaltown", "Get Active Podcast Shows");

        RequestParams params = new RequestParams();
        JsonObject argsObject = new JsonObject();
        // currentPage comes from the parent class; displayCount is sent as the string "20".
        argsObject.addProperty("pageNumber", currentPage);
        argsObject.addProperty("displayCount", "20");
        argsObject.addProperty("siteID", AppProperties.property(getActivity(), "SiteId"));

        // The arguments are nested under a second "args" key, and the whole wrapper is serialized
        // into the query parameter "args", e.g.
        // args={"args":{"pageNumber":1,"displayCount":"20","siteID":...}}.
        JsonObject wrapper = new JsonObject();
        wrapper.add("args", argsObject);

        params.put("args", wrapper.toString());

        setRefreshing(true);

        RestClient client = new RestClient(getActivity());
        client.get("jPodcastGetShows", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
                Log.d(" response? ", response.toString());
                // The early return for a detached fragment applies only when the numeric SiteId
                // property is below 18; parseInt throws if that property is not a whole number.
                if ( Integer.parseInt(AppProperties.property(getContext(), "SiteId")) < 18 ) {
                    if (getActivity() == null) {
                        return;
                    }
                }

                // Clearing happens on the reply rather than before the request, so the previous
                // rows stay visible until new data arrive.
                if (clearList) {
                    items.clear();
                }

                JsonArray blogArray = response.getAsJsonArray("Shows");
                Log.d("Blog array?", String.valueOf(blogArray));

                if (blogArray != null && blogArray.size() > 0) {

                    // Loop through the array and decode all the blog parts.
                    for (int i = 0; i < blogArray.size(); i++) {
                        // Each show is a positional array: 0 id, 1 post count, 2 title, 3
                        // description, 4 image file, 5 view count, 7 date, 8 member id, 9 display
                        // name, 10 avatar file.
                        JsonArray jsonArray = blogArray.get(i).getAsJsonArray();
                        Log.d("json array?", jsonArray.toString());

                        Date lastUpdated = new Date();
                        String milliseconds = jsonArray.get(7).isJsonNull() ? "0" : jsonArray.get(7).getAsString();

                        // Every character except digits and dots is stripped before parsing; a
                        // null date becomes "0", which is the epoch.
                        Long millisecondsF = Long.parseLong(milliseconds.replaceAll("[^\\d.]", ""));

                        // Formats in the device's default time zone.
                        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
                        Date date = new Date(millisecondsF);

                        Blog blog = new Blog();
                        blog.blogId = jsonArray.get(0).isJsonNull() ? "" : jsonArray.get(0).getAsString();
                        blog.postCount = jsonArray.get(1).isJsonNull() ? "" : jsonArray.get(1).getAsString();
                        blog.viewCount =  jsonArray.get(5).isJsonNull() ? "" : jsonArray.get(5).getAsString();
                        // HtmlUtility.Decode runs first, then Html.fromHtml turns the markup into
                        // plain text.
                        blog.blogTitle = jsonArray.get(2).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(jsonArray.get(2).getAsString())).toString();
                        blog.blogDescription = jsonArray.get(3).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(jsonArray.get(3).getAsString())).toString();
                        // Set before the image fields below, because both URLs are built from it.
                        blog.memberId = jsonArray.get(8).isJsonNull() ? "" : jsonArray.get(8).getAsString();
                        // Built as UserUploadsUrl + memberId + "/blog/" + file name.
                        blog.blogImage = jsonArray.get(4).isJsonNull() ? "" : AppProperties.property(getActivity(), "UserUploadsUrl") + blog.memberId + "/blog/" + jsonArray.get(4).getAsString();
                        Log.d(" BLOG IMAGE IMAGE? ",  blog.blogImage);
                        blog.displayName = jsonArray.get(9).isJsonNull() ? "" : jsonArray.get(9).getAsString();
                        blog.lastUpdateDate = df.format(date).toString();
                        blog.blogAvatarImage =  jsonArray.get(10).isJsonNull() ? "" :  AppProperties.property(getActivity(), "UserUploadsUrl") + blog.memberId + "/avatars/" + jsonArray.get(10).getAsString();
                        Log.d( " BLOG AVATAR IMAGE? ",  blog.blogAvatarImage );
                        items.add(blog);
                    }
                } else {
                    Log.d("Dentaltown", "Blog Array is null");
                }
            }

            @Override
            public void onFailure() {
                Log.d("Dentaltown", "Get Active Blogs Failed");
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
        Blog item = (Blog) l.getAdapter().getItem(position);

        // The page is the post count divided by 20 and rounded up, with a minimum of 1. For
        // example, 45 posts gives ceil(2.25) = 3, and an empty count gives 0, which becomes 1.
        double pageCount = Math.ceil((item.postCount.isEmpty() ? 0 : Integer.parseInt(item.postCount)) / Double.valueOf(20));
        int pageNumber = Math.max(1, (int) pageCount);

        Bundle bundle = new Bundle();

        Intent intent = new Intent(getActivity(), BlogListViewActivity.class);
        intent.putExtra("com.syrefen.dentaltown.BLOG", item);
        intent.putExtra("com.syrefen.dentaltown.BLOG_ID", item.blogId);
        intent.putExtra("com.syrefen.dentaltown.PAGE_NUMBER", pageNumber);
        // Tells the next screen which section opened it.
        intent.putExtra("previous", "podcasts");
        startActivity(intent);
    }



    @Override
    public void onRefresh() {
        // The parent's refresh runs before the list is reloaded from scratch.
        super.onRefresh();
        getActiveBlogs(true);
    }

    /**
     * Called when the end of the list has been reached. This should fetch more data to append to the list.
     */
    @Override
    public void loadMore() {
        // Passes false so fetched rows are added after the existing ones.
        getActiveBlogs(false);
    }

    /**
     * Called when a section becomes invisible.
     */
    @Override
    public void onSectionUnselected() {
        adapter.notifyDataSetChanged();
        setRefreshing(false);
    }

    @Override
    public void reset() {
        // Clears the list without fetching. The next onSectionSelected then reloads it, because
        // items is empty.
        super.onRefresh();
        items.clear();
        adapter.notifyDataSetChanged();
    }
}
