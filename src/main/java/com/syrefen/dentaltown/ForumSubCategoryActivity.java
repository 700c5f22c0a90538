/*
 * Hosts a ForumSubCategoryFragment for the forum whose ID, name and path arrive as intent extras.
 * The fragment is created and added only on first launch, and after recreation it is found again
 * by its tag. The action bar offers up navigation, a new topic for the fragment's forum path, a
 * settings chooser that opens the profile, forum preference or feedback screens, and search.
 * Search is scoped by comparing the action bar title. When the login dialog confirms, the fragment
 * reloads its categories.
 */
package com.syrefen.dentaltown;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.syrefen.dentaltown.fragments.ForumSubCategoryFragment;
import com.syrefen.dentaltown.fragments.LoginFragment;
import com.syrefen.dentaltown.models.User;

public class ForumSubCategoryActivity extends DT_Activity {
   /**
    * These start as empty strings but are replaced by getStringExtra, which gives null when an
    * extra is missing.
    */
   private String forumPath = "";
   private String forumName = "";
   private ForumSubCategoryFragment fragment;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_forum_sub_category);
      Intent intent = getIntent();
      String forumId = intent.getStringExtra("com.syrefen.dentaltown.FORUM_ID");
      forumName = intent.getStringExtra("com.syrefen.dentaltown.FORUM_NAME");
      forumPath = intent.getStringExtra("com.syrefen.dentaltown.FORUM_PATH");
      // Adding the fragment only when there is no saved state stops a second copy from being
      // stacked on recreation. The tag "forumsubcategory" must match the lookup in the else
      // branch.
      if (savedInstanceState == null) {
         fragment = new ForumSubCategoryFragment();
         Bundle arguments = new Bundle();
         // The forum ID and name go in as "param1" and "param2" arguments, while forumPath is
         // assigned straight onto the fragment's field.
         arguments.putString("param1", forumId);
         arguments.putString("param2", forumName);
         fragment.setArguments(arguments);
         fragment.forumPath = forumPath;
         getSupportFragmentManager().beginTransaction().add(R.id.forum_sub_category_container, fragment, "forumsubcategory").commit();
      } else {
         fragment = (ForumSubCategoryFragment) getSupportFragmentManager().findFragmentByTag("forumsubcategory");
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.menu_main, menu);

      // The shared main menu is reused here with the submit-ad item hidden; this lookup has no
      // null check, so the menu must contain that item.
      MenuItem submit_item = menu.findItem(R.id.action_submit_ad);
      submit_item.setVisible(false);

      // hide the New Topic menu item if the user has timed out
      if (menu.findItem(R.id.action_new_topic) != null) {
         // New Topic is hidden while the user is timed out, and the item is checked for null
         // first.
         menu.findItem(R.id.action_new_topic).setVisible(!User.getInstance().isTimeout);
      }

      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case android.R.id.home:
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

            break;
         case R.id.action_new_topic:
            Intent intent = new Intent(this, PostNewTopicActivity.class);
            // Uses the path held by the fragment, so the same field is read whether the fragment
            // was just created or found again by tag.
            intent.putExtra("com.syrefen.dentaltown.FORUM_PATH", fragment.forumPath);
            startActivity(intent);
            break;
         case R.id.action_preferences:
            // Positions 0 to 2 open screens. "Cancel" at position 3 falls to the default case, and
            // tapping any item closes the list.
            final CharSequence[] items = {"Edit Profile", "Forum Settings", "Feedback", "Cancel"};
            final Activity activity = this;
            AlertDialog.Builder alertDialogueBuilder = new AlertDialog.Builder(this);
            alertDialogueBuilder.setTitle("Settings");
            alertDialogueBuilder.setItems(items, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int position) {
                  Intent profileActivity = null;
                  switch (position) {
                     case 0:
                        profileActivity = new Intent(activity, EditUserProfileActivity.class);
                        startActivity(profileActivity);
                        break;
                     case 1:
                        profileActivity = new Intent(activity, ForumPreferencesActivity.class);
                        startActivity(profileActivity);
                        break;
                     case 2:
                        profileActivity = new Intent(activity, FeedbackActivity.class);
                        startActivity(profileActivity);
                        break;
                     default:
                        break;
                  }
               }
            });

            alertDialogueBuilder.setCancelable(true);
            alertDialogueBuilder.show();
            break;
         case R.id.action_search:
            Intent searchIntent = new Intent(this, SearchActivity.class);
            Log.d("CURRENT TITLE", (String) getSupportActionBar().getTitle());
            // The title is matched as exact text: "Continuing Education" adds the "CE" category
            // and "Classifieds" adds "CL". Any other title starts search with no category extra.
            if (getSupportActionBar().getTitle().equals("Continuing Education"))
               searchIntent.putExtra("com.syrefen.dentaltown.SEARCH_CATEGORY", "CE");
            else if (getSupportActionBar().getTitle().equals("Classifieds"))
               searchIntent.putExtra("com.syrefen.dentaltown.SEARCH_CATEGORY", "CL");
            startActivity(searchIntent);
            break;
      }
      // Each case breaks here rather than returning true, so even handled items reach the base
      // implementation, and its return value is what the caller gets.
      return super.onOptionsItemSelected(item);
   }


   @Override
   public void onResume() {
      super.onResume();

      MainApplication application = ((MainApplication) getApplication());
      application.sendGAScreenName("Categories - " + forumName);
   }

   /**
    * Only a LoginFragment confirmation triggers action, reloading categories with true; other
    * dialog classes are ignored.
    */
   @Override
   public void onDialogPositiveClick(AppCompatDialogFragment dialog) {
      // Called when the user taps the Yes button
      if (dialog.getClass() == LoginFragment.class) {
         fragment.getForumCategories(true);
      }
   }

   /**
    * Declining any dialog is a no-op on this screen.
    */
   @Override
   public void onDialogNegativeClick(AppCompatDialogFragment dialog) {
      // Called when the user taps the No button
   }
}
