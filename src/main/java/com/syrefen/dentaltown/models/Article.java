/*
 * Carries one article's text, links, IDs and flags so it can be handed between Android components
 * through a Parcel. writeToParcel flattens the fields in a fixed sequence and the protected
 * constructor, reached through CREATOR, reads them back in that same sequence. Most fields are
 * strings, sectionId is an int and four flags are nullable Booleans.
 */
package com.syrefen.dentaltown.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Article implements Parcelable{

    public String id;
    public String title;
    public String subtitle;
    public int sectionId;
    public String link;
    public String featuredImage;
    public String author;
    public String mainCopy;
    public String date;
    public String mobileCopy;
    public String pdfFilename;
    public String linkLabel;
    public Boolean mainArticle;
    public String pageNumber;
    public Boolean status;
    public String topicId;
    public String blogPostId;
    public String replyCount;
    public String blogComments;
    public String blogId;
    public String forumId;
    public Boolean perioReport;
    public Boolean featured;
    public String magazineId;


    public Article() {
    }

    /**
     * Each read consumes the next value in the Parcel, so this list must match writeToParcel line
     * for line; adding a field means adding it at the same position in both methods.
     */
    protected Article(Parcel in) {
        id = in.readString();
        title = in.readString();
        subtitle = in.readString();
        // sectionId is a primitive int, so it is read with readInt and an unset value arrives as
        // 0, never null.
        sectionId = in.readInt();
        link = in.readString();
        featuredImage = in.readString();
        author = in.readString();
        mainCopy = in.readString();
        date = in.readString();
        mobileCopy = in.readString();
        pdfFilename = in.readString();
        linkLabel = in.readString();
        // The Boolean flags use readValue because writeValue stores a type tag before the value,
        // letting a null flag come back as null instead of false; each such flag therefore has
        // three states.
        mainArticle = (Boolean) in.readValue(Boolean.class.getClassLoader());
        pageNumber = in.readString();
        status = (Boolean) in.readValue(Boolean.class.getClassLoader());
        topicId = in.readString();
        blogPostId = in.readString();
        replyCount = in.readString();
        blogComments = in.readString();
        blogId = in.readString();
        forumId = in.readString();
        perioReport = (Boolean) in.readValue(Boolean.class.getClassLoader());
        featured = (Boolean) in.readValue(Boolean.class.getClassLoader());
        magazineId = in.readString();
    }

    public static final Creator<Article> CREATOR = new Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        @Override
        public Article[] newArray(int size) {
            return new Article[size];
        }
    };

    /**
     * Returns 0 because none of the written values are file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeInt(sectionId);
        dest.writeString(link);
        dest.writeString(featuredImage);
        dest.writeString(author);
        dest.writeString(mainCopy);
        dest.writeString(date);
        dest.writeString(mobileCopy);
        dest.writeString(pdfFilename);
        dest.writeString(linkLabel);
        dest.writeValue(mainArticle);
        dest.writeString(pageNumber);
        dest.writeValue(status);
        dest.writeString(topicId);
        dest.writeString(blogPostId);
        dest.writeString(replyCount);
        dest.writeString(blogComments);
        dest.writeString(blogId);
        dest.writeString(forumId);
        dest.writeValue(perioReport);
        dest.writeValue(featured);
        dest.writeString(magazineId);
    }
}
