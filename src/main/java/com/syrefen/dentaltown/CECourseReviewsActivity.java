/*
 * Shows the reviews for one course by hosting a reviews fragment. On first creation the course
 * comes from the intent and is passed to a new fragment as its "param1" argument under the tag
 * "coursereviews". On recreation the course is read from the saved bundle and the fragment, which
 * the fragment manager has already restored, is found by that tag. The course id names the
 * analytics screen in onResume.
 */
package com.syrefen.dentaltown;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.syrefen.dentaltown.fragments.CECourseReviewsFragment;
import com.syrefen.dentaltown.models.Course;

public class CECourseReviewsActivity extends DT_Activity {
  private Course course;
  private CECourseReviewsFragment fragment;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_cecourse_reviews);

    Intent intent = getIntent();

    // The fragment is added only on a fresh start; adding it again on recreation would stack a
    // duplicate over the restored one.
    if (savedInstanceState == null) {
      course = intent.getParcelableExtra("com.syrefen.dentaltown.COURSE");

      fragment = new CECourseReviewsFragment();
      Bundle args = new Bundle();
      args.putParcelable("param1", course);
      fragment.setArguments(args);
      getSupportFragmentManager().beginTransaction()
          .add(R.id.course_reviews_container, fragment, "coursereviews")
          .commit();

    } else {
      course = savedInstanceState.getParcelable("com.syrefen.dentaltown.COURSE");
      fragment = (CECourseReviewsFragment) getSupportFragmentManager().findFragmentByTag("coursereviews");
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_cecourse_reviews, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case android.R.id.home: // Respond to the action bar's Up/Home button
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    ((MainApplication) getApplication())
        .sendGAScreenName("Course Reviews - " + course.courseId);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Pairs with the bundle read in onCreate; without it course would be null after recreation and
    // onResume would fail on course.courseId.
    outState.putParcelable("com.syrefen.dentaltown.COURSE", course);

    super.onSaveInstanceState(outState);
  }
}
