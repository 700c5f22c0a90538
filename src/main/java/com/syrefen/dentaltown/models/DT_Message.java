/*
 * Holds one private message with its sender, recipient, subject, body, folder and flags, and lets
 * Android pass it between components through a Parcel. writeToParcel writes the fields in a fixed
 * order and the protected constructor, reached through CREATOR, reads them back in that order. The
 * read and pmEmail flags are nullable Booleans.
 */
package com.syrefen.dentaltown.models;

import android.os.Parcel;
import android.os.Parcelable;

public class DT_Message implements Parcelable {

    public String place;
    public String id;
    public String date;
    public String senderId;
    public String avatar;
    public String recipientId;
    public String subject;
    public String message;
    public Boolean read;
    public int folderId;
    public String sender;
    public String recipient;
    public String displayName;
    public Boolean pmEmail;

    public DT_Message() {
    }

    /**
     * Reads must mirror writeToParcel exactly, because the Parcel holds values without names.
     */
    protected DT_Message(Parcel in) {
        place = in.readString();
        id = in.readString();
        date = in.readString();
        senderId = in.readString();
        avatar = in.readString();
        recipientId = in.readString();
        subject = in.readString();
        message = in.readString();
        // readValue lets a null read flag come back as null; writing it as a byte instead would
        // turn null into an exception or false.
        read = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // folderId is a primitive int, so an unset folder arrives as 0.
        folderId = in.readInt();
        sender = in.readString();
        recipient = in.readString();
        displayName = in.readString();
        pmEmail = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public static final Creator<DT_Message> CREATOR = new Creator<DT_Message>() {
        @Override
        public DT_Message createFromParcel(Parcel in) {
            return new DT_Message(in);
        }

        @Override
        public DT_Message[] newArray(int size) {
            return new DT_Message[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes strings and ints directly and the two Boolean flags through writeValue, in the
        // same order the constructor reads them.
        dest.writeString(place);
        dest.writeString(id);
        dest.writeString(date);
        dest.writeString(senderId);
        dest.writeString(avatar);
        dest.writeString(recipientId);
        dest.writeString(subject);
        dest.writeString(message);
        dest.writeValue(read);
        dest.writeInt(folderId);
        dest.writeString(sender);
        dest.writeString(recipient);
        dest.writeString(displayName);
        dest.writeValue(pmEmail);
    }
}
