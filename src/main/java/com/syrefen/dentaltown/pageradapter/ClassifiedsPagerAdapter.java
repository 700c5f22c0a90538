/*
 * Feeds three classified-ad tabs to a pager and tracks the fragment at each position in a map.
 * getItem reuses a mapped fragment or builds one, instantiateItem stores whatever the pager
 * attaches, and destroyItem removes the entry. getFragment returns the live fragment for a tab, or
 * builds and caches one through getItem.
 */
package com.syrefen.dentaltown.pageradapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.syrefen.dentaltown.fragments.ClassifiedCategoriesFragment;
import com.syrefen.dentaltown.fragments.ClassifiedListFragment;

import java.util.HashMap;
import java.util.Map;

public class ClassifiedsPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Maps page position to fragment. Entries exist only between instantiateItem and destroyItem,
     * or after getFragment builds a page early.
     */
    private Map<Integer, Object> mPageReferenceMap = new HashMap<Integer, Object>();

    public ClassifiedsPagerAdapter(FragmentManager mgr) {
        super(mgr);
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
                    // Positions 0 and 2 both build a ClassifiedListFragment with no arguments.
                    // Within this adapter, only their titles set them apart.
                    fragment = new ClassifiedListFragment();
                    break;
                case 1:
                    fragment = new ClassifiedCategoriesFragment();
                    break;
                case 2:
                    fragment = new ClassifiedListFragment();
                    break;
            }

            mPageReferenceMap.put(position, fragment);
        }

        return fragment;
    }
    @Override
    public int getItemPosition(Object object){
        // Returning POSITION_NONE means notifyDataSetChanged recreates every page rather than
        // keeping the existing ones.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Removing the entry here keeps getItem from returning a fragment the pager has just
        // destroyed.
        mPageReferenceMap.remove(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Records the fragment the pager actually shows, including ones restored from saved state.
        Object fragment = super.instantiateItem(container, position);
        mPageReferenceMap.put(position, fragment);
        return fragment;
    }

    public Object getFragment(int key) {
        Object fragment = mPageReferenceMap.get(key);
        if(fragment==null){
            // If the page is not live, the fragment built here is cached and later attached when
            // the pager instantiates this position.
            fragment = getItem(key);
        }
        return fragment;
    }

    /**
     * Overrides the adapter's title method with a String return. Unlisted positions give null.
     */
    public String getPageTitle(int position){
        String title = null;
        switch (position){
            case 0:
                title = "All Ads";
                break;
            case 1:
                title = "Categories";
                break;
            case 2:
                title = "My Ads";
                break;
        }
        return title;
    }
}
