/*
 * Robolectric tests that drive the app's classifieds screens against an in-process stub server,
 * then check both what the lists show and what the server's JSON store holds afterwards. Most
 * tests start at openClassifieds, which builds MainActivity, sets the login state, and opens a
 * classifieds sub-tab. They then read list rows as visible text through rows and await, and move
 * between screens with tap and follow, which read the intent each screen started. Several tests
 * add rows to the store or change it, so the store acts as state shared with the app, and
 * addPagingItems returns a Runnable that removes the added rows in a finally block.
 */
package com.syrefen.dentaltown;

import static com.syrefen.dentaltown.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.syrefen.dentaltown.fragments.ClassifiedsFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClassifiedsJobsTest {

    /**
     * Runs before every test so that each test talks to a freshly started stub server.
     */
    @Before
    public void server() throws Exception {
        TestSupport.startServer();
    }

    static void idle() {
        // Runs every task queued on the main looper, so posted work such as fragment creation,
        // adapter updates and listener callbacks has happened before the next step reads the
        // views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app (logged in when a user is given), taps the classifieds tab, then its sub-tab. */
    static ClassifiedsFragment openClassifieds(String user, String password, int subTab) throws Exception {
        // setup() takes the activity through create, start and resume, so its view pager and tab
        // strip exist before a tab is clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (user != null)
            TestSupport.logIn(main, user, password);
        else
            loggedOut();
        // Tab 2 of the main pager is the classifieds page, and its fragment is fetched from the
        // same index of the pager adapter just below.
        main.viewPagerTab.getTabAt(2).performClick();
        idle();
        ClassifiedsFragment cf = (ClassifiedsFragment) main.mSectionsPagerAdapter.getFragment(2);
        ((com.ogaclejapan.smarttablayout.SmartTabLayout) cf.getView().findViewById(R.id.viewpagertab)).getTabAt(subTab).performClick();
        idle();
        return cf;
    }

    /** No member is logged in, nor remembered. */
    static void loggedOut() {
        // commit() writes synchronously, so the cleared login is already gone when the activity
        // reads it.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("UserPreferences", 0).edit().clear().commit();
        com.syrefen.dentaltown.models.User.getInstance().logout();
    }

    /** Asserts the login dialog shows, and closes it (the app lets only one show at a time). */
    static void closeLogin(androidx.fragment.app.FragmentActivity a) {
        // The dialog is looked up by its "login" tag, so a login dialog shown under any other tag
        // would fail this check.
        androidx.fragment.app.DialogFragment login = (androidx.fragment.app.DialogFragment) a.getSupportFragmentManager().findFragmentByTag("login");
        assertTrue("no login dialog", login != null);
        // Dismissing it and idling leaves the fragment manager clear for any later login dialog.
        login.dismiss();
        idle();
    }

    static ListView list(ClassifiedsFragment cf, int page) {
        // Each classifieds page is a ListFragment, and page indexes follow the sub-tab order used
        // in openClassifieds.
        return ((ListFragment) cf.mPagerAdapter.getFragment(page)).getListView();
    }

    /** The text of every row of the list, as the user sees it when scrolling through. */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        // With no adapter set yet the result is simply empty, which lets await keep polling
        // instead of failing.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            List<String> texts = new ArrayList<>();
            // getView with a null convert view builds every row fresh, so rows below the visible
            // area are read as well, not just those on screen.
            visibleTexts(a.getView(i, null, list), texts);
            // A row's texts are joined in view-tree order, so a title view followed by a price
            // view reads as "Vacuum Former for Sale | $420.00".
            out.add(String.join(" | ", texts));
        }
        return out;
    }

    static void visibleTexts(View v, List<String> out) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so hidden labels
        // never reach the row text.
        if (v.getVisibility() != View.VISIBLE)
            return;
        // Any TextView subclass counts too, such as buttons and edit fields, and the two checks
        // are independent so a TextView that is also a ViewGroup would add its text and then
        // recurse.
        if (v instanceof android.widget.TextView)
            out.add(((android.widget.TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                visibleTexts(((android.view.ViewGroup) v).getChildAt(i), out);
    }

    /** Waits until the list's rows hold all the words, telling what they hold if they never do. */
    static List<String> await(ListView list, String... words) throws Exception {
        try {
            // Every word must appear somewhere in the list's string form, so the words may come
            // from different rows, and the check is repeated until it holds.
            waitFor(() -> { String all = rows(list).toString(); for (String w : words) if (!all.contains(w)) return false; return true; });
        } catch (AssertionError e) {
            // The AssertionError from waitFor is replaced by one that lists the words and the rows
            // as they are now, so a failure shows what the list actually held.
            throw new AssertionError("missing " + java.util.Arrays.toString(words) + " in " + rows(list));
        }
        return rows(list);
    }

    /**
     * Adds n copies of the store's first item under key, older than every seeded one and titled
     * "prefix NN"; the returned Runnable removes them again.
     */
    static Runnable addPagingItems(String key, String idKey, String dateKey, String prefix, int n) {
        // This is the live JSON store that the stub server answers from, so the copies appear in
        // the server's next responses.
        com.google.gson.JsonArray store = stubserver.ApiServer.data("classifieds").getAsJsonArray(key);
        List<com.google.gson.JsonElement> added = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            // Deep copies of the first stored item keep all its other fields, so each copy renders
            // like a real row.
            com.google.gson.JsonObject o = store.get(0).getAsJsonObject().deepCopy();
            // The ids run from 990001 to 990000 + n, so copies can be told apart from each other.
            o.addProperty(idKey, 990000 + i);
            // %02d pads the counter, so i = 5 with prefix "Paging Ad" gives "Paging Ad 05" and i =
            // 22 gives "Paging Ad 22".
            o.addProperty("title", String.format("%s %02d", prefix, i));
            // Each copy is one minute older than the one before: i = 1 gives 1699999940000 and i =
            // 22 gives 1699998680000, so under newest-first ordering "prefix 01" comes first and
            // the highest number comes last.
            o.addProperty(dateKey, 1700000000000L - i * 60000L);
            store.add(o);
            added.add(o);
        }
        // The removal goes through the list of added objects, so only these copies leave the
        // store, even after the test has changed other entries.
        return () -> added.forEach(store::remove);
    }

    @Test
    public void allAdsListsEveryCurrentAdPaged() throws Exception {
        // Adding 22 extra ads ensures the list holds more than one page.
        Runnable cleanup = addPagingItems("ads", "id", "posted", "Paging Ad", 22);
        try {
            ClassifiedsFragment cf = openClassifieds(null, null, 0);
            ListView all = list(cf, 0);
            List<String> first = await(all, "A-dec 500 Dental Chair", "Front Desk Coordinator");
            // The first page holds exactly 20 rows, and the assertions below depend on it.
            assertEquals(20, first.size());
            // scrolled to the end, the second page follows the first
            all.setSelection(all.getCount() - 1);
            await(all, "Paging Ad 22");
            List<String> rows = rows(all);
            // Paging must append rows, so the first 20 rows stay unchanged and in order.
            assertEquals(first, rows.subList(0, 20));
            // Once every page is loaded, the row count equals the number of ads in the store,
            // seeded ones and the 22 copies together.
            assertEquals(stubserver.ApiServer.data("classifieds").getAsJsonArray("ads").size(), rows.size());
            // A set the same size as the list means that no ad was loaded twice across the page
            // boundary.
            assertEquals(rows.size(), new java.util.HashSet<>(rows).size());
            // The oldest copy, "Paging Ad 22", is expected as the very last row.
            assertTrue(rows.get(rows.size() - 1), rows.get(rows.size() - 1).contains("Paging Ad 22"));
            // Logged out, a tap on an ad asks to log in instead of opening it.
            all.performItemClick(all.getAdapter().getView(0, null, all), 0, 0);
            idle();
            // No activity started means the logged-out tap did not open the ad.
            assertEquals(null, shadowOf(cf.getActivity()).getNextStartedActivity());
            closeLogin(cf.getActivity());
        } finally {
            cleanup.run();
        }
    }

    @Test
    public void myAdsHoldsOnlyTheMembersOwnAds() throws Exception {
        ClassifiedsFragment cf = openClassifieds("dwebb", "scaler789", 2);
        List<String> rows = await(list(cf, 2), "Established General Practice", "Front Desk Coordinator");
        // Logged in as dwebb, the My Ads page is expected to hold exactly 4 rows.
        assertEquals(4, rows.size());
    }

    /** Taps the list row that holds the words and follows the screen it starts. */
    static <T extends android.app.Activity> T tap(android.app.Activity from, ListView list, String words, Class<T> expected) {
        List<String> rows = rows(list);
        int pos = -1;
        // When several rows contain the words, pos keeps being overwritten, so the last matching
        // row is the one tapped.
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).contains(words))
                pos = i;
        assertTrue("no row " + words + " in " + rows, pos >= 0);
        // The row's view, position and adapter item id are passed together, as a real tap would
        // pass them to the item click listener.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
        return follow(from, expected);
    }

    static <T extends android.app.Activity> T follow(android.app.Activity from, Class<T> expected) {
        // Reads and consumes the oldest activity start that has not yet been read from this
        // activity.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // The started screen is built from the very intent the app sent, so its extras reach it
        // unchanged.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    static ListView listIn(android.app.Activity a) {
        // The list screens use the standard android.R.id.list id, so one lookup serves the
        // subcategory, ad list and search screens.
        return (ListView) a.findViewById(android.R.id.list);
    }

    @Test
    public void categoriesThenSubcategoriesThenTheirAds() throws Exception {
        ClassifiedsFragment cf = openClassifieds("dwebb", "scaler789", 1);
        ListView categories = list(cf, 1);
        // The number in brackets after a category name is its ad count as the row shows it.
        await(categories, "Practices for Sale (2)", "Employment (3)");
        AdsSubCategoryActivity subs = tap(cf.getActivity(), categories, "Practices for Sale (2)", AdsSubCategoryActivity.class);
        List<String> subRows = await(listIn(subs), "General Practice (1)", "Specialty Practice (1)");
        // Only the subcategories of the tapped category may appear, so a subcategory under
        // Equipment must be absent.
        assertFalse(subRows.toString().contains("Lab Equipment"));
        ClassifiedListActivity ads = tap(subs, listIn(subs), "Specialty Practice", ClassifiedListActivity.class);
        // The ad list screen's first row reads "category - subcategory", and the two rows counted
        // below are that row plus the single ad.
        List<String> adRows = await(listIn(ads), "Practices for Sale - Specialty Practice", "Pediatric Practice Seeking Partner");
        assertEquals(2, adRows.size());
    }

    @Test
    public void oneAdWithDetailsAndImageViewer() throws Exception {
        ClassifiedsFragment cf = openClassifieds("dwebb", "scaler789", 0);
        ListView all = list(cf, 0);
        await(all, "Turn-Key Dental Suite");
        // The view count is read before opening, so the test can check that opening the ad raised
        // it by exactly one.
        int views = ad(7006).get("views").getAsInt();
        ClassifiedAdDetailActivity detail = tap(cf.getActivity(), all, "Turn-Key Dental Suite", ClassifiedAdDetailActivity.class);
        View root = detail.getWindow().getDecorView();
        // "Views: " showing on screen is taken as the sign that the ad's details have loaded.
        TestSupport.waitFor(() -> TestSupport.shows(root, "Views: "));
        idle();
        assertEquals(views + 1, ad(7006).get("views").getAsInt());
        // The picture on the detail screen is the small "_sm" image.
        assertEquals("http://www.Dentaltown.com/images/classifiedads/3/suite_sm.jpg", imageLoaded(detail));
        detail.findViewById(R.id.adImage).performClick();
        Intent viewer = shadowOf(detail).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // Tapping the picture opens the viewer with the full-size image address, which has no
        // "_sm" suffix.
        assertEquals("http://www.Dentaltown.com/images/classifiedads/3/suite.jpg", viewer.getStringExtra("com.syrefen.dentaltown.IMAGE_URL"));

        // another member's ad with a picture; View Image opens it too
        ClassifiedAdDetailActivity chair = openAd("A-dec 500 Dental Chair");
        assertEquals("http://www.Dentaltown.com/images/classifiedads/2/adec500_sm.jpg", imageLoaded(chair));
        // For this ad the attachment button opens the same viewer as the picture does.
        chair.findViewById(R.id.attachmentAction).performClick();
        assertEquals("http://www.Dentaltown.com/images/classifiedads/2/adec500.jpg", follow(chair, ImageViewerActivity.class).getIntent().getStringExtra("com.syrefen.dentaltown.IMAGE_URL"));
    }

    /** The address that the ad screen's image loader loads into its picture (its key adds "_<size>"). */
    static String imageLoaded(ClassifiedAdDetailActivity detail) {
        // Universal Image Loader keys a view's load by its URI with "_" and the target size
        // appended.
        String key = com.nostra13.universalimageloader.core.ImageLoader.getInstance().getLoadingUriForView((android.widget.ImageView) detail.findViewById(R.id.adImage));
        // Cutting at the last underscore leaves the URI unchanged even though the URI itself
        // contains "_sm", because the size suffix is the last underscore.
        return key.substring(0, key.lastIndexOf('_'));
    }

    static com.google.gson.JsonObject ad(int id) {
        // A linear search of the store; null is returned when no ad has that id.
        for (com.google.gson.JsonElement e : stubserver.ApiServer.data("classifieds").getAsJsonArray("ads"))
            if (e.getAsJsonObject().get("id").getAsInt() == id)
                return e.getAsJsonObject();
        return null;
    }

    /** Opens the ad with the given title from All Ads, logged in as dwebb, and waits for it to load. */
    static ClassifiedAdDetailActivity openAd(String title) throws Exception {
        ClassifiedsFragment cf = openClassifieds("dwebb", "scaler789", 0);
        // Both this method and its callers check the store-backed list, so the title must match a
        // visible row.
        await(list(cf, 0), title);
        ClassifiedAdDetailActivity detail = tap(cf.getActivity(), list(cf, 0), title, ClassifiedAdDetailActivity.class);
        View root = detail.getWindow().getDecorView();
        TestSupport.waitFor(() -> TestSupport.shows(root, "Views: "));
        idle();
        return detail;
    }

    @Test
    public void attachedResumeOpensInTheDocumentScreen() throws Exception {
        ClassifiedAdDetailActivity detail = openAd("Registered Dental Hygienist");
        String url = "http://www.Dentaltown.com/images/classifiedads/4/resume_rdh.pdf";
        // For an ad with a PDF attachment, the attachment button is labelled "View Resume" instead
        // of View Image.
        assertTrue(TestSupport.shows(detail.getWindow().getDecorView(), "View Resume"));
        detail.findViewById(R.id.attachmentAction).performClick();
        assertEquals(url, follow(detail, DocumentWebViewActivity.class).getIntent().getStringExtra("com.syrefen.dentaltown.WEBDOC"));
        detail.findViewById(R.id.adImage).performClick();
        // The picture tap opens the same document address, and only its extra is checked here.
        assertEquals(url, shadowOf(detail).getNextStartedActivity().getStringExtra("com.syrefen.dentaltown.WEBDOC"));
    }

    @Test
    public void contactTheSellerReachesTheSeller() throws Exception {
        ClassifiedAdDetailActivity detail = openAd("Panoramic X-Ray Unit");
        shadowOf(detail).clickMenuItem(R.id.action_contact_seller);
        // The form's hidden forum spinner is never laid out on a device, so it never reports a
        // selection; Robolectric's spinner reports setSelection at once, so its listener is taken off.
        org.robolectric.android.controller.ActivityController<ContactSellerActivity> c =
                Robolectric.buildActivity(ContactSellerActivity.class, shadowOf(detail).getNextStartedActivity()).create();
        ((android.widget.Spinner) c.get().findViewById(R.id.forumSpinner)).setOnItemSelectedListener(null);
        ContactSellerActivity contact = c.start().resume().visible().get();
        EditText body = contact.findViewById(R.id.post_body);
        // The subject is prefilled as "RE: " followed by the ad's full title.
        assertEquals("RE: Panoramic X-Ray Unit with Ceph Arm", ((EditText) contact.findViewById(R.id.post_subject)).getText().toString());
        // The count is taken before posting, so exactly one new message can be expected
        // afterwards.
        int before = messagesTo(3).size();
        shadowOf(contact).clickMenuItem(R.id.action_post);
        idle();
        // An empty body keeps the form open and shows a toast, and nothing is sent.
        assertFalse(contact.isFinishing());
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("must not be empty"));
        body.setText("Is the ceph arm calibrated?");
        shadowOf(contact).clickMenuItem(R.id.action_post);
        // The form finishing is taken as the sign that the post went through.
        waitFor(contact::isFinishing);
        List<com.google.gson.JsonObject> got = messagesTo(3);
        assertEquals(before + 1, got.size());
        assertTrue(got.get(got.size() - 1).get("body").getAsString().contains("Is the ceph arm calibrated?"));
        // The newest message must carry sender id 4, the id the test expects for the logged-in
        // member.
        assertEquals(4, got.get(got.size() - 1).get("senderId").getAsInt());
    }

    static List<com.google.gson.JsonObject> messagesTo(int member) {
        List<com.google.gson.JsonObject> out = new ArrayList<>();
        for (com.google.gson.JsonElement e : stubserver.ApiServer.data("messages").getAsJsonArray("messages"))
            if (e.getAsJsonObject().get("owner").getAsInt() == member && e.getAsJsonObject().get("recipientId").getAsInt() == member)
                out.add(e.getAsJsonObject());
        return out;
    }

    @Test
    public void shareAnAdSharesItsLink() throws Exception {
        ClassifiedAdDetailActivity detail = openAd("Bench Lathe and Model Trimmer");
        // ActivityChooserModel keeps the intent that a share provider shares, and its get and
        // getIntent methods are not public, so they are reached through reflection.
        Class<?> model = Class.forName("androidx.appcompat.widget.ActivityChooserModel");
        java.lang.reflect.Method get = model.getDeclaredMethod("get", android.content.Context.class, String.class);
        get.setAccessible(true);
        java.lang.reflect.Method getIntent = model.getDeclaredMethod("getIntent");
        getIntent.setAccessible(true);
        // The static get returns the model for this context under the "share_history.xml" history
        // name, and getIntent returns the intent the detail screen registered there.
        Intent share = (Intent) getIntent.invoke(get.invoke(null, detail, "share_history.xml"));
        // The shared link contains the ad's id, 7003, and a slug made from its title.
        assertEquals("http://www.dentaltown.com/classifieds/details/7003/bench-lathe-and-model-trimmer", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Check out this classified ad on Dentaltown", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    static void set(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void pick(android.widget.Spinner spinner, String name) throws Exception {
        // The spinner's entries load asynchronously, so the wait lasts until the adapter exists
        // and holds an item equal to the name.
        waitFor(() -> { for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) if (name.equals(spinner.getAdapter().getItem(i))) return true; return false; });
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            if (name.equals(spinner.getAdapter().getItem(i)))
                spinner.setSelection(i);
        // Idling lets the selection listener run, for example so the subcategory spinner fills in
        // for the chosen category.
        idle();
    }

    @Test
    public void createThenEditOwnAdShownInMyAdsAndItsCategory() throws Exception {
        ClassifiedsFragment cf = openClassifieds("fhale", "implant66", 2);
        MainActivity main = (MainActivity) cf.getActivity();
        TestSupport.tapAction(main, R.id.action_submit_ad);
        AdManagementActivity form = follow(main, AdManagementActivity.class);
        // The category is picked first, because the subcategory spinner is filled only for the
        // chosen category.
        pick(form.findViewById(R.id.adCategorySpinner), "Equipment");
        pick(form.findViewById(R.id.adSubCategorySpinner), "Lab Equipment");
        set(form, R.id.adDescriptionEdit, "Two-stage vacuum former, barely used.");
        shadowOf(form).clickMenuItem(R.id.action_save_ad);
        // Saving without a title keeps the form open and names the empty field in a toast.
        assertEquals("The ad title must not be empty.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        set(form, R.id.adTitleEdit, "Vacuum Former for Sale");
        set(form, R.id.adPriceEdit, "420");
        set(form, R.id.adCityEdit, "Reno");
        set(form, R.id.adStateEdit, "NV");
        java.io.File png = java.io.File.createTempFile("former", ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            // A real 40 by 30 PNG file is written so that the form has an actual image to read and
            // upload.
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        form.findViewById(R.id.adFileButton).performClick();
        // The pick result is fed back to the form as if an image picker had returned the file's
        // URI with RESULT_OK.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(png)));
        // The file label starting with "Image: ad" shows that the form has taken the image in.
        waitFor(() -> ((android.widget.TextView) form.findViewById(R.id.adFileName)).getText().toString().startsWith("Image: ad"));
        shadowOf(form).clickMenuItem(R.id.action_save_ad);
        waitFor(form::isFinishing);

        com.google.gson.JsonObject saved = null;
        // The loop keeps the last ad with that title, and saved is the store's own object, so
        // later edits on the server can be read from it.
        for (com.google.gson.JsonElement e : stubserver.ApiServer.data("classifieds").getAsJsonArray("ads"))
            if (e.getAsJsonObject().get("title").getAsString().equals("Vacuum Former for Sale"))
                saved = e.getAsJsonObject();
        assertEquals(6, saved.get("ownerId").getAsInt());
        assertEquals(103, saved.get("subCategoryId").getAsInt());
        // The PNG that was picked is stored with a ".jpg" name.
        assertTrue(saved.get("image").getAsString().endsWith(".jpg"));

        // My Ads (pulled to refresh) shows it; the owner edits the price from its detail screen.
        shadowOf(main).getNextStartedActivity();
        ((com.syrefen.dentaltown.fragments.ClassifiedListFragment) cf.mPagerAdapter.getFragment(2)).onRefresh();
        await(list(cf, 2), "Vacuum Former for Sale | $420.00");
        ClassifiedAdDetailActivity detail = tap(main, list(cf, 2), "Vacuum Former", ClassifiedAdDetailActivity.class);
        TestSupport.waitFor(() -> TestSupport.shows(detail.getWindow().getDecorView(), "Views: "));
        idle();
        shadowOf(detail).clickMenuItem(R.id.action_edit);
        AdManagementActivity edit = follow(detail, AdManagementActivity.class);
        // The edit form fills in asynchronously, so the wait lasts until it holds the ad's title
        // before the price is changed.
        waitFor(() -> ((EditText) edit.findViewById(R.id.adTitleEdit)).getText().toString().equals("Vacuum Former for Sale"));
        set(edit, R.id.adPriceEdit, "380");
        shadowOf(edit).clickMenuItem(R.id.action_save_ad);
        waitFor(edit::isFinishing);
        // The check reads the same stored object as before, so it holds only if the server updated
        // that entry in place.
        assertEquals(380.0, saved.get("price").getAsDouble(), 0.001);

        // Its category lists it.
        Intent intent = new Intent(main, ClassifiedListActivity.class);
        com.syrefen.dentaltown.models.AdCategory cat = new com.syrefen.dentaltown.models.AdCategory();
        // The category list screen takes its category and subcategory as extras, with ids as
        // strings, and "103" matches the subCategoryId saved above.
        cat.categoryID = "1"; cat.categoryName = "Equipment";
        com.syrefen.dentaltown.models.AdSubCategory sub = new com.syrefen.dentaltown.models.AdSubCategory();
        sub.subCategoryID = "103"; sub.subCategoryName = "Lab Equipment";
        ClassifiedListActivity category = Robolectric.buildActivity(ClassifiedListActivity.class,
                intent.putExtra(ClassifiedListActivity.CATEGORY, cat).putExtra(ClassifiedListActivity.SUB_CATEGORY, sub)).setup().get();
        // The edited price shows here, and so does the seeded Bench Lathe ad from the same
        // subcategory.
        await(listIn(category), "Vacuum Former for Sale | $380.00", "Bench Lathe");
    }

    @Test
    public void searchClassifiedAds() throws Exception {
        ClassifiedsFragment cf = openClassifieds("dwebb", "scaler789", 0);
        TestSupport.tapAction(cf.getActivity(), R.id.action_search);
        SearchActivity search = follow(cf.getActivity(), SearchActivity.class);
        TestSupport.search(search, "lathe");
        List<String> rows = await(listIn(search), "Bench Lathe and Model Trimmer $650.00");
        // The query "lathe" must match exactly one ad.
        assertEquals(rows.toString(), 1, rows.size());
        TestSupport.search(search, "latheee");
        // A query with no hits must leave the adapter empty, not keep the earlier results.
        waitFor(() -> listIn(search).getAdapter().getCount() == 0);
        TestSupport.search(search, "dental chair");
        await(listIn(search), "A-dec 500 Dental Chair");
        ClassifiedAdDetailActivity detail = tap(search, listIn(search), "A-dec 500", ClassifiedAdDetailActivity.class);
        // The detail screen loaded for the tapped result once its description text shows.
        TestSupport.waitFor(() -> TestSupport.shows(detail.getWindow().getDecorView(), "Selling a 2019 A-dec 500"));
    }

    @Test
    public void aNewSearchPagesFromItsFirstPage() throws Exception {
        // 25 Alpha copies and 31 Bravo copies each need more than one page of 20 rows.
        Runnable first = addPagingItems("ads", "id", "posted", "Lot Alpha", 25);
        Runnable second = addPagingItems("ads", "id", "posted", "Lot Bravo", 31);
        try {
            ClassifiedsFragment cf = openClassifieds("dwebb", "scaler789", 0);
            TestSupport.tapAction(cf.getActivity(), R.id.action_search);
            SearchActivity search = follow(cf.getActivity(), SearchActivity.class);
            ListView list = listIn(search);
            TestSupport.search(search, "lot alpha");
            // "Lot Alpha 20" is the last row of the first page, and the selection below loads rows
            // 21 to 25.
            await(list, "Lot Alpha 20");
            list.setSelection(list.getCount() - 1);
            await(list, "Lot Alpha 25");
            // The next search starts again at its first page and scrolling then shows each hit once.
            TestSupport.search(search, "lot bravo");
            await(list, "Lot Bravo 20");
            list.setSelection(list.getCount() - 1);
            await(list, "Lot Bravo 31");
            List<String> rows = rows(list);
            // All 31 rows are distinct and number 31, so the new search dropped the Alpha rows and
            // began paging again at its first page without repeats.
            assertEquals(rows.toString(), 31, new java.util.HashSet<>(rows).size());
            assertEquals(31, rows.size());
        } finally {
            // Both batches are removed even when an assertion fails, so the later tests see only
            // the seeded ads.
            first.run();
            second.run();
        }
    }
}
