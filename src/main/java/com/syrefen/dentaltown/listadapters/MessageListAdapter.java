/*
 * Lists messages as rows showing subject, date, sender and avatar, and marks unread ones with
 * their own colors. The message list passed to the constructor backs getCount, getItem and
 * getView. remove deletes through a REST call and restores the entry if that call fails. A
 * SparseBooleanArray, keyed by row position, tracks selected rows.
 */
package com.syrefen.dentaltown.listadapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.models.DT_Message;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MessageListAdapter extends ArrayAdapter<DT_Message> {

    private final Context context;
    private final List<Object> messages;
    /**
     * Holds true only for selected positions. Deselected positions are deleted rather than stored
     * as false, so size() equals the number of selected rows.
     */
    private SparseBooleanArray mSelectedItemsIds;

    public MessageListAdapter(Context context, int rowLayout, List<Object> data) {

        super(context, rowLayout);
        this.context = context;
        this.messages = data;
        mSelectedItemsIds = new SparseBooleanArray();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = new ViewHolder();

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_message, parent, false);
            holder.subject = (TextView) convertView.findViewById(R.id.MessageSubject);
            holder.date = (TextView) convertView.findViewById(R.id.MessageDate);
            holder.who = (TextView) convertView.findViewById(R.id.MessageWho);
            holder.image = (ImageView) convertView.findViewById(R.id.MessageImage);
            holder.container = (ViewGroup) convertView.findViewById(R.id.MessageContainer);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DT_Message message = (DT_Message) messages.get(position);
        if (message != null) {

            holder.subject.setText(message.subject);
            holder.date.setText(message.date);
            holder.who.setText(message.displayName);
            // The default avatar is set first, so a recycled row does not show the previous
            // sender's picture while Picasso loads.
            holder.image.setImageResource(R.drawable.user_50);

            // Read messages get a transparent background and black subject. Unread ones get a
            // light background and colored subject, both given as opaque ARGB ints.
            if (message.read) {
                holder.container.setBackgroundColor(Color.TRANSPARENT);
                holder.subject.setTextColor(Color.BLACK);
            } else {
                holder.container.setBackgroundColor(0xfff4f4f4);
                holder.subject.setTextColor(0xff375372);
            }

            Picasso.get()
                    .load(message.avatar)
                    .placeholder(R.drawable.user_50)
                    .into(holder.image);

        }
        return convertView;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    /**
     * Sends the delete request and drops the message from the list at once, without waiting for
     * the reply; a failed request puts the message back in the list and tells the user.
     */
    @Override
    public void remove(DT_Message dt_message) {

        // The index is taken before the local removal below, so a failed request can put the
        // message back at its old place. It is -1 if the message is not in the list; then nothing
        // is reinserted, though the toast still shows.
        final int index = messages.indexOf(dt_message);
        RequestParams params  = new RequestParams();
        params.put("messageID", dt_message.id);
        new RestClient((Activity) context).post("jDeleteMessage", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject message) {
                Log.d("Dentaltown", "DT_Message Deleted Successfully");
            }

            @Override
            public void onFailure() {
                Log.d("Dentaltown", "DT_Message Deletion Failed");
                if (index >= 0) {
                    // Math.min clamps the index in case the list has shrunk since. For example,
                    // index 4 with only 3 entries left inserts at 3 instead of throwing.
                    messages.add(Math.min(index, messages.size()), dt_message);
                    notifyDataSetChanged();
                }
                Toast.makeText(context, "Message could not be deleted", Toast.LENGTH_SHORT).show();
            }
        });

        // The local removal runs right after the request is issued, so the row disappears before
        // any reply arrives.
        messages.remove(dt_message);
        notifyDataSetChanged();
    }

    @Override
    public DT_Message getItem(int position) {
        return (DT_Message) messages.get(position);
    }

    public void toggleSelection(int position) {
        // SparseBooleanArray.get returns false for a missing key, so the first toggle of a
        // position selects it and the second deselects it.
        selectView(position, !mSelectedItemsIds.get(position));
    }

    public void removeSelection() {
        // Swapping in a new array clears every selection. A reference taken earlier from
        // getSelectedIds keeps the old entries.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void selectView(int position, boolean value) {
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    public SparseBooleanArray getSelectedIds() {
        // Returns the live array, not a copy, so the caller sees later selectView changes until
        // removeSelection replaces it.
        return mSelectedItemsIds;
    }

    public static class ViewHolder {

        TextView subject;
        TextView date;
        TextView who;
        ViewGroup container;
        ImageView image;

    }
}
