/*
 * Lists the courses related to one Course, which is passed through newInstance and read back in
 * onCreate. The fragment calls jCEGetRelatedCourses with that course's id and, for a logged-in
 * user, the stored member id. Every row of the Related array becomes a Course added to the
 * inherited items list. The list is fetched when the view is first created and again on refresh or
 * selection, and it has no paging. A tap opens the series screen for a row with a series id and
 * the course screen otherwise.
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
import com.syrefen.dentaltown.CESeriesDetailActivity;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.listadapters.CoursesListAdapter;
import com.syrefen.dentaltown.models.Course;
import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.JsonUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

public class CERelatedCoursesFragment extends DT_ListFragment {

    private CoursesListAdapter adapter;

    private static final String LOG_TAG = CERelatedCoursesFragment.class.getSimpleName();

    /**
     * Set from the arguments in onCreate; getRelatedCourses reads its courseId, so it must be set
     * before any fetch.
     */
    public Course course;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param course
     *     the course whose related courses are listed.
     * @return A new instance of fragment CERelatedCoursesFragment.
     */
    public static CERelatedCoursesFragment newInstance (Course course) {
        CERelatedCoursesFragment fragment = new CERelatedCoursesFragment();
        Bundle args = new Bundle();
        // The course is stored as a Parcelable in the arguments bundle under param1, which
        // onCreate reads back.
        args.putParcelable("param1", course);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, course keeps its current value, which is null for a new instance.
        if (getArguments() != null) {
            course = getArguments().getParcelable("param1");
        }
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new CoursesListAdapter(getActivity(), R.layout.list_course, items);
        setListAdapter(adapter);
        // Fetches only on first creation. When the fragment is restored from saved state no
        // request is made here, and onSectionSelected fetches if the list is empty.
        if (savedInstanceState == null) {
        getRelatedCourses(true);}
        emptyView.setText("No related courses found...");
    }

    public void onSectionSelected (boolean forceRefresh) {
        // Unlike the other course lists, this does not call the inherited onRefresh before
        // fetching.
        if (forceRefresh || items.size() <= 0) {
            items.clear();
            adapter.notifyDataSetChanged();
            getRelatedCourses(true);}
    }

    public void getRelatedCourses (final boolean clearList) {

        Log.d("Dentaltown", "Get Related Courses");
        SharedPreferences prefs = getActivity().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        RequestParams params = new RequestParams();
        params.put("siteId", AppProperties.property(getActivity(), "SiteId"));
        params.put("courseID", course.courseId);
        // A logged-out user is sent as member 0; a logged-in user with no stored id sends an empty
        // string.
        params.put("memberID", User.getInstance().isLoggedIn() ? prefs.getString("memberId", "") : "0");

        setRefreshing(true);
        new RestClient(getActivity()).get("jCEGetRelatedCourses", params, new RestClientResponseHandler() {

            @Override
            public void onSuccess (JsonObject response) {
                // Prevent crash if user leaves while request in process
                if (getActivity() == null) return;

                // Every caller passes true, so each reply replaces the whole list; the old rows
                // stay visible until it arrives.
                if (clearList) items.clear();
                JsonArray courseTree = response.getAsJsonArray("Related");
                if (courseTree != null && courseTree.size() > 0) {
                    for (int i=0; i<courseTree.size(); i++) {
                        // Related rows use their own column order, which differs from the featured
                        // search: here the course id is at 0 and the series id at 1.
                        JsonArray course = courseTree.get(i).getAsJsonArray();

                        Course myCourse = new Course();
                        myCourse.courseId = JsonUtility.parseInt(course, 0);
                        myCourse.seriesId = JsonUtility.parseInt(course, 1);
                        myCourse.name = JsonUtility.parseHtml(course, 2);
                        myCourse.shortDescription = JsonUtility.parseHtml(course, 4);
                        myCourse.speaker = JsonUtility.parseHtml(course, 5);
                        myCourse.startDate = JsonUtility.parseString(course, 6);
                        myCourse.runningTime = JsonUtility.parseString(course, 7);
                        myCourse.categoryName = JsonUtility.parseHtml(course, 8);
                        myCourse.ceCredits = JsonUtility.parseString(course, 9);
                        myCourse.views = JsonUtility.parseString(course, 10);
                        myCourse.viewCost = JsonUtility.parseString(course, 11);
                        myCourse.creditCost = JsonUtility.parseString(course, 12);
                        // Index 16 holds an image file name, which is joined to the fixed image
                        // folder address.
                        myCourse.speakerImage = "https://www.coursehost.example/images/onlinece/" + JsonUtility.parseString(course, 16);
                        myCourse.average = JsonUtility.parseString(course, 17);
                        myCourse.responses = JsonUtility.parseString(course, 18);
                        myCourse.previewFilePath = JsonUtility.parseString(course, 19);
                        myCourse.mbLink = JsonUtility.parseString(course, 20);
                        myCourse.courseCount = JsonUtility.parseString(course, 21);
                        myCourse.formatType = JsonUtility.parseString(course, 22);
                        myCourse.orderBy = JsonUtility.parseString(course, 23);
                        myCourse.formatTypeId = JsonUtility.parseString(course, 24);
                        myCourse.startingPoint = JsonUtility.parseString(course, 25);
                        myCourse.categoryId = JsonUtility.parseString(course, 26);
                        myCourse.courseCount = JsonUtility.parseString(course, 27);
                        // Always false here, since no column of this response is read for that
                        // flag.
                        myCourse.seriesOnly = false;

                        items.add(myCourse);
                    }
                } else {
                    Log.d("Dentaltown", "Related Course Array is null");
                    Log.d("Dentaltown", response.toString());
                }
            }

            @Override
            public void onFailure () {
                Log.d("Dentaltown", "Get Related Courses Failed");
            }

            @Override
            public void onFinish () {
                // Redraws and stops the spinner outside onSuccess, so the early return there
                // cannot skip them.
                adapter.notifyDataSetChanged();
                setRefreshing(false);
            }
        });
    }

    @Override
    public void loadMore () {}

    @Override
    public void onRefresh () {
        super.onRefresh();
        getRelatedCourses(true);
    }

    public void onSectionUnselected () {
        adapter.notifyDataSetChanged();
        setRefreshing(false);
    }

    @Override
    public void onListItemClick (ListView l, View v, int position, long id) {
        Course course = (Course) l.getAdapter().getItem(position);
        // Any positive seriesId opens the series screen with only that id. Example: seriesId 7
        // opens series 7, while 0 opens the course screen with the whole Course.
        if (course.seriesId > 0) {
            Intent intent = new Intent(getActivity(), CESeriesDetailActivity.class);
            intent.putExtra("com.syrefen.dentaltown.SERIES_ID", course.seriesId);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), CECourseDetailActivity.class);
            intent.putExtra("com.syrefen.dentaltown.COURSE", course);
            startActivity(intent);
        }
    }
}
