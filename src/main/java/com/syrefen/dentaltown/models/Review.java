/*
 * Holds one company review with its author details and an optional list of Question entries, and
 * carries it through a Parcel. writeToParcel and the protected constructor walk the fields in the
 * same order, and the nested questions are written and rebuilt with Question.CREATOR. Any field
 * that is added must go at matching positions on both sides.
 */
package com.syrefen.dentaltown.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A review on a company
 *
 */
public class Review implements Parcelable {

    public int reviewId; //forumsCompanyReviewid
    public int memberId; //memberId
    public String title;
    public int overall;
    public String comments;
    public boolean recommend;
    public String createDate; //createDt twn tag
    public String displayName; //displayName twn tag
    public String avatar; //avatar twn tag

    //Only set once questions have been set
    public ArrayList<Question> questions;

    ////////////////////////////////////////
    //Garbage
    ////////////////////////////////////////

    public Review() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.reviewId);
        dest.writeInt(this.memberId);
        dest.writeString(this.title);
        dest.writeInt(this.overall);
        dest.writeString(this.comments);
        // recommend travels as one byte, 1 for true and 0 for false, and any non-zero byte reads
        // back as true.
        dest.writeByte(this.recommend ? (byte) 1 : (byte) 0);
        dest.writeString(this.createDate);
        dest.writeString(this.displayName);
        dest.writeString(this.avatar);
        // A null questions list is written as a -1 count and read back as null, so code that uses
        // a copied review must still handle unset questions.
        dest.writeTypedList(this.questions);
    }

    protected Review(Parcel in) {
        this.reviewId = in.readInt();
        this.memberId = in.readInt();
        this.title = in.readString();
        this.overall = in.readInt();
        this.comments = in.readString();
        this.recommend = in.readByte() != 0;
        this.createDate = in.readString();
        this.displayName = in.readString();
        this.avatar = in.readString();
        this.questions = in.createTypedArrayList(Question.CREATOR);
    }

    public static final Parcelable.Creator<Review> CREATOR = new Parcelable.Creator<Review>() {
        @Override
        public Review createFromParcel(Parcel source) {
            return new Review(source);
        }

        @Override
        public Review[] newArray(int size) {
            return new Review[size];
        }
    };

}
