/*
 * Hosts the podcast section as a three-page ViewPager with a SmartTabLayout strip and relays tab
 * events to the page fragment matching currentPosition. Pages 0, 1 and 2 come from
 * PodcastsPagerAdapter as RecentPodcastsFragment, a categories fragment and ActiveBlogsFragment;
 * the last is put in podcast mode by setting handlingPodcasts before every call. currentPosition
 * is written by the page-change listener and read by the tab handlers, and the view must exist
 * before setCurrentPosition or reset are used.
 */
package com.syrefen.dentaltown.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.syrefen.dentaltown.MainApplication;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.pageradapter.PodcastsPagerAdapter;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

/**
 * Callers drive it through onTabSelected, onTabReselected, onTabUnselected and reset; each relay
 * skips a page whose fragment the adapter returns as null.
 */
@SuppressWarnings("EmptyMethod")
public class PodcastsMainFragment extends BlogsBaseFragment {

    private static final String LOG_TAG = PodcastsFragment.class.getSimpleName();
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public static final String OPEN_NOW_PLAYING_DIALOG = "com.syrefen.dentaltown.OPEN_NOW_PLAYING_DIALOG";

    private String mParam1;
    private String mParam2;

    public PodcastsPagerAdapter mPagerAdapter;
    ViewPager mViewPager;

    SmartTabLayout viewPagerTab;
    /**
     * Index of the selected page, 0 to 2; it starts at 0 and, being a field, survives view
     * re-creation, so onCreateView returns to the last page.
     */
    public int currentPosition;

