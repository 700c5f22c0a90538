/*
 * Shows the signed-in member's own courses as a paged list fetched from jCEGetCoursesByMember.
 * Each request carries the member id stored in the UserPreferences store, the page size and the
 * inherited currentPage. Every row of the Table1 array in the response becomes a Course added to
 * the inherited items list. Exam and view dates arrive as text, are reduced to digits and are
 * formatted as month/day/year. Selecting, refreshing, loading more and resetting work as in the
 * featured list, and a tap opens the course detail screen.
 */
package com.syrefen.dentaltown.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.syrefen.dentaltown.CECourseDetailActivity;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.listadapters.MyCoursesListAdapter;
import com.syrefen.dentaltown.models.Course;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.JsonUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CEMyCoursesFragment extends DT_ListFragment {

    public static final String COURSE_ID = "com.syrefen.dentaltown.COURSE_ID";

    private static final String LOG_TAG = ActiveTopicFragment.class.getSimpleName();

    /**
     * Bound to the inherited items list in onViewCreated; every item it holds is a Course, which
     * onListItemClick relies on when it casts.
     */
    private MyCoursesListAdapter adapter;

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new MyCoursesListAdapter(getActivity(), R.layout.list_my_courses, items);
        setListAdapter(adapter);
        emptyView.setText("No courses found...");
    }


    public void onSectionSelected (boolean forceRefresh) {
        Log.d("Dentaltown", "CEMyCoursesFragment: onSectionSelected: " + forceRefresh);
        // Fetches only on a forced refresh or when the list is empty, clearing the visible rows
        // before the request.
        if (forceRefresh || items.size() <= 0) {
            super.onRefresh();
            items.clear();
            adapter.notifyDataSetChanged();
            getMemberCourses(true);
        }
    }

    public void getMemberCourses (final boolean clearList) {
        Log.d("Dentaltown", "Get Member Courses");
        SharedPreferences prefs = getActivity().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        RequestParams params = new RequestParams();
        params.put("displayCount", AppProperties.property(getActivity(), "TopicsPerPage"));
        // currentPage is sent as a String; if no memberId is stored, userID is sent as an empty
        // string.
        params.put("pageNumber", currentPage + "");
        params.put("userID", prefs.getString("memberId", ""));
        params.put("siteID", AppProperties.property(getActivity(), "SiteId"));

        setRefreshing(true);
        new RestClient(getActivity()).get("jCEGetCoursesByMember", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess (JsonObject response) {
                // Prevent crash if user leaves while request in process
                if (getActivity() == null) return;

                Log.d("My courses response", response.toString());
                // Clearing waits for the reply, so a refresh keeps the old rows on screen
                // meanwhile; loadMore passes false to append.
                if (clearList) items.clear();
                JsonArray courseTree = response.getAsJsonArray("Table1");
                if (courseTree != null && courseTree.size() > 0) {
                    for (int i=0; i<courseTree.size(); i++) {
                        JsonArray course = courseTree.get(i).getAsJsonArray();
                        // Dates are formatted in the MST zone, so an instant near midnight shows
                        // the calendar day there, not the device's day.
                        SimpleDateFormat df = new SimpleDateFormat("M/d/yyyy");
                        df.setTimeZone(TimeZone.getTimeZone("MST"));

                        String examDate = JsonUtility.parseString(course, 4);
                        if (examDate != null && !examDate.isEmpty()) {
                            // Every character other than a digit or a dot is removed, and the rest
                            // is read as milliseconds since the epoch. Example: 'x1700000000000y'
                            // becomes 1700000000000 and is then formatted as M/d/yyyy. Null or
                            // empty text is left unchanged.
                            examDate = examDate.replaceAll("[^\\d.]", "");
                            examDate = df.format(new Date(Long.parseLong(examDate)));
                        }
                        String viewDate = JsonUtility.parseString(course, 7);
                        if (viewDate != null && !viewDate.isEmpty()) {
                            viewDate = viewDate.replaceAll("[^\\d.]", "");
                            viewDate = df.format(new Date(Long.parseLong(viewDate)));
                        }

                        Course myCourse = new Course();
                        myCourse.courseId = JsonUtility.parseInt(course, 0);
                        myCourse.name = JsonUtility.parseHtml(course, 1);
                        myCourse.speaker = JsonUtility.parseHtml(course, 2);
                        myCourse.ceCredits = JsonUtility.parseString(course, 3);
                        myCourse.examDate = examDate;
                        myCourse.examResult = JsonUtility.parseBoolean(course, 5);
                        myCourse.examPassed = JsonUtility.parseBoolean(course, 6);
                        myCourse.viewDate = viewDate;
                        myCourse.formatType = JsonUtility.parseString(course, 8);
                        myCourse.formatTypeId = JsonUtility.parseString(course, 9);
                        myCourse.courseTypeId = JsonUtility.parseString(course, 10);
                        myCourse.courseOrigin = JsonUtility.parseString(course, 11);
                        myCourse.registrationNumber = JsonUtility.parseString(course, 12);
                        myCourse.cePrintId = JsonUtility.parseString(course, 13);
                        myCourse.security = JsonUtility.parseString(course, 14);
                        myCourse.identityColumn = JsonUtility.parseString(course, 15);
                        myCourse.socialThumb = JsonUtility.parseString(course, 18);
                        myCourse.speakerImage = "https://www.coursehost.example/images/onlinece/" + JsonUtility.parseString(course, 16);
                        // No column is read for these three fields; fixed values keep them
                        // non-null for code that reads them.
                        myCourse.responses = "0";
                        myCourse.categoryName = "";
                        myCourse.runningTime = "";

                        items.add(myCourse);
                    }
                } else {
                    // Nothing is added, so after a clearing request the list stays empty and the
                    // no-courses text applies.
                    Log.d("Dentaltown", "Member Course Array is null");
                }
            }

            @Override
            public void onFailure () {
                Log.d("Dentaltown", "Get Member Courses Failed");
            }

            @Override
            public void onFinish () {
                // Redraws and stops the spinner outside onSuccess, so the early return there does
                // not skip them.
                adapter.notifyDataSetChanged();
                setRefreshing(false);
            }
        });
    }

    @Override
    public void loadMore () {
        // Passes false so the page named by the inherited currentPage is added below the existing
        // rows.
        getMemberCourses(false);
    }

    @Override
    public void onRefresh () {
        // The inherited refresh handling runs first, then a clearing fetch replaces the rows when
        // the reply arrives.
        super.onRefresh();
        getMemberCourses(true);
    }

    public void onSectionUnselected () {
        adapter.notifyDataSetChanged();
        setRefreshing(false);
    }

    @Override
    public void onListItemClick (ListView l, View v, int position, long id) {
        // The unchecked cast holds because getMemberCourses adds only Course objects.
        Course course = (Course) l.getAdapter().getItem(position);
        Intent intent = new Intent(getActivity(), CECourseDetailActivity.class);
        intent.putExtra("com.syrefen.dentaltown.COURSE", course);
        startActivity(intent);
    }

    public void reset () {
        // Clears without fetching; the next onSectionSelected finds the list empty and reloads.
        super.onRefresh();
        items.clear();
        adapter.notifyDataSetChanged();
    }
}
