/*
 * Lets the signed-in user edit their public profile and avatar, starting from the profile object
 * held by the User singleton. onCreate binds every field and fills it in updateUI, and the update
 * button runs updateProfile, which checks the display name, writes the text into that shared
 * object and posts it as JSON to the server. The avatar goes through several steps in order: a
 * storage permission check, a gallery picker, a square UCrop crop, then a background thread that
 * decodes, scales, rotates, JPEG-compresses and Base64-encodes the image, with a Handler posting
 * the upload back to the main thread. A full-size viewer returns either a delete request or a
 * request for a new photo, and both run back through onActivityResult.
 */
package com.syrefen.dentaltown;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.models.UserProfile;
import com.syrefen.dentaltown.utils.ApiUtility;
import com.syrefen.dentaltown.utils.ImageUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.syrefen.dentaltown.utils.StringUtility;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Relies on its base activity for statusDialog, setStatusDialog, dismissStatusDialog and
 * requestPermission, which the photo and update paths call but do not define here.
 */
public class EditUserProfileActivity extends DT_Activity {

    /**
     * Request code passed to requestPermission and matched again in onRequestPermissionsResult, so
     * a grant from the user goes on to open the gallery.
     */
    private static final int REQUEST_READ_USER_PROFILE_PHOTO = 11;
    /**
     * Request code for the gallery chooser. onActivityResult tells it apart from the viewer code
     * and UCrop.REQUEST_CROP and hands its Uri to the crop step.
     */
    private static final int UPLOAD_RESULT_GALLERY_IMAGE = 8;

    /**
     * Holds a reference to the singleton's own profile object, so edits made in updateProfile or
     * after an upload change the app-wide profile, not a copy.
     */
    public UserProfile userProfile;

    private ImageView userProfileImage;
    private LinearLayout userProfileImageLayout;
    private EditText editUserProfileDisplayName;
    private TextView displayNameDisclaimer;
    private EditText editUserProfileFullName;
    private EditText editUserProfileLocation;
    private EditText editUserProfileOccupation;
    private EditText editUserProfileSchool;
    private EditText editUserProfileCompany;
    private EditText editUserProfileWebsite;
    private EditText editUserProfileMovies;
    private EditText editUserProfileBooks;
    private EditText editUserProfileMusic;
    private EditText editUserProfileTV;
    private EditText editUserProfileSports;
    private EditText editUserProfileAdditionalInterests;
    /**
     * Created on the main thread in onCreate, so the crop worker thread can post the upload and
     * its error toast back to the UI thread through it.
     */
    Handler handler;
    /**
     * Cache file UCrop writes the cropped image into. It is replaced on every call to
     * startCropActivity.
     */
    private Uri mDestinationUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must be built here on the main thread: a Handler binds to the looper of the thread that
        // creates it.
        handler = new Handler();
        // May be null. updateUI checks for that and leaves the form empty.
        userProfile = User.getInstance().userProfile;

        // Find View By Ids
        userProfileImage = (ImageView) findViewById(R.id.editUserProfileUserImage);
        userProfileImageLayout = (LinearLayout) findViewById(R.id.editUserProfileUserImageLayout);
        editUserProfileDisplayName = (EditText) findViewById(R.id.editUserProfileDisplayName);
        displayNameDisclaimer = (TextView) findViewById(R.id.displayNameDisclaimer);
        editUserProfileFullName = (EditText) findViewById(R.id.editUserProfileFullName);
        editUserProfileLocation = (EditText) findViewById(R.id.editUserProfileLocation);
        editUserProfileOccupation = (EditText) findViewById(R.id.editUserProfileOccupation);
        editUserProfileSchool = (EditText) findViewById(R.id.editUserProfileSchool);
        editUserProfileCompany = (EditText) findViewById(R.id.editUserProfileCompany);
        editUserProfileWebsite = (EditText) findViewById(R.id.editUserProfileWebsite);
        editUserProfileMovies = (EditText) findViewById(R.id.editUserProfileMovies);
        editUserProfileBooks = (EditText) findViewById(R.id.editUserProfileBooks);
        editUserProfileMusic = (EditText) findViewById(R.id.editUserProfileMusic);
        editUserProfileTV = (EditText) findViewById(R.id.editUserProfileTV);
        editUserProfileSports = (EditText) findViewById(R.id.editUserProfileSports);
        editUserProfileAdditionalInterests = (EditText) findViewById(R.id.editUserProfileAdditionalInterests);

