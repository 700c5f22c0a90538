package com.syrefen.dentaltown.models;

import android.text.Spanned;

import java.util.List;

/**
 * Used as a master object for a reply/thread on the topics object.
 * - constructed via 5 data tables: SiteThreads, Members, fvtb_Topics, fvtb_Topics_Ext, fvtb_Topics_topicStats3
 */

public class Thread {

    /**
     * Nullable like the other Boolean flags here.
     */
    public Boolean is_supporter;

    //Master data
    public String postId; //TOPIC: nativeTopicid; REPLY: ABPostId; EVENT: newsId;
    public String topicId; //TOPIC: /////////////; REPLY: ABTopicId; EVENT: /////;
    public String forumId; //TOPIC: nativeTopicForumid; REPLY: ////////; EVENT: /////;
    public String postDate; //TOPIC: createDt; REPLY: createDt; EVENT: createDt;

    //Post data
    public String subject; //TOPIC: subject; REPLY: subject; EVENT: /////////;
    public String message; //TOPIC: myPost; REPLY: myPost; EVENT: articleCopy;
    /**
     * Not serialised anywhere in this class; it is built from the message at runtime.
     */
    public Spanned htmlSpan;
    public String compiledHTMLWithoutSignature; //Same as htmlSpan but this transfers to the view to prevent quoting/html cropping out the signature
    public String userId; //TOPIC: userId; REPLY: userId; EVENT: ////////////;
    public String icon; //TOPIC: icon; REPLY: //////; EVENT: /////;
    public String roleType; //TOPIC: roleType; REPLY: roleType; EVENT: ///////;
    public String signature; //TOPIC: signature; REPLY: signature; EVENT: ////////;
    public String signatureImageUrl; //TOPIC: signatureImageUrl; REPLY: signatureImageUrl; EVENT: ////////;
    public String signatureImage; //TOPIC: signatureImage; REPLY: signatureImage; EVENT: ////////;
    public String ipAddress; //TOPIC: ipAddress; REPLY: ////////; EVENT: ////////;
    public String place; //TOPIC: place; REPLY: child3; EVENT: place;

    //Info
    public String displayName; //TOPIC: displayName; REPLY: displayName; EVENT: ////////////;
    public String avatar; //TOPIC: avatar; REPLY: avatar; EVENT: /////////; //This path is for twn mobile /_assets/avatars/
    public String locality; //TOPIC: locality; REPLY: locality; EVENT: ////////;

    //Tag data
    public String locationID; //TOPIC: locationID; REPLY: locationID; EVENT: ////////;
    public Boolean isLocal; //TOPIC: isLocal; REPLY: isLocal; EVENT: ////////;
    public String location; //TOPIC: location; REPLY: location; EVENT: ////////;

    //User data
    public String userthumbcount; //TOPIC: userthumbcount; REPLY: userthumbcount; EVENT: ////////////;
    public String userThumbCountDown; //TOPIC: countDP; REPLY: rCountDP; EVENT: ////////////;
    public String postCount; //TOPIC: postCount; REPLY: ////////; EVENT: ///////////;
    public String thumbStatus; //TOPIC: thumbsSt; REPLY: thumbsSt; EVENT: ///////////;
    public String meritBadges; //Image names for merit badges
    public String allowEmail; //TOPIC: allowEmail; REPLY: allowEmail; EVENT: ////////;
    public String thumbCount; //TOPIC: thumbCount; REPLY: thumbCount; EVENT: ///////////;
    public String thumbCountDown; //TOPIC: countDower; REPLY: tcountDower; EVENT: ///////////;
    public String followers;

    //Event data
    public String attachment; //TOPIC: addPic; REPLY: addPic; EVENT: img //////////////////; //Thumbnail url is for mobile - full size is /_assets/bloguploads/

    //Topic (topics/listview) specific - TODO move this to sub class of this or think of a cleaner way of doing this
    public Boolean isPinned;
    public Boolean isTopic;

    //Voting status
    public String revCount; //Revision count
    public String voted_tca; //TCA stands for thirty seconds to AcroTake Action (this is used because there is a rule to determine if AT button highlights or not)

    //TODO - not using 100% api for this yet
    public String compiledHTML;
    public List<MemberTag> taggedMembers;
    public Boolean hideHeaderAndFooter;//hideHeaderAndFooter twn tag

    //Local objects (TODO merge into topic class???)
    public Boolean isBlocked; //Is the poster blcoked?
    /**
     * Local position only, not from the server; it goes stale when the adapter's list changes.
     */
    public int rowPosition; //Row position within RH adapter
    //Spannable helpers
    public int videoCount;
    public int audioCount;
    public int blockquoteCount;

}
