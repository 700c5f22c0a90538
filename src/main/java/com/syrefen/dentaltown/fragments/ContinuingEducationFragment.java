/*
 * Hosts the continuing-education section as a pager with a SmartTabLayout strip over four child
 * pages: CEFeaturedCoursesFragment at 0, CECategoriesFragment at 1, CEMyCoursesFragment at 2, and
 * a second CEFeaturedCoursesFragment at 3 switched to its free-course list with isFreeList(true).
 * The tab-strip listener keeps currentPosition in step with the visible page and calls
 * onTabSelected. That method, like the other DT_Fragment callbacks, fetches the child at that
 * position from mPagerAdapter and forwards to it when it is not null. tabPreSelected and reset
 * must run after onCreateView, since they use mPagerAdapter without a null check.
 */
package com.syrefen.dentaltown.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.syrefen.dentaltown.MainApplication;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.pageradapter.ContinuingEducationPagerAdapter;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

public class ContinuingEducationFragment extends DT_Fragment {

    /**
     * Index of the visible page, where 0 to 3 each have a case in the switches. It is set to 0 on
     * fresh creation and updated by the page-change listener.
     */
    public int currentPosition;
    ViewPager mViewPager;
    public ContinuingEducationPagerAdapter mPagerAdapter;

    /**
     * Attaches an empty arguments Bundle; this class reads no values from it.
     */
    public static ContinuingEducationFragment newInstance() {
        ContinuingEducationFragment fragment = new ContinuingEducationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ContinuingEducationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        // Only a fresh creation is set to start on page 0; when saved state exists the field is
        // left unchanged.
        if(savedInstanceState == null) {
            currentPosition = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_ce, container, false);
        // The adapter and pager are rebuilt with each view creation, using the FragmentManager
        // this fragment is attached to.
        mPagerAdapter = new ContinuingEducationPagerAdapter(getFragmentManager());
        mViewPager = (ViewPager) rootView.findViewById(R.id.ce_pager);
        mViewPager.setAdapter(mPagerAdapter);
        // Three pages on each side of the current one are kept, so from page 0 the pages 1 to 3
        // stay in range, and likewise from any other page.
        mViewPager.setOffscreenPageLimit(3);
        SmartTabLayout mViewPagerTab = (SmartTabLayout) rootView.findViewById(R.id.viewpagertab);
        mViewPagerTab.setViewPager(mViewPager);
        // Each page change records the new index and forwards with forceRefresh false. For
        // example, moving to page 3 calls isFreeList(true) and onSectionSelected(false) on the
        // free-courses child, then reports its title.
        mViewPagerTab.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                onTabSelected(false);
            }
        });
        // When the inherited refreshOnLoad is true, the request is passed down to the child at the
        // starting page.
        if (refreshOnLoad) {
            tabPreSelected(currentPosition);
        }
        return rootView;
    }

    /**
     * Stored in the inherited presetPosition; the pager moves only if the view already exists.
     */
    public void setCurrentPosition(int position) {
        presetPosition = position;
        if (mViewPager != null) {
            mViewPager.setCurrentItem(presetPosition);
        }
    }

    /**
     * Forwards selection to the current page's child and then reports that page's title through
     * MainApplication.sendGAScreenName. Positions outside 0 to 3 skip the child but still report
     * the title, and with no adapter nothing happens.
     */
    @Override
    public void onTabSelected(boolean forceRefresh) {
        if (mPagerAdapter != null) {
                switch (currentPosition) {
                case 0:
                    CEFeaturedCoursesFragment ceFeaturedCoursesFragment = (CEFeaturedCoursesFragment) mPagerAdapter.getFragment(currentPosition);
                    if (ceFeaturedCoursesFragment != null) {
                        // The featured page is always asked to refresh, whatever forceRefresh the
                        // caller passed.
                        ceFeaturedCoursesFragment.onSectionSelected(true);
                    }
                    break;
                case 1:
                    CECategoriesFragment ce_CategoriesFragment = (CECategoriesFragment) mPagerAdapter.getFragment(currentPosition);
                    if (ce_CategoriesFragment != null) {
                        ce_CategoriesFragment.onSectionSelected(forceRefresh);
                    }
                    break;
                case 2:
                    CEMyCoursesFragment ce_MyCoursesFragment = (CEMyCoursesFragment) mPagerAdapter.getFragment(currentPosition);
                    if (ce_MyCoursesFragment != null) {
                        ce_MyCoursesFragment.onSectionSelected(forceRefresh);
                    }
                    break;
                case 3:
                    CEFeaturedCoursesFragment ce_CEFreeCoursesFragment = (CEFeaturedCoursesFragment) mPagerAdapter.getFragment(currentPosition);
                    if (ce_CEFreeCoursesFragment != null) {
                        // Page 3 reuses CEFeaturedCoursesFragment. isFreeList(true) is applied
                        // before onSectionSelected so the flag is in place by the time that call
                        // runs.
                        ce_CEFreeCoursesFragment.isFreeList(true);
                        ce_CEFreeCoursesFragment.onSectionSelected(forceRefresh);
                    }
                    break;
            }
            ((MainApplication) getActivity().getApplication()).sendGAScreenName(mPagerAdapter.getPageTitle(currentPosition));
        }
    }

    /**
     * The parameter shadows the field. This only sets refreshOnLoad on the child at the given
     * page, plus the free-list flag on page 3, without calling the child, and it needs
     * mPagerAdapter to be non-null.
     */
    public void tabPreSelected(int currentPosition) {
        switch (currentPosition) {
            case 0:
                CEFeaturedCoursesFragment ceFeaturedCoursesFragment = (CEFeaturedCoursesFragment) mPagerAdapter.getFragment(currentPosition);
                if (ceFeaturedCoursesFragment != null) {
                    ceFeaturedCoursesFragment.refreshOnLoad = true;
                }
                break;
            case 1:
                CECategoriesFragment ce_CategoriesFragment = (CECategoriesFragment) mPagerAdapter.getFragment(currentPosition);
                if (ce_CategoriesFragment != null) {
                    ce_CategoriesFragment.refreshOnLoad = true;
                }
                break;
            case 2:
                CEMyCoursesFragment ce_MyCoursesFragment = (CEMyCoursesFragment) mPagerAdapter.getFragment(currentPosition);
                if (ce_MyCoursesFragment != null) {
                    ce_MyCoursesFragment.refreshOnLoad = true;
                }
                break;
            case 3:
                CEFeaturedCoursesFragment ce_CEFreeCoursesFragment = (CEFeaturedCoursesFragment) mPagerAdapter.getFragment(currentPosition);
                if (ce_CEFreeCoursesFragment != null) {
                    ce_CEFreeCoursesFragment.isFreeList(true);
                    ce_CEFreeCoursesFragment.refreshOnLoad = true;
                }
                break;
        }
    }

    /**
     * A repeated tap on the section's tab scrolls the current page's child to the top. Pages 0 and
     * 3 both go through CEFeaturedCoursesFragment.scrollToTop.
     */
    @Override
    public void onTabReselected() {
        if (mPagerAdapter != null) {
            switch (currentPosition) {
                case 0:
                    CEFeaturedCoursesFragment ceFeaturedCoursesFragment = (CEFeaturedCoursesFragment) mPagerAdapter.getFragment(currentPosition);
                    if (ceFeaturedCoursesFragment != null) {
                        ceFeaturedCoursesFragment.scrollToTop();
                    }
                    break;
                case 1:
                    CECategoriesFragment ce_CategoriesFragment = (CECategoriesFragment) mPagerAdapter.getFragment(currentPosition);
                    if (ce_CategoriesFragment != null) {
                        ce_CategoriesFragment.scrollToTop();
                    }
                    break;
                case 2:
                    CEMyCoursesFragment ce_MyCoursesFragment = (CEMyCoursesFragment) mPagerAdapter.getFragment(currentPosition);
                    if (ce_MyCoursesFragment != null) {
                        ce_MyCoursesFragment.scrollToTop();
                    }
                    break;
                case 3:
                    CEFeaturedCoursesFragment ce_CEFreeCoursesFragment = (CEFeaturedCoursesFragment) mPagerAdapter.getFragment(currentPosition);
                    if (ce_CEFreeCoursesFragment != null) {
                        ce_CEFreeCoursesFragment.scrollToTop();
                    }
                    break;
            }
        }
    }

    /**
     * When this section is left, currentPosition still names the page that was showing, and that
     * child gets onSectionUnselected.
     */
    @Override
    public void onTabUnselected() {
        if (mPagerAdapter != null) {
            switch (currentPosition) {
                case 0:
                    CEFeaturedCoursesFragment ceFeaturedCoursesFragment = (CEFeaturedCoursesFragment) mPagerAdapter.getFragment(currentPosition);
                    if (ceFeaturedCoursesFragment != null) {
                        ceFeaturedCoursesFragment.onSectionUnselected();
                    }
                    break;
                case 1:
                    CECategoriesFragment ce_CategoriesFragment = (CECategoriesFragment) mPagerAdapter.getFragment(currentPosition);
                    if (ce_CategoriesFragment != null) {
                        ce_CategoriesFragment.onSectionUnselected();
                    }
                    break;
                case 2:
                    CEMyCoursesFragment ce_MyCoursesFragment = (CEMyCoursesFragment) mPagerAdapter.getFragment(currentPosition);
                    if (ce_MyCoursesFragment != null) {
                        ce_MyCoursesFragment.onSectionUnselected();
                    }
                    break;
                case 3:
                    CEFeaturedCoursesFragment ce_CEFreeCoursesFragment = (CEFeaturedCoursesFragment) mPagerAdapter.getFragment(currentPosition);
                    if (ce_CEFreeCoursesFragment != null) {
                        ce_CEFreeCoursesFragment.onSectionUnselected();
                    }
                    break;
            }
        }
    }

    /**
     * Resets all four children by fixed index, independent of currentPosition. Each null child is
     * skipped, and page 3 is reset without reapplying isFreeList.
     */
    public void reset() {
        // Reset Featured Courses List Fragment
        CEFeaturedCoursesFragment ceFeaturedCoursesFragment = (CEFeaturedCoursesFragment) mPagerAdapter.getFragment(0);
        if (ceFeaturedCoursesFragment != null) {
            ceFeaturedCoursesFragment.reset();
        }

        // Reset Categories Fragment
        CECategoriesFragment ce_CategoriesFragment = (CECategoriesFragment) mPagerAdapter.getFragment(1);
        if (ce_CategoriesFragment != null) {
            ce_CategoriesFragment.reset();
        }

        // Reset My Courses Fragment
        CEMyCoursesFragment ce_MyCoursesFragment = (CEMyCoursesFragment) mPagerAdapter.getFragment(2);
        if (ce_MyCoursesFragment != null) {
            ce_MyCoursesFragment.reset();
        }

        // Reset Free Courses Fragment
        CEFeaturedCoursesFragment ce_CEFreeCoursesFragment = (CEFeaturedCoursesFragment) mPagerAdapter.getFragment(3);
        if (ce_CEFreeCoursesFragment != null) {
            ce_CEFreeCoursesFragment.reset();
        }
    }
}
