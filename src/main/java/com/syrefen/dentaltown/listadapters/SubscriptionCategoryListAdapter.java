/*
 * Backs a list of subscriptions whose rows change with the kind of item each one wraps. Keyword
 * rows get six category toggles and a daily or weekly choice, while every other kind gets email
 * and push toggles; user profiles also show an avatar and topics a stats subtitle. Each toggle
 * changes the model object in place and then sends that item's full current settings to the
 * server, and the reply is only logged. remove drops the row locally at once and puts it back if
 * the server call fails, and a separate set of selected positions supports multi-select.
 */
package com.syrefen.dentaltown.listadapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.models.Keyword;
import com.syrefen.dentaltown.models.Subscription;
import com.syrefen.dentaltown.models.Topic;
import com.syrefen.dentaltown.models.UserProfile;
import com.syrefen.dentaltown.utils.ApiUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Reads rows from the list passed in, not from ArrayAdapter's own storage, which super is never
 * given; getCount and getItem are overridden to match. Every element must be a Subscription, since
 * each access casts, and the context must be an Activity, since every server call casts it to one.
 */
public class SubscriptionCategoryListAdapter extends ArrayAdapter<Subscription> {
	private final Context context;
	/**
	 * Kept by reference, so remove and its failure restore change the caller's own list object.
	 */
	private final List<Object> subscriptions;
	/**
	 * Selected row positions; only true entries are stored, so its size is the number of selected
	 * rows.
	 */
	private SparseBooleanArray mSelectedItemsIds;
	/**
	 * Kept in the row's tag so a recycled row reuses these child views without repeating the
	 * findViewById lookups.
	 */
	public static class ViewHolder{
		ImageView displayImage;
		TextView title, subtitle;
		View subscriptionNotifications, keywordInformation;
		CheckedTextView emailNotification, pushNotification;
		CheckedTextView keywordCat0, keywordCat1, keywordCat2, keywordCat3, keywordCat4, keywordCat5;
		RadioGroup keywordFrequency;
	}
	public SubscriptionCategoryListAdapter(Context context, int resourceId, List<Object> subscriptions) {
		super(context, resourceId);
		this.context = context;
		this.subscriptions = subscriptions;
		mSelectedItemsIds = new SparseBooleanArray();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = new ViewHolder();
		final Subscription subscription = (Subscription)subscriptions.get(position);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_subscription_category, parent, false);
			holder.displayImage = (ImageView) convertView.findViewById(R.id.subscriptionImage);
			holder.title = (TextView) convertView.findViewById(R.id.subscriptionTitle);
			holder.subtitle = (TextView) convertView.findViewById(R.id.subscriptionSubtitle);
			holder.subscriptionNotifications = convertView.findViewById(R.id.subscriptionNotifications);
			holder.emailNotification = (CheckedTextView) convertView.findViewById(R.id.emailNotification);
			holder.pushNotification = (CheckedTextView) convertView.findViewById(R.id.pushNotification);
			holder.keywordInformation = convertView.findViewById(R.id.keywordInformation);
			holder.keywordCat0 = (CheckedTextView) convertView.findViewById(R.id.keywordCat0);
			holder.keywordCat1 = (CheckedTextView) convertView.findViewById(R.id.keywordCat1);
			holder.keywordCat2 = (CheckedTextView) convertView.findViewById(R.id.keywordCat2);
			holder.keywordCat3 = (CheckedTextView) convertView.findViewById(R.id.keywordCat3);
			holder.keywordCat4 = (CheckedTextView) convertView.findViewById(R.id.keywordCat4);
			holder.keywordCat5 = (CheckedTextView) convertView.findViewById(R.id.keywordCat5);
			holder.keywordFrequency = (RadioGroup) convertView.findViewById(R.id.keywordFrequency);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		final ViewHolder viewHolder = holder;

