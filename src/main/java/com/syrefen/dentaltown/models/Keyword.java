package com.syrefen.dentaltown.models;

/**
 * A single keyword with isChecked flags and a frequency count of associated posts
 */
public class Keyword {

    public String keywordId;
    public String keyword;
    public int frequency;
    /**
     * Index 0 is never used, so valid category indices run 1 to 5.
     */
    public boolean categories[] = new boolean[6]; //Used for filter
    //0 - unused
    //1 - Industry News
    //2 - Articles
    //3 - Podcasts
    //4 - Dental Cuts
    //5 - Continuing Education

}
