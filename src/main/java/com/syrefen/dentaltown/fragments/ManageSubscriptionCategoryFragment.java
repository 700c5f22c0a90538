/*
 * Shows one category of the signed-in user's subscriptions (users, forums, topics, keywords or
 * monitors), picked by an int argument, and loads it page by page from a REST endpoint into
 * Subscription rows whose item holds a model object. The categoryId read in onCreate decides three
 * things: the request's type code, the response array key, and which positional columns of each
 * row are parsed. Parsed rows go into the inherited items list that backs the adapter, and
 * onFinish tells the adapter the data changed and stops the refresh indicator. A modal
 * multi-choice mode lets rows be selected and deleted from the adapter. Tapping a topic, forum or
 * user row opens the matching activity.
 */
package com.syrefen.dentaltown.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.syrefen.dentaltown.ForumTopicsActivity;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.TopicViewActivity;
import com.syrefen.dentaltown.UserProfileActivity;
import com.syrefen.dentaltown.listadapters.SubscriptionCategoryListAdapter;
import com.syrefen.dentaltown.models.Forum;
import com.syrefen.dentaltown.models.Keyword;
import com.syrefen.dentaltown.models.Subscription;
import com.syrefen.dentaltown.models.Topic;
import com.syrefen.dentaltown.models.UserProfile;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.HtmlUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

public class ManageSubscriptionCategoryFragment extends DT_ListFragment
{

	/**
	 * Built only when null, so it survives view recreation and stays bound to the same items list.
	 */
	private SubscriptionCategoryListAdapter adapter;
	// 0 users, 1 forums, 2 topics, 3 keywords, 4 monitors
	private int categoryId = 0;

	/**
	 * The category goes under "param1" and onCreate reads it back; only values 0 to 4 map to a
	 * type code and response key, and any other value yields "" for both.
	 */
	public static ManageSubscriptionCategoryFragment newInstance(int categoryId)
	{
		ManageSubscriptionCategoryFragment fragment = new ManageSubscriptionCategoryFragment();
		Bundle args = new Bundle();
		args.putInt("param1", categoryId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		Bundle args = getArguments();
		// Falls back to 0 (users) when the key is absent.
		categoryId = args.getInt("param1", 0);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		autoHideListFooter = true;

		super.onViewCreated(view, savedInstanceState);

		if (adapter == null)
		{
			adapter = new SubscriptionCategoryListAdapter(getActivity(), R.layout.list_subscription_category, items);
		}

		setListAdapter(adapter);

		final ListView listView = getListView();
		// In this mode a long press starts an action mode, and checking rows updates the
		// contextual bar.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
		{
			@Override
			public void onItemCheckedStateChanged(
					android.view.ActionMode actionMode, int position, long id,
					boolean checked)
			{
				// Here you can do something when items are selected/de-selected,
				// such as update the title in the CAB
				actionMode.setTitle(
						listView.getCheckedItemCount() + " Selected");
				// The adapter keeps its own selection apart from the ListView's checked state, and
				// the delete action reads the adapter's copy.
				adapter.toggleSelection(position);
			}

			@Override
			public boolean onCreateActionMode(
					android.view.ActionMode actionMode, Menu menu)
			{
				// Inflate the menu for the CAB
				MenuInflater inflater = actionMode.getMenuInflater();
				inflater.inflate(R.menu.menu_list_action_mode, menu);

				// Titles the bar right away when rows are already checked as the action mode
				// starts.
				int selectCount = listView.getCheckedItemCount();
				if (selectCount > 0)
				{
					actionMode.setTitle(selectCount + " Selected");
				}
				return true;
			}

			@Override
			public boolean onPrepareActionMode(
					android.view.ActionMode actionMode, Menu menu)
			{
				// Here you can perform updates to the CAB due to
				// an invalidate() request
				return false;
			}

			@Override
			public boolean onActionItemClicked(
					android.view.ActionMode actionMode, MenuItem menuItem)
			{
				switch (menuItem.getItemId())
				{
					case R.id.delete:
						SparseBooleanArray selected = adapter.getSelectedIds();
						// Walks from the highest key down so that removing a row never shifts the
						// positions of rows still waiting to be removed.
						for (int i = selected.size() - 1; i >= 0; i--)
						{
							if (selected.valueAt(i))
							{
								Subscription subscription = adapter.getItem(selected.keyAt(i));
								// Remove selected items following the IDs
								adapter.remove(subscription);
							}
						}
						// Close CAB
						actionMode.finish();
						return true;
					default:
						return false;
				}
			}

			@Override
			public void onDestroyActionMode(android.view.ActionMode actionMode)
			{
				// Clears the adapter's selection so the next action mode starts empty.
				adapter.removeSelection();
				// Here you can make any necessary updates to the activity when
				// the CAB is removed. By default, selected items are deselected/unchecked.
			}
		});

		// Fetches only on a fresh creation; when restored from saved state, no request is made
		// here.
		if (savedInstanceState == null)
		{
			getSubscriptionsInCategory(true);
		}

		emptyView.setText("No Subscriptions Found...");
	}

