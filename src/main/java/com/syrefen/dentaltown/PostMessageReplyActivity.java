/*
 * Reply composer built on PostActivity. It fills in the base class's settings, locks the subject
 * and To fields to the message being answered and can add quoted text. It also supplies the
 * request parameters and the success check used when sending through jSendMessage.
 */
package com.syrefen.dentaltown;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;

import com.syrefen.dentaltown.models.DT_Message;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.HtmlUtility;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.loopj.android.http.RequestParams;

import java.sql.Timestamp;
import java.util.Date;

public class PostMessageReplyActivity extends PostActivity {

    public static final String QUOTE = "com.syrefen.dentaltown.QUOTE";
    public static final String EDITING = "com.syrefen.dentaltown.EDITING";

    private DT_Message message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These fields are assigned before super.onCreate, so they already hold the reply settings
        // when the base onCreate runs.
        showPhotoButton = true;
        showToField = true;
        actionString = "Message";
        actionVerb = "Send";
        actionProcessing = "Sending";
        actionProcessed = "Sent";
        requestApi = "jSendMessage";
        title = "Reply";
        postingNewTopic = false;

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        String quote = intent.getStringExtra(PostMessageReplyActivity.QUOTE);

        // A quote is added to the body only when the extra is present and non-empty.
        if (quote != null && !quote.isEmpty())
        {
            appendTextToBody(quote);
        }

        if (message == null) {
            message = intent.getParcelableExtra("com.syrefen.dentaltown.MESSAGE");
        }
        // Subject and To are taken from the message and then disabled, so a reply cannot change
        // them.
        subject.setText(message.subject);
        subject.setEnabled(false);
        // Recipient shows the display name of the other party, to whom the request sends.
        to.setText(message.displayName);
        to.setEnabled(false);
    }

    @Override
    public RequestParams buildRequestParams() {
        SharedPreferences prefs = getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        Date date = new Date();
        Timestamp timestamp = new Timestamp(date.getTime());

        RequestParams params = new RequestParams();
        // The message's pmEmail flag is sent back as the literal text "true" or "false".
        params.put("recipientPMemail", message.pmEmail ? "true" : "false");
        params.put("subject", HtmlUtility.Encode(subject.getText().toString()));
        // A negative folderId sends the reply to the recipient id, and any other value sends it to
        // the sender id. This is the same rule the detail screen uses for its title.
        params.put("recipientID", message.folderId < 0 ? message.recipientId : message.senderId);
        params.put("siteID", AppProperties.property(this, "SiteId"));
        // The body's styled text is converted to HTML and then encoded with HtmlUtility before
        // sending, as the subject is.
        params.put("message", HtmlUtility.Encode(Html.toHtml(body.getText())));
        return params;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ((MainApplication)getApplication()).sendGAScreenName("Post DT_Message Reply - " + message.senderId);
    }

    @Override
    public void handlePostSuccessResponse(JsonObject response) {
        JsonPrimitive json = response.getAsJsonPrimitive("message");
        // The server's "message" value must be a positive number for the send to count as
        // successful. Zero or a negative value takes the failure path with the same response.
        if (json.getAsInt() > 0)
            super.handlePostSuccessResponse(response);
        else
            handlePostFailure(response);
    }
}
