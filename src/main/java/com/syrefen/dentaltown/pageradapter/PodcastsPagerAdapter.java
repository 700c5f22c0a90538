/*
 * Feeds three podcast tabs to a pager and keeps a map from position to the fragment currently
 * bound there. getItem checks that map before creating a fragment, instantiateItem stores the
 * fragment the pager attaches, and destroyItem removes it, so entries follow the live pages.
 * getFragment lets callers reach a tab's fragment, creating and caching it through getItem when
 * needed.
 */
package com.syrefen.dentaltown.pageradapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.syrefen.dentaltown.fragments.ActivePodcastsFragment;
import com.syrefen.dentaltown.fragments.PodcastCategoriesFragment;
import com.syrefen.dentaltown.fragments.RecentPodcastsFragment;

import java.util.HashMap;
import java.util.Map;

public class PodcastsPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Keys are page positions 0 to 2. Values are stored as Object because instantiateItem returns
     * Object.
     */
    private Map<Integer, Object> mPageReferenceMap = new HashMap<Integer, Object>();

    public PodcastsPagerAdapter(FragmentManager mgr) {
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
                    fragment = new RecentPodcastsFragment();
                    break;
                case 1:
                    fragment = new PodcastCategoriesFragment();
                    break;
                case 2:
                    fragment = new ActivePodcastsFragment();
                    break;
            }

            mPageReferenceMap.put(position, fragment);
        }

        return fragment;
    }
    @Override
    public int getItemPosition(Object object){
        // POSITION_NONE makes notifyDataSetChanged rebuild every page. Because destroyItem empties
        // the map as pages go, new fragments are created.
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
        // Without this removal, getItem would hand back a fragment that the pager has already
        // destroyed.
        mPageReferenceMap.remove(position);
    }

    public Object getFragment(int key) {
        Object fragment = mPageReferenceMap.get(key);
        if(fragment==null){
            // The cached fragment built here is the one the pager attaches when it later
            // instantiates this page.
            fragment = getItem(key);
        }
        return fragment;
    }

    /**
     * Overrides the adapter's CharSequence title method with a String return. Positions outside 0
     * to 2 give null.
     */
    public String getPageTitle(int position){
        String title = null;
        switch (position){
            case 0:
                title = "Recent Podcasts";
                break;
            case 1:
                title = "Categories";
                break;
            case 2:
                title = "All Shows";
                break;
        }
        return title;
    }
}