	/**
	 * With clearList true the response replaces the list, and with false it is appended after the
	 * current rows, which is how loadMore pages through results using the inherited currentPage;
	 * userID comes from stored preferences and is "" when none is stored.
	 */
	public void getSubscriptionsInCategory(final boolean clearList)
	{
		Log.d("Dentaltown", "Get Subscriptions For Category " + categoryId);

		SharedPreferences prefs = getActivity().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);

		RequestParams params = new RequestParams();
		params.put("siteID", AppProperties.property(getActivity(), "SiteId"));
		params.put("userID", prefs.getString("memberId", ""));
		params.put("pageNbr", "" + currentPage);
		params.put("displayCount", AppProperties.property(getActivity(), "TopicsPerPage"));

		params.put("subType", subscriptionCategoryToType());

		RestClient client = new RestClient(getActivity());
		setRefreshing(true);
		client.get("jSubsGetSubscriptionsForUserByType", params, new RestClientResponseHandler()
		{
			@Override
			public void onSuccess(JsonObject response)
			{
				// The response can arrive after the fragment has detached, and then there is no
				// activity to work with.
				if (ManageSubscriptionCategoryFragment.this.getActivity() == null)
				{
					return;
				}

				if (clearList)
				{
					items.clear();
				}

				// The key depends on the category; if it is missing, the result is null and only a
				// log line is written.
				JsonArray responseArray = response.getAsJsonArray(subscriptionCategoryToResponse());
				if (responseArray != null && responseArray.size() > 0)
				{
					for (int i = 0; i < responseArray.size(); i++)
					{
						// Each row is a positional JSON array whose column layout depends on the
						// category; user rows, for example, hold the id at 0, the display name at
						// 11 and the avatar at 12.
						JsonArray t = responseArray.get(i).getAsJsonArray();

						Subscription s = new Subscription();
						switch (categoryId)
						{
							case 0:
							{
								UserProfile u = new UserProfile();
								u.userId = t.get(0).isJsonNull() ? "" : t.get(0).getAsString();
								u.displayName = t.get(11).isJsonNull() ? "" : t.get(11).getAsString();
								u.avatar = t.get(12).isJsonNull() ? "" : t.get(12).getAsString();

								s.text = u.displayName;
								s.item = u;
								break;
							}
							case 1:
							{
								Forum f = new Forum();
								f.forumId = t.get(0).isJsonNull() ? "" : t.get(0).getAsString();
								// The name is entity-decoded, then rendered from HTML to plain
								// text and trimmed.
								f.name = t.get(1).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(t.get(1).getAsString())).toString().trim();

								s.text = f.name;
								s.item = f;
								break;
							}
							case 2:
							{
								Topic to = new Topic();
								to.topicId = t.get(3).isJsonNull() ? "" : t.get(3).getAsString();
								to.subject = t.get(5).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(t.get(5).getAsString())).toString().trim();
								to.isCase = t.get(11).isJsonNull() ? false : t.get(11).getAsBoolean();
								to.forumId = t.get(12).isJsonNull() ? "" : t.get(12).getAsString();
								to.forum = t.get(13).isJsonNull() ? "" : t.get(13).getAsString();
								to.starter = t.get(16).isJsonNull() ? "" : t.get(16).getAsString();
								to.viewCount = t.get(17).isJsonNull() ? "" : t.get(17).getAsString();
								to.replyCount = t.get(18).isJsonNull() ? "" : t.get(18).getAsString();

								// A topic with subject "Crowns" and starter "X" becomes the text
								// "Crowns (By X)".
								s.text = to.subject + " (By " + to.starter + ")";
								s.item = to;

								break;
							}
							case 3:
							{
								Keyword k = new Keyword();
								k.keyword = t.get(0).isJsonNull() ? "" : t.get(0).getAsString();
								k.keywordId = t.get(1).isJsonNull() ? "" : t.get(1).getAsString();
								// A null frequency counts as 1.
								k.frequency = t.get(3).isJsonNull() ? 1 : t.get(3).getAsInt();

								//Default all the categories to off
								k.categories[0] = false;
								k.categories[1] = false;
								k.categories[2] = false;
								k.categories[3] = false;
								k.categories[4] = false;
								k.categories[5] = false;

								s.text = k.keyword;
								s.item = k;
								break;
							}
							case 4:
							{
								UserProfile p = new UserProfile();
								p.userId = t.get(0).isJsonNull() ? "" : t.get(0).getAsString();
								p.displayName = t.get(11).isJsonNull() ? "" : t.get(11).getAsString();
								p.avatar = t.get(12).isJsonNull() ? "" : t.get(12).getAsString();

								s.text = p.displayName;
								s.item = p;
								break;
							}
						}

						// Keyword rows skip this step; every other category reads email, push and
						// the subscription id from columns 8 to 10.
						if (categoryId != 3)
						{
							s.email = t.get(8).isJsonNull() ? false : t.get(8).getAsBoolean();
							s.push = t.get(9).isJsonNull() ? false : t.get(9).getAsBoolean();
							s.subId = t.get(10).isJsonNull() ? "" : t.get(10).getAsString();
						}

						items.add(s);
					}
				}
				else
				{
					Log.d("Dentaltown", "Subscription Array is null");
				}

				// Each entry in "categories" is [keywordId, category]. Take the entry ["42", 3]:
				// it becomes index 2, and slot 2 is set true on every keyword whose id equals
				// "42", ignoring case.
				if (categoryId == 3)
				{
					//Get the categories and update what was received in the keyword section above.
					JsonArray kCategoriesResponse = response.getAsJsonArray("categories");

					if (kCategoriesResponse != null && kCategoriesResponse.size() > 0)
					{
						for (int i = 0; i < kCategoriesResponse.size(); i++)
						{
							JsonArray kc = kCategoriesResponse.get(i).getAsJsonArray();

							String keywordId = kc.get(0).isJsonNull() ? "-1" : kc.get(0).getAsString();
							int categoryId = kc.get(1).isJsonNull() ? -1 : kc.get(1).getAsInt() - 1; //Note: categories returned in a 1 based index so subtract 1 here
							// This local categoryId hides the field. Nulls become -1, and a server
							// value of 0 also becomes -1, so both are skipped; anything at 6 or
							// above is out of range for the six slots and is skipped too.
							if (categoryId != -1 && categoryId < 6)
							{
								for (int j = 0; j < items.size(); j++)
								{
									// The cast holds because in category 3 every row was built
									// with a Keyword item.
									Keyword iItem = (Keyword) ((Subscription) items.get(j)).item;
									if (iItem.keywordId.equalsIgnoreCase(keywordId))
									{
										iItem.categories[categoryId] = true;
									}
								}
							}
						}
					}
				}
			}

