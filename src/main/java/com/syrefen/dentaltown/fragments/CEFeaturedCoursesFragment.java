/*
 * Lists featured continuing-education entries in a paged list fetched from the jCESearchCourses
 * endpoint. Each fetch sends the inherited currentPage and a keyword that is empty or FREE,
 * depending on isFreeList. Every returned row becomes a Course or a Series, chosen by the row's
 * flag at index 1, and is added to the inherited items list that the adapter shows.
 * onSectionSelected, onRefresh and reset first run the inherited refresh handling, while loadMore
 * keeps earlier rows. Tapping a row opens the course or series detail screen.
 */
package com.syrefen.dentaltown.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.syrefen.dentaltown.CECourseDetailActivity;
import com.syrefen.dentaltown.CESeriesDetailActivity;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.listadapters.CoursesListAdapter;
import com.syrefen.dentaltown.models.Course;
import com.syrefen.dentaltown.models.Series;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.JsonUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

public class CEFeaturedCoursesFragment extends DT_ListFragment {

    private static final String LOG_TAG = CEFeaturedCoursesFragment.class.getSimpleName();

    /**
     * Created in onViewCreated over the inherited items list, so every method that calls
     * notifyDataSetChanged needs the view to have been created first.
     */
    private CoursesListAdapter adapter;

