/*
 * Plain data holder for one search result; every field, counts included, is a public string.
 */
package com.syrefen.dentaltown.models;

public class SearchGSA {

    public String url;
    public String title;
    public String postDate;
    public String viewCount;
    public String replyCount;
    public String content;
    public String forumName;
    public String resultType;
    public String link;
    public String displayTitle;

}
