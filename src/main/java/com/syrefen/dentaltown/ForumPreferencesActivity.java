/*
 * Edits how forums are shown for the current user: posts per page, post order, forwarding of
 * private messages by email, and whether other users' signature text and images appear. updateUI
 * copies the shared UserProfile into the spinners and switches. On save, the chosen values are
 * written back into that profile, stored as "1"/"0" strings in the "UserPreferences" shared
 * preferences and posted as JSON to "jUserForumSettingsUpdate". A status dialog covers the request
 * and is dismissed on every outcome. The two info buttons open fixed explanatory tooltips.
 */
package com.syrefen.dentaltown;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.models.UserProfile;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.loopj.android.http.RequestParams;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

public class ForumPreferencesActivity extends DT_Activity {

    /**
     * Holds the same object referenced by the User singleton, so edits made in savePreferences are
     * visible everywhere the singleton's profile is read.
     */
    public UserProfile userProfile;

    private Spinner postsPerPage;
    private Spinner postOrder;
    private Button postOrderInfoButton;
    private Switch emailMe;
    private Button signatureInfoButton;
    private Switch showSignatureText;
    private Switch showSignatureImage;
    private Button cancelButton;
    private Button saveButton;
    Handler handler ;

    private Uri mDestinationUri;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_preferences);
        userProfile = User.getInstance().userProfile;

        // instantiate user interface elements
        postsPerPage = (Spinner) findViewById(R.id.postsPerPage);
        postOrder = (Spinner) findViewById(R.id.postOrder);
        postOrderInfoButton = (Button) findViewById(R.id.postInfoButton);
        emailMe = (Switch) findViewById(R.id.emailMe);
        signatureInfoButton = (Button) findViewById(R.id.signatureInfoButton);
        showSignatureText = (Switch) findViewById(R.id.showSignature);
        showSignatureImage = (Switch) findViewById(R.id.showSignatureImage);
        cancelButton = (Button) findViewById(R.id.cancelButton);
        saveButton = (Button) findViewById(R.id.saveButton);

        // close the activity and go back to the previous activity
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // save forum settings of the user at dt server
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePreferences();
            }
        });

        // Runs after every view has been found, because it writes into those widgets.
        updateUI();


        postOrderInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tooltip(postOrderInfoButton);
            }
        });

        signatureInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tooltip(signatureInfoButton);
            }
        });
    }

    /**
     * Chooses the text by the button's id; any other id would show an empty tooltip. The tooltip
     * uses start gravity, no animation and a transparent overlay.
     */
    private void tooltip(Button button) {
        String text = "";

        switch (button.getId()) {
            case R.id.postInfoButton:
                text = "The default post display style\nis with the earliest post\ndisplayed first (ascending date order). \nTo show the most recent post \nfirst, select descending date order. ";
                break;
            case R.id.signatureInfoButton:
                text = "Since we allow our users\nto put marketing information\n in their signatures, we also allow\nour users to choose\nto not view that information.\nControl whether or not\nyou can view other's signatures\nby changing this option. ";
                break;
        }

        SimpleTooltip tooltip = new SimpleTooltip.Builder(this)
                .anchorView(button)
                .text(text)
                .gravity(Gravity.START )
                .backgroundColor(getResources().getColor(R.color.simpletooltip_background))
                .arrowColor(getResources().getColor(R.color.simpletooltip_background))
                .animated(false)
                .transparentOverlay(true)
                .build();
        tooltip.show();
    }
    /**
     * The profile object and the shared preferences are both updated before the server replies,
     * and neither is reverted if the request fails.
     */
    private void savePreferences() {
        setStatusDialog(null, "Updating Forum Preferences...");

        // set the respective values into the UserProfile model
        if (userProfile != null) {
            userProfile.showSignatureText = showSignatureText.isChecked();
            userProfile.showSignatureImage = showSignatureImage.isChecked();
            userProfile.pm_email = emailMe.isChecked();
            userProfile.postsPerPage = postsPerPage.getSelectedItem().toString();
            // True only when the selected item's text is exactly "Descending"; every other item counts
            // as ascending.
            userProfile.isDecending = postOrder.getSelectedItem().toString().equals("Descending");
        }

        final SharedPreferences pref = getSharedPreferences("UserPreferences",MODE_PRIVATE);

        // post the changes to the server
        RequestParams params = new RequestParams();

        // build the JSON
        JsonObject args = new JsonObject();
        // Repeats the same test to produce the "1"/"0" string the server and the stored
        // preferences use.
        boolean isDescending = postOrder.getSelectedItem().toString().equals("Descending");
        String NewestFirst = isDescending ? "1" : "0" ;
        Log.d("Dentaltown","set preferences: " );
        // For example, email on, image off, text on, Descending and a spinner value of "20" give
        // args
        // {"PmToEmail":"1","ShowSigImg":"0","ShowSigTxt":"1","NewestFirst":"1","PostsPerPage":"20"}.
        args.addProperty("PmToEmail", emailMe.isChecked() ? "1" : "0");
        args.addProperty("ShowSigImg", showSignatureImage.isChecked() ? "1" : "0");
        args.addProperty("ShowSigTxt", showSignatureText.isChecked() ? "1" : "0");
        args.addProperty("NewestFirst",NewestFirst);
        args.addProperty("PostsPerPage", postsPerPage.getSelectedItem().toString());

        // The args object is nested under an "args" key, and the whole JSON text is then sent as a
        // form parameter also named "args".
        JsonObject json = new JsonObject();
        json.add("args", args);

        SharedPreferences.Editor editor= pref.edit();
        editor.putString("PmToEmail",emailMe.isChecked() ? "1" : "0");
        editor.putString("ShowSigImg",showSignatureImage.isChecked() ? "1" : "0");
        editor.putString("ShowSigTxt",showSignatureText.isChecked() ? "1" : "0");
        editor.putString("NewestFirst",NewestFirst);
        editor.putString("PostsPerPage",postsPerPage.getSelectedItem().toString());
        // commit() writes the preferences synchronously before the request starts.
        editor.commit();

        params.put("args", json.toString());

        final Activity activity = this;
        RestClient client = new RestClient(this);
        client.post("jUserForumSettingsUpdate", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
                Log.d("Dentaltown", response.toString());
                // Only a string "success", compared ignoring case, counts as success. A numeric
                // result is logged as an error code, and any other or missing result falls through
                // to updateFailed.
                JsonPrimitive result=response.getAsJsonPrimitive("result");
                if(result!=null){
                    if(result.isString()&& result.getAsString().equalsIgnoreCase("success")) {
                        Toast.makeText(activity, getString(R.string.preferences_update_successful), Toast.LENGTH_LONG).show();
                        dismissStatusDialog(true);
                    }else if(result.isNumber()){
                        int errorCode=result.getAsInt();
                        updateFailed();
                        Log.d(" result.. ", errorCode+"");
                    }else{
                        updateFailed();
                    }
                }else{
                    updateFailed();
                }
            }

            @Override
            public void onFailure() {
                Log.d("Dentaltown", "Update Failed");
                // Transport failures show the same failure message as a rejected update and also
                // dismiss the status dialog.
                Toast.makeText(activity, getString(R.string.profile_update_failed), Toast.LENGTH_LONG).show();
                dismissStatusDialog(true);
            }
        });
    }

    /**
     * Does nothing without a profile. Null Boolean flags show as off.
     */
    private void updateUI() {
        if (userProfile != null) {
            selectValue(postsPerPage, userProfile.postsPerPage);
            selectValue(postOrder, userProfile.isDecending ? "Descending" : "Ascending");
            emailMe.setChecked(userProfile.pm_email == null ? false : userProfile.pm_email);
            showSignatureImage.setChecked(userProfile.showSignatureImage == null ? false : userProfile.showSignatureImage);
            showSignatureText.setChecked(userProfile.showSignatureText == null ? false : userProfile.showSignatureText);
        }
    }

    /**
     * Linear search using equals, so the value must have the same type as the adapter items. For
     * items "10","20","50" and the value "20" it selects index 1; with no match, the current
     * selection is left unchanged.
     */
    private void selectValue(Spinner spinner, Object value) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(value)) {
                spinner.setSelection(i);
                break;
            }
        }
    }
    /**
     * Shared by every non-success reply so that each one shows the message and dismisses the
     * status dialog.
     */
    private void updateFailed() {
        Toast.makeText(ForumPreferencesActivity.this, getString(R.string.profile_update_failed), Toast.LENGTH_LONG).show();
        dismissStatusDialog(true);
    }

}
