/*
 * Shows the details of one continuing-education course: a header with name, speaker, category,
 * credits, running time and an optional star rating, plus a tabbed pager built from the same
 * course. The course comes from saved state or the launching intent in onCreate, and updateCourse
 * can later replace it and redraw the header. The options menu holds a share action and a
 * discussion item whose title and behaviour depend on login state; a login dialog's positive click
 * retitles it. createShareIntent feeds the share provider and the exam-passed dialog's share
 * button.
 */
package com.syrefen.dentaltown;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.core.view.MenuItemCompat;
import androidx.viewpager.widget.ViewPager;

import com.syrefen.dentaltown.fragments.LoginFragment;
import com.syrefen.dentaltown.models.Course;
import com.syrefen.dentaltown.models.Topic;
import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.pageradapter.CoursePagerAdapter;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.URLParser;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;

public class CECourseDetailActivity extends DT_Activity implements ShareActionProvider.OnShareTargetSelectedListener {

	/**
	 * Key used both for the intent extra that launches this screen and for the saved-state bundle,
	 * and reused by the evaluation screen.
	 */
	public final static String COURSE = "com.syrefen.dentaltown.COURSE";
	/**
	 * Current course; every view update, link and menu action reads this field, so it must be set
	 * before initViewPagerAndTabs and updateCourseInfo run.
	 */
	private Course course;
	
	private LinearLayout courseInfoLayout;
	private TextView courseName;
	private ImageView speakerImage;
	private TextView speakerName;
	private TextView courseCategory;
	private TextView courseCECredits;
	private TextView courseRunningTime;
	
	private LinearLayout ceRatingBarLayout;
	private RatingBar ceRatingBar;
	private TextView ceRatingCount;
	
	private ShareActionProvider mShareActionProvider;

	public CoursePagerAdapter mPagerAdapter;
	
