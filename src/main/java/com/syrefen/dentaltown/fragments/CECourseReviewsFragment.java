/*
 * Shows the reviews for one Course, which newInstance passes in through the arguments, under a
 * header that summarises them. A fetch from "jCEGetReviewsByCourseID" returns four positional
 * arrays: the review rows, per-review question ratings, per-question averages, and a single row
 * with the overall average and the recommend count. The per-review ratings are linked to reviews
 * by review id, so the review rows must be parsed first. The order of calls is newInstance, then
 * onCreate reading the course, then onViewCreated building the header and adapter and requesting
 * the first page. Each request's onFinish redraws the header from the fields it filled.
 */
package com.syrefen.dentaltown.fragments;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.listadapters.CourseReviewsListAdapter;
import com.syrefen.dentaltown.models.Course;
import com.syrefen.dentaltown.models.Question;
import com.syrefen.dentaltown.models.Review;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.JsonUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class CECourseReviewsFragment extends DT_ListFragment {

	private static final String LOG_TAG = "CECourseReviewsFragment";

    /**
     * Filled from "AvgOverallReviews"; if a later reply lacks that array, the previous values
     * remain.
     */
    private float average;
	private int recommended;

	private CourseReviewsListAdapter adapter;
	private View headerView;

	private RatingBar overallRatingBar;
	private TextView overallReviewRating;
    private TextView overallRecommended;
    private ViewGroup overallQuestionsContainer;

	private Course course;
	/**
	 * Per-question averages for the header; reset to an empty list at each request, so a reply
	 * without "AvgSubQuestionReviews" leaves the header with no question rows.
	 */
	public ArrayList<Question> questions;

	/**
	 * The course travels as a Parcelable under "param1". The bare constructor leaves
	 * getArguments() null, so onCreate needs an instance built here.
	 */
	public static CECourseReviewsFragment newInstance(Course course) {
		CECourseReviewsFragment fragment = new CECourseReviewsFragment();
		Bundle args = new Bundle();
		args.putParcelable("param1", course);
		fragment.setArguments(args);
		return fragment;
	}

	public CECourseReviewsFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		course = getArguments().getParcelable("param1");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The header view is inflated and tinted once per fragment instance and then reused if the
		// view is created again.
		if (headerView == null)
		{
			// TODO: Use binding instead?
			headerView = getActivity().getLayoutInflater().inflate(R.layout.list_review_header, null);

			overallRatingBar = (RatingBar) headerView.findViewById(R.id.OverallReviewRatingBar);
			overallReviewRating = (TextView) headerView.findViewById(R.id.OverallReviewRatingText);
            overallRecommended = (TextView) headerView.findViewById(R.id.OverallReviewRecommended);
            overallQuestionsContainer = (ViewGroup) headerView.findViewById(R.id.questionsContainer);

            // A RatingBar's progress drawable layers are background (0), secondary progress (1)
            // and progress (2), so this tints the empty, partial and full stars.
            LayerDrawable stars = (LayerDrawable) overallRatingBar.getProgressDrawable();
            stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.rating_stars_full), PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(1).setColorFilter(getResources().getColor(R.color.rating_stars_partial), PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(0).setColorFilter(getResources().getColor(R.color.rating_stars_empty), PorterDuff.Mode.SRC_ATOP);
        }
		// The header is not selectable, and it is added before setListAdapter, which older Android
		// versions require.
		getListView().addHeaderView(headerView, null, false);

		if (adapter == null)
			adapter = new CourseReviewsListAdapter(getActivity(), R.layout.list_course, items);
		setListAdapter(adapter);

		// A restored view does not start another request.
		if (savedInstanceState == null)
			getReviews(true);

		emptyView.setText("No Reviews Found For Course...");
	}

	public void getReviews(final boolean clear)
	{
		Log.d("Dentaltown", "Get Reviews: " + course.courseId);

		RequestParams params = new RequestParams();
		params.put("courseID", course.courseId);
		// The page number comes from the inherited currentPage; the page size reuses the
		// "TopicsPerPage" app property.
		params.put("pageNbr", currentPage);
		params.put("displayCount", AppProperties.property(getActivity(), "TopicsPerPage"));

		setRefreshing(true);

		questions = new ArrayList<>();

		RestClient client = new RestClient(getActivity());
		client.get("jCEGetReviewsByCourseID", params, new RestClientResponseHandler() {

			@Override
			public void onSuccess(JsonObject responseObject) {
				if (getActivity() == null)
					return;

				// Clearing is done on success rather than before the request, so after a failure
				// the old reviews stay visible.
				if (clear)
					items.clear();

				// Review rows are read by position, 0 through 8. The date pattern is an
				// abbreviated month, day, year and 12-hour time with AM/PM, parsed in the US
				// locale so English month names parse on any device locale.
				JsonArray objects = responseObject.getAsJsonArray("OverReview");
				if (objects != null && objects.size() > 0) {
					for (int position = 0; position < objects.size(); position++) {
						JsonArray data = objects.get(position).getAsJsonArray();

						Review review = new Review();
						review.reviewId = JsonUtility.parseInt(data, 0);
						review.memberId = JsonUtility.parseInt(data, 1);
						review.title = JsonUtility.parseHtml(data, 2);
						review.overall = JsonUtility.parseInt(data, 3);
						review.comments = JsonUtility.parseHtml(data, 4);
						review.recommend = JsonUtility.parseBoolean(data, 5);
						review.createDate = JsonUtility.parseDate(data, 6, new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US));
						review.displayName = JsonUtility.parseHtml(data, 7);
						review.avatar = JsonUtility.parseString(data, 8);
						// Starts empty so the sub-question rows parsed next can be attached to it.
						review.questions = new ArrayList<>();

						items.add(review);
					}
				} else {
					Log.d("Dentaltown", "Reviews Array is null");
				}

				// Rows are [reviewId, questionId, text, rating]. A row [12, 3, text, 4] attaches
				// question 3, rated 4, to review 12. Rows whose review is not in items are
				// dropped, and when appending, reviews from earlier pages can also match.
				objects = responseObject.getAsJsonArray("SubQuestionReviews");
				if (objects != null && objects.size() > 0)
				{
					for (int position = 0; position < objects.size(); position++)
					{
						JsonArray array = objects.get(position).getAsJsonArray();

						// TODO: Use a separate question model and question review model?
						Question question = new Question();
						question.questionId = JsonUtility.parseInt(array, 1);
						question.questionText = JsonUtility.parseHtml(array, 2);
						question.rating = JsonUtility.parseInt(array, 3);

						int reviewId = JsonUtility.parseInt(array, 0);
						Review review = getReviewById(reviewId);
						if (review != null)
							review.questions.add(question);
					}
				}
				else
				{
					Log.d("Dentaltown", "Review Questions Array is null");
				}

                // Rows here are [text, averageRating], without a review id.
                objects = responseObject.getAsJsonArray("AvgSubQuestionReviews");
                if (objects != null && objects.size() > 0) {

                    questions = new ArrayList<>();
                    for (int position = 0; position < objects.size(); position++) {
                        JsonArray array = objects.get(position).getAsJsonArray();

                        // TODO: Use a separate question model and question review model?
                        Question question = new Question();
                        question.questionText = JsonUtility.parseHtml(array, 0);
                        question.rating = JsonUtility.parseInt(array, 1);

						questions.add(question);
                    }
                } else {
                    Log.d("Dentaltown", "Questions Array is null");
                }

				// Only the first row is read: index 0 is the average as a float and index 1 is the
				// recommend count.
				objects = responseObject.getAsJsonArray("AvgOverallReviews");
				if (objects != null && objects.size() > 0)
				{
					JsonArray otherObject = objects.get(0).getAsJsonArray();

					average = JsonUtility.parseFloat(otherObject, 0);
					recommended = JsonUtility.parseInt(otherObject, 1);
				}
				else
				{
					Log.d("Dentaltown", "Overall Array is null");
				}
			}

			@Override
			public void onFailure() {
				Log.d("Dentaltown", "Get Reviews Failed");
			}

			@Override
			public void onFinish() {

				adapter.notifyDataSetChanged();
				setRefreshing(false);

				// The header is rebuilt after every request, including failed ones, from whatever
				// the fields hold.
				updateHeader();
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onRefresh() {
		super.onRefresh();

		// TODO: Save position instead?
		getReviews(true);
	}

	@Override
	public void loadMore() {

		// False keeps loaded reviews and appends the next page; moving to that page is left to the
		// base class.
		getReviews(false);
	}

    /**
     * Skips all work once detached, since the inflater and resources come from the activity.
     */
    private void updateHeader() {

        if (getActivity() == null)
            return;

		NumberFormat formatter = new DecimalFormat("0.0");

		overallRatingBar.setRating(average);
		// The count is items.size(), i.e. the reviews loaded so far. An average of 3.67 is
		// formatted as "3.7".
		overallReviewRating.setText(formatter.format(average) + " (" + items.size() + " Total Reviews)");
		// A count of 1 gives "1 person", and any other count, including 0, gives "people".
		overallRecommended.setText(recommended + "" + (recommended == 1 ? " person" : " people") + " would recommend this course to a friend.");

        // Earlier question rows are removed first, so repeated updates do not stack them.
        overallQuestionsContainer.removeAllViewsInLayout();
        overallQuestionsContainer.invalidate();

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        for (int q = 0; q < questions.size(); q++) {

            Question question = questions.get(q);

            // Spacers go between rows only, so n questions get n - 1 spacers.
            if (q > 0) {
                View spacer = inflater.inflate(R.layout.view_spacer, null);
                overallQuestionsContainer.addView(spacer);
            }

            View answerChoice = inflater.inflate(R.layout.view_review_question, null);
            ((TextView) answerChoice.findViewById(R.id.QuestionText)).setText(question.questionText);
            RatingBar reviewRatingBar = (RatingBar) answerChoice.findViewById(R.id.QuestionRatingBar);

            LayerDrawable stars = (LayerDrawable) reviewRatingBar.getProgressDrawable();
            stars.getDrawable(2).setColorFilter(getActivity().getResources().getColor(R.color.rating_stars_full), PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(1).setColorFilter(getActivity().getResources().getColor(R.color.rating_stars_partial), PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(0).setColorFilter(getActivity().getResources().getColor(R.color.rating_stars_empty), PorterDuff.Mode.SRC_ATOP);
            reviewRatingBar.setRating(question.rating);

            overallQuestionsContainer.addView(answerChoice);
        }
	}

	/**
	 * Scans the loaded items in order and returns the first review with this id, or null if none
	 * matches. The cast assumes every item is a Review.
	 */
	private Review getReviewById(int reviewId)
	{
		for (int position = 0; position < items.size(); position++)
		{
			Review review = (Review) items.get(position);

			if (review.reviewId == reviewId)
				return review;
		}

		return null;
	}
}
