/*
 * Hosts a ViewPager with two message pages and a SmartTabLayout, then forwards the outer tab's
 * lifecycle to whichever page is current. Page 0 is cast to MessagesInboxFragment and page 1 to
 * MessagesSentFragment, and both are obtained from MessagesPagerAdapter.getFragment. The page
 * index is tracked in currentPosition, which onPageSelected updates, so it picks the page that
 * onTabSelected, onTabUnselected and onTabReselected act on. A page that does not exist yet comes
 * back as null and is skipped.
 */
package com.syrefen.dentaltown.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.pageradapter.MessagesPagerAdapter;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

public class MessagesFragment extends DT_Fragment {

    MessagesPagerAdapter mPagerAdapter;
    ViewPager mViewPager;
    int currentPosition;
    /**
     * When set before the view is created, it makes the current page refresh on load.
     */
    public boolean refreshOnLoad;

    public MessagesFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_messages, container, false);
        mViewPager = (ViewPager) view.findViewById(R.id.messages_pager);
        // buildAdapter reuses the existing adapter, so a recreated view gets the same pages.
        mViewPager.setAdapter(buildAdapter());
        // Pages up to two away from the current one are kept alive, which covers both pages, so
        // switching tabs keeps each page's list.
        mViewPager.setOffscreenPageLimit(2);

        SmartTabLayout viewPagerTab = (SmartTabLayout) view.findViewById(R.id.viewpagertab);
        viewPagerTab.setViewPager(mViewPager);
        viewPagerTab.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                // Swiping selects a page without forcing a refresh, so only an empty page will
                // load.
                onTabSelected(false);
            }
        });

        // Init the current position of the viewpager
        if (savedInstanceState == null) {
            currentPosition = 0;
        } else {
            // After recreation the pager's restored page replaces the default of 0.
            currentPosition = mViewPager.getCurrentItem();
        }

        if (refreshOnLoad) {
            // mPagerAdapter is already set by buildAdapter above, which tabPreSelected relies on
            // because it does not check for null.
            tabPreSelected(currentPosition);
        }

        return view;
    }

    public void setCurrentPosition(int position) {
        // The requested page is stored even when the view does not exist yet. Once the view
        // exists, the pager moves to that page at once.
        presetPosition = position;
        if (mViewPager != null) {
            mViewPager.setCurrentItem(presetPosition);
        }
    }

    @Override
    public void onTabSelected(boolean refresh) {
        if (mPagerAdapter != null) {
            switch (currentPosition) {
                case 0:
                    // getFragment can return null before the page has been created, so each call
                    // below is guarded.
                    MessagesInboxFragment inboxFragment = (MessagesInboxFragment) mPagerAdapter.getFragment(0);
                    if (inboxFragment != null) {
                        inboxFragment.onSectionSelected(refresh);
                    }
                    break;
                case 1:
                    MessagesSentFragment sentFragment = (MessagesSentFragment) mPagerAdapter.getFragment(1);
                    if (sentFragment != null) {
                        sentFragment.onSectionSelected(refresh);
                    }
            }
        }
    }

    /**
     * Marks the page at index to refresh when it loads instead of loading it now. Indexes other
     * than 0 and 1 do nothing.
     */
    public void tabPreSelected(int index) {
        switch (index) {
            case 0:
                MessagesInboxFragment inboxFragment = (MessagesInboxFragment) mPagerAdapter.getFragment(0);
                if (inboxFragment != null) {
                    inboxFragment.refreshOnLoad = true;
                }
                break;
            case 1:
                MessagesSentFragment sentFragment = (MessagesSentFragment) mPagerAdapter.getFragment(1);
                if (sentFragment != null) {
                    sentFragment.refreshOnLoad = true;
                }
                break;
        }
    }

    @Override
    public void onTabUnselected() {
        if (mPagerAdapter != null) {
            switch (currentPosition) {
                case 0:
                    MessagesInboxFragment inboxFragment = (MessagesInboxFragment) mPagerAdapter.getFragment(0);
                    if (inboxFragment != null) {
                        // Lets the page close any open selection mode when the outer tab is left.
                        inboxFragment.onSectionUnselected();
                    }
                    break;
                case 1:
                    MessagesSentFragment sentFragment = (MessagesSentFragment) mPagerAdapter.getFragment(1);
                    if (sentFragment != null) {
                        sentFragment.onSectionUnselected();
                    }
            }
        }
    }

    @Override
    public void onTabReselected() {
        if (mPagerAdapter != null) {
            switch (currentPosition) {
                case 0:
                    MessagesInboxFragment inboxFragment = (MessagesInboxFragment) mPagerAdapter.getFragment(0);
                    if (inboxFragment != null) {
                        // Reselecting the tab scrolls the current page to the top and does not
                        // reload it.
                        inboxFragment.scrollToTop();
                    }
                    break;
                case 1:
                    MessagesSentFragment sentFragment = (MessagesSentFragment) mPagerAdapter.getFragment(1);
                    if (sentFragment != null) {
                        sentFragment.scrollToTop();
                    }
            }
        }
    }

    private PagerAdapter buildAdapter() {
        if (mPagerAdapter == null) {
            mPagerAdapter = new MessagesPagerAdapter(getFragmentManager());
        }

        return(mPagerAdapter);
    }

    /**
     * Clears both pages without fetching, which needs the pager adapter to have been built.
     */
    public void reset() {
        MessagesInboxFragment inboxFragment = (MessagesInboxFragment) mPagerAdapter.getFragment(0);
        if (inboxFragment != null) {
            inboxFragment.reset();
        }
        MessagesSentFragment sentFragment = (MessagesSentFragment) mPagerAdapter.getFragment(1);
        if (sentFragment != null) {
            sentFragment.reset();
        }
    }
}
