package com.syrefen.dentaltown;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.syrefen.dentaltown.fragments.LoginFragment;

import stubserver.ApiServer;

/** Starts the replacement server and lets the main looper run while the app waits for it. */
public final class TestSupport {

    private TestSupport() {
    }

    public static void startServer() throws Exception {
        ApiServer.start();
    }

    /**
     * Logs a member in without the dialog, through the app's own login (the stored name and password,
     * then LoginFragment.login with a callback), so that screens started later find them logged in.
     */
    public static void logIn(Activity activity, String username, String password) throws InterruptedException {
        activity.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit()
                .putString("username", username).putString("password", password).commit();
        Boolean[] done = new Boolean[1];
        new LoginFragment().login(activity, success -> done[0] = success);
        waitFor(() -> done[0] != null);
        if (!done[0])
            fail("login refused for " + username);
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for the app; it shows ");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The texts that the user sees under the view. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    /** Whether any text that the user sees holds the given words. */
    public static boolean shows(View root, String words) {
        for (String t : texts(root))
            if (t.contains(words))
                return true;
        return false;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown())
            return;
        if (v instanceof TextView)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }
}
