package com.syrefen.dentaltown.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

//TODO might want to rename items to objects
public class Section implements Parcelable, Comparable<Section> {
    public String title;
    public ArrayList<Article> items;
    public int order; //This is just used to display a section as a nested section
    public int sectionId;// This is just used to allow comparing

    ////////////////////////////////////////
    //Garbage
    ////////////////////////////////////////

    public Section() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        // writeList writes each element by its runtime type, so every element must be a type that
        // Parcel can write.
        dest.writeList(this.items);
        dest.writeInt(this.order);
        dest.writeInt(this.sectionId);
    }

    protected Section(Parcel in) {
        this.title = in.readString();
        this.items = new ArrayList<>();
        // Items are read with the Article class loader so the custom Parcelable elements are found.
        in.readList(this.items, Article.class.getClassLoader());
        this.order = in.readInt();
        this.sectionId = in.readInt();
    }

    public static final Creator<Section> CREATOR = new Creator<Section>() {
        @Override
        public Section createFromParcel(Parcel source) {
            return new Section(source);
        }

        @Override
        public Section[] newArray(int size) {
            return new Section[size];
        }
    };

    //Ascending sorting
    @Override
    public int compareTo(Section s) {
        // Returns 0 for sections with equal ids;
        // ordering is ascending by sectionId.
        return Integer.compare(this.sectionId, s.sectionId);
    }
}
