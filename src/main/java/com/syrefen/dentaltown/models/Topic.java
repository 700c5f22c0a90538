package com.syrefen.dentaltown.models;

/**
 * Plain holder with no parcel support; the same fields may hold reply data for TWN rows.
 */
public class Topic {

    /**
     * WARNING: Below info can be in the form of a reply if its a TWN row, so CAREFUL assumptions for fixing tags.
     */
    public String startUserId; //starter
    public String userThumbCount; //userthumbcount
    public String thumbCount; //thumbCount
    public String forum; //forum
    public String lastPostBy; //child3
    public String replyCount; //replyCount
    public String viewCount; //viewCount
    public String displayName; //displayName
    public String message; //myPost
    /**
     * All Boolean flags here are boxed and may be null.
     */
    public Boolean isClosed; //status
    public Boolean isPinned; //TBPinned
    public Boolean isCase;//TBindicator
    public Boolean isPoll;//TBisPoll
    public Boolean isPromoted; //TBpromo
    public String abbreviatedTimeSinceLastPost; //shortDate
    public String lastPostDate; //oldDate
    public String caseImage; //TBimageURL
    public String videoUrl; //TBvideoURL
    public String posterImage;
    public String locality; //local
    public String place; //place
    public String postDate; //postDate
    /**
     * Stored as a double, unlike the other timing fields, which are strings.
     */
    public double timeSinceLastPost;//longDate
    public String topicId; //TBnativePost
    public String forumId; //TOPIC forumId; REPLY forumId
    public String subject;//TBsubject
    public String icon;//icon
    public String locationID;//locationID
    public Boolean isLocal;//isLocal
    public String starter;//starter
    public String mediaTypeId;//TBmediaTypeId
    public String replyId; //TBreplyId
}
