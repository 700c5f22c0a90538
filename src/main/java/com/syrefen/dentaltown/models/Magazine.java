package com.syrefen.dentaltown.models;

public class Magazine implements Comparable<Magazine> {

    public String id;
    public String name;
    public String month; //Unused
    public String year; //Unused
    public String coverImageUrl;

    //Only ever set these as true if you are embedding them into a layout -- make sure they are false and user cant see them if they are not
    public Boolean active;

    //Descending sort
    @Override
    public int compareTo(Magazine m) {
        // Throws NumberFormatException if either id is not numeric. Equal ids compare as 0.
        return Integer.compare(Integer.parseInt(m.id), Integer.parseInt(this.id));
    }
}
