/*
 * Fills a ListView from one mixed list of Course and Series objects, giving each kind its own view
 * type so that ListView hands a recycled row back only to the matching branch. Both branches
 * inflate the same row layout and cache its child views in a holder stored as the view's tag. They
 * tint the rating stars once, when the row is inflated, and then bind text, the speaker image,
 * prices, credits and ratings on every call. Course rows also get a tappable series line that
 * opens CESeriesDetailActivity for that course's series.
 */
package com.syrefen.dentaltown.listadapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.syrefen.dentaltown.CESeriesDetailActivity;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.models.Course;
import com.syrefen.dentaltown.models.Series;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CoursesListAdapter extends ArrayAdapter<Object> {
    private final Context context;
    /**
     * This is the caller's list itself, not a copy. getCount, getItem and getView all read it, so
     * the rows follow whatever that list holds.
     */
    private final List<Object> items;

    // view types for the two kinds of rows
    private static final int TYPE_COURSE = 0;
    private static final int TYPE_SERIES = 1;

    /**
     * Must equal the number of distinct values getItemViewType can return, because ListView sizes
     * its recycle pools from this count.
     */
    private static final int TYPE_MAX_COUNT = 2;

    public CoursesListAdapter(Context context, int textViewResourceId,
                                List<Object> objects) {
        // The list is not passed to super, so ArrayAdapter's own storage stays empty and the
        // overrides below supply the count and the items.
        super(context, textViewResourceId);
        this.context = context;
        this.items = objects;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // return type Course by default
        int itemType = TYPE_COURSE;

        // Anything that is not a Course, null included, counts as a series row, and getView then
        // casts it to Series.
        if (!(items.get(position) instanceof Course)) {
            itemType = TYPE_SERIES;
        }

        return itemType;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        // Both holders are built on each call, but only the one matching the type is used. When a
        // view is recycled, that holder is replaced by the cached tag.
        CourseViewHolder courseViewHolder = new CourseViewHolder();
        SeriesViewHolder seriesViewHolder = new SeriesViewHolder();
        View rowView = convertView;

        // load common views
        switch (type) {
            // if Course
            case TYPE_COURSE: {
                // reuse views
                if (rowView == null) {
                    LayoutInflater inflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = inflater.inflate(R.layout.list_course, parent, false);
                    // cache view fields into the holder
                    courseViewHolder.name = rowView.findViewById(R.id.CourseName);
                    courseViewHolder.image = rowView.findViewById(R.id.CourseSpeakerImage);
                    courseViewHolder.speakerName = rowView.findViewById(R.id.CourseSpeakerName);
                    courseViewHolder.shortDescription = rowView.findViewById(R.id.CourseShortDescription);
                    courseViewHolder.category = rowView.findViewById(R.id.CourseCategory);
                    courseViewHolder.costToView = rowView.findViewById(R.id.CourseCostToView);
                    courseViewHolder.costForCredit = rowView.findViewById(R.id.CourseCostForCredit);
                    courseViewHolder.ceCredits = rowView.findViewById(R.id.CourseCECredits);
                    courseViewHolder.runningTime = rowView.findViewById(R.id.CourseRunningTime);
                    courseViewHolder.ratingLayout = rowView.findViewById(R.id.CourseRatingLayout);
                    courseViewHolder.ratingBar = rowView.findViewById(R.id.CourseRatingBar);
                    courseViewHolder.ratingCount = rowView.findViewById(R.id.CourseRatingCount);
                    courseViewHolder.seriesInfo = rowView.findViewById(R.id.CourseSeriesInfo);
                    courseViewHolder.seriesTitle = rowView.findViewById(R.id.CourseSeriesTitle);

                    // The rating bar's progress drawable is a three-layer LayerDrawable: layer 0
                    // is the background (empty stars), layer 1 the secondary progress (partial)
                    // and layer 2 the progress (full). Tinting happens only at inflation because
                    // the tinted drawable stays with the view when it is recycled.
                    LayerDrawable stars = (LayerDrawable) courseViewHolder.ratingBar.getProgressDrawable();
                    stars.getDrawable(2).setColorFilter(context.getResources().getColor(R.color.rating_stars_full), PorterDuff.Mode.SRC_ATOP);
                    stars.getDrawable(1).setColorFilter(context.getResources().getColor(R.color.rating_stars_partial), PorterDuff.Mode.SRC_ATOP);
                    stars.getDrawable(0).setColorFilter(context.getResources().getColor(R.color.rating_stars_empty), PorterDuff.Mode.SRC_ATOP);

                    // cache the holder with the view
                    rowView.setTag(courseViewHolder);

                } else {
                    // ListView returns only views of the same view type here, so the tag is the
                    // CourseViewHolder set at inflation.
                    courseViewHolder = (CourseViewHolder) rowView.getTag();

                }

                // A null entry skips all of the binding below, and the row is returned as it was
                // inflated or last bound.
                final Course course = (Course) items.get(position);

                if (course != null) {
                    // load common view data
                    courseViewHolder.name.setText(course.name);
                    Picasso.get().load(course.speakerImage).placeholder(R.drawable.user_100).into(courseViewHolder.image);
                    courseViewHolder.speakerName.setText(course.speaker);
                    courseViewHolder.shortDescription.setText(course.shortDescription);
                    courseViewHolder.category.setText(course.categoryName);

                    // viewCost must be a decimal integer string, or parseInt throws
                    // NumberFormatException. A value of zero or less shows "Free". For example,
                    // "25" gives "Cost to View: $25", or "Series Cost to View: $25" when
                    // seriesOnly is set.
                    String costToView = Integer.parseInt(course.viewCost) <= 0 ? "Free" : "$" + course.viewCost;
                    courseViewHolder.costToView.setText((course.seriesOnly ? "Series " : "") + "Cost to View: " + costToView);

                    // A zero credit cost reads "Included"; otherwise "+$" marks the cost as extra
                    // on top of a paid view. For example, viewCost "25" with creditCost "10" gives
                    // "+$10", while viewCost "0" with creditCost "10" gives "$10". Both fields
                    // must parse as integers.
                    String costForCredit = Integer.parseInt(course.creditCost) == 0 ? "Included" : (Integer.parseInt(course.viewCost) > 0 ? "+$" : "$") + course.creditCost;
                    courseViewHolder.costForCredit.setText((course.seriesOnly ? "Series " : "") + "Cost for Credit: " + costForCredit);

                    courseViewHolder.ceCredits.setText("CE Credits: " + course.ceCredits);

                    // only mobile compatible videos show their running time
                    if (course.formatType.equals("MP4 Mobile Compatible")) {
                        courseViewHolder.runningTime.setText("Running Time: " + course.runningTime);
                    } else {
                        // Any other format shows its format name in the running-time slot instead.
                        courseViewHolder.runningTime.setText(course.formatType);
                    }

                    // A null or empty title hides the series line. The line must be set back to
                    // VISIBLE here because a recycled row may have hidden it.
                    if (course.seriesTitle != null && !course.seriesTitle.isEmpty()) {
                        courseViewHolder.seriesInfo.setVisibility(View.VISIBLE);
                        // color only the title, after the "Series: " prefix
                        Spannable seriesText = new SpannableString("Series: " + course.seriesTitle);
                        // Index 8 is the length of the eight-character prefix "Series: ", so the
                        // span runs from the title's first character to the end of the text.
                        seriesText.setSpan(new ForegroundColorSpan(Color.parseColor("#ff375372")), 8, seriesText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        courseViewHolder.seriesTitle.setText(seriesText);
                    } else {
                        courseViewHolder.seriesInfo.setVisibility(View.GONE);
                    }

                    // The listener is replaced on every bind, so a recycled row opens the series
                    // of the course it currently shows. It is attached even when the line is
                    // hidden.
                    courseViewHolder.seriesInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, CESeriesDetailActivity.class);
                            intent.putExtra("com.syrefen.dentaltown.SERIES_ID", course.courseSeriesId);
                            context.startActivity(intent);
                        }
                    });

                    // responseCount() decides whether the rating block shows. average is a string
                    // and must parse as a float. For example, 3 responses give "3 Ratings" and 1
                    // gives "1 Rating".
                    int responses = course.responseCount();
                    if (responses > 0) {
                        courseViewHolder.ratingLayout.setVisibility(View.VISIBLE);
                        courseViewHolder.ratingBar.setRating(Float.parseFloat(course.average));
                        courseViewHolder.ratingCount.setText(responses + " Rating" + (responses != 1 ? "s" : ""));
                    } else {
                        courseViewHolder.ratingLayout.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case TYPE_SERIES: {
                // reuse views
                if (rowView == null) {
                    LayoutInflater inflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Series rows inflate the course layout and fill its course views with series
                    // data; the series-info views are not looked up for this type.
                    rowView = inflater.inflate(R.layout.list_course, parent, false);
                    // cache view fields into the holder
                    seriesViewHolder.name = rowView.findViewById(R.id.CourseName);
                    seriesViewHolder.image = rowView.findViewById(R.id.CourseSpeakerImage);
                    seriesViewHolder.speakerName = rowView.findViewById(R.id.CourseSpeakerName);
                    seriesViewHolder.shortDescription = rowView.findViewById(R.id.CourseShortDescription);
                    seriesViewHolder.category = rowView.findViewById(R.id.CourseCategory);
                    seriesViewHolder.costToView = rowView.findViewById(R.id.CourseCostToView);
                    seriesViewHolder.costForCredit = rowView.findViewById(R.id.CourseCostForCredit);
                    seriesViewHolder.ceCredits = rowView.findViewById(R.id.CourseCECredits);
                    seriesViewHolder.runningTime = rowView.findViewById(R.id.CourseRunningTime);
                    seriesViewHolder.ratingLayout = rowView.findViewById(R.id.CourseRatingLayout);
                    seriesViewHolder.ratingBar = rowView.findViewById(R.id.CourseRatingBar);
                    seriesViewHolder.ratingCount = rowView.findViewById(R.id.CourseRatingCount);

                    LayerDrawable stars = (LayerDrawable) seriesViewHolder.ratingBar.getProgressDrawable();
                    stars.getDrawable(2).setColorFilter(context.getResources().getColor(R.color.rating_stars_full), PorterDuff.Mode.SRC_ATOP);
                    stars.getDrawable(1).setColorFilter(context.getResources().getColor(R.color.rating_stars_partial), PorterDuff.Mode.SRC_ATOP);
                    stars.getDrawable(0).setColorFilter(context.getResources().getColor(R.color.rating_stars_empty), PorterDuff.Mode.SRC_ATOP);

                    // cache the holder with the view
                    rowView.setTag(seriesViewHolder);

                } else {
                    // The tag here is the SeriesViewHolder set when this view was inflated for a
                    // series row.
                    seriesViewHolder = (SeriesViewHolder) rowView.getTag();

                }

                final Series series = (Series) items.get(position);

                if (series != null) {
                    // load common view data
                    seriesViewHolder.name.setText(series.title);
                    Picasso.get().load(series.speakerImage).placeholder(R.drawable.user_100).into(seriesViewHolder.image);
                    seriesViewHolder.speakerName.setText(series.speaker);
                    seriesViewHolder.shortDescription.setText(series.shortDescription);
                    seriesViewHolder.category.setText(series.category);

                    // Series rows follow the same price rules as courses but always carry the
                    // "Series" prefix. For example, seriesViewCost "0" with seriesCreditCost "15"
                    // gives "Free" and "$15".
                    String costToView = Integer.parseInt(series.seriesViewCost) <= 0 ? "Free" : "$" + series.seriesViewCost;
                    seriesViewHolder.costToView.setText("Series Cost to View: " + costToView);

                    String costForCredit = Integer.parseInt(series.seriesCreditCost) == 0 ? "Included" : (Integer.parseInt(series.seriesViewCost) > 0 ? "+$" : "$") + series.seriesCreditCost;
                    seriesViewHolder.costForCredit.setText("Series Cost for Credit: " + costForCredit);

                    // The credits and running-time views are relabelled to show the series' total
                    // credits and its course count.
                    seriesViewHolder.ceCredits.setText("Total Credits: " + series.totalCredits);
                    seriesViewHolder.runningTime.setText("Course Count: " + series.courseCount);


                    // Here average is already a float and responses a plain field, unlike the
                    // course branch, which parses a string.
                    if (series.responses > 0) {
                        seriesViewHolder.ratingLayout.setVisibility(View.VISIBLE);
                        seriesViewHolder.ratingBar.setRating(series.average);
                        seriesViewHolder.ratingCount.setText(series.responses + " Rating" + (series.responses != 1 ? "s" : ""));
                    } else {
                        seriesViewHolder.ratingLayout.setVisibility(View.GONE);
                    }

                }
                break;
            }
            default:
                break;
        }

        return rowView;
    }

    /**
     * Holds the twelve child views a series row binds. It matches CourseViewHolder minus the
     * series line.
     */
    public static class SeriesViewHolder {
        TextView name;
        ImageView image;
        TextView speakerName;
        TextView shortDescription;
        TextView category;
        TextView costToView;
        TextView costForCredit;
        TextView ceCredits;
        TextView runningTime;
        LinearLayout ratingLayout;
        RatingBar ratingBar;
        TextView ratingCount;
    }

    /**
     * Holds a course row's child views, looked up once at inflation and reached again through the
     * view's tag on reuse.
     */
    public static class CourseViewHolder {
        TextView name;
        ImageView image;
        TextView speakerName;
        TextView shortDescription;
        TextView category;
        TextView costToView;
        TextView costForCredit;
        TextView ceCredits;
        TextView runningTime;
        LinearLayout ratingLayout;
        RatingBar ratingBar;
        TextView ratingCount;
        LinearLayout seriesInfo;
        TextView seriesTitle;
    }
}
