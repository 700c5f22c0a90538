/*
 * Hosts the classifieds section as a pager with a SmartTabLayout strip over three child pages: a
 * ClassifiedListFragment at position 0, a ClassifiedCategoriesFragment at 1, and a
 * ClassifiedListFragment at 2 flagged with handlingMemberAds. currentPosition holds the visible
 * page, and the tab-strip listener updates it on each page change. The DT_Fragment callbacks use
 * it to pick which child to forward to. Children are fetched from mPagerAdapter on each call and
 * may be null, so every forward checks for null. navigateToUserAd opens ad management, or the
 * login dialog when no user is signed in.
 */
package com.syrefen.dentaltown.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.syrefen.dentaltown.AdManagementActivity;
import com.syrefen.dentaltown.MainApplication;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.pageradapter.ClassifiedsPagerAdapter;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

public class ClassifiedsFragment extends DT_Fragment {

    private Activity mActivity;
    /**
     * Index of the visible page, where 0 to 2 each have a case in the switches. It is set to 0 on
     * fresh creation, updated by the page-change listener, and read by every tab callback to
     * choose the child.
     */
    public int currentPosition;
    ViewPager mViewPager;
    /**
     * Created in onCreateView, so it is null until the view exists. The tab callbacks test for
     * that, but tabPreSelected and reset do not, so they must only be called afterwards.
     */
    public ClassifiedsPagerAdapter mPagerAdapter;
    public boolean managingAd;

    /**
     * Attaches an empty arguments Bundle; this class reads no values from it.
     */
    public static ClassifiedsFragment newInstance() {
        ClassifiedsFragment fragment = new ClassifiedsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ClassifiedsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        getArguments();
        // Only a fresh creation is set to start on page 0; when saved state exists the field is
        // left as it is.
        if(savedInstanceState == null) {
            currentPosition = 0;
        }
    }

    /**
     * Stores the index in the inherited presetPosition and, if the pager already exists, moves the
     * pager there. Before onCreateView, only the stored value changes.
     */
    public void setCurrentPosition(int position) {
        presetPosition = position;
        if (mViewPager != null) {
            mViewPager.setCurrentItem(presetPosition);
        }
    }

