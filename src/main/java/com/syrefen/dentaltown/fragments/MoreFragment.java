package com.syrefen.dentaltown.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrefen.dentaltown.ActiveCasesActivity;
import com.syrefen.dentaltown.BlogsMainActivity;
import com.syrefen.dentaltown.DTWebViewActivity;
import com.syrefen.dentaltown.EditUserProfileActivity;
import com.syrefen.dentaltown.FeedbackActivity;
import com.syrefen.dentaltown.ForumPreferencesActivity;
import com.syrefen.dentaltown.IndustryNewsActivity;
import com.syrefen.dentaltown.MagazineActivity;
import com.syrefen.dentaltown.MainActivity;
import com.syrefen.dentaltown.ManageSubscriptionsActivity;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.UserProfileActivity;
import com.syrefen.dentaltown.listadapters.MoreListAdapter;
import com.syrefen.dentaltown.models.Section;
import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.models.UserProfile;
import com.syrefen.dentaltown.utils.ApiUtility;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.StringUtility;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.cketti.library.changelog.ChangeLog;

/********************************************************************************************************
** A fragment that presents a list of options for the user to browse.
*********************************************************************************************************/
public class MoreFragment extends DT_ListFragment {

    // Tag for logging messages
    private static final String LOG_TAG = "MoreFragment";

    // The activity list adapter
    private MoreListAdapter adapter;

    // Header view being used by the list
    private View headerView;

    // Posts the profile checks; a rebuild of the list or the fragment's end removes them
    private final Handler profileCheckHandler = new Handler();

    // Flags identifying the site in use
    private boolean isDental;
    private boolean isLocal;


    /****************************************************************************************************
     ** Use this factory method to create a new instance of this fragment using the provided parameters.
     ****************************************************************************************************/
    public static MoreFragment newInstance(String param1, String param2) {
        MoreFragment fragment = new MoreFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }


    /****************************************************************************************************
     ** Called by the system when the fragment's view is created.
     ****************************************************************************************************/
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Ensure the FAB button is not presented when this fragment is viewed
        autoShowFABButton = false;

        // Let the ancestor perform its processing
        super.onViewCreated(view, savedInstanceState);

        // Use the appropriate layout for the list header
        if (headerView == null) {
            // Inflate the header view and add it to the list
            headerView = getActivity().getLayoutInflater().inflate(R.layout.list_more_header, null);
        }
        // The header view is reused across view recreations but added to each new ListView, so it
        // becomes the first row and shifts every click position by the header count.
        getListView().addHeaderView(headerView);
        getListView().setHeaderDividersEnabled(false);

        // Construct the adapter
        if (adapter == null)
            adapter = new MoreListAdapter(getActivity(), R.layout.list_more, items);

        // Bind the list adapter to this fragment's list view
        setListAdapter(adapter);

