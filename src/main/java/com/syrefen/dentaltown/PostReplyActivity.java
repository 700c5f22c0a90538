/*
 * Drives the shared post form in three modes chosen by intent flags: adding a reply to a topic,
 * editing an existing reply, or editing a topic. onCreate locks the subject and restores the
 * tagged members and the post being edited. It also switches the request API for the edit modes
 * and pre-fills the body with any quote and the existing message text. buildRequestParams sends a
 * different set of fields for each mode, always nested as JSON under "args". An edit succeeds only
 * on a true "updated" flag, while a new reply needs a positive post id in the first row of
 * "PostResult".
 */
package com.syrefen.dentaltown;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;

import com.syrefen.dentaltown.models.ThreadPost;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.HtmlUtility;
import com.syrefen.dentaltown.utils.JsonUtility;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.loopj.android.http.RequestParams;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Handles posts to DentalTown topics.
 */
public class PostReplyActivity extends PostActivity {
    /**
     * Intent extra identifiers
     */
    static public final String SUBJECT = "com.syrefen.dentaltown.SUBJECT";
    static public final String QUOTE = "com.syrefen.dentaltown.QUOTE";
    static public final String POST = "com.syrefen.dentaltown.THREAD";
    static public final String EDIT_TOPIC = "com.syrefen.dentaltown.EDITING_TOPIC";
    static public final String EDIT_MESSAGE = "com.syrefen.dentaltown.EDITING_MESSAGE";
    static public final String LOCATIONID = "com.syrefen.dentaltown.LOCATIONID";

    /**
     * Mode flags read from the intent; if both are set, topic editing wins, both for the API
     * choice and for the fields sent.
     */
    public boolean editingTopic, editingMessage;
    /**
     * The post being edited, loaded from the POST extra in the edit modes; it stays null when
     * adding a reply.
     */
    public ThreadPost threadMessage;

    /**
     * Initializes the reply form and pre-fills it accordingly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base configuration is in place before super.onCreate runs; the edit modes change
        // requestApi and actionVerb afterwards.
        showToField = false;
        showPhotoButton = true;
        actionString = "Comment";
        actionVerb = "Post";
        actionProcessing = "Posting";
        actionProcessed = "Posted";
        requestApi = "jReplyPost";
        title = "Comment";
        postingNewTopic = false;
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        /* Find the quote section if there */
        String quote = intent.getStringExtra(QUOTE);

        /* Show the subject of the reply */
        String subject = intent.getStringExtra(SUBJECT);
        // The subject comes from the SUBJECT extra.
        this.subject.setText(subject);
        this.subject.setEnabled(false); // No editing the subject

        /* Note whether editing a topic or a reply */
        editingTopic = intent.getBooleanExtra(EDIT_TOPIC, false);
        editingMessage = intent.getBooleanExtra(EDIT_MESSAGE, false);

        // The location id is read for every mode; the topic-edit branch below reads the same extra
        // again.
        locationId = intent.getStringExtra(LOCATIONID);

        /** Pull tagged users out of previous message. **/
        if( editingMessage || editingTopic ) {
            // Tags are restored from the "memberTags" serializable extra and laid out only when
            // that extra is present.
            this.selectedMembers = (ArrayList) intent.getSerializableExtra("memberTags");
            if( this.selectedMembers != null )
                layoutMemberTags( this.selectedMembers );
        }

        /** Modify some of the base vars depending on the mode. **/
        if( editingMessage )
            requestApi = "jReplyEdit";
        // This check comes after the reply-edit check, so its API replaces jReplyEdit when both
        // flags are set.
        if( editingTopic ){
            requestApi = "jTopicEdit";
            locationId = intent.getStringExtra(LOCATIONID);
        }

        // The quote is appended before the edited post's text, so when both exist the quote comes
        // first in the body.
        if (quote != null && !quote.isEmpty())
            appendTextToBody(quote);

        /**
         * Load the post being edited from the extras.
         */
        Bundle data = intent.getExtras();
        // In the edit modes the button verb becomes "Save" and the stored post's message is
        // appended to the body for editing.
        if ((data != null && editingMessage) || editingTopic) {
            this.actionVerb = "Save";
            this.threadMessage = data.getParcelable(POST);
            appendTextToBody(this.threadMessage.message);
        }

