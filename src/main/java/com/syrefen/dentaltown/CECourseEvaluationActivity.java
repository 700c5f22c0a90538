/*
 * Collects a user's evaluation of one course: questions are fetched from the server, each is drawn
 * as a row with a response spinner, and the chosen spinner position is stored in that question's
 * rating. Submitting checks that every question has a non-zero rating, turns the ratings into an
 * XML answer list, and posts it with the free-text comments. The course and the question list with
 * ratings are kept across recreation through the saved-state bundle. The caller gets the course
 * back with RESULT_OK after a successful submit or RESULT_CANCELED on back.
 */
package com.syrefen.dentaltown;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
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
import com.google.gson.JsonPrimitive;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

public class CECourseEvaluationActivity extends DT_Activity {

	/**
	 * Saved-state key for the question list, so ratings picked before a rotation are kept.
	 */
	public final static String QUESTIONS = "com.syrefen.dentaltown.QUESTIONS";
	private Course course;
	/**
	 * Shared by the fetch handler, the spinner listeners, validation and XML building; each
	 * spinner finds its entry by list index.
	 */
	private ArrayList<Question> questions;
	
	private ViewGroup questionGroup;
	private TextView otherTopics;
	private TextView additionalComments;
	private Button submitButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cecourse_evaluation);
	    
	    questionGroup = (ViewGroup) findViewById(R.id.EvaluationQuestions);
	    // Clears whatever children the layout declares inside the question container, so it holds
	    // only the rows added by updateQuestions.
	    questionGroup.removeAllViews();
	    
	    otherTopics = (TextView) findViewById(R.id.EvaluationOtherTopics);
	    additionalComments = (TextView) findViewById(R.id.EvaluationComments);
	    
	    submitButton = (Button) findViewById(R.id.EvaluationSubmitButton);
	    submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitEvaluation();  
			}
	    });
	    
		if(savedInstanceState != null) {
			course = savedInstanceState.getParcelable(CECourseDetailActivity.COURSE);
			questions = savedInstanceState.getParcelableArrayList(QUESTIONS);
		} 
		// Guarantees a non-null list for the fetch handler to append to, even on a fresh start.
		if(questions == null) {
			questions = new ArrayList<Question>();
		}
		
		// Falls back to the launching intent when no course was restored.
		if(course == null) {
		    Intent intent = getIntent();
		    course = intent.getParcelableExtra(CECourseDetailActivity.COURSE);			
		}
		
		// Questions are fetched on a fresh start or when no questions were restored. Otherwise the
		// restored list, with its ratings, is redrawn instead. Fetching again would append duplicates to the list.
		if(savedInstanceState == null || questions.isEmpty()) {
			getEvaluationQuestions();
		} else {
			updateQuestions();
		}			
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_cecourse_evaluation, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	public void getEvaluationQuestions() {
		Log.d("Dentaltown", "Get Evaluation Questions");
		// Request carries the current user id and course id; the busy dialog is closed in
		// onFinish.
		String endpoint = "jCEGetCourseEvaluation";
	    RequestParams parms = new RequestParams();
	    parms.put("userID", User.getInstance().userId);
	    parms.put("courseID", course.courseId);

	    RestClient client = new RestClient(this);
	    setStatusDialog(null, "Getting Evaluation Questions");  // This updates the dialog to have a message and no title.
	    client.get(endpoint, parms, new RestClientResponseHandler() {
	    	
			@Override
			public void onSuccess(final JsonObject rsp) {

				JsonArray questionArray = rsp.getAsJsonArray("Questions");

				if(questionArray != null && questionArray.size() > 0) {
					for(int i=0; i<questionArray.size(); i++) {		
						// Each question is itself a JSON array: position 0 holds the id and
						// position 1 the HTML question text.
						JsonArray array = questionArray.get(i).getAsJsonArray();
						Question question = new Question();
						question.questionId = JsonUtility.parseInt(array, 0);
						question.questionText = JsonUtility.parseHtml(array, 1);
						// Rating 0 is the spinner's first entry, which submitEvaluation treats as
						// unanswered.
						question.rating = 0;
						questions.add(question);
					}
				} else {
					Log.d("Dentaltown", "Questions Array is null");
					Log.d("Dentaltown", rsp.toString());
				}
				
				// Runs even when no questions came back, which then adds no rows.
				updateQuestions();
			}

			@Override
			public void onFailure() {
				Log.d("Dentaltown", "Get Evaluation Questions Failed");
				// With no questions loaded the form cannot be submitted.
				submitButton.setEnabled(false);
				Toast.makeText(CECourseEvaluationActivity.this, "There was a problem getting the evaluation questions. Please try again later.", Toast.LENGTH_LONG).show();
			}
			@Override
			public void onFinish() {
				dismissStatusDialog(true);
			}
	    });
	}
	
	private void updateQuestions() {
		LayoutInflater inflater = getLayoutInflater();
		
		for(int i=0; i<questions.size(); i++) {
			final Question question = questions.get(i);
			final View view = inflater.inflate(R.layout.view_evaluation_question, null);
			((TextView)view.findViewById(R.id.EvaluationQuestionText)).setText(question.questionText);
			final Spinner responsePicker = (Spinner)view.findViewById(R.id.EvaluationQuestionPicker);
			questionGroup.addView(view);
			// The row index is stored as the spinner's tag so the listener can find the matching
			// Question in the list.
			responsePicker.setTag(i);
			// Create an ArrayAdapter using the string array and a default spinner layout
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.evaluationresponselist, android.R.layout.simple_spinner_item);
			// Specify the layout to use when the list of choices appears
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Apply the adapter to the spinner
			responsePicker.setAdapter(adapter);
			
			final AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {

                    int questionIdx = (int) adapterView.getTag();
                    Question question = questions.get(questionIdx);
                    // The spinner position is stored unchanged as the rating; buildAnswersXML
                    // converts it when submitting.
                    question.rating = pos;
                }
			
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			};
			
			responsePicker.post(new Runnable() {  
			    public void run() {  
			    	// Set the selection once the spinner has been laid out.
			    	responsePicker.setSelection(question.rating);
			    	// Set the listener after the selection is made so it doesn't fire.
			    	responsePicker.setOnItemSelectedListener(listener);
			    }  
			});  
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(CECourseDetailActivity.COURSE, course);
		outState.putParcelableArrayList(QUESTIONS, questions);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Back returns RESULT_CANCELED along with the course so the caller can tell no evaluation was
	 * saved.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra(CECourseDetailActivity.COURSE, course);
		setResult(RESULT_CANCELED, intent);
		finish();
	}
	
	/**
	 * Drops focus from both text fields and hides the soft keyboard for each before the status
	 * dialog appears.
	 */
	private void clearFocusAndKeyboard() {
		otherTopics.clearFocus();
		additionalComments.clearFocus();
		
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(otherTopics.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(additionalComments.getWindowToken(), 0);
	}
	
	private void submitEvaluation() {
		// Make sure they answered all the questions
		boolean allQuestionsAnswered = true;
		for(int i=0; i<questions.size(); i++) {
			Question question = questions.get(i);
			// Any rating of 0 or below, meaning the first spinner entry is still selected, blocks
			// submission; an empty question list passes and posts an empty <eval></eval>.
			if(question.rating <= 0) {
				allQuestionsAnswered = false;
			}
		}
		if(!allQuestionsAnswered) {
			Toast.makeText(this, getString(R.string.evaluation_answer_all_questions), Toast.LENGTH_LONG).show();
			return;
		}
		
		final String comments = additionalComments.getText().toString();
		final String other = otherTopics.getText().toString();
		final String answerXML = buildAnswersXML();
		
		clearFocusAndKeyboard();
		
		// Post to the server
		String endpoint = "jCESaveCourseEvaluation";

		setStatusDialog(null, "Submitting Evaluation Form...");
		SharedPreferences userDetails = getSharedPreferences("UserPreferences", MODE_PRIVATE);
		RequestParams parms = new RequestParams();
		// The user id here comes from the "memberId" preference, sent as an empty string if it was
		// never stored.
		parms.put("userID", userDetails.getString("memberId", ""));
	    parms.put("courseID", course.courseId);
	    // answerXML has the form: <eval><item id="10000001" answer="4"/></eval>
	    
	    // Encode the < and > of the answer XML.
	    parms.put("answerXML", HtmlUtility.EncodeLTGT(answerXML));
	    
	    // Comments and other topics are run through HtmlUtility.Encode before posting.
	    parms.put("comments", HtmlUtility.Encode(comments));
	    parms.put("other", HtmlUtility.Encode(other));

	    final Activity activity = this;
	    RestClient client = new RestClient(CECourseEvaluationActivity.this);
	    client.post(endpoint, parms, new RestClientResponseHandler() {
			@Override
			public void onSuccess(final JsonObject rsp) {
				Log.d("Dentaltown", rsp.toString());
				dismissStatusDialog(false);
			    JsonPrimitive result = rsp.getAsJsonPrimitive("result");
				// Success is judged by the presence of a "result" key, whatever its value; if it
				// is missing the form stays open so the user can retry.
				if(result != null) {
					// Success!
					Intent intent = new Intent();
					intent.putExtra(CECourseDetailActivity.COURSE, course);
					setResult(RESULT_OK, intent);
					finish();
					
				} else {
					// Need to show failure message.
					Toast.makeText(activity, "There was a problem submitting the evaluation form. Please try again later.", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure() {
				dismissStatusDialog(true);
				Log.d("Dentaltown", "Submit Failed");
				Toast.makeText(activity, "There was a problem submitting the evaluation form. Please try again later.", Toast.LENGTH_LONG).show();
			}
	    });
	}
	
	private String buildAnswersXML() {
		String answers = "<eval>";
		for(int i=0; i<questions.size(); i++) {
			Question question = questions.get(i);
			// Subtract from 6 to reverse the ratings.
			answers += "<item id=\""+question.questionId+"\" answer=\""+(6-question.rating)+"\" />";
		}
		answers += "</eval>";
		
		return answers;
	}

	@Override
    public void onResume() {
		super.onResume();
		((MainApplication)getApplication()).sendGAScreenName("Course Evaluation - "+course.courseId);
    }
}
