/*
 * Holds one podcast episode's ids, title, media URLs, post date, duration and size, and moves it
 * through a Parcel. writeToParcel writes every field in declaration order, and the protected
 * constructor reads them back in that same order; CREATOR calls that constructor. Reordering
 * either side without the other shifts every later value onto the wrong field.
 */
package com.syrefen.dentaltown.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Podcast implements Parcelable {

    public String podcastId;
    public String blogPostId;
    //Within the json twn says znt which is confusing... we dont really need it so ignoring it
    public String mediaTypeId;
    public String mediaId;
    public String mediaTitle;
    public Boolean viewedByMember;
    public String mediaUrlString;
    public String mediaUrl;
    public String postDate;
    public String fileDuration;
    public String fileSize;

    ////////////////////////////////////////
    //Garbage
    ////////////////////////////////////////

    public Podcast() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.podcastId);
        dest.writeString(this.blogPostId);
        dest.writeString(this.mediaTypeId);
        dest.writeString(this.mediaId);
        dest.writeString(this.mediaTitle);
        // writeValue tags the boxed Boolean with its type, so null, true and false all survive the
        // trip, which a plain byte could not do for null.
        dest.writeValue(this.viewedByMember);
        dest.writeString(this.mediaUrlString);
        dest.writeString(this.mediaUrl);
        dest.writeString(this.postDate);
        dest.writeString(this.fileDuration);
        dest.writeString(this.fileSize);
    }

    protected Podcast(Parcel in) {
        this.podcastId = in.readString();
        this.blogPostId = in.readString();
        this.mediaTypeId = in.readString();
        this.mediaId = in.readString();
        this.mediaTitle = in.readString();
        // This reads back the tagged value written by writeValue, so a null viewedByMember stays
        // null rather than turning into false.
        this.viewedByMember = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.mediaUrlString = in.readString();
        this.mediaUrl = in.readString();
        this.postDate = in.readString();
        this.fileDuration = in.readString();
        this.fileSize = in.readString();
    }

    public static final Parcelable.Creator<Podcast> CREATOR = new Parcelable.Creator<Podcast>() {
        @Override
        public Podcast createFromParcel(Parcel source) {
            return new Podcast(source);
        }

        @Override
        public Podcast[] newArray(int size) {
            return new Podcast[size];
        }
    };
}
