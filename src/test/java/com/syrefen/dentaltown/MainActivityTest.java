package com.syrefen.dentaltown;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheActiveTopicsFromTheServer() throws Exception {
        TestSupport.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();

        // The first tab, Active Topics of the last 24 hours, newest reply first.
        TestSupport.waitFor(() -> TestSupport.shows(root, "Phoenix study club - anyone interested?"));
        assertTrue(TestSupport.shows(root, "Last Reply by Dr Evan Price"));
    }

    @Test
    public void afterARotationTheInnerTabsStillLoad() throws Exception {
        TestSupport.startServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.recreate();
        View root = controller.get().getWindow().getDecorView();

        // Each inner tab asks its pager for its page. Before, a page restored by the rotation was
        // not found there, and a detached copy crashed on its answer.
        for (int id : new int[] {R.id.forums_pager, R.id.messages_pager, R.id.classifieds_pager}) {
            ViewPager pager = root.findViewById(id);
            for (int page = pager.getAdapter().getCount() - 1; page >= 0; page--) {
                pager.setCurrentItem(page);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        TestSupport.waitFor(() -> TestSupport.shows(root, "Clinical Dentistry") && TestSupport.shows(root, "Office Space"));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
