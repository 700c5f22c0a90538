package com.syrefen.dentaltown;

import android.os.Bundle;
import android.text.Html;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.syrefen.dentaltown.fragments.LoginFragment;
import com.syrefen.dentaltown.models.ClassifiedAd;
import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.HtmlUtility;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.loopj.android.http.RequestParams;

/**
 * Sends the owner of the classified ad under AD a private message about it.
 */
public class ContactSellerActivity extends PostActivity {

    private ClassifiedAd ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showToField = true;
        showPhotoButton = false;
        actionString = "Message";
        actionVerb = "Send";
        actionProcessing = "Sending";
        actionProcessed = "Sent";
        requestApi = "jSendMessage";
        title = "Contact Seller";
        postingNewTopic = false;
        super.onCreate(savedInstanceState);

        ad = getIntent().getParcelableExtra(ClassifiedAdDetailActivity.AD);
        if (ad == null) {
            finish();
            return;
        }

        to.setText(ad.postedBy == null || ad.postedBy.isEmpty() ? "Ad Owner" : ad.postedBy);
        to.setEnabled(false);
        if (subject.getText().length() == 0) {
            subject.setText("RE: " + ad.title);
        }

        // The detail screen's contact button does not check login.
        if (!User.getInstance().isLoggedIn()) {
            new LoginFragment().show(getSupportFragmentManager(), "login");
        }
    }

    @Override
    public RequestParams buildRequestParams() {
        RequestParams params = new RequestParams();
        params.put("recipientPMemail", "true");
        params.put("subject", HtmlUtility.Encode(subject.getText().toString()));
        params.put("recipientID", ad.adOwnerID);
        params.put("siteID", AppProperties.property(this, "SiteId"));
        params.put("message", HtmlUtility.Encode(Html.toHtml(body.getText())));
        return params;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ad != null) {
            ((MainApplication) getApplication()).sendGAScreenName("Contact Seller - " + ad.adId);
        }
    }

    @Override
    public void onDialogPositiveClick(AppCompatDialogFragment dialog) {
        // Logging in only makes the form usable; the message is sent with the Send action.
    }

    @Override
    public void handlePostSuccessResponse(JsonObject response) {
        JsonPrimitive messageNumber = response.getAsJsonPrimitive("message");
        if (messageNumber != null && messageNumber.getAsInt() > 0) {
            super.handlePostSuccessResponse(response);
        } else {
            handlePostFailure(response);
        }
    }
}
