package com.syrefen.dentaltown.models;

import android.os.Parcel;
import android.os.Parcelable;

//Info about a tagged member in a post
public class MemberTag implements Parcelable {

    public String userID;
    public String displayName;
    public String tagID; //Only used on insert
    public String postID; //Topic/Post id -- Only used on insertion of a post
    public String topicID; //New topic id for topics posts -- Only used on newly inserted posts. Not used for inserted replies.

    ////////////////////////////////////////
    //Garbage
    ////////////////////////////////////////

    public MemberTag() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // All five fields are written as strings, nulls included; the constructor below must read
        // them back in this same order.
        dest.writeString(this.userID);
        dest.writeString(this.displayName);
        dest.writeString(this.tagID);
        dest.writeString(this.postID);
        dest.writeString(this.topicID);
    }

    /**
     * Mirrors writeToParcel field for field; adding a field means adding it at the same spot in
     * both.
     */
    protected MemberTag(Parcel in) {
        this.userID = in.readString();
        this.displayName = in.readString();
        this.tagID = in.readString();
        this.postID = in.readString();
        this.topicID = in.readString();
    }

    /**
     * ThreadPost rebuilds its taggedMembers list through this creator.
     */
    public static final Parcelable.Creator<MemberTag> CREATOR = new Parcelable.Creator<MemberTag>() {
        @Override
        public MemberTag createFromParcel(Parcel source) {
            return new MemberTag(source);
        }

        @Override
        public MemberTag[] newArray(int size) {
            return new MemberTag[size];
        }
    };
}
