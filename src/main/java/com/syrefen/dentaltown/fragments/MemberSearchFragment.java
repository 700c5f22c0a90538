/*
 * Searches site members by name so they can be tagged in a post, posting the query, forum id, site
 * id and the current user's id to the "jGetUserForTag" endpoint and listing the replies as Member
 * rows. Members picked from the list are kept in selectedMembers, with at most five allowed. Each
 * click toggles the row's check mark and isSelected flag, enables or disables the host
 * MemberSearchActivity's save button, and passes the selection to the activity's layoutMemberTags.
 * The host activity must be a MemberSearchActivity. Refresh and load-more do nothing, so only the
 * first result set is ever shown.
 */
package com.syrefen.dentaltown.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.syrefen.dentaltown.MainApplication;
import com.syrefen.dentaltown.MemberSearchActivity;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.listadapters.DT_ScrollListener;
import com.syrefen.dentaltown.listadapters.MemberSearchListAdapter;
import com.syrefen.dentaltown.models.Member;
import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.DT_ListView;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

public class MemberSearchFragment extends DT_ListFragment
{

	private MemberSearchListAdapter adapter;
	/**
	 * Public and shared with the host; onCreate creates it only when it is null, so a list
	 * assigned earlier is kept.
	 */
	public ArrayList<Member> selectedMembers;
	private String query = "";
	public String forumID = "";

	private static final String LOG_TAG = "MemberSearchFragment";

	public static MemberSearchFragment newInstance(String param1, String param2)
	{
		MemberSearchFragment fragment = new MemberSearchFragment();
		Bundle args = new Bundle();
		args.putString("param1", param1);
		args.putString("param2", param2);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The public no-argument constructor lets the framework re-create the fragment.
	 */
	public MemberSearchFragment(){};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		showDivider = false;

		Bundle args = getArguments();
		if (args != null)
		{
			// The query and forum id default to "" when no arguments are present.
			query = args.getString("param1", "");
			forumID = args.getString("param2", "");
		}

		if(selectedMembers == null) selectedMembers = new ArrayList<Member>();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		adapter = new MemberSearchListAdapter(getActivity(), R.layout.list_member_search_result, items);
		setListAdapter(adapter);

		emptyView.setText("Search site members in the field above to tag them in your post.");

	}

	public boolean onQueryTextSubmit(String s)
	{
		return false;
	}

	public boolean onQueryTextChange(String s)
	{
		 // Ignores s and searches with the current query field.
		 getSearchResults(true);
		return true;
	}

	/**
	 * With clearList true the results replace the list; every caller shown passes true.
	 */
	public void getSearchResults(final boolean clearList)
	{
		RequestParams params = new RequestParams();
		params.put("userName", query);
		params.put("forumID", forumID);
		params.put("siteID",AppProperties.property(getActivity(),"SiteId"));
		params.put("taggerUserID", User.getInstance().userId);


		Log.d("params? ",params.toString());
		RestClient client = new RestClient(getActivity());
		setRefreshing(true);
		client.post("jGetUserForTag", params, new RestClientResponseHandler()
		{
			@Override
			public void onSuccess(JsonObject response)
			{
				// Skips the update if the fragment detached before the reply arrived.
				if (MemberSearchFragment.this.getActivity() == null)
				{
					return;
				}
				if (clearList)
				{
					items.clear();
				}

				// Rows come under "Table", with the user id in column 0 and the display name in
				// column 1.
				JsonArray responseArray = response.getAsJsonArray("Table");
				if (responseArray != null && responseArray.size() > 0) {
					for (int i = 0; i < responseArray.size(); i++) {
						JsonArray t = responseArray.get(i).getAsJsonArray();

						Member memberTag = new Member();
                        memberTag.displayName = t.get(1).isJsonNull() ? "" : t.get(1).getAsString();
                        memberTag.userID = t.get(0).isJsonNull() ? "" : t.get(0).getAsString();

                        items.add(memberTag);
					}
				} else {
					Log.d("Dentaltown", "Search Results Array is null");
					// The toast appears only when the key is missing; an empty array just logs.
					if(responseArray == null)
					{
						Toast.makeText(MemberSearchFragment.this.getActivity(),"No Search Results Found", Toast.LENGTH_LONG).show();
					}
				}
			}

			@Override
			public void onFailure()
			{
				Log.d("Dentaltown", "Get Search Results Failed");
			}

			@Override
			public void onFinish()
			{

				// Runs after success or failure, so the spinner always stops.
				adapter.notifyDataSetChanged();
				setRefreshing(false);
			}
		});

		// An analytics screen name is sent as soon as the request is dispatched, without waiting
		// for the response.
		MainApplication mainApplication = (MainApplication) getActivity().getApplication();
		mainApplication.sendGAScreenName("Search Results - " + query);
	}

	@Override
	public void onRefresh()
	{
	}

	@Override
	public void loadMore()
	{
	}

	public void search(String searchQuery)
	{
		// Stores the query first, because getSearchResults reads the field rather than taking a
		// parameter.
		query = searchQuery;
		getSearchResults(true);

		//send Google Analytic Screen Event
		MainApplication mainApplication = (MainApplication) getActivity().getApplication();
		mainApplication.sendGAScreenName("Member Search - " + query);
	}

