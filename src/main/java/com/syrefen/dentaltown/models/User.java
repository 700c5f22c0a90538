/*
 * Holds the signed-in member's session in one shared instance and loads that member's profile from
 * the server. checkUserProfile restores username, token and member id from the "UserPreferences"
 * store when no one is logged in, then calls getUserProfile. getUserProfile reads the admin,
 * verified and timeout flags from the same store and requests "jGetUserByID". On success it stores
 * a UserProfile, fetches the unread message count and registers the device through Parse and
 * "jAddUpdateDevice". requestUploadToken logs in again with stored credentials to get a separate
 * upload token, which getUploadToken returns. All server results arrive in callbacks, so fields
 * change only after the request completes.
 */
package com.syrefen.dentaltown.models;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.JsonUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.loopj.android.http.RequestParams;
import com.parse.ParseInstallation;

import java.util.Date;
import java.util.Locale;

public class User {

    /**
     * Created when the class loads, so getInstance has no lazy setup and returns this same object
     * on every call.
     */
    public static final User instance = new User();
    public Date loginTime;
    public String username;
    public String token;
    public String userId;
    public String deviceToken;
    /**
     * These three flags come from preferences in getUserProfile, not from the server, and logout
     * resets them to false.
     */
    public Boolean isAdmin = false;
    public Boolean isVerified = false;
    public Boolean isTimeout = false;
    /**
     * Written by the getMessageCount callback and reset to 0 by logout.
     */
    public int privateMessageCount = 0;
    /**
     * Null until a profile load starts. It becomes null again after a failed load or logout, and
     * checkUserProfile reloads only while it is null.
     */
    public UserProfile userProfile = null;
    public Boolean isUpgradeNeeded = false;
    /**
     * Kept apart from token: only requestUploadToken and setUploadToken change it, and logout
     * leaves it as it is.
     */
    public String uploadToken;

    protected User () {
    }

    public static synchronized User getInstance() {
        return instance;
    }

