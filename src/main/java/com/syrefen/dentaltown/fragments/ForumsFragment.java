/*
 * Hosts a three-page ViewPager of forum sections with a SmartTabLayout tab strip, and passes the
 * outer tab events on to whichever page is showing. Judging by the casts, page 0 is an
 * ActiveTopicFragment, page 1 a ForumCategoriesFragment and page 2 a RecentActivityFragment.
 * currentPosition is the shared state: the page-change listener writes it, and onTabSelected,
 * onTabReselected and onTabUnselected switch on it to fetch the child from the pager adapter.
 * tabPreSelected sets a child's refreshOnLoad flag so it loads when created. setCurrentPosition
 * stores a wanted page in presetPosition, applied at once if the pager exists or else at the end
 * of onCreateView.
 */
package com.syrefen.dentaltown.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.syrefen.dentaltown.MainApplication;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.pageradapter.ForumsPagerAdapter;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

public class ForumsFragment extends DT_Fragment{

    /**
     * Bundle keys written by newInstance and read back in onCreate into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Built anew in each onCreateView; child pages are looked up through it by index. While it is
     * null the tab dispatchers below do nothing.
     */
    public ForumsPagerAdapter mPagerAdapter;
    /**
     * Index of the page on screen, 0 to 2, kept up to date by the page-change listener and reset
     * to 0 on a first creation.
     */
    public int currentPosition;
    ViewPager mViewPager;

    public ForumsFragment(){

    }

    /**
     * Puts both strings in the argument bundle so they are available again when the system
     * re-creates the fragment.
     */
    public static ForumsFragment newInstance(String param1, String param2) {
        ForumsFragment fragment = new ForumsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Only a creation without saved state resets the page index.
        if(savedInstanceState == null){
            currentPosition = 0;
        }
    }

