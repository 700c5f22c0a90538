/*
 * Shows the topic list of one forum by hosting a ForumTopicsFragment and passing toolbar actions
 * and login-dialog results to it. onCreate reads the forum and location values from the launching
 * intent. It then either adds a fragment carrying them as arguments or, after recreation, finds
 * the existing one by tag. The menu and dialog callbacks act on that field, so they rely on
 * onCreate having set it.
 */
package com.syrefen.dentaltown;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.syrefen.dentaltown.fragments.ForumCategoriesFragment;
import com.syrefen.dentaltown.fragments.ForumTopicsFragment;
import com.syrefen.dentaltown.fragments.LoginFragment;
import com.syrefen.dentaltown.models.User;

public class ForumTopicsActivity extends DT_Activity {
	private ForumTopicsFragment fragment;

	public String forumId = "";
	public String forumName = "";
	public String forumPath = "";
	public String locationID;
	public String locationName;
	public Boolean handlingLocalTopics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forum_topics);

		Intent intent = getIntent();
		forumId = intent.getStringExtra("com.syrefen.dentaltown.FORUM_ID");
		forumName = intent.getStringExtra("com.syrefen.dentaltown.FORUM_NAME");
		forumPath = intent.getStringExtra("com.syrefen.dentaltown.FORUM_PATH");
		locationID = intent.getStringExtra("com.syrefen.dentaltown.FORUM_LOCATION_ID");
		locationName = intent.getStringExtra("com.syrefen.dentaltown.FORUM_LOCATION_NAME");
		handlingLocalTopics = intent.getBooleanExtra(String.valueOf(ForumCategoriesFragment.FORUM_IS_LOCAL), false);

		// Only a fresh start builds the fragment; after recreation the fragment manager restores
		// the old one, and adding another would put a second copy in the container.
		if (savedInstanceState == null) {
			fragment = new ForumTopicsFragment();
			Bundle args = new Bundle();
			args.putString("param1", forumId);
			// The local flag travels as text, so the fragment receives "true" or "false" rather
			// than a boolean.
			args.putString("param2", String.valueOf(handlingLocalTopics));
			args.putString("param3", locationID);
			args.putString("param4", locationName);
			fragment.setArguments(args);
			getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.forum_topics_container, fragment, "forumtopics")
				.commit();
		}
		else {
			// The restored fragment keeps its original arguments, so the flag re-read from the
			// intent is assigned to it directly.
			fragment = (ForumTopicsFragment)getSupportFragmentManager()
				.findFragmentByTag("forumtopics");
			fragment.handlingLocalTopics = handlingLocalTopics;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is inflated here, so the new-topic item may be absent and findItem is checked
		// for null; when present the item is hidden while the user's isTimeout is set.
		this.menu = menu;
		if (this.menu.findItem(R.id.action_new_topic) != null)
			this.menu.findItem(R.id.action_new_topic).setVisible(!User.getInstance().isTimeout);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_follow) {
			fragment.toggleFollowed();
			return true;
		}
		if (id == R.id.action_new_topic) {
			Intent intent = new Intent(this, PostNewTopicActivity.class);
			intent.putExtra("com.syrefen.dentaltown.FORUM_ID", forumId);
			// The path comes from the fragment, not from the forumPath extra read in onCreate.
			intent.putExtra("com.syrefen.dentaltown.FORUM_PATH", fragment.forumPath);
			startActivity(intent);
			return true;
		}
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainApplication) getApplication()).sendGAScreenName("Forum Topics - " + forumName);
	}

	@Override
	public void onDialogPositiveClick(AppCompatDialogFragment dialogFragment) {
		// A completed login reloads the topics; any other dialog is ignored.
		if (dialogFragment.getClass() == LoginFragment.class)
			fragment.getForumTopics(true);
	}

	@Override
	public void onDialogNegativeClick(AppCompatDialogFragment dialogFragment) {
	}
}
