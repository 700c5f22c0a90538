/*
 * Shows a member's profile. The user id from the intent is sent to the jGetUserByID call. The
 * positional MemberInfo row in the response fills userProfile, and setupProfileHeader copies it
 * into the header views, while the hosted UserProfileFragment gets the block and follow states.
 * Menu actions open editing, messaging or the avatar viewer, or call toggleBlocked and
 * toggleFollowed, which change local state only after the server call succeeds. userProfile,
 * userIsBlocked and midLoaded are written by the response and image callbacks and read by the menu
 * and click handlers.
 */
package com.syrefen.dentaltown;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.syrefen.dentaltown.fragments.LoginFragment;
import com.syrefen.dentaltown.fragments.UserProfileFragment;
import com.syrefen.dentaltown.models.DT_Message;
import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.models.UserProfile;
import com.syrefen.dentaltown.utils.ApiUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.syrefen.dentaltown.utils.StringUtility;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class UserProfileActivity extends DT_Activity {

    /**
     * Intent extra key holding the id of the member to show; onCreate reads it once into userId,
     * which every server call here then uses.
     */
    public final static String USER_ID = "com.syrefen.dentaltown.USER_PROFILE_ID";
    public final static String USER_PROFILE = "com.syrefen.dentaltown.USER_PROFILE";

    /**
     * Replaced wholesale by each getUserProfile response, and by User.getInstance().userProfile in
     * onResume when the profile is the signed-in user's own; never left null after onCreate.
     */
    public UserProfile userProfile;
    private String userId;
    private View headerView;

    private UserProfileFragment fragment;
    /**
     * Local mirror of the server's blocked flag: set from the profile response and flipped only
     * when a jBlockUser call succeeds, so it decides whether the next toggle sends block or
     * unblock.
     */
    private boolean userIsBlocked;

    /**
     * True only after the mid-size avatar has finished loading; setupProfileHeader resets it to
     * false on every redraw so the viewer falls back to the full-size URL until then.
     */
    private boolean midLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        Intent intent = getIntent();
        userId = intent.getStringExtra(USER_ID);

        // A fresh start adds a new fragment under the "userprofile" tag; after recreation the
        // framework has already restored that fragment, so it is looked up by the same tag instead
        // of adding a duplicate.
        if (savedInstanceState == null) {
            fragment = UserProfileFragment.newInstance(userId, "");
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.user_profile_container, fragment, "userprofile").commit();
        } else {
            fragment = (UserProfileFragment) getSupportFragmentManager().findFragmentByTag("userprofile");
        }

        // The header is looked up once here, but setupProfileHeader retries the lookup if this
        // returns null.
        headerView = findViewById(R.id.UserProfileLayout);
        if(userProfile == null)
            userProfile = new UserProfile();
        // The profile is fetched on every onCreate, including after recreation; until the response
        // arrives userProfile stays the empty object created just above.
        getUserProfile();
    }


    @Override
    public void onContentChanged() {
        // The toolbar field is inherited from DT_Activity; Up navigation is enabled only when it
        // and the support action bar both exist.
        super.onContentChanged();
        if (toolbar != null && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items itself; returning true still lets the menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id){
            // The edit screen is opened with no extras.
            case R.id.action_edit:
                Intent startEditingProfileIntent = new Intent(this, EditUserProfileActivity.class);
                startActivity(startEditingProfileIntent);
                return true;
            case R.id.action_message:
                // The draft message carries the signed-in user as sender and this profile as
                // recipient, including its pm_email flag, for PostNewMessageActivity to fill in.
                if(userProfile != null){
                    User currentUser = User.getInstance();

                    Intent sendMessageIntent = new Intent(UserProfileActivity.this, PostNewMessageActivity.class);
                    DT_Message newMessage = new DT_Message();
                    newMessage.senderId = currentUser.userId;
                    newMessage.recipientId = userProfile.userId;
                    newMessage.displayName = userProfile.displayName;
                    newMessage.pmEmail = userProfile.pm_email;

                    sendMessageIntent.putExtra("com.syrefen.dentaltown.MESSAGE", newMessage);
                    startActivity(sendMessageIntent);
                }
                // Unlike the other cases this breaks instead of returning, so the result comes
                // from the superclass handler at the end.
                break;
            case R.id.action_follow:
                toggleFollowed();
                return true;
            case R.id.action_block:
                toggleBlocked();
                return true;
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                            // Add all of this activity's parents to the back stack
                            .addNextIntentWithParentStack(upIntent)
                                    // Navigate up to the closest parent
                            .startActivities();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    onBackPressed();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDialogPositiveClick(AppCompatDialogFragment dialog){
        // Exact class comparison: only a LoginFragment dialog triggers a refresh, not a subclass
        // of it. Confirming the login dialog reloads the fragment's content.
        if(dialog.getClass() == LoginFragment.class)
            fragment.onRefresh();
    }

    @Override
    public void onDialogNegativeClick(AppCompatDialogFragment dialog){
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes only when userProfile already has a userId, for example after getUserProfile has
        // filled it, and that id matches the signed-in user case-insensitively. The header is then
        // redrawn from the singleton's profile instead of the last server response.
        if(userProfile != null && userProfile.userId != null && User.getInstance().userId.equalsIgnoreCase(userProfile.userId)){
            MainApplication gaApp = (MainApplication) getApplication();
            gaApp.sendGAScreenName("User Profile - " + userProfile.userId);
            userProfile = User.getInstance().userProfile;
            setupProfileHeader();
        }
    }

    public void getUserProfile(){

        RequestParams params = new RequestParams();
        // The id from the intent is sent as the "userID" request parameter.
        params.put("userID", userId);


        RestClient restClient = new RestClient(UserProfileActivity.this);
        restClient.get("jGetUserByID", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject result) {

                Log.d("Dentaltown", "UserProfile: getUserProfile: success");
                // A new object is created for every successful response, so a row missing from the
                // response leaves every field at the UserProfile default instead of the previous
                // value.
                userProfile = new UserProfile();

                JsonArray userInfoArray = result.getAsJsonArray("MemberInfo");
                if (userInfoArray != null && userInfoArray.size() > 0) {
                    // Every row overwrites the same fields, so with several rows the last one
                    // wins. Each row must have at least 44 entries, since index 43 is read.
                    for (int i = 0; i < userInfoArray.size(); i++) {
                        JsonArray userInfo = userInfoArray.get(i).getAsJsonArray();
                        // Fields are read by fixed position, and only the listed indexes are used.
                        // A JSON null becomes "" for text fields and false for boolean fields, so
                        // the header never receives null from these positions.
                        userProfile.userId = (userInfo.get(0).isJsonNull()) ? "" : userInfo.get(0).getAsString();
                        userProfile.username = (userInfo.get(1).isJsonNull()) ? "" : userInfo.get(1).getAsString();
                        userProfile.email = (userInfo.get(2).isJsonNull()) ? "" : userInfo.get(2).getAsString();
                        userProfile.displayName = (userInfo.get(3).isJsonNull()) ? "" : userInfo.get(3).getAsString();
                        userProfile.name = (userInfo.get(4).isJsonNull()) ? "" : userInfo.get(4).getAsString();
                        userProfile.location = (userInfo.get(5).isJsonNull()) ? "" : userInfo.get(5).getAsString();
                        userProfile.occupation = (userInfo.get(6).isJsonNull()) ? "" : userInfo.get(6).getAsString();
                        userProfile.homePage = (userInfo.get(7).isJsonNull()) ? "" : userInfo.get(7).getAsString();
                        userProfile.graduationSchool = (userInfo.get(8).isJsonNull()) ? "" : userInfo.get(8).getAsString();
                        userProfile.companyName = (userInfo.get(9).isJsonNull()) ? "" : userInfo.get(9).getAsString();
                        userProfile.showSignatureText = (userInfo.get(13).isJsonNull()) ? false : userInfo.get(13).getAsBoolean();
                        userProfile.showSignatureImage = (userInfo.get(14).isJsonNull()) ? false : userInfo.get(14).getAsBoolean();
                        userProfile.avatar = (userInfo.get(15).isJsonNull()) ? "" : userInfo.get(15).getAsString();
                        userProfile.postsPerPage = (userInfo.get(16).isJsonNull()) ? "" : userInfo.get(16).getAsString();
                        userProfile.isDecending = (userInfo.get(17).isJsonNull()) ? false : userInfo.get(17).getAsBoolean();
                        userProfile.allowEmail = (userInfo.get(18).isJsonNull()) ? false : userInfo.get(18).getAsBoolean();
                        userProfile.meritBadges = (userInfo.get(19).isJsonNull()) ? "" : userInfo.get(19).getAsString();
                        userProfile.isBanned = (userInfo.get(20).isJsonNull()) ? false : userInfo.get(20).getAsBoolean();
                        userProfile.isActive = (userInfo.get(21).isJsonNull()) ? false : userInfo.get(21).getAsBoolean();
                        userProfile.lastPostDate = (userInfo.get(22).isJsonNull()) ? "" : userInfo.get(22).getAsString();
                        userProfile.joinDate = (userInfo.get(23).isJsonNull()) ? "" : userInfo.get(23).getAsString();
                        userProfile.lastVisitedDate = (userInfo.get(24).isJsonNull()) ? "" : userInfo.get(24).getAsString();
                        userProfile.bannedDate = (userInfo.get(25).isJsonNull()) ? "" : userInfo.get(25).getAsString();
                        userProfile.postCount = (userInfo.get(26).isJsonNull()) ? "" : userInfo.get(26).getAsString();
                        userProfile.pm_email = (userInfo.get(27).isJsonNull()) ? false : userInfo.get(27).getAsBoolean();
                        userProfile.showImageTab = (userInfo.get(28).isJsonNull()) ? false : userInfo.get(28).getAsBoolean();
                        userProfile.hasDirectory = (userInfo.get(29).isJsonNull()) ? "" : userInfo.get(29).getAsString();
                        userProfile.isVerified = (userInfo.get(30).isJsonNull()) ? false : userInfo.get(30).getAsBoolean();
                        userProfile.isFollowed = (userInfo.get(31).isJsonNull()) ? false : userInfo.get(31).getAsBoolean();
                        userProfile.blockedByUser = (userInfo.get(38).isJsonNull()) ? false : userInfo.get(38).getAsBoolean();
                        userProfile.locationID = (userInfo.get(42).isJsonNull()) ? "" : userInfo.get(42).getAsString();
                        userProfile.actualLocation = (userInfo.get(43).isJsonNull()) ? "" : userInfo.get(43).getAsString();

                        // The blocked state is copied out of the profile so that toggleBlocked can
                        // flip it independently of userProfile.
                        userIsBlocked = userProfile.blockedByUser;
                        setupProfileHeader();
                        fragment.updateBlockButton(userIsBlocked);
                        fragment.updateFollowButton(userProfile.isFollowed);
                    }
                }
                else
                    Log.d("Dentaltown", "User Profile Array is null");
                // Runs even when MemberInfo is absent or empty, so the header is cleared to the
                // blank profile instead of keeping stale text.
                setupProfileHeader();
            }

            @Override
            public void onFailure() {
                //TODO: Some better popup/error message
                Log.d("Dentaltown", "Get User Profile Failed");
                // On failure the header is also redrawn from an empty profile, so it shows blanks
                // rather than an earlier user's data.
                userProfile = new UserProfile();
                setupProfileHeader();
            }
        });
    }

    public void setupProfileHeader(){

        // headerView may be null when the layout was not ready in onCreate; if a second lookup
        // also fails, nothing is drawn and the avatar click handler is not set.
        if(headerView == null){
            headerView = findViewById(R.id.UserProfileLayout);
            if(headerView == null)
                return;
        }

        // Name, location, join date, last post and post count are always shown, even when empty.
        // Occupation, school and company are hidden with GONE when null or empty, so their rows
        // take no space.
        TextView user = (TextView) headerView.findViewById(R.id.UserProfileUsername);
        user.setText(userProfile.displayName);

        TextView locationView = (TextView) headerView.findViewById(R.id.UserProfileLocation);
        locationView.setText(userProfile.location);

        TextView titleView = (TextView) headerView.findViewById(R.id.UserProfileTitle);
        titleView.setText(userProfile.occupation);
        titleView.setVisibility((userProfile.occupation != null && !userProfile.occupation.isEmpty()) ? View.VISIBLE : View.GONE);

        TextView educationView = (TextView) headerView.findViewById(R.id.UserProfileEducation);
        educationView.setText(userProfile.graduationSchool);
        educationView.setVisibility((userProfile.graduationSchool != null && !userProfile.graduationSchool.isEmpty()) ? View.VISIBLE : View.GONE);

        TextView companyView = (TextView) headerView.findViewById(R.id.UserProfileCompany);
        companyView.setText(userProfile.companyName);
        companyView.setVisibility((userProfile.companyName != null && !userProfile.companyName.isEmpty())? View.VISIBLE : View.GONE);

        TextView joinedView = (TextView) headerView.findViewById(R.id.UserProfileJoined);
        joinedView.setText(userProfile.joinDate);

        TextView lastPostedView = (TextView) headerView.findViewById(R.id.UserProfileLastPost);
        lastPostedView.setText(userProfile.lastPostDate);

        TextView postCountView = (TextView) headerView.findViewById(R.id.UserProfilePostCount);
        postCountView.setText(userProfile.postCount);

        final ImageView imageView = (ImageView) headerView.findViewById(R.id.UserProfileImageView);

        midLoaded = false;

        // A null avatar is normalised to "" so the empty check below and viewUserProfileImage both
        // treat it as "no avatar".
        if(userProfile.avatar == null)
            userProfile.avatar = "";
        if(userProfile.avatar.isEmpty()) {
            // With no avatar, a bundled placeholder is shown and midLoaded stays false.
            imageView.setImageResource(R.drawable.user_100);
        }
        else{
            // Load the full avatar first, then swap in the mid-size one once it is shown
            String avatarURL = ApiUtility.getUserUploadsUrl(UserProfileActivity.this) + userProfile.userId + "/avatars/" + userProfile.avatar;

            ImageLoader.getInstance().displayImage(avatarURL, imageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Only a failed full-size load restores the placeholder; the mid-size request
                    // is made only from onLoadingComplete, so a failure here means no second
                    // request.
                    imageView.setImageResource(R.drawable.user_100);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    loadUserProfileAvatarMid(imageView);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }

        // The click listener is attached on every redraw, replacing the previous one on the same
        // view.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewUserProfileImage();
            }
        });

    }

    private void viewUserProfileImage(){
        // Without an avatar name there is nothing to open, so tapping the placeholder does
        // nothing.
        if(userProfile == null || userProfile.avatar == null || userProfile.avatar.isEmpty())
            return;

        String imageURL;
        if(midLoaded){
            // The mid-size file name comes from StringUtility.injectString applied to the avatar
            // name with the "_mid" marker and "." as arguments, the same name
            // loadUserProfileAvatarMid requested.
            imageURL = ApiUtility.getUserUploadsUrl(UserProfileActivity.this) + userProfile.userId + "/avatars/" + StringUtility.injectString(userProfile.avatar, "_mid", ".");
        }
        else
            imageURL = ApiUtility.getUserUploadsUrl(UserProfileActivity.this) + userProfile.userId + "/avatars/" + userProfile.avatar;

        Intent startViewer = new Intent(this, ImageViewerActivity.class);
        startViewer.putExtra("com.syrefen.dentaltown.IMAGE_URL", imageURL);
        startActivity(startViewer);
    }

    public void toggleBlocked(){

        // The action word feeds both toasts. For example "block" becomes "blocked" by adding "ed".
        final String blockAction = (userIsBlocked) ? "unblock" : "block";
        final Context context = this;
        getSharedPreferences("UserPreferences", MODE_PRIVATE);

        final RequestParams params = new RequestParams();
        RestClient restClient = new RestClient(this);

        JsonObject args = new JsonObject();
        JsonObject jObject = new JsonObject();
        args.addProperty("blockedUserID", userId);
        // isBlocked carries the requested new state as the strings "True" or "False", the opposite
        // of the current userIsBlocked.
        args.addProperty("isBlocked", (userIsBlocked ? "False" : "True"));
        jObject.add("args", args);
        // The arguments go to the server as a single "args" parameter holding the JSON text
        // {"args":{"blockedUserID":…,"isBlocked":…}}.
        params.put("args", jObject.toString());

        restClient.get("jBlockUser", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject result) {
                Log.d("RESPONSE?", result.toString());
                // A successful HTTP response can still report failure through an "error" field; in
                // that case the local flag and button are left unchanged.
                if (result.getAsJsonPrimitive("error") != null) {
                    Toast toast = Toast.makeText(context, "There was an error trying to " + blockAction + " this user. Please try again later or contact support@helpdesk.example if the problem persists.", Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    Toast toast = Toast.makeText(context, "You have now " + blockAction + "ed this user.", Toast.LENGTH_LONG);
                    toast.show();
                    // The flag is flipped only here, so a failed call leaves the next toggle
                    // sending the same action again.
                    userIsBlocked = !userIsBlocked;
                    fragment.updateBlockButton(userIsBlocked);
                }
            }

            @Override
            public void onFailure() {
                Toast toast = Toast.makeText(context, "There was an error trying to " + blockAction + " this user. Please try again later or contact support@helpdesk.example if the problem persists.", Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    public void toggleFollowed(){

        SharedPreferences settings = getSharedPreferences("UserPreferences", MODE_PRIVATE);


        final RequestParams params = new RequestParams();
        // The follower id comes from the stored "memberId" preference, falling back to "" when it
        // is missing.
        params.put("userID", settings.getString("memberId", ""));
        params.put("subscribedID", userProfile.userId);

        RestClient restClient = new RestClient(this);
        // The action is the opposite of the current isFollowed: subscribe when not followed,
        // delete the subscription when followed.
        final Boolean follow = !userProfile.isFollowed;
        if(follow){
            // Following creates a "U" subscription with email set to "1".
            params.put("subType", "U");
            params.put("email", "1");

            final Context context = this;

            restClient.get("jSubscribe", params, new RestClientResponseHandler() {
                @Override
                public void onSuccess(JsonObject result) {
                    //TODO: handle if there was no results from the call, or if it was a failed attempt
                    fragment.updateFollowButton(follow);
                    Toast toast = Toast.makeText(context, "You are now following this user.", Toast.LENGTH_LONG);
                    toast.show();
                    // isFollowed changes only in the success callback, so a failed request keeps
                    // the next tap sending the same action.
                    userProfile.isFollowed = true;
                }

                @Override
                public void onFailure() {
                    Toast toast = Toast.makeText(context, "There was an error trying to follow this user. Please try again later or contact support@helpdesk.example if the problem persists.", Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        } else{
            // Unfollowing passes the same ids with the type under the name "subscriptionType".
            params.put("subscriptionType", "U");

            final Context context = this;

            restClient.get("jSubsDeleteSubscriptionBySubscribedID", params, new RestClientResponseHandler() {
                @Override
                public void onSuccess(JsonObject result) {
                    //TODO: handle if there was no results from the call, or if it was a failed attempt
                    fragment.updateFollowButton(follow);
                    Toast toast = Toast.makeText(context, "You are no longer following this user.", Toast.LENGTH_LONG);
                    toast.show();
                    userProfile.isFollowed = false;
                }

                @Override
                public void onFailure() {
                    Toast toast = Toast.makeText(context, "There was an error trying to stop following this user. Please try again later or contact support@helpdesk.example if the problem persists.", Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        }
    }

    /**
     * Called only after the full-size avatar has loaded. It requests the mid-size file into the
     * same ImageView, so the full image stays visible if this load fails.
     */
    private void loadUserProfileAvatarMid(final ImageView imageView){
        String avatarURL = ApiUtility.getUserUploadsUrl(UserProfileActivity.this) + userProfile.userId + "/avatars/" + StringUtility.injectString(userProfile.avatar, "_mid", ".");

        ImageLoader.getInstance().displayImage(avatarURL, imageView, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                //do nothing
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // From here on viewUserProfileImage opens the mid-size URL instead of the
                // full-size one.
                midLoaded = true;
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

}
