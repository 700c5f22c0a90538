/*
 * Plain data holder for one forum entry. Counts and display order are kept as strings, and the
 * boxed Boolean flags are null until something assigns them.
 */
package com.syrefen.dentaltown.models;

public class Forum {

    public String forumId;
    public String name;
    public String description;
    public String path;
    public String displayOrder;
    public String replyCount;
    public String topicCount;
    public Boolean isClosed;
    public Boolean isPostable;
    public String forumCount;

    public String isVSC;
    public String forumPermissions;
    public String hasChildren;
    public String childId;
    public Boolean isLocal;
    public Boolean isFollowed;

}
