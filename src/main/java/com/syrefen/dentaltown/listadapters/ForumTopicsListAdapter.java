/*
 * Binds forum topics into rows using the list, the context and the view-type constants from
 * DT_ListAdapter; only TYPE_ITEM rows are inflated and filled. Each row shows the subject with the
 * author and start date as HTML, a message preview, counts, the time since the last post, and
 * icons for pinned, poll, case and closed topics. Two section headers depend on shared state: a
 * local-topics header on a local topic at position 0, and an active-topics header at the static
 * firstNonLocalIndex unless local topics are being handled. The view-all button opens
 * ForumTopicsActivity for the topic's location.
 */
package com.syrefen.dentaltown.listadapters;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrefen.dentaltown.ForumTopicsActivity;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.fragments.ForumCategoriesFragment;
import com.syrefen.dentaltown.models.Topic;
import com.syrefen.dentaltown.utils.DateUtility;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Description  : List Adapter for displaying Forum Topics
 */
public class ForumTopicsListAdapter extends DT_ListAdapter {
    // index of the first topic that is not a local topic
    public static int firstNonLocalIndex;
    /**
     * Must be set before rows are bound, because getView unboxes it when deciding whether to show
     * the active-topics header.
     */
    public Boolean handlingLocalTopics;
    public String locationID;

    public ForumTopicsListAdapter(Context context, int textViewResourceId,
                          List<Object> object) {
        super(context, textViewResourceId, object);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // type 0 is a regular topic
        int type = getItemViewType(position);
        // This fresh holder is filled only for TYPE_ITEM rows; for a recycled view it is replaced
        // by the view's tag.
        ViewHolder viewHolder = new ViewHolder();

        // reuse views
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (type == TYPE_ITEM) {
                convertView = inflater.inflate(R.layout.list_forum_topic, parent, false);

                // cache view fields into the holder
                viewHolder.subject = convertView.findViewById(R.id.TopicSubject);
                viewHolder.message = convertView.findViewById(R.id.TopicMessage);
                viewHolder.pinnedImage = convertView.findViewById(R.id.PinnedImage);
                viewHolder.topicImage = convertView.findViewById(R.id.TopicImage);
                viewHolder.closedImage = convertView.findViewById(R.id.ClosedImage);
                viewHolder.viewCount = convertView.findViewById(R.id.ViewCount);
                viewHolder.commentCount = convertView.findViewById(R.id.CommentCount);
                viewHolder.timeSince = convertView.findViewById(R.id.TimeSince);
                viewHolder.thumbCount = convertView.findViewById(R.id.ThumbCount);
                viewHolder.localTopicHeader = convertView.findViewById(R.id.localTopicHeader);
                viewHolder.activeTopicHeader = convertView.findViewById(R.id.activeTopicHeader);
                viewHolder.localTopicTextView = convertView.findViewById(R.id.localTopicLabel);

                viewHolder.viewAllButton = convertView.findViewById(R.id.view_all_button);
            }

            // cache the holder with the view
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // set data to populate views
        switch (type) {
            case TYPE_ITEM:
                // fetch topic
                final Topic topic = (Topic) objects.get(position);

                if (topic != null) {
                    // load common view data
                    if (topic.isLocal != null && topic.isLocal && position == 0) {
                        viewHolder.localTopicHeader.setVisibility(View.VISIBLE);
                        viewHolder.localTopicTextView.setText("Local Topics for: " + topic.locality);
                    } else {
                        viewHolder.localTopicHeader.setVisibility(View.GONE);
                    }

                    // firstNonLocalIndex is static, so every instance of this adapter shares one
                    // value, and it must be set before rows are bound.
                    if (position == firstNonLocalIndex && !handlingLocalTopics) {
                        viewHolder.activeTopicHeader.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.activeTopicHeader.setVisibility(View.GONE);
                    }

                    // A timeSinceLastPost of -1.0 selects the stored last-post date string; any
                    // other value is passed to DateUtility.secondsToTime.
                    String timeSinceOrDate = topic.timeSinceLastPost == -1.0 ? topic.lastPostDate : DateUtility.secondsToTime(topic.timeSinceLastPost, false);
                    String subjectSpecs = "<small><i>(by " + topic.displayName + ", started " + topic.postDate + ")</i></small>";

                    // Both the subject and the specs go through Html.fromHtml, so markup inside
                    // the subject is rendered, and the author and start date follow it in small
                    // italic text.
                    viewHolder.subject.setText(Html.fromHtml(topic.subject + " " + subjectSpecs));
                    // A null or empty message shows "..." instead, so the preview line is not left
                    // blank.
                    viewHolder.message.setText(topic.message != null && !topic.message.isEmpty() ? topic.message : "...");
                    viewHolder.viewCount.setText(topic.viewCount);
                    viewHolder.commentCount.setText(topic.replyCount);
                    viewHolder.timeSince.setText(timeSinceOrDate);
                    viewHolder.thumbCount.setText(topic.thumbCount);

                    Boolean isHot = false;

                    // Each icon branch sets visibility both ways because a recycled row keeps the
                    // visibility from its last binding.
                    if (topic.isPinned) {
                        viewHolder.pinnedImage.setVisibility(View.VISIBLE);
                        Picasso.get().load(R.drawable.pin_39).into(viewHolder.pinnedImage);
                    } else {
                        viewHolder.pinnedImage.setVisibility(View.GONE);
                    }

                    // A case topic shows the case icon whether or not it is also a poll; the poll
                    // icon appears only for topics that are not cases.
                    if (!topic.isCase) {
                        if (topic.isPoll) {
                            viewHolder.topicImage.setVisibility(View.VISIBLE);
                            Picasso.get().load(R.drawable.poll_48).into(viewHolder.topicImage);
                        } else {
                            viewHolder.topicImage.setVisibility(View.GONE);
                        }
                    } else {
                        viewHolder.topicImage.setVisibility(View.VISIBLE);
                        Picasso.get().load(R.drawable.case_48).into(viewHolder.topicImage);
                    }

                    if (topic.isClosed) {
                        viewHolder.closedImage.setVisibility(View.VISIBLE);
                        Picasso.get().load(R.drawable.lock_33).into(viewHolder.closedImage);
                    } else {
                        viewHolder.closedImage.setVisibility(View.GONE);
                    }

                    // The listener is replaced on every bind, so the button opens the location of
                    // the topic the row now shows, passing its location ID and name and setting
                    // the local flag.
                    viewHolder.viewAllButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, ForumTopicsActivity.class);
                            intent.putExtra("com.syrefen.dentaltown.FORUM_LOCATION_ID", topic.locationID);
                            intent.putExtra("com.syrefen.dentaltown.FORUM_LOCATION_NAME", topic.locality);
                            intent.putExtra(String.valueOf(ForumCategoriesFragment.FORUM_IS_LOCAL), true);
                            context.startActivity(intent);
                        }
                    });
                }

            // The TYPE_ITEM case has no break and falls through into this case, which only breaks.
            default: break;
        }

        return convertView;
    }

    /**
     * Holds the row's child views, looked up once at inflation for TYPE_ITEM rows and reused
     * through the view's tag.
     */
    public static class ViewHolder {
        TextView subject;
        TextView message;
        ImageView pinnedImage;
        ImageView topicImage;
        ImageView closedImage;
        TextView viewCount;
        TextView commentCount;
        TextView timeSince;
        TextView info;
        TextView thumbCount;
        Button viewAllButton;

        LinearLayout localTopicHeader;
        TextView localTopicTextView;

        LinearLayout activeTopicHeader;
    }
}
