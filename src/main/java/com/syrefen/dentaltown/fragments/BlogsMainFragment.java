/*
 * Hosts three blog tabs in a ViewPager driven by a SmartTabLayout. Page 0 is cast to
 * BlogListViewFragment, page 1 to BlogCategoriesFragment and page 2 to ActiveBlogsFragment. The
 * tab callbacks switch on currentPosition, get the matching child from the pager adapter, and skip
 * it when getFragment returns null. tabPreSelected only sets flags so a child loads when its view
 * is created; onCreateView calls it before moving the pager to currentPosition. The page-change
 * listener keeps currentPosition up to date, and every tab callback reads it.
 */
package com.syrefen.dentaltown.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.syrefen.dentaltown.MainApplication;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.pageradapter.BlogsPagerAdapter;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

/**
 * Use the {@link BlogsMainFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BlogsMainFragment extends BlogsBaseFragment {
    /**
     * Bundle keys for the values passed to newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public static final String OPEN_NOW_PLAYING_DIALOG = "com.syrefen.dentaltown.OPEN_NOW_PLAYING_DIALOG";

    private String mParam1;
    private String mParam2;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;
    /**
     * Null until onCreateView runs; every method except reset checks for this.
     */
    public BlogsPagerAdapter mPagerAdapter;

    SmartTabLayout viewPagerTab;

    /**
     * Index of the visible tab, 0 to 2, written by the page-change listener; it starts at 0.
     */
    public int currentPosition;


    public static BlogsMainFragment newInstance(String param1, String param2) {
        BlogsMainFragment fragment = new BlogsMainFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public BlogsMainFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_forums, container, false);

        mPagerAdapter = new BlogsPagerAdapter(getFragmentManager());
        mViewPager = (ViewPager) view.findViewById(R.id.forums_pager);
        mViewPager.setAdapter(mPagerAdapter);
        // With three pages, a limit of 3 keeps every page alive while any one is shown, so swiping
        // does not rebuild the loaded lists.
        mViewPager.setOffscreenPageLimit(3);

        // View pager.
        SmartTabLayout viewPagerTab = (SmartTabLayout) view.findViewById(R.id.viewpagertab);
        viewPagerTab.setViewPager(mViewPager);
        // Stores the new index and then runs onTabSelected(false), so the new page fetches only if
        // its list is empty.
        viewPagerTab.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                onTabSelected(false);
            }
        });

        // The load flags are set before the pager switches to the page below.
        tabPreSelected(currentPosition);

        setCurrentPosition(currentPosition);

        return view;
    }

    public void setCurrentPosition(int position) {
        // presetPosition is inherited from the parent class; it records the same index that the
        // pager is moved to.
        presetPosition = position;
        mViewPager.setCurrentItem(presetPosition);
    }


    @Override
    public void onTabSelected(boolean forceRefresh) {
        if (mPagerAdapter != null) {
            // A position outside 0 to 2 updates no child but still reports a screen name below.
            switch (currentPosition) {
                case 0: {
                    BlogListViewFragment fragment = (BlogListViewFragment) mPagerAdapter.getFragment(0);
                    if (fragment != null) {
                        fragment.onSectionSelected(forceRefresh);
                        fragment.handlingBlogPosts = true;
                        fragment.handlingRecentBlogPosts = true;
                    }
                }
                break;
                case 1: {
                    BlogCategoriesFragment fragment = (BlogCategoriesFragment) mPagerAdapter.getFragment(1);
                    if (fragment != null) {
                        fragment.onSectionSelected(forceRefresh);
                    }
                }
                break;
                case 2: {
                    ActiveBlogsFragment fragment = (ActiveBlogsFragment) mPagerAdapter.getFragment(2);
                    if (fragment != null) {
                        // Set before onSectionSelected so the fetch it may start already sees the
                        // flag.
                        fragment.showBlogsWithMedia = true;
                        fragment.onSectionSelected(forceRefresh);
                    }

                }
                break;
            }

            MainApplication app = ((MainApplication) getActivity().getApplication());
            // Reports the selected page's title through the application's sendGAScreenName.
            app.sendGAScreenName(mPagerAdapter.getPageTitle(currentPosition));
        }
    }

    public void tabPreSelected(int position) {
        if (mPagerAdapter != null) {
            switch (position) {
                case 0: {
                    BlogListViewFragment fragment = (BlogListViewFragment) mPagerAdapter.getFragment(0);
                    if (fragment != null) {
                        // refreshOnLoad makes the child fetch from its own onViewCreated, since it
                        // may not have a view yet.
                        fragment.refreshOnLoad = true;
                        fragment.handlingBlogPosts = true;
                        fragment.handlingRecentBlogPosts = true;
                    }

                }
                break;
                case 1: {
                    BlogCategoriesFragment fragment = (BlogCategoriesFragment) mPagerAdapter.getFragment(1);
                    if (fragment != null) {
                        fragment.refreshOnLoad = true;
                    }
                }
                break;
                case 2: {
                    ActiveBlogsFragment fragment = (ActiveBlogsFragment) mPagerAdapter.getFragment(2);
                    if (fragment != null) {
                        fragment.showBlogsWithMedia = true;
                        fragment.refreshOnLoad = true;
                    }

                }
                break;
            }

        }
    }

    @Override
    public void onTabReselected() {
        if (mPagerAdapter != null) {
            switch (currentPosition) {
                case 0: {
                    BlogListViewFragment fragment = (BlogListViewFragment) mPagerAdapter.getFragment(0);
                    if (fragment != null) {
                        // Reselecting a tab scrolls it back to the top instead of reloading.
                        fragment.scrollToTop();
                        fragment.handlingBlogPosts = true;
                        fragment.handlingRecentBlogPosts = true;
                    }
                }
                break;
                case 1: {
                    BlogCategoriesFragment fragment = (BlogCategoriesFragment) mPagerAdapter.getFragment(1);
                    if (fragment != null) {
                        fragment.scrollToTop();
                    }
                }
                break;
                case 2: {
                    ActiveBlogsFragment fragment = (ActiveBlogsFragment) mPagerAdapter.getFragment(2);
                    if (fragment != null) {
                        fragment.showBlogsWithMedia = true;
                        fragment.scrollToTop();
                    }

                }
                break;
            }
        }
    }

    @Override
    public void onTabUnselected() {
        if (mPagerAdapter != null) {
            switch (currentPosition) {
                case 0: {
                    BlogListViewFragment fragment = (BlogListViewFragment) mPagerAdapter.getFragment(0);
                    if (fragment != null) {
                        fragment.handlingBlogPosts = true;
                        fragment.handlingRecentBlogPosts = true;
                        // The flags are set before the child is told it is hidden.
                        fragment.onSectionUnselected();
                    }
                }
                break;
                case 1: {
                    BlogCategoriesFragment fragment = (BlogCategoriesFragment) mPagerAdapter.getFragment(1);
                    if (fragment != null) {
                        fragment.onSectionUnselected();
                    }
                }
                break;
                case 2: {
                    ActiveBlogsFragment fragment = (ActiveBlogsFragment) mPagerAdapter.getFragment(2);
                    if (fragment != null) {
                        fragment.showBlogsWithMedia = true;
                        fragment.onSectionUnselected();
                    }

                }
                break;
            }
        }
    }

    public void reset() {
        // Needs onCreateView to have run first, because mPagerAdapter is used without a null
        // check. Each child clears its list, and its next selection refetches.
        BlogListViewFragment blogsFragment = (BlogListViewFragment) mPagerAdapter.getFragment(0);
        if (blogsFragment != null) {
            blogsFragment.handlingBlogPosts = true;
            blogsFragment.handlingRecentBlogPosts = true;
            blogsFragment.reset();
        }

        BlogCategoriesFragment categoriesFragment = (BlogCategoriesFragment) mPagerAdapter.getFragment(1);
        if (categoriesFragment != null) {
            categoriesFragment.reset();
        }
        ActiveBlogsFragment popularFragment = (ActiveBlogsFragment) mPagerAdapter.getFragment(2);
        if (popularFragment != null) {
            popularFragment.showBlogsWithMedia = true;
            popularFragment.reset();
        }
    }

}
