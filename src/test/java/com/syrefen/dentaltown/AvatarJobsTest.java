/*
 * Drives the edit-profile screen's avatar jobs under Robolectric against the stub ApiServer,
 * answering every activity the app starts with the result a device would hand back. Before each
 * test, logIn starts the server, logs member 4 in, waits for the profile and grants the
 * image-reading permissions. The upload helpers answer the viewer's result when there is one, then
 * the gallery chooser, then the uCrop request, in that fixed order. They then wait until the
 * server's stored avatar and the edit screen's profile agree. Member 4's "avatar" field on the
 * server is the state every test reads and changes.
 */
package com.syrefen.dentaltown;

import static com.syrefen.dentaltown.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.yalantis.ucrop.UCrop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import stubserver.ApiServer;

/**
 * dwebb's (member 4) profile photo: picked in the gallery, cropped by uCrop, uploaded, replaced and
 * deleted. The results of the picker and of uCrop come back as the device hands them in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarJobsTest {

    /**
     * Built once per test; edit() uses it as the context of the intent that opens the edit screen.
     */
    MainActivity main;

    @Before
    public void logIn() throws Exception {
        // Started before any screen is built, since logging in and fetching the profile go through
        // it.
        TestSupport.startServer();
        // setup() runs the activity through create, start and resume, so its views exist before
        // TestSupport.logIn uses it.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.logIn(main, "dwebb", "scaler789");
        // The member's profile, fetched at login, fills the edit screen.
        waitFor(() -> com.syrefen.dentaltown.models.User.getInstance().userProfile != null
                && com.syrefen.dentaltown.models.User.getInstance().userProfile.username != null);
        // Granted after login so that the picker path is not held up by a permission request;
        // READ_MEDIA_IMAGES is the newer platforms' image permission and READ_EXTERNAL_STORAGE the
        // older one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES);
    }

    @Test
    public void aPhotoIsUploadedThenReplacedFromTheViewer() throws Exception {
        // A fresh edit screen, whose image layout starts the picker here because the tap is
        // answered as the chooser's result.
        EditUserProfileActivity edit = edit();
        // A picker that hands back no image is said so.
        edit.findViewById(R.id.editUserProfileUserImageLayout).performClick();
        // getNext… removes the started record, so the chooser that upload looks for next is a new
        // one.
        ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
        // An empty Intent carries no data Uri, which is the case the toast reports.
        shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        assertEquals(edit.getString(R.string.toast_cannot_retrieve_selected_image), ShadowToast.getTextOfLatestToast());

        // No viewer is passed, so the tap is expected to lead straight to the chooser.
        String first = upload(edit, edit.findViewById(R.id.editUserProfileUserImageLayout));
        // The stored name must equal what upload returned from the screen and must not be empty.
        assertTrue(ApiServer.member(4).get("avatar").getAsString().equals(first) && !first.isEmpty());

        // Opened again with a photo, the edit screen shows it in the viewer, whose upload button replaces it.
        EditUserProfileActivity again = edit();
        // The viewer is built from a peeked intent, so the edit screen's record of starting it
        // stays queued for upload to consume.
        EditUserProfileImageViewerActivity viewer = viewer(again);
        // Passing the viewer makes upload first hand the viewer's result to the edit screen, after
        // tapping the viewer's upload button.
        String second = upload(again, viewer.findViewById(R.id.upload), viewer);
        assertNotEquals(first, second);
        assertEquals(second, ApiServer.member(4).get("avatar").getAsString());
    }

    @Test
    public void thePhotoIsDeletedFromTheViewer() throws Exception {
        EditUserProfileActivity edit = edit();
        // Uploads only when no avatar is stored, so the test works whether or not an earlier test
        // left one.
        if (edit.userProfile.avatar.isEmpty())
            upload(edit, edit.findViewById(R.id.editUserProfileUserImageLayout));

        // A new edit screen, so it loads the profile that now has an avatar and opens the viewer
        // on a tap.
        EditUserProfileActivity again = edit();
        EditUserProfileImageViewerActivity viewer = viewer(again);
        viewer.findViewById(R.id.trash).performClick();
        // Tapping trash finishes the viewer with a result; delivering that result to the edit
        // screen is what starts the delete.
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent,
                shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        // The server is checked first, then the screen's own copy of the profile, which may update
        // later.
        waitFor(() -> ApiServer.member(4).get("avatar").getAsString().isEmpty());
        waitFor(() -> again.userProfile.avatar.isEmpty());
    }

    // Helpers

    EditUserProfileActivity edit() {
        // Each call builds a new activity; the intent names the class with main as its context.
        return Robolectric.buildActivity(EditUserProfileActivity.class, new Intent(main, EditUserProfileActivity.class)).setup().get();
    }

    EditUserProfileImageViewerActivity viewer(EditUserProfileActivity edit) throws Exception {
        // Peeked rather than taken, so the caller can later receive the viewer's result against
        // this same request.
        edit.findViewById(R.id.editUserProfileUserImageLayout).performClick();
        Intent shown = shadowOf(edit).peekNextStartedActivityForResult().intent;
        EditUserProfileImageViewerActivity viewer = Robolectric.buildActivity(EditUserProfileImageViewerActivity.class, shown).setup().get();
        // The trash button turning visible is taken as the viewer having loaded the photo.
        waitFor(() -> viewer.findViewById(R.id.trash).getVisibility() == View.VISIBLE);
        return viewer;
    }

    /**
     * Upload with no viewer in between.
     */
    String upload(EditUserProfileActivity edit, View start) throws Exception {
        return upload(edit, start, null);
    }

    /**
     * Taps start, then answers as the device would: the viewer's result if it was opened, the
     * gallery's picked image, uCrop's cropped file. Waits for the upload and gives the stored name.
     */
    String upload(EditUserProfileActivity edit, View start, Activity viewer) throws Exception {
        // Read before the tap so the first wait below can see the stored name change.
        String before = ApiServer.member(4).get("avatar").getAsString();
        start.performClick();
        if (viewer != null)
            shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent,
                    shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());

        // The chooser request comes after the viewer's result, or straight after the tap when
        // there is no viewer.
        Intent picker = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // nanoTime keeps each picked Uri distinct, so a registered stream never collides with one
        // from an earlier call.
        Uri picked = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        // The app reads the picked image through the content resolver; the shadow serves this 640
        // by 480 JPEG for that Uri.
        shadowOf(edit.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(TestSupport.jpeg(640, 480)));
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));

        // The crop request must carry the picked Uri as input; its output Uri is chosen by the
        // app.
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        assertEquals(picked, crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        Uri cropped = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // Writes the 480 by 480 image at the output path, where the app then expects the cropped
        // file.
        try (FileOutputStream out = new FileOutputStream(new File(cropped.getPath()))) {
            out.write(TestSupport.jpeg(480, 480));
        }
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        // First the server's name changes from before, then the screen's profile catches up to it;
        // the returned name is the screen's.
        waitFor(() -> !ApiServer.member(4).get("avatar").getAsString().equals(before));
        waitFor(() -> ApiServer.member(4).get("avatar").getAsString().equals(edit.userProfile.avatar));
        return edit.userProfile.avatar;
    }
}
