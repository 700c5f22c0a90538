/*
 * Shows one private message that arrives in the intent as a parcelable DT_Message. The header is
 * drawn at once from the passed object. getMessage then fetches the full record by id, overwrites
 * the object's fields, redraws the header and renders the HTML body with clickable links and
 * inline images. The same object is handed to the reply screen, and a confirmed login repeats the
 * fetch.
 */
package com.syrefen.dentaltown;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.syrefen.dentaltown.fragments.LoginFragment;
import com.syrefen.dentaltown.models.DT_Message;
import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.utils.JsonUtility;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.syrefen.dentaltown.utils.URLImageParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MessageDetailActivity extends DT_Activity {

    /**
     * This object is shared by the header setup, the fetch callback, the reply intent and
     * onResume. Its id is read without a null check, so the intent must supply it.
     */
    private DT_Message message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);

        message = getIntent().getParcelableExtra("com.syrefen.dentaltown.MESSAGE");
        // The header is drawn from the intent data before the request, so the screen is not blank
        // while the full message loads. The body is filled in only after the fetch.
        setupMessage();
        getMessage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_message_detail, menu);
        menu.getItem(0).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        if(menu.findItem(R.id.action_reply) != null)
            menu.findItem(R.id.action_reply).setVisible(!User.getInstance().isTimeout);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_reply) {

            Intent intent = new Intent(MessageDetailActivity.this, PostMessageReplyActivity.class);
            intent.putExtra("com.syrefen.dentaltown.MESSAGE", message);
            startActivity(intent);
            return true;
        }

        if (id == android.R.id.home) {
            // When nothing lies below this activity in its task, going back would just close it.
            // Instead, the parent activity is started together with its own parent stack and told
            // through START_WITH_TAB to open on tab 1.
            if (this.isTaskRoot()) {
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                upIntent.putExtra("com.syrefen.dentaltown.START_WITH_TAB", 1);
                TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
            } else {
                onBackPressed();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        // Explicitly show the up indicator when a toolbar is present
        if (toolbar != null && getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void getMessage() {
        Log.d("Dentaltown", "Get Message: " + message.id);

        SharedPreferences prefs = getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        RequestParams params = new RequestParams();
        params.put("userID", prefs.getString("memberId", ""));
        params.put("messageID", message.id);
        // The request always sets isSent to false, whatever folder the message is in.
        params.put("isSent", "false");

        final MessageDetailActivity context = this;

        RestClient client = new RestClient(this);
        RestClientResponseHandler responseHandler = new RestClientResponseHandler() {

            @Override
            public void onSuccess(JsonObject response) {
                // Only the first row of the "Table" array is used, and it is read by column
                // position: 0 id, 1 date, 2 subject, 3 body, 4 read flag, 5 folder id, 6 sender
                // id, 7 sender, 8 recipient, 9 recipient id and 10 pmEmail.
                JsonArray json = response.getAsJsonArray("Table");
                if (json != null && json.size() > 0) {

                    JsonArray dataArray = json.get(0).getAsJsonArray();
                    message.id = JsonUtility.parseString(dataArray, 0);
                    message.date = JsonUtility.parseDate(dataArray, 1, new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US));
                    message.subject = JsonUtility.parseHtml(dataArray, 2);
                    message.message = JsonUtility.parseStringAndDecode(dataArray, 3);
                    message.read = JsonUtility.parseBoolean(dataArray, 4);
                    // The -1 is the fallback passed to parseInt. A negative folder id makes
                    // setupMessage title the screen with the recipient, and it makes the reply
                    // screen address the recipient id.
                    message.folderId = JsonUtility.parseInt(dataArray, 5, -1);
                    message.senderId = JsonUtility.parseString(dataArray, 6);
                    message.sender = JsonUtility.parseString(dataArray, 7);
                    message.recipient = JsonUtility.parseString(dataArray, 8);
                    message.recipientId = JsonUtility.parseString(dataArray, 9);
                    message.pmEmail = JsonUtility.parseBoolean(dataArray, 10);

                    // Because && binds tighter than ||, the sender name replaces displayName when
                    // displayName is null, or when it is empty and folderId is zero or more. An
                    // empty name with a negative folderId stays empty.
                    if (message.displayName == null || message.folderId >= 0 && message.displayName.isEmpty()) {
                        message.displayName = message.sender;
                    }

                    // Redraws the header with the fetched fields. The body is set only below,
                    // because setupMessage does not touch it.
                    setupMessage();

                    TextView messageText = (TextView) findViewById(R.id.MessageText);
                    URLImageParser imageParser = new URLImageParser(messageText, context);
                    messageText.setMovementMethod(LinkMovementMethod.getInstance());
                    // The body is HTML. The parser loads images for this TextView, and the
                    // LinkMovementMethod set above makes links in it clickable.
                    messageText.setText(Html.fromHtml(message.message, imageParser, null));
                } else {
                    Log.d("Dentaltown", "Message Array is null");
                }
            }

            @Override
            public void onFailure() {
                Log.d("Dentaltown", "Get Message Failed");
            }
        };

        client.get("jGetMessageByID", params, responseHandler);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ((MainApplication)getApplication()).sendGAScreenName("Message Detail - " + message.id);
    }

    @Override
    public void onDialogPositiveClick(AppCompatDialogFragment dialog) {
        if(dialog.getClass() == LoginFragment.class)
            getMessage();
    }

    @Override
    public void onDialogNegativeClick(AppCompatDialogFragment dialog) {

    }

    private void setupMessage(){
        ((TextView) findViewById(R.id.MessageSubject)).setText(message.subject);
        ((TextView) findViewById(R.id.MessageDate)).setText(message.date);
        ImageView image = ((ImageView) findViewById(R.id.MessageImage));
        // The default avatar is set first so that it shows while Picasso loads message.avatar.
        image.setImageResource(R.drawable.user_50);
        Picasso.get().load(message.avatar).placeholder(R.drawable.user_50).into(image);
        // A non-negative folderId titles the bar with the sender and a negative one with the
        // recipient. Nothing is set when there is no action bar.
        if (getSupportActionBar() != null)
            if (message.folderId >= 0)
                getSupportActionBar().setTitle(message.sender);
            else
                getSupportActionBar().setTitle(message.recipient);
    }
}
