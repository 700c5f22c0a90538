/*
 * Shows the signed-in user's avatar in a zoomable image view and reports back to the calling
 * screen whether the user chose delete, upload or close. The image URL is built from the shared
 * User profile, and ImageLoader loads it into the view. The trash and upload buttons are shown
 * only after the image has loaded. Every exit sets a result intent carrying the DELETE_IMAGE
 * boolean and then finishes, so the caller reads RESULT_OK plus that extra to tell delete from
 * upload, and RESULT_CANCELED means the screen was closed.
 */
package com.syrefen.dentaltown;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.models.UserProfile;
import com.syrefen.dentaltown.utils.ApiUtility;
import com.syrefen.dentaltown.utils.StringUtility;
import com.syrefen.dentaltown.utils.TouchImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class EditUserProfileImageViewerActivity extends AppCompatActivity {
    public final static String IMAGE_URL = "com.syrefen.dentaltown.IMAGE_URL";
    /**
     * Key of the boolean extra placed on every result intent this screen returns.
     */
    public final static String DELETE_IMAGE = "com.syrefen.dentaltown.DELETE_IMAGE";

    /**
     * Set only by the trash button; onBackPressed reads it to choose both the result code and the
     * DELETE_IMAGE value.
     */
    private boolean deleteImage = false;

    private Uri imageUri;
    private String imageUrl;
    private UserProfile userProfile;

    private TouchImageView imageView;
    private Bitmap imageBitmap;

    private ImageButton trashButton;
    private ImageButton closeButton;
    private ImageButton uploadButton;

    /**
     * Buttons are looked up and wired before the image load starts, because the load listener
     * refers to trashButton and uploadButton.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user_profile_image_viewer);

        trashButton = findViewById(R.id.trash);
        trashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteUserProfileImage();
            }
        });

        closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through onBackPressed, so with no delete requested the caller
                // receives RESULT_CANCELED with DELETE_IMAGE false.
                onBackPressed();
            }
        });

        uploadButton = findViewById(R.id.upload);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadUserProfileImage();
            }
        });

        Intent intent = getIntent();
        // The profile must be non-null here, because its userId and avatar are read on the next
        // line without a check.
        userProfile = User.getInstance().userProfile;
        // URL is the uploads base, then the userId, then "/avatars/", then the avatar file name as
        // rewritten by injectString with "_mid" and ".".
        imageUrl = ApiUtility.getUserUploadsUrl(this) + userProfile.userId + "/avatars/" + StringUtility.injectString(userProfile.avatar, "_mid", ".");

        imageView = findViewById(R.id.imageView);
        ImageLoader.getInstance().displayImage(imageUrl, imageView, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Delete and upload are offered only once an image is actually displayed; the
                // failure and cancel callbacks leave the buttons as the layout set them.
                trashButton.setVisibility(View.VISIBLE);
                uploadButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * Raises the flag first so the shared exit path in onBackPressed returns RESULT_OK with
     * DELETE_IMAGE true.
     */
    private void deleteUserProfileImage() {
        deleteImage = true;

        // finish this activity and return to the caller
        onBackPressed();
    }

    /**
     * Only the in-task branch goes through onBackPressed, so only that branch sets a result for
     * the caller; the recreated-task branch starts the parent stack without one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button.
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
                    // navigate back.
                    onBackPressed();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Upload is reported as RESULT_OK with DELETE_IMAGE false, which distinguishes it from a
     * delete (RESULT_OK, true) and a close (RESULT_CANCELED, false).
     */
    private void uploadUserProfileImage() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(DELETE_IMAGE, false);
        setResult(RESULT_OK, returnIntent);

        // finish this activity and return to the caller
        finish();
    }

    // override onBackPressed() to return the result back to the parent activity
    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(DELETE_IMAGE, deleteImage);
        // For example, trash leaves deleteImage true and yields RESULT_OK, while close or back
        // leaves it false and yields RESULT_CANCELED. super is never called, so finish() below is
        // the only thing that closes the screen.
        setResult(deleteImage ? RESULT_OK : RESULT_CANCELED, returnIntent);

        // finish this activity and return to the caller
        finish();
    }


    @Override
    public void onResume() {
        super.onResume();

        // The cast assumes the application class is MainApplication; the screen name is reported
        // each time the activity resumes.
        MainApplication application = (MainApplication) getApplication();
        application.sendGAScreenName("Edit User Profile Image");
    }
}
