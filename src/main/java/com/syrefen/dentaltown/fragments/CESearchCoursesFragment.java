/*
 * Shows a paged list of continuing-education entries for one category, fetched from a remote
 * endpoint, and opens a detail screen when an entry is tapped. The category comes in as a fragment
 * argument in onCreate and drives the request, the header text and the empty-list text. getCourses
 * builds the query, and its callback turns each positional JSON row into either a Course or a
 * Series and appends it to the items list the adapter displays. A pull-to-refresh clears and
 * reloads the list, while loadMore appends to it.
 */
package com.syrefen.dentaltown.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syrefen.dentaltown.CECourseDetailActivity;
import com.syrefen.dentaltown.CESeriesDetailActivity;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.listadapters.CoursesListAdapter;
import com.syrefen.dentaltown.models.Course;
import com.syrefen.dentaltown.models.Section;
import com.syrefen.dentaltown.models.Series;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.JsonUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

public class CESearchCoursesFragment extends DT_ListFragment {

    private static final String LOG_TAG = "CESearchCoursesFragment";

    /**
     * Dereferenced without a null check in onViewCreated, getCourses and updateHeader, so the
     * fragment must be created with a Section under the "param1" argument.
     */
    private Section category;
    /**
     * Inflated once and reused if the view is recreated; updateHeader needs it to be non-null, so
     * it only works after onViewCreated.
     */
    private View headerView;
    /**
     * Built only when null, so a recreated view reattaches the same adapter over the same items
     * list.
     */
    private CoursesListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        category = getArguments().getParcelable("param1");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (headerView == null) {
            headerView = getActivity().getLayoutInflater().inflate(R.layout.list_topic_subject_header, null);
        }
        // The header is added as non-selectable, and it takes list position 0, so every item
        // position seen in onListItemClick is shifted by one.
        getListView().addHeaderView(headerView, null, false);

        if (adapter == null) {
            adapter = new CoursesListAdapter(getActivity(), R.layout.list_course, items);
        }
        setListAdapter(adapter);

        // On restore, no request is sent and only the header text is rebuilt, so the rows shown
        // are whatever items already holds.
        if (savedInstanceState != null) {
            updateHeader();
        } else {
            getCourses(true);
        }

