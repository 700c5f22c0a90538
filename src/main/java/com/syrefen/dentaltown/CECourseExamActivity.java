/*
 * Runs a CE course exam: it loads questions and answers from the server, or takes them from the
 * saved bundle, and shows one question fragment per page in a ViewPager with a tab strip. Each
 * selected answer is written to the local data source, so syncSelectedExamAnswers can restore it
 * when the exam is rebuilt. Submitting records the course as taken, then checks that every
 * question is answered and grades locally against a 70% threshold. A pass is reported to the
 * server and returns the course with RESULT_OK. The fields exam, course and dataSource are shared
 * by every step; dataSource is closed and nulled on back or destroy.
 */
package com.syrefen.dentaltown;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.syrefen.dentaltown.fragments.CEExamQuestionFragment;
import com.syrefen.dentaltown.models.Course;
import com.syrefen.dentaltown.models.Exam;
import com.syrefen.dentaltown.models.ExamAnswer;
import com.syrefen.dentaltown.models.ExamQuestion;
import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.pageradapter.CEExamQuestionsPagerAdapter;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.DT_DataSource;
import com.syrefen.dentaltown.utils.JsonUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class CECourseExamActivity extends DT_Activity implements
    CEExamQuestionFragment.OnFragmentInteractionListener {

  /**
   * Bundle key under which the exam is saved and restored across recreation.
   */
  public static final String EXAM = "com.syrefen.dentaltown.EXAM";
  private Course course;
  private Exam exam;

  private DT_DataSource dataSource;

  CEExamQuestionsPagerAdapter mPagerAdapter;
  ViewPager mViewPager;

  /**
   * Updated by the tab listener in setupExam; set to 0 only on a fresh start, not restored from
   * the bundle.
   */
  public int currentPosition;

  SmartTabLayout viewPagerTab;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_cecourse_exam);

    dataSource = new DT_DataSource(this);
    dataSource.open();

    // Instantiate a ViewPager and a PagerAdapter.
    mPagerAdapter = new CEExamQuestionsPagerAdapter(this
        .getSupportFragmentManager());
    mViewPager = (ViewPager) findViewById(R.id.exam_questions_pager);
    // Keeps three pages on each side of the current one alive, so nearby question fragments keep
    // their state while swiping.
    mViewPager.setOffscreenPageLimit(3);
    mViewPager.setAdapter(mPagerAdapter);
    viewPagerTab = (SmartTabLayout) findViewById(R.id.viewpagertab);

    // Restore the saved state or reset the current position
    if (savedInstanceState != null) {
      course = savedInstanceState.getParcelable("com.syrefen.dentaltown.COURSE");
      exam = savedInstanceState.getParcelable(EXAM);
    } else {
      currentPosition = 0;
    }

    Intent intent = getIntent();
    if (course == null) {
      course = intent.getParcelableExtra("com.syrefen.dentaltown.COURSE");
    }

    // An exam with no questions is treated as missing and fetched again. The fresh Exam needs an
    // empty list because getExam's callback appends to exam.questions.
    if (exam == null || exam.questions.isEmpty()) {
      exam = new Exam();
      exam.questions = new ArrayList<>();
      getExam();
    } else {
      setupExam();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The submit action appears only while course.examResult is false; a null course gets no
    // items.
    if (course != null && course.examResult == false) {
      getMenuInflater().inflate(R.menu.menu_cecourse_exam, menu);
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case android.R.id.home: // Respond to the action bar's Up/Home button
        onBackPressed();
        return true;
      case R.id.action_submit:
        submitExam();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onContentChanged() {
    super.onContentChanged();

    if (toolbar != null) {
      if (getSupportActionBar() != null) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      }
    }
  }

  @Override
  public void onBackPressed() {

    // The data source is nulled so onDestroy skips a second close, and later callers that check
    // for null skip their reads and writes.
    dataSource.close();
    dataSource = null;

    Intent intent = new Intent();
    intent.putExtra("com.syrefen.dentaltown.COURSE", course);
    // The course is returned even on cancel, so a caller still sees isCourseTaken if a submit
    // already set it.
    setResult(RESULT_CANCELED, intent);
    finish();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putParcelable("com.syrefen.dentaltown.COURSE", course);
    // Saving the exam lets onCreate rebuild the pages without another network load.
    outState.putParcelable(EXAM, exam);

    super.onSaveInstanceState(outState);
  }

  /**
   * Questions arrive as arrays of [id, html text] and answers as [questionId, answerId, html text,
   * isCorrect]. Questions are parsed first because each answer is attached to its question by id.
   * setupExam runs only from onSuccess, so a failed load leaves the pager empty apart from the
   * toast.
   */
  private void getExam() {

    Log.d("Dentaltown", "Get Exam");

    RequestParams params = new RequestParams();
    params.put("userID", User.getInstance().userId);
    params.put("courseID", course.courseId);
    params.put("siteID", AppProperties.property(this, "SiteId"));

    RestClient client = new RestClient(this);
    setStatusDialog(null, "Loading Exam Questions");
    client.get("jCEGetCourseExam", params, new RestClientResponseHandler() {

      @Override
      public void onSuccess(JsonObject jsonObj) {
        JsonArray questions = jsonObj.getAsJsonArray("ExamQuestions");
        if (questions != null && questions.size() > 0) {
          for (int i = 0; i < questions.size(); i++) {

            JsonArray question = questions.get(i).getAsJsonArray();

            ExamQuestion eq = new ExamQuestion();
            eq.questionId = JsonUtility.parseInt(question, 0);
            eq.questionText = JsonUtility.parseHtml(question, 1);
            eq.answers = new ArrayList<>();
            // -1 means unanswered; allQuestionsAnswered looks for this value.
            eq.currentAnswer = -1;

            exam.questions.add(eq);
          }
        } else {
          Log.d("Dentaltown", "Exam Questions Array is null");
          Log.d("Dentaltown", jsonObj.toString());
        }

        JsonArray answers = jsonObj.getAsJsonArray("ExamAnswers");
        if (answers != null && answers.size() > 0) {
          for (int i = 0; i < answers.size(); i++) {

            JsonArray answer = answers.get(i).getAsJsonArray();

            ExamAnswer ea = new ExamAnswer();
            ea.questionId = JsonUtility.parseInt(answer, 0);
            ea.answerId = JsonUtility.parseInt(answer, 1);
            ea.answerText = JsonUtility.parseHtml(answer, 2);
            ea.isCorrect = JsonUtility.parseBoolean(answer, 3);

            // For example, the answer row [12, 40, text, true] is appended to question 12's
            // answers; rows whose question id is unknown are dropped.
            ExamQuestion question = getExamQuestionById(ea.questionId);
            if (question != null) {
              question.answers.add(ea);
            }
          }
        } else {
          Log.d("Dentaltown", "Exam Answers Array is null");
        }

        setupExam();
      }

      @Override
      public void onFailure() {
        Log.d("Dentaltown", "Get Exam Questions Failed");
        Toast.makeText(CECourseExamActivity.this, "There was a problem loading the exam. Please try again later.", Toast.LENGTH_LONG).show();
      }

      @Override
      public void onFinish() {
        dismissStatusDialog(true);
      }
    });
  }

  /**
   * Stored selections are applied before the fragments are built, so each fragment receives a
   * question that already carries its currentAnswer and isSelected flags. course.examResult is
   * passed to every fragment. The tab strip is bound only after all pages are added.
   */
  private void setupExam() {

    syncSelectedExamAnswers();

    for (int i = 0; i < exam.questions.size(); i++) {
      CEExamQuestionFragment f = CEExamQuestionFragment.newInstance(
          exam.questions.get(i), course.examResult);
      mPagerAdapter.add(f);
    }

    // Bind the Tabs to the ViewPager
    viewPagerTab.setViewPager(mViewPager);
    viewPagerTab.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        currentPosition = position;
      }
    });

    SharedPreferences sp = getSharedPreferences("UserPreferences", MODE_PRIVATE);

    // Show the help overlay once while the exam is still open.
    if (course != null && course.examResult == false &&
        sp.getBoolean("HelpOverlayCECourseExam", false) == false) {

      // The flag is written before the overlay starts, so it is shown only once even if the user
      // leaves it early.
      sp.edit().putBoolean("HelpOverlayCECourseExam", true).apply();

      Intent intent = new Intent(this, HelpOverlayActivity.class);
      intent.putExtra("com.syrefen.dentaltown.RESOURCE_ID", R.layout.help_overlay_ce_course_exam);
      startActivityForResult(intent, MainActivity.HELP_OVERLAY);

    }
  }

  /**
   * Copies each locally stored selection for this course onto the matching question, but only if
   * the stored answer id is still among that question's answers. Example: a stored pair (question
   * 5, answer 17) sets question 5's currentAnswer to 17 and marks answer 17 selected; if 17 is
   * absent the pair is ignored. Nothing happens once dataSource is null.
   */
  private void syncSelectedExamAnswers() {

    if (dataSource != null) {

      ArrayList<Object> objList = dataSource.getExamQuestionsByCourseId(course.courseId);
      for (int i = 0; i < objList.size(); i++) {
        ExamQuestion eq = (ExamQuestion) objList.get(i);
        if (eq != null) {
          ExamQuestion question = getExamQuestionById(eq.questionId);
          if (question != null) {
            ExamAnswer answer;
            for (int j = 0; j < question.answers.size(); j++) {
              answer = question.answers.get(j);
              if (eq.currentAnswer == answer.answerId) {
                question.currentAnswer = eq.currentAnswer;
                answer.isSelected = true;
              }
            }
          }
        }
      }
    }
  }

  /**
   * The course is marked taken before grading, whatever the grade. Grading runs 2 seconds later
   * while the status dialog shows. Because && short-circuits, didPassExam runs only when every
   * question is answered. On either failure the dialog is dismissed and the exam stays open.
   */
  private void submitExam() {

    setStatusDialog(null, "Grading Exam");
    setCourseTaken();

    // Grade the exam after a short delay
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        if (allQuestionsAnswered() && didPassExam()) {
          examPassed();
        } else {
          dismissStatusDialog(false);
        }
      }
    }, 2000);
  }

  /**
   * Both callbacks are empty, so the result of this request is never acted on, and isCourseTaken
   * is set locally before any response. userID is the stored memberId, or "" when none is stored.
   */
  private void setCourseTaken() {
    SharedPreferences sp = this.getSharedPreferences(
        "UserPreferences", MODE_PRIVATE);

    final RequestParams params = new RequestParams();
    params.put("siteID", AppProperties.property(this, "SiteId"));
    params.put("courseID", course.courseId);
    params.put("userID", sp.getString("memberId", ""));
    params.put("isExam", "true");
    params.put("viewPaidType", ""+course.viewPaidType);
    params.put("creditPaidType", course.creditPaidType);

    RestClient client = new RestClient(this);

    course.isCourseTaken = true;

    // Service Call
    client.get("jCEInsertCourseTaken", params, new RestClientResponseHandler() {
      @Override
      public void onSuccess(JsonObject jsonObj) {
      }

      @Override
      public void onFailure() {
      }
    });
  }

  /**
   * Sends the pass to both analytics trackers, then reports it to the server. Only a response
   * containing a "result" primitive closes the exam. Any other reply, or a network failure, leaves
   * the activity open with a toast so the user can submit again.
   */
  private void examPassed() {
    SharedPreferences sp = this.getSharedPreferences(
        "UserPreferences", MODE_PRIVATE);

    final RequestParams params = new RequestParams();
    params.put("siteID", AppProperties.property(this, "SiteId"));
    params.put("courseID", course.courseId);
    params.put("memberID", sp.getString("memberId", ""));
    params.put("examPassed", "true");

    RestClient client = new RestClient(this);

    course.isCourseTaken = true;

    Tracker t = ((MainApplication) getApplication()).getTracker();
    t.send(new HitBuilders.EventBuilder()
        .setCategory("CE Exam Passed")
        .setAction(course.name + " : " + course.courseId)
        .setLabel(sp.getString("memberId", ""))
        .build());

    Bundle bundle = new Bundle();
    bundle.putString("value", course.name + " course id:" + course.courseId);
    ((MainApplication) getApplication()).getFirebase().logEvent("CE_Exam_Passed", bundle);

    // Holds the activity so the anonymous handler can use it as the toast context.
    CECourseExamActivity c = this;
    client.get("jCEUpdateCourseTakenWithExamResults", params, new RestClientResponseHandler() {
      @Override
      public void onSuccess(JsonObject jsonObj) {

        // Did the exam get submitted?
        if (jsonObj.getAsJsonPrimitive("result") != null) {
          dismissStatusDialog(false);
          closeExamAfterGradeSubmitted();
        } else {
          dismissStatusDialog(false);
          Toast.makeText(c, "There was a problem submitting your exam. Please try again later.", Toast.LENGTH_LONG).show();
        }

      }

      @Override
      public void onFailure() {

        dismissStatusDialog(false);
        Toast.makeText(c, "There was a problem submitting your exam. Please try again later.", Toast.LENGTH_LONG).show();

      }
    });
  }

  private void closeExamAfterGradeSubmitted() {
    // The stored selections for this course are deleted once the pass is accepted, so no later run
    // restores them.
    dataSource.deleteExamQuestions(course.courseId);

    Intent intent = new Intent();
    intent.putExtra("com.syrefen.dentaltown.COURSE", course);
    setResult(RESULT_OK, intent);
    finish();
  }

  private void showFailedDialog(float totalPercentCorrect) {
    // The "0" pattern rounds to a whole percent, for example 66.67 becomes "67%".
    String percentStr = new DecimalFormat("0").format(totalPercentCorrect)
        + "%";

    Tracker t = ((MainApplication) getApplication()).getTracker();
    t.send(new HitBuilders.EventBuilder()
        .setCategory("CE Exam Failed")
        .setAction(course.name + " : " + course.courseId)
        .setLabel(percentStr)
        .build());

    Bundle bundle = new Bundle();
    bundle.putString("value", course.name + " : " + course.courseId);
    ((MainApplication) getApplication()).getFirebase().logEvent("CE_Exam_Failed", bundle);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.course_exam_failed)
        .setTitle("Exam Grade: " + percentStr)
        .setPositiveButton(R.string.course_exam_failed_dialog_dismiss,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
              }
            });

    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Collects the 1-based numbers of unanswered questions and moves the pager to the first one. For
   * example, with indexes 1 and 4 unanswered the pager goes to index 1 and the toast reads "Please
   * answer the following questions: 2, 5". Returns true only when the list is empty, and false
   * when the exam or its questions are null.
   */
  private boolean allQuestionsAnswered() {
    if (exam != null && exam.questions != null) {
      String s = "";
      for (int i = 0; i < exam.questions.size(); i++) {
        ExamQuestion eq = exam.questions.get(i);
        if (eq.currentAnswer == -1) {
          if (s.isEmpty()) {
            mViewPager.setCurrentItem(i, true);
            s = "Please answer the following questions: " + (i + 1);
          } else {
            s += ", " + (i + 1);
          }
        }
      }

      if (!s.isEmpty()) {
        Toast toast = Toast.makeText(this, s, Toast.LENGTH_LONG);
        toast.show();
      }
      return s.isEmpty();
    }

    return false;
  }

  /**
   * Counts questions whose selected answer is marked correct. For each wrong selection it locks
   * that fragment and records the wrong answer id for highlighting. The score is correct divided
   * by total, and anything below 0.70 fails. For example, 7 of 10 gives 0.70 and passes; 6 of 10
   * gives 0.60 and shows "Exam Grade: 60%". An empty exam fails.
   */
  private boolean didPassExam() {
    if (exam == null || exam.questions == null || exam.questions.size() <= 0) {
      return false;
    }

    int correctAnswerCount = 0;
    int firstWrongQuestionPosition = -1;

    for (int i = 0; i < exam.questions.size(); i++) {
      ExamQuestion question = exam.questions.get(i);
      // A selection that matches none of the question's answers counts as neither correct nor
      // wrong, but it still lowers the score through the total.
      for (int j = 0; j < question.answers.size(); j++) {
        ExamAnswer currentAnswer = question.answers.get(j);
        // question.currentAnswer is set in onFragmentInteraction.
        if (question.currentAnswer == currentAnswer.answerId) {
          if (currentAnswer.isCorrect) {
            correctAnswerCount++;
          } else {
            if (firstWrongQuestionPosition == -1) {
              firstWrongQuestionPosition = i;
            }

            if (mPagerAdapter != null) {
              CEExamQuestionFragment f = (CEExamQuestionFragment) mPagerAdapter.getItem(i);
              if (f != null) {
                f.disableCurrentSelection();
                f.highlightIncorrectAnswerId = currentAnswer.answerId;
              }
            }
          }
        }
      }
    }

    float totalPercentCorrect = ((float) correctAnswerCount / (float) exam.questions
        .size());
    if (totalPercentCorrect < .70f) {
      showFailedDialog(totalPercentCorrect * 100f);

      // Highlight the first wrong question encountered.
      mViewPager.setCurrentItem(firstWrongQuestionPosition, true);
      return false;
    }

    return true;
  }

  // Stores the answer selected in a question fragment
  @Override
  public void onFragmentInteraction(ExamQuestion exam,
                                    ExamAnswer examAnswer) {
    // The question is looked up by id in this activity's exam, the list that grading reads. The
    // choice is also stored in the data source so syncSelectedExamAnswers can restore it after the
    // activity is recreated.
    ExamQuestion eq = getExamQuestionById(exam.questionId);
    if (eq != null) {
      eq.currentAnswer = examAnswer.answerId;

      if (dataSource != null) {
        dataSource.createExamQuestion(eq.questionId, course.courseId,
            examAnswer.answerId);
      }
    }
  }

  /**
   * Linear search over exam.questions by question id; returns null when no question matches.
   */
  private ExamQuestion getExamQuestionById(int id) {
    for (int i = 0; i < exam.questions.size(); i++) {
      ExamQuestion question = exam.questions.get(i);
      if (question.questionId == id) {
        return question;
      }
    }

    return null;
  }

  @Override
  protected void onDestroy() {
    // Skipped when onBackPressed has already closed and nulled the data source.
    if (dataSource != null) {
      dataSource.close();
      dataSource = null;
    }
    super.onDestroy();
  }

  @Override
  public void onResume() {
    // Uses course.courseId, so course must have been set in onCreate.
    super.onResume();

    ((MainApplication) getApplication())
        .sendGAScreenName("Course Exam - " + course.courseId);
  }
}
