/*
 * Holds one course series and carries it through a Parcel: its descriptive text, pricing and
 * purchase rules, rating figures, and the member's payment and exemption state. writeToParcel
 * writes all 35 fields, and the protected constructor reads them back in the same sequence;
 * CREATOR calls that constructor. The two sequences must stay in lockstep, because a Parcel has no
 * field names and one value inserted or dropped on either side shifts every later read.
 */
package com.syrefen.dentaltown.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Series implements Parcelable {


    /**
     * seriesId is the only int id. categoryId, courseCount, totalCredits and both costs are kept
     * as strings and are not parsed here.
     */
    public int seriesId;
    public String title;
    public String speaker;
    public String speakerImage;
    public String releaseDate;
    public String expirationDate;
    public String category;
    public String categoryId;
    public String description;
    public String shortDescription;
    public String courseCount;
    public String totalCredits;
    /**
     * The flags here and below are boxed Booleans, so each may be null until assigned. That third
     * state is why they are parceled with writeValue rather than as a byte.
     */
    public Boolean isSpecialSeries;
    public String seriesViewCost;
    public String seriesCreditCost;
    public Boolean forceOrder;
    public Boolean forcePurchase;
    public Boolean isFirstCourseInSeries;
    public Boolean isFirstCourseFree;
    public String townieEvent;
    public Boolean seriesOnly; //Payment is made at the series level instead of the course level
    public String seriesPricingType; //S=Series Only, SB=Series course bundle, BSP=Bundle Special Price
    /**
     * Per the note, 0 means nothing is left to buy, so a caller has to test for 0 before treating
     * this value as a course id.
     */
    public int nextCourseInSeries; //Next courseId in the series to be purchased - this is 0 if the series is already apart of the member catalog library
    /**
     * average is a float written with writeFloat, so a fractional rating such as 4.5 keeps its
     * fraction after parceling.
     */
    public float average;
    public int recommended;
    public int responses;
    public Boolean isViewPaid; //If isViewPaid is enabled show the Exemption Note in my library.
    public Boolean isCreditPaid;
    public String viewPaidType;
    public String creditPaidType;
    public Boolean isSeriesOrderOK; //Is the series order ok for the user
    /**
     * The value is stored as the raw int code. Nothing in this class maps it to the named cases,
     * so values outside 0 to 5 pass through unchanged.
     */
    public int ceExclusionType; //None(0), Lab Coat Exempt(1), ADA Exempt(2), Candidate(3), No CE Exemption(4), RDA Eligible(5)
    public String registrationNumber;

    public Boolean isSubscribed;
    public Boolean isExemptFromExemption;



    public Series() {
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.seriesId);
        dest.writeString(this.title);
        dest.writeString(this.speaker);
        dest.writeString(this.speakerImage);
        dest.writeString(this.releaseDate);
        dest.writeString(this.expirationDate);
        dest.writeString(this.category);
        dest.writeString(this.categoryId);
        dest.writeString(this.description);
        dest.writeString(this.shortDescription);
        dest.writeString(this.courseCount);
        dest.writeString(this.totalCredits);
        // writeValue writes a type tag before the value, so a null isSpecialSeries is read back as
        // null and not as false.
        dest.writeValue(this.isSpecialSeries);
        dest.writeString(this.seriesViewCost);
        dest.writeString(this.seriesCreditCost);
        dest.writeValue(this.forceOrder);
        dest.writeValue(this.forcePurchase);
        dest.writeValue(this.isFirstCourseInSeries);
        dest.writeValue(this.isFirstCourseFree);
        dest.writeString(this.townieEvent);
        dest.writeValue(this.seriesOnly);
        dest.writeString(this.seriesPricingType);
        dest.writeInt(this.nextCourseInSeries);
        // average, recommended and responses fill fixed slots between nextCourseInSeries and
        // isViewPaid, and readFloat and readInt in the constructor must sit at those same slots.
        dest.writeFloat(this.average);
        dest.writeInt(this.recommended);
        dest.writeInt(this.responses);
        dest.writeValue(this.isViewPaid);
        dest.writeValue(this.isCreditPaid);
        dest.writeString(this.viewPaidType);
        dest.writeString(this.creditPaidType);
        dest.writeValue(this.isSeriesOrderOK);
        dest.writeInt(this.ceExclusionType);
        dest.writeString(this.registrationNumber);
        dest.writeValue(this.isSubscribed);
        dest.writeValue(this.isExemptFromExemption);
    }

    protected Series(Parcel in) {
        this.seriesId = in.readInt();
        this.title = in.readString();
        this.speaker = in.readString();
        this.speakerImage = in.readString();
        this.releaseDate = in.readString();
        this.expirationDate = in.readString();
        this.category = in.readString();
        this.categoryId = in.readString();
        this.description = in.readString();
        this.shortDescription = in.readString();
        this.courseCount = in.readString();
        this.totalCredits = in.readString();
        // Each boxed flag is read with readValue and cast back to Boolean. The cast holds because
        // writeValue stored a Boolean or null in that slot.
        this.isSpecialSeries = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.seriesViewCost = in.readString();
        this.seriesCreditCost = in.readString();
        this.forceOrder = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.forcePurchase = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.isFirstCourseInSeries = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.isFirstCourseFree = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.townieEvent = in.readString();
        this.seriesOnly = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.seriesPricingType = in.readString();
        this.nextCourseInSeries = in.readInt();
        this.average = in.readFloat();
        this.recommended = in.readInt();
        this.responses = in.readInt();
        this.isViewPaid = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.isCreditPaid = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.viewPaidType = in.readString();
        this.creditPaidType = in.readString();
        this.isSeriesOrderOK = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.ceExclusionType = in.readInt();
        this.registrationNumber = in.readString();
        this.isSubscribed = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.isExemptFromExemption= (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public static final Creator<Series> CREATOR = new Creator<Series>() {
        @Override
        public Series createFromParcel(Parcel source) {
            return new Series(source);
        }

        @Override
        public Series[] newArray(int size) {
            return new Series[size];
        }
    };




}
