/*
 * Runs the main tabbed screen: a ViewPager of up to five sections fed by SectionsPagerAdapter, a
 * SmartTabLayout tab strip bound to it, and a side drawer whose expandable menu is built from
 * SideMenuDataLoader. Tab changes go from the page-change listener into tabUnselected and
 * tabSelected. These fetch the matching fragment from the adapter by index, notify it, record
 * previousPosition and report a screen name through sendGA. The menu tab is position 4, or
 * position 2 when SiteId is 19; selecting it through the listener moves the pager back to
 * previousPosition and toggles the drawer. currentPosition, previousPosition and passedIndex are
 * shared by every one of these paths, and passedIndex is handed to a fragment's setCurrentPosition
 * when its tab is selected. A static weak reference lets other classes reach the live instance.
 */
package com.syrefen.dentaltown;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.syrefen.dentaltown.fragments.ClassifiedsFragment;
import com.syrefen.dentaltown.fragments.ContinuingEducationFragment;
import com.syrefen.dentaltown.fragments.ForumsFragment;
import com.syrefen.dentaltown.fragments.LoginFragment;
import com.syrefen.dentaltown.fragments.MessagesFragment;
import com.syrefen.dentaltown.fragments.MoreFragment;
import com.syrefen.dentaltown.fragments.PodcastsMainFragment;
import com.syrefen.dentaltown.listadapters.CustomExpandableListAdapter;
import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.models.UserProfile;
import com.syrefen.dentaltown.pageradapter.SectionsPagerAdapter;
import com.syrefen.dentaltown.utils.ApiUtility;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.JsonUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.syrefen.dentaltown.utils.SideMenuDataLoader;
import com.syrefen.dentaltown.utils.StringUtility;
import com.syrefen.dentaltown.utils.TintableImageView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.twitter.sdk.android.tweetui.TweetUi;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * MainActivity is the container for the ViewPager and its associated tab fragments
 *
 */

public class MainActivity extends DT_Activity implements LoginFragment.LoginDialogListener {

    /**
     * Thirteen distinct public integer codes numbered 1 through 13, available to other classes; a
     * new code must take a value not already listed here.
     */
    public static final int PURCHASE_ITEM = 1,
                            UPDATE_MEMBER_DEMOGRAPHICS = 2,
                            COURSE_EVALUATION=3,
                            COURSE_EXAM=4,
                            COURSE_REVIEW=5,
                            TOPIC_COMMENT=6,
                            USER_PROFILE_IMAGE=7,
                            PICK_IMAGE=8,
                            OVERLAY_PERMISSION=9,
                            HELP_OVERLAY=10,
                            PERMISSION_READ_EXTERNAL_STORAGE=11,
                            CLASSIFIED_AD_IMAGE=12,
                            CLASSIFIED_AD_CONTENT=13;
    /**
     * Sub-position handed to a fragment's setCurrentPosition by tabSelected, by the side-menu
     * branch of tabPreSelected and by the classifieds drawer entries. It is written only through
     * setCurrentPosition and starts at 0.
     */
    public int passedIndex = 0;
    /**
     * Reassigned in onCreate to the newest instance. Because it is weak, it does not keep a
     * destroyed activity alive, so readers must handle a null result from get().
     */
    public static WeakReference<MainActivity> staticActivity;


    /**
     * Intent extra key read as an int in onCreate and onNewIntent; a missing extra reads as -1,
     * which means no tab was requested.
     */
    public static final String START_WITH_TAB =
            "com.syrefen.dentaltown.START_WITH_TAB";

    private static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
    private static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;
    /**
     * Owns the section fragments. Its getFragment(i) can return null, so most callers here check
     * the result before using it.
     */
    public SectionsPagerAdapter mSectionsPagerAdapter;

    ExpandableListView listView;

    /**
     * Assigned once in onCreate. Every drawer open, close and toggle here goes through this field,
     * and the header views are looked up inside it.
     */
    private DrawerLayout drawerLayout = null;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mToggle;
    /**
     * The action-bar items on this and the next two lines, plus adItem, are assigned in
     * onCreateOptionsMenu. The drawer child-click handler calls setVisible on all four, so the
     * menu must be created before a drawer entry is clicked.
     */
    public MenuItem searchItem;
    public MenuItem prefsItem;
    public MenuItem newTopicItem;
    ExpandableListView sideMenuListView;
    /**
     * Maps each group title to its child labels. Insertion order is kept, so a group position in
     * the list view matches the index of the same title in sideMenuTitles.
     */
    LinkedHashMap<String, List<String>> sideMenuOptions;
    List<String> sideMenuTitles;
    ExpandableListAdapter sideMenuListAdapter;
    /**
     * Side-drawer header showing the member's name, location and avatar. It is hidden on logout
     * and on a failed profile fetch, and shown again after a successful one.
     */
    private LinearLayout userInfo = null;
    /**
     * Index of the content page last selected through the listener. The menu tab never becomes
     * this value via the listener. onCreateOptionsMenu and onResume read it.
     */
    private int currentPosition;
    TextView textView;
    SmartTabLayout viewPagerTab;
    /**
     * Last position below the menu location that tabSelected or tabUnselected received. Menu-tab
     * handling sends the pager back here. It starts at 0.
     */
    public int previousPosition;
    public MenuItem adItem;
    private FirebaseAnalytics mFirebaseAnalytics;

    public boolean showNewTopicButton;
    public boolean showClassifiedButton;
    public boolean viewingClassifieds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Call the superclass first so the activity's base setup runs before the layout and views
        // are used.
        super.onCreate(savedInstanceState);

        // Published before any other setup, so code reached during creation can already find this
        // instance through getMainActivityInstance.
        MainActivity.staticActivity = new WeakReference<MainActivity>(this);

        setContentView(R.layout.activity_main);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navView = (NavigationView) findViewById(R.id.nav_view);
        navView.setPadding(0, 0, 0, 0);
        // The header is looked up inside the drawer layout instead of the activity root, because
        // it belongs to the navigation view's header.
        userInfo = (LinearLayout) drawerLayout.findViewById(R.id.navHeader);

