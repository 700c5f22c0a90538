package com.syrefen.dentaltown.models;

import java.io.Serializable;

// A member found by the member search, as tagged in a post; lists of them travel in intents.
public class Member implements Serializable {

    public String userID;
    public String displayName;
    public boolean isSelected = false;

    public Member() {
    }

    // The same member found again in a new search is the one already selected.
    @Override
    public boolean equals(Object o) {
        return o instanceof Member && userID != null && userID.equals(((Member) o).userID);
    }

    @Override
    public int hashCode() {
        return userID == null ? 0 : userID.hashCode();
    }

    @Override
    public String toString() {
        return displayName + " (" + userID + ")";
    }
}
