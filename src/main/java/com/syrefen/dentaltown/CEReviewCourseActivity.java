/*
 * Lets the user review a course with an overall star rating, a summary title, comments, a
 * recommend checkbox and one star rating per review question fetched from the server. onCreate
 * takes the course, questions and overall rating from saved state or the launching intent, then
 * either fetches the questions with getReviewQuestions or rebuilds their rows from the restored
 * list with updateQuestions. Each question row writes its rating straight into the shared
 * questions list, which validateFields checks and buildAnswersXML serialises when submitReview
 * posts the review. A successful submit returns RESULT_OK with the course, back returns
 * RESULT_CANCELED with it, and a failed question fetch closes the screen.
 */
package com.syrefen.dentaltown;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syrefen.dentaltown.models.Course;
import com.syrefen.dentaltown.models.Question;
import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.utils.HtmlUtility;
import com.syrefen.dentaltown.utils.JsonUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class CEReviewCourseActivity extends DT_Activity {

    /**
     * Used both as an intent extra and as a saved-state key, but with different types: the intent
     * carries an int, while onSaveInstanceState stores the bar's float rating.
     */
    public final static String OVERALL = "com.syrefen.dentaltown.OVERALL";
    public final static String QUESTIONS = "com.syrefen.dentaltown.QUESTIONS";

    private TextView courseName;
    private ViewGroup questionGroup;
    private RatingBar overallRating;
    private TextView reviewTitle;
    private CheckBox recommended;
    private TextView additionalComments;
    private Button submitButton;
    /**
     * Taken from saved state first and from the intent extra only when nothing was restored; it
     * must be set before courseName.setText and onResume, which read its fields.
     */
    private Course course;
    /**
     * Shared list: filled by the fetch, mutated by each row's rating listener, saved across
     * recreation, and read by validation and XML building.
     */
    private ArrayList<Question> questions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cereview_course);

        courseName = findViewById(R.id.CourseName);
        questionGroup = findViewById(R.id.questionsContainer);

        reviewTitle = findViewById(R.id.ReviewTitle);
        additionalComments = findViewById(R.id.ReviewComments);
        overallRating = findViewById(R.id.ReviewRatingBar);

        // A RatingBar progress drawable is a layer list of background, secondary progress and
        // progress, so index 2 is tinted as full stars, 1 as partial and 0 as empty.
        LayerDrawable ratingStars = (LayerDrawable) overallRating.getProgressDrawable();
        ratingStars.getDrawable(2).setColorFilter(getResources().getColor(R.color.rating_stars_full),                                                         PorterDuff.Mode.SRC_ATOP);
        ratingStars.getDrawable(1).setColorFilter(getResources().getColor(R.color.rating_stars_partial),                                                         PorterDuff.Mode.SRC_ATOP);
        ratingStars.getDrawable(0).setColorFilter(getResources().getColor(R.color.rating_stars_empty),                                                         PorterDuff.Mode.SRC_ATOP);

        recommended = findViewById(R.id.ReviewRecommended);

        submitButton = findViewById(R.id.ReviewSubmitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitReview();
            }
        });

        int overall;
        Intent intent = getIntent();
        if (savedInstanceState != null) {
            course = savedInstanceState.getParcelable("com.syrefen.dentaltown.COURSE");
            questions = savedInstanceState.getParcelableArrayList(QUESTIONS);
            // The saved float is truncated, so a saved 3.5 comes back as 3 stars.
            overall = (int)savedInstanceState.getFloat(OVERALL);
        } else {
            // Defaults to 0 stars, which validateFields rejects until the user picks a rating.
            overall = intent.getIntExtra(OVERALL, 0);
        }
        overallRating.setRating(overall);

        if (questions == null) {
            questions = new ArrayList<>();
        }

        if (course == null) {
            course = intent.getParcelableExtra("com.syrefen.dentaltown.COURSE");
        }

        courseName.setText(course.name);

        // Questions are fetched on a first start or when none were restored. Otherwise the saved
        // list already holds them, and fetching again would append duplicates.
        if (savedInstanceState == null || questions.isEmpty()) {
            getReviewQuestions();
        } else {
            updateQuestions();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cecourse_evaluation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Requests the questions for the current user and course while a status dialog is shown. Each
     * SubQuestions entry is an array whose index 0 is the id and index 1 the HTML text, and each
     * new question starts at rating 0, meaning unrated. Results are appended to questions, so a
     * second call would duplicate them. On failure it shows a toast and finishes the activity.
     */
    public void getReviewQuestions() {
        Log.d("Dentaltown","Get Review Questions");

        RequestParams params = new RequestParams();
        params.put("userID", User.getInstance().userId);
        params.put("courseID", course.courseId);

        RestClient client = new RestClient(this);
        setStatusDialog(null, "Getting Review Questions");
        final Context context = this;
        client.get("jCEGetReviewQuestionsByCourseID", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject result) {

                JsonArray parsedQuestions = result.getAsJsonArray("SubQuestions");
                // A missing or empty array only logs the response; updateQuestions then shows no
                // rows, and validation has no question ratings to check.
                if (parsedQuestions != null && parsedQuestions.size() > 0) {
                    for (int i = 0; i < parsedQuestions.size(); i++) {
                        JsonArray questionArray = parsedQuestions.get(i).getAsJsonArray();
                        Question question = new Question();
                        question.questionId = JsonUtility.parseInt(questionArray,0);
                        question.questionText = JsonUtility.parseHtml(questionArray,1);
                        question.rating = 0;
                        questions.add(question);
                    }
                } else {
                    Log.d("Dentaltown", "Questions Array is null");
                    Log.d("Dentaltown", result.toString());
                }
                updateQuestions();
                dismissStatusDialog(true);
            }

            @Override
            public void onFailure() {
                dismissStatusDialog(false);
                Log.d("Dentaltown","Get Review Questions Failed");
                Toast.makeText(context, "There was a problem retrieving the review questions. Please try again later.", Toast.LENGTH_LONG).show();
                finish();
            }

        });
    }

    /**
     * Clears the container first, so repeated calls never stack rows, then inflates one row per
     * question with a spacer between neighbours: three questions give three rows and two spacers.
     */
    private void updateQuestions() {
        questionGroup.removeAllViews();
        questionGroup.invalidate();
        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < questions.size(); i++) {
            final Question question = questions.get(i);

            if (i > 0) {
                View spacer = inflater.inflate(R.layout.view_spacer, null);
                questionGroup.addView(spacer);
            }
            View view = inflater.inflate(R.layout.view_review_question, null);
            TextView questionText = view.findViewById(R.id.QuestionText);
            questionText.setText(question.questionText);
            RatingBar questionRating = view.findViewById(R.id.QuestionRatingBar);
            LayerDrawable ratingStars = (LayerDrawable) questionRating.getProgressDrawable();
            ratingStars.getDrawable(2).setColorFilter(getResources().getColor(R.color.rating_stars_full),PorterDuff.Mode.SRC_ATOP);
            ratingStars.getDrawable(1).setColorFilter(getResources().getColor(R.color.rating_stars_partial), PorterDuff.Mode.SRC_ATOP);
            ratingStars.getDrawable(0).setColorFilter(getResources().getColor(R.color.rating_stars_empty), PorterDuff.Mode.SRC_ATOP);

            // Every bar shows the question's stored rating, so a restored value stays visible
            // after recreation. The bars share one id, so their own saved state is switched off.
            questionRating.setSaveEnabled(false);
            // Set before the listener is attached, so restoring the value does not fire
            // onRatingChanged.
            questionRating.setRating(question.rating);
            // Editable with whole-star steps, so the cast to int in the listener loses nothing.
            questionRating.setIsIndicator(false);
            questionRating.setStepSize(1f);

            questionRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // The listener captures this row's Question object, so the rating lands
                    // directly in the shared list that validation and submission read.
                    question.rating = (int)rating;
                }
            });

            questionGroup.addView(view);
        }
    }

    /**
     * Question ratings survive recreation through the saved list, because each bar's own view
     * state is switched off in updateQuestions.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putParcelable("com.syrefen.dentaltown.COURSE", course);
        savedInstanceState.putParcelableArrayList(QUESTIONS, questions);
        savedInstanceState.putFloat(OVERALL, overallRating.getRating());
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Even a cancelled result carries the course back to the caller.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("com.syrefen.dentaltown.COURSE", course);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    private void clearFocusAndKeyboard() {
        reviewTitle.clearFocus();
        additionalComments.clearFocus();

        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(reviewTitle.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(additionalComments.getWindowToken(), 0);
    }

    /**
     * Runs validation, reads the fields, builds the answers XML, hides the keyboard, shows a
     * status dialog, then posts. The user id here comes from the "memberId" preference, defaulting
     * to an empty string, while the question fetch uses User.getInstance().userId.
     */
    private void submitReview() {

        if (!validateFields()) {
            return;
        }

        String comments = additionalComments.getText().toString();
        String title = reviewTitle.getText().toString();
        String answers = buildAnswersXML();

        clearFocusAndKeyboard();

        setStatusDialog(null, "Submitting Review...");

        SharedPreferences prefs = getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        // The "0" pattern drops decimals: a rating of 4.0 is sent as "4". Fractions round
        // half-even, so 3.5 gives "4" and 2.5 gives "2".
        NumberFormat zeroFormat = new DecimalFormat("0");

        RequestParams params = new RequestParams();
        params.put("userID", prefs.getString("memberId",""));
        params.put("courseID", course.courseId);
        params.put("strXML", HtmlUtility.EncodeLTGT(answers));
        params.put("comments", HtmlUtility.Encode(comments));
        params.put("title",HtmlUtility.Encode(title));
        params.put("overall", ""+zeroFormat.format(overallRating.getRating()));
        params.put("recommend",recommended.isChecked()?"true":"false");

        final Activity activity = this;
        RestClient client = new RestClient(this);
        client.post("jCEInsertCourseReview", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject result) {
                Log.d("Dentaltown",result.toString());
                dismissStatusDialog(false);
                // Only the presence of a "result" primitive is checked, not its value. Otherwise a
                // toast appears and the screen stays open so the user can resubmit.
                if (result.getAsJsonPrimitive("result") != null) {
                    Intent intent = new Intent();
                    intent.putExtra("com.syrefen.dentaltown.COURSE", course);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Toast.makeText(activity, "There was a problem submitting the review. Please try again later.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure() {
                dismissStatusDialog(true);
                Log.d("Dentaltown","Submit Failed");
                Toast.makeText(activity, "There was a problem submitting the review. Please try again later.", Toast.LENGTH_LONG).show();
            }

        });

    }

    /**
     * Checks in order, reporting only the first problem: an empty title, then a zero overall
     * rating, then any question still at 0. The loop keeps scanning after a match, but the message
     * stays the same.
     */
    private boolean validateFields()
    {
        String error = "";

        if (reviewTitle.getText().toString().isEmpty()) {
            error = "The SUMMARY field must not be empty.";
        } else if (overallRating.getRating() == 0f) {
            error = "The OVERALL RATING field must be selected.";
        } else {
            for (int i = 0; i < questions.size(); i++) {
                Question q = questions.get(i);
                if (q.rating == 0) {
                    error = "All review questions must be rated.";
                }
            }
        }

        if (!error.isEmpty()) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Two questions, id 5 rated 4 and id 7 rated 2, give <rating><ratingitem questionid="5"
     * response="4" /><ratingitem questionid="7" response="2" /></rating>. An empty list gives
     * <rating></rating>.
     */
    private String buildAnswersXML() {
        String XML = "<rating>";
        for (int i = 0; i < questions.size(); i++) {
            Question question = questions.get(i);
            XML += "<ratingitem questionid=\"" + question.questionId + "\" response=\"" + question.rating + "\" />";
        }
        XML += "</rating>";

        return XML;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainApplication application = (MainApplication) getApplication();
        // onCreate has already set course, so its courseId is available for the screen name.
        application.sendGAScreenName("Review Course - " + course.courseId);
    }


}
