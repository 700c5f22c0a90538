/*
 * Supplies an inbox tab and a sent tab to a pager and mirrors the live fragments in a
 * position-keyed map. getItem returns a mapped fragment or creates one, instantiateItem stores the
 * fragment the pager attaches, and destroyItem drops it. getFragment returns the live fragment for
 * a tab, or creates and caches it via getItem.
 */
package com.syrefen.dentaltown.pageradapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.syrefen.dentaltown.fragments.MessagesInboxFragment;
import com.syrefen.dentaltown.fragments.MessagesSentFragment;

import java.util.HashMap;
import java.util.Map;

public class MessagesPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Keys are positions 0 and 1. Values are Object because instantiateItem returns Object.
     */
    private Map<Integer, Object> mPageReferenceMap = new HashMap<Integer, Object>();

    public MessagesPagerAdapter(FragmentManager mgr) {
        super(mgr);
    }
    // this counts total number of tabs
    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = (Fragment) mPageReferenceMap.get(position);

        if(fragment==null){
            switch(position){
                case 0:
                    // Each tab's fragment receives a fixed string argument through newInstance,
                    // and the two tabs pass different values.
                    fragment = MessagesInboxFragment.newInstance("0");
                    break;
                case 1:
                    fragment = MessagesSentFragment.newInstance("-1");
                    break;
            }

            mPageReferenceMap.put(position, fragment);
        }

        return fragment;
    }
    @Override
    public int getItemPosition(Object object){
        // POSITION_NONE causes notifyDataSetChanged to destroy and re-create both pages.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Removing the entry means the next getItem for this position creates a new fragment.
        mPageReferenceMap.remove(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Pages restored from saved state skip getItem, so record them here too.
        Object fragment = super.instantiateItem(container, position);
        mPageReferenceMap.put(position, fragment);
        return fragment;
    }

    public Object getFragment(int key) {
        Object fragment = mPageReferenceMap.get(key);
        if(fragment==null){
            // A fragment created here is cached, and the pager later attaches this same instance
            // for the position.
            fragment = getItem(key);
        }
        return fragment;
    }

    /**
     * Overrides the adapter's title method with a String return. Positions other than 0 and 1 give
     * null.
     */
    public String getPageTitle(int position){
        String title = null;
        switch (position){
            case 0:
                title = "Inbox";
                break;
            case 1:
                title = "Sent";
                break;
        }
        return title;
    }
}
