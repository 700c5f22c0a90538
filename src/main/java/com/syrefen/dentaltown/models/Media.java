/*
 * Plain data holder for one media entry; status is an int and every other field is a string.
 */
package com.syrefen.dentaltown.models;

public class Media {

    public String filename;
    public String locationType;
    public int status;
    public String mediaTypeId;
    public String mediaId;
    public String memberId;
    public String locationType1;
    public String mediaId1;
    public String image;
    public String posterImage;

}
