/*
 * Provides four continuing education tabs to a pager and remembers the fragment at each position
 * in a map. getItem always builds a fresh fragment and overwrites the entry. instantiateItem then
 * replaces that entry with the fragment the pager actually attaches, and destroyItem removes it.
 * getFragment only reads the map, so it returns null for any page that is not currently
 * instantiated.
 */
package com.syrefen.dentaltown.pageradapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.syrefen.dentaltown.fragments.CECategoriesFragment;
import com.syrefen.dentaltown.fragments.CEFeaturedCoursesFragment;
import com.syrefen.dentaltown.fragments.CEMyCoursesFragment;
import com.syrefen.dentaltown.fragments.DT_ListFragment;

import java.util.HashMap;
import java.util.Map;

public class ContinuingEducationPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Maps page position to fragment. Values are stored as Object because instantiateItem returns
     * Object.
     */
    private Map<Integer, Object> mPageReferenceMap = new HashMap<Integer, Object>();

    public ContinuingEducationPagerAdapter(FragmentManager mgr) {
        super(mgr);
    }
    // this counts total number of tabs
    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public Fragment getItem(int position) {
        DT_ListFragment returnFragment = null;
        // There is no map lookup here, so every call creates a new fragment. A position outside 0
        // to 3 leaves returnFragment null.
        switch(position){
            case 0:
                // Positions 0 and 3 both build a CEFeaturedCoursesFragment with no arguments. They
                // differ here only in their titles, "All" and "Free".
                returnFragment = new CEFeaturedCoursesFragment();
                break;
            case 1:
                returnFragment = new CECategoriesFragment();
                break;
            case 2:
                returnFragment = new CEMyCoursesFragment();
                break;
            case 3:
                returnFragment = new CEFeaturedCoursesFragment();
                break;
        }
        mPageReferenceMap.put(position, returnFragment);
        return returnFragment;
    }
    @Override
    public int getItemPosition(Object object){
        // POSITION_NONE makes notifyDataSetChanged destroy and re-create all four pages.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        mPageReferenceMap.remove(position);
    }

    public Object getFragment(int key) {
        // Unlike getItem, this never builds anything. It is null before instantiateItem and after
        // destroyItem for this position.
        return mPageReferenceMap.get(key);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object returnValue = super.instantiateItem(container, position);
        // Restored pages skip getItem, so recording here keeps the map pointing at the attached
        // fragment.
        mPageReferenceMap.put(position, returnValue);
        return returnValue;
    }

    public String getPageTitle(int position){
        String title = null;
        switch (position){
            case 0:
                title = "All";
                break;
            case 1:
                title = "Categories";
                break;
            case 2:
                title = "My Courses";
                break;
            case 3:
                title = "Free";
                break;
        }
        return title;
    }
}
