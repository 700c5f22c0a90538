/*
 * Collects a name, an email and free-text feedback, prefilling the first two from the logged-in
 * user's profile when it exists. Submitting from the action bar hides the keyboard, checks the
 * fields and builds an HTML message that appends locale and device details. The message is encoded
 * with HtmlUtility and sent as a GET to "jFeedbackSendEmail" with the configured site ID. The
 * result is shown in a toast, and the form is cleared only when the send succeeds. A separate
 * handler opens the forum topics screen for the forum ID and app name read from AppProperties.
 */
package com.syrefen.dentaltown;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.HtmlUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

import java.util.Locale;

public class FeedbackActivity extends DT_Activity {
   private EditText name;
   private EditText email;
   private EditText feedback;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_feedback);

      name = (EditText) findViewById(R.id.feedbackName);
      email = (EditText) findViewById(R.id.feedbackEmail);
      feedback = (EditText) findViewById(R.id.feedbackText);

      // get the current instance of the logged in user
      User user = User.getInstance();
      // Both the user and its profile are checked, so with nobody logged in the fields simply
      // start empty.
      if (user != null && user.userProfile != null) {
         name.setText(user.userProfile.displayName);
         email.setText(user.userProfile.email);
      }
   }


   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // The inflated menu supplies the action_submit item handled below.
      getMenuInflater().inflate(R.menu.menu_feedback, menu);

      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case R.id.action_submit:
            submitFeedback();
            return true;
         default:
            return super.onOptionsItemSelected(item);
      }
   }


   /**
    * Takes a View so it fits the click-handler signature; the forum ID comes from the
    * "MobileFeedbackForumId" property, and the forum name is built around the "AppName" property.
    */
   public void viewFeedbackForum(View v) {
      Intent intent = new Intent(FeedbackActivity.this, ForumTopicsActivity.class);
      intent.putExtra("com.syrefen.dentaltown.FORUM_ID", AppProperties.property(this, "MobileFeedbackForumId"));
      intent.putExtra("com.syrefen.dentaltown.FORUM_NAME", "Comments about the " + AppProperties.property(this, "AppName") + " mobile app");
      startActivity(intent);
   }


   private void submitFeedback() {
      // Focus is cleared and the keyboard is hidden before validation, so any error toast is not
      // covered; one window token serves all three fields because they share a window.
      name.clearFocus();
      email.clearFocus();
      feedback.clearFocus();

      InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(name.getWindowToken(), 0);

      // Nothing is sent unless every field passes; validateFields has already shown the reason for
      // any failure.
      if (validateFields()) {
         // build a HTML string for mobile phone info
         String mobile_info = "Language: " + Locale.getDefault().toString() + "<br/>" +
               "Device: " + android.os.Build.DEVICE + "<br/>" +
               "Model: " + android.os.Build.MODEL + "<br/>" +
               "Manufacturer: " + android.os.Build.MANUFACTURER + "<br/>" +
               " Product: " + android.os.Build.PRODUCT + "<br/>" +
               "Android Version: " + Build.VERSION.SDK_INT + "<br/>" +
               "App: " + AppProperties.property(this, "AppName") + "(Android) 1.5.5.3 | " + AppProperties.property(this, "ApiVersion") + "<br/>" +
               "<hr/>";

         // build a HTML string for the feedback message
         String message = "<p>Name: " + name.getText().toString() + "</p>" +
               "<hr/>" +
               "<p>Email: " + email.getText().toString() + "</p>" +
               "<hr/>" +
               feedback.getText().toString();
         // The user's text is joined into the HTML as typed, between the name and email header and
         // the device block, and the whole string is encoded just once when it is added to params.
         message += "<br/>" +
               "<hr/>" +
               mobile_info;

         // send the feedback info
         RequestParams params = new RequestParams();
         // The site ID and a fixed "Feedback" subject accompany the encoded body.
         params.put("siteID", AppProperties.property(this, "SiteId"));
         params.put("subject", "Feedback");
         params.put("htmlBody", HtmlUtility.Encode(message));

         // The callback needs the Activity as a Context for its toasts, so it is kept in a final
         // local.
         final Activity activity = this;
         RestClient client = new RestClient(this);
         client.get("jFeedbackSendEmail", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
               Log.d("Dentaltown", "Feedback Sent Successfully");
               Toast.makeText(activity, "Your feedback was submitted. Thanks!", Toast.LENGTH_LONG).show();

               // Fields are cleared only on success; on failure the typed text stays so the user
               // can retry.
               name.setText("");
               email.setText("");
               feedback.setText("");

               Log.d("Dentaltown", response.toString());
            }

            @Override
            public void onFailure() {
               Log.d("Dentaltown", "Feedback Failed");
               Toast.makeText(activity, "There was a problem submitting your feedback. Please try again later.", Toast.LENGTH_LONG).show();
            }
         });
      }
   }


   /**
    * Checks name, then email, then feedback, and reports only the first empty one. Name and email
    * pass with any characters, even spaces only, but feedback must contain at least one
    * non-whitespace character, so "  \n " fails while " ok " passes.
    */
   private Boolean validateFields() {
      String errorMessage = "";
      if (name.getText().toString().isEmpty()) {
         errorMessage = "The NAME field must not be empty.";
      } else if (email.getText().toString().isEmpty()) {
         errorMessage = "The EMAIL field must not be empty.";
      } else if (feedback.getText().toString().replaceAll("\\s+", "").isEmpty()) {
         errorMessage = "The FEEDBACK field must not be empty.";
      }

      if (!errorMessage.isEmpty()) {
         Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
         return false;
      }

      return true;
   }

   @Override
   public void onResume() {
      super.onResume();

      MainApplication application = ((MainApplication) getApplication());
      application.sendGAScreenName("Feedback");
   }
}
