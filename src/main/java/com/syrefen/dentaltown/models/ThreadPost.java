/*
 * Holds a forum post being written or submitted and moves it through a Parcel: subject, message,
 * forum, topic and post ids, location data, signature and the members tagged in it. writeToParcel
 * and the protected constructor handle the fields in the same order, and tagged members are
 * written and rebuilt through MemberTag.CREATOR. After a round trip, isLocal is never null and
 * taggedMembers is never null.
 */
package com.syrefen.dentaltown.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Thread written/submitted on TWN
 */
public class ThreadPost implements Parcelable {

    public String subject;//tbSubject
    public String forumId;//tbForumId
    public String topicId;//tbTopicId
    public String postId;//tbABPostId
    public String icon;//tbIcon
    public String attachment;//tbattach
    public String siteId;//tbSiteId
    public String ipAddress;//tbIPAddress
    public String timeStamp;//rsTimeStamp
    public String message;//TBMyPost
    /**
     * isPinned is a primitive, so it defaults to false and always parcels as a plain 1 or 0 byte.
     */
    public boolean isPinned;//TempLock
    public String userId;//tbUserid
    public String thumbCount;//tbthumbCount
    public Boolean isLocal;//isLocal
    public String locationID;//locationID
    public String locality;//locality
    /**
     * This list may be null before parceling. The reader fills a freshly created list, so a
     * parceled copy always holds a non-null list.
     */
    public List<MemberTag> taggedMembers;
    public String signature;

    ////////////////////////////////////////
    //Garbage
    ////////////////////////////////////////

    public ThreadPost() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.subject);
        dest.writeString(this.forumId);
        dest.writeString(this.topicId);
        dest.writeString(this.postId);
        dest.writeString(this.icon);
        dest.writeString(this.attachment);
        dest.writeString(this.siteId);
        dest.writeString(this.ipAddress);
        dest.writeString(this.timeStamp);
        dest.writeString(this.message);
        dest.writeByte(this.isPinned ? (byte) 1 : (byte) 0);
        dest.writeString(this.userId);
        dest.writeString(this.thumbCount);
        // isLocal is a boxed Boolean; a null is written as false.
        dest.writeByte(Boolean.TRUE.equals(this.isLocal) ? (byte) 1 : (byte) 0);
        dest.writeString(this.locationID);
        dest.writeString(this.locality);
        dest.writeTypedList(this.taggedMembers);
        dest.writeString(this.signature);
    }

    protected ThreadPost(Parcel in) {
        this.subject = in.readString();
        this.forumId = in.readString();
        this.topicId = in.readString();
        this.postId = in.readString();
        this.icon = in.readString();
        this.attachment = in.readString();
        this.siteId = in.readString();
        this.ipAddress = in.readString();
        this.timeStamp = in.readString();
        this.message = in.readString();
        this.isPinned = in.readByte() != 0;
        this.userId = in.readString();
        this.thumbCount = in.readString();
        // Any non-zero byte becomes true, so an unset isLocal that was written as 0 comes back as
        // false, not null.
        this.isLocal = in.readByte() != 0;
        this.locationID = in.readString();
        this.locality = in.readString();
        // readTypedList fills an existing list, which is why one is created first; it rebuilds
        // each entry with MemberTag.CREATOR.
        this.taggedMembers = new ArrayList<MemberTag>();
        in.readTypedList(this.taggedMembers, MemberTag.CREATOR);
        this.signature = in.readString();
    }

    public static final Parcelable.Creator<ThreadPost> CREATOR = new Parcelable.Creator<ThreadPost>() {
        @Override
        public ThreadPost createFromParcel(Parcel source) {
            return new ThreadPost(source);
        }

        @Override
        public ThreadPost[] newArray(int size) {
            return new ThreadPost[size];
        }
    };
}