			@Override
			public void onFailure()
			{
				Log.d("Dentaltown", "Get Subscription Category Failed");
			}

			@Override
			public void onFinish()
			{
				// Runs after success or failure, so the spinner always stops.
				adapter.notifyDataSetChanged();
				setRefreshing(false);
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		final Subscription selectedSubscription = adapter.getItem(position);
		if (selectedSubscription != null && selectedSubscription.item != null)
		{
			// The check compares exact classes, so a subclass of Topic, Forum or UserProfile would
			// not match.
			if (selectedSubscription.item.getClass() == Topic.class)
			{
				Topic t = (Topic) selectedSubscription.item;

				TopicViewActivity.setScrollToLastTopic(true);
				// Uses 20 replies per page to open the last page. With 45 replies the page is
				// ceil(2.25) = 3. Case topics add one, so 40 replies gives ceil(41/20) = 3 rather
				// than 2. Math.max makes 0 replies land on page 1.
				int replies = t.replyCount.isEmpty() ? 0 : Integer.parseInt(t.replyCount);
				int pageNumber = (int) Math.ceil(((double) replies) / 20);
				if (t.isCase)
				{
					pageNumber = (int) Math.ceil(((double) replies+1) / 20);
				}
				pageNumber = Math.max(1, pageNumber);

				Intent intent = new Intent(getActivity(), TopicViewActivity.class);
				intent.putExtra("com.syrefen.dentaltown.TOPIC_ID", t.topicId);
				intent.putExtra("com.syrefen.dentaltown.FORUM_ID", t.forumId);
				intent.putExtra("com.syrefen.dentaltown.TOPIC_SUBJECT", t.subject);
				intent.putExtra("com.syrefen.dentaltown.PAGE_NUMBER", pageNumber); // we're going to the last page of the topic
				startActivity(intent);
			}
			else if (selectedSubscription.item.getClass() == Forum.class)
			{
				Forum f = (Forum) selectedSubscription.item;

				Intent intent = new Intent(getActivity(), ForumTopicsActivity.class);
				intent.putExtra("com.syrefen.dentaltown.FORUM_ID", f.forumId);
				intent.putExtra("com.syrefen.dentaltown.FORUM_NAME", f.name);
				startActivity(intent);
			}
			else if (selectedSubscription.item.getClass() == UserProfile.class)
			{
				// Both the users and monitors categories store UserProfile items, so both open a
				// profile.
				UserProfile up = (UserProfile) selectedSubscription.item;

				Intent intent = new Intent(getActivity(), UserProfileActivity.class);
				intent.putExtra("com.syrefen.dentaltown.USER_PROFILE_ID", up.userId);
				startActivity(intent);
			}
		}
	}


