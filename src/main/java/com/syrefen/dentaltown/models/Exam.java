/*
 * Holds the list of ExamQuestion objects for one exam and lets it travel in a Parcel as a typed
 * list.
 */
package com.syrefen.dentaltown.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The questions of one course exam, in page order.
 */
public class Exam implements Parcelable {

    public ArrayList<ExamQuestion> questions;

    public Exam() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null list is written as a count of -1, and createTypedArrayList reads it back as null.
        dest.writeTypedList(this.questions);
    }

    protected Exam(Parcel in) {
        // Each element is rebuilt through ExamQuestion.CREATOR, in the order it was written.
        this.questions = in.createTypedArrayList(ExamQuestion.CREATOR);
    }

    public static final Parcelable.Creator<Exam> CREATOR = new Parcelable.Creator<Exam>() {
        @Override
        public Exam createFromParcel(Parcel source) {
            return new Exam(source);
        }

        @Override
        public Exam[] newArray(int size) {
            return new Exam[size];
        }
    };
}