	ViewPager mViewPager;
	TabLayout tabLayout;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cecourse_details);
	    
		// Saved state wins over the intent, so a course swapped in through updateCourse survives
		// recreation instead of reverting to the one first passed in.
		if(savedInstanceState != null) {
			course = savedInstanceState.getParcelable(COURSE);
		} else {
		    Intent intent = getIntent();
		    course = intent.getParcelableExtra(COURSE);			
		}
	    
		courseInfoLayout = (LinearLayout)findViewById(R.id.CourseInfoLayout);
		courseName = (TextView)findViewById(R.id.CourseName);
		speakerImage = (ImageView)findViewById(R.id.CourseSpeakerImage);
		speakerName = (TextView)findViewById(R.id.CourseSpeakerName);
		courseCategory = (TextView)findViewById(R.id.CourseCategory);
		courseCECredits = (TextView)findViewById(R.id.CourseCECredits);
		courseRunningTime = (TextView)findViewById(R.id.CourseRunningTime);
		ceRatingBarLayout = (LinearLayout)findViewById(R.id.CourseRatingLayout);
		ceRatingBar = (RatingBar) findViewById(R.id.CourseRatingBar);
		ceRatingCount = (TextView) findViewById(R.id.CourseRatingCount);
		
		// Hidden up front; updateCourseInfo shows it only when the course has at least one rating.
		ceRatingBarLayout.setVisibility(View.GONE);
		
		// Set the color on the individual progress (stars) programmatically.
		LayerDrawable ratingStars = (LayerDrawable)ceRatingBar.getProgressDrawable();
		// Layers 2, 1 and 0 of the rating bar's layer list get the full, partial and empty star
		// colours respectively; SRC_ATOP tints only the star pixels.
		ratingStars.getDrawable(2).setColorFilter(getResources().getColor(R.color.rating_stars_full), PorterDuff.Mode.SRC_ATOP);
		ratingStars.getDrawable(1).setColorFilter(getResources().getColor(R.color.rating_stars_partial), PorterDuff.Mode.SRC_ATOP);
		ratingStars.getDrawable(0).setColorFilter(getResources().getColor(R.color.rating_stars_empty), PorterDuff.Mode.SRC_ATOP);
		
		// Must run before updateCourseInfo and after course is set, because the adapter is handed
		// the course at construction.
		initViewPagerAndTabs();
		
		updateCourseInfo();
	}
	
	// Hook to create the menu.
	@Override
	public boolean onCreateOptionsMenu(Menu optionsMenu) {
		getMenuInflater().inflate(R.menu.menu_cecourse_detail, optionsMenu);
		// Kept so updateMenu can retitle the discussion item later, such as after a login dialog
		// closes.
		this.menu = optionsMenu;
		updateMenu();
		
		// Set up ShareActionProvider's default share intent.
        MenuItem shareItem = menu.findItem(R.id.menu_item_share);
        mShareActionProvider = (ShareActionProvider)MenuItemCompat.getActionProvider(shareItem);
        mShareActionProvider.setOnShareTargetSelectedListener(this);
        // Called only after the provider is assigned, because createShareIntent skips
        // setShareIntent while the provider is null.
        createShareIntent();
        
		return true;
	}

	@Override
	public void onContentChanged() { 
		super.onContentChanged();  

		// Runs after setContentView; shows the Up arrow only once the toolbar and support action
		// bar exist.
		if(toolbar != null && getSupportActionBar() != null) { 
		    getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
		}

	} 

	// Handler for the menu items.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.action_course_discussion:
			if(User.getInstance().isLoggedIn()) {
				// Logged In, go to course's forum thread.
				if(course != null) {
					// If the course's forum link does not parse into a topic, nothing opens, but
					// the item still counts as handled.
					Topic t = URLParser.forumTopicFromUrl(this, course.mbLink);
					if(t != null) {
						Intent intent = new Intent(this, TopicViewActivity.class);
						intent.putExtra("com.syrefen.dentaltown.TOPIC_ID", t.topicId);
						intent.putExtra("com.syrefen.dentaltown.FORUM_ID", t.forumId);
						intent.putExtra("com.syrefen.dentaltown.TOPIC_SUBJECT", t.subject);
						intent.putExtra("com.syrefen.dentaltown.PAGE_NUMBER", 1);
						startActivity(intent);	
					}
				}
			} else {
				// Need to login to get to the page.
				LoginFragment dialog = new LoginFragment();
				// The discussion item's title changes only after this dialog's positive click
				// reaches onDialogPositiveClick.
				dialog.show(getSupportFragmentManager(), "login");
			}
			return true;
		case android.R.id.home:
		    // Respond to the action bar's Up/Home button
		    Intent upIntent = NavUtils.getParentActivityIntent(this);
		    if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
		        // This activity is NOT part of this app's task, so create a new task
		        // when navigating up, with a synthesized back stack.
		        TaskStackBuilder.create(this)
		                // Add all of this activity's parents to the back stack
		                .addNextIntentWithParentStack(upIntent)
		                // Navigate up to the closest parent
		                .startActivities();
		    } else {
		        // This activity is part of this app's task, so simply go back.
		        onBackPressed();
		    }
		    return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void initViewPagerAndTabs() {
		// The adapter keeps the course given here; a later updateCourse call refreshes only the
		// header views, not the pager.
		this.mPagerAdapter = new CoursePagerAdapter(this.getSupportFragmentManager(), course);
		this.mViewPager = (ViewPager) this.findViewById(R.id.course_pager);
		this.mViewPager.setAdapter(this.mPagerAdapter);
		// Keeps up to three pages on each side of the current one alive, so the tab fragments are
		// not torn down while swiping between them.
		this.mViewPager.setOffscreenPageLimit(3);
		this.tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		// Builds the tabs from the adapter's pages and keeps tab selection and swiping in step.
		this.tabLayout.setupWithViewPager(this.mViewPager);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(COURSE, course);
		super.onSaveInstanceState(outState);
	}

	public void updateCourseInfo() {
		
		// Basic Info
		courseName.setText(course.name);
		
		// The speaker photo is loaded, and made tappable, only when an image URL exists and the
		// speaker name is non-empty; otherwise the ImageView keeps its layout content and gets no
		// click listener.
		if(course.speakerImage != null && !course.speaker.isEmpty()) {
			Picasso.get()
				.load(course.speakerImage)
				.placeholder(R.drawable.user_100)
				.into(speakerImage);
			
			speakerImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(CECourseDetailActivity.this, ImageViewerActivity.class);
					// Reads course.speakerImage at click time, so after updateCourse the viewer
					// opens the newer course's image.
					intent.putExtra("com.syrefen.dentaltown.IMAGE_URL", course.speakerImage);
					startActivity(intent);							
				}
			});
		}
		
		speakerName.setText("Speaker: "+course.speaker);
		
		courseCategory.setText("Category: "+course.categoryName);
	
		courseCECredits.setText("CE Credits: "+course.ceCredits);
		
		courseRunningTime.setText("Running Time: "+course.runningTime);
		
		// Rating
		int ratingCount = course.responseCount();
		
		if(ratingCount > 0) {
			ceRatingBarLayout.setVisibility(View.VISIBLE);
			// The average arrives as a string and is parsed into the bar's float rating.
			ceRatingBar.setRating(Float.parseFloat(course.average));
			// Singular only for exactly one: 1 gives "1 Rating", 3 gives "3 Ratings".
			ceRatingCount.setText(ratingCount+" Rating"+(ratingCount==1?"":"s"));
		} else {
			ceRatingBarLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Public entry point for replacing the course and redrawing the header from it.
	 */
	public void updateCourse(Course c) {
		course = c;
		updateCourseInfo();
	}
	
	/**
	 * Builds a plain-text share of the course link with a subject naming the app, installs it on
	 * the toolbar share provider when one exists, and returns it for other callers.
	 */
	private Intent createShareIntent() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, buildCourseLink());
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this course on " + AppProperties.property(this, "AppName"));

		// Set the intent for the share action.
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
        return shareIntent;
	}
	
	@Override
	public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
		// Callback to receive the activity the user selected to share via
		return true;
	}
	
	private String buildCourseLink() {
		return "http://www."+AppProperties.property(this, "AppName").toLowerCase()+".com/"+AppProperties.property(this, "AppName")+"/OnlineCE.aspx?action=DETAILS&cid="+course.courseId;		
	}
	
	public void showExamPassedDialog() {
    	View dialogView = getLayoutInflater().inflate(R.layout.dialog_exam_passed, null);

    	// createShareIntent also replaces the toolbar provider's share intent, so both share paths
    	// use this same intent.
    	final Intent shareIntent = createShareIntent();
    	shareIntent.setType("text/plain");
    	shareIntent.putExtra(Intent.EXTRA_TEXT, buildCourseLink());
    	
    	Button shareButton = (Button)dialogView.findViewById(R.id.ShareButton);
    	shareButton.setOnClickListener(new View.OnClickListener() {
    	     public void onClick(View v) {
    	    	 // Wraps the intent in a chooser titled "Share Exam Results" so the user picks the
    	    	 // target app each time.
    	    	 startActivity(Intent.createChooser(shareIntent, "Share Exam Results"));                         
    	    }
    	});
    	
    	// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialogView)
		.setTitle(getString(R.string.course_exam_passed))

		// Add action buttons
		.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            	dialog.dismiss();
            }
        });

		// Create the AlertDialog
		AlertDialog dialog = builder.create();
		dialog.show();
    }
	
	public void updateMenu() {
		// Does nothing until onCreateOptionsMenu has stored the menu.
		if(menu != null) {
			if(!User.getInstance().isLoggedIn()) {
				// The user is NOT logged in.
				menu.findItem(R.id.action_course_discussion).setTitle("Login to Comment");
			} else {
				// The user IS logged in.
				menu.findItem(R.id.action_course_discussion).setTitle("Course Discussion");
			}
		}
	}
	
    @Override
    public void onDialogPositiveClick(AppCompatDialogFragment dialog) {
    	// User touched the dialog's positive button - Check to see what kind of fragment it was.
    	if(dialog.getClass() == LoginFragment.class) {
    		updateMenu();
    	}
    }

    @Override
    public void onDialogNegativeClick(AppCompatDialogFragment dialog) {
    }
    
    @Override
    public void onResume() {
		super.onResume();
		((MainApplication)getApplication()).sendGAScreenName("Course Details - "+course.courseId);
    }
}