        // The location controls are hidden unless a topic is being edited; in that case a stored
        // locality is shown after a null locality is changed to empty so isEmpty can be called.
        locationContainer.setVisibility(View.GONE);
        if( editingTopic ) {
            locationContainer.setVisibility(View.VISIBLE);

            if( threadMessage.locality == null )
                threadMessage.locality = "";
            if( !threadMessage.locality.isEmpty() )
                postLocation.setText(threadMessage.locality);
        }
    }

    @Override
    public RequestParams buildRequestParams() {
        RequestParams params = new RequestParams();
        JsonObject topic = new JsonObject();
        java.util.Date date = new java.util.Date();
        Timestamp timestamp = new Timestamp(date.getTime());

        /** Check the user ids being tagged. **/
        String userTags = "";
        // Uses the same comma join as new topics: ids 7 and 9 become "7,9".
        if( selectedMembers != null && selectedMembers.size() > 0 ) {
            for(int i=0; i<selectedMembers.size(); i++) {
                userTags += selectedMembers.get(i).userID + ",";
            }
        }
        userTags = userTags.replaceAll(",$", ""); // Clean it up

        // A reply edit resends the stored subject as is, with the topic and reply ids that
        // identify the post.
        if( editingMessage && !editingTopic ) {
            /** Editing a message. **/
            topic.addProperty("subject", this.threadMessage.subject);
            topic.addProperty("topicID", this.threadMessage.topicId);
            topic.addProperty("replyID", this.threadMessage.postId);
            topic.addProperty("icon", "");
            topic.addProperty("attachment", "");
            topic.addProperty("userTags", userTags);
            topic.addProperty("message", HtmlUtility.Encode(
                    HtmlUtility.stylizeBlockquotes(Html.toHtml(this.body.getText()))));
        } else if( editingTopic ) {
            /** Editing a topic. **/
            topic.addProperty("subject", this.threadMessage.subject);
            // A topic edit also carries the pin state as a string and the current location id.
            topic.addProperty("topicID", this.threadMessage.topicId);
            topic.addProperty("isPinned", this.threadMessage.isPinned ? "true" : "false");
            topic.addProperty("icon", "");
            topic.addProperty("attachment", "");
            topic.addProperty("locationID", locationId);
            topic.addProperty("userTags", userTags);
            topic.addProperty("message", HtmlUtility.Encode(
                    HtmlUtility.stylizeBlockquotes(Html.toHtml(this.body.getText()))));
        } else {
            /** Adding a reply **/
            topic.addProperty("subject", HtmlUtility.Encode(this.subject.getText().toString()));
            // A new reply names its forum, topic and the post it answers, all taken from base
            // class fields, plus the site id and timestamp.
            topic.addProperty("forumID", this.forumId);
            topic.addProperty("topicID", this.topicId);
            topic.addProperty("replyToPostID", this.postId);
            topic.addProperty("icon", "");
            topic.addProperty("attachment", "");
            topic.addProperty("siteID", AppProperties.property(this, "SiteId"));
            topic.addProperty("ipAddress", "android1.5.5.3");
            topic.addProperty("timeStamp", "" + timestamp.getNanos() * 1000);
            // In all three modes the body is converted to HTML, its blockquotes are restyled, and
            // the result is encoded.
            topic.addProperty("message", HtmlUtility.Encode(
                    HtmlUtility.stylizeBlockquotes(Html.toHtml(this.body.getText()))));
            topic.addProperty("userTags", userTags);
        }


        JsonObject args = new JsonObject();
        args.add("args", topic);

        params.put("args", args.toString());
        // Logs the full parameter set at debug level under the "params" tag.
        Log.d("params", params.toString());
        return params;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainApplication) this.getApplication()).sendGAScreenName(actionVerb + " Comment - " + this.topicId);
    }

    @Override
    public void handlePostSuccessResponse(JsonObject message) {
        // Edits need a present, true "updated" flag; a missing or false flag is handled as a
        // failure.
        if (editingMessage || editingTopic) {
            JsonPrimitive result = message.getAsJsonPrimitive("updated");
            if (result != null) {
                if (!result.getAsBoolean()) {
                    super.handlePostFailure(message);
                } else {
                    super.handlePostSuccessResponse(message);
                }
            } else {
                super.handlePostFailure(message);
            }
        } else {
            // A new reply succeeds only when "PostResult" exists and its first element is an
            // array. The value JsonUtility.parseInt reads at position 1 of that array must also be
            // positive: a first row holding 512 there succeeds, and one holding 0 fails.
            JsonArray result = message.getAsJsonArray("PostResult");
            if (result != null) {
                JsonArray postData = result.get(0).getAsJsonArray();
                if (postData != null) {
                    // A non-positive post id is logged as an error and handled as a failure.
                    if (JsonUtility.parseInt(postData, 1) <= 0) {
                        handlePostFailure(message);
                    } else {
                        // Only new replies are logged through logPostSuccess, and this happens
                        // before the base success handling.
                        this.logPostSuccess(message);
                        super.handlePostSuccessResponse(message);
                    }
                } else {
                    handlePostFailure(message);
                }
            } else {
                handlePostFailure(message);
            }
        }
    }
}
