/*
 * Shows the details of one continuing-education course and drives the user through buying,
 * viewing, evaluating, taking the exam and reviewing it. getCourse fetches course and series data
 * from a REST endpoint and copies positional JSON array columns into the shared course and series
 * fields. updateCourseInfo then fills the text views, and updateCostButtons picks the labels and
 * prices from the cost helpers. Clicks pass through a login check and a series-order check before
 * launching purchase, demographics, evaluation, exam or review screens. onActivityResult uses
 * request codes 1 to 5 to continue each flow, usually by refetching or moving to the next step.
 */
package com.syrefen.dentaltown.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.syrefen.dentaltown.CECourseDetailActivity;
import com.syrefen.dentaltown.CECourseEvaluationActivity;
import com.syrefen.dentaltown.CECourseExamActivity;
import com.syrefen.dentaltown.CEMemberDemographicsActivity;
import com.syrefen.dentaltown.CEPurchaseActivity;
import com.syrefen.dentaltown.CEReviewCourseActivity;
import com.syrefen.dentaltown.DTWebViewActivity;
import com.syrefen.dentaltown.DocumentWebViewActivity;
import com.syrefen.dentaltown.MainApplication;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.VideoActivity;
import com.syrefen.dentaltown.models.Course;
import com.syrefen.dentaltown.models.Series;
import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.DT_LinkMovementMethod;
import com.syrefen.dentaltown.utils.DT_TagHandler;
import com.syrefen.dentaltown.utils.HtmlUtility;
import com.syrefen.dentaltown.utils.JsonUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.syrefen.dentaltown.utils.URLImageParser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

/**
 * Both button click paths, and viewCourse and viewExam, read the same course and series state. So
 * any change to the parsing in getCourse changes both the button labels and the actions behind
 * them.
 */
public class CECourseDetailsFragment extends DT_Fragment
{
	/**
	 * Argument key under which newInstance stores the Course parcelable and onCreate reads it
	 * back.
	 */
	private static final String ARG_COURSE = "param1";

	/**
	 * Filled from the fragment arguments, then overwritten field by field by each successful
	 * getCourse response. Every cost and status helper reads it.
	 */
	public Course course;
	/**
	 * Stays null unless the latest response held a series entry with a nonzero id. It is the only
	 * state written to the saved instance bundle.
	 */
	public Series series;

	// UI
	public TextView courseDetailText;
	public TextView courseObjectivesText;
	public TextView courseSpeakerBioText;
	public TextView courseCreditDetailsText;
	public TextView courseSynopsis;
	public TextView courseCreditDetails;
	public TextView courseObjectives;
	public TextView courseSpeakerBio;
	public FrameLayout cePrimaryButtonLayout;
	public Button cePrimaryButton;
	public TextView cePrimaryCostText;
	public FrameLayout ceSecondaryButtonLayout;
	public Button ceSecondaryButton;
	public TextView ceSecondaryCostText;
	public TextView disclaimerCPD;
	public LinearLayout disclaimerADA;
	public LinearLayout disclaimerAGD;

	public LinearLayout ceReviewLayout;
	public RatingBar ceReviewRatingBar;
	public TextView ceCourseExamStatus;

	/**
	 * The Course is passed through the arguments bundle rather than a constructor, so the
	 * framework can recreate the fragment with the same course.
	 */
	public static CECourseDetailsFragment newInstance( Course course )
	{
		CECourseDetailsFragment fragment = new CECourseDetailsFragment();
		Bundle args = new Bundle();
		args.putParcelable( ARG_COURSE, course );
		fragment.setArguments( args );
		return fragment;
	}

