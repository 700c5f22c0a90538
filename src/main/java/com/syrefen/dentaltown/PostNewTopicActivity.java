/*
 * Sets up the shared post form to create a new forum topic, which can be tied to a media item
 * named by intent extras. When the media flag is set, the subject is filled with the media title
 * and locked. The request then carries the media type and id instead of the stored member id.
 * buildRequestParams joins the tagged members' ids into a comma list and packs the topic fields
 * into a JSON object nested under "args", which is sent as a single string parameter. A positive
 * "topic" number in the reply counts as success; anything else goes to the failure handler.
 */
package com.syrefen.dentaltown;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;

import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.HtmlUtility;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.loopj.android.http.RequestParams;

import java.sql.Timestamp;

/**
 * Handles creation and submission of new topics to DentalTown.
 */
public class PostNewTopicActivity extends PostActivity implements android.widget.AdapterView.OnItemSelectedListener {
    /**
     * Intent extra properties
     */
    public final static String USE_MEDIA_TYPE_ID = "com.syrefen.dentaltown.USE_MEDIA_TYPE_ID";
    public final static String MEDIA_TYPE_ID = "com.syrefen.dentaltown.MEDIA_TYPE_ID";
    public final static String MEDIA_ID = "com.syrefen.dentaltown.MEDIA_ID";
    public final static String MEDIA_TITLE = "com.syrefen.dentaltown.MEDIA_TITLE";

    /**
     * onCreate overwrites these initial values from the intent; each string becomes null when its
     * extra is absent.
     */
    private Boolean useMediaTypeId = false;
    private String mediaTypeId = "5", mediaId = "", mediaTitle = "";

    /**
     * Configures the new topic form.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // The extras are read before super.onCreate so the media flag is known before the form is
        // configured.
        useMediaTypeId = intent.getBooleanExtra(USE_MEDIA_TYPE_ID, false);
        mediaTypeId = intent.getStringExtra(MEDIA_TYPE_ID);
        mediaId = intent.getStringExtra(MEDIA_ID);
        mediaTitle = intent.getStringExtra(MEDIA_TITLE);

        postingNewTopic = true;
        showToField = false;
        showPhotoButton = true;
        actionString = "Topic";
        actionVerb = "Post";
        actionProcessing = "Posting";
        actionProcessed = "Posted";
        requestApi = "jTopicPost";
        title = "New Topic";
        super.onCreate(savedInstanceState);


        // For media-linked topics the subject is fixed to the media title and cannot be edited.
        if( useMediaTypeId ) {
            subject.setText(mediaTitle);
            subject.setEnabled(false);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Delegates to the base form's selection handling without changes.
        super.onItemSelected(parent, view, pos, id);
    }

    @Override
    public RequestParams buildRequestParams() {
        // The member id for ordinary topics comes from the private "UserPreferences" store and
        // defaults to an empty string.
        SharedPreferences preferences = getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);

        java.util.Date date = new java.util.Date();
        Timestamp timestamp = new Timestamp(date.getTime());

        RequestParams params = new RequestParams();
        /** Check the user ids being tagged. **/
        String userTags = "";
        if( selectedMembers != null && selectedMembers.size() > 0 ) {
            // Each tagged id is appended with a trailing comma, so ids 12 and 34 give "12,34,",
            // which the regex below trims to "12,34"; with no tags the string stays empty.
            for(int i=0; i<selectedMembers.size(); i++) {
                userTags += selectedMembers.get(i).userID + ",";
            }
        }
        userTags = userTags.replaceAll(",$", ""); // Clean it up

        JsonObject topic = new JsonObject();
        topic.addProperty("subject", HtmlUtility.Encode(subject.getText().toString()));
        // The forum comes from the forum selected in the base form, and the location id also comes
        // from base state.
        topic.addProperty("forumID", selectedForum.forumId);
        topic.addProperty("icon", "");
        topic.addProperty("isPinned", "false");
        topic.addProperty("attachment", "");
        topic.addProperty("pollXML", "");
        topic.addProperty("locationID", locationId);
        // Media-linked topics send mediaTypeID and mediaID and omit userID; ordinary topics send
        // the stored member id instead.
        if( !useMediaTypeId ) {
            topic.addProperty("userID", preferences.getString("memberId", ""));
        } else {
            topic.addProperty("mediaTypeID", mediaTypeId);
            topic.addProperty("mediaID", mediaId);
        }
        topic.addProperty("siteID", AppProperties.property(this, "SiteId"));
        topic.addProperty("ipAddress", "android1.5.5.3");
        topic.addProperty("timeStamp", "" + timestamp.getNanos() * 1000);
        topic.addProperty("message", HtmlUtility.Encode(Html.toHtml(this.body.getText())));
        topic.addProperty("userTags", userTags);
        // The topic is wrapped as {"args": {...}} and serialized into a single string under the
        // form field "args".
        JsonObject args = new JsonObject();
        args.add("args", topic);

        params.put("args", args.toString());
        return params;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainApplication) this.getApplication()).sendGAScreenName("Post New Topic - " + this.forumId);
    }

    @Override
    public void handlePostSuccessResponse(com.google.gson.JsonObject message) {
        JsonPrimitive topicNumber = message.getAsJsonPrimitive("topic");
        // A topic number of zero or below is treated as a failed post.
        if(topicNumber.getAsInt() > 0) {
            super.handlePostSuccessResponse(message);
        } else {
            handlePostFailure(message);
        }
    }
}
