/*
 * Plain data holder for one industry news item with its media and forum references. Ids and counts
 * are kept as strings, and status is a boxed Boolean that is null until assigned.
 */
package com.syrefen.dentaltown.models;

public class IndustryNews {


    public String title;
    public String newsTypeId;
    public String mediaId;
    public String imageUrl;
    public String memberId;
    public String mediaTypeId;
    public String locationType;
    public String releaseDate;
    public Boolean status;
    public String product;
    public String subtitle;
    public String topicId;
    public String source;
    public String mainCopy;
    public String company;
    public String replyCount;
    public String posterImage;
    public String forumId;
    public String filename;
    public String featuredImage;
    public String locationType1;
    public String mediaId1;
    public String releaseId;





}