	@Override
	public void loadMore()
	{
		// Appends the next page instead of replacing the list.
		getSubscriptionsInCategory(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Indicates this fragment would like to attach menu items to the action bar
		// MUST be called or onCreateOptionsMenu won't be called
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu m, MenuInflater inflater)
	{
		// The menu is kept in the inherited field before it is inflated into.
		this.menu = m;
		inflater.inflate(R.menu.menu_manage_subscription_category, menu);
	}

	@Override
	public void onRefresh()
	{
		super.onRefresh();
		// A pull-to-refresh reloads the category and replaces the current rows.
		getSubscriptionsInCategory(true);
	}

	/**
	 * Maps categoryId to the subType code the endpoint expects; an unknown id gives "".
	 */
	private String subscriptionCategoryToType()
	{
		switch (categoryId)
		{
			case 0:
			{
				return "U";
			}
			case 3:
			{
				return "K";
			}
			case 1:
			{
				return "F";
			}
			case 4:
			{
				return "M";
			}
			case 2:
			{
				return "T";
			}
		}
		return "";
	}

	/**
	 * Maps categoryId to the response key that holds the rows, so it must stay in step with
	 * subscriptionCategoryToType.
	 */
	private String subscriptionCategoryToResponse()
	{
		switch (categoryId)
		{
			case 0:
			{
				return "users";
			}
			case 3:
			{
				return "keywords";
			}
			case 1:
			{
				return "forums";
			}
			case 4:
			{
				return "monitors";
			}
			case 2:
			{
				return "topics";
			}
		}
		return "";
	}

}
