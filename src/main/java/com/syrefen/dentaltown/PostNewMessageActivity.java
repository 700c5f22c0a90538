/*
 * Sets up the shared post form for sending a private message to one recipient, whose details
 * arrive as a parcelable intent extra. The action fields are assigned before the base onCreate
 * runs. The recipient is then loaded and shown in a locked To field. buildRequestParams turns the
 * recipient, the subject and the HTML-encoded body into form parameters. A reply counts as sent
 * only when its "message" value is a positive number; any other value goes to the failure handler.
 */
package com.syrefen.dentaltown;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;

import com.syrefen.dentaltown.models.DT_Message;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.HtmlUtility;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.loopj.android.http.RequestParams;

public class PostNewMessageActivity extends PostActivity {

    private DT_Message message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These values are all in place before super.onCreate runs, matching the order used by the
        // other post screens.
        showToField = true;
        showPhotoButton = true;
        actionString = "Message";
        actionVerb = "Send";
        actionProcessing = "Sending";
        actionProcessed = "Sent";
        requestApi = "jSendMessage";
        title = "New Message";
        postingNewTopic = false;
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // The recipient is taken from the extra only when it is not already set; the lines below
        // dereference it, so the extra has to be present.
        if(this.message == null)
            this.message = intent.getParcelableExtra("com.syrefen.dentaltown.MESSAGE");

        // The To field shows the recipient's display name and is disabled, so the user cannot
        // change the addressee.
        to.setText(this.message.displayName);
        to.setEnabled(false);
    }

    @Override
    public RequestParams buildRequestParams() {
        RequestParams params = new RequestParams();
        // The boolean is sent as the literal string "true" or "false".
        params.put("recipientPMemail", this.message.pmEmail ? "true" : "false");
        params.put("subject", HtmlUtility.Encode(this.subject.getText().toString()));
        params.put("recipientID", this.message.recipientId);
        params.put("siteID", AppProperties.property(this, "SiteId"));
        // The body's styled text is converted to HTML first and then encoded by HtmlUtility.
        params.put("message", HtmlUtility.Encode(Html.toHtml(this.body.getText())));
        return params;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainApplication)this.getApplication()).sendGAScreenName("Post New DT_Message - From: " + message.senderId + " To: " + message.recipientId);
    }

    @Override
    public void handlePostSuccessResponse(com.google.gson.JsonObject message) {
        JsonPrimitive messageNumber = message.getAsJsonPrimitive("message");
        // Zero or a negative message number is treated as a failed send.
        if(messageNumber.getAsInt() > 0) {
            super.handlePostSuccessResponse(message);
        } else {
            handlePostFailure(message);
        }
    }
}
