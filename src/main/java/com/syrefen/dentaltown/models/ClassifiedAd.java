/*
 * Holds one classified ad's text, price, images, location and category data, and lets Android pass
 * it between components through a Parcel. writeToParcel flattens the fields in a fixed sequence
 * and the protected constructor, called by CREATOR, reads that same sequence back. The sequence is
 * not the declaration order: city, state and country come before contactMe, and the category list
 * comes last. The ad carries a numeric price alongside formattedPrice and priceDescriptor strings,
 * and nests a list of AdCategory objects.
 */
package com.syrefen.dentaltown.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ClassifiedAd implements Parcelable {

    public String adId;
    public String title;
    public String adDescription;
    public String adSnippet;
    public String postedOn;
    public String expirationDate;
    public String location;
    public String imageURL;
    public String largeImageURL;
    public double price;
    public String categoryName;
    public String subCategoryName;
    public String categoryId;
    public String subCategoryId;
    public String formattedPrice;
    public String priceDescriptor;
    public String postedBy;
    public String viewCount;
    public String adOwnerID;
    public String attachment;
    public boolean contactMe;
    public String city;
    public String state;
    public String country;
    public ArrayList<AdCategory> adCategories;

    public ClassifiedAd() {
    }

    /**
     * Reads follow writeToParcel, not the field declarations; for example contactMe is declared
     * before city but read after country, so a new field must be placed at the same position in
     * both methods.
     */
    protected ClassifiedAd(Parcel in) {
        adId = in.readString();
        title = in.readString();
        adDescription = in.readString();
        adSnippet = in.readString();
        postedOn = in.readString();
        expirationDate = in.readString();
        location = in.readString();
        imageURL = in.readString();
        largeImageURL = in.readString();
        // price is a primitive double, read with readDouble, so an unset price arrives as 0.0.
        price = in.readDouble();
        categoryName = in.readString();
        subCategoryName = in.readString();
        categoryId = in.readString();
        subCategoryId = in.readString();
        formattedPrice = in.readString();
        priceDescriptor = in.readString();
        postedBy = in.readString();
        viewCount = in.readString();
        adOwnerID = in.readString();
        attachment = in.readString();
        city = in.readString();
        state = in.readString();
        country = in.readString();
        // The boolean is stored as one byte, 1 for true and 0 for false; any nonzero byte reads
        // back as true.
        contactMe = in.readByte() != 0;
        // Each AdCategory is rebuilt through its CREATOR; a null list written by writeTypedList
        // comes back null.
        adCategories = in.createTypedArrayList(AdCategory.CREATOR);
    }

    public static final Creator<ClassifiedAd> CREATOR = new Creator<ClassifiedAd>() {
        @Override
        public ClassifiedAd createFromParcel(Parcel in) {
            return new ClassifiedAd(in);
        }

        @Override
        public ClassifiedAd[] newArray(int size) {
            return new ClassifiedAd[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(adId);
        dest.writeString(title);
        dest.writeString(adDescription);
        dest.writeString(adSnippet);
        dest.writeString(postedOn);
        dest.writeString(expirationDate);
        dest.writeString(location);
        dest.writeString(imageURL);
        dest.writeString(largeImageURL);
        dest.writeDouble(price);
        dest.writeString(categoryName);
        dest.writeString(subCategoryName);
        dest.writeString(categoryId);
        dest.writeString(subCategoryId);
        dest.writeString(formattedPrice);
        dest.writeString(priceDescriptor);
        dest.writeString(postedBy);
        dest.writeString(viewCount);
        dest.writeString(adOwnerID);
        dest.writeString(attachment);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(country);
        // Converts the flag to a byte because this write has no boolean form here; the reader
        // undoes it with readByte() != 0.
        dest.writeByte((byte) (contactMe ? 1 : 0));
        dest.writeTypedList(adCategories);
    }
}
