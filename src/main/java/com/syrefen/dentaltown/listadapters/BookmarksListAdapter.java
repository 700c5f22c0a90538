/*
 * Fills bookmark rows of a list: each row shows the bookmarked topic's subject, author and last
 * post date, a message preview, reply and view counts, the post position and the forum name. The
 * list and context go to the DT_ListAdapter base in the constructor, and getView reads entries
 * from its inherited objects field, casting each to Bookmark.
 */
package com.syrefen.dentaltown.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.models.Bookmark;

import java.util.List;

public class BookmarksListAdapter extends DT_ListAdapter {

    public static class ViewHolder {
        TextView subject;
        TextView bookmarkedComment;
        TextView message;
        TextView replyCount;
        TextView viewCount;
        TextView replyOfCount;
        TextView topicCategory;
    }

    public BookmarksListAdapter(Context context, int resource, List<Object> bookmarks) {
        super(context, resource, bookmarks);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Replaced by the holder tagged on a recycled row; only a newly inflated row keeps this
        // one and stores it with setTag.
        ViewHolder holder = new ViewHolder();

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_bookmark, parent, false);
            holder.subject = (TextView) convertView.findViewById(R.id.TopicSubject);
            holder.bookmarkedComment = (TextView) convertView.findViewById(R.id.TopicLastComment);
            holder.message = (TextView) convertView.findViewById(R.id.TopicMessage);
            holder.replyCount = (TextView) convertView.findViewById(R.id.replyCountTextView);
            holder.viewCount = (TextView) convertView.findViewById(R.id.viewCountTextView);
            holder.replyOfCount = (TextView) convertView.findViewById(R.id.replyOfCount);
            holder.topicCategory = (TextView) convertView.findViewById(R.id.topicCategory);

            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        Bookmark bookmark = (Bookmark) objects.get(position);

        if (bookmark != null) {

            holder.subject.setText(bookmark.subject);
            holder.bookmarkedComment.setText("by " + bookmark.displayName + " on " + bookmark.lastPostDate);

            String msgTxt = bookmark.message;
            // A null or empty message shows "..." so the preview line never renders blank.
            if (msgTxt == null || msgTxt.isEmpty()){
                msgTxt = "...";
            }

            holder.message.setText(msgTxt);
            holder.replyCount.setText(bookmark.replyCount);
            holder.viewCount.setText(bookmark.viewCount);
            // Reads e.g. "Post 3 of 10" when replyOf is 3 and replyCount is 10.
            holder.replyOfCount.setText("Post " + bookmark.replyOf + " of " + bookmark.replyCount);
            holder.topicCategory.setText(bookmark.forumName);
        }

        return convertView;
    }

}