    /**
     * Returns at once and fills the profile later. Nothing happens when activity is null or userId
     * is null, empty or "0"; "0" is the default checkUserProfile uses when no member id is saved.
     */
    public void getUserProfile(final Activity activity){
        if(activity != null) {
            if(userId != null && !userId.isEmpty()  && !"0".equals(userId)) {
                // An empty placeholder is set before the request, so checkUserProfile sees a
                // non-null profile and does not start a second load while this one runs.
                getInstance().userProfile = new UserProfile();
                Log.d("Dentaltown", "Get User Profile");

                SharedPreferences prefs = activity.getSharedPreferences("UserPreferences", android.content.Context.MODE_PRIVATE);
                isAdmin = prefs.getBoolean("isAdmin", false);
                isVerified = prefs.getBoolean("isVerified", false);
                isTimeout = prefs.getBoolean("isTimeout", false);

                RequestParams params = new RequestParams();
                params.put("userID", userId);

                RestClient restClient = new RestClient(activity);
                restClient.get("jGetUserByID", params, new RestClientResponseHandler() {
                    @Override
                    public void onSuccess(JsonObject jO) {
                        // "MemberInfo" holds rows, and each row is a positional array. If it is
                        // missing or empty, the code only logs, and the empty placeholder stays in
                        // place.
                        JsonArray array = jO.getAsJsonArray("MemberInfo");
                        if(array != null && array.size() > 0) {
                            final UserProfile newProfile = new UserProfile();

                            // Every row writes into the same newProfile and repeats the message
                            // count and device registration, so with several rows the values from
                            // the last row remain.
                            for (int i = 0; i < array.size(); i++) {

                                JsonArray obj = array.get(i).getAsJsonArray();

                                // Columns are read by position. Columns 10-12, 31 and 39-41 are
                                // skipped, so signature, signatureImage, signatureImageUrl and
                                // isFollowed stay null. A column inserted on the server would
                                // shift every later field.
                                newProfile.userId = JsonUtility.parseString(obj, 0);
                                newProfile.username = JsonUtility.parseString(obj, 1);
                                newProfile.email = JsonUtility.parseString(obj, 2);
                                newProfile.displayName = JsonUtility.parseString(obj, 3);
                                newProfile.name = JsonUtility.parseString(obj, 4);
                                newProfile.location = JsonUtility.parseString(obj, 5);
                                newProfile.occupation = JsonUtility.parseString(obj, 6);
                                newProfile.homePage = JsonUtility.parseString(obj, 7);
                                newProfile.graduationSchool = JsonUtility.parseString(obj, 8);
                                newProfile.companyName = JsonUtility.parseString(obj, 9);
                                newProfile.showSignatureText = JsonUtility.parseBoolean(obj, 13);
                                newProfile.showSignatureImage = JsonUtility.parseBoolean(obj, 14);
                                newProfile.avatar = JsonUtility.parseString(obj, 15);
                                newProfile.postsPerPage = JsonUtility.parseString(obj, 16);
                                newProfile.isDecending = JsonUtility.parseBoolean(obj, 17);
                                newProfile.allowEmail = JsonUtility.parseBoolean(obj, 18);
                                newProfile.meritBadges = JsonUtility.parseString(obj, 19);
                                newProfile.isBanned = JsonUtility.parseBoolean(obj, 20);
                                newProfile.isActive = JsonUtility.parseBoolean(obj, 21);
                                newProfile.lastPostDate = JsonUtility.parseString(obj, 22);
                                newProfile.joinDate = JsonUtility.parseString(obj, 23);
                                newProfile.lastVisitedDate = JsonUtility.parseString(obj, 24);
                                newProfile.bannedDate = JsonUtility.parseString(obj, 25);
                                newProfile.postCount = JsonUtility.parseString(obj, 26);
                                newProfile.pm_email = JsonUtility.parseBoolean(obj, 27);
                                newProfile.showImageTab = JsonUtility.parseBoolean(obj, 28);
                                newProfile.hasDirectory = JsonUtility.parseString(obj, 29);
                                newProfile.isVerified = JsonUtility.parseBoolean(obj, 30);
                                newProfile.movies = JsonUtility.parseString(obj, 32);
                                newProfile.books = JsonUtility.parseString(obj, 33);
                                newProfile.music = JsonUtility.parseString(obj, 34);
                                newProfile.tv = JsonUtility.parseString(obj, 35);
                                newProfile.sports = JsonUtility.parseString(obj, 36);
                                newProfile.additionalInterests = JsonUtility.parseString(obj, 37);
                                newProfile.blockedByUser = JsonUtility.parseBoolean(obj, 38);
                                newProfile.locationID = JsonUtility.parseString(obj, 42);
                                newProfile.actualLocation = JsonUtility.parseString(obj, 43);

                                // A user is never shown as blocked on their own profile
                                if (newProfile.userId.equals(User.this.userId)) {
                                    newProfile.blockedByUser = false;
                                }

                                User.getInstance().userProfile = newProfile;

                                // The message count is fetched only after a profile row has been
                                // parsed, so a failed profile load also skips it.
                                getMessageCount(activity);

                                ParseInstallation pI = ParseInstallation.getCurrentInstallation();

                                // The token comes from the Parse installation's "deviceToken"
                                // entry. Parse's get returns null when that key is absent, and
                                // null is then sent as deviceID.
                                deviceToken = (String)pI.get("deviceToken");
                                // Tags the installation with the member id and saves it in the
                                // background, without waiting for the result.
                                pI.put("userId", User.getInstance().userProfile.userId);
                                pI.saveInBackground();

                                // Register this device for the member
                                RequestParams params = new RequestParams();
                                params.put("deviceID", deviceToken);
                                params.put("memberID", newProfile.userId);
                                params.put("siteID", AppProperties.property(activity, "SiteId"));
                                params.put("deviceType", "2");
                                // Joins build fields with spaces, e.g. device, model,
                                // manufacturer, product and SDK level 30 become one string ending
                                // in " 30".
                                params.put("deviceName", android.os.Build.DEVICE + " " + android.os.Build.MODEL + " " + android.os.Build.MANUFACTURER + " " + android.os.Build.PRODUCT + " " + android.os.Build.VERSION.SDK_INT);
                                params.put("deviceLanguage", Locale.getDefault().toString());

                                RestClient restClient = new RestClient(activity);
                                // Both handlers are empty, so the outcome of device registration
                                // has no effect on the session.
                                restClient.post("jAddUpdateDevice", params, new RestClientResponseHandler() {
                                    @Override
                                    public void onSuccess(JsonObject jO) {
                                    }
                                    @Override
                                    public void onFailure() {
                                    }
                                });
                            }
                        } else {
                            Log.d("Dentaltown", "User Profile Array is null");
                        }
                    }
                    @Override
                    public void onFailure() {
                        Log.d("Dentaltown", "Get User Profile Failed");
                        // Resetting to null lets the next checkUserProfile call try the load
                        // again.
                        getInstance().userProfile = null;
                    }
                });
            }
        }
    }