    /**
     * Records the wanted page even before the view exists. Example: setCurrentPosition(2) with
     * mViewPager still null only stores 2, and onCreateView later moves the pager to page 2
     * because 2 differs from currentPosition 0.
     */
    public void setCurrentPosition(int index) {
        presetPosition = index;
        if(mViewPager != null) {
            mViewPager.setCurrentItem(presetPosition);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View rootView = inflater.inflate(R.layout.fragment_forums, container, false);

        // getFragmentManager() is the manager holding this fragment, so the page fragments are
        // added to that same manager rather than a child manager.
        mPagerAdapter = new ForumsPagerAdapter(getFragmentManager());
        mViewPager = (ViewPager)rootView.findViewById(R.id.forums_pager);
        mViewPager.setAdapter(mPagerAdapter);
        // A limit of three pages on each side covers all three pages, so once created none is torn
        // down while swiping.
        mViewPager.setOffscreenPageLimit(3);
        SmartTabLayout viewPagerTab = (SmartTabLayout)rootView.findViewById(R.id.viewpagertab);
        viewPagerTab.setViewPager(mViewPager);
        // Each page change stores the new index and runs onTabSelected without forcing a refresh.
        viewPagerTab.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                onTabSelected(false);
            }
        });
        // Page 1 is flagged to load whatever page is showing; if the adapter returns null for it,
        // nothing is flagged.
        tabPreSelected(1);
        if (refreshOnLoad) {
            // Uses this fragment's own inherited refreshOnLoad; when set, the current page is
            // flagged too.
            tabPreSelected(currentPosition);
        }
        // Applies a page asked for earlier through setCurrentPosition, skipped when it is already
        // the current one.
        if(presetPosition != currentPosition) {
            mViewPager.setCurrentItem(presetPosition);
        }

        return rootView;
    }

    @Override
    public void onTabSelected(boolean forceRefresh) {
        if(mPagerAdapter != null) {
            switch (currentPosition) {
                case 1:
                    ForumCategoriesFragment categoryFragment = (ForumCategoriesFragment)mPagerAdapter.getFragment(1);
                    if(categoryFragment != null){
                        categoryFragment.onSectionSelected(forceRefresh);
                    }
                    break;
                case 2:
                    RecentActivityFragment recentFragment = (RecentActivityFragment)mPagerAdapter.getFragment(2);
                    if(recentFragment != null){
                        recentFragment.onSectionSelected(true);
                    }
                    break;
                case 0:
                    ActiveTopicFragment activeFragment = (ActiveTopicFragment)mPagerAdapter.getFragment(0);
                    if(activeFragment != null) {
                        activeFragment.onSectionSelected(true);
                    }
                    break;
            }
            // getActivity() is dereferenced, so this must run while the fragment is attached.
            MainApplication application = (MainApplication) getActivity().getApplication();
            application.sendGAScreenName(mPagerAdapter.getPageTitle(currentPosition));
        }
    }

    /**
     * Any index other than 0, 1 or 2 is ignored. Unlike the tab dispatchers there is no null check
     * on mPagerAdapter, so this needs onCreateView to have built the adapter first.
     */
    public void tabPreSelected(int position) {

        switch (position) {
            case 1:
                ForumCategoriesFragment categoryFragment = (ForumCategoriesFragment)mPagerAdapter.getFragment(1);
                if(categoryFragment != null){
                    categoryFragment.refreshOnLoad = true;
                }
                break;
            case 2:
                RecentActivityFragment recentFragment = (RecentActivityFragment)mPagerAdapter.getFragment(2);
                if(recentFragment != null){
                    recentFragment.refreshOnLoad = true;
                }
                break;
            case 0:
                ActiveTopicFragment activeFragment = (ActiveTopicFragment)mPagerAdapter.getFragment(0);
                if(activeFragment != null) {
                    activeFragment.refreshOnLoad = true;
                }
                break;
        }
    }

    @Override
    public void onTabReselected() {
        if(mPagerAdapter != null) {
            switch (currentPosition) {
                case 1:
                    ForumCategoriesFragment categoryFragment = (ForumCategoriesFragment)mPagerAdapter.getFragment(1);
                    if(categoryFragment != null){
                        categoryFragment.scrollToTop();
                    }
                    break;
                case 2:
                    RecentActivityFragment recentFragment = (RecentActivityFragment)mPagerAdapter.getFragment(2);
                    if(recentFragment != null){
                        recentFragment.scrollToTop();
                    }
                    break;
                case 0:
                    ActiveTopicFragment activeFragment = (ActiveTopicFragment)mPagerAdapter.getFragment(0);
                    if(activeFragment != null) {
                        activeFragment.scrollToTop();
                    }
                    break;
            }
        }
    }

    @Override
    public void onTabUnselected(){
        if(mPagerAdapter != null) {
            switch (currentPosition) {
                case 1:
                    ForumCategoriesFragment categoryFragment = (ForumCategoriesFragment)mPagerAdapter.getFragment(1);
                    if(categoryFragment != null){
                        categoryFragment.onSectionUnselected();
                    }
                    break;
                case 2:
                    RecentActivityFragment recentFragment = (RecentActivityFragment)mPagerAdapter.getFragment(2);
                    if(recentFragment != null){
                        recentFragment.onSectionUnselected();
                    }
                    break;
                case 0:
                    ActiveTopicFragment activeFragment = (ActiveTopicFragment)mPagerAdapter.getFragment(0);
                    if(activeFragment != null) {
                        activeFragment.onSectionUnselected();
                    }
                    break;
            }
        }
    }

    /**
     * Resets pages 0, 1 and 2 in that order, skipping any the adapter returns as null. Like
     * tabPreSelected, it needs mPagerAdapter to be set.
     */
    public void reset() {
        ActiveTopicFragment activeFragment = (ActiveTopicFragment)mPagerAdapter.getFragment(0);
        if(activeFragment != null) {
            activeFragment.reset();
        }
        ForumCategoriesFragment categoryFragment = (ForumCategoriesFragment)mPagerAdapter.getFragment(1);
        if(categoryFragment != null){
            categoryFragment.reset();
        }
        RecentActivityFragment recentFragment = (RecentActivityFragment)mPagerAdapter.getFragment(2);
        if(recentFragment != null){
            recentFragment.reset();
        }
    }
}
