/*
 * Holds one member's profile fields and lets them be passed between Android components as a
 * Parcelable. User.getUserProfile fills most fields from a server row. The private Parcel
 * constructor and writeToParcel must handle the same fields in the same order with matching
 * methods, because a Parcel is read back purely by position. CREATOR is the entry point Android
 * uses to rebuild instances, and it delegates to that constructor.
 */
package com.syrefen.dentaltown.models;

import android.os.Parcel;
import android.os.Parcelable;

public class UserProfile implements Parcelable {
    public String userId;
    public String username;
    public String email;
    public String displayName;
    public String name;
    public String location;
    public String occupation;
    public String homePage;
    public String graduationSchool;
    public String companyName;
    /**
     * The three signature fields are not filled by User.getUserProfile, so they stay null unless
     * other code sets them.
     */
    public String signature;
    public String signatureImage;
    public String signatureImageUrl;
    /**
     * Flags are boxed Booleans, so null can mean "not provided" and survives a parcel round trip
     * through writeValue and readValue.
     */
    public Boolean showSignatureText;
    public Boolean showSignatureImage;
    public String avatar;
    /**
     * Kept as the raw string from the server, not parsed into a number.
     */
    public String postsPerPage;
    public Boolean isDecending;
    public Boolean allowEmail;
    public String meritBadges;
    public Boolean isBanned;
    public Boolean isActive;
    public String lastPostDate;
    public String joinDate;
    public String lastVisitedDate;
    public String bannedDate;
    public String postCount;
    public Boolean pm_email;
    public Boolean showImageTab;
    public String hasDirectory;
    public Boolean isVerified;
    /**
     * Not read from the profile row in User.getUserProfile, so it is null unless set elsewhere or
     * restored from a parcel.
     */
    public Boolean isFollowed;
    public String movies;
    public String books;
    public String music;
    public String tv;
    public String sports;
    public String additionalInterests;
    /**
     * Defaults to false, so it is not null before any load. An unparcelled instance instead takes
     * whatever value was written, which may be null.
     */
    public Boolean blockedByUser = false;
    public String locationID;
    public String actualLocation;

    public UserProfile() {
    }

    /**
     * Used only by CREATOR. Each read must match the type and position of the write in
     * writeToParcel; a mismatch shifts every later field.
     */
    private UserProfile(Parcel in) {
        userId = in.readString();
        username = in.readString();
        email = in.readString();
        displayName = in.readString();
        name = in.readString();
        location = in.readString();
        occupation = in.readString();
        homePage = in.readString();
        graduationSchool = in.readString();
        companyName = in.readString();
        signature = in.readString();
        signatureImage = in.readString();
        signatureImageUrl = in.readString();
        // Booleans are read with readValue and cast back, so a null that was written returns as
        // null rather than false.
        showSignatureText = (Boolean)in.readValue(Boolean.class.getClassLoader());
        showSignatureImage = (Boolean)in.readValue(Boolean.class.getClassLoader());
        avatar = in.readString();
        postsPerPage = in.readString();
        isDecending = (Boolean)in.readValue(Boolean.class.getClassLoader());
        allowEmail = (Boolean)in.readValue(Boolean.class.getClassLoader());
        meritBadges = in.readString();
        isBanned = (Boolean)in.readValue(Boolean.class.getClassLoader());
        isActive = (Boolean)in.readValue(Boolean.class.getClassLoader());
        lastPostDate = in.readString();
        joinDate = in.readString();
        lastVisitedDate = in.readString();
        bannedDate = in.readString();
        postCount = in.readString();
        pm_email = (Boolean)in.readValue(Boolean.class.getClassLoader());
        showImageTab = (Boolean)in.readValue(Boolean.class.getClassLoader());
        hasDirectory = in.readString();
        isVerified = (Boolean)in.readValue(Boolean.class.getClassLoader());
        isFollowed = (Boolean)in.readValue(Boolean.class.getClassLoader());
        movies = in.readString();
        books = in.readString();
        music = in.readString();
        tv = in.readString();
        sports = in.readString();
        additionalInterests = in.readString();
        blockedByUser = (Boolean) in.readValue(Boolean.class.getClassLoader());
        locationID = in.readString();
        actualLocation = in.readString();
    }

    /**
     * The flags argument is not used. A new field must be written here and read in the constructor
     * at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(username);
        dest.writeString(email);
        dest.writeString(displayName);
        dest.writeString(name);
        dest.writeString(location);
        dest.writeString(occupation);
        dest.writeString(homePage);
        dest.writeString(graduationSchool);
        dest.writeString(companyName);
        dest.writeString(signature);
        dest.writeString(signatureImage);
        dest.writeString(signatureImageUrl);
        dest.writeValue(showSignatureText);
        dest.writeValue(showSignatureImage);
        dest.writeString(avatar);
        dest.writeString(postsPerPage);
        dest.writeValue(isDecending);
        dest.writeValue(allowEmail);
        dest.writeString(meritBadges);
        dest.writeValue(isBanned);
        dest.writeValue(isActive);
        dest.writeString(lastPostDate);
        dest.writeString(joinDate);
        dest.writeString(lastVisitedDate);
        dest.writeString(bannedDate);
        dest.writeString(postCount);
        dest.writeValue(pm_email);
        dest.writeValue(showImageTab);
        dest.writeString(hasDirectory);
        dest.writeValue(isVerified);
        dest.writeValue(isFollowed);
        dest.writeString(movies);
        dest.writeString(books);
        dest.writeString(music);
        dest.writeString(tv);
        dest.writeString(sports);
        dest.writeString(additionalInterests);
        dest.writeValue(blockedByUser);
        dest.writeString(locationID);
        dest.writeString(actualLocation);
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this through the public static field named CREATOR, so its name and modifiers
     * must stay as they are.
     */
    public static final Parcelable.Creator<UserProfile> CREATOR = new Parcelable.Creator<UserProfile>() {
        @Override public UserProfile createFromParcel(Parcel source) {return new UserProfile(source);}
        // Returns an array with every slot null, as newArray requires.
        @Override public UserProfile[] newArray(int size) {return new UserProfile[size];}
    };
}
