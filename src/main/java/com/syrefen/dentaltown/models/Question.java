/*
 * Holds a question id, its text and a rating, and copies the three into a Parcel as int, string,
 * int so the object can be rebuilt from it.
 */
package com.syrefen.dentaltown.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A rated question: an evaluation or review question, or one rating of a review.
 */
public class Question implements Parcelable {

    public int questionId;
    public String questionText;
    public int rating;

    public Question() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the contract with the Parcel constructor below, so a new field must
        // be added at the same place in both.
        dest.writeInt(this.questionId);
        dest.writeString(this.questionText);
        dest.writeInt(this.rating);
    }

    protected Question(Parcel in) {
        this.questionId = in.readInt();
        this.questionText = in.readString();
        this.rating = in.readInt();
    }

    public static final Parcelable.Creator<Question> CREATOR = new Parcelable.Creator<Question>() {
        @Override
        public Question createFromParcel(Parcel source) {
            return new Question(source);
        }

        @Override
        public Question[] newArray(int size) {
            return new Question[size];
        }
    };
}