	@Override
	public void setupScrollListener()
	{
		super.setupScrollListener();

		DT_ListView listview = (DT_ListView) getListView();

		DT_ScrollListener scroller = new DT_ScrollListener()
		{
			@Override
			public void onDownScrolling(int n)
			{

			}

			@Override
			public void onUpScrolling(int n)
			{

			}

			@Override
			public void onListScroll(boolean isAtTop)
			{

			}

			@Override
			public void onLoadMore(int page, int totalItemsCount)
			{

			}
		};


	}

	/**
	 * Re-applies check marks to row views after the list redraws. For each index, it takes the
	 * list's child view at that position and walks RelativeLayout, then its first LinearLayout,
	 * then that layout's first child, down to searchTitle. The row layout must nest this way or
	 * the casts fail.
	 */
	public void fixCheckboxes(){

		DT_ListView listview = (DT_ListView) getListView();

		if(listview!=null)
		{
			if(items.size() >= 1 )
			{
				Log.d("HOw many", listview.getCount() + "");
				for(int x =0; x < items.size();x++)
				{
					Log.d("what is it?", listview.getChildAt(x)+"");

					if(listview.getChildAt(x)!=null)
					{
                        RelativeLayout rowLayout = (RelativeLayout) listview.getChildAt(x);

						if(rowLayout !=null){

							LinearLayout linearLayout = (LinearLayout) rowLayout.getChildAt(0);

							if(linearLayout!=null){

								View dtItemLayout = linearLayout.getChildAt(0);
								CheckedTextView title = (CheckedTextView) dtItemLayout.findViewById(R.id.searchTitle);


								if(title!=null)
								{
									// Stops at the first member whose userID matches and checks
									// the row; each mismatch before that unchecks it, and an empty
									// selection leaves the row unchanged.
									for(int i = 0; i < selectedMembers.size();i++)
									{
										Member selectedMember = selectedMembers.get(i);
										Member listItem = (Member) items.get(x);
										if(selectedMember.userID.equals(listItem.userID))
										{
											title.setChecked(true);
											break;

										}else {
											title.setChecked(false);
                                        }

									}
								}
							}
						}
					}
				}
			}
		}

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		// The same position is read from both the items list and the adapter; the items entry is
		// the one whose isSelected flag is updated.
		Member oldSelectedItem = (Member) items.get(position);
		Member selectedItem = (Member) l.getAdapter().getItem(position);
		CheckedTextView textView = (CheckedTextView) v.findViewById(R.id.searchTitle);

		// The check mark is toggled first, and the branches below act on its new state.
		textView.setChecked(!textView.isChecked());

		if(!textView.isChecked())
		{
			// Unchecking removes whichever selected member has the same userID and clears the
			// row's flag.
			for (int i = 0; i < selectedMembers.size();i++)
			{
				Member x = selectedMembers.get(i);
				if(x != null)
				{

					if(x.userID.equals(oldSelectedItem.userID))
					{
						selectedMembers.remove(x);
						oldSelectedItem.isSelected = false;
						items.set(position,oldSelectedItem);
						adapter.notifyDataSetChanged();
					}
				}
			}
		}else if (selectedMembers.size() >= 5){
			Toast selectTooMany = Toast.makeText(getActivity(), "You may tag no more than five members.", Toast.LENGTH_LONG );
			textView.setChecked(false);

			selectTooMany.show();
			return;
		}else {
			// contains relies on Member's equals; if the member already counts as selected, only
			// the row flag is cleared.
			if(!selectedMembers.contains(selectedItem))
			{
				selectedMembers.add(selectedItem);
				oldSelectedItem.isSelected = true;
				items.set(position,oldSelectedItem);
				adapter.notifyDataSetChanged();
			}else {
				oldSelectedItem.isSelected = false;
				items.set(position,oldSelectedItem);
				adapter.notifyDataSetChanged();

			}
		}

		Log.d("selected members",selectedMembers.toString());

		MemberSearchActivity container = (MemberSearchActivity) getActivity();

		// The save button is enabled only while at least one member is selected.
		if(selectedMembers.size() > 0 )
		{
			container.saveButton.setEnabled(true);
		}else{
			container.saveButton.setEnabled(false);
		}

		layoutMemberTags();
	}

	/**
	 * Removes by index from selectedMembers, then clears isSelected on every list row whose userID
	 * matches memb, so the row shows as unchecked.
	 */
	public void removeMemberAtIndex(Member memb, int index)
	{

		selectedMembers.remove(index);

			for (int i=0 ; i < items.size(); i++)
			{
				Member listItem = (Member) items.get(i);
				if(listItem.userID.equals(memb.userID))
				{
					listItem.isSelected = false;
					items.set(i,listItem);
					adapter.notifyDataSetChanged();
				}
			}
		layoutMemberTags();
	}

	public void layoutMemberTags()
	{
		// The activity redraws the tags even after the last member is removed, so none is left behind.
		((MemberSearchActivity) getActivity()).layoutMemberTags(selectedMembers);

	}
}
