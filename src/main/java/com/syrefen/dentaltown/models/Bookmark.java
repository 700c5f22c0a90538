/*
 * Plain holder for one bookmarked forum topic or reply, with its counts, dates, poster and text;
 * not Parcelable.
 */
package com.syrefen.dentaltown.models;

public class Bookmark {

	public String bookmarkTitle;
	public String bookmarkId;
	public String forumName;
	public String forumId;
	public String lastPostBy;
	public String lastPostDate;
	public String replyCount;
	public String viewCount;
	public String bookmarkDate;
	public String topicId;
	public String replyId;
	public String subject;
	public String message;
	public String displayName;
	public String replyOf;
	public Boolean isCase;


}
