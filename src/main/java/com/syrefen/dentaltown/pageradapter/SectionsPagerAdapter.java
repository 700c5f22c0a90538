/*
 * Drives the main section pager, whose tabs depend on the integer "SiteId" property read through
 * AppProperties. getCount, getItem, getPageTitle and getTabTitle each reparse that property on
 * every call, so the tab count, fragments and labels agree as long as the property returns the
 * same value. A position-keyed map tracks live fragments: getItem reads it first, instantiateItem
 * fills it and destroyItem clears it. getTabTitle matches getPageTitle except at position 3 below
 * SiteId 18, where it returns a short literal.
 */
package com.syrefen.dentaltown.pageradapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.fragments.ClassifiedsFragment;
import com.syrefen.dentaltown.fragments.ContinuingEducationFragment;
import com.syrefen.dentaltown.fragments.ForumsFragment;
import com.syrefen.dentaltown.fragments.MessagesFragment;
import com.syrefen.dentaltown.fragments.MoreFragment;
import com.syrefen.dentaltown.fragments.PodcastsMainFragment;
import com.syrefen.dentaltown.utils.AppProperties;

import java.util.HashMap;
import java.util.Map;

public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Maps page position to fragment. Entries exist while a page is live, or after getFragment
     * builds it early.
     */
    private Map<Integer, Object> mPageReferenceMap = new HashMap<Integer, Object>();
    /**
     * Used both to read SiteId and to resolve tab string resources.
     */
    private Context context;

    public SectionsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        Fragment fragment = (Fragment) mPageReferenceMap.get(position);

        if(fragment==null){
            switch(position){
                case 0:
                    fragment = new ForumsFragment();
                    break;
                case 1:
                    fragment = new MessagesFragment();
                    break;
                case 2:
                    // Integer.parseInt throws NumberFormatException if SiteId is null or not a
                    // decimal integer. With SiteId 19 this tab is MoreFragment, and with 18 or 20
                    // it is ClassifiedsFragment.
                    if(Integer.parseInt(AppProperties.property(context, "SiteId")) == 19){
                        fragment = new MoreFragment();
                    } else {
                        fragment = new ClassifiedsFragment();
                    }
                    break;
                case 3:
                    // SiteId 17 gives ContinuingEducationFragment and 18 gives
                    // PodcastsMainFragment. With SiteId 19 or more, getCount returns 3, so the
                    // pager never asks for this position.
                    if(Integer.parseInt(AppProperties.property(context, "SiteId")) < 18){
                        fragment = new ContinuingEducationFragment();
                    } else {
                        fragment = new PodcastsMainFragment();
                    }
                    break;
                case 4:
                    // Reached only when getCount returns 5, which means SiteId is below 19.
                    fragment = new MoreFragment();
                    break;
            }
            mPageReferenceMap.put(position, fragment);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // For example, SiteId 18 gives five tabs. SiteId 19 gives three, with MoreFragment at
        // position 2, and 20 gives three ending with Classifieds.
        if(Integer.parseInt(AppProperties.property(context, "SiteId")) < 19){
            return 5;
        }else {
            return 3;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = null;
        switch (position){
            case 0:
                title = context.getString(R.string.main_tab_1);
                break;
            case 1:
                title = context.getString(R.string.main_tab_2);
                break;
            case 2:
                // Applies the same SiteId test as getItem's position 2, so the label matches the
                // fragment shown.
                if(Integer.parseInt(AppProperties.property(context, "SiteId")) == 19){
                    title = "Menu";
                } else {
                    title = "Classifieds";
                }
                break;
            case 3:
                // Uses the same threshold of 18 as getItem's position 3: below it the label comes
                // from main_tab_4, otherwise it is "Podcasts".
                if(Integer.parseInt(AppProperties.property(context, "SiteId")) < 18){
                    title = context.getString(R.string.main_tab_4);
                } else {
                    title = "Podcasts";
                }
                break;
            case 4:
                title = context.getString(R.string.main_tab_5);
                break;
        }
        return title;
    }

    /**
     * Applies the same branches as getPageTitle and is not called by the pager itself. It differs
     * only at position 3 when SiteId is below 18.
     */
    public CharSequence getTabTitle(int position){
        String title = null;
        switch (position){
            case 0:
                title = context.getString(R.string.main_tab_1);
                break;
            case 1:
                title = context.getString(R.string.main_tab_2);
                break;
            case 2:
                if(Integer.parseInt(AppProperties.property(context, "SiteId")) == 19){
                    title = "Menu";
                } else {
                    title = "Classifieds";
                }
                break;
            case 3:
                if(Integer.parseInt(AppProperties.property(context, "SiteId")) < 18){
                    title = "CE";
                } else {
                    title = "Podcasts";
                }
                break;
            case 4:
                title = context.getString(R.string.main_tab_5);
                break;
        }
        return title;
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
        // Clearing the entry makes the next getItem for this position build a new fragment.
        mPageReferenceMap.remove(position);
    }

    public Object getFragment(int key) {
        Object fragment = mPageReferenceMap.get(key);
        if(fragment==null){
            // If the page is not live, the fragment built here is cached, and the pager attaches
            // this same instance when it later instantiates the position.
            fragment = getItem(key);
        }
        return fragment;
    }
}
