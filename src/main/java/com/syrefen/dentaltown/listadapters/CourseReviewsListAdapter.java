/*
 * Builds one row per course review: rating stars, title, reviewer avatar, name, date, comments,
 * and a nested stack of per-question ratings. The adapter keeps the review list itself, with
 * getCount and getItem reading it. getView inflates or reuses a row and clears the question
 * container left by the previous review. It then inflates one question view per question,
 * separated by spacers, and tints every rating bar's star layers with the app colors.
 */
package com.syrefen.dentaltown.listadapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.models.Question;
import com.syrefen.dentaltown.models.Review;
import com.syrefen.dentaltown.utils.ApiUtility;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CourseReviewsListAdapter extends ArrayAdapter<Review> {

    public static class ViewHolder {
        RatingBar ratingBar;
        TextView title;
        ImageView image;
        TextView displayName;
        TextView createDate;
        TextView comments;
        ViewGroup questionsContainer;
    }

    private final Context context;
    private final List<Object> reviews;

    public CourseReviewsListAdapter(Context context, int resource, List<Object> reviews) {
        super(context, resource);
        this.context = context;
        this.reviews = reviews;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = new ViewHolder();
        // Fetched before the branch because the question loop also inflates spacer and question
        // views with it.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view;

        if (convertView == null) {

            view = inflater.inflate(R.layout.list_review, parent, false);

            holder.ratingBar = (RatingBar) view.findViewById(R.id.ReviewRatingBar);
            holder.title = (TextView) view.findViewById(R.id.ReviewTitle);
            holder.image = (ImageView) view.findViewById(R.id.ReviewAvatar);
            holder.displayName = (TextView) view.findViewById(R.id.ReviewDisplayName);
            holder.createDate = (TextView) view.findViewById(R.id.ReviewCreateDate);
            holder.questionsContainer = (ViewGroup) view.findViewById(R.id.questionsContainer);
            holder.comments = (TextView) view.findViewById(R.id.ReviewComments);

            // Layers 2, 1 and 0 of the star drawable get the full, partial and empty colors; this
            // runs once per inflated row since a recycled row keeps its tinted bar.
            LayerDrawable stars = (LayerDrawable) holder.ratingBar.getProgressDrawable();
            stars.getDrawable(2).setColorFilter(context.getResources().getColor(R.color.rating_stars_full), PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(1).setColorFilter(context.getResources().getColor(R.color.rating_stars_partial), PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(0).setColorFilter(context.getResources().getColor(R.color.rating_stars_empty), PorterDuff.Mode.SRC_ATOP);

            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        // Recycled rows still hold the previous review's question views, so they are removed
        // before new ones are added; without this, questions from several reviews would pile up.
        holder.questionsContainer.removeAllViewsInLayout();
        holder.questionsContainer.invalidate();

        Review review = (Review) reviews.get(position);

        if (review != null) {

            holder.title.setText(review.title);

            // The avatar URL joins the uploads base, member id and file name, e.g. member 42 with
            // avatar "a.jpg" gives base + "42/avatars/a.jpg"; user_100 shows until the image
            // loads.
            Picasso.get()
                    .load(ApiUtility.getUserUploadsUrl(context) + review.memberId + "/avatars/" + review.avatar)
                    .placeholder(R.drawable.user_100)
                    .into(holder.image);

            holder.ratingBar.setRating((float) review.overall);

            if (null != review.questions) {

                for (int i = 0; i < review.questions.size(); i++) {

                    Question question = review.questions.get(i);

                    // A spacer goes before every question except the first, so three questions
                    // yield Q, S, Q, S, Q in the container.
                    if(i > 0) {

                        View spacer = inflater.inflate(R.layout.view_spacer, null);
                        holder.questionsContainer.addView(spacer);
                    }

                    View questionView = inflater.inflate(R.layout.view_review_question, null);
                    ((TextView) questionView.findViewById(R.id.QuestionText)).setText(question.questionText);

                    RatingBar ratingBar = (RatingBar) questionView.findViewById(R.id.QuestionRatingBar);

                    // Each question view is freshly inflated, so its rating bar needs the same
                    // three-layer tint as the review's own bar.
                    LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
                    stars.getDrawable(2).setColorFilter(context.getResources().getColor(R.color.rating_stars_full), PorterDuff.Mode.SRC_ATOP);
                    stars.getDrawable(1).setColorFilter(context.getResources().getColor(R.color.rating_stars_partial), PorterDuff.Mode.SRC_ATOP);
                    stars.getDrawable(0).setColorFilter(context.getResources().getColor(R.color.rating_stars_empty), PorterDuff.Mode.SRC_ATOP);

                    ratingBar.setRating((float) question.rating);

                    holder.questionsContainer.addView(questionView);
                }
            }

            holder.displayName.setText(review.displayName);
            holder.createDate.setText(review.createDate);
            holder.comments.setText(review.comments);
        }

        return view;
    }

    @Override
    public int getCount() {
        // The base ArrayAdapter got no items, so the row count comes from the reviews list.
        return reviews.size();
    }

    @Override
    public Review getItem(int position) {
        return (Review) reviews.get(position);
    }

}
