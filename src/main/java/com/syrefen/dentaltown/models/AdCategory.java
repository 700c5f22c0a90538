/*
 * Holds one ad category's ID, name and post count, all as strings, and lets Android carry it
 * between components inside a Parcel. The CREATOR rebuilds an instance through the protected
 * Parcel constructor.
 */
package com.syrefen.dentaltown.models;

import android.os.Parcel;
import android.os.Parcelable;

public class AdCategory implements Parcelable{

    public String categoryID;
    public String categoryName;
    public String numberOfPosts;

    public AdCategory(){}

    /**
     * Reads the fields in exactly the order writeToParcel writes them; swapping two reads would
     * silently put the name into the ID and so on.
     */
    protected AdCategory(Parcel in) {
        categoryID = in.readString();
        categoryName = in.readString();
        numberOfPosts = in.readString();
    }

    public static final Creator<AdCategory> CREATOR = new Creator<AdCategory>() {
        @Override
        public AdCategory createFromParcel(Parcel in) {
            return new AdCategory(in);
        }

        @Override
        public AdCategory[] newArray(int size) {
            return new AdCategory[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(categoryID);
        dest.writeString(categoryName);
        dest.writeString(numberOfPosts);
    }
}
