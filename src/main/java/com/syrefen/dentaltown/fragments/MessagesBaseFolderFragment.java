/*
 * Shows one numbered message folder as a paged list, loaded from the "jGetPrivateMessagesByFolder"
 * request, with multi-select delete through a contextual action mode. onCreate reads the folder
 * number, onViewCreated wires the adapter and the selection callbacks, and getMessages fills the
 * shared items list that the adapter displays. onRefresh clears everything and fetches again,
 * while loadMore appends further results. The open ActionMode is kept in a field so that a refresh
 * or leaving the section can close it.
 */
package com.syrefen.dentaltown.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.syrefen.dentaltown.MessageDetailActivity;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.listadapters.MessageListAdapter;
import com.syrefen.dentaltown.models.DT_Message;
import com.syrefen.dentaltown.utils.ApiUtility;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.JsonUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Bundle key under which a tapped message is passed to MessageDetailActivity.
 */
public class MessagesBaseFolderFragment extends DT_ListFragment {

    public static final String MESSAGE = "com.syrefen.dentaltown.MESSAGE";

    /**
     * Folder number sent as "folderID"; it stays 0 when no arguments were given.
     */
    private int folder;

    public ActionMode actionMode;
    /**
     * Set only in onViewCreated, so methods that use it unguarded need the view to exist first.
     */
    private MessageListAdapter adapter;

    public MessagesBaseFolderFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The folder arrives as a string under "param1", so a non-numeric value throws
            // NumberFormatException here.
            folder = Integer.parseInt(getArguments().getString("param1"));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new MessageListAdapter(getActivity(), R.layout.list_message, items);
        setListAdapter(adapter);