    /**
     * Ad management needs a signed-in user. Without one, the login dialog is shown under the tag
     * login and no activity starts; otherwise AdManagementActivity is launched.
     */
    public void navigateToUserAd() {
        Log.d("dentaltown", "Push to managing ad");
        if (!User.getInstance().isLoggedIn()) {
            LoginFragment loginFragment = new LoginFragment();
            loginFragment.show(getActivity().getSupportFragmentManager(), "login");
        }
        else {
            Intent intent;
            intent = new Intent(getActivity(), AdManagementActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_classifieds, container, false);
        // The adapter is rebuilt each time the view is created, and it adds children through the
        // FragmentManager this fragment is attached to, not its child manager.
        mPagerAdapter = new ClassifiedsPagerAdapter(getFragmentManager());
        mViewPager = (ViewPager) rootView.findViewById(R.id.classifieds_pager);
        mViewPager.setAdapter(mPagerAdapter);
        // Keeps up to three pages on each side of the current one, a range that covers positions 0
        // to 2 from any of them.
        mViewPager.setOffscreenPageLimit(3);
        SmartTabLayout mViewPagerTab = (SmartTabLayout) rootView.findViewById(R.id.viewpagertab);
        mViewPagerTab.setViewPager(mViewPager);
        // Runs on each page change. For example, moving to page 2 sets currentPosition to 2, then
        // onTabSelected(false) notifies the member-ads list without a forced refresh and reports
        // that page's title.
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
     * Forwards selection of this section to the child on the current page, then reports that
     * page's title through MainApplication.sendGAScreenName. A position outside 0 to 2 skips the
     * child but still reports the title, and nothing happens while mPagerAdapter is null.
     */
    @Override
    public void onTabSelected(boolean forceRefresh) {
        if (mPagerAdapter != null) {
            switch (currentPosition) {
                case 0:
                    ClassifiedListFragment classifiedListFragment = (ClassifiedListFragment) mPagerAdapter.getFragment(currentPosition);
                    if (classifiedListFragment != null) {
                        classifiedListFragment.onSectionSelected(forceRefresh);
                    }
                    break;
                case 1:
                    ClassifiedCategoriesFragment classifiedCategoriesFragment = (ClassifiedCategoriesFragment) mPagerAdapter.getFragment(currentPosition);
                    if (classifiedCategoriesFragment != null) {
                        classifiedCategoriesFragment.onSectionSelected(forceRefresh);
                    }
                    break;
                case 2:
                    ClassifiedListFragment memberClassifiedListFragment = (ClassifiedListFragment) mPagerAdapter.getFragment(currentPosition);
                    if (memberClassifiedListFragment != null) {
                        // Page 2 uses the same ClassifiedListFragment class as page 0. Setting
                        // handlingMemberAds before every call on this child, here and in the other
                        // methods, makes the flag present whichever path reaches the child first.
                        memberClassifiedListFragment.handlingMemberAds = true;
                        memberClassifiedListFragment.onSectionSelected(forceRefresh);
                    }
                    break;
            }
            ((MainApplication) getActivity().getApplication()).sendGAScreenName(mPagerAdapter.getPageTitle(currentPosition));
        }
    }

    /**
     * The parameter shadows the field of the same name. This only sets refreshOnLoad on the child
     * at that position rather than calling it, and a null child is skipped.
     */
    public void tabPreSelected(int currentPosition) {
        switch (currentPosition) {
            case 0:
                ClassifiedListFragment classifiedListFragment = (ClassifiedListFragment) mPagerAdapter.getFragment(currentPosition);
                if (classifiedListFragment != null) {
                    classifiedListFragment.refreshOnLoad = true;
                }
                break;
            case 1:
                ClassifiedCategoriesFragment classifiedCategoriesFragment = (ClassifiedCategoriesFragment) mPagerAdapter.getFragment(currentPosition);
                if (classifiedCategoriesFragment != null) {
                    classifiedCategoriesFragment.refreshOnLoad = true;
                }
                break;
            case 2:
                ClassifiedListFragment memberClassifiedListFragment = (ClassifiedListFragment) mPagerAdapter.getFragment(currentPosition);
                if (memberClassifiedListFragment != null) {
                    memberClassifiedListFragment.handlingMemberAds = true;
                    memberClassifiedListFragment.refreshOnLoad = true;
                }
                break;
        }
    }

    /**
     * Forwards a repeated tap on this section's tab as scrollToTop on the current page's child.
     */
    @Override
    public void onTabReselected() {
        if (mPagerAdapter != null) {
            switch (currentPosition) {
                case 0:
                    ClassifiedListFragment classifiedListFragment = (ClassifiedListFragment) mPagerAdapter.getFragment(currentPosition);
                    if (classifiedListFragment != null) {
                        classifiedListFragment.scrollToTop();
                    }
                    break;
                case 1:
                    ClassifiedCategoriesFragment classifiedCategoriesFragment = (ClassifiedCategoriesFragment) mPagerAdapter.getFragment(currentPosition);
                    if (classifiedCategoriesFragment != null) {
                        classifiedCategoriesFragment.scrollToTop();
                    }
                    break;
                case 2:
                    ClassifiedListFragment memberClassifiedListFragment = (ClassifiedListFragment) mPagerAdapter.getFragment(currentPosition);
                    if (memberClassifiedListFragment != null) {
                        memberClassifiedListFragment.handlingMemberAds = true;
                        memberClassifiedListFragment.scrollToTop();
                    }
                    break;
            }
        }
    }

    /**
     * When this section's tab is left, currentPosition still holds the page that was showing, so
     * that child receives onSectionUnselected.
     */
    @Override
    public void onTabUnselected() {
        if (mPagerAdapter != null) {
            switch (currentPosition) {
                case 0:
                    ClassifiedListFragment classifiedListFragment = (ClassifiedListFragment) mPagerAdapter.getFragment(currentPosition);
                    if (classifiedListFragment != null) {
                        classifiedListFragment.onSectionUnselected();
                    }
                    break;
                case 1:
                    ClassifiedCategoriesFragment classifiedCategoriesFragment = (ClassifiedCategoriesFragment) mPagerAdapter.getFragment(currentPosition);
                    if (classifiedCategoriesFragment != null) {
                        classifiedCategoriesFragment.onSectionUnselected();
                    }
                    break;
                case 2:
                    ClassifiedListFragment memberClassifiedListFragment = (ClassifiedListFragment) mPagerAdapter.getFragment(currentPosition);
                    if (memberClassifiedListFragment != null) {
                        memberClassifiedListFragment.handlingMemberAds = true;
                        memberClassifiedListFragment.onSectionUnselected();
                    }
                    break;
            }
        }
    }

    /**
     * Resets all three children by fixed index 0, 1 and 2, regardless of the current page. Each
     * missing child is skipped.
     */
    public void reset() {
        // Reset Classifieds List Fragment
        ClassifiedListFragment classifiedListFragment = (ClassifiedListFragment) mPagerAdapter.getFragment(0);
        if (classifiedListFragment != null) {
            classifiedListFragment.reset();
        }

        // Reset Categories Fragment
        ClassifiedCategoriesFragment classifiedCategoriesFragment = (ClassifiedCategoriesFragment) mPagerAdapter.getFragment(1);
        if (classifiedCategoriesFragment != null) {
            classifiedCategoriesFragment.reset();
        }

        // Reset Member Classifieds Fragment
        ClassifiedListFragment memberClassifiedListFragment = (ClassifiedListFragment) mPagerAdapter.getFragment(2);
        if (memberClassifiedListFragment != null) {
            memberClassifiedListFragment.handlingMemberAds = true;
            memberClassifiedListFragment.reset();
        }
    }
}
