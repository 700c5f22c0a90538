/*
 * Holds one course's descriptive text, speaker, pricing, credit, exam, payment and subscription
 * details, and lets Android pass it between components through a Parcel. writeToParcel flattens
 * every field in a fixed order and the protected constructor, called through CREATOR, reads that
 * same order back; the two methods must stay in lockstep. Booleans travel as single bytes, except
 * seriesOnly, which is written with writeValue and read with readValue. responseCount is the one
 * computed member, turning the responses string into an int for callers.
 */
package com.syrefen.dentaltown.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Course implements Parcelable {

    public int courseId;
    public int seriesId;
    public String name;
    public String shortDescription;
    public String longDescription;
    public String speakerBio;
    public String speaker;
    public String startDate;
    public String runningTime;
    public String categoryName;
    public String ceCredits;
    public String views;
    public String viewCost;
    public String creditCost;
    public String speakerImage;
    public String average;
    public String responses;
    public String previewFilePath;
    public String mbLink;
    public String courseCount;
    public String formatType;
    public String orderBy;
    public String formatTypeId;
    public String startingPoint;
    public String categoryId;
    public String mobilePath;
    public String posterImage;
    public boolean showADA;
    public boolean showAGD;
    public ArrayList<String> objectives;
    public String completedDate;
    public String examDate;
    public boolean examResult;
    public boolean examPassed;
    public String viewDate;
    public String courseTypeId;
    public String courseOrigin;
    public String registrationNumber;
    public String cePrintId;
    public String security;
    public String identityColumn;
    public boolean isViewPaid;
    public boolean isCreditPaid;
    public boolean isCourseTaken;
    public boolean isReviewed;
    public boolean needEval;
    public String agdNumber;
    public int viewPaidType;
    public int creditPaidType;
    public int ceExclusionType;
    public boolean optedInViewOnly;
    public boolean optedInViewandCredit;
    public boolean isOptinEligible;
    public boolean isSpeaker;
    public String courseType;
    public String townieEventId;
    public int recommend;
    public boolean seriesOnly;
    public String seriesTitle;
    public int courseSeriesId;
    public String socialThumb;
    public String PDFURL;
    public String courseText;
    public boolean isExemptFromExemption;
    public boolean isSubscribed;

    public Course() {
    }

    /** The number of ratings, or 0 when responses is missing or not a plain integer. */
    public int responseCount() {
        // parseInt takes the whole string with an optional sign; for example "12" gives 12 and
        // "+7" gives 7, while "4.5", " 7" or a value above 2147483647 throw.
        try {
            return Integer.parseInt(responses);
        } catch (NumberFormatException e) {
            // Integer.parseInt(null) also throws NumberFormatException, so a null responses
            // reaches this branch and yields 0 instead of crashing.
            return 0;
        }
    }

    /**
     * Every read here consumes the next slot in the Parcel, so this sequence has to match
     * writeToParcel line for line; one missing or extra read shifts all later fields, and mixing
     * readInt with readString at the same slot garbles the rest.
     */
    protected Course(Parcel in) {
        // courseId, seriesId and the other int fields are primitives, so they arrive as 0 when
        // never set.
        courseId = in.readInt();
        seriesId = in.readInt();
        name = in.readString();
        shortDescription = in.readString();
        longDescription = in.readString();
        speakerBio = in.readString();
        speaker = in.readString();
        startDate = in.readString();
        runningTime = in.readString();
        categoryName = in.readString();
        ceCredits = in.readString();
        views = in.readString();
        viewCost = in.readString();
        creditCost = in.readString();
        speakerImage = in.readString();
        average = in.readString();
        responses = in.readString();
        previewFilePath = in.readString();
        mbLink = in.readString();
        courseCount = in.readString();
        formatType = in.readString();
        orderBy = in.readString();
        formatTypeId = in.readString();
        startingPoint = in.readString();
        categoryId = in.readString();
        mobilePath = in.readString();
        posterImage = in.readString();
        // Each of these flags was written as one byte, 1 or 0; any nonzero byte is taken as true.
        showADA = in.readByte() != 0;
        showAGD = in.readByte() != 0;
        // Rebuilds the objectives list from strings written by writeStringList; a null list
        // written there comes back as null.
        objectives = in.createStringArrayList();
        completedDate = in.readString();
        examDate = in.readString();
        examResult = in.readByte() != 0;
        examPassed = in.readByte() != 0;
        viewDate = in.readString();
        courseTypeId = in.readString();
        courseOrigin = in.readString();
        registrationNumber = in.readString();
        cePrintId = in.readString();
        security = in.readString();
        identityColumn = in.readString();
        isViewPaid = in.readByte() != 0;
        isCreditPaid = in.readByte() != 0;
        isCourseTaken = in.readByte() != 0;
        isReviewed = in.readByte() != 0;
        needEval = in.readByte() != 0;
        agdNumber = in.readString();
        // These three payment and exclusion types are plain ints, read in the order viewPaidType,
        // creditPaidType, ceExclusionType.
        viewPaidType = in.readInt();
        creditPaidType = in.readInt();
        ceExclusionType = in.readInt();
        optedInViewOnly = in.readByte() != 0;
        optedInViewandCredit = in.readByte() != 0;
        isOptinEligible = in.readByte() != 0;
        isSpeaker = in.readByte() != 0;
        courseType = in.readString();
        townieEventId = in.readString();
        recommend = in.readInt();
        // seriesOnly is a primitive but was written with writeValue, which stores a type tag plus
        // the value; readValue returns a Boolean that the cast unboxes. Since the writer boxes a
        // primitive, the value read here is never null.
        seriesOnly = (Boolean) in.readValue(Boolean.class.getClassLoader());
        seriesTitle = in.readString();
        courseSeriesId = in.readInt();
        socialThumb = in.readString();
        PDFURL = in.readString();
        courseText = in.readString();
        isExemptFromExemption = in.readByte() != 0;
        // isSubscribed is the last slot, so a new field appended to both methods after it keeps
        // earlier positions unchanged.
        isSubscribed = in.readByte() != 0;
    }

    public static final Creator<Course> CREATOR = new Creator<Course>() {
        @Override
        public Course createFromParcel(Parcel in) {
            return new Course(in);
        }

        @Override
        public Course[] newArray(int size) {
            return new Course[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the exact order the Parcel constructor reads them; booleans become a
     * byte of 1 or 0 so they fit Parcel's byte slots.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(courseId);
        dest.writeInt(seriesId);
        dest.writeString(name);
        dest.writeString(shortDescription);
        dest.writeString(longDescription);
        dest.writeString(speakerBio);
        dest.writeString(speaker);
        dest.writeString(startDate);
        dest.writeString(runningTime);
        dest.writeString(categoryName);
        dest.writeString(ceCredits);
        dest.writeString(views);
        dest.writeString(viewCost);
        dest.writeString(creditCost);
        dest.writeString(speakerImage);
        dest.writeString(average);
        dest.writeString(responses);
        dest.writeString(previewFilePath);
        dest.writeString(mbLink);
        dest.writeString(courseCount);
        dest.writeString(formatType);
        dest.writeString(orderBy);
        dest.writeString(formatTypeId);
        dest.writeString(startingPoint);
        dest.writeString(categoryId);
        dest.writeString(mobilePath);
        dest.writeString(posterImage);
        dest.writeByte((byte) (showADA ? 1 : 0));
        dest.writeByte((byte) (showAGD ? 1 : 0));
        // Writes the string list with its size first, which createStringArrayList reads to rebuild
        // it.
        dest.writeStringList(objectives);
        dest.writeString(completedDate);
        dest.writeString(examDate);
        dest.writeByte((byte) (examResult ? 1 : 0));
        dest.writeByte((byte) (examPassed ? 1 : 0));
        dest.writeString(viewDate);
        dest.writeString(courseTypeId);
        dest.writeString(courseOrigin);
        dest.writeString(registrationNumber);
        dest.writeString(cePrintId);
        dest.writeString(security);
        dest.writeString(identityColumn);
        dest.writeByte((byte) (isViewPaid ? 1 : 0));
        dest.writeByte((byte) (isCreditPaid ? 1 : 0));
        dest.writeByte((byte) (isCourseTaken ? 1 : 0));
        dest.writeByte((byte) (isReviewed ? 1 : 0));
        dest.writeByte((byte) (needEval ? 1 : 0));
        dest.writeString(agdNumber);
        dest.writeInt(viewPaidType);
        dest.writeInt(creditPaidType);
        dest.writeInt(ceExclusionType);
        dest.writeByte((byte) (optedInViewOnly ? 1 : 0));
        dest.writeByte((byte) (optedInViewandCredit ? 1 : 0));
        dest.writeByte((byte) (isOptinEligible ? 1 : 0));
        dest.writeByte((byte) (isSpeaker ? 1 : 0));
        dest.writeString(courseType);
        dest.writeString(townieEventId);
        dest.writeInt(recommend);
        // writeValue boxes seriesOnly and writes a type tag, taking more room than the one-byte
        // form used for the other flags; its reader must therefore use readValue at the same
        // position.
        dest.writeValue(seriesOnly);
        dest.writeString(seriesTitle);
        dest.writeInt(courseSeriesId);
        dest.writeString(socialThumb);
        dest.writeString(PDFURL);
        dest.writeString(courseText);
        dest.writeByte((byte) (isExemptFromExemption ? 1 : 0));
        dest.writeByte((byte) (isSubscribed ? 1 : 0));
    }
}
