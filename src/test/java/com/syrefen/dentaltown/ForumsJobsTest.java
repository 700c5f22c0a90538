package com.syrefen.dentaltown;

import static com.syrefen.dentaltown.TestSupport.shows;
import static com.syrefen.dentaltown.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.syrefen.dentaltown.fragments.ActiveTopicFragment;
import com.syrefen.dentaltown.fragments.ForumCategoriesFragment;
import com.syrefen.dentaltown.fragments.RecentActivityFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The forums jobs, each from where the user starts it. */
@RunWith(RobolectricTestRunner.class)
public class ForumsJobsTest {

    @Before
    public void server() throws Exception {
        TestSupport.startServer();
    }

    // ---- helpers ----

    static <T> T frag(FragmentActivity a, Class<T> c) {
        return find(a.getSupportFragmentManager().getFragments(), c);
    }

    private static <T> T find(java.util.List<Fragment> list, Class<T> c) {
        for (Fragment f : list) {
            if (c.isInstance(f))
                return c.cast(f);
            if (f.isAdded()) {
                T t = find(f.getChildFragmentManager().getFragments(), c);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    static ListView list(Object fragment) {
        return ((ListFragment) fragment).getListView();
    }

    /** Taps the visible row that shows the words. */
    static void tapRow(ListView lv, String words) throws InterruptedException {
        waitFor(() -> row(lv, words) != null);
        View v = row(lv, words);
        int pos = lv.getFirstVisiblePosition() + lv.indexOfChild(v);
        lv.performItemClick(v, pos, lv.getItemIdAtPosition(pos));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static View row(ListView lv, String words) {
        for (int i = 0; i < lv.getChildCount(); i++)
            if (shows(lv.getChildAt(i), words))
                return lv.getChildAt(i);
        return null;
    }

    static <A extends Activity> A follow(Activity from, Class<A> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    static void waitShows(Activity a, String words) throws InterruptedException {
        waitFor(() -> shows(root(a), words));
    }

    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // ---- J1 ----

    @Test
    public void forumsHomeHasThreeTabs() throws Exception {
        MainActivity a = main();
        waitShows(a, "Active Topics");
        assertTrue(shows(root(a), "Categories"));
        assertTrue(shows(root(a), "My Activity"));
        ViewPager pager = (ViewPager) root(a).findViewById(R.id.forums_pager);
        pager.setCurrentItem(1);
        waitFor(() -> shows(list(frag(a, ForumCategoriesFragment.class)), "Clinical Dentistry"));
    }

    // ---- J2 ----

    @Test
    public void activeTopicsTakeADateRangeAndASort() throws Exception {
        MainActivity a = main();
        ActiveTopicFragment f = frag(a, ActiveTopicFragment.class);
        waitFor(() -> shows(list(f), "Phoenix study club"));
        int day = f.items.size();
        root(a).findViewById(R.id.dateRangeButton).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(4);
        waitFor(() -> f.items.size() > day);
        assertTrue(shows(root(a), "Active Topics - Last 90 Days"));
        root(a).findViewById(R.id.filterButton).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(3);
        waitFor(() -> shows(root(a), "Active Cases - Last 90 Days") && shows(list(f), "Case: Calcified canals"));
        assertTrue(!shows(list(f), "Phoenix study club"));
    }
}
