/*
 * Drives the profile and member screens in Robolectric against the stub server, logged in as
 * member 4. The screens covered are tagging members from a reply, viewing a profile and its posts,
 * following and blocking, sending a new message, and editing one's own profile. Each test builds
 * its activities from the intents that the previous screen started, so a step's navigation is
 * checked as well as its result. Server-side effects are checked by reading the stub server's JSON
 * records directly. Some tests restore the stub state they change in `finally` blocks.
 */
package com.syrefen.dentaltown;

import static com.syrefen.dentaltown.TestSupport.shows;
import static com.syrefen.dentaltown.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syrefen.dentaltown.fragments.MemberSearchFragment;
import com.syrefen.dentaltown.fragments.UserProfileFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;

/** Members as dwebb (member 4) meets them: tagging, profiles, follows, blocks, a new message, editing one's own. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * Intent extra key that tells `UserProfileActivity` which member to show; the `profile` helper
     * and the own-profile test pass member ids as strings.
     */
    static final String PROFILE_ID = "com.syrefen.dentaltown.USER_PROFILE_ID";

    MainActivity main;

    /**
     * Runs before each test in a fixed order: the server must be up before `MainActivity` starts,
     * and login comes last so that screens built later find member 4 logged in.
     */
    @Before
    public void logIn() throws Exception {
        TestSupport.startServer();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.logIn(main, "dwebb", "scaler789");
    }

    @Test
    public void upToFiveMembersFoundBySearchAreTaggedInAComment() throws Exception {
        // The reply screen needs its topic, forum, subject and forum path extras; its add button
        // then starts the member search for a result.
        PostReplyActivity reply = Robolectric.buildActivity(PostReplyActivity.class, new Intent(main, PostReplyActivity.class)
                .putExtra("com.syrefen.dentaltown.TOPIC_ID", "1").putExtra("com.syrefen.dentaltown.FORUM_ID", "1")
                .putExtra("com.syrefen.dentaltown.SUBJECT", "Immediate implant placement in the esthetic zone")
                .putExtra("com.syrefen.dentaltown.FORUM_PATH", "10,1")).setup().get();
        reply.findViewById(R.id.add_button).performClick();
        // The same intent is used to build the search screen and later, in `receiveResult`, to
        // hand the result back, so both refer to one request.
        Intent asked = shadowOf(reply).getNextStartedActivityForResult().intent;
        MemberSearchActivity search = Robolectric.buildActivity(MemberSearchActivity.class, asked).setup().get();

        // A query with no match must give the toast and an empty list before the real query is
        // tried.
        ListView results = search(search, "zzqx");
        waitFor(() -> "No Search Results Found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, results.getCount());

        // The query "a" is expected to return seven rows, so six clicks exceed the limit by one;
        // idling the looper after each click lets the selection and any toast settle before the
        // next click.
        search(search, "a");
        waitFor(() -> results.getCount() == 7);
        for (int i = 0; i < 6; i++) {
            results.performItemClick(row(results, i), i, i);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals("You may tag no more than five members.", ShadowToast.getTextOfLatestToast());
        // The sixth click is refused: the toast names the limit and the fragment's
        // `selectedMembers` list stays at five.
        assertEquals(5, searchFragment(search).selectedMembers.size());

        // Save must finish the search screen, and its result code and intent are then passed back
        // to the reply screen.
        search.findViewById(R.id.save_button).performClick();
        assertTrue(search.isFinishing());
        shadowOf(reply).receiveResult(asked, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        View tags = reply.findViewById(R.id.memberTagFlexBox);
        for (int i = 0; i < 5; i++)
            assertTrue(shows(tags, "@" + searchFragment(search).selectedMembers.get(i).displayName));
        assertEquals(5, ((android.view.ViewGroup) tags).getChildCount());
    }

    @Test
    public void removingTheLastTaggedMemberLeavesNoTagBehind() throws Exception {
        // The search screen is started directly, with only a forum id, without going through a
        // reply.
        MemberSearchActivity search = Robolectric.buildActivity(MemberSearchActivity.class, new Intent(main, MemberSearchActivity.class)
                .putExtra("com.syrefen.dentaltown.SEARCH_FORUM_ID", "1")).setup().get();
        ListView results = search(search, "Carla");
        waitFor(() -> results.getCount() == 1);
        results.performItemClick(row(results, 0), 0, 0);
        android.view.ViewGroup tags = search.findViewById(R.id.memberTagFlexBox);
        assertEquals(1, tags.getChildCount());
        assertTrue(search.findViewById(R.id.selected_member_text).isShown());

        // The chip's own remove button must empty the flex box, hide the "selected" label and
        // clear the fragment's list together.
        tags.getChildAt(0).findViewById(R.id.remove_button).performClick();
        assertEquals(0, tags.getChildCount());
        assertFalse(search.findViewById(R.id.selected_member_text).isShown());
        assertTrue(searchFragment(search).selectedMembers.isEmpty());
    }

    @Test
    public void aProfileShowsTheMemberAndTheirRecentPosts() throws Exception {
        // Opens member 3's profile and waits for the name before reading the other fields, since
        // they arrive asynchronously.
        UserProfileActivity profile = profile("3");
        View root = profile.getWindow().getDecorView();
        waitFor(() -> shows(root, "Carla Novak"));
        assertTrue(shows(root, "Portland, OR"));
        assertTrue(shows(root, "Rose City Dental"));
        // The join and last post dates as the profile shows them.
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("M/d/yyyy", java.util.Locale.US);
        // The expected text is formatted from fixed epoch milliseconds with the same `M/d/yyyy`
        // pattern in the JVM's default time zone, so no date string is hard-coded.
        assertEquals(day.format(new java.util.Date(1287446400000L)), ((TextView) profile.findViewById(R.id.UserProfileJoined)).getText().toString());
        assertEquals(day.format(new java.util.Date(1521763200000L)), ((TextView) profile.findViewById(R.id.UserProfileLastPost)).getText().toString());

        // Carla's topics (started or replied to), not those of dwebb who looks at them.
        java.util.Set<String> hers = new java.util.HashSet<>(), shown = new java.util.HashSet<>();
        // Builds the expected topic ids from the stub data: a topic counts if member 3 started it
        // or wrote any of its replies. Comparing sets ignores order and duplicates.
        for (JsonElement e : ApiServer.data("forums").getAsJsonArray("topics")) {
            JsonObject t = e.getAsJsonObject();
            boolean took = t.get("memberId").getAsInt() == 3;
            for (JsonElement p : t.getAsJsonArray("replies"))
                took |= p.getAsJsonObject().get("memberId").getAsInt() == 3;
            if (took)
                hers.add(t.get("id").getAsString());
        }
        ListView posts = fragment(profile).getListView();
        // The post list loads after the profile text, so the test waits until it has rows.
        waitFor(() -> posts.getCount() > 0);
        for (int i = 0; i < posts.getCount(); i++)
            shown.add(((com.syrefen.dentaltown.models.Topic) posts.getItemAtPosition(i)).topicId);
        assertEquals(hers, shown);

        // A post opens its topic.
        com.syrefen.dentaltown.models.Topic first = (com.syrefen.dentaltown.models.Topic) posts.getItemAtPosition(0);
        posts.performItemClick(row(posts, 0), 0, 0);
        Intent topic = shadowOf(profile).getNextStartedActivity();
        assertEquals(TopicViewActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals(first.topicId, topic.getStringExtra("com.syrefen.dentaltown.TOPIC_ID"));
    }

    @Test
    public void followingAndUnfollowingAMember() throws Exception {
        // Follows member 2 through the action bar, then checks the server's follow record for
        // follower 4 and followed 2.
        UserProfileActivity profile = profile("2");
        waitFor(() -> shows(profile.getWindow().getDecorView(), "Dr Brian Ortiz"));
        shadowOf(profile).clickMenuItem(R.id.action_follow);
        waitFor(() -> "You are now following this user.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(stubserver.MessagesApi.isFollowing(4, 2));

        // Opened again, the profile shows the member followed (the unfollow icon), and unfollows from there.
        UserProfileActivity again = profile("2");
        waitFor(() -> shows(again.getWindow().getDecorView(), "Dr Brian Ortiz"));
        try {
            // `getCreatedFromResId` identifies the drawable by the resource it was loaded from,
            // here the unfollow icon.
            assertEquals(R.drawable.unsubscribe3_50, shadowOf(menuItem(again, R.id.action_follow).getIcon()).getCreatedFromResId());
        } finally {
            shadowOf(again).clickMenuItem(R.id.action_follow);
            waitFor(() -> "You are no longer following this user.".equals(ShadowToast.getTextOfLatestToast()));
        }
        assertFalse(stubserver.MessagesApi.isFollowing(4, 2));
    }

    @Test
    public void blockingAndUnblockingAMember() throws Exception {
        // Blocks member 8; the block item's title switches to "Unblock" on the same screen.
        UserProfileActivity profile = profile("8");
        waitFor(() -> shows(profile.getWindow().getDecorView(), "Hank B"));
        shadowOf(profile).clickMenuItem(R.id.action_block);
        waitFor(() -> "You have now blocked this user.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(stubserver.MessagesApi.blocks(4, 8));
        assertEquals("Unblock", menuItem(profile, R.id.action_block).getTitle().toString());

        // Opened again, the profile shows the member blocked, and unblocks from there.
        UserProfileActivity again = profile("8");
        // As with following, the unblock is in `finally` so the block is removed whatever the
        // title check gives.
        waitFor(() -> shows(again.getWindow().getDecorView(), "Hank B"));
        try {
            assertEquals("Unblock", menuItem(again, R.id.action_block).getTitle().toString());
        } finally {
            shadowOf(again).clickMenuItem(R.id.action_block);
            waitFor(() -> "You have now unblocked this user.".equals(ShadowToast.getTextOfLatestToast()));
        }
        assertFalse(stubserver.MessagesApi.blocks(4, 8));
        // Read on the second screen, which performed the unblock, so the title must have switched
        // back there.
        assertEquals("Block", menuItem(again, R.id.action_block).getTitle().toString());
    }

    @Test
    public void aNewMessageToAFollowedMember() throws Exception {
        // Settings: Manage Subscriptions, Users You Are Following, Greg Newman.
        SubscriptionsJobsTest subscriptions = new SubscriptionsJobsTest();
        subscriptions.main = main;
        ListView following = subscriptions.category(R.id.category_following);
        int row = SubscriptionsJobsTest.rowOf(following, "Greg Newman");
        following.performItemClick(SubscriptionsJobsTest.rowView(following, row), row, row);
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
                shadowOf(subscriptions.current).getNextStartedActivity()).setup().get();
        waitFor(() -> shows(profile.getWindow().getDecorView(), "Greg Newman"));

        // The message action opens a new-message screen with the recipient's name already in the
        // "to" field.
        shadowOf(profile).clickMenuItem(R.id.action_message);
        PostNewMessageActivity message = Robolectric.buildActivity(PostNewMessageActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        assertEquals("Greg Newman", ((EditText) message.findViewById(R.id.post_to)).getText().toString());
        ((EditText) message.findViewById(R.id.post_body)).setText("Can you cover my Tuesday patients?");
        // With a body but no subject, posting is refused with a toast and the screen stays open.
        shadowOf(message).clickMenuItem(R.id.action_post);
        assertEquals("The MESSAGE title field must not be empty.", ShadowToast.getTextOfLatestToast());

        ((EditText) message.findViewById(R.id.post_subject)).setText("Tuesday coverage");
        shadowOf(message).clickMenuItem(R.id.action_post);
        // Once a subject is set, posting finishes the screen asynchronously, so the test waits for
        // `isFinishing` before reading the toast.
        waitFor(message::isFinishing);
        assertEquals("Your message was successfully sent.", ShadowToast.getTextOfLatestToast());
        // The message must be stored in member 7's inbox; `contains` allows the stored body to
        // carry more than the typed text.
        assertTrue(stored(7, "Tuesday coverage").get("body").getAsString().contains("Can you cover my Tuesday patients?"));
    }

    @Test
    public void editingOnesOwnProfileShowsOnTheProfileAndInTheDrawer() throws Exception {
        // The controller is kept so the profile can be paused while editing and resumed
        // afterwards, the way returning from the edit screen would.
        org.robolectric.android.controller.ActivityController<UserProfileActivity> shown = Robolectric.buildActivity(
                UserProfileActivity.class, new Intent(main, UserProfileActivity.class).putExtra(PROFILE_ID, "4")).setup();
        UserProfileActivity profile = shown.get();
        waitFor(() -> shows(profile.getWindow().getDecorView(), "Dana Webb RDH"));
        shadowOf(profile).clickMenuItem(R.id.action_edit);
        // Pausing here makes the later `resume` go through the profile's resume path, where the
        // updated location must appear.
        shown.pause();
        EditUserProfileActivity edit = Robolectric.buildActivity(EditUserProfileActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();

        // A website the server can't take is refused.
        ((EditText) edit.findViewById(R.id.editUserProfileWebsite)).setText("not a site");
        edit.findViewById(R.id.editUserProfileUpdateProfile).performClick();
        waitFor(() -> "Invalid website address provided. Please check and try again.".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) edit.findViewById(R.id.editUserProfileWebsite)).setText("webbhygiene.example.com");
        ((EditText) edit.findViewById(R.id.editUserProfileLocation)).setText("Boise, ID");
        ((EditText) edit.findViewById(R.id.editUserProfileSports)).setText("Trail running");
        edit.findViewById(R.id.editUserProfileUpdateProfile).performClick();
        waitFor(() -> "Your profile was updated.".equals(ShadowToast.getTextOfLatestToast()));
        // Reads member 4's record on the stub server to confirm that the location and sports were
        // saved.
        JsonObject me = ApiServer.member(4);
        assertEquals("Boise, ID", me.get("location").getAsString());
        assertEquals("Trail running", me.get("sports").getAsString());

        // Back on the profile, and on the next start in the drawer's header.
        shown.resume();
        assertEquals("Boise, ID", ((TextView) profile.findViewById(R.id.UserProfileLocation)).getText().toString());
        // A fresh `MainActivity` stands for the next start; the drawer opens without animation so
        // its header can be read at once.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((androidx.drawerlayout.widget.DrawerLayout) again.findViewById(R.id.drawer_layout)).openDrawer(androidx.core.view.GravityCompat.START, false);
        View header = again.findViewById(R.id.navHeader);
        waitFor(() -> shows(header, "Boise, ID"));
        assertTrue(shows(header, "dwebb"));
    }

    @Test
    public void aMemberWithATitleInTheirNameSavesTheirProfile() throws Exception {
        // Logs in again as member 1 over member 4, then waits until the user singleton's profile
        // carries the new username before opening settings.
        TestSupport.logIn(main, "achen", "smile123");
        waitFor(() -> com.syrefen.dentaltown.models.User.getInstance().userProfile != null
                && "achen".equals(com.syrefen.dentaltown.models.User.getInstance().userProfile.username));
        // Settings, Edit Profile.
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_preferences));
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        EditUserProfileActivity edit = Robolectric.buildActivity(EditUserProfileActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The display name, which includes a title for this member, cannot be edited here.
        assertFalse(edit.findViewById(R.id.editUserProfileDisplayName).isEnabled());

        JsonObject me = ApiServer.member(1);
        // The old company name is kept so that `finally` can write it back into this same record.
        String company = me.get("companyName").getAsString();
        try {
            ((EditText) edit.findViewById(R.id.editUserProfileCompany)).setText("Desert Smiles Family Dental");
            edit.findViewById(R.id.editUserProfileUpdateProfile).performClick();
            waitFor(() -> "Your profile was updated.".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("Desert Smiles Family Dental", me.get("companyName").getAsString());
            // Saving must leave the titled display name as it was.
            assertEquals("Dr Alice Chen", me.get("displayName").getAsString());
        } finally {
            me.addProperty("companyName", company);
        }
    }

    // Helpers

    UserProfileActivity profile(String id) {
        // Builds a profile screen for the given member id, then idles 100 ms of main-looper time
        // so the action bar's menu exists before tests click it.
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent(main, UserProfileActivity.class).putExtra(PROFILE_ID, id)).setup().get();
        // The action bar's menu is built on the next frame.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return profile;
    }

    /**
     * Finds the profile's list fragment among those attached; fails the test if none is there.
     */
    static UserProfileFragment fragment(UserProfileActivity profile) {
        for (Fragment f : profile.getSupportFragmentManager().getFragments())
            if (f instanceof UserProfileFragment)
                return (UserProfileFragment) f;
        throw new AssertionError("no profile list");
    }

    /**
     * The menu is read from the activity's toolbar, so the item's icon and title are the ones on
     * screen.
     */
    static MenuItem menuItem(UserProfileActivity profile, int id) {
        return ((Toolbar) profile.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    static MemberSearchFragment searchFragment(MemberSearchActivity search) {
        for (Fragment f : search.getSupportFragmentManager().getFragments())
            if (f instanceof MemberSearchFragment)
                return (MemberSearchFragment) f;
        throw new AssertionError("no search list");
    }

    /** Searches for the words and gives the list of members found. */
    static ListView search(MemberSearchActivity search, String words) throws Exception {
        TestSupport.search(search, words);
        return searchFragment(search).getListView();
    }

    /**
     * Child views are indexed from the first visible row, e.g. first visible 3 and i = 5 gives
     * child 2. A row that is scrolled out of sight is drawn fresh by the adapter.
     */
    static View row(ListView list, int i) {
        View v = list.getChildAt(i - list.getFirstVisiblePosition());
        return v != null ? v : list.getAdapter().getView(i, null, list);
    }

    /** The message in a member's inbox with the subject. */
    static JsonObject stored(int member, String subject) {
        // Matches the owner, folder 0 and the exact subject, and fails the test if no message
        // matches.
        for (JsonElement e : ApiServer.data("messages").getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("owner").getAsInt() == member && m.get("folder").getAsInt() == 0 && m.get("subject").getAsString().equals(subject))
                return m;
        }
        throw new AssertionError("no message " + subject);
    }
}
