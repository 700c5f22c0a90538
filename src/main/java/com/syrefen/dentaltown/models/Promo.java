/*
 * Carries the result of applying a promotion code, writing its flag and five strings into a Parcel
 * and reading them back in the same order.
 */
package com.syrefen.dentaltown.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A promotion code accepted for a purchase. price is the discount as a negative amount, e.g. "-10.00".
 */
public class Promo implements Parcelable {

    public boolean successful;
    public String itemID;
    public String itemTypeID;
    /**
     * Kept as text exactly as received; nothing in this class parses it.
     */
    public String price;
    public String quantity;
    public String description;

    public Promo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag travels as one byte, 1 or 0, and any nonzero byte reads back as true.
        dest.writeByte(this.successful ? (byte) 1 : (byte) 0);
        dest.writeString(this.itemID);
        dest.writeString(this.itemTypeID);
        dest.writeString(this.price);
        dest.writeString(this.quantity);
        dest.writeString(this.description);
    }

    protected Promo(Parcel in) {
        // Reads must follow the write order exactly; swapping two strings here would silently
        // exchange their values.
        this.successful = in.readByte() != 0;
        this.itemID = in.readString();
        this.itemTypeID = in.readString();
        this.price = in.readString();
        this.quantity = in.readString();
        this.description = in.readString();
    }

    public static final Parcelable.Creator<Promo> CREATOR = new Parcelable.Creator<Promo>() {
        @Override
        public Promo createFromParcel(Parcel source) {
            return new Promo(source);
        }

        @Override
        public Promo[] newArray(int size) {
            return new Promo[size];
        }
    };
}