        // Fill the list?
        if (savedInstanceState != null)
            setupMoreList();
    }


    /****************************************************************************************************
     ** Setup the list.
     ****************************************************************************************************/
    public void setupMoreList() {

        // Empty the list, and stop a profile check that an earlier build started
        items.clear();
        profileCheckHandler.removeCallbacksAndMessages(null);
        // The adapter keeps its own section headers apart from the items list, so both must be
        // cleared or headers accumulate on every rebuild.
        adapter.clearHeaders();

        // Do not show any swipe progress
        setRefreshing(false);

        // Get an instance of the user
        User user = User.getInstance();

        // Validate the site being used
        isLocal = Integer.parseInt(AppProperties.property(getActivity(), "SiteId")) == 18;
        isDental = Integer.parseInt(AppProperties.property(getActivity(), "SiteId")) < 18;

        // Show or hide the user profile panel as necessary
        LinearLayout headerLayout = (LinearLayout)headerView.findViewById(R.id.MoreHeaderLayout);
        if (user.isLoggedIn()) {

            // Grab the user profile
            if (user.userProfile != null) {
                loadUserProfileAvatar();
            }
            else {
                recheckUserProfile();
            }

            // Assign the user's information
            TextView txt = (TextView)headerView.findViewById(R.id.MoreUsername);
            txt.setText(user.username);
            headerLayout.setVisibility(View.VISIBLE);

        } else {

            // Set the header
            String header = getString(R.string.tagline);
            // An empty tagline string adds no section header, leaving the Login row directly under
            // the list header.
            if (!header.isEmpty())
                adapter.addSectionHeaderItem(header);

            // Add the login option
            Section login = new Section();
            login.title = "Login";
            // sectionId here holds a drawable resource id rather than a section number; only the
            // Login row sets it.
            login.sectionId = R.drawable.remove_user;
            adapter.addItem(login);

            // Hide the header layout
            headerLayout.setVisibility(View.GONE);
        }

        // Message Boards if this is Dental or Local Town
        if (isDental || isLocal) {

            adapter.addSectionHeaderItem("Message Boards");

            Section activeTopics = new Section();
            activeTopics.title = "Today's Active Topics";
            adapter.addItem(activeTopics);

            // Today's Active Cases only if this is Dental
            if (isDental) {
                Section activeCases = new Section();
                activeCases.title = "Today's Active Cases";
                adapter.addItem(activeCases);
            }

            Section forumCategories = new Section();
            forumCategories.title = "Forum Categories";
            adapter.addItem(forumCategories);

            Section myRecentActivity = new Section();
            myRecentActivity.title = "My Recent Activity";
            adapter.addItem(myRecentActivity);

            Section myBookmarks = new Section();
            myBookmarks.title = "My Bookmarks";
            adapter.addItem(myBookmarks);

            // Continuing Education if this is Dental
            if (isDental) {
                adapter.addSectionHeaderItem("Continuing Education");
                Section allCourses = new Section();
                allCourses.title = "View All Courses";
                adapter.addItem(allCourses);

                Section courseCategories = new Section();
                courseCategories.title = "Course Categories";
                adapter.addItem(courseCategories);

                Section myCourses = new Section();
                myCourses.title = "My Courses";
                adapter.addItem(myCourses);

                Section freeCourses = new Section();
                freeCourses.title = "Free Courses";
                adapter.addItem(freeCourses);

            }

            // Magazine if this is Dental
            if (isDental) {
                adapter.addSectionHeaderItem("Magazine");
                Section magazine = new Section();
                magazine.title = "Read Current Issue";
                adapter.addItem(magazine);
            }

            // Podcasts
            adapter.addSectionHeaderItem("Podcasts");

            Section recentPodcasts = new Section();
            recentPodcasts.title = "Recent Podcasts";
            adapter.addItem(recentPodcasts);

            // Classified Ads
            adapter.addSectionHeaderItem("Classified Ads");

            Section viewAllAds = new Section();
            viewAllAds.title = "View All Ads";
            adapter.addItem(viewAllAds);

            Section adCategories = new Section();
            adCategories.title = "Ad Categories";
            adapter.addItem(adCategories);

            Section myAds = new Section();
            myAds.title = "My Ads";
            adapter.addItem(myAds);

            // Blogs
            adapter.addSectionHeaderItem("Blogs");

            Section blogPosts = new Section();
            blogPosts.title = "Recent Blog Posts";
            adapter.addItem(blogPosts);

            // News
            adapter.addSectionHeaderItem("News");

            Section industryNews = new Section();
            // On Local Town this row is titled "News" rather than "Industry News"; both titles
            // open the same news activity in onListItemClick.
            industryNews.title = (isDental) ? "Industry News" : "News";
            adapter.addItem(industryNews);
        }

        // Settings & Help
        adapter.addSectionHeaderItem("Settings & Help");

        Section manageSubscriptions = new Section();
        manageSubscriptions.title = "Manage Subscriptions";
        adapter.addItem(manageSubscriptions);

        Section preferences = new Section();
        preferences.title = "Preferences";
        adapter.addItem(preferences);

        Section feedback = new Section();
        feedback.title = "Feedback";
        adapter.addItem(feedback);

        Section contactUs = new Section();
        contactUs.title = "Contact Us";
        adapter.addItem(contactUs);

        // If logged in, add the log-out option
        if (user.isLoggedIn()) {
            Section logout = new Section();
            logout.title = "Logout";
            adapter.addItem(logout);
        }

        //  App-related info
        adapter.addSectionHeaderItem("Version 1.5.5.3 | " + AppProperties.property(getActivity(), "ApiVersion"));
        Section changesHistory = new Section();
        changesHistory.title = "View Changes History";
        adapter.addItem(changesHistory);

        // Setup API environment options
        SharedPreferences preferences2 = getActivity().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        // Production is the default when the preference was never written. The environment section
        // shows to admins, or to anyone already on staging so they can always switch back.
        boolean useProduction = preferences2.getBoolean("UseProductionApis",true);
        if (!useProduction || (user.isLoggedIn() && user.isAdmin)) {
            adapter.addSectionHeaderItem("Currently in " + (useProduction ? "Production" : "Staging"));
            if (useProduction) {
                Section switchToStaging = new Section();
                switchToStaging.title = "Switch to Staging";
                adapter.addItem(switchToStaging);
            } else {
                Section switchToProduction = new Section();
                switchToProduction.title = "Switch to Production";
                adapter.addItem(switchToProduction);
            }
        }

        // Notify any observers
        adapter.notifyDataSetChanged();
    }


    /****************************************************************************************************
     ** Called when the user selects an item on the list.
     ****************************************************************************************************/
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Let our ancestor perform its processing
        super.onListItemClick(l, v, position, id);

        // Adjust for the header row we have installed into the list view
        position = position - getListView().getHeaderViewsCount();

        // After subtracting the header count, -1 is the header row itself; it opens the profile
        // only when logged in. The member id is set at login, before the profile has loaded.
        if (position == -1 && User.getInstance().isLoggedIn()) {
            Intent intent = new Intent(getActivity(), UserProfileActivity.class);
            intent.putExtra("com.syrefen.dentaltown.USER_PROFILE_ID", User.getInstance().userId);
            startActivity(intent);
        }

        else if (adapter.isPositionTypeItem(position) ) {

            Section section = (Section)adapter.getItem(position);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

            if (section != null) {

                // Dispatch is by the display title, so every title here must match the text set in
                // setupMoreList exactly (case aside); renaming a row there without renaming it
                // here makes the row do nothing.
                if (section.title.equalsIgnoreCase("Login")) {
                    // Show the login dialog
                    LoginFragment loginFragment = new LoginFragment();
                    loginFragment.show(getActivity().getSupportFragmentManager(), "login");

                } else if (section.title.equalsIgnoreCase("Logout")) {
                    logoutUser();

                } else if (section.title.equalsIgnoreCase("Today's Active Topics")) {

                    ((MainActivity)getActivity()).setCurrentPosition(0);
                    ((MainActivity)getActivity()).tabSelected(0, true);

                } else if (section.title.equalsIgnoreCase("Today's Active Cases")) {

                    startActivity(new Intent(getActivity(), ActiveCasesActivity.class));

                } else if (section.title.equalsIgnoreCase("Forum Categories")) {

                    ((MainActivity)getActivity()).setCurrentPosition(1);
                    ((MainActivity)getActivity()).tabSelected(0, true);

                } else if (section.title.equalsIgnoreCase("My Recent Activity")) {

                    ((MainActivity)getActivity()).setCurrentPosition(2);
                    ((MainActivity)getActivity()).tabSelected(0, true);

                } else if (section.title.equalsIgnoreCase("View All Courses")) {

                    ((MainActivity)getActivity()).setCurrentPosition(0);
                    ((MainActivity)getActivity()).tabSelected(3, true);

                } else if (section.title.equalsIgnoreCase("Course Categories")) {

                    ((MainActivity)getActivity()).setCurrentPosition(1);
                    ((MainActivity)getActivity()).tabSelected(3, true);

                } else if (section.title.equalsIgnoreCase("Free Courses")) {

                    ((MainActivity)getActivity()).setCurrentPosition(3);
                    ((MainActivity)getActivity()).tabSelected(3, true);

                } else if (section.title.equalsIgnoreCase("My Courses")) {

                    ((MainActivity)getActivity()).setCurrentPosition(2);
                    ((MainActivity)getActivity()).tabSelected(3, true);

                } else if (section.title.equalsIgnoreCase("Read Current Issue")) {

                    startActivity(new Intent(getActivity(), MagazineActivity.class));

                } else if (section.title.equalsIgnoreCase("Recent Podcasts")) {

                    Intent intent = new Intent(getActivity(), BlogsMainActivity.class);
                    intent.putExtra("handlingPodcasts", true);

                    // Before launching the blogs activity, note that
                    // it should handle podcasts
                    SharedPreferences.Editor editor = prefs.edit();
                    // The podcast flag is written synchronously with commit() and also passed as
                    // an intent extra, so the stored preference matches the extra before the blogs
                    // activity starts.
                    Boolean done = editor.putBoolean("handlingPodcasts", true).commit();

                    // Start the blogs activity
                    startActivity(intent);

                } else if (section.title.equalsIgnoreCase("View All Ads")) {

                    ((MainActivity)getActivity()).setCurrentPosition(0);
                    ((MainActivity)getActivity()).tabSelected(2, true);

                } else if (section.title.equalsIgnoreCase("Ad Categories")) {

                    ((MainActivity)getActivity()).setCurrentPosition(1);
                    ((MainActivity)getActivity()).tabSelected(2, true);

                } else if (section.title.equalsIgnoreCase("My Ads")) {

                    ((MainActivity)getActivity()).setCurrentPosition(2);
                    ((MainActivity)getActivity()).tabSelected(2, true);

                } else if (section.title.equalsIgnoreCase("Recent Blog Posts")) {

                    Intent intent = new Intent(getActivity(), BlogsMainActivity.class);
                    intent.putExtra("handlingPodcasts", false);

                    // Before launching the blogs activity, note that
                    // it should handle blog posts rather than podcasts
                    SharedPreferences.Editor editor = prefs.edit();
                    // Same as for podcasts: the flag is committed as false before launch so the
                    // blogs activity shows posts.
                    Boolean done = editor.putBoolean("handlingPodcasts", false).commit();

                    // Start the blogs activity
                    startActivity(intent);

                } else if (section.title.equalsIgnoreCase("Industry News")) {

                    startActivity(new Intent(getActivity(), IndustryNewsActivity.class));

                } else if (section.title.equalsIgnoreCase("News")) {

                    startActivity(new Intent(getActivity(), IndustryNewsActivity.class));

                } else if (section.title.equalsIgnoreCase("Manage Subscriptions")) {

                    // Launch the manage subscription activity
                    startActivity(new Intent(getActivity(), ManageSubscriptionsActivity.class));

                } else if (section.title.equalsIgnoreCase("Preferences")) {

                    // Show the settings options dialog
                    final CharSequence[] items = { "Edit Profile", "Forum Settings", "Feedback", "Cancel" };
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Settings");
                    final Activity activity = getActivity();
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            Intent intent;
                            switch(item) {
                                case 0:
                                    intent = new Intent(activity, EditUserProfileActivity.class);
                                    startActivity(intent);
                                    break;

                                case 1:
                                    intent = new Intent(activity, ForumPreferencesActivity.class);
                                    startActivity(intent);
                                    break;

                                case 2:
                                    intent = new Intent(activity, FeedbackActivity.class);
                                    startActivity(intent);
                                    break;

                                case 3: // Cancel
                                default:
                                    break;
                            }
                        }
                    });
                    builder.setCancelable(true);
                    builder.show();

                } else if (section.title.equalsIgnoreCase("Feedback")) {

                    // Launch the feedback activity
                    startActivity(new Intent(getActivity(), FeedbackActivity.class));

                } else if (section.title.equalsIgnoreCase("Contact Us")) {

                    // Build the url to the contact portal in the web site
                    String url = "https://" + (AppProperties.property(getActivity(), "AppName").toLowerCase() + ".com/contact");

                    // Launch the web view activity
                    Intent intent = new Intent(getActivity(), DTWebViewActivity.class);
                    intent.putExtra("com.syrefen.dentaltown.WEBDOC", url);
                    intent.putExtra("activityLabel", "Contact Us");
                    getActivity().startActivity(intent);

                } else if (section.title.equalsIgnoreCase("View Changes History")) {

                    ChangeLog cl = new ChangeLog(getActivity());
                    cl.getFullLogDialog().show();

                } else if (section.title.equalsIgnoreCase("Switch to Production")) {

                    setApiEnvironment(true);

                } else if (section.title.equalsIgnoreCase("Switch to Staging")) {

                    setApiEnvironment(false);

                }
            }
        }
    }


    /****************************************************************************************************
     ** User profile information is downloaded in the background. If we perform this check without
     * verifying that we have an actual profile, the singleton load may have not completed yet.
     ****************************************************************************************************/
    private void recheckUserProfile() {
        // Starts the background profile fetch, then polls every two seconds until the profile
        // arrives. The poll stops when the profile is loaded, an upgrade is required, the list is
        // rebuilt or the fragment is destroyed.
        User.checkUserProfile(getActivity());
        profileCheckHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                User user = User.getInstance();
                if (user.userProfile != null)
                    loadUserProfileAvatar();
                else {
                    // When an upgrade is needed an alert is shown elsewhere, so polling stops here
                    // and the avatar keeps its placeholder.
                    if (!user.isUpgradeNeeded) // If upgrade is needed, an alert pops up. Don't bother with loading the profile
                        recheckUserProfile();
                }
            }
        }, 2000);
    }


    /****************************************************************************************************
     ** Fill the avatar of the logged in user
     ****************************************************************************************************/
    private void loadUserProfileAvatar() {

        // Load the avatar
        User user = User.getInstance();
        UserProfile userProfile = user.userProfile;
        ImageView img = (ImageView) headerView.findViewById(R.id.MoreHeaderImageView);
        // Shows the placeholder first so a missing or failing avatar still leaves an image in the
        // header.
        img.setImageResource(R.drawable.user_100);
        if (userProfile.avatar != null && !userProfile.avatar.isEmpty()) {
            ImageLoader.getInstance().displayImage(ApiUtility.getUserUploadsUrl(getActivity()) + user.userId + "/avatars/" + userProfile.avatar, img, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    // Whether the full-size load fails or succeeds, a second request for the
                    // mid-size variant follows, and whatever that request loads is what ends up in
                    // the view.
                    loadUserProfileAvatarMid();
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    loadUserProfileAvatarMid();
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            });
        }
    }


    /****************************************************************************************************
     ** Load the mid-size version of the user's avatar image.
     ****************************************************************************************************/
    private void loadUserProfileAvatarMid() {

        // Load the avatar
        User user = User.getInstance();
        UserProfile userProfile = user.userProfile;

        ImageView avatarView = (ImageView) headerView.findViewById(R.id.MoreHeaderImageView);
        ImageLoader imageLoader = ImageLoader.getInstance();

        // Rechecked here because this runs from a loader callback after the profile may have been
        // cleared by a logout.
        if (userProfile == null) return;
        if (userProfile.avatar == null) return;
        // The mid-size filename is built by injecting "_mid" at the dot; the exact placement
        // depends on StringUtility.injectString.
        imageLoader.displayImage(
                ApiUtility.getUserUploadsUrl(getActivity()) + user.userId + "/avatars/" +
                StringUtility.injectString(userProfile.avatar, "_mid", "."),
            avatarView, new ImageLoadingListener() {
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


    /****************************************************************************************************
     ** Called when the fragment is destroyed; a pending profile check ends with it.
     ****************************************************************************************************/
    @Override
    public void onDestroy() {
        profileCheckHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /****************************************************************************************************
     ** Method invoked on a swipe update.
     ****************************************************************************************************/
    @Override
    public void onRefresh() {
        super.onRefresh();
        setupMoreList();
    }


    /****************************************************************************************************
     ** Called when the tab is selected.
     ****************************************************************************************************/
    @Override
    public void onTabSelected(boolean forceRefresh) {
        // The adapter is created in onViewCreated, so a tab selection before the view exists is
        // ignored rather than dereferencing a null adapter.
        if (adapter != null) {
            setupMoreList();
        }
    }


    /****************************************************************************************************
     ** Method invoked to load more posts to the list.
     ****************************************************************************************************/
    @Override
    public void loadMore() {
    }


    /****************************************************************************************************
     ** Called when this tab has been unselected.
     ****************************************************************************************************/
    public void onSectionUnselected() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            setRefreshing(false);
        }
    }


    /****************************************************************************************************
     ** Called when the tab is reselected by the user.
     ****************************************************************************************************/
    @Override
    public void onTabReselected() {
        scrollToTop();
    }


    /****************************************************************************************************
     ** Sets the API environment to the one identified.
     ****************************************************************************************************/
    private void setApiEnvironment(boolean isProduction) {
        // Store the selected option and logout the user
        SharedPreferences preferences = getActivity().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Switching environments writes the flag with apply() and then logs out, so credentials
        // issued by one environment are not reused against the other.
        editor.putBoolean("UseProductionApis", isProduction).apply();
        logoutUser();
    }


    /****************************************************************************************************
     ** Logout of the application.
     ****************************************************************************************************/
    private void logoutUser() {
        // Get the user identity information
        User user = User.getInstance();

        // Reset the user if it was logged in
        SharedPreferences userPreference = getActivity().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userPreference.edit();
        // Fields are blanked rather than removed, and memberId becomes "0", so readers of these
        // keys see empty or zero values instead of missing ones. commit() writes synchronously
        // before the in-memory user is cleared.
        editor.putString("token", "");
        editor.putString("username", "");
        editor.putString("password", "");
        editor.putString("memberId", "0");
        editor.putBoolean("isAdmin", false);
        editor.putBoolean("isVerified", false);
        editor.commit();
        user.logout();

        // Reset the main activity
        ((MainActivity)getActivity()).reset();

        // Regenerate the list
        setupMoreList();
    }
}
