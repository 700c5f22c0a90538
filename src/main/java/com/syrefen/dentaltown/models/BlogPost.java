/*
 * Holds one blog post's text, author and counts, a list of podcasts and a list of tag categories,
 * and lets it move through a Parcel. writeToParcel writes podcasts first, then the strings, then
 * the categories; the protected constructor reached through CREATOR reads them back in that same
 * order. Blog stores lists of these posts and rebuilds them through this class.
 */
package com.syrefen.dentaltown.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class BlogPost implements Parcelable {

    public ArrayList<Podcast> podcasts;
    public String blogId;
    public String blogImage;
    public String blogTitle;
    public String memberId;
    public String displayName;
    public String blogPostId;
    public String blogPostTitle;
    public String blogContent;
    public String postDate;
    public String viewCount;
    public String commentCount;
    public String postDescription;
    public String featuredImage;
    public String avatarImage;
    public String postSnippet;
    public ArrayList<BlogCategory> postCategories;

    public BlogPost() {
    }

    protected BlogPost(Parcel in) {
        // readList appends into an existing list, so one is created first; a null podcasts list
        // written by writeList comes back empty, not null.
        podcasts = new ArrayList<Podcast>();
        in.readList(podcasts, Podcast.class.getClassLoader());
        blogId = in.readString();
        blogImage = in.readString();
        blogTitle = in.readString();
        memberId = in.readString();
        displayName = in.readString();
        blogPostId = in.readString();
        blogPostTitle = in.readString();
        blogContent = in.readString();
        postDate = in.readString();
        viewCount = in.readString();
        commentCount = in.readString();
        postDescription = in.readString();
        featuredImage = in.readString();
        avatarImage = in.readString();
        postSnippet = in.readString();
        // createTypedArrayList calls BlogCategory.CREATOR for each element without reading class
        // names, and a null list written by writeTypedList comes back as null, unlike podcasts
        // above.
        postCategories = in.createTypedArrayList(BlogCategory.CREATOR);
    }

    public static final Creator<BlogPost> CREATOR = new Creator<BlogPost>() {
        @Override
        public BlogPost createFromParcel(Parcel in) {
            return new BlogPost(in);
        }

        @Override
        public BlogPost[] newArray(int size) {
            return new BlogPost[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(podcasts);
        dest.writeString(blogId);
        dest.writeString(blogImage);
        dest.writeString(blogTitle);
        dest.writeString(memberId);
        dest.writeString(displayName);
        dest.writeString(blogPostId);
        dest.writeString(blogPostTitle);
        dest.writeString(blogContent);
        dest.writeString(postDate);
        dest.writeString(viewCount);
        dest.writeString(commentCount);
        dest.writeString(postDescription);
        dest.writeString(featuredImage);
        dest.writeString(avatarImage);
        dest.writeString(postSnippet);
        // writeTypedList stores only a count and each element's own fields, so the reader must use
        // the matching typed call with BlogCategory.CREATOR.
        dest.writeTypedList(postCategories);
    }
}
