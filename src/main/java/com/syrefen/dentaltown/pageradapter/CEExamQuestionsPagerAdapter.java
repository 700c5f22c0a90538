/*
 * Holds a growable, ordered set of exam question fragments for a pager, keyed by position 0 to
 * size−1 in a map. add, remove and removeAll edit the map and then call notifyDataSetChanged,
 * while getCount and getItem read the map directly.
 */
package com.syrefen.dentaltown.pageradapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.syrefen.dentaltown.fragments.CEExamQuestionFragment;

import java.util.HashMap;
import java.util.Map;

public class CEExamQuestionsPagerAdapter extends FragmentStatePagerAdapter {

    private Map<Integer, Object> mPageReferenceMap = new HashMap<Integer, Object>();

    public CEExamQuestionsPagerAdapter(FragmentManager mgr) {
        super(mgr);
    }
    // this counts total number of tabs
    @Override
    public int getCount() {
        return mPageReferenceMap.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Returns null when no fragment is stored at this position.
        return (CEExamQuestionFragment)mPageReferenceMap.get(position);
    }

    public String getPageTitle(int position){
        // Titles are one-based: position 0 gives "Question 1".
        return "Question " + (position+1);
    }

    public void add(CEExamQuestionFragment fragment) {
        // Appending at key size keeps the keys contiguous: with keys 0 and 1 stored, the next
        // fragment goes to key 2.
        mPageReferenceMap.put(mPageReferenceMap.size(), fragment);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        // Removing a middle key shifts the later keys down: after removing 1 of 0..2 the old key 2
        // becomes key 1, so keys stay contiguous from 0.
        if (mPageReferenceMap.remove(position) != null) {
            for (int i = position; i < mPageReferenceMap.size(); i++) {
                mPageReferenceMap.put(i, mPageReferenceMap.remove(i + 1));
            }
        }
        notifyDataSetChanged();
    }

    public void removeAll() {
        mPageReferenceMap.clear();
        notifyDataSetChanged();
    }

}
