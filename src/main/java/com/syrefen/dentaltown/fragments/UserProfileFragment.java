/*
 * Shows one user's recent forum posts as a paged list and opens the tapped thread at its final
 * page. getRecentActivity fetches a page and decodes each positional row into a Topic. It turns
 * the embedded dates into a short date and an elapsed-seconds value and builds image and video
 * URLs from file columns. The options menu depends on whether the profile belongs to the signed-in
 * user. The follow and block updaters keep their state, which onCreateOptionsMenu applies to a menu
 * made after them.
 */
package com.syrefen.dentaltown.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.TopicViewActivity;
import com.syrefen.dentaltown.listadapters.ActiveTopicListAdapter;
import com.syrefen.dentaltown.models.Topic;
import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.HtmlUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UserProfileFragment extends DT_ListFragment {

	private static final String LOG_TAG = "UserProfileFragment";

	private ActiveTopicListAdapter adapter;

	/**
	 * userId comes from the "param1" argument and is sent with every request and compared with the
	 * signed-in user for the menu choice.
	 */
	private String userId;
	private Activity mActivity;
	private Boolean isFollowed = false;
	private Boolean isBlockedByUser = false;

	public static UserProfileFragment newInstance(String param1, String param2) {
		UserProfileFragment fragment = new UserProfileFragment();
		Bundle args = new Bundle();
		args.putString("param1", param1);
		args.putString("param2", param2);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Arguments are read without a null check, so the fragment must be created through
		// newInstance.
		userId = args.getString("param1","");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mActivity = getActivity();

		// The adapter is built only once, so a recreated view reuses the same adapter and items.
		if (adapter == null && getActivity() != null) {
			adapter = new ActiveTopicListAdapter(mActivity, R.layout.list_active_topic, items);
			adapter.handlingRecentActivity = false;
			setListAdapter(adapter);
		}

		// Loads on a fresh start only when the list is empty; a restored or already filled list is
		// not fetched again.
		if (savedInstanceState == null) {
			if (items.size() <= 0) {
				getRecentActivity(true);
			}
		}
	}

	/**
	 * clearList true replaces the list and false appends the page given by currentPage. The
	 * request asks for 90 days of activity.
	 */
	public void getRecentActivity(final boolean clearList) {
		Log.d("Dentaltown", "Get Recent Activity");

		getActivity().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		
		RequestParams params = new RequestParams();
		params.put("postsPerPage", AppProperties.property(getActivity(), "TopicsPerPage"));
		params.put("pagenbr", ""+currentPage);
		params.put("days", "90");
		params.put("userId", userId);

		setRefreshing(true);

		RestClient client = new RestClient(getActivity());
		client.get("jGetUserActivity", params, new RestClientResponseHandler() {

			@Override
			public void onSuccess(JsonObject results) {
				// No need to run when Activity no longer exists
				if (getActivity() == null)
					return;
				
				// Clearing waits for a successful response, so a failed refresh keeps the current
				// rows.
				if (clearList) {
					items.clear();
				}
				
				JsonArray recentActiveTopics = results.getAsJsonArray("Activity");
				Log.d("TOPICARRAY", String.valueOf(recentActiveTopics));

				// A missing or empty "Activity" array ends the callback; onFinish still redraws
				// and stops the spinner.
				if (recentActiveTopics == null || recentActiveTopics.size() <= 0) {
					Log.d("Dentaltown", "Recent Activity Array is null");

					return;
				}

				for (int i = 0; i < recentActiveTopics.size(); i++) {
					JsonArray myArray = recentActiveTopics.get(i).getAsJsonArray();

					String phpDate = myArray.get(7).isJsonNull() ? "0" : myArray.get(7).getAsString();

					// Keeps only digits and dots, so a wrapped value such as "/Date(123)/" becomes
					// "123". It is then parsed as milliseconds since the epoch, and a null column
					// gives "0", which is the epoch.
					phpDate = phpDate.replaceAll("[^\\d.]", "");
					Long timestamp = Long.parseLong(phpDate);
					Date javaDate = new Date(timestamp);
					SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy");

					Date now = new Date();

					String phpLpDate = myArray.get(8).isJsonNull() ? "0" : myArray.get(8).getAsString();

					phpLpDate = phpLpDate.replaceAll("[^\\d.]", "");
					Date lastDate = new Date(Long.parseLong(phpLpDate));

					// The millisecond difference is divided as a long before widening, so it holds
					// whole seconds since the column-8 timestamp.
					double secondsDiff = (now.getTime() - lastDate.getTime())
							/ (1000);

					Topic topic = new Topic();
					topic.place = myArray.get(0).isJsonNull() ? ""
							: myArray.get(0).getAsString();
					topic.topicId = myArray.get(1).isJsonNull() ? ""
							: myArray.get(1).getAsString();
					topic.replyId = myArray.get(2).isJsonNull() ? ""
							: myArray.get(2).getAsString();
					topic.subject = myArray.get(3).isJsonNull() ? ""
							: Html.fromHtml(
									HtmlUtility.Decode(myArray.get(3)
											.getAsString())).toString();
					topic.message = myArray.get(4).isJsonNull() ? ""
							: Html.fromHtml(
									HtmlUtility.Decode(myArray.get(4)
											.getAsString())).toString();
					// sdf uses the pattern M/d/yyyy, so a date shows as, for example, 3/7/2021
					// without leading zeros.
					topic.postDate = sdf.format(javaDate).toString();
					topic.replyCount = myArray.get(5).isJsonNull() ? "" : myArray
							.get(5).getAsString();
					topic.viewCount = myArray.get(6).isJsonNull() ? "" : myArray
							.get(6).getAsString();
					topic.timeSinceLastPost = secondsDiff;
					topic.icon = myArray.get(9).isJsonNull() ? ""
							: myArray.get(9).getAsString();
					topic.displayName = myArray.get(10).isJsonNull() ? ""
							: myArray.get(10).getAsString();
					topic.forumId = myArray.get(11).isJsonNull() ? ""
							: myArray.get(11).getAsString();
					topic.forum = myArray.get(12).isJsonNull() ? ""
							: myArray.get(12).getAsString();
					topic.isPinned = myArray.get(13).isJsonNull() ? false
							: myArray.get(13).getAsBoolean();
					topic.isClosed = myArray.get(14).isJsonNull() ? false
							: myArray.get(14).getAsBoolean();
					topic.isCase = myArray.get(15).isJsonNull() ? false
							: myArray.get(15).getAsBoolean();
					topic.mediaTypeId = myArray.get(16).isJsonNull() ? ""
							: myArray.get(16).getAsString();
					topic.isPoll = myArray.get(18).isJsonNull() ? false
							: myArray.get(18).getAsBoolean();
					topic.starter = myArray.get(19).isJsonNull() ? ""
							: myArray.get(19).getAsString();


					String fileName = myArray.get(20).isJsonNull() ? ""
							: myArray.get(20).getAsString();
					String homeDir = myArray.get(21).isJsonNull() ? ""
							: myArray.get(21).getAsString();
					// The image path depends on the post: the starting post of a case (isCase and
					// replyId "0") uses the Cases upload folder, and any other post uses the
					// images folder. Both use homeDir/fileName.
					if (!fileName.isEmpty()) {
						if (topic.isCase && topic.replyId.equals("0")) {
							topic.posterImage = "https://www.community.example/MessageBoard/useruploads/Cases/"+homeDir+"/"+fileName;
						} else {
							topic.posterImage = "https://www.community.example/MessageBoard/useruploads/images/"+homeDir+"/"+fileName;
						}
					} else {
						topic.posterImage = "";
					}
					// A video URL is built only when a file name is present and column 22 is not
					// null; otherwise it stays "".
					if (!fileName.isEmpty()) {
						String vimeoId = myArray.get(22).isJsonNull() ? null
						: myArray.get(22).getAsString();
						topic.videoUrl = vimeoId == null ? "" : "https://media.community.example/UserMedia/"+homeDir+"/"+vimeoId;
					} else {
						topic.videoUrl = "";
					}
					topic.isPromoted = false;

					items.add(topic);
				}
			}

			@Override
			public void onFailure() {
				Log.d("Dentaltown", "Get Recent Activity Failed");
			}
			
			@Override
			public void onFinish() {
				adapter.notifyDataSetChanged();
				setRefreshing(false);
			}
			
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Topic item = (Topic) l.getAdapter().getItem(position);
		/* Scroll to the last topic when the thread opens */
		TopicViewActivity.setScrollToLastTopic(true);
		// Replies are grouped 20 to a page, with a minimum of 1; for example, 45 replies give
		// ceil(2.25) = 3. Cases count one more, so 39 replies give page 2 rather than 2.
		int pageNumber = (int) Math.max(1, Math.ceil((double) Integer.parseInt(item.replyCount) / 20));
		if ( item.isCase ) {
			pageNumber = (int) Math.max(1, Math.ceil((double) (Integer.parseInt(item.replyCount)+1) / 20));
		}
		Intent intent = new Intent(getActivity(), TopicViewActivity.class);
		intent.putExtra("com.syrefen.dentaltown.TOPIC_ID", item.topicId);
		intent.putExtra("com.syrefen.dentaltown.FORUM_ID", item.forumId);
		intent.putExtra("com.syrefen.dentaltown.TOPIC_SUBJECT", item.subject);
		intent.putExtra("com.syrefen.dentaltown.PAGE_NUMBER", pageNumber);
		startActivity(intent);
	}
	
	@Override
	public void onRefresh() {
		super.onRefresh();
		getRecentActivity(true);
	}

	@Override
	public void loadMore() {
		getRecentActivity(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu_, MenuInflater inflater) {
		// The menu is stored in the inherited field so that the update methods below can find its
		// items later.
		menu = menu_;
		User user = User.getInstance();
		if ( user != null ) {
			// The case-insensitive id match chooses the "self" menu; other users, and an absent
			// signed-in user, get the standard profile menu.
			if ( userId.equalsIgnoreCase(user.userId) ) {
				inflater.inflate(R.menu.menu_user_profile_self, menu);
			} else {
				inflater.inflate(R.menu.menu_user_profile, menu);
			}
		} else {
			inflater.inflate(R.menu.menu_user_profile, menu);
		}
		// The message action is present only in some menus and is hidden while the signed-in
		// user's isTimeout is set.
		if ( menu.findItem(R.id.action_message) != null ) {
			menu.findItem(R.id.action_message).setVisible(!User.getInstance().isTimeout);
		}
		updateFollowButton(isFollowed);
		updateBlockButton(isBlockedByUser);
	}
	/**
	 * The icon alone shows the state: unsubscribe while followed and subscribe otherwise. Until the
	 * menu is made only the state is kept.
	 */
	public void updateFollowButton(Boolean isFollowed) {
		this.isFollowed = isFollowed;
		MenuItem followButton = menu == null ? null : menu.findItem(R.id.action_follow);
		if ( followButton != null ) {
			followButton.setIcon(isFollowed ? R.drawable.unsubscribe3_50:R.drawable.subscribe3_50);
		}
	}
	/**
	 * Both title and icon switch together, so the action shows the opposite of the current block
	 * state.
	 */
	public void updateBlockButton(Boolean isBlockedByUser) {
		this.isBlockedByUser = isBlockedByUser;
		MenuItem blockButton = menu == null ? null : menu.findItem(R.id.action_block);
		if ( blockButton != null ) {
			blockButton.setTitle(isBlockedByUser ? "Unblock" : "Block");
			blockButton.setIcon(isBlockedByUser ? R.drawable.unblock_50 : R.drawable.block_50);
		}
	}
}