	public CECourseDetailsFragment()
	{
		// Required empty public constructor
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// course always comes from the arguments, but series only from saved state. On first
		// creation series therefore stays null until getCourse succeeds.
		super.onCreate( savedInstanceState );
		if ( getArguments() != null )
		{
			course = getArguments().getParcelable( ARG_COURSE );
		}
		if ( savedInstanceState != null )
		{
			series = savedInstanceState.getParcelable( "series" );
		}
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		// series is not in the arguments, so without this a recreated fragment would redraw as if
		// the course had no series.
		outState.putParcelable( "series", series );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// Every view reference is looked up here and nothing is drawn yet. The data only arrives
		// later through getCourse or updateCourseInfo.
		View v = inflater.inflate( R.layout.fragment_ce_course_details, container, false );

		// Retrieve UI element references
		courseSynopsis = (TextView)v.findViewById( R.id.CourseSynopsis );
		courseObjectives = (TextView)v.findViewById( R.id.CourseObjectives );
		courseSpeakerBio = (TextView)v.findViewById( R.id.CourseSpeaker );
		courseCreditDetails = (TextView)v.findViewById( R.id.CourseCreditDetails );
		courseDetailText = (TextView)v.findViewById( R.id.CourseDetailText );
		courseObjectivesText = (TextView)v.findViewById( R.id.CourseObjectivesText );
		courseSpeakerBioText = (TextView)v.findViewById( R.id.CourseSpeakerBio );
		courseCreditDetailsText = (TextView)v.findViewById( R.id.CourseCreditDetailsText );
		cePrimaryButtonLayout = (FrameLayout)v.findViewById( R.id.cePrimaryButtonLayout );
		cePrimaryButton = (Button)v.findViewById( R.id.cePrimaryButton );
		cePrimaryCostText = (TextView)v.findViewById( R.id.cePrimaryCostText );
		ceSecondaryButtonLayout = (FrameLayout)v.findViewById( R.id.ceSecondaryButtonLayout );
		ceSecondaryButton = (Button)v.findViewById( R.id.ceSecondaryButton );
		ceSecondaryCostText = (TextView)v.findViewById( R.id.ceSecondaryCostText );
		ceCourseExamStatus = (TextView)v.findViewById( R.id.ceCourseExamStatus );

		ceReviewLayout = (LinearLayout)v.findViewById( R.id.CourseReview );
		ceReviewRatingBar = (RatingBar)v.findViewById( R.id.CourseReviewRatingBar );

		// Hide card info initially
		ceReviewLayout.setVisibility( View.GONE );
		// updateCostButtons shows these layouts again once data is present. Hiding them first
		// keeps buttons with empty labels off screen while the request is in flight.
		cePrimaryButtonLayout.setVisibility( View.GONE );
		ceSecondaryButtonLayout.setVisibility( View.GONE );

		// Handle click events
		cePrimaryButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				primaryButtonClicked();
			}
		} );

		ceSecondaryButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				secondaryButtonClicked();
			}
		} );

		// Style RatingBar
		LayerDrawable stars = (LayerDrawable)ceReviewRatingBar.getProgressDrawable();
		// A RatingBar progress drawable has the background, secondary progress and progress layers
		// at indexes 0, 1 and 2. Each layer here gets its own empty, partial or full star color.
		stars.getDrawable( 2 ).setColorFilter( ContextCompat.getColor( getActivity(), R.color.rating_stars_full ), PorterDuff.Mode.SRC_ATOP );
		stars.getDrawable( 1 ).setColorFilter( ContextCompat.getColor( getActivity(), R.color.rating_stars_partial ), PorterDuff.Mode.SRC_ATOP );
		stars.getDrawable( 0 ).setColorFilter( ContextCompat.getColor( getActivity(), R.color.rating_stars_empty ), PorterDuff.Mode.SRC_ATOP );

		// Disclaimers
		disclaimerADA = (LinearLayout)v.findViewById( R.id.CourseDetailsADA );
		disclaimerAGD = (LinearLayout)v.findViewById( R.id.CourseDetailsAGD );
		disclaimerCPD = (TextView)v.findViewById( R.id.CourseDetailsCPD );

		// Get course details
		if ( savedInstanceState == null )
		{
			// A fresh fragment must load from the network. A recreated one redraws from the
			// restored course and series without a request.
			getCourse( true );
		}
		else
		{
			// This path relies on course.objectives and course.longDescription already being
			// present in the restored course.
			updateCourseInfo();
		}

		return v;
	}

	/**
	 * showDialog only controls whether a status dialog is opened. The onFinish callback calls
	 * dismissStatusDialog in every case, and refreshes after an exam or review pass false.
	 */
	public void getCourse( boolean showDialog )
	{
		Log.d( "Dentaltown", "Get Course" );
		RequestParams params = new RequestParams();
		params.put( "siteId", AppProperties.property(getActivity(), "SiteId" ) );
		params.put( "courseID", course.courseId );
		RestClient restClient = new RestClient( getActivity() );

		// Captured once so the callbacks, which run after the request returns, use the same
		// activity reference that started the request.
		final Context context = getActivity();
		if ( showDialog )
			((CECourseDetailActivity)getActivity()).setStatusDialog( null, "Getting Course Information" );
		restClient.get( "jCEGetCourseDetail", params, new RestClientResponseHandler()
		{
			@Override
			public void onSuccess( JsonObject responseObject )
			{
				// Reset first so a response with no nonzero series id leaves series null instead
				// of keeping a previous one.
				series = null;

				// Parse series information
				JsonArray seriesInfoArray = responseObject.getAsJsonArray( "SeriesInfo" );
				if ( seriesInfoArray != null && seriesInfoArray.size() > 0 )
				{
					// Each item with a nonzero id builds a new Series, so the last such item wins.
					// Items whose id parses as 0 are skipped.
					for ( int i = 0; i < seriesInfoArray.size(); i++ )
					{
						JsonArray infoItem = seriesInfoArray.get( i ).getAsJsonArray();
						int seriesId = JsonUtility.parseInt( infoItem, 0 );
						if ( seriesId != 0 )
						{
							series = new Series();
							series.seriesId = seriesId;
							series.title = JsonUtility.parseString( infoItem, 1 );
							series.seriesViewCost = JsonUtility.parseString( infoItem, 13 );
							series.seriesCreditCost = JsonUtility.parseString( infoItem, 14 );
							series.forceOrder = JsonUtility.parseBoolean( infoItem, 15 );
							series.forcePurchase = JsonUtility.parseBoolean( infoItem, 16 );
							series.seriesOnly = JsonUtility.parseBoolean( infoItem, 21 );
							series.isExemptFromExemption = JsonUtility.parseBoolean( infoItem, 26 );
						}
					}
				}
				else
				{
					Log.d( "Dentaltown", "Series Info Array is null" );
				}

				// Parse course information
				JsonArray courseInfoArray = responseObject.getAsJsonArray( "CourseInfo" );
				if ( courseInfoArray != null && courseInfoArray.size() > 0 )
				{
					// Each row overwrites the same course fields, so with several rows only the
					// last one's values remain.
					for ( int i = 0; i < courseInfoArray.size(); i++ )
					{
						JsonArray infoItem = courseInfoArray.get( i ).getAsJsonArray();
						course.courseId = JsonUtility.parseInt( infoItem, 0 );
						course.name = JsonUtility.parseHtml( infoItem, 1 );
						course.speaker = JsonUtility.parseHtml( infoItem, 2 );
						course.runningTime = JsonUtility.parseString( infoItem, 6 );
						course.ceCredits = JsonUtility.parseString( infoItem, 7 );
						course.viewCost = JsonUtility.parseString( infoItem, 8 );
						course.creditCost = JsonUtility.parseString( infoItem, 9 );
						course.longDescription = HtmlUtility.linkifyImageTags( JsonUtility.parseStringAndDecode( infoItem, 10 ) );
						course.speakerBio = JsonUtility.parseHtml( infoItem, 11 );
						// The column holds only a file name, which is appended to a fixed image
						// base path.
						course.speakerImage = "https://www.dentaltown.com/images/onlinece/" + JsonUtility.parseString( infoItem, 13 );
						course.categoryName = JsonUtility.parseHtml( infoItem, 14 );
						course.mbLink = JsonUtility.parseURL( infoItem, 17 );
						course.posterImage = JsonUtility.parseString( infoItem, 19 );
						course.average = JsonUtility.parseString( infoItem, 20 );
						course.responses = JsonUtility.parseString( infoItem, 22 );
						course.formatType = JsonUtility.parseString( infoItem, 23 );
						course.formatTypeId = JsonUtility.parseString( infoItem, 24 );
						course.mobilePath = JsonUtility.parseString( infoItem, 25 );
						course.showADA = JsonUtility.parseBoolean( infoItem, 28 );
						course.showAGD = JsonUtility.parseBoolean( infoItem, 29 );
						course.socialThumb = JsonUtility.parseString( infoItem, 49 );
						// This only works because SeriesInfo is parsed before CourseInfo. If the
						// order were swapped, nextCourseInSeries would never be set.
						if ( series != null )
						{
							series.nextCourseInSeries = JsonUtility.parseInt( infoItem, 43 );
						}

						// Column 50 is optional. A row of 50 or fewer entries gives an empty
						// courseText, which viewCourse then passes to the web view for non-PDF
						// formats.
						if ( infoItem.size() > 50 )
						{
							course.courseText = JsonUtility.parseString( infoItem, 50 );
						}
						else
						{
							course.courseText = "";
						}
						course.PDFURL = JsonUtility.parseString( infoItem, 16 );
						course.isExemptFromExemption = JsonUtility.parseBoolean( infoItem, 51 );

						Log.d( "pdfURL", course.PDFURL );
					}
				}
				else
				{
					Log.d( "Dentaltown", "Course Info Array is null" );
					Log.d( "Dentaltown", responseObject.toString() );
				}

				// Parse course objectives
				course.objectives = new ArrayList<>();
				JsonArray objectiveArray = responseObject.getAsJsonArray( "Objectives" );
				if ( objectiveArray != null && objectiveArray.size() > 0 )
				{
					for ( int i = 0; i < objectiveArray.size(); i++ )
					{
						String objective = objectiveArray.get( i ).getAsString();
						course.objectives.add( objective );
					}
				}
				else
				{
					Log.d( "Dentaltown", "Objectives Array is null" );
					Log.d( "Dentaltown", responseObject.toString() );
				}

				// Parse member course status
				JsonArray memberStatusArray = responseObject.getAsJsonArray( "MemberCourseStatus" );
				if ( memberStatusArray != null && memberStatusArray.size() > 0 )
				{
					for ( int i = 0; i < memberStatusArray.size(); i++ )
					{
						JsonArray memberStatusItem = memberStatusArray.get( i ).getAsJsonArray();
						String viewPaidTypeString = JsonUtility.parseString( memberStatusItem, 8 );
						String creditPaidTypeString = JsonUtility.parseString( memberStatusItem, 9 );

						course.isViewPaid = JsonUtility.parseBoolean( memberStatusItem, 0 );
						course.isCreditPaid = JsonUtility.parseBoolean( memberStatusItem, 1 );
						course.isCourseTaken = JsonUtility.parseBoolean( memberStatusItem, 2 );
						course.isReviewed = JsonUtility.parseBoolean( memberStatusItem, 3 );
						course.examResult = JsonUtility.parseBoolean( memberStatusItem, 4 );

						// Completion Date
						course.completedDate = memberStatusItem.get( 5 ).isJsonNull() ? "" : memberStatusItem.get( 5 ).getAsString();

						course.needEval = JsonUtility.parseBoolean( memberStatusItem, 6 );
						course.agdNumber = JsonUtility.parseString( memberStatusItem, 7 );

						// An empty or missing value becomes -1. For example "" gives -1 and "2"
						// gives 2, and setCourseTaken then sends these values to the server.
						course.viewPaidType = viewPaidTypeString != null && !viewPaidTypeString.isEmpty() ?
								Integer.parseInt( viewPaidTypeString ) : -1;
						course.creditPaidType = creditPaidTypeString != null && !creditPaidTypeString.isEmpty() ?
								Integer.parseInt( creditPaidTypeString ) : -1;

						course.ceExclusionType = JsonUtility.parseInt( memberStatusItem, 10 );
						course.registrationNumber = JsonUtility.parseString( memberStatusItem, 11 );
						course.optedInViewOnly = JsonUtility.parseBoolean( memberStatusItem, 12 );
						course.optedInViewandCredit = JsonUtility.parseBoolean( memberStatusItem, 13 );
						course.isOptinEligible = JsonUtility.parseBoolean( memberStatusItem, 14 );
						course.isSpeaker = JsonUtility.parseBoolean( memberStatusItem, 15 );
						course.isSubscribed = JsonUtility.parseBoolean( memberStatusItem, 16 );
					}
				}
				else
				{
					Log.d( "Dentaltown", "Course Status Array is null" );
					Log.d( "Dentaltown", responseObject.toString() );
				}

				// Parse member series status
				if ( series != null )
				{
					JsonArray memberSeriesStatusArray = responseObject.getAsJsonArray( "MemberSeriesStatus" );
					if ( memberSeriesStatusArray != null && memberSeriesStatusArray.size() > 0 )
					{
						for ( int i = 0; i < memberSeriesStatusArray.size(); i++ )
						{
							JsonArray memberStatusItem = memberSeriesStatusArray.get( i ).getAsJsonArray();
							series.isViewPaid = JsonUtility.parseBoolean( memberStatusItem, 0 );
							series.isCreditPaid = JsonUtility.parseBoolean( memberStatusItem, 1 );
							series.viewPaidType = JsonUtility.parseString( memberStatusItem, 2 );
							series.creditPaidType = JsonUtility.parseString( memberStatusItem, 3 );
							series.isSeriesOrderOK = JsonUtility.parseBoolean( memberStatusItem, 4 );
							series.ceExclusionType = JsonUtility.parseInt( memberStatusItem, 5 );
							series.registrationNumber = JsonUtility.parseString( memberStatusItem, 6 );
							series.isSubscribed = JsonUtility.parseBoolean( memberStatusItem, 7 );
						}
					}
					else
					{
						Log.d( "Dentaltown", "Member Series Status Array is null" );
					}
				}

				// Update UI
				updateCourseInfo();
			}

			@Override
			public void onFailure()
			{
				Log.d( "Dentaltown", "Get Course Failed" );
				// On failure the course and series keep whatever values they had before, and the
				// UI is not redrawn.
				Toast.makeText( context, "There was a problem loading the course information. Please try again.", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish()
			{
				((CECourseDetailActivity)context).dismissStatusDialog( true );
			}
		} );
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		// Request codes: 1 purchase, 2 demographics, 3 evaluation, 4 exam, 5 review. Each is
		// started by a method in this class.
		if ( requestCode == 1 )
		{
			if ( resultCode == Activity.RESULT_OK )
			{
				// After a purchase the paid flags come only from the server, so the whole course
				// is fetched again.
				getCourse( true );
			}
		}
		else if ( requestCode == 2 )
		{
			if ( resultCode == Activity.RESULT_OK )
			{
				// Open video URL or PDF
				viewCourse();
			}
		}
		else if ( requestCode == 3 )
		{
			if ( resultCode == Activity.RESULT_OK )
			{
				// Open the exam
				course.needEval = false;
				// needEval is cleared locally before viewExam. Otherwise viewExam would see the
				// old flag and open the evaluation again, looping the user.
				viewExam();
			}
		}
		else if ( requestCode == 4 )
		{
			if ( resultCode == Activity.RESULT_OK )
			{
				// After an exam has been filled out, refresh data
				getCourse( false );
				((CECourseDetailActivity)getActivity()).showExamPassedDialog();
			}
		}
		else if ( requestCode == 5 )
		{
			if ( resultCode == Activity.RESULT_OK )
			{
				// User has provided a review, refresh data
				ceReviewLayout.setVisibility( View.GONE );
				getCourse( false );
			}
			else
			{
				// Cancelling puts the stars back to zero so the user can choose again. The
				// listener ignores this change because it does not come from the user.
				ceReviewRatingBar.setRating( 0f );
			}
		}
	}

	/**
	 * Redraws everything from course and series without a network call, then tells the parent
	 * activity about the updated course. It is called after each successful fetch and on
	 * recreation.
	 */
	private void updateCourseInfo()
	{
		// Handle <img src=""> tags
		URLImageParser imageGetter = new URLImageParser( courseDetailText, getActivity() );

		// Credit details
		String creditsDetailsString = String.format( getString( R.string.course_detail_credit_details ), course.ceCredits );
		courseCreditDetailsText.setText( creditsDetailsString );

		// Load course details text then pass to handlers for (un)defined HTML tags.
		courseDetailText.setMovementMethod( DT_LinkMovementMethod.getInstance( getActivity() ) );
		// The movement method is set before the text so links in the HTML are clickable. The tag
		// handler receives tags that Html.fromHtml does not handle itself.
		courseDetailText.setText( Html.fromHtml( course.longDescription, imageGetter, new DT_TagHandler( getActivity() ) ) );

		// Build the course objective text, one item per line
		String objectives = "";
		// Joins the objectives with newlines and a bullet prefix. For example ["A", "B"] becomes
		// "• A\n• B", and an empty list gives an empty string.
		for ( int i = 0; i < course.objectives.size(); i++ )
		{
			if ( i > 0 ) objectives += "\n";
			objectives += "\u2022 " + course.objectives.get( i );
		}
		courseObjectivesText.setText( objectives );

		// Set the speaker
		courseSpeakerBioText.setText( course.speakerBio );

		// Set Disclaimer visibility
		disclaimerADA.setVisibility( course.showADA ? View.VISIBLE : View.GONE );
		disclaimerAGD.setVisibility( course.showAGD ? View.VISIBLE : View.GONE );

		// Set CPD text
		disclaimerCPD.setText( String.format( getString( R.string.course_detail_cpd ), course.ceCredits ) );

		// ADA
		if ( course.showADA )
		{
			// Looked up inside the ADA disclaimer layout, and only when that layout is shown.
			TextView ada = disclaimerADA.findViewById( R.id.CourseDetailsADAText );
			ada.setText( R.string.course_detail_ada );
		}

		// Set field visibility
		courseSynopsis.setVisibility( View.VISIBLE );
		courseObjectives.setVisibility( View.VISIBLE );
		courseSpeakerBio.setVisibility( View.VISIBLE );
		courseCreditDetails.setVisibility( View.VISIBLE );

		// Exam has been taken, but not rated
		if ( course.examResult && !course.isReviewed )
		{
			ceReviewLayout.setVisibility( View.VISIBLE );
			ceReviewRatingBar.setRating( 0f );

			// Prompt user to provide course review if they have not done so yet.
			ceReviewRatingBar.setOnRatingBarChangeListener( new RatingBar.OnRatingBarChangeListener()
			{
				@Override
				public void onRatingChanged( RatingBar ratingBar, float rating, boolean fromUser )
				{
					// fromUser filters out the programmatic setRating(0f) calls. The cast
					// truncates, so 3.5 stars becomes 3.
					if ( fromUser )
					{
						rateCourse( (int)rating );
					}
				}
			} );
		}

		// Update the cost buttons
		updateCostButtons();

		// Parent activity might need to know if the course has changed (i.e., refresh)
		CECourseDetailActivity activity = (CECourseDetailActivity)getActivity();
		// getActivity returns null once the fragment is detached, which can happen before an
		// asynchronous response arrives.
		if ( activity != null )
		{
			activity.updateCourse( course );
		}
	}

	/**
	 * Both layouts are first made visible. Then one of three branches sets labels and prices:
	 * everything free, already paid, or something still owed. The student exemption and the exam
	 * completion line are applied last, on top of the chosen branch.
	 */
	private void updateCostButtons()
	{
		// Determine view and credit cost
		int viewCost = getViewCost();
		int creditCost = getCreditCost();

		// Show cost buttons
		cePrimaryButtonLayout.setVisibility( View.VISIBLE );
		ceSecondaryButtonLayout.setVisibility( View.VISIBLE );
		ceCourseExamStatus.setVisibility( View.GONE );

		// Determine if the prompt to purchase a Series or Course
		String viewType = "Course";
		// The button says Series only when the series forces purchase or is series-only, and the
		// user has neither paid nor holds a view exemption.
		if ( series != null && ( series.forcePurchase || series.seriesOnly ) && !isViewCostExempt() && !isViewPaid() )
		{
			viewType = "Series";
		}

		// Set the primary button text
		cePrimaryButton.setText( "View " + viewType );

		// COST:  View = Free | Cred = Exam
		if ( viewCost == 0 && creditCost == 0 )
		{
			cePrimaryCostText.setText( "Play" );
			ceSecondaryButton.setText( course.examResult == true ? "Review Exam" : "Earn CEUs" );
			ceSecondaryCostText.setText( "Exam" );
		}

		// Course has been paid, but credit exam has not been taken yet.
		else if ( isViewPaid() || isCreditPaid() )
		{
			// Show buttons:  [Play] [Exam]
			cePrimaryCostText.setText( "Play" );

			// Credit cost otherwise, show the Exam button if credit cost is exempt
			if ( isCreditPaid() || isCreditCostExempt() )
			{
				ceSecondaryButton.setText( course.examResult == true ? "Review Exam" : "Claim Credits" );
				ceSecondaryCostText.setText( "Exam" );
			}
			// Credit cost is due
			else
			{
				ceSecondaryButton.setText( "Earn CEUs" );
				ceSecondaryCostText.setText( "$" + creditCost );
			}
		}

		// Requires viewing and possibly Credit for CEUs.
		else
		{
			// VIEW cost
			if ( viewCost > 0 )
			{
				cePrimaryCostText.setText( "$" + viewCost );
			}
			else
			{
				cePrimaryCostText.setText( isViewCostExempt() ? "Play" : "Free" );
			}

			// Credit cost otherwise, show the Exam button if credit cost is exempt
			if ( creditCost > 0 )
			{
				ceSecondaryButton.setText( "View " + viewType + " + Earn CEUs" );
				ceSecondaryCostText.setText( "$" + ( creditCost + viewCost ) );
			}
			else if ( isCreditCostExempt() )
			{
				ceSecondaryButton.setText( course.examResult == true ? "Review Exam" : "Earn CEUs" );
				ceSecondaryCostText.setText( "Exam" );
			}
			else
			{
				// The credit cost is 0 here but not through an exemption, so a single combined
				// primary button replaces the secondary one.
				cePrimaryButton.setText( "View " + viewType + " + Earn CEUs" );
				ceSecondaryButtonLayout.setVisibility( View.GONE );
			}
		}

		// STUDENT exemption will allow the course to be played.  Remove the credit button.
		if ( isStudentExempt() )
		{
			ceSecondaryButtonLayout.setVisibility( View.GONE );
		}

		// Show exam completed date (if needed)
		if ( course.examResult )
		{
			ceCourseExamStatus.setText( "You completed this course on: " + course.completedDate );
			ceCourseExamStatus.setVisibility( View.VISIBLE );
		}
	}

	/**
	 *  Perform this action when the primary button is clicked.
	 *  Can be any action the user has clicked on, i.e., pay the View Cost, Play, show Exam.
	 */
	private void primaryButtonClicked()
	{
		// Check if user is logged in
		if ( !isLoggedIn() ) return;

		// Both checks show a dialog when they fail, and the click is dropped, so the user must tap
		// again afterwards.
		if ( !courseIsNextInSeries() ) return;

		// Determine view and credit cost
		int viewCost = getViewCost();
		int creditCost = getCreditCost();
		// PURCHASE_CREDIT is sent as true only when the credit cost has already resolved to 0.
		boolean purchaseCredit = creditCost == 0;

		// Start payment if view cost is due
		if ( viewCost > 0 )
		{
			// When the series forces purchase or is series-only, the Series parcelable is the item
			// bought instead of the course.
			if ( series != null && ( series.forcePurchase || series.seriesOnly ) )
			{
				Intent intent = new Intent( getActivity(), CEPurchaseActivity.class );
				intent.putExtra( "com.syrefen.dentaltown.PURCHASE_ITEM", series );
				intent.putExtra( "com.syrefen.dentaltown.PURCHASE_VIEW", true );
				intent.putExtra( "com.syrefen.dentaltown.PURCHASE_CREDIT", purchaseCredit );
				// Result code 1 triggers a full refetch in onActivityResult.
				startActivityForResult( intent, 1 );
			}
			else
			{
				Intent intent = new Intent( getActivity(), CEPurchaseActivity.class );
				intent.putExtra( "com.syrefen.dentaltown.PURCHASE_ITEM", course );
				intent.putExtra( "com.syrefen.dentaltown.PURCHASE_VIEW", true );
				intent.putExtra( "com.syrefen.dentaltown.PURCHASE_CREDIT", purchaseCredit );
				startActivityForResult( intent, 1 );
			}
		}
		// Course has not been viewed
		else if ( !course.isCourseTaken )
		{
			// First viewing goes through demographics. Request code 2 then calls viewCourse when
			// it returns RESULT_OK.
			Intent intent = new Intent( getActivity(), CEMemberDemographicsActivity.class );
			intent.putExtra( "com.syrefen.dentaltown.COURSE", course );
			startActivityForResult( intent, 2 );
		}

		// Course has already been viewed, continue viewing
		else
		{
			viewCourse();
		}
	}

	/**
	 *  Perform this action when the secondary button is clicked.
	 *  Can be any action the user has clicked on, i.e., pay the Credit Cost, Show Exam
	 */
	private void secondaryButtonClicked()
	{
		// Check if user is logged in
		if ( !isLoggedIn() ) return;

		// The same gates as the primary button, so the exam and payment cannot bypass login or
		// series order.
		if ( !courseIsNextInSeries() ) return;

		// Determine view and credit cost
		int viewCost = getViewCost();
		int creditCost = getCreditCost();

		// Credit is exempt.  Check if exam needs to be shown.
		if ( creditCost == 0 )
		{
			// A free or exempt credit still requires the course to have been viewed. isCourseTaken
			// is set locally by setCourseTaken and saveAGDNumber, not only by the server.
			if ( !course.isCourseTaken )
			{
				Toast.makeText( getActivity(), "You must view the course material before attempting to claim any CE credits.", Toast.LENGTH_LONG ).show();
			}
			else
			{
				viewExam();
			}
		}
		// Start payment if view cost is due
		else if ( viewCost > 0 )
		{
			// View is unpaid too, so both view and credit are bought together.
			if ( series != null && ( series.forcePurchase || series.seriesOnly ) )
			{
				Intent intent = new Intent( getActivity(), CEPurchaseActivity.class );
				intent.putExtra( "com.syrefen.dentaltown.PURCHASE_ITEM", series );
				intent.putExtra( "com.syrefen.dentaltown.PURCHASE_VIEW", true );
				intent.putExtra( "com.syrefen.dentaltown.PURCHASE_CREDIT", true );
				startActivityForResult( intent, 1 );
			}
			else
			{
				Intent intent = new Intent( getActivity(), CEPurchaseActivity.class );
				intent.putExtra( "com.syrefen.dentaltown.PURCHASE_ITEM", course );
				intent.putExtra( "com.syrefen.dentaltown.PURCHASE_VIEW", true );
				intent.putExtra( "com.syrefen.dentaltown.PURCHASE_CREDIT", true );
				startActivityForResult( intent, 1 );
			}
		}
		// Start payment if credit cost is due
		else
		{
			// View is already free or paid, so only credit is bought and PURCHASE_VIEW is false.
			if ( series != null && ( series.forcePurchase || series.seriesOnly ) )
			{
				Intent intent = new Intent( getActivity(), CEPurchaseActivity.class );
				intent.putExtra( "com.syrefen.dentaltown.PURCHASE_ITEM", series );
				intent.putExtra( "com.syrefen.dentaltown.PURCHASE_VIEW", false );
				intent.putExtra( "com.syrefen.dentaltown.PURCHASE_CREDIT", true );
				startActivityForResult( intent, 1 );
			}
			else
			{
				Intent intent = new Intent( getActivity(), CEPurchaseActivity.class );
				intent.putExtra( "com.syrefen.dentaltown.PURCHASE_ITEM", course );
				intent.putExtra( "com.syrefen.dentaltown.PURCHASE_VIEW", false );
				intent.putExtra( "com.syrefen.dentaltown.PURCHASE_CREDIT", true );
				startActivityForResult( intent, 1 );
			}
		}
	}

	/**
	 * User needs to be logged in before viewing these buttons
	 */
	private boolean isLoggedIn()
	{
		// Opens the login dialog and returns false. Callers then abort instead of waiting for the
		// login to finish.
		if ( User.getInstance().isLoggedIn() == false )
		{
			new LoginFragment().show( getActivity().getSupportFragmentManager(), "login" );
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 *  Actually open the course and keep track in CE Courses Taken.
	 */
	public void viewCourse()
	{
		// Checked again here because onActivityResult calls this directly after demographics,
		// without going through the click handlers.
		if ( !courseIsNextInSeries() ) return;

		// Formats other than MP4 open in a web view. The null check here does not cover formatType
		// itself.
		if ( course != null && course.formatType.equals( "MP4 Mobile Compatible" ) == false )
		{
			// PDFs open in the document viewer from PDFURL. Any other non-MP4 format opens
			// courseText as web content titled with the course name.
			if ( course.formatType.equals( "PDF" ) )
			{
				Intent pdf = new Intent( getActivity(), DocumentWebViewActivity.class );
				pdf.putExtra( "com.syrefen.dentaltown.WEBDOC", course.PDFURL );
				getActivity().startActivity( pdf );
			}
			else
			{
				Intent dt = new Intent( getActivity(), DTWebViewActivity.class );
				dt.putExtra( "activityLabel", course.name );
				dt.putExtra( "webContent", course.courseText );
				getActivity().startActivity( dt );
			}
			// Non-video formats are marked as taken as soon as they are launched, then the method
			// returns before the analytics and video steps.
			setCourseTaken();
			return;
		}

		// A video needs a non-empty mobilePath. When it is missing, the course is not marked as
		// taken.
		if ( course == null || course.mobilePath == null || course.mobilePath.isEmpty() )
		{
			Toast.makeText( getActivity(), "There was a problem loading the course. Please try again later.", Toast.LENGTH_SHORT ).show();
			return;
		}
		// Marked as taken before the video activity starts, so the exam unlocks whether or not
		// playback succeeds.
		setCourseTaken();

		// The same view is logged twice, once as a Firebase event and once as a Google Analytics
		// event with the course id as the label.
		Tracker tracker = ((MainApplication)getActivity().getApplication()).getTracker();
		Bundle bundle = new Bundle();
		bundle.putString( "value", course.name + " course id:" + course.courseId );
		((MainApplication)getActivity().getApplication()).getFirebase().logEvent( "CE_View_Course", bundle );

		tracker.send( new HitBuilders.EventBuilder()
			.setCategory( "CE View Course" )
			.setAction( course.name )
			.setLabel( "" + course.courseId )
			.build() );

		Intent intent = new Intent( getActivity(), VideoActivity.class );
		intent.putExtra( "com.syrefen.dentaltown.VIDEO_URL", course.mobilePath );
		intent.putExtra( "com.syrefen.dentaltown.VIDEO_TITLE", course.name );
		startActivity( intent );
	}

	private void setCourseTaken()
	{
		// The request is not awaited. The local flag is set first so the exam button works at
		// once, and both handlers are empty, so a failed request does not reset it.
		SharedPreferences prefs = getActivity().getSharedPreferences( "UserPreferences", 0 );
		RequestParams params = new RequestParams();
		params.put( "siteID", AppProperties.property(getActivity(), "SiteId" ) );
		params.put( "courseID", course.courseId );
		// An empty member id is sent when the preference is missing.
		params.put( "userID", prefs.getString( "memberId", "" ) );
		params.put( "isExam", "false" );
		// Sends the parsed types, including -1 when the status response left them empty.
		params.put( "viewPaidType", "" + course.viewPaidType );
		params.put( "creditPaidType", course.creditPaidType );

		// Hit API
		RestClient restClient = new RestClient( getActivity() );
		course.isCourseTaken = true;
		restClient.get( "jCEInsertCourseTaken", params, new RestClientResponseHandler()
		{
			@Override
			public void onSuccess( JsonObject responseObject ) { }

			@Override
			public void onFailure() { }
		} );
	}

	/**
	 *  Opens the exam for credits.  Will show the course tracking evaluation and/or collect AGD number (if needed).
	 */
	public void viewExam()
	{
		// The steps run in a fixed order: the tracking evaluation first (code 3), then an AGD
		// prompt, then the exam. Each later step is reached through the earlier step's completion
		// path.
		if ( !courseIsNextInSeries() ) return;

		// Course Tracking
		if ( course.needEval )
		{
			Intent intent = new Intent( getActivity(), CECourseEvaluationActivity.class );
			intent.putExtra( "com.syrefen.dentaltown.COURSE", course );
			startActivityForResult( intent, 3 );
		}

		// AGD Number
		else if ( !course.examResult && ( course.agdNumber == null || course.agdNumber.isEmpty() ) )
		{
			showAGDDialog();
		}

		// Open exam
		else
		{
			openExam();
		}
	}

	private void openExam()
	{
		// Request code 4 refetches the course and shows the exam-passed dialog on RESULT_OK.
		Intent intent = new Intent( getActivity(), CECourseExamActivity.class );
		intent.putExtra( "com.syrefen.dentaltown.COURSE", course );
		startActivityForResult( intent, 4 );
	}

	/**
	 *  Dialog for getting AGD number.
	 */
	private void showAGDDialog()
	{
		// Inflate dialog
		View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_prompt_for_agd, null );
		// The field is prefilled with the stored value, which is null or empty whenever this
		// dialog is reached from viewExam.
		final EditText agdNumber = (EditText)dialogView.findViewById( R.id.AGDNumber );
		Log.d( "Dentaltown", "AGD Number: " + course.agdNumber );
		agdNumber.setText( course.agdNumber );

		// Build the dialog
		final Context context = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		builder.setView( dialogView )
			.setTitle( getString( R.string.attention ) )
			.setPositiveButton( R.string.course_detail_prompt_agd_submit, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int id )
				{
					// A blank number only shows a toast. Nothing is saved and the exam is not
					// opened from this button.
					if ( agdNumber.getText().toString().isEmpty() )
					{
						Toast.makeText( context, "AGD number is blank. If you wish to obtain AGD credits, please supply your AGD number and try again.", Toast.LENGTH_LONG ).show();
					}
					else
					{
						dialog.dismiss();
						saveAGDNumber( agdNumber.getText().toString() );
					}
				}
			} )
			.setNegativeButton( R.string.course_detail_prompt_agd_skip, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int which )
				{
					// Skipping opens the exam without saving any AGD number.
					dialog.dismiss();
					openExam();
				}
			} );

		// Show dialog
		AlertDialog agdDialog = builder.create();
		agdDialog.show();
	}

	/**
	 *  Open the course review
	 * @param rating star rating
	 */
	private void rateCourse( int rating )
	{
		// rating is the truncated star count chosen by the user. Request code 5 in
		// onActivityResult hides the review layout and refreshes on success.
		Log.d( "Dentaltown", "rateCourse" );
		// Open the course rating activity
		Intent intent = new Intent( getActivity(), CEReviewCourseActivity.class );
		intent.putExtra( "com.syrefen.dentaltown.COURSE", course );
		intent.putExtra( "com.syrefen.dentaltown.OVERALL", rating );
		startActivityForResult( intent, 5 );
	}

	/**
	 *  Save the user AGD number.
	 * @param agd String AGD number
	 */
	private void saveAGDNumber( final String agd )
	{
		// Only the AGD number is sent, with no course or member id. isCourseTaken is set locally
		// before the call.
		final RequestParams params = new RequestParams();
		params.put( "agdNumber", agd );
		RestClient restClient = new RestClient( getActivity() );
		final Context context = getActivity();
		course.isCourseTaken = true;

		((CECourseDetailActivity)context).setStatusDialog( null, "Updating AGD Number" );
		restClient.get( "jCESaveAgdNumber", params, new RestClientResponseHandler()
		{
			@Override
			public void onSuccess( JsonObject responseObject )
			{
				// Success is judged only by a "result" key being present, not by its value. The
				// exam opens only on that success path.
				JsonPrimitive result = responseObject.getAsJsonPrimitive( "result" );
				((CECourseDetailActivity)context).dismissStatusDialog( false );
				if ( result != null )
				{
					openExam();
				}
				else
				{
					Toast.makeText( context, "There was a problem saving your AGD number. Please try again later.", Toast.LENGTH_LONG ).show();
				}
			}

			@Override
			public void onFailure()
			{
				((CECourseDetailActivity)context).dismissStatusDialog( false );
				Toast.makeText( context, "There was a problem saving your AGD number. Please try again later.", Toast.LENGTH_LONG ).show();
			}
		} );
	}

	// HELPER METHODS TO DETERMINE PRICES

	/** Determine the View Cost, taking into consideration whether the user has PAID or is EXEMPT (e.g., Subscriber) */
	private int getViewCost()
	{
		// Costs are whole numbers parsed from strings. The series price is used when the series
		// forces purchase or is series-only, and the course price otherwise. For example series
		// "50" and course "20", unpaid, give 50. Course-level paid, exempt, opted-in or subscribed
		// status then overrides the result to 0.
		int viewCost = Integer.parseInt( course.viewCost );
		int seriesViewCost = 0;
		if ( series != null )
		{
			if ( series.isViewPaid || ( series.isSubscribed && !series.isExemptFromExemption ) )
			{
				seriesViewCost = 0;
			}
			else
			{
				if ( series.forcePurchase || series.seriesOnly )
				{
					seriesViewCost = Integer.parseInt( series.seriesViewCost );
				}
				else
				{
					seriesViewCost = viewCost;
				}
			}
		}
		else
		{
			seriesViewCost = viewCost;
		}


		return course.isViewPaid || isViewCostExempt() || course.optedInViewOnly || ( course.isSubscribed && !course.isExemptFromExemption ) ? 0 : seriesViewCost;
	}

	/** Determine the Credit Cost, taking into consideration whether the user has PAID or is EXEMPT (e.g., Subscriber) */
	private int getCreditCost()
	{
		// Mirrors getViewCost with the credit fields. Here the course-level override uses
		// optedInViewandCredit instead of optedInViewOnly.
		int creditCost = Integer.parseInt( course.creditCost );
		int seriesCreditCost = 0;
		if ( series != null )
		{
			if ( series.isCreditPaid || ( series.isSubscribed && !series.isExemptFromExemption ) )
			{
				seriesCreditCost = 0;
			}
			else
			{
				if ( series.forcePurchase || series.seriesOnly )
				{
					seriesCreditCost = Integer.parseInt( series.seriesCreditCost );
				}
				else
				{
					seriesCreditCost = creditCost;
				}
			}
		}
		else
		{
			seriesCreditCost = creditCost;
		}

		return course.isCreditPaid || isCreditCostExempt() || course.optedInViewandCredit || ( course.isSubscribed && !course.isExemptFromExemption ) ? 0 : seriesCreditCost;
	}

	/** Determine if this course or series has been fully paid */
	private boolean isViewPaid()
	{
		// A subscription counts as paid unless the matching isExemptFromExemption flag is set, at
		// either course or series level.
		return ( ( series != null && ( series.isViewPaid || ( series.isSubscribed && !series.isExemptFromExemption ) ) ) || course.isViewPaid || ( course.isSubscribed && !course.isExemptFromExemption ) );
	}

	private boolean isCreditPaid()
	{
		// Same rule as isViewPaid, applied to the credit flags.
		return ( ( series != null && ( series.isCreditPaid || ( series.isSubscribed && !series.isExemptFromExemption ) ) ) || course.isCreditPaid || ( course.isSubscribed && !course.isExemptFromExemption ) );
	}

	/** Determine if any of the users exemption prevents them from paying for this course */
	private boolean isViewCostExempt()
	{
		// A course exclusion type that matches a case returns at once without checking the series.
		// Type 11 always exempts. The other listed types exempt unless isExemptFromExemption is
		// set.
		switch ( course.ceExclusionType )
		{
			case 11:
				return true;
			case 12:
			case 13:
			case 14: // Student
			case 19:
				return !course.isExemptFromExemption;
		}

		// Check for series exemption
		if ( series != null )
		{
			switch ( series.ceExclusionType )
			{
				case 11:
					return true;
				case 12:
				case 13:
				case 14: // Student
				case 19:
					return !series.isExemptFromExemption;
			}
		}

		return false;
	}

	/** Determine if any of the users exemption prevents them from paying for this course */
	private boolean isCreditCostExempt()
	{
		// Covers fewer types than isViewCostExempt. Types 12 and 19 exempt only from the view
		// cost, not from credit.
		switch ( course.ceExclusionType )
		{
			case 11:
				return true;
			case 13:
			case 14: // Student
				return !course.isExemptFromExemption;
		}

		// Check for series exemption
		if ( series != null )
		{
			switch ( series.ceExclusionType )
			{
				case 11:
					return true;
				case 13:
				case 14: // Student
					return !series.isExemptFromExemption;
			}
		}

		return false;
	}

	/** Determine if user is a student exempt from credit cost */
	private boolean isStudentExempt()
	{
		// Reads only the course exclusion type. A series-level type of 14 does not hide the credit
		// button.
		return course.ceExclusionType == 14;
	}

	/** Determine if user is viewing the next course in the series */
	private boolean courseIsNextInSeries()
	{
		// Blocks the action only when the series forces order, has a positive next course, and
		// that course is not this one. For example next 42 and current 40 show the dialog and
		// return false. The dialog is a side effect of calling this method.
		if ( course != null && series != null && series.forceOrder && series.nextCourseInSeries > 0 && series.nextCourseInSeries != course.courseId )
		{
			promptSeriesOrderDialog();
			return false;
		}
		return true;
	}

	/** Ask user if they want to be redirected to the next course in the series */
	private void promptSeriesOrderDialog()
	{
		// Inflate dialog
		View dialogView = getActivity().getLayoutInflater().inflate( R.layout.dialog_ce_series_force_order, null );

		// Build the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		// Cancel only closes the dialog, so the blocked action is not performed either way.
		builder.setView( dialogView )
			.setTitle( getString( R.string.attention ) )
			.setPositiveButton( R.string.ce_series_force_order_go_to, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int id )
				{
					// Opens a new detail screen for the required course. This screen stays below
					// it.
					openCourse( series.nextCourseInSeries );
				}
			} )
			.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int which )
				{
					dialog.dismiss();
				}
			} );

		// Show dialog
		AlertDialog seriesDialog = builder.create();
		seriesDialog.show();
	}

	/** Open the course with the specified course ID */
	private void openCourse( int _courseId )
	{
		// Only the id is set, which is the one course field getCourse sends in its request.
		Course nextCourse = new Course();
		nextCourse.courseId = _courseId;

		// Launch activity with next course in series
		Intent intent = new Intent( getActivity(), CECourseDetailActivity.class );
		intent.putExtra( "com.syrefen.dentaltown.COURSE", nextCourse );
		startActivity( intent );
	}
}
