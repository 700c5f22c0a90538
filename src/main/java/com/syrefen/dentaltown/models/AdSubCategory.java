/*
 * Holds one ad subcategory's ID, name and post count as strings so it can travel through a Parcel.
 * CREATOR calls the protected Parcel constructor, which must read back what writeToParcel wrote.
 */
package com.syrefen.dentaltown.models;

import android.os.Parcel;
import android.os.Parcelable;

public class AdSubCategory implements Parcelable {

    public String subCategoryID;
    public String subCategoryName;
    public String numberOfPosts;

    public AdSubCategory(){}

    /**
     * Order matters: the Parcel keeps no field names, so these three reads must mirror the three
     * writes in writeToParcel one for one.
     */
    protected AdSubCategory(Parcel in) {
        subCategoryID = in.readString();
        subCategoryName = in.readString();
        numberOfPosts = in.readString();
    }

    public static final Creator<AdSubCategory> CREATOR = new Creator<AdSubCategory>() {
        @Override
        public AdSubCategory createFromParcel(Parcel in) {
            return new AdSubCategory(in);
        }

        @Override
        public AdSubCategory[] newArray(int size) {
            return new AdSubCategory[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(subCategoryID);
        dest.writeString(subCategoryName);
        dest.writeString(numberOfPosts);
    }
}