        final ListView listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The title uses the list view's checked count, while the adapter keeps its own
                // record of selected positions, which the delete action reads.
                mode.setTitle(listView.getCheckedItemCount() + " Selected");
                adapter.toggleSelection(position);
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                actionMode = mode;
                // A selection already present when the mode starts, for example after a long
                // press, gets its count shown at once.
                actionMode.getMenuInflater().inflate(R.menu.menu_list_action_mode, menu);
                int checkedCount = listView.getCheckedItemCount();
                if (checkedCount > 0) {
                    actionMode.setTitle(checkedCount + " Selected");
                }
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.delete:
                        SparseBooleanArray selectedPositions = adapter.getSelectedIds();
                        // The loop walks from the highest key down so that each removal cannot
                        // shift rows not yet removed. With rows 1 and 3 selected, removing 3 first
                        // leaves row 1 in place. Removing row 1 first would move the old row 3 to
                        // position 2, and key 3 would then name a different message.
                        for (int i = selectedPositions.size() - 1; i >= 0 ; i--) {
                            if (selectedPositions.valueAt(i)) {
                                DT_Message selectedItem = adapter.getItem(selectedPositions.keyAt(i));
                                adapter.remove(selectedItem);
                            }
                        }
                        // Finishing the mode triggers onDestroyActionMode, which clears the
                        // adapter's selection.
                        mode.finish();
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                adapter.removeSelection();
                // Nulling the field keeps clearActionMode from finishing a mode that has already
                // ended.
                actionMode = null;
            }
        });

        emptyView.setText("No messages found...");
    }

    public void onSectionSelected(boolean refresh) {
        // A list that is empty is loaded on first selection even when no refresh was asked for.
        // Later selections keep the rows already loaded.
        if (refresh || items.size() <= 0) {
            onRefresh();
        }
    }

    public void onSectionUnselected() {
        clearActionMode();
    }

    public void getMessages(final boolean clearList) {
        Log.d("Dentaltown", "Get Messages");
        String memberId = "";
        // If the preferences cannot be read, memberId stays empty and the request is still sent.
        try {
            SharedPreferences sharedPref = getActivity().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
            memberId = sharedPref.getString("memberId", "");
        } catch (Exception ex) {}

        RequestParams params = new RequestParams();
        params.put("userID", memberId);
        // currentPage chooses which page of results is fetched, so clearList decides whether the
        // results replace the list or are appended to it.
        params.put("pgNbr", "" + currentPage);
        params.put("folderID", "" + folder);
        params.put("siteID", AppProperties.property(getActivity(), "SiteId"));

        setRefreshing(true);
        RestClient client = new RestClient(getActivity());
        client.get("jGetPrivateMessagesByFolder", params, new RestClientResponseHandler() {

            @Override
            public void onSuccess(JsonObject response) {
                // The handler may run after the fragment is detached, and getActivity is needed
                // below for the avatar URL, so nothing is touched once it is null.
                if (getActivity() == null)
                    return;

                if (clearList) {
                    items.clear();
                }

                JsonArray array = response.getAsJsonArray("Messages");
                if (array != null && array.size() > 0) {
                    for (int i = 0; i < array.size(); i++) {
                        // Each message is a positional array, so the indices below fix the column
                        // order, and column 6 is not read.
                        JsonArray messageArray = array.get(i).getAsJsonArray();
                        DT_Message message = new DT_Message();

                        message.place = JsonUtility.parseString(messageArray, 0);
                        message.id = JsonUtility.parseString(messageArray, 1);
                        message.date = JsonUtility.parseDate(messageArray, 2, new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US));
                        message.senderId = JsonUtility.parseString(messageArray, 3);
                        message.recipientId = JsonUtility.parseString(messageArray, 4);
                        message.subject = JsonUtility.parseString(messageArray, 5);
                        message.read = JsonUtility.parseBoolean(messageArray, 7);
                        message.folderId = JsonUtility.parseInt(messageArray, 8, -1);
                        message.sender = JsonUtility.parseString(messageArray, 9);
                        message.recipient = JsonUtility.parseString(messageArray, 10);
                        message.displayName = JsonUtility.parseString(messageArray, 11);
                        message.pmEmail = JsonUtility.parseBoolean(messageArray, 12);
                        String avatarUrl = JsonUtility.parseString(messageArray, 13);
                        // Folder 0 takes the avatar from the sender and any other folder takes it
                        // from the recipient. For example, folderId 0 with senderId "42" gives the
                        // uploads URL + "42/avatars/" + the file name.
                        message.avatar = ApiUtility.getUserUploadsUrl(getActivity()) + (message.folderId == 0 ? message.senderId : message.recipientId) + "/avatars/" + avatarUrl;

                        items.add(message);
                    }
                } else {
                    Log.d("Dentaltown", "Message Array is null");
                }
            }

            @Override
            public void onFailure() {
                Log.d("Dentaltown", "Get Messages Failed");
            }

            @Override
            public void onFinish() {
                // Redraws the list and stops the spinner for both the success and the failure
                // outcome.
                adapter.notifyDataSetChanged();
                setRefreshing(false);
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        DT_Message message = (DT_Message) l.getAdapter().getItem(position);
        // The read flag is set only on the local object, and notifyDataSetChanged redraws the row
        // as read.
        if (!message.read) {
            message.read = true;
            adapter.notifyDataSetChanged();
        }

        Intent intent = new Intent(getActivity(), MessageDetailActivity.class);
        // putExtra accepts the message object only because DT_Message is Parcelable or
        // Serializable.
        intent.putExtra(MESSAGE, message);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // The rows are emptied and the action mode is closed before fetching, because selected
        // positions would not match a new list.
        items.clear();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        clearActionMode();
        getMessages(true);
    }

    @Override
    public void loadMore() {
        getMessages(false);
    }

    private void clearActionMode() {
        if (actionMode != null)
            actionMode.finish();
    }

    /**
     * Clears the rows like onRefresh but starts no request, and it needs onViewCreated to have run
     * because adapter is used unguarded.
     */
    public void reset() {
        super.onRefresh();
        items.clear();
        adapter.notifyDataSetChanged();
    }
}