        emptyView.setText("No Courses Found In " + category.title + "...");
    }

    public void getCourses(final boolean clearList) {
        Log.d("Dentaltown", "Get Courses For " + category.sectionId);
        // If no member id is stored, an empty userID is sent rather than omitting the parameter.
        SharedPreferences prefs = getActivity().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);

        RequestParams params = new RequestParams();
        params.put("siteID", AppProperties.property(getActivity(), "SiteId"));
        params.put("userID", prefs.getString("memberId", ""));
        // The page sent is whatever currentPage holds when this is called; this method never
        // changes it.
        params.put("pageNbr", "" + currentPage);
        params.put("displayCount", AppProperties.property(getActivity(), "TopicsPerPage"));
        params.put("categoryID", category.sectionId);
        // Keyword and group are fixed, so results are filtered by category alone.
        params.put("keyword", "");
        params.put("groupID", "0");

        // Paired with setRefreshing(false) in onFinish.
        setRefreshing(true);

        RestClient client = new RestClient(getActivity());
        client.get("jCESearchCourses", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject result) {
                // The response can arrive after the fragment has left its activity; in that case
                // items is left untouched.
                if (getActivity() == null) return;

                // Clearing happens only on success, so a failed refresh keeps the old rows. On a
                // cleared refresh that returns no courses, the list ends up empty and the empty
                // text shows.
                if (clearList) {
                    items.clear();
                }

                JsonArray coursesArray = result.getAsJsonArray("Courses");
                if (coursesArray != null && coursesArray.size() > 0) {
                    for (int i = 0; i < coursesArray.size(); ++i) {
                        // Each entry is a positional array, and position 1 decides its type. For
                        // example, a row with true at position 1 becomes a Series whose id comes
                        // from position 3, while a false row becomes a Course whose id comes from
                        // position 2.
                        JsonArray courseArray = coursesArray.get(i).getAsJsonArray();
                        boolean isSeries = JsonUtility.parseBoolean(courseArray, 1);
                        if (!isSeries) {
                            // Course
                            Course course = new Course();

                            course.courseId = JsonUtility.parseInt(courseArray, 2);
                            course.townieEventId = JsonUtility.parseString(courseArray, 4);
                            course.name = JsonUtility.parseHtml(courseArray, 5);
                            course.shortDescription = JsonUtility.parseHtml(courseArray, 6);
                            course.speaker = JsonUtility.parseHtml(courseArray, 7);
                            // The image URL is a fixed base path with the file name from position
                            // 8 appended.
                            course.speakerImage = "https://www.coursesite.example/images/onlinece/" +
                                    JsonUtility.parseString(courseArray, 8);
                            course.startDate = JsonUtility.parseString(courseArray, 9);
                            course.courseCount = JsonUtility.parseString(courseArray, 10);
                            course.runningTime = JsonUtility.parseString(courseArray, 11);
                            course.views = JsonUtility.parseString(courseArray, 12);
                            course.categoryName = JsonUtility.parseHtml(courseArray, 13);
                            course.categoryId = JsonUtility.parseString(courseArray, 14);
                            course.ceCredits = JsonUtility.parseString(courseArray, 15);
                            course.previewFilePath = JsonUtility.parseString(courseArray, 16);
                            course.viewCost = JsonUtility.parseString(courseArray, 17);
                            course.creditCost = JsonUtility.parseString(courseArray, 18);
                            course.courseType = JsonUtility.parseString(courseArray, 19);
                            course.formatType = JsonUtility.parseString(courseArray, 20);
                            course.courseTypeId = JsonUtility.parseString(courseArray, 21);
                            course.formatTypeId = JsonUtility.parseString(courseArray, 22);
                            course.average = JsonUtility.parseString(courseArray, 23);
                            course.recommend = JsonUtility.parseInt(courseArray, 24);
                            course.responses = JsonUtility.parseString(courseArray, 25);
                            course.mbLink = JsonUtility.parseString(courseArray, 26);
                            course.seriesOnly = JsonUtility.parseBoolean(courseArray, 28);
                            course.seriesId = JsonUtility.parseInt(courseArray, 29);
                            course.startingPoint = JsonUtility.parseString(courseArray, 36);

                            // Series Course
                            if (course.seriesId > 0) {
                                // Series Cost Overrides
                                if (course.seriesOnly) {
                                    // For a course inside a series, the course count always comes
                                    // from position 34. The costs from positions 17 and 18 are
                                    // replaced by 31 and 32 only when seriesOnly is also set. For
                                    // example, seriesId 12 with seriesOnly false keeps the costs
                                    // from 17 and 18 but takes its count from 34.
                                    course.viewCost = JsonUtility.parseString(courseArray, 31);
                                    course.creditCost = JsonUtility.parseString(courseArray, 32);
                                }
                                // Series Course Count
                                course.courseCount = JsonUtility.parseString(courseArray, 34);
                            }

                            items.add(course);
                        } else {
                            // true means Series of Courses
                            Series series = new Series();

                            // Unlike Course, average and responses are parsed as numbers here
                            // rather than strings.
                            series.seriesId = JsonUtility.parseInt(courseArray, 3);
                            series.title = JsonUtility.parseHtml(courseArray, 5);
                            series.shortDescription = JsonUtility.parseHtml(courseArray, 6);
                            series.speaker = JsonUtility.parseHtml(courseArray, 7);
                            series.speakerImage = "https://www.coursesite.example/images/onlinece/" +
                                    JsonUtility.parseString(courseArray, 8);
                            series.courseCount = JsonUtility.parseString(courseArray, 10);
                            series.category = JsonUtility.parseHtml(courseArray, 13);
                            series.categoryId = JsonUtility.parseString(courseArray, 14);
                            series.totalCredits = JsonUtility.parseString(courseArray, 15);
                            series.seriesViewCost = JsonUtility.parseString(courseArray, 17);
                            series.seriesCreditCost = JsonUtility.parseString(courseArray, 18);
                            series.average = JsonUtility.parseFloat(courseArray, 23);
                            series.recommended = JsonUtility.parseInt(courseArray, 24);
                            series.responses = JsonUtility.parseInt(courseArray, 25);
                            series.seriesOnly = JsonUtility.parseBoolean(courseArray, 28);
                            series.forcePurchase = JsonUtility.parseBoolean(courseArray, 35);

                            items.add(series);
                        }
                    }
                } else {
                    Log.d("Dentaltown", "Courses Array is null");
                    Log.d("Dentaltown", result.toString());
                }

                // The header is rebuilt after every successful response, including one with no
                // courses.
                updateHeader();
            }

            @Override
            public void onFailure() {
                // A failure is only logged; items is not modified and no message is shown.
                Log.d("Dentaltown", "Get Courses Failed");
            }

            @Override
            public void onFinish() {
                // Notifying and stopping the indicator here rather than in onSuccess means they
                // also happen after a failure, provided the handler calls onFinish in that case.
                adapter.notifyDataSetChanged();

                setRefreshing(false);
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The item is read from the list's own adapter, which accounts for the header row. For the
        // header position, the item is neither a Course nor a Series, so the tap does nothing.
        Object obj = l.getAdapter().getItem(position);

        if (obj instanceof Course) {
            Course c = (Course) obj;
            // A course that belongs to a series opens the series screen by id, not the course
            // screen. A standalone course is passed whole as an extra.
            if (c.seriesId > 0) {
                // Series Course
                Intent i = new Intent(getActivity(), CESeriesDetailActivity.class);
                i.putExtra("com.syrefen.dentaltown.SERIES_ID", c.seriesId);
                startActivity(i);
            } else {
                // Course
                Intent i = new Intent(getActivity(), CECourseDetailActivity.class);
                i.putExtra("com.syrefen.dentaltown.COURSE", c);
                startActivity(i);
            }
        } else if (obj instanceof Series) {
            Series s = (Series) obj;
            Intent i = new Intent(getActivity(), CESeriesDetailActivity.class);
            i.putExtra("com.syrefen.dentaltown.SERIES_ID", s.seriesId);
            startActivity(i);
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();

        // A refresh always replaces the list content instead of appending.
        getCourses(true);
    }

    @Override
    public void loadMore() {
        // Appends the next response to the existing rows; duplicates are not filtered if the same
        // page is fetched twice.
        getCourses(false);
    }

    /**
     * Shares the empty text with onViewCreated so it is rebuilt whenever the header is rebuilt.
     */
    private void updateHeader() {
        TextView breadcrumbs = (TextView) headerView.findViewById(R.id.topic_subject_header);
        breadcrumbs.setText(category.title);

        emptyView.setText("No Courses Found In " + category.title + "...");
    }

}