        // Setup Listeners
        Button updateProfileButton = (Button) findViewById(R.id.editUserProfileUpdateProfile);
        // Every save goes through this one button. The options menu offers no save action.
        updateProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateProfile();
            }
        });

        // Runs last because it writes into the views found above.
        updateUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Hide all menu items for this page
        MenuItem menuItemSubmit = menu.findItem(R.id.action_submit_ad);
        // The shared main menu is inflated and each of the four items it names is hidden, so only
        // the Up arrow remains in the action bar.
        menuItemSubmit.setVisible(false);
        MenuItem menuItemSearch = menu.findItem(R.id.action_search);
        menuItemSearch.setVisible(false);
        MenuItem menuItemSettings = menu.findItem(R.id.action_preferences);
        menuItemSettings.setVisible(false);
        MenuItem menuItemNewTopic = menu.findItem(R.id.action_new_topic);
        menuItemNewTopic.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItemSelected) {
        int id = menuItemSelected.getItemId();
        final Activity activity = this;

        // The Up arrow acts exactly like the back button instead of navigating to a parent
        // activity.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_preferences) {
            // Indexes 0 and 1 match the switch cases below. "Cancel" at index 2 has no case, so
            // picking it only closes the dialog.
            final CharSequence[] items = {"Forum Settings", "Feedback", "Cancel"};
            AlertDialog.Builder builder = new AlertDialog.Builder(EditUserProfileActivity.this);
            builder.setTitle("Settings");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch(which)
                    {
                        case 0:
                            Intent forumPreferences = new Intent(activity, ForumPreferencesActivity.class);
                            startActivity(forumPreferences);
                            break;

                        case 1:
                            Intent feedback = new Intent(activity, FeedbackActivity.class);
                            startActivity(feedback);
                            break;
                    }
                }
            });
            builder.setCancelable(true);
            builder.show();

            return true;
        }

        // Any other id goes to the base activity's handling.
        return super.onOptionsItemSelected(menuItemSelected);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Does nothing when the activity has no support action bar.
     */
    public void setActionBarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Preview the user profile image in full size on the EditUserProfileImageViewerActivity
     */
    private void viewUserProfileImage() {
        Intent viewUserProfileImage = new Intent(this, EditUserProfileImageViewerActivity.class);
        // The viewer receives the whole profile, and its answer comes back to onActivityResult
        // under MainActivity.USER_PROFILE_IMAGE.
        viewUserProfileImage.putExtra("com.syrefen.dentaltown.USER_PROFILE", userProfile);
        startActivityForResult(viewUserProfileImage,MainActivity.USER_PROFILE_IMAGE);
    }

    /**
     * Update the user interface with the user's profile information.
     */
    private void updateUI() {
        if (userProfile != null) {
            // Set values
            editUserProfileDisplayName.setText(userProfile.displayName);
            // The display name can be edited only while it still equals the username. Once the two
            // differ, the field is locked and the second disclaimer explains why.
            if(userProfile.username.equals(userProfile.displayName)) {
                editUserProfileDisplayName.setEnabled(true);
                displayNameDisclaimer.setText(getString(R.string.profile_display_name_disclaimer));
            } else {
                editUserProfileDisplayName.setEnabled(false);
                displayNameDisclaimer.setText(getString(R.string.profile_display_name_disclaimer_updated));
            }
            editUserProfileFullName.setText(userProfile.name);
            editUserProfileLocation.setText(userProfile.location);
            editUserProfileOccupation.setText(userProfile.occupation);
            editUserProfileSchool.setText(userProfile.graduationSchool);
            editUserProfileCompany.setText(userProfile.companyName);
            editUserProfileWebsite.setText(userProfile.homePage);
            editUserProfileMovies.setText(userProfile.movies);
            editUserProfileBooks.setText(userProfile.books);
            editUserProfileMusic.setText(userProfile.music);
            editUserProfileTV.setText(userProfile.tv);
            editUserProfileSports.setText(userProfile.sports);
            editUserProfileAdditionalInterests.setText(userProfile.additionalInterests);

            // Load image if it exists
            if (userProfile.avatar == null || userProfile.avatar.isEmpty()) {
                userProfileImageLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updatePhoto();
                    }
                });
            } else {
                // The URL is the uploads base, then the user id, then "/avatars/", then the avatar
                // file name passed through StringUtility.injectString with "_mid" and ".".
                ImageLoader.getInstance().displayImage(
                        ApiUtility.getUserUploadsUrl(this) +
                                userProfile.userId + "/avatars/" +
                                StringUtility.injectString(userProfile.avatar, "_mid", "."), userProfileImage);

                userProfileImageLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewUserProfileImage();
                    }
                });
            }
        }
    }

    /**
     * Update the user's profile image when they click on the photo.
     */
    private void updatePhoto() {
        // Check for permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {

            // Check if we have permission
            int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

            // From API 23 up to API 32 the check uses READ_EXTERNAL_STORAGE, and from API 33 on it
            // uses READ_MEDIA_IMAGES. Below 23 there is no runtime check and the gallery opens at
            // once.
            if (readPermission != PackageManager.PERMISSION_GRANTED) {
                // Returns without opening the gallery. If the user grants the permission,
                // onRequestPermissionsResult opens it under this request code.
                requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.permission_read_storage_rationale), REQUEST_READ_USER_PROFILE_PHOTO);
                return;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                requestPermission(Manifest.permission.READ_MEDIA_IMAGES, getString(R.string.permission_read_storage_rationale), REQUEST_READ_USER_PROFILE_PHOTO);
                return;
            }
        }

        // Reached only when the needed permission is already held or the device is below API 23.
        openGallery();
    }

    /**
     * This Method Opens the Gallery
     */
    public void openGallery() {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(i, "Select Photo"), UPLOAD_RESULT_GALLERY_IMAGE);
    }

    /**
     * Setup the crop activity.
     * @param uri - The path to the image object we are cropping.
     */
    private void startCropActivity(@NonNull Uri uri) {
        Timestamp timestamp = new Timestamp((new Date()).getTime());
        // The cache file is named from the user id and the sub-second part of the current time.
        // Locale.US keeps the digits ASCII whatever the device language.
        mDestinationUri = Uri.fromFile(new File(getCacheDir(),
                String.format(Locale.US, "%s_%d.jpeg", userProfile.userId, timestamp.getNanos() * 1000)));

        UCrop.Options options = new UCrop.Options();
        // Colours the crop screen's toolbar and status bar to match the app.
        options.setToolbarColor(ContextCompat.getColor(this, R.color.primary));
        options.setStatusBarColor(ContextCompat.getColor(this, R.color.dark));

        // Forces a square crop of at most 1200 by 1200 pixels. UCrop reports back through
        // onActivityResult with UCrop.REQUEST_CROP.
        UCrop.of(uri, mDestinationUri)
                .withAspectRatio(1, 1)
                .withMaxResultSize(1200, 1200)
                .withOptions(options)
                .start(this);
    }

    /**
     * Upload the user's image to the Dental Town server.
     * @param encodedString - A base 64 encoded string of the Bitmap image.
     * @param uri - The Uri of the image
     */
    public void uploadImage(String encodedString, final Uri uri) {
        // Captured for the toasts inside the Ion callback, where this refers to the callback.
        final Activity activity = this;

        SharedPreferences settings = getSharedPreferences("UserPreferences", 0);
        // Member id saved in the "UserPreferences" file. If it is missing, an empty id is sent.
        String userID = settings.getString("memberId", "");

        // Same endpoint that deleteUserProfileImage calls with an empty image.
        String url = ApiUtility.getImageUploadUrl(this, "UploadAvatarImageAsPng");

        // The dialog was already shown by setStatusDialog in the crop branch, and only its message
        // changes here.
        statusDialog.setMessage("Uploading Image");

        // Send the encoded image to the server
        Ion.with(this)
                .load(url)
                .setBodyParameter("UserID", userID)
                .setBodyParameter("OrigImgExt", "jpge")
                .setBodyParameter("EncodedImage", encodedString)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {

                        if (e != null) {
                            Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();
                        } else {
                            // The raw reply goes through StringUtility.cleanUploadApiString before
                            // it is parsed as JSON.
                            String cleanedString = StringUtility.cleanUploadApiString(result);

                            // Parse the response
                            try {
                                // Reply text that is not valid JSON, or that is not an object at
                                // the next step, throws a RuntimeException that the catch below
                                // reports as a failed upload.
                                JsonElement jsonElement = new JsonParser().parse(cleanedString);

                                JsonObject jsonResponse = jsonElement.getAsJsonObject();

                                Log.d("Dentaltown", "onCompleted: " + jsonResponse.toString());

                                // This throws if "imageName" is absent or not a primitive. Those
                                // exceptions are caught below and reported as a failed upload.
                                String avatarName = jsonResponse.getAsJsonPrimitive("imageName").getAsString();

                                // A non-empty name means the server stored the image. The new name
                                // is kept on the shared profile, and the view shows the local
                                // cropped file instead of downloading it again.
                                if (!avatarName.isEmpty()) {
                                    userProfile.avatar = avatarName;

                                    // Update user interface
                                    userProfileImage.setImageURI(uri);

                                } else {
                                    Toast.makeText(activity, getString(R.string.toast_image_upload_failed), Toast.LENGTH_LONG).show();
                                }
                            } catch (RuntimeException jsonParseException) {
                                Toast.makeText(activity, getString(R.string.toast_image_upload_failed), Toast.LENGTH_LONG).show();
                            }
                        }

                        // Runs after the network error, success, empty-name and parse-failure
                        // paths alike, so the dialog opened for the upload always closes.
                        dismissStatusDialog(true);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // USER_PROFILE_IMAGE is the full-size viewer started in viewUserProfileImage. It returns OK
        // either with a delete flag, which removes the avatar, or without one, which starts
        // choosing a new photo.
        if (requestCode == MainActivity.USER_PROFILE_IMAGE) {
            if (resultCode == RESULT_OK) {
                if (data.getBooleanExtra("com.syrefen.dentaltown.DELETE_IMAGE", false)) {
                    deleteUserProfileImage();
                } else {
                    updatePhoto();
                }
            }
        } else if (requestCode == UPLOAD_RESULT_GALLERY_IMAGE) {

            if (resultCode == RESULT_OK) {
                // The picker can return OK with no Uri. The user is then told the image could not
                // be read, and nothing is cropped.
                if (data.getData() != null) {

                    Uri savedUri = data.getData();

                    startCropActivity(savedUri);
                } else {
                    Toast.makeText(this, R.string.toast_cannot_retrieve_selected_image,
                            Toast.LENGTH_SHORT).show();
                }
            }

        } else if (requestCode == UCrop.REQUEST_CROP) {

            // Any result code other than OK or RESULT_ERROR, such as a cancelled crop, does
            // nothing.
            if (resultCode == RESULT_OK) {
                final Activity activity = this;
                // Get URI of the cropped image
                final Uri uri = UCrop.getOutput(data);
                // The dialog opens before the worker thread starts. It closes either in
                // uploadImage's callback or in the error path below.
                setStatusDialog("Please wait...", "Uploading Image");

                // Prepare the image to be uploaded
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bitmap bitmap;
                            // try-with-resources closes the cropped file's stream as soon as the
                            // bitmap is decoded, even when decoding throws.
                            try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                                bitmap = BitmapFactory.decodeStream(inputStream);
                            }

                            // Scale image down to 800 px
                            bitmap = ImageUtility.scaleDown(bitmap, 800.0f, true);

                            // A positive value is applied as a rotation of that many degrees. For
                            // example, 90 turns an 800 by 600 bitmap into 600 by 800, and the
                            // filter flag smooths the resampling.
                            int actualOrientation = ImageUtility.getOrientation(uri);

                            // Rotate the image if needed
                            if (actualOrientation > 0) {
                                // Create new Matrix
                                Matrix matrix = new Matrix();
                                matrix.postRotate(actualOrientation);
                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                            }

                            // Encoding Image into String
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // JPEG quality is 50 out of 100. NO_WRAP keeps line breaks out of the
                            // Base64 text sent as a form field.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                            final String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);

                            // Upload the image
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    uploadImage(encodedImage, uri);
                                }
                            });
                        } catch (final Exception e) {
                            Log.d("Dentaltown", e.toString());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dismissStatusDialog(false);
                                    Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }).start();

            } else if (resultCode == UCrop.RESULT_ERROR) {
                // The crop error is logged and the user is told the photo could not be used.
                Log.d("Dentaltown", String.valueOf(UCrop.getError(data)));
                // The same upload-failed message is used for a failed crop, although no upload was
                // tried.
                Toast.makeText(this, getString(R.string.toast_image_upload_failed), Toast.LENGTH_LONG).show();
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case REQUEST_READ_USER_PROFILE_PHOTO: {
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    openGallery();
                } else {
                    Toast.makeText(this, "Unable to access photo gallery. Permission required.", Toast.LENGTH_LONG).show();
                }
                break;
            }
            default: {
                // Request codes this activity did not issue are passed to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Try to update the user's public profile information.
     */
    private void updateProfile() {
        final Activity activity = this;

        // Get values
        final String displayName = editUserProfileDisplayName.getText().toString().trim();
        // Validation runs before any field is copied, so a rejected name leaves the profile and
        // the server untouched.
        if (!isDisplayNameValid(displayName)) {
            Toast.makeText(this, "Display name may only contain letters, numbers, dashes, underscores and spaces, and must be at least 3 characters long.", Toast.LENGTH_LONG).show();
            return;
        }
        final String fullName = editUserProfileFullName.getText().toString();
        final String location = editUserProfileLocation.getText().toString();
        final String occupation = editUserProfileOccupation.getText().toString();
        final String graduationSchool = editUserProfileSchool.getText().toString();
        final String company = editUserProfileCompany.getText().toString();
        final String website = editUserProfileWebsite.getText().toString();
        final String movies = editUserProfileMovies.getText().toString();
        final String books = editUserProfileBooks.getText().toString();
        final String music = editUserProfileMusic.getText().toString();
        final String tv = editUserProfileTV.getText().toString();
        final String sports = editUserProfileSports.getText().toString();
        final String additionalInterests = editUserProfileAdditionalInterests.getText().toString();

        // Closes the keyboard before the status dialog opens.
        this.clearFocusAndKeyboard();

        // Update user profile
        userProfile.displayName = displayName;
        userProfile.name = fullName;
        userProfile.location = location;
        userProfile.occupation = occupation;
        userProfile.graduationSchool = graduationSchool;
        userProfile.companyName = company;
        userProfile.homePage = website;
        userProfile.movies = movies;
        userProfile.books = books;
        userProfile.music = music;
        userProfile.tv = tv;
        userProfile.sports = sports;
        userProfile.additionalInterests = additionalInterests;
        userProfile.blockedByUser = User.getInstance().userProfile.blockedByUser;

        setStatusDialog(null, "Updating Public Profile...");

        SharedPreferences settings = getSharedPreferences("UserPreferences", 0);
        // Empty string when no member id was saved.
        String memberId = settings.getString("memberId", "");

        // Property names are the keys the update endpoint reads, and they differ from the
        // UserProfile field names.
        JsonObject profileInfoObject = new JsonObject();
        profileInfoObject.addProperty("DisplayName", displayName);
        profileInfoObject.addProperty("FullName", fullName);
        profileInfoObject.addProperty("Location", location);
        profileInfoObject.addProperty("Occupation", occupation);
        profileInfoObject.addProperty("GradSchool", graduationSchool);
        profileInfoObject.addProperty("Company", company);
        profileInfoObject.addProperty("HomePage", website);
        profileInfoObject.addProperty("Movies", movies);
        profileInfoObject.addProperty("Books", books);
        profileInfoObject.addProperty("Music", music);
        profileInfoObject.addProperty("TV", tv);
        profileInfoObject.addProperty("Sports", sports);
        profileInfoObject.addProperty("Additional", additionalInterests);

        final JsonObject jsonObject = new JsonObject();
        // The object is wrapped once more and sent as a string. For a display name "abc_12", the
        // "profileInfo" parameter holds {"profileInfo":{"DisplayName":"abc_12",...}}.
        jsonObject.add("profileInfo", profileInfoObject);

        Log.d("Dentaltown", "Update Profile: " + jsonObject.toString());

        RequestParams requestParams = new RequestParams();
        requestParams.put("userID", memberId);
        requestParams.put("profileInfo", jsonObject.toString());

        // Submit data
        RestClient restClient = new RestClient(this);
        // RestClient posts to the named endpoint and calls onSuccess with a parsed JsonObject or
        // onFailure with no details.
        restClient.post("jProfileUpdatePublicInfo", requestParams, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {

                // The dialog closes first, so every branch below runs with it already gone.
                dismissStatusDialog(false);

                Log.d("Dentaltown", response.toString());

                // getAsJsonPrimitive returns null for a missing key. That is how the checks below
                // tell a "result" reply from an "error" reply.
                JsonPrimitive result = response.getAsJsonPrimitive("result");
                JsonPrimitive error = response.getAsJsonPrimitive("error");

                // "result" takes precedence over "error". Only a string equal to "success", in any
                // case, counts as saved, and any other result value is a generic failure.
                if (result != null) {
                    if (result.isString() && result.getAsString().equalsIgnoreCase("success")) {
                        Toast.makeText(activity, getString(R.string.profile_update_successful), Toast.LENGTH_LONG).show();
                    } else {
                        // Value of result element
                        updateFailed();
                    }
                } else if (error != null) {
                    // getAsString gives "-1" whether the server sends the code as a JSON string or
                    // a number, so both forms reach these cases.
                    switch (error.getAsString()) {
                        case "-1":
                            // Display name exists
                            Toast.makeText(activity, getString(R.string.profile_update_failed_display_name_exists), Toast.LENGTH_LONG).show();
                            // The error marker stays on the field until the user edits it.
                            editUserProfileDisplayName.setError(getString(R.string.profile_update_failed_display_name_exists));
                            break;
                        case "-2":
                            // Invalid website address
                            Toast.makeText(activity, "Invalid website address provided. Please check and try again.", Toast.LENGTH_LONG).show();
                            editUserProfileWebsite.setError("Invalid website address provided. Please check and try again.");
                            break;
                        default:
                            // Value of error element
                            updateFailed();
                            break;
                    }
                } else {
                    // Generic Failure
                    updateFailed();
                }
            }
            @Override
            public void onFailure() {

                // Transport failure. The profile edits made above remain in the shared object.
                dismissStatusDialog(true);

                Log.d("Dentaltown", "Submit Failed");

                Toast.makeText(activity, getString(R.string.profile_update_failed), Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * Clear the current focus and hide the keyboard.
     */
    private void clearFocusAndKeyboard() {
        // Each editable field loses focus, so no cursor stays active behind the status dialog.
        editUserProfileDisplayName.clearFocus();
        editUserProfileFullName.clearFocus();
        editUserProfileLocation.clearFocus();
        editUserProfileOccupation.clearFocus();
        editUserProfileSchool.clearFocus();
        editUserProfileCompany.clearFocus();
        editUserProfileWebsite.clearFocus();
        editUserProfileMovies.clearFocus();
        editUserProfileBooks.clearFocus();
        editUserProfileMusic.clearFocus();
        editUserProfileTV.clearFocus();
        editUserProfileSports.clearFocus();
        editUserProfileAdditionalInterests.clearFocus();

        // Hides the soft keyboard through each field's window token. Asking again once it is
        // already hidden has no visible effect.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editUserProfileDisplayName.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(editUserProfileFullName.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(editUserProfileLocation.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(editUserProfileOccupation.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(editUserProfileSchool.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(editUserProfileCompany.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(editUserProfileWebsite.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(editUserProfileMovies.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(editUserProfileBooks.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(editUserProfileMusic.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(editUserProfileTV.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(editUserProfileSports.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(editUserProfileAdditionalInterests.getWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The screen name is reported on every resume, including returns from the viewer, the
        // picker and the crop screen.
        MainApplication mainApplication = (MainApplication) getApplication();
        mainApplication.sendGAScreenName("Edit User Profile");
    }

    /**
     * Show an error message indicating the update failed.
     */
    private void updateFailed() {
        // Shared by every server reply that is neither a success nor a known error code.
        Toast.makeText(this, getString(R.string.profile_update_failed), Toast.LENGTH_LONG).show();
    }

    /**
     * Try to delete the user's profile image from the Dental Town server.
     */
    private void deleteUserProfileImage() {
        final Activity activity = this;

        // Reads the same member id that uploadImage and updateProfile read.
        SharedPreferences settings = getSharedPreferences("UserPreferences", 0);
        String userID = settings.getString("memberId", "");

        String url = ApiUtility.getImageUploadUrl(this, "UploadAvatarImageAsPng");

        // Unlike uploadImage, this opens its own dialog, because the viewer result arrives with
        // none showing.
        setStatusDialog(null,"Deleting Profile Image");

        // An empty encoded image removes the current avatar
        Ion.with(this)
                .load(url)
                .setBodyParameter("UserID", userID)
                .setBodyParameter("OrigImgExt", "jpge")
                .setBodyParameter("EncodedImage", "")
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {

                        if (e != null) {
                            Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();
                        } else {
                            String cleanedString = StringUtility.cleanUploadApiString(result);

                            // Parse the response
                            try {
                                JsonElement jsonElement = new JsonParser().parse(cleanedString);

                                JsonObject jsonResponse = jsonElement.getAsJsonObject();

                                Log.d("Dentaltown", "onCompleted: " + jsonResponse.toString());

                                // A missing or non-primitive "imageName" throws and is reported as
                                // a failed delete.
                                String avatarName = jsonResponse.getAsJsonPrimitive("imageName").getAsString();

                                // The check is the reverse of uploadImage: an empty name means the
                                // avatar is gone. The profile then gets an empty avatar, and the
                                // default user picture is shown.
                                if (avatarName.isEmpty()) {
                                    userProfile.avatar = "";
                                    userProfileImage.setImageResource(R.drawable.user_100);
                                } else {
                                    Toast.makeText(activity, getString(R.string.toast_image_delete_failed), Toast.LENGTH_LONG).show();
                                }
                            } catch (RuntimeException jsonParseException) {
                                Toast.makeText(activity, getString(R.string.toast_image_delete_failed), Toast.LENGTH_LONG).show();
                            }
                        }

                        // Closes the dialog on the network error, success, failure and parse-error
                        // paths alike.
                        dismissStatusDialog(true);
                    }
                });
    }

    public boolean isDisplayNameValid(String displayName) {
        // The name must be 3 to 50 characters of letters, digits, dashes, underscores or spaces,
        // must not start or end with a space, and needs at least one letter or digit. "abc_12"
        // passes, while "ab" (too short), "___" (no letter or digit) and " abc" (leading space)
        // fail. The pattern is compiled again on each call.
        Pattern pattern = Pattern.compile("^(?! )(?=.*[A-Za-z0-9])[A-Za-z0-9-_ ]{3,50}(?<! )$");
        return pattern.matcher(displayName).matches();
    }
}
