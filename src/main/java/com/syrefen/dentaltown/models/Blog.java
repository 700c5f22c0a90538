/*
 * Holds one blog's details plus a list of its posts, and lets Android pass the whole tree through
 * a Parcel. writeToParcel writes the post list first, then the strings, then the subscribed flag;
 * the protected constructor, called by CREATOR, reads them back in that order. Each BlogPost in
 * the list is itself written and rebuilt through its own Parcelable code.
 */
package com.syrefen.dentaltown.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Blog implements Parcelable {

    public ArrayList<BlogPost> blogPosts;
    public String blogId;
    public String blogImage;
    public String blogAvatarImage;
    public String blogTitle;
    public String memberId;
    public String displayName;
    public String blogPostId;
    public String blogDescription;
    public String blogContent;
    public String createDate;
    public String lastUpdateDate;
    public String viewCount;
    public String postCount;
    public Boolean subscribed;

    public Blog() {
    }

    protected Blog(Parcel in) {
        // A fresh list is made first because readList only appends to an existing list; if
        // blogPosts was null when written, the stored length is negative, nothing is added, and a
        // null list comes back as an empty one.
        blogPosts = new ArrayList<BlogPost>();
        // The BlogPost class loader is passed so each element written with its class name can be
        // found and rebuilt.
        in.readList(blogPosts, BlogPost.class.getClassLoader());
        blogId = in.readString();
        blogImage = in.readString();
        blogAvatarImage = in.readString();
        blogTitle = in.readString();
        memberId = in.readString();
        displayName = in.readString();
        blogPostId = in.readString();
        blogDescription = in.readString();
        blogContent = in.readString();
        createDate = in.readString();
        lastUpdateDate = in.readString();
        viewCount = in.readString();
        postCount = in.readString();
        // Read with readValue so a null subscribed flag stays null rather than becoming false.
        subscribed = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public static final Creator<Blog> CREATOR = new Creator<Blog>() {
        @Override
        public Blog createFromParcel(Parcel in) {
            return new Blog(in);
        }

        @Override
        public Blog[] newArray(int size) {
            return new Blog[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(blogPosts);
        dest.writeString(blogId);
        dest.writeString(blogImage);
        dest.writeString(blogAvatarImage);
        dest.writeString(blogTitle);
        dest.writeString(memberId);
        dest.writeString(displayName);
        dest.writeString(blogPostId);
        dest.writeString(blogDescription);
        dest.writeString(blogContent);
        dest.writeString(createDate);
        dest.writeString(lastUpdateDate);
        dest.writeString(viewCount);
        dest.writeString(postCount);
        dest.writeValue(subscribed);
    }
}
