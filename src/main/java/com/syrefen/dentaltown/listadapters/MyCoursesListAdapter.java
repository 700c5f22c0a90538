/*
 * Shows one row for each Course in the list passed to the constructor. Each row has the course
 * name, the speaker's photo and name, the viewing date, the exam result and the earned CE credits.
 * getCount and getItem are overridden to read that list, so it is the only data source, and views
 * are reused through a ViewHolder kept in each row's tag.
 */
package com.syrefen.dentaltown.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.models.Course;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MyCoursesListAdapter extends ArrayAdapter<Course>{

    private final Context context;
    private final List<Object> courses;

    public MyCoursesListAdapter(Context context, int rowLayout, List<Object> data) {

        // Only the layout id goes to ArrayAdapter. The rows come from courses through the
        // overrides below.
        super(context, rowLayout);
        this.context = context;
        this.courses = data;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = new ViewHolder();

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_my_courses, parent, false);
            holder.name = (TextView) convertView.findViewById(R.id.MyCourseName);
            holder.image = (ImageView) convertView.findViewById(R.id.MyCourseSpeakerImage);
            holder.speakerName = (TextView) convertView.findViewById(R.id.MyCourseSpeakerName);
            holder.dateTaken = (TextView) convertView.findViewById(R.id.MyCourseDateTaken);
            holder.examPassed = (TextView) convertView.findViewById(R.id.MyCourseExamPassed);
            holder.ceCredits = (TextView) convertView.findViewById(R.id.MyCourseCECredits);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Course course = (Course)courses.get(position);
        if (course != null) {

            holder.name.setText(course.name);

            // The placeholder shows while Picasso loads and also covers a recycled row's earlier
            // photo until the new one arrives.
            Picasso.get().load(course.speakerImage).placeholder(R.drawable.user_100).into(holder.image);

            holder.speakerName.setText(course.speaker);

            // viewDate is inserted as it stands, with no formatting.
            String str = "Date Taken: " + course.viewDate;
            holder.dateTaken.setText(str);

            // Credits show only when the exam was passed. Otherwise the text is "0" whatever
            // ceCredits holds: examPassed false with ceCredits 3 gives "Earned CE Credits: 0".
            str = "Earned CE Credits: " + (course.examPassed ? course.ceCredits : "0");
            holder.ceCredits.setText(str);

            str = "Exam Passed: " + (course.examPassed ? "Yes" : "No");
            holder.examPassed.setText(str);

        }
        return convertView;
    }

    @Override
    public int getCount() {
        return courses.size();
    }

    @Override
    public Course getItem(int position) {
        return (Course) courses.get(position);
    }

    public static class ViewHolder {

        TextView name;
        ImageView image;
        TextView speakerName;
        TextView dateTaken;
        TextView examPassed;
        TextView ceCredits;

    }
}
