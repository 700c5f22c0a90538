/*
 * Holds one blog tag's ID, name and post count, plus a blog post ID, as strings, and lets it
 * travel in a Parcel. BlogPost writes lists of these with writeTypedList.
 */
package com.syrefen.dentaltown.models;

import android.os.Parcel;
import android.os.Parcelable;

public class BlogCategory implements Parcelable {

    public String tagId;
    public String numberOfPosts;
    public String tagName;
    public String blogPostId;

    public BlogCategory() {
    }

    /**
     * The four reads must follow the order of the four writes in writeToParcel, since the Parcel
     * stores only values, not names.
     */
    protected BlogCategory(Parcel in) {
        tagId = in.readString();
        numberOfPosts = in.readString();
        tagName = in.readString();
        blogPostId = in.readString();
    }

    public static final Creator<BlogCategory> CREATOR = new Creator<BlogCategory>() {
        @Override
        public BlogCategory createFromParcel(Parcel in) {
            return new BlogCategory(in);
        }

        @Override
        public BlogCategory[] newArray(int size) {
            return new BlogCategory[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tagId);
        dest.writeString(numberOfPosts);
        dest.writeString(tagName);
        dest.writeString(blogPostId);
    }
}
