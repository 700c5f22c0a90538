/*
 * Loads a paged list of active blogs from the server and opens a tapped blog as either a blog or a
 * podcast listing. getActiveBlogs sends the current page, a page size of 20 and the site id to
 * jBlogsGetActive. It turns each row of the returned "Blogs" array into a Blog and adds it to the
 * inherited items list that backs the adapter. onRefresh, onSectionSelected and reset empty that
 * list, while loadMore appends to it. The adapter exists only after onViewCreated, and every
 * method that notifies it depends on that.
 */
package com.syrefen.dentaltown.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.syrefen.dentaltown.BlogListViewActivity;
import com.syrefen.dentaltown.PodcastListViewActivity;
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

public class ActiveBlogsFragment extends DT_ListFragment {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = ActiveBlogsFragment.class.getSimpleName();
    /**
     * Built in onViewCreated over the inherited items list, so code that calls
     * notifyDataSetChanged on it needs the view to have been created first.
     */
    private ActiveBlogsListAdapter adapter;

    public boolean showBlogsWithMedia = false;
    /**
     * Read by onListItemClick to pick which activity opens a tapped row.
     */
    public boolean handlingPodcasts = false;


    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Wraps the same items list the request callback fills, so rows appear by adding to items
        // and then notifying this adapter.
        adapter = new ActiveBlogsListAdapter(getActivity(), R.layout.list_active_blog, items);
        setListAdapter(adapter);