    /**
     * When true, searches send keyword FREE instead of an empty keyword; it is read only when a
     * request is built.
     */
    private boolean freeCourseListings = false;

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new CoursesListAdapter(getActivity(), R.layout.list_course, items);
        setListAdapter(adapter);
        emptyView.setText("No featured courses found...");
    }

    /**
     * Only stores the flag and does not refetch, so call it before the section is selected or
     * refreshed.
     */
    public void isFreeList (boolean isFree) {
        freeCourseListings = isFree;
    }

    public void onSectionSelected (boolean forceRefresh) {
        // Fetches only when forced or when nothing is loaded yet, so switching back to a section
        // that already has rows sends no request.
        if (forceRefresh || items.size() <= 0) {
            super.onRefresh();
            // Rows are cleared and the adapter notified at once, so the old list disappears before
            // the response arrives rather than when onSuccess clears it.
            items.clear();
            adapter.notifyDataSetChanged();
            getFeaturedCourses(true);
        }
    }

    public void getFeaturedCourses (final boolean clearList) {
        Log.d("Dentaltown", "Get Featured Courses");
        RequestParams params = new RequestParams();
        // Page size comes from the app's TopicsPerPage property and pageNbr from the inherited
        // currentPage, so the server returns one page per call.
        params.put("siteId", AppProperties.property(getActivity(), "SiteId"));
        params.put("displayCount", AppProperties.property(getActivity(), "TopicsPerPage"));
        params.put("pageNbr", currentPage);
        params.put("categoryID", "0");
        params.put("groupID", "0");
        if (!freeCourseListings) params.put("keyword", "");
        else params.put("keyword", "FREE");
        Log.d("params", params.toString());

        // The spinner is turned off again in onFinish below.
        setRefreshing(true);
        new RestClient(getActivity()).get("jCESearchCourses", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess (JsonObject response) {
                // Prevent crash if user leaves while request in process
                if (getActivity() == null) return;

                // Clearing here rather than before the request leaves the previous rows visible
                // while a refresh loads; loadMore passes false so the new page is appended
                // instead.
                if (clearList) items.clear();

                // Each element of Courses is itself a positional array, and every field below is
                // read by its index.
                JsonArray courseTree = response.getAsJsonArray("Courses");
                if (courseTree != null && courseTree.size() > 0) {
                    for (int i=0; i<courseTree.size(); i++) {
                        JsonArray courseData = courseTree.get(i).getAsJsonArray();
                        // Index 1 flags the row as a series: false builds a Course, true a Series.
                        // Both read some of the same indexes, such as 5 for the title and 17 and
                        // 18 for the costs.
                        if (!JsonUtility.parseBoolean(courseData, 1)) {
                            Course course = new Course();
                            course.courseId = JsonUtility.parseInt(courseData, 2);
                            course.townieEventId = JsonUtility.parseString(courseData, 4);
                            course.name = JsonUtility.parseHtml(courseData, 5);
                            course.shortDescription = JsonUtility.parseHtml(courseData, 6);
                            course.speaker = JsonUtility.parseHtml(courseData, 7);
                            // Index 8 holds only an image file name, which is joined to a fixed
                            // image folder address.
                            course.speakerImage = "https://www.coursehost.example/images/onlinece/" + JsonUtility.parseString(courseData, 8);
                            course.startDate = JsonUtility.parseString(courseData, 9);
                            course.courseCount = JsonUtility.parseString(courseData, 10);
                            course.runningTime = JsonUtility.parseString(courseData, 11);
                            course.views = JsonUtility.parseString(courseData, 12);
                            course.categoryName = JsonUtility.parseHtml(courseData, 13);
                            course.categoryId = JsonUtility.parseString(courseData, 14);
                            course.ceCredits = JsonUtility.parseString(courseData, 15);
                            course.previewFilePath = JsonUtility.parseString(courseData, 16);
                            course.viewCost = JsonUtility.parseString(courseData, 17);
                            course.creditCost = JsonUtility.parseString(courseData, 18);
                            course.courseType = JsonUtility.parseString(courseData, 19);
                            course.formatType = JsonUtility.parseString(courseData, 20);
                            course.courseTypeId = JsonUtility.parseString(courseData, 21);
                            course.formatTypeId = JsonUtility.parseString(courseData, 22);
                            course.average = JsonUtility.parseString(courseData, 23);
                            course.recommend = JsonUtility.parseInt(courseData, 24);
                            course.responses = JsonUtility.parseString(courseData, 25);
                            course.mbLink = JsonUtility.parseString(courseData, 26);
                            course.seriesOnly = JsonUtility.parseBoolean(courseData, 28);
                            course.seriesId = JsonUtility.parseInt(courseData, 29);
                            course.startingPoint = JsonUtility.parseString(courseData, 36);
                            course.socialThumb = JsonUtility.parseString(courseData, 43);

                            // Series members take some values from other columns. Example:
                            // seriesId 12 with seriesOnly true reads costs from 31 and 32 instead
                            // of 17 and 18, and the count from 34. With seriesOnly false it keeps
                            // the costs from 17 and 18 but still takes the count from 34. With
                            // seriesId 0 all three stay as read above.
                            if (course.seriesId > 0) {
                                if (course.seriesOnly) {
                                    course.viewCost = JsonUtility.parseString(courseData, 31);
                                    course.creditCost = JsonUtility.parseString(courseData, 32);
                                }
                                course.courseCount = JsonUtility.parseString(courseData, 34);
                            }

                            items.add(course);
                        } else {
                            Series series = new Series();
                            // A series takes its id from index 3, whereas a course uses index 2
                            // for its own id and 29 for its series id.
                            series.seriesId = JsonUtility.parseInt(courseData, 3);
                            series.title = JsonUtility.parseHtml(courseData, 5);
                            series.shortDescription = JsonUtility.parseHtml(courseData, 6);
                            series.speaker = JsonUtility.parseHtml(courseData, 7);
                            series.speakerImage = "https://www.coursehost.example/images/onlinece/" + JsonUtility.parseString(courseData, 8);
                            series.courseCount = JsonUtility.parseString(courseData, 10);
                            series.category = JsonUtility.parseHtml(courseData, 13);
                            series.categoryId = JsonUtility.parseString(courseData, 14);
                            series.totalCredits = JsonUtility.parseString(courseData, 15);
                            series.seriesViewCost = JsonUtility.parseString(courseData, 17);
                            series.seriesCreditCost = JsonUtility.parseString(courseData, 18);
                            series.average = JsonUtility.parseFloat(courseData, 23);
                            series.recommended = JsonUtility.parseInt(courseData, 24);
                            series.responses = JsonUtility.parseInt(courseData, 25);
                            series.seriesOnly = JsonUtility.parseBoolean(courseData, 28);
                            series.forcePurchase = JsonUtility.parseBoolean(courseData, 35);

                            items.add(series);
                        }
                    }
                } else {
                    // An absent or empty Courses array adds nothing, so after a clearing request
                    // the list stays empty.
                    Log.d("Dentaltown", "Courses Array is null");
                    Log.d("Dentaltown", response.toString());
                }
            }

            @Override
            public void onFailure () {
                Log.d("Dentaltown", "Get Featured Courses Failed");
            }

            @Override
            public void onFinish () {
                // Redraws and stops the spinner here rather than in onSuccess, so the early return
                // there does not skip them.
                adapter.notifyDataSetChanged();
                setRefreshing(false);
            }
        });
    }

    /**
     * Fetches the page the scroll listener has set and appends, leaving earlier pages in place;
     * currentPage is not rolled back if the request fails.
     */
    @Override
    public void loadMore () {
        getFeaturedCourses(false);
    }

    @Override
    public void onRefresh () {
        // Runs the inherited refresh handling, then fetches with clearList true. Unlike
        // onSectionSelected it does not empty the list first, so old rows stay until the response
        // replaces them.
        super.onRefresh();
        getFeaturedCourses(true);
    }

    public void onSectionUnselected () {
        // Only redraws and hides the spinner; nothing here cancels a request already sent.
        adapter.notifyDataSetChanged();
        setRefreshing(false);
    }

    @Override
    public void onListItemClick (ListView l, View v, int position, long id) {
        // Is the item a course?
        if (l.getAdapter().getItem(position) instanceof Course) {
            Course course = (Course) l.getAdapter().getItem(position);
            Intent intent = new Intent(getActivity(), CECourseDetailActivity.class);
            // A course is passed whole as an Intent extra, while a series below passes only its id
            // for the detail screen. A row of any other type is ignored.
            intent.putExtra("com.syrefen.dentaltown.COURSE", course);
            startActivity(intent);
        } else if (l.getAdapter().getItem(position) instanceof Series) {
            Intent intent = new Intent(getActivity(), CESeriesDetailActivity.class);
            intent.putExtra("com.syrefen.dentaltown.SERIES_ID", ((Series) l.getAdapter().getItem(position)).seriesId);
            startActivity(intent);
        }
    }

    /**
     * Empties the list without fetching; the next onSectionSelected then finds zero items and
     * loads again.
     */
    public void reset () {
        super.onRefresh();
        items.clear();
        adapter.notifyDataSetChanged();
    }
}
