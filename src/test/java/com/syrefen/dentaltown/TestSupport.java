package com.syrefen.dentaltown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.syrefen.dentaltown.fragments.LoginFragment;

import org.robolectric.RuntimeEnvironment;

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

    /** Taps the action bar's item as the user would, which they can only when it shows. */
    public static void tapAction(Activity screen, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(id).getTitle() + " not shown", menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the words in the action bar's search field and presses the keyboard's search key. */
    public static void search(AppCompatActivity screen, String words) {
        EditText field = screen.getSupportActionBar().getCustomView().findViewById(R.id.searchfield);
        field.setText(words);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Picks a photo in the gallery from a post screen and waits until its upload puts the image in the text. */
    public static void attachPhoto(PostActivity post) throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES);
        post.findViewById(R.id.post_photo).performClick();
        Intent chooser = shadowOf(post).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/42");
        shadowOf(post.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(40, 30)));
        shadowOf(post).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        EditText body = post.findViewById(R.id.post_body);
        waitFor(() -> Html.toHtml(body.getText()).contains("<img"));
    }

    public static byte[] jpeg(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
