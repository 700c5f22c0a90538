/*
 * Supplies three tabs about one course, showing details, reviews and related courses, each built
 * from the Course held by the adapter. A map tracks the live fragments: getItem reads it first,
 * instantiateItem fills it and destroyItem clears it. getFragment returns a live page or builds
 * one on demand. updateCourse swaps the course that later getItem and getPageTitle calls read, and
 * leaves fragments that were already built untouched.
 */
package com.syrefen.dentaltown.pageradapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.syrefen.dentaltown.fragments.CECourseDetailsFragment;
import com.syrefen.dentaltown.fragments.CECourseReviewsFragment;
import com.syrefen.dentaltown.fragments.CERelatedCoursesFragment;
import com.syrefen.dentaltown.models.Course;

import java.util.HashMap;
import java.util.Map;

public class CoursePagerAdapter extends FragmentStatePagerAdapter {

    private Map<Integer, Object> mPageReferenceMap = new HashMap<Integer, Object>();
    /**
     * May be null. getPageTitle checks for that, while getItem passes it straight to each
     * newInstance call.
     */
    private Course course;

    public CoursePagerAdapter(FragmentManager mgr, Course course) {
        super(mgr);
        this.course = course;
    }
    // this counts total number of tabs
    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = (Fragment) mPageReferenceMap.get(position);

        if(fragment==null){
            switch(position){
                case 0:
                    // Each page receives the course current at the moment it is built. A page that
                    // is already cached keeps the course it was created with.
                    fragment = CECourseDetailsFragment.newInstance(course);
                    break;
                case 1:
                    fragment = CECourseReviewsFragment.newInstance(course);
                    break;
                case 2:
                    fragment = CERelatedCoursesFragment.newInstance(course);
                    break;
            }

            mPageReferenceMap.put(position, fragment);
        }

        return fragment;
    }
    @Override
    public int getItemPosition(Object object){
        // If notifyDataSetChanged follows updateCourse, every page is torn down, destroyItem
        // clears its map entry, and getItem rebuilds it from the new course.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Dropping the entry makes the next getItem build a fresh fragment from the current
        // course.
        mPageReferenceMap.remove(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Restored pages skip getItem, so the attached fragment is recorded here.
        Object fragment = super.instantiateItem(container, position);
        mPageReferenceMap.put(position, fragment);
        return fragment;
    }

    public Object getFragment(int key) {
        Object fragment = mPageReferenceMap.get(key);
        if(fragment==null){
            // A fragment built here is cached, and the pager attaches this same instance when it
            // later instantiates the page.
            fragment = getItem(key);
        }
        return fragment;
    }

    public String getPageTitle(int position){
        String title = null;
        switch (position){
            case 0:
                title = "Details";
                break;
            // Falls back to plain "Reviews" when there is no course or no responses value.
            case 1:
                if(course != null && course.responses != null){
                    // Counts as 0 if responses is not a plain integer, e.g. an
                    // empty string.
                    int reviews = course.responseCount();
                    // For example, a count of 4 gives "Reviews (4)", while 0 or less gives
                    // "Reviews".
                    if(reviews > 0){
                        title = "Reviews (" + reviews + ")";
                    } else {
                        title = "Reviews";
                    }
                }else {
                    title = "Reviews";
                }
                break;
            case 2:
                title = "Related";
                break;
        }
        return title;
    }

    public void updateCourse(Course course){
        // Only later getItem and getPageTitle calls see the new course. The reviews title picks up
        // the new count on its next request.
        this.course = course;
    }
}