        TweetUi tweetUi = new TweetUi();

        // The adapter receives this activity as well as the fragment manager, and it is created
        // before the pager so it can be attached on the next lines.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), this);

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);


        // Off-screen page limit depends on the numeric SiteId property, for example SiteId 17
        // gives 5 and SiteId 19 gives 3. Integer.parseInt throws NumberFormatException if the
        // property is not a number. A higher limit keeps more neighbouring page fragments alive
        // instead of destroyed while off screen.
        int offset = Integer.parseInt(AppProperties.property(this, "SiteId")) < 19 ? 5 : 3;
        mViewPager.setOffscreenPageLimit(offset);

        // Bind the tab view to the ViewPager
        final MainActivity context = this;
        viewPagerTab = (SmartTabLayout) findViewById(R.id.viewpagertab);
        // Turns raw page changes into tab-lifecycle calls. The menu position is handled
        // differently from the content tabs, and a page equal to currentPosition causes no calls
        // at all.
        viewPagerTab.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // clickLocation is the menu tab's position: 4 normally, 2 when SiteId is 19.
                int clickLocation = 4;
                if (Integer.parseInt(AppProperties.property(context, "SiteId")) == 19) {
                    clickLocation = 2;

                }
                // The menu tab opens the side drawer instead of switching pages
                if (position == 4 || position == clickLocation) {
                    tabUnselected(position);
                    tabSelected(previousPosition, false);
                } else if (position != currentPosition) {
                    tabUnselected(currentPosition);
                    tabSelected(position, false);
                    currentPosition = position;
                }
            }
        });
        final LayoutInflater inflater = getLayoutInflater();
        // Builds each tab from a shared icon-and-text layout. Only the icon varies by position and
        // SiteId; the label comes from the adapter.
        viewPagerTab.setCustomTabView(new SmartTabLayout.TabProvider() {
            public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
                LinearLayout tab = (LinearLayout) inflater.inflate(R.layout.view_custom_tab_icon_with_text, container, false);
                TintableImageView icon = (TintableImageView) tab.findViewById(R.id.icon);
                switch (position) {
                    case 0:
                        icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_tab_group));
                        break;
                    case 1:
                        icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_tab_message));
                        break;
                    case 2:
                        // With SiteId 19, slot 2 shows the menu icon, matching clickLocation 2 in
                        // the listener. Otherwise it shows the classifieds icon.
                        if (Integer.parseInt(AppProperties.property(context, "SiteId")) == 19) {
                            icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_tab_menu));
                        } else {
                            icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_tab_classifieds));
                        }
                        break;
                    case 3:
                        // SiteId below 18 shows the continuing-education icon in slot 3. SiteId 18
                        // and above shows the audio icon, which matches the podcasts fragment used
                        // at index 3 elsewhere.
                        if (Integer.parseInt(AppProperties.property(context, "SiteId")) < 18) {
                            icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_tab_ce));
                        } else {
                            icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.audio_wave));
                        }
                        break;
                    case 4:
                        icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_tab_menu));
                        break;
                    default:
                        // Any position beyond 4 throws, so the adapter must never report more than
                        // five pages.
                        throw new IllegalStateException("Invalid position: " + position);
                }
                TextView title = (TextView) tab.findViewById(R.id.icon_text);
                // getTabTitle is a separate adapter method from getPageTitle, which sendGA uses
                // for the screen name and action-bar title.
                title.setText(mSectionsPagerAdapter.getTabTitle(position).toString());

                return tab;
            }
        });
        // Binding happens after setCustomTabView, so the tabs are built with the custom provider
        // above.
        viewPagerTab.setViewPager(mViewPager);
        if (Integer.parseInt(AppProperties.property(this, "SiteId")) == 19) {
            viewPagerTab.removeViews(0, 0);
        }

        // A fresh start begins on tab 0. After recreation, the pager's own restored item is used,
        // so the current tab survives a configuration change.
        if (savedInstanceState == null) {
            // Starting fresh, begin on the first tab
            currentPosition = 0;
        } else {
            currentPosition = mViewPager.getCurrentItem();
        }

        // A START_WITH_TAB extra of 0 or more overrides the default. tabPreSelected sets the
        // target fragment's refreshOnLoad and then moves the pager, and that move fires the
        // page-change listener.
        int startWithTab = getIntent().getIntExtra(START_WITH_TAB,-1);
        if (startWithTab>-1) {
            tabPreSelected(startWithTab);
        } else {
            tabPreSelected(currentPosition);
        }

        sideMenuListView = (ExpandableListView) findViewById(R.id.sideMenu);

        // Group titles are copied from the map's key order, so sideMenuTitles.get(groupPosition)
        // is the key whose child list the click handler reads.
        sideMenuOptions = SideMenuDataLoader.getData(this);
        sideMenuTitles = new ArrayList<>(sideMenuOptions.keySet());
        sideMenuListAdapter = new CustomExpandableListAdapter(this, sideMenuTitles, sideMenuOptions);
        sideMenuListView.setAdapter(sideMenuListAdapter);
        // Starts the asynchronous profile fetch that fills the drawer header. The header stays as
        // laid out until the response arrives.
        updateMemberHeader();

        // Handles a tap on a drawer child. It may first switch tabs, then hides all four action
        // items and dispatches on the child's label. Each branch either starts another activity or
        // re-targets a tab fragment and closes the drawer.
        sideMenuListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                // Groups 0, 1, 3 and 5 also move the pager. The group index is normally used as
                // the tab index. With SiteId below 18, group 5 goes to tab 2 instead. Example:
                // SiteId 17, group 5 gives tab 2; SiteId 20, group 3 gives tab 3.
                if ((groupPosition == 0) || (groupPosition == 1) || (groupPosition == 3) || (groupPosition == 5)) {
                    if ((Integer.parseInt(AppProperties.property(context, "SiteId")) < 18) && (groupPosition == 5)) {
                        currentPosition = 2;
                    } else {
                        currentPosition = groupPosition;
                    }
                    tabPreSelected(currentPosition);

                }
                // Label of the tapped child. The group position picks the title, the title picks
                // the child list, and the child position picks the label.
                String section = sideMenuOptions.get(sideMenuTitles.get(groupPosition)).get(childPosition);
                int index = 0;
                // All four action items are hidden first. Only the Forums branch turns any back
                // on, so every other entry leaves the action bar without them.
                prefsItem.setVisible(false);
                newTopicItem.setVisible(false);
                adItem.setVisible(false);
                searchItem.setVisible(false);
                final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (section != null) {
                    Intent intent;
                    switch (section) {
                        // The four blog entries map to start positions: Recent Blog Posts 0, Blog
                        // Categories 1, All Blogs 2, Most Active Blogs 3.
                        case "Recent Blog Posts":
                        case "Blog Categories":
                        case "Most Active Blogs":
                        case "All Blogs":
                            if (section.equals("Recent Blog Posts")) {
                                index = 0;
                            } else if (section.equals("Blog Categories")) {
                                index = 1;
                            } else if (section.equals("All Blogs")) {
                                index = 2;
                            } else {
                                index = 3;
                            }
                            intent = new Intent(context, BlogsMainActivity.class);
                            intent.putExtra("handlingPodcasts", false);
                            // The handlingPodcasts flag is stored with commit, which writes
                            // synchronously, and is also passed as an extra. BlogsMainActivity can
                            // therefore read it either way.
                            Boolean res = sharedPrefs.edit().putBoolean("handlingPodcasts", false).commit();
                            intent.putExtra("startPosition", index);
                            startActivity(intent);
                            break;
                        case "Today's Active Topics":
                        case "Forum Categories":
                        case "My Recent Activity":
                            setActionBarTitle("Forums");
                            Log.d("DT", "active topics");
                            prefsItem.setVisible(true);
                            // New Topic is shown only when the user is not in a timeout;
                            // preferences and search are always shown for forums.
                            newTopicItem.setVisible(!User.getInstance().isTimeout);
                            searchItem.setVisible(true);
                            if (section.equals("Today's Active Topics")) {
                                index = 0;
                            } else if (section.equals("Forum Categories")) {
                                index = 1;
                            } else if (section.equals("My Recent Activity")) {
                                index = 2;
                            } else {
                                index = 0;
                            }
                            // The forum sub-tab is set from the entry: Today's Active Topics 0,
                            // Forum Categories 1, My Recent Activity 2. The fragment is notified
                            // and the drawer closed; the pager was already moved by the group
                            // check above.
                            ForumsFragment forumsFragment = (ForumsFragment) mSectionsPagerAdapter.getFragment(0);
                            forumsFragment.setCurrentPosition(index);
                            if (forumsFragment != null) {
                                forumsFragment.onTabUnselected();
                            }
                            drawerLayout.closeDrawer(GravityCompat.START);
                            break;
                        case "Podcast Categories":
                        case "All Shows":
                        case "Recent Podcasts":
                            if (section.equals("Recent Podcasts")) {
                                index = 0;
                            } else if (section.equals("Podcast Categories")) {
                                index = 1;
                            } else if (section.equals("All Shows")) {
                                index = 2;
                            } else {
                                index = 0;
                            }
                            // Podcasts open the same BlogsMainActivity with handlingPodcasts true.
                            // Positions are Recent Podcasts 0, Podcast Categories 1, All Shows 2.
                            intent = new Intent(context, BlogsMainActivity.class);
                            intent.putExtra("handlingPodcasts", true);
                            Boolean rescommit = sharedPrefs.edit().putBoolean("handlingPodcasts", true).commit();
                            intent.putExtra("startPosition", index);
                            startActivity(intent);
                            break;
                        case "View All Ads":
                        case "Ad Categories":
                        case "My Ads":
                            setActionBarTitle("Classifieds");
                            // Classifieds live at adapter index 2. The fragment first gets
                            // passedIndex and then gets the entry's index, so the later call
                            // decides the sub-tab: View All Ads 0, Ad Categories 1, My Ads 2.
                            ClassifiedsFragment classifiedsFragment = (ClassifiedsFragment) mSectionsPagerAdapter.getFragment(2);
                            if (classifiedsFragment != null) {
                                classifiedsFragment.refreshOnLoad = true;
                                classifiedsFragment.setCurrentPosition(passedIndex);
                            }
                            if (section.equals("View All Ads")) {
                                index = 0;
                            } else if (section.equals("Ad Categories")) {
                                index = 1;
                            } else {
                                if (!section.equals("My Ads")) {
                                    classifiedsFragment.managingAd = true;
                                    classifiedsFragment.navigateToUserAd();
                                }
                                index = 2;
                            }
                            if (classifiedsFragment != null) {
                                classifiedsFragment.refreshOnLoad = true;
                                classifiedsFragment.setCurrentPosition(index);
                            }
                            drawerLayout.closeDrawer(GravityCompat.START);
                            break;
                        case "Contact Us":
                            String appname = AppProperties.property(context, "AppName").toLowerCase();
                            String url = "https://" + appname + ".com/contact";
                            intent = new Intent(context, DTWebViewActivity.class);
                            intent.putExtra("com.syrefen.dentaltown.WEBDOC", url);
                            intent.putExtra("activityLabel", "Contact Us");
                            context.startActivity(intent);
                            break;
                        // Logout closes the drawer, clears stored credentials, logs the user out
                        // in memory, resets the tab fragments and hides the drawer header.
                        case "Logout":
                            drawerLayout.closeDrawer(GravityCompat.START);
                            logoutUser();
                            userInfo.setVisibility(View.GONE);
                            break;
                        case "Feedback":
                            intent = new Intent(context, FeedbackActivity.class);
                            startActivity(intent);
                            break;
                        case "Read Current Issue":
                            intent = new Intent(context, MagazineActivity.class);
                            startActivity(intent);
                            break;
                        case "Today's Active Cases":
                            intent = new Intent(context, ActiveCasesActivity.class);
                            startActivity(intent);
                            break;
                        case "Industry News":
                            intent = new Intent(context, IndustryNewsActivity.class);
                            startActivity(intent);
                            break;
                        // Offers the same four choices as showPreferencesMenu. Cancel, index 3,
                        // matches no case, so choosing it only dismisses the dialog.
                        case "Preferences":
                            final CharSequence prefsItems[] = new CharSequence[] {"Edit Profile", "Forum Settings", "Feedback", "Cancel"};
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Settings");
                            builder.setItems(prefsItems, new DialogInterface.OnClickListener() {
                                // The 'which' argument contains the index position of the selected item
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent;
                                    switch (which) {
                                        case 0:
                                            intent = new Intent(context, EditUserProfileActivity.class);
                                            startActivity(intent);
                                            break;
                                        case 1:
                                            intent = new Intent(context, ForumPreferencesActivity.class);
                                            startActivity(intent);
                                            break;
                                        case 2:
                                            intent = new Intent(context, FeedbackActivity.class);
                                            startActivity(intent);
                                            break;
                                    }
                                }
                            });
                            builder.setCancelable(true);
                            builder.show();
                            break;
                        case "Manage Subscriptions":
                            intent = new Intent(context, ManageSubscriptionsActivity.class);
                            startActivity(intent);
                            break;
                        case "Inbox":
                        case "Sent":
                            // Inbox selects message sub-tab 0 and Sent selects 1.
                            index = section.equals("Inbox") ? 0 : 1;
                            setActionBarTitle("Messages");
                            MessagesFragment messagesFragment = (MessagesFragment) mSectionsPagerAdapter.getFragment(1);
                            messagesFragment.setCurrentPosition(index);
                            if (messagesFragment != null) {
                                messagesFragment.onTabSelected(true);
                            }
                            drawerLayout.closeDrawer(GravityCompat.START);
                            break;
                        // Course entries map to View All Courses 0, Course Categories 1, My
                        // Courses 2, Free To View 3, on the fragment at adapter index 3.
                        case "View All Courses":
                        case "Course Categories":
                        case "My Courses":
                        case "Free To View":
                            if (section.equals("View All Courses")) {
                                index = 0;
                            } else if (section.equals("Course Categories")) {
                                index = 1;
                            } else if (section.equals("My Courses")) {
                                index = 2;
                            } else {
                                index = 3;
                            }
                            setActionBarTitle("Continuing Education");
                            ContinuingEducationFragment continuingEducationFragment = (ContinuingEducationFragment) mSectionsPagerAdapter.getFragment(3);
                            continuingEducationFragment.setCurrentPosition(index);
                            if (continuingEducationFragment != null) {
                                continuingEducationFragment.onTabSelected(true);
                            }
                            drawerLayout.closeDrawer(GravityCompat.START);
                            break;
                        case "Switch to Staging":
                        case "Switch to Production":
                            // Switch to Production stores true and Switch to Staging stores false
                            // under UseProductionApis, using asynchronous apply. The user is then
                            // logged out and the tabs are reset.
                            Boolean value = section.equals("Switch to Production");
                            sharedPrefs.edit().putBoolean("UseProductionApis", value).apply();
                            logoutUser();
                            break;
                        default:
                            break;
                    }
                }
                // Returning false reports the click as not consumed to the ExpandableListView.
                return false;
            }
        });
    }

    /**
     * Returns null if no instance has run onCreate yet, or if the referenced activity has been
     * garbage collected.
     */
    public static MainActivity getMainActivityInstance() {
        return staticActivity == null ? null : staticActivity.get();
    }

    /**
     * Fetches the profile for the stored user id with jGetUserByID and fills the drawer header
     * from the response. The network call is asynchronous, so the header updates later.
     */
    public void updateMemberHeader() {
        // grab user profile info and populate header of side menu
        User user = User.getInstance();
        RequestParams rp = new RequestParams();
        rp.put("userID", user.userId);
        new RestClient(this).get("jGetUserByID", rp, new RestClientResponseHandler() {

            @Override
            public void onSuccess(JsonObject jsonData) {
                // If MemberInfo is missing or empty, nothing changes. Otherwise the first row is
                // read as an array, with column 3 as display name and column 5 as location. The
                // parsed profile is local; loadUserProfileAvatar reads the profile already held on
                // User.
                JsonArray uInfo = jsonData.getAsJsonArray("MemberInfo");
                if ((uInfo != null) && (uInfo.size() > 0)) {
                    UserProfile userProfile = new UserProfile();
                    JsonArray uData = uInfo.get(0).getAsJsonArray();
                    userProfile.displayName = JsonUtility.parseString(uData, 3);
                    userProfile.location = JsonUtility.parseString(uData, 5);
                    userInfo.setVisibility(View.VISIBLE);
                    loadUserProfileAvatar();
                    TextView username = (TextView) userInfo.findViewById(R.id.username);
                    // The header shows the stored username, not the parsed display name. A null
                    // location is shown as an empty string.
                    username.setText(user.username);
                    TextView location = (TextView) userInfo.findViewById(R.id.location);
                    if (userProfile.location != null) {
                        location.setText(userProfile.location);
                    } else {
                        location.setText("");
                    }
                    // Tapping the header opens the same settings dialog as the action-bar
                    // preferences item.
                    userInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showPreferencesMenu();
                        }
                    });
                }
            }

            @Override
            public void onFailure() {
                Log.d("Dentaltown", "Get User Profile Failed");
                // On failure the cached profile on User is set to null and the header is hidden. A
                // later avatar load then stops at its null check and keeps the default image.
                User user = User.getInstance();
                user.userProfile = null;
                userInfo.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Overwrites the stored credentials in UserPreferences with empty strings, memberId "0" and
     * false flags. commit writes synchronously, so the cleared values are on disk before
     * user.logout() and reset() run.
     */
    public void logoutUser() {
        User user = User.getInstance();
        SharedPreferences prefs = getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("token", "");
        editor.putString("username", "");
        editor.putString("password", "");
        editor.putString("memberId", "" + 0);
        editor.putBoolean("isAdmin", false);
        editor.putBoolean("isVerified", false);
        editor.putBoolean("isTimeout", false);

        editor.commit();
        userInfo.setVisibility(View.GONE);
        user.logout();
        reset();

    }

    /**
     * Shows the default avatar first, then loads the full-size one over it. If the full-size load
     * fails, it falls back to the "_mid" variant. A null profile or avatar leaves the default image
     * in place.
     */
    private void loadUserProfileAvatar() {
        User user = User.getInstance();
        UserProfile userProfile = user.userProfile;
        final ImageView userImage = (ImageView) drawerLayout.findViewById(R.id.userImage);
        userImage.setImageResource(R.drawable.user_100);
        if ((userProfile == null) || (userProfile.avatar == null) || (userProfile.avatar.isEmpty())) {
            return;
        }
        ImageLoader imageLoader = ImageLoader.getInstance();
        // The avatar URL is the uploads base, then the user id, then /avatars/, then the file
        // name. For example, base B, id 42 and face.jpg give B42/avatars/face.jpg.
        String finalAvatar = ApiUtility.getUserUploadsUrl(this) + user.userId + "/avatars/" + userProfile.avatar;
        imageLoader.displayImage(finalAvatar, userImage, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }
            // A full-size load failure triggers a single retry with the _mid name; the listener's
            // other callbacks do nothing.
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // fall back to the mid-sized avatar
                loadUserProfileAvatarMid();
            }
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }
            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });

    }

    /**
     * Second step of the avatar chain. It builds the name with StringUtility.injectString(avatar,
     * "_mid", ".") under the same uploads path. Its listener ignores every outcome, so a failure
     * here ends the chain with the image left as it is.
     */
    private void loadUserProfileAvatarMid() {
        User user = User.getInstance();
        UserProfile userProfile = user.userProfile;
        final ImageView userImage = (ImageView) drawerLayout.findViewById(R.id.userImage);
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Bails out when the profile or avatar is null. This method does not check for an empty
        // avatar; it is reached only after loadUserProfileAvatar has done so.
        if (userProfile == null) return;
        if (userProfile.avatar == null) return;
        String finalAvatar = ApiUtility.getUserUploadsUrl(this) + user.userId + "/avatars/" + StringUtility.injectString(userProfile.avatar, "_mid", ".");

        imageLoader.displayImage(finalAvatar, userImage, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    /**
     * Only stores the index. It takes effect the next time tabSelected, tabPreSelected on the menu
     * tab, or a classifieds drawer entry passes passedIndex to a fragment.
     */
    public void setCurrentPosition(int position) {
        passedIndex = position;
        Log.d("position", passedIndex + "");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Keeps references to the four items so the drawer handler and the tab logic can toggle
        // their visibility later.
        newTopicItem = menu.findItem(R.id.action_new_topic);
        adItem = menu.findItem(R.id.action_submit_ad);
        prefsItem = menu.findItem(R.id.action_preferences);
        searchItem = menu.findItem(R.id.action_search);
        // Shows the menu icon as the home button. A press on it reaches the final else branch of
        // onOptionsItemSelected and toggles the drawer.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Forum actions are visible only when the forums tab is current, search also on the
        // classifieds and CE tabs. tabSelected calls invalidateOptionsMenu so this is re-evaluated.
        if (currentPosition == 0) {
            newTopicItem.setVisible(!User.getInstance().isTimeout);
            prefsItem.setVisible(true);
            searchItem.setVisible(true);
        } else {
            newTopicItem.setVisible(false);
            prefsItem.setVisible(false);
            // Search is shown on tab 2, and on tab 3 only when SiteId is below 18. For example,
            // SiteId 20 on tab 3 hides it; SiteId 17 on tab 3 shows it.
            searchItem.setVisible(currentPosition == 2 || (currentPosition == 3 && Integer.parseInt(AppProperties.property(this, "SiteId")) < 18));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Dispatches on the item id. Search and the home toggle return true directly; the other
        // handled items fall through to the superclass call.
        int id = item.getItemId();

        Intent intent = null;
        // The search category comes from the current action-bar title: Continuing Education gives
        // CE, Classifieds gives CL, and any other title sends no category extra.
        if (id == R.id.action_search) {
            intent = new Intent(this, SearchActivity.class);
            Log.d("CURRENT TITLE", (String) getSupportActionBar().getTitle());
            if (getSupportActionBar().getTitle().equals("Continuing Education")) {
                intent.putExtra("com.syrefen.dentaltown.SEARCH_CATEGORY", "CE");
            } else if (getSupportActionBar().getTitle().equals("Classifieds")) {
                intent.putExtra("com.syrefen.dentaltown.SEARCH_CATEGORY", "CL");
            }
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_preferences) {
            showPreferencesMenu();

        } else if (id == R.id.action_new_topic) {
            intent = new Intent(this, PostNewTopicActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_submit_ad) {
            // Submit Ad tells the classifieds fragment its tab is unselected, marks it as managing
            // an ad and navigates to the user's ad. Nothing happens if the fragment is null.
            ClassifiedsFragment classifiedsFragment = (ClassifiedsFragment) mSectionsPagerAdapter.getFragment(2);
            if (classifiedsFragment != null) {
                classifiedsFragment.onTabUnselected();
                classifiedsFragment.managingAd = true;
                classifiedsFragment.navigateToUserAd();
            }

        } else {
            // any other item (the home button) toggles the side menu
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else
                drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }

        // Reached after the preferences, new-topic and submit-ad branches; the superclass result
        // is returned for them.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a cancelable four-item settings dialog. Items 0 to 2 each start one activity; Cancel,
     * index 3, matches no case and just closes the dialog.
     */
    public void showPreferencesMenu() {

        final CharSequence prefsItems[] = new CharSequence[] {"Edit Profile", "Forum Settings", "Feedback", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Settings");
        builder.setItems(prefsItems, new DialogInterface.OnClickListener() {
            // The 'which' argument contains the index position of the selected item
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case 0:
                        intent = new Intent(MainActivity.this, EditUserProfileActivity.class);
                        startActivity(intent);
                        break;
                    case 1:
                        intent = new Intent(MainActivity.this, ForumPreferencesActivity.class);
                        startActivity(intent);
                        break;
                    case 2:
                        intent = new Intent(MainActivity.this, FeedbackActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Guards against a missing action bar so callers can set the title without checking.
     */
    public void setActionBarTitle(String title) {
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);
    }

    /**
     * Compares exact classes, so only a LoginFragment instance itself matches, not a subclass.
     * After a positive login it re-runs tabSelected on the current page with newTab true.
     */
    @Override
    public void onDialogPositiveClick(AppCompatDialogFragment dialog) {
        Class loginFragmentClass = LoginFragment.class;
        if (dialog.getClass() == loginFragmentClass) {
            tabSelected(mViewPager.getCurrentItem(), true);
        }
    }

    /**
     * A dismissed login dialog tells the current page's fragment that its tab is unselected.
     */
    @Override
    public void onDialogNegativeClick(AppCompatDialogFragment dialog) {
        Class loginFragmentClass = LoginFragment.class;
        if (dialog.getClass() == loginFragmentClass) {
            tabUnselected(mViewPager.getCurrentItem());
        }
    }

    /**
     * Notifies the fragment for position that its tab lost focus. A position below the menu
     * location is recorded as previousPosition first, so the menu cases below can send the pager
     * back to it.
     */
    private void tabUnselected(int position) {
        int clickLocation = 4;
        if (Integer.parseInt(AppProperties.property(this, "SiteId")) == 19) {
            clickLocation = 2;
        }
        if (position < clickLocation) previousPosition = position;
        switch (position) {
            case 0: // Forums
                ForumsFragment forumsFragment = (ForumsFragment) mSectionsPagerAdapter.getFragment(0);
                if (forumsFragment != null) {
                    forumsFragment.onTabUnselected();
                }
                break;
            case 1: // Messages
                MessagesFragment messagesFragment = (MessagesFragment) mSectionsPagerAdapter.getFragment(1);
                if (messagesFragment != null) {
                    messagesFragment.onTabUnselected();
                }
                break;
            case 2: // Classifieds
                // With SiteId 19, slot 2 is the menu tab. It sends the pager back, reselects the
                // previous tab and toggles the drawer instead of notifying a classifieds fragment.
                if (Integer.parseInt(AppProperties.property(this, "SiteId")) < 19) {
                    ClassifiedsFragment classifiedsFragment = (ClassifiedsFragment) mSectionsPagerAdapter.getFragment(2);
                    if (classifiedsFragment != null) {
                        classifiedsFragment.onTabUnselected();
                    }
                } else {
                    mViewPager.setCurrentItem(previousPosition);
                    tabSelected(previousPosition, false);
                    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    } else
                        drawerLayout.openDrawer(GravityCompat.START);
                }
                break;
            case 3: // Continuing Ed
                // SiteId below 18 notifies the continuing-education fragment; 18 and above notify
                // the podcasts fragment at the same index.
                if (Integer.parseInt(AppProperties.property(this, "SiteId")) < 18) {
                    ContinuingEducationFragment continuingEducationFragment = (ContinuingEducationFragment) mSectionsPagerAdapter.getFragment(3);
                    if (continuingEducationFragment != null) {
                        continuingEducationFragment.onTabUnselected();
                    }
                } else {
                    PodcastsMainFragment podcastsMainFragment = (com.syrefen.dentaltown.fragments.PodcastsMainFragment) mSectionsPagerAdapter.getFragment(3);
                    if (podcastsMainFragment != null) {
                        podcastsMainFragment.onTabUnselected();
                    }
                }
                break;
            case 4: // Side Menu
                // The menu tab does not keep the pager. The pager returns to previousPosition,
                // that tab is selected again, and the drawer toggles.
                mViewPager.setCurrentItem(previousPosition);
                tabSelected(previousPosition, false);
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else
                    drawerLayout.openDrawer(GravityCompat.START);
                break;
        }
    }

    /**
     * Updates title and analytics through sendGA, asks for the options menu to be rebuilt, then
     * notifies the fragment and passes it passedIndex. newTab is forwarded to the fragment's
     * onTabSelected.
     */
    public void tabSelected(int position, boolean newTab) {
        sendGA(position);
        // Invalidating makes onCreateOptionsMenu run again, so the item visibility follows
        // currentPosition.
        invalidateOptionsMenu();
        int clickLocation = 4;
        if (Integer.parseInt(AppProperties.property(this, "SiteId")) == 19) {
            clickLocation = 2;
        }
        // previousPosition is only ever set below clickLocation. The recursive
        // tabSelected(previousPosition) calls in the menu cases therefore land on a content tab
        // and do not recurse again, as long as nothing else sets previousPosition to a menu
        // position.
        if (position < clickLocation) previousPosition = position;
        switch (position) {
            case 0: // Forums
                ForumsFragment forumsFragment = (ForumsFragment) mSectionsPagerAdapter.getFragment(0);
                if (forumsFragment != null) {
                    forumsFragment.onTabSelected(newTab);
                    forumsFragment.setCurrentPosition(passedIndex);
                }
                break;
            case 1: // Messages
                MessagesFragment messagesFragment = (MessagesFragment) mSectionsPagerAdapter.getFragment(1);
                if (messagesFragment != null) {
                    messagesFragment.onTabSelected(newTab);
                    messagesFragment.setCurrentPosition(passedIndex);
                }
                break;
            case 2: // Classifieds
                // With SiteId 19, slot 2 behaves as the menu tab, the same as case 4. Otherwise
                // the classifieds fragment is flagged to refresh and given passedIndex, without an
                // onTabSelected call.
                if (Integer.parseInt(AppProperties.property(this, "SiteId")) == 19) {
                    mViewPager.setCurrentItem(previousPosition);
                    tabSelected(previousPosition, false);
                    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    } else
                        drawerLayout.openDrawer(GravityCompat.START);
                } else {
                    ClassifiedsFragment classifiedsFragment = (ClassifiedsFragment) mSectionsPagerAdapter.getFragment(2);
                    if (classifiedsFragment != null) {
                        classifiedsFragment.refreshOnLoad = true;
                        classifiedsFragment.setCurrentPosition(passedIndex);
                    }
                }
                break;
            case 3: // Continuing Ed
                // Tab 3 goes to continuing education below SiteId 18 and to podcasts otherwise,
                // matching the icons chosen in onCreate.
                if (Integer.parseInt(AppProperties.property(this, "SiteId")) < 18) {
                    ContinuingEducationFragment continuingEducationFragment = (ContinuingEducationFragment) mSectionsPagerAdapter.getFragment(3);
                    if (continuingEducationFragment != null) {
                        continuingEducationFragment.onTabSelected(newTab);
                        continuingEducationFragment.setCurrentPosition(passedIndex);
                    }
                } else {
                    PodcastsMainFragment podcastsMainFragment = (com.syrefen.dentaltown.fragments.PodcastsMainFragment) mSectionsPagerAdapter.getFragment(3);
                    if (podcastsMainFragment != null) {
                        podcastsMainFragment.onTabSelected(newTab);
                        podcastsMainFragment.setCurrentPosition(passedIndex);
                    }
                }
                break;
            case 4: // Side Menu
                mViewPager.setCurrentItem(previousPosition);
                tabSelected(previousPosition, false);
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else
                    drawerLayout.openDrawer(GravityCompat.START);
                break;
        }
    }

    /**
     * Handles a repeat tap on the current page. Each fragment gets onTabReselected, except
     * classifieds, which is only flagged to refresh on its next load.
     */
    public void tabReselected() {
        int position = mViewPager.getCurrentItem();
        switch (position) {
            case 0: // Forums
                ForumsFragment forumsFragment = (ForumsFragment) mSectionsPagerAdapter.getFragment(0);
                if (forumsFragment != null) {
                    forumsFragment.onTabReselected();
                }
                break;
            case 1: // Messages
                MessagesFragment messagesFragment = (MessagesFragment) mSectionsPagerAdapter.getFragment(1);
                if (messagesFragment != null) {
                    messagesFragment.onTabReselected();
                }
                break;
            case 2: // Classifieds
                // With SiteId 19, adapter index 2 holds a MoreFragment, which receives the
                // reselect.
                if (Integer.parseInt(AppProperties.property(this, "SiteId")) == 19) {
                    MoreFragment moreFragment = (MoreFragment) mSectionsPagerAdapter.getFragment(2);
                    if (moreFragment != null) {
                        moreFragment.onTabReselected();
                    }
                } else {
                    ClassifiedsFragment classifiedsFragment = (ClassifiedsFragment) mSectionsPagerAdapter.getFragment(2);
                    if (classifiedsFragment != null) {
                        classifiedsFragment.refreshOnLoad = true;
                    }
                }
                break;
            case 3: // Continuing Ed
                if (Integer.parseInt(AppProperties.property(this, "SiteId")) < 18) {
                    ContinuingEducationFragment continuingEducationFragment = (ContinuingEducationFragment) mSectionsPagerAdapter.getFragment(3);
                    if (continuingEducationFragment != null) {
                        continuingEducationFragment.onTabReselected();
                    }
                } else {
                    PodcastsMainFragment podcastsMainFragment = (com.syrefen.dentaltown.fragments.PodcastsMainFragment) mSectionsPagerAdapter.getFragment(3);
                    if (podcastsMainFragment != null) {
                        podcastsMainFragment.onTabReselected();
                    }
                }
                break;
            case 4: // Side Menu
                // On the menu tab the pager is sent back to previousPosition without calling
                // tabSelected, and the drawer toggles.
                mViewPager.setCurrentItem(previousPosition);
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else
                    drawerLayout.openDrawer(GravityCompat.START);
                break;
        }
    }

    /**
     * Prepares a tab before the pager moves there: each content fragment gets refreshOnLoad set,
     * and the final setCurrentItem then fires the page-change listener if the position changes.
     */
    public void tabPreSelected(int position) {
        switch (position) {
            case 0: // Forums
                ForumsFragment forumsFragment = (ForumsFragment) mSectionsPagerAdapter.getFragment(0);
                if (forumsFragment != null) {
                    forumsFragment.refreshOnLoad = true;
                }
                break;
            case 1: // Messages
                MessagesFragment messagesFragment = (MessagesFragment) mSectionsPagerAdapter.getFragment(1);
                if (messagesFragment != null) {
                    messagesFragment.refreshOnLoad = true;
                }
                break;
            case 2: // Classifieds
                // With SiteId 19, slot 2 toggles the drawer instead of flagging a fragment.
                if (Integer.parseInt(AppProperties.property(this, "SiteId")) == 19) {
                    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    } else
                        drawerLayout.openDrawer(GravityCompat.START);
                } else {
                    ClassifiedsFragment classifiedsFragment = (ClassifiedsFragment) mSectionsPagerAdapter.getFragment(2);
                    if (classifiedsFragment != null) {
                        classifiedsFragment.refreshOnLoad = true;
                    }
                }
                break;
            case 3: // Continuing Ed
                if (Integer.parseInt(AppProperties.property(this, "SiteId")) < 18) {
                    ContinuingEducationFragment continuingEducationFragment = (ContinuingEducationFragment) mSectionsPagerAdapter.getFragment(3);
                    if (continuingEducationFragment != null) {
                        continuingEducationFragment.refreshOnLoad = true;
                    }
                } else {
                    PodcastsMainFragment podcastsMainFragment = (com.syrefen.dentaltown.fragments.PodcastsMainFragment) mSectionsPagerAdapter.getFragment(3);
                    if (podcastsMainFragment != null) {
                        podcastsMainFragment.refreshOnLoad = true;
                    }
                }
                break;
            case 4: // Side Menu
                // For the menu tab, the fragment for currentPosition is re-selected as a new tab
                // with passedIndex, and its title is set, before the drawer toggles.
                switch (currentPosition) {
                    case 0:
                        forumsFragment = (ForumsFragment) mSectionsPagerAdapter.getFragment(0);
                        forumsFragment.onTabSelected(true);
                        forumsFragment.setCurrentPosition(passedIndex);
                        setActionBarTitle("Forums");
                        break;
                    case 1:
                        messagesFragment = (MessagesFragment) mSectionsPagerAdapter.getFragment(1);
                        messagesFragment.onTabSelected(true);
                        messagesFragment.setCurrentPosition(passedIndex);
                        setActionBarTitle("Messages");
                        break;
                    case 2:
                        ClassifiedsFragment classifiedsFragment = (ClassifiedsFragment) mSectionsPagerAdapter.getFragment(2);
                        classifiedsFragment.onTabSelected(true);
                        classifiedsFragment.setCurrentPosition(passedIndex);
                        setActionBarTitle("Classifieds");
                        break;
                    case 3:
                        ContinuingEducationFragment continuingEducationFragment = (ContinuingEducationFragment) mSectionsPagerAdapter.getFragment(3);
                        continuingEducationFragment.onTabSelected(true);
                        continuingEducationFragment.setCurrentPosition(passedIndex);
                        setActionBarTitle("Continuing Education");
                        break;
                }
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else
                    drawerLayout.openDrawer(GravityCompat.START);
                break;
        }
        // Moving the pager last means the listener's tabSelected runs after refreshOnLoad has been
        // set above.
        mViewPager.setCurrentItem(position);
    }

    /**
     * Sets the action-bar title from the adapter's page title, except for the Menu page, then
     * reports a screen name to the application. Tabs 0 and 2 use the inner pager's current sub-tab
     * title where available. Example: tab 3 with SiteId 20 reports Podcasts; tab 2 with SiteId 19
     * reports More Tab.
     */
    private void sendGA(int position) {
        // getPageTitle must not return null here, because toString is called on it before any
        // check.
        String siteSection = mSectionsPagerAdapter.getPageTitle(position).toString();
        if (!siteSection.equals("Menu")) {
            setActionBarTitle(siteSection);
        }
        if (position == 0) {
            if (mSectionsPagerAdapter != null) {
                ForumsFragment forumsFragment = (ForumsFragment) mSectionsPagerAdapter.getFragment(0);
                if (forumsFragment != null && forumsFragment.mPagerAdapter != null)
                    siteSection = forumsFragment.mPagerAdapter.getPageTitle(forumsFragment.currentPosition);
            }
        } else if (position == 2) {
            if (mSectionsPagerAdapter != null) {
                if (Integer.parseInt(AppProperties.property(this, "SiteId")) == 19) {
                    MoreFragment moreFragment = (MoreFragment) mSectionsPagerAdapter.getFragment(2);
                    siteSection = "More Tab";
                } else {
                    ClassifiedsFragment classifiedsFragment = (ClassifiedsFragment) mSectionsPagerAdapter.getFragment(2);
                    if (classifiedsFragment != null && classifiedsFragment.mPagerAdapter != null)
                        siteSection = classifiedsFragment.mPagerAdapter.getPageTitle(classifiedsFragment.currentPosition);
                }
            }
        } else if (position == 3) {
            if (mSectionsPagerAdapter != null) {
                if (Integer.parseInt(AppProperties.property(this, "SiteId")) < 18) {
                    ContinuingEducationFragment continuingEducationFragment = (ContinuingEducationFragment) mSectionsPagerAdapter.getFragment(3);
                    siteSection = "Continuing Education";
                } else {
                    PodcastsMainFragment podcastsMainFragment = (com.syrefen.dentaltown.fragments.PodcastsMainFragment) mSectionsPagerAdapter.getFragment(3);
                    siteSection = "Podcasts";
                }
            }
        }
        // Sends the final name through the application's sendGAScreenName, so the screen name
        // comes from this single place.
        MainApplication application = (MainApplication) getApplication();
        application.sendGAScreenName(siteSection);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("Dentaltown", "MainActivity: onNewIntent");
        // A re-delivered intent with START_WITH_TAB calls tabSelected directly. Unlike onCreate,
        // it does not go through tabPreSelected, so this method neither sets refreshOnLoad nor
        // calls setCurrentItem.
        int startWithTab = intent.getIntExtra(START_WITH_TAB,-1);
        if (startWithTab>-1) {
            tabSelected(startWithTab, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reports the screen name for currentPosition each time the activity returns to the
        // foreground.
        sendGA(currentPosition);
    }
    /**
     * Calls reset on each tab fragment the adapter currently holds. Classifieds is reset only for
     * SiteId below 19, and index 3 resets continuing education below 18 and podcasts otherwise.
     * logoutUser calls this after clearing the user.
     */
    public void reset() {
        ForumsFragment forumsFragment = (ForumsFragment) mSectionsPagerAdapter.getFragment(0);
        if (forumsFragment != null) {
            forumsFragment.reset();
        }
        MessagesFragment messagesFragment = (MessagesFragment) mSectionsPagerAdapter.getFragment(1);
        if (messagesFragment != null) {
            messagesFragment.reset();
        }
        if (Integer.parseInt(AppProperties.property(this, "SiteId")) < 19) {
            ClassifiedsFragment classifiedsFragment = (ClassifiedsFragment) mSectionsPagerAdapter.getFragment(2);
            if (classifiedsFragment != null) {
                classifiedsFragment.reset();
            }
        }
        if (Integer.parseInt(AppProperties.property(this, "SiteId")) < 18) {
            ContinuingEducationFragment continuingEducationFragment = (ContinuingEducationFragment) mSectionsPagerAdapter.getFragment(3);
            if (continuingEducationFragment != null) {
                continuingEducationFragment.reset();
            }
        } else {
            PodcastsMainFragment podcastsMainFragment = (com.syrefen.dentaltown.fragments.PodcastsMainFragment) mSectionsPagerAdapter.getFragment(3);
            if (podcastsMainFragment != null) {
                podcastsMainFragment.reset();
            }
        }
    }

}