		if(subscription != null) {

			// Exact class match, so a subclass of UserProfile falls to the else branch; item must
			// not be null. The avatar URL is the uploads base, then the userId, then "/avatars/",
			// then the avatar file name.
			if(subscription.item.getClass() == UserProfile.class) {
				final UserProfile userProfile = (UserProfile)subscription.item;
				holder.displayImage.setVisibility(View.VISIBLE);
				Picasso.get().load(ApiUtility.getUserUploadsUrl(context) + userProfile.userId + "/avatars/" + userProfile.avatar).placeholder(R.drawable.user_50).into(holder.displayImage);
			}
			else {
				// Hidden explicitly because a recycled row may still show the avatar of the
				// profile it held before.
				holder.displayImage.setVisibility(View.GONE);
			}

			holder.title.setText(subscription.text);

			if(subscription.item.getClass() == Topic.class) {
				final Topic topic = (Topic)subscription.item;
				// Example: viewCount 12, replyCount 3 and forum "Implants" give "12 views | 3
				// comments | Implants".
				holder.subtitle.setText(topic.viewCount + " views | " + topic.replyCount + " comments | " + topic.forum);
				holder.subtitle.setVisibility(View.VISIBLE);
			}
			else {
				holder.subtitle.setText("");
				holder.subtitle.setVisibility(View.GONE);
			}

			// Keyword rows need categories to have at least six entries, one for each toggle.
			if(subscription.item.getClass() == Keyword.class) {
				holder.subscriptionNotifications.setVisibility(View.GONE);
				holder.keywordInformation.setVisibility(View.VISIBLE);
				final Keyword keyword = (Keyword)subscription.item;
				holder.keywordCat0.setChecked(keyword.categories[0]);
				holder.keywordCat0.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The view does not flip itself here: the new state is the negation of
						// what it shows, stored in the model first, mirrored to the view, and then
						// the whole keyword is sent.
						keyword.categories[0] = !viewHolder.keywordCat0.isChecked();
						viewHolder.keywordCat0.setChecked(keyword.categories[0]);
						updateKeywordSubscription(subscription);
					}
				});

				holder.keywordCat1.setChecked(keyword.categories[1]);
				holder.keywordCat1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						keyword.categories[1] = !viewHolder.keywordCat1.isChecked();
						viewHolder.keywordCat1.setChecked(keyword.categories[1]);
						updateKeywordSubscription(subscription);
					}
				});

				holder.keywordCat2.setChecked(keyword.categories[2]);
				holder.keywordCat2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						keyword.categories[2] = !viewHolder.keywordCat2.isChecked();
						viewHolder.keywordCat2.setChecked(keyword.categories[2]);
						updateKeywordSubscription(subscription);
					}
				});

				holder.keywordCat3.setChecked(keyword.categories[3]);
				holder.keywordCat3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						keyword.categories[3] = !viewHolder.keywordCat3.isChecked();
						viewHolder.keywordCat3.setChecked(keyword.categories[3]);
						updateKeywordSubscription(subscription);
					}
				});

				holder.keywordCat4.setChecked(keyword.categories[4]);
				holder.keywordCat4.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						keyword.categories[4] = !viewHolder.keywordCat4.isChecked();
						viewHolder.keywordCat4.setChecked(keyword.categories[4]);
						updateKeywordSubscription(subscription);
					}
				});

				holder.keywordCat5.setChecked(keyword.categories[5]);
				holder.keywordCat5.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						keyword.categories[5] = !viewHolder.keywordCat5.isChecked();
						viewHolder.keywordCat5.setChecked(keyword.categories[5]);
						updateKeywordSubscription(subscription);
					}
				});

				// A recycled row still carries the listener of the keyword it showed before
				holder.keywordFrequency.setOnCheckedChangeListener(null);
				// check() notifies the group's listener, so it runs while none is set and binding
				// a row sends no update; frequency 1 selects daily and any other value weekly.
				if(keyword.frequency == 1) {
					holder.keywordFrequency.check(R.id.frequencyDaily);
				}
				else {
					holder.keywordFrequency.check(R.id.frequencyWeekly);
				}
				holder.keywordFrequency.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup radioGroup, int i) {
						// An id other than the two buttons leaves frequency unchanged, but the
						// update is still sent.
						switch (i) {
							case R.id.frequencyDaily:
								keyword.frequency = 1;
								break;
							case R.id.frequencyWeekly:
								keyword.frequency = 2;
								break;
						}
						updateKeywordSubscription(subscription);
					}
				});
			}
			else {
				holder.subscriptionNotifications.setVisibility(View.VISIBLE);
				holder.keywordInformation.setVisibility(View.GONE);
				// Listeners are set again on every bind so they capture this row's subscription
				// and not the one a recycled row showed earlier.
				holder.emailNotification.setChecked(subscription.email);
				holder.emailNotification.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Same negate, set and store order as the keyword toggles, followed by a
						// send of both flags.
						boolean newValue = !viewHolder.emailNotification.isChecked();
						Log.d("Dentaltown", "Toggle Email " + (newValue ? "On" : "Off"));
						viewHolder.emailNotification.setChecked(newValue);
						subscription.email = newValue;
						updateSubscription(subscription);
					}
				});

				holder.pushNotification.setChecked(subscription.push);
				holder.pushNotification.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean newValue = !viewHolder.pushNotification.isChecked();
						Log.d("Dentaltown", "Toggle Push " + (newValue ? "On" : "Off"));
						viewHolder.pushNotification.setChecked(newValue);
						subscription.push = newValue;
						updateSubscription(subscription);
					}
				});
			}
		}

		return convertView;
	}

	@Override
	public int getCount() {
		return (subscriptions.size());
	}

	@Override
	public Subscription getItem(int index) {
		return (Subscription)subscriptions.get(index);
	}

	private void updateSubscription(Subscription subscription) {
		// memberId falls back to an empty string when it is not stored; both flags are sent as "1"
		// or "0", so each call carries the full state and not just the one changed flag.
		SharedPreferences sharedPref = ((Activity)context).getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		RequestParams params = new RequestParams();
		params.put("userID", sharedPref.getString("memberId", ""));
		params.put("subscriptionID", subscription.subId);
		params.put("goEmail", (subscription.email ? 1 : 0) + "");
		params.put("goPush", (subscription.push ? 1 : 0) + "");
		RestClient restClient = new RestClient((Activity)context);
		// Only logged: on failure the toggled value stays in the model and in the view.
		restClient.get("jSubsUpdateSubscription", params, new RestClientResponseHandler() {
			@Override
			public void onSuccess(JsonObject jsonResult) {
				Log.d("Dentaltown", "Subscription Updated Successfully");
			}

			@Override
			public void onFailure() {
				Log.d("Dentaltown", "Subscription Update Failed");
			}
		});
	}

	private void updateKeywordSubscription(Subscription subscription) {
		SharedPreferences sharedPref = ((Activity)context).getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		Keyword keyword = (Keyword)subscription.item;
		RequestParams params = new RequestParams();
		params.put("userID", sharedPref.getString("memberId", ""));
		params.put("keywordID", keyword.keywordId);
		params.put("keyword", keyword.keyword);
		params.put("frequencyID", keyword.frequency + "");
		// Selected categories as 1-based ids joined by "|", "0" when none
		String categories = "";
		// Example: categories true, false, true, false, false, false gives "1|3".
		for(int i = 0; i < 6; i++) {
			if(keyword.categories[i] == true) {
				if(!categories.isEmpty()) {
					categories += "|";
				}
				categories += (i+1);
			}
		}
		if(categories.isEmpty()) {
			categories = "0";
		}
		params.put("categories", categories);
		RestClient restClient = new RestClient((Activity)context);
		restClient.get("jSubsAddUpdateKeyword", params, new RestClientResponseHandler() {
			@Override
			public void onSuccess(JsonObject jsonResult) {
				Log.d("Dentaltown", "Subscription Updated Successfully");
			}

			@Override
			public void onFailure() {
				Log.d("Dentaltown", "Subscription Update Failed");
			}
		});
	}

	@Override
	public void remove(Subscription object) {
		SharedPreferences sharedPref = ((Activity)context).getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		RequestParams params = new RequestParams();
		params.put("userID", sharedPref.getString("memberId", ""));

		String call = "";
		// Keywords are deleted by keyword id and every other kind by its subscription id, each
		// through its own call name.
		if(object.item.getClass() == Keyword.class) {
			Keyword keyword = (Keyword) object.item;
			params.put("keywordID", keyword.keywordId);
			call = "jSubsDeleteKeyword";
		}
		else {
			params.put("subscriptionIDs", object.subId);
			call = "jSubsDeleteSubscriptions";
		}

		// Taken before the local removal so a failed delete can put the item back where it was; -1
		// when the item is not in the list, and then nothing is restored.
		final int index = subscriptions.indexOf(object);
		RestClient restClient = new RestClient((Activity)context);
		restClient.get(call, params, new RestClientResponseHandler() {
			@Override
			public void onSuccess(JsonObject jsonResult) {
				Log.d("Dentaltown", "Subscription Deleted Successfully");
			}

			@Override
			public void onFailure() {
				Log.d("Dentaltown", "Subscription Deletion Failed");
				if(index >= 0) {
					// Clamped because other rows may have been removed in the meantime: with index
					// 4 captured and only 3 items left, the item goes back at position 3, the end.
					subscriptions.add(Math.min(index, subscriptions.size()), object);
					notifyDataSetChanged();
				}
				Toast.makeText(context, "Subscription could not be deleted", Toast.LENGTH_SHORT).show();
			}
		});
		// The row is removed locally right after the request is started, before any reply; a
		// failed delete puts the item back in the list and tells the user.
		subscriptions.remove(object);
		notifyDataSetChanged();
	}

	public void toggleSelection(int position) {
		// A position that is not stored reads as false, so an unselected row becomes selected and
		// a selected one is cleared.
		selectView(position, !mSelectedItemsIds.get(position));
	}

	public void removeSelection() {
		// A new array replaces the old one, so an array obtained earlier from getSelectedIds keeps
		// the old positions.
		mSelectedItemsIds = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	public void selectView(int position, boolean value) {
		if (value) {
			// Deselection deletes the key instead of storing false, so getSelectedCount counts
			// only selected rows.
			mSelectedItemsIds.put(position, value);
		}
		else {
			mSelectedItemsIds.delete(position);
		}
		notifyDataSetChanged();
	}

	public int getSelectedCount() {
		return mSelectedItemsIds.size();
	}

	public SparseBooleanArray getSelectedIds() {
		// Returns the adapter's own array, so later selectView changes show through it until
		// removeSelection replaces it.
		return mSelectedItemsIds;
	}
}