        emptyView.setText("No Blogs Found...");
    }


    public void onSectionSelected(boolean forceRefresh) {
        // Reloads only when forced or when nothing is loaded, so selecting a section that already
        // has rows again keeps them.
        if (forceRefresh || items.size() <= 0) {
            // Clears and notifies at once so old rows disappear while the request runs; the null
            // check covers a call made before onViewCreated.
            items.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            getActiveBlogs(true);
        }
    }


    /**
     * clearList true replaces the list with the returned page, as on refresh; false appends it, as
     * on loadMore. The page sent is the inherited currentPage.
     */
    public void getActiveBlogs(final boolean clearList) {
        Log.d("Dentaltown", "Get Active Blogs");
        RequestParams params = new RequestParams();
        JsonObject innerObj = new JsonObject();
        innerObj.addProperty("pageNumber", currentPage);
        innerObj.addProperty("displayCount", "20");
        innerObj.addProperty("siteID", AppProperties.property(getActivity(), "SiteId"));
        JsonObject outerObj = new JsonObject();
        outerObj.add("args", innerObj);

        // The whole JSON object travels as one "args" query parameter, shaped as
        // {"args":{"pageNumber":…,"displayCount":"20","siteID":…}}.
        params.put("args", outerObj.toString());

        setRefreshing(true);
        new RestClient(getActivity()).get("jBlogsGetActive", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject json) {
                Log.d(" response? ", json.toString());

                // Stops before touching the list when the fragment is detached, since getActivity
                // is needed below to read the uploads URL.
                if (getActivity() == null) return;

                if (clearList) {
                    items.clear();
                }

                JsonArray blogArray = json.getAsJsonArray("Blogs");

                Log.d("Blog array?", String.valueOf(blogArray));

                if (blogArray == null || blogArray.size() <= 0) {
                    Log.d("Dentaltown", "Blog Array is null");
                } else {
                    for (int i=0; i<blogArray.size(); i++) {
                        // Each blog is a positional array: 0 id, 1 post count, 2 title, 3
                        // description, 4 image file, 5 views, 7 update time, 8 member id, 9
                        // display name, 10 avatar file.
                        JsonArray blogJson = blogArray.get(i).getAsJsonArray();

                        Log.d("json array?", blogJson.toString());
                        Date startDate = new Date();

                        String dateString = "";
                        if (blogJson.get(7).isJsonNull()) {
                            dateString = "0";
                        } else {
                            dateString = blogJson.get(7).getAsString();
                        }
                        // Keeps only digits and dots, so "x1234y" becomes 1234, read as
                        // milliseconds since the epoch. A null date becomes 0, the epoch itself.
                        Long epoch = Long.parseLong(dateString.replaceAll("[^\\d.]", ""));

                        SimpleDateFormat postDateFormatter = new SimpleDateFormat("MM/dd/yyyy");
                        startDate = new Date(epoch);

                        Blog blog = new Blog();
                        blog.blogId = blogJson.get(0).isJsonNull() ? "" : blogJson.get(0).getAsString();
                        blog.postCount = blogJson.get(1).isJsonNull() ? "" : blogJson.get(1).getAsString();
                        blog.viewCount = blogJson.get(5).isJsonNull() ? "" : blogJson.get(5).getAsString();
                        // Text is decoded by HtmlUtility, rendered by Html.fromHtml and flattened
                        // to plain text, so markup is dropped.
                        blog.blogTitle = blogJson.get(2).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(blogJson.get(2).getAsString())).toString();
                        blog.blogDescription = blogJson.get(3).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(blogJson.get(3).getAsString())).toString();
                        blog.memberId = blogJson.get(8).isJsonNull() ? "" : blogJson.get(8).getAsString();
                        // memberId must be set above this line, because both image URLs are built
                        // as UserUploadsUrl + memberId + "/blog/" or "/avatars/" + the file name.
                        blog.blogImage = blogJson.get(4).isJsonNull() ? "" : AppProperties.property(getActivity(), "UserUploadsUrl") + blog.memberId + "/blog/" + blogJson.get(4).getAsString();
                        Log.d(" BLOG IMAGE IMAGE? ", blog.blogImage);
                        blog.displayName = blogJson.get(9).isJsonNull() ? "" : blogJson.get(9).getAsString();
                        // Zero-padded MM/dd/yyyy in the device's default time zone.
                        blog.lastUpdateDate = postDateFormatter.format(new Date(startDate.getTime())).toString();
                        blog.blogAvatarImage = blogJson.get(10).isJsonNull() ? "" : AppProperties.property(getActivity(), "UserUploadsUrl") + blog.memberId + "/avatars/" + blogJson.get(10).getAsString();
                        Log.d(" BLOG AVATAR IMAGE? ", blog.blogAvatarImage);

                        items.add(blog);
                    }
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
    public void onListItemClick(ListView l,
                                View v,
                                int position,
                                long id) {
        double postCount;

        Blog item = (Blog) l.getAdapter().getItem(position);

        // postCount is empty when the server sent null; that is treated as 0 posts.
        postCount = item.postCount.isEmpty() ? 0 : Integer.parseInt(item.postCount);

        // Pages hold 20 posts and postCount is a double, so the division is not integer division.
        // For example, 45 posts give ceil(2.25) = 3, 40 give 2, and 0 still gives the minimum page
        // 1.
        int startPage = Math.max(1, (int) Math.ceil(postCount / 20.0));

        @SuppressWarnings("unused")
        Bundle b = new Bundle();

        // Blog rows start BlogListViewActivity from the fragment. Podcast rows start
        // PodcastListViewActivity through the host activity with request code 1, so the result
        // goes to the activity's onActivityResult.
        if (!handlingPodcasts) {
            Intent intent = new Intent(getActivity(), BlogListViewActivity.class);
            intent.putExtra("com.syrefen.dentaltown.BLOG", item);
            intent.putExtra("com.syrefen.dentaltown.BLOG_ID", item.blogId);
            intent.putExtra("com.syrefen.dentaltown.PAGE_NUMBER", startPage);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), PodcastListViewActivity.class);
            intent.putExtra("com.syrefen.dentaltown.BLOG", item);
            intent.putExtra("com.syrefen.dentaltown.BLOG_ID", item.blogId);
            intent.putExtra("com.syrefen.dentaltown.PAGE_NUMBER", startPage);
            getActivity().startActivityForResult(intent, 1);
        }
    }


    @Override
    public void onRefresh() {
        super.onRefresh();
        // Runs the inherited refresh handling first, then fetches using currentPage as it leaves
        // it and replaces the list.
        getActiveBlogs(true);
    }


    @Override
    public void loadMore() {
        // Fetches with the current currentPage and appends, keeping loaded rows.
        getActiveBlogs(false);
    }


    public void onSectionUnselected() {
        // Only redraws and hides the indicator; it starts or cancels no request.
        adapter.notifyDataSetChanged();
        setRefreshing(false);
    }


    public void reset() {
        // Runs the inherited refresh handling without fetching and empties the list, so the next
        // onSectionSelected call reloads because items is empty.
        super.onRefresh();
        items.clear();
        adapter.notifyDataSetChanged();
    }

}
