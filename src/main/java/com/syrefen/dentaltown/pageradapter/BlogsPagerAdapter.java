/*
 * Supplies a ViewPager with three blog tabs through FragmentStatePagerAdapter and keeps a map from
 * each position to the fragment bound there. getItem checks the map before building a fragment,
 * instantiateItem records what the pager attaches, and destroyItem drops the entry, so the map
 * follows the live pages. getFragment lets outside code reach a page's fragment and builds one on
 * demand if the page is not live.
 */
package com.syrefen.dentaltown.pageradapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.syrefen.dentaltown.fragments.ActiveBlogsFragment;
import com.syrefen.dentaltown.fragments.BlogCategoriesFragment;
import com.syrefen.dentaltown.fragments.BlogListViewFragment;

import java.util.HashMap;
import java.util.Map;

public class BlogsPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Keys are page positions 0 to 2. Values are stored as Object because instantiateItem returns
     * Object.
     */
    private Map<Integer, Object> mPageReferenceMap = new HashMap<Integer, Object>();

    public BlogsPagerAdapter(FragmentManager mgr) {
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
                    fragment = new BlogListViewFragment();
                    break;
                case 1:
                    fragment = new BlogCategoriesFragment();
                    break;
                case 2:
                    fragment = new ActiveBlogsFragment();
                    break;
            }

            mPageReferenceMap.put(position, fragment);
        }

        return fragment;
    }
    @Override
    public int getItemPosition(Object object){
        // POSITION_NONE makes notifyDataSetChanged tear down and recreate every page. destroyItem
        // clears each map entry first, so getItem then builds new fragments.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Records the page actually shown, including fragments restored without getItem.
        Object fragment = super.instantiateItem(container, position);
        mPageReferenceMap.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        mPageReferenceMap.remove(position);
    }

    public Object getFragment(int key) {
        Object fragment = mPageReferenceMap.get(key);
        if(fragment==null){
            // The fragment built here is cached but not attached. When the pager later
            // instantiates this page, getItem returns this same instance.
            fragment = getItem(key);
        }
        return fragment;
    }

    /**
     * Overrides the adapter's CharSequence title method with a String return. Any position other
     * than 0 to 2 gives null.
     */
    public String getPageTitle(int position){
        String title = null;
        switch (position){
            case 0:
                title = "Recent Blog Posts";
                break;
            case 1:
                title = "Categories";
                break;
            case 2:
                title = "All Blogs";
                break;
        }
        return title;
    }
}