    /**
     * Sends the current userId without checking login. The callback stores the "messageCnt" value
     * on the shared instance.
     */
    public void getMessageCount(final Activity activity){
        Log.d("Dentaltown", "Get Message Count: " + userId);
        RequestParams params = new RequestParams();
        params.put("userId", userId);

        RestClient restClient = new RestClient(activity);
        restClient.get("jGetNewMessageCount", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject jO) {
                JsonPrimitive obj = jO.getAsJsonPrimitive("messageCnt");
                getInstance().privateMessageCount = obj.getAsInt();
                Log.d("Dentaltown", "Get Message Count -> " + privateMessageCount);
            }
            @Override
            public void onFailure() {
                Log.d("Dentaltown", "Get Message Count Failed");
            }
        });
    }

    /**
     * True only when username, token and userId are all non-null and non-empty. After logout all
     * three are "", so this returns false.
     */
    public Boolean isLoggedIn(){
        if (username != null && username.length() > 0 && token != null && !token.isEmpty() && userId != null && userId.length() > 0){
            return true;
        }
        return false;
    }

    /**
     * Clears the session in memory only. Saved preferences, deviceToken and uploadToken keep their
     * values.
     */
    public void logout(){
        username = "";
        userId = "";
        token = "";
        isAdmin = false;
        isVerified = false;
        isTimeout = false;
        privateMessageCount = 0;
        userProfile = null;
        loginTime = null;
    }

    /**
     * Acts only when no profile is held. Credentials are reloaded from preferences only when not
     * logged in, and memberId defaults to "0", which makes getUserProfile do nothing.
     */
    public static void checkUserProfile(Activity activity) {
        User user = User.getInstance();
        if (user.userProfile == null) {
            if (! user.isLoggedIn()) {
                SharedPreferences prefs = activity.getSharedPreferences("UserPreferences",Context.MODE_PRIVATE);
                user.username = prefs.getString("username", "");
                user.token = prefs.getString("token", "");
                user.userId = prefs.getString("memberId", "0");
            }
            user.getUserProfile(activity);
        }
    }

    /**
     * True when no member is logged in or the member is an admin. isAdmin reflects the preference
     * value loaded by getUserProfile.
     */
    public static boolean adExempt() {
        User userInstance = User.getInstance();
        return userInstance == null || !userInstance.isLoggedIn() || userInstance.isAdmin;
    }

    /**
     * Uses the username and password saved in preferences and posts "jLoginMember". A token is
     * kept only when status and memberID are both positive. For example, status 1 with memberID 42
     * stores the token, while status 0 leaves the previous uploadToken unchanged.
     */
    public void requestUploadToken(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("UserPreferences",Context.MODE_PRIVATE);
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        if (username.length() > 0 && password.length() > 0){
            RequestParams params = new RequestParams();
            params.put("siteid", AppProperties.property(activity, "SiteId"));
            params.put("pswd", password);
            params.put("login", username);

            RestClient restClient = new RestClient(activity);
            restClient.requestingUploadToken = true;
            restClient.post(false, "jLoginMember", params, new RestClientResponseHandler() {
                @Override
                public void onFinish() {
                }
                @Override
                public void onSuccess(JsonObject jO) {
                    Log.d( " NOW WHAT", "Login response received" );

                    JsonObject jsonObj = jO.getAsJsonObject("login");
                    if (jsonObj != null) {
                        int status = jsonObj.getAsJsonPrimitive("status").getAsInt();
                        int memberId = jsonObj.getAsJsonPrimitive("memberID").getAsInt();
                        if (status > 0 && memberId > 0) {
                            String token = jsonObj.getAsJsonPrimitive("token").getAsString();
                            uploadToken = token;
                            setUploadToken(token);
                        }
                    }
                }
                @Override
                public void onFailure() {
                    // A failed request clears any earlier upload token.
                    setUploadToken(null);
                }
            });

        } else {
            Log.d("Dentaltown", "Username or Password is length of 0");
        }
    }

    public void setUploadToken(String token) {
        uploadToken = token;
    }

    /**
     * Returns the last stored token without starting a request, so it is null until
     * requestUploadToken succeeds.
     */
    public String getUploadToken(Activity activity) {

        Log.d(" UPLOAD TOKEN", "" + (uploadToken != null));

        return uploadToken;
    }
}
