package com.syrefen.dentaltown;

import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