    /**
     * Stores the two strings in the argument bundle, which onCreate reads back into mParam1 and
     * mParam2.
     */
    public static PodcastsMainFragment newInstance(String param1, String param2) {
        PodcastsMainFragment fragment = new PodcastsMainFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public PodcastsMainFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built with the no-argument constructor rather
        // than newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_podcasts_main, container, false);

        mPagerAdapter = new PodcastsPagerAdapter(getFragmentManager());

        mViewPager = (ViewPager)view.findViewById(R.id.podcasts_pager);
        mViewPager.setAdapter(mPagerAdapter);
        // With a limit of 3 the ViewPager keeps up to three pages on each side of the current one,
        // so all three pages stay created while switching tabs.
        mViewPager.setOffscreenPageLimit(3);

        SmartTabLayout viewPagerTab = (SmartTabLayout) view.findViewById(R.id.podcastsviewpagertab);
        viewPagerTab.setViewPager(mViewPager);
        viewPagerTab.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Swipes and tab taps both land here; the new page is notified without forcing a
                // reload.
                currentPosition = position;
                onTabSelected(false);
            };
        });

        // Before the pager is shown, the page about to appear is flagged to refresh when it loads,
        // then the pager is moved to it.
        tabPreSelected(currentPosition);

        setCurrentPosition(currentPosition);

        return view;
    }

    /**
     * presetPosition comes from BlogsBaseFragment; mViewPager must already exist, so call this
     * only after onCreateView.
     */
    public void setCurrentPosition(int position) {
        this.presetPosition = position;
        this.mViewPager.setCurrentItem(this.presetPosition);
    }

    /**
     * reload goes straight to the page's onSectionSelected; after the switch the page title is
     * reported as the screen name, which needs the fragment attached to its activity.
     */
    public void onTabSelected(boolean reload) {
        if(this.mPagerAdapter != null) {
            switch (this.currentPosition) {
                case 0:
                    RecentPodcastsFragment recentPodcastsFragment = (RecentPodcastsFragment)this.mPagerAdapter.getFragment(0);
                    if (recentPodcastsFragment != null) {
                        recentPodcastsFragment.onSectionSelected(reload);
                    }
                    break;
                case 1:
                    BlogCategoriesFragment podcastCategoriesFragment = (BlogCategoriesFragment)this.mPagerAdapter.getFragment(1);
                    if (podcastCategoriesFragment != null) {
                        podcastCategoriesFragment.onSectionSelected(reload);
                    }
                    break;
                case 2:
                    ActiveBlogsFragment activeBlogsFragment = (ActiveBlogsFragment)this.mPagerAdapter.getFragment(2);
                    if (activeBlogsFragment != null) {
                        // Set before each call so the active-blogs page runs in podcast mode
                        // whichever entry point reaches it first.
                        activeBlogsFragment.handlingPodcasts = true;
                        activeBlogsFragment.onSectionSelected(reload);
                    }
                    break;
                default:
                    break;
            }

            MainApplication app = (MainApplication) getActivity().getApplication();
            app.sendGAScreenName(this.mPagerAdapter.getPageTitle(this.currentPosition));
        }
    }

    /**
     * Sets refreshOnLoad instead of refreshing directly, because the page may not have loaded its
     * view yet; indexes outside 0 to 2 do nothing.
     */
    public void tabPreSelected(int index) {
        switch (index) {
            case 0:
                RecentPodcastsFragment recentPodcastsFragment = (RecentPodcastsFragment)this.mPagerAdapter.getFragment(0);
                if (recentPodcastsFragment != null) {
                    recentPodcastsFragment.refreshOnLoad = true;
                }
                break;
            case 1:
                PodcastCategoriesFragment podcastCategoriesFragment = (PodcastCategoriesFragment)this.mPagerAdapter.getFragment(1);
                if (podcastCategoriesFragment != null) {
                    podcastCategoriesFragment.refreshOnLoad = true;
                }
                break;
            case 2:
                ActiveBlogsFragment activeBlogsFragment = (ActiveBlogsFragment)this.mPagerAdapter.getFragment(2);
                if (activeBlogsFragment != null) {
                    activeBlogsFragment.handlingPodcasts = true;
                    activeBlogsFragment.refreshOnLoad = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * A second tap on the current tab scrolls that page back to the top.
     */
    public void onTabReselected() {
        if(this.mPagerAdapter != null) {
            switch (this.currentPosition) {
                case 0:
                    RecentPodcastsFragment recentPodcastsFragment = (RecentPodcastsFragment)this.mPagerAdapter.getFragment(0);
                    if (recentPodcastsFragment != null) {
                        recentPodcastsFragment.scrollToTop();
                    }
                    break;
                case 1:
                    PodcastCategoriesFragment podcastCategoriesFragment = (PodcastCategoriesFragment)this.mPagerAdapter.getFragment(1);
                    if (podcastCategoriesFragment != null) {
                        podcastCategoriesFragment.scrollToTop();
                    }
                    break;
                case 2:
                    ActiveBlogsFragment activeBlogsFragment = (ActiveBlogsFragment)this.mPagerAdapter.getFragment(2);
                    if (activeBlogsFragment != null) {
                        activeBlogsFragment.handlingPodcasts = true;
                        activeBlogsFragment.scrollToTop();
                    }
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Notifies the page at currentPosition that it is being left.
     */
    public void onTabUnselected() {
        if(this.mPagerAdapter != null) {
            switch (this.currentPosition) {
                case 0:
                    RecentPodcastsFragment recentPodcastsFragment = (RecentPodcastsFragment) this.mPagerAdapter.getFragment(0);
                    if (recentPodcastsFragment != null) {
                        recentPodcastsFragment.onSectionUnselected();
                    }
                    break;
                case 1:
                    PodcastCategoriesFragment podcastCategoriesFragment = (PodcastCategoriesFragment) this.mPagerAdapter.getFragment(1);
                    if (podcastCategoriesFragment != null) {
                        podcastCategoriesFragment.onSectionUnselected();
                    }
                    break;
                case 2:
                    ActiveBlogsFragment activeBlogsFragment = (ActiveBlogsFragment) this.mPagerAdapter.getFragment(2);
                    if (activeBlogsFragment != null) {
                        activeBlogsFragment.handlingPodcasts = true;
                        activeBlogsFragment.onSectionUnselected();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Resets all three pages, not only the current one; mPagerAdapter is used without a null
     * check, so onCreateView must have run.
     */
    public void reset() {
        RecentPodcastsFragment recentPodcastsFragment = (RecentPodcastsFragment)this.mPagerAdapter.getFragment(0);
        if (recentPodcastsFragment != null) {
            recentPodcastsFragment.reset();
        }
        PodcastCategoriesFragment podcastCategoriesFragment = (PodcastCategoriesFragment)this.mPagerAdapter.getFragment(1);
        if (podcastCategoriesFragment != null) {
            podcastCategoriesFragment.reset();
        }
        ActiveBlogsFragment activeBlogsFragment = (ActiveBlogsFragment)this.mPagerAdapter.getFragment(2);
        if (activeBlogsFragment != null) {
            activeBlogsFragment.handlingPodcasts = true;
            activeBlogsFragment.reset();
        }
    }
}
