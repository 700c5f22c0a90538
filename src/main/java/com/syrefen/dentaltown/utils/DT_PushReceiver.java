/*
 * Handles Parse push notifications. Receipts and dismissals are only logged, while opening a
 * notification reads the JSON under com.parse.Data and starts the screen its event code names.
 * eventId identifies the topic, message or course, and url supplies a message avatar path. Every
 * opened notification is reported to ParseAnalytics before routing.
 */
package com.syrefen.dentaltown.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import android.support.v4.app.NotificationCompat;

import com.syrefen.dentaltown.CECourseDetailActivity;
import com.syrefen.dentaltown.MessageDetailActivity;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.TopicViewActivity;
import com.syrefen.dentaltown.models.Course;
import com.syrefen.dentaltown.models.DT_Message;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;

/**
 * The receiver that is used to handle push notifications
 */
public class DT_PushReceiver extends ParsePushBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Super dispatches the broadcast to the onPushReceive, onPushOpen and onPushDismiss
        // callbacks below.
        super.onReceive(context, intent);

        Log.d("Dentaltown", "onReceive: " + intent.getExtras().toString());
    }

    // Only logs the push; the default notification is not shown
    @Override
    protected void onPushReceive(Context context, Intent intent) {
        Log.d("Dentaltown", "onPushReceive: " + intent.getExtras().toString());
    }

    @Override
    protected void onPushDismiss(Context context, Intent intent) {
        super.onPushDismiss(context, intent);

        Log.d("Dentaltown", "onPushDismiss: " + intent.getExtras().toString());
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        ParseAnalytics.trackAppOpenedInBackground(intent);

        // Pass the JSON data along to the proper activity
        try {
            JsonParser parser = new JsonParser();
            // The payload must contain url, event and eventId; any missing key
            // throws and is swallowed by the catch, so nothing opens.
            String json = intent.getExtras().getString("com.parse.Data");
            JsonObject jsonObject = parser.parse(json).getAsJsonObject();

            String url = jsonObject.getAsJsonPrimitive("url").getAsString();
            // event must be a JSON number and eventId is read as a string, e.g.
            // {"url":"a.png","event":3,"eventId":"77"}.
            int event = jsonObject.getAsJsonPrimitive("event").getAsInt();
            String eventId = jsonObject.getAsJsonPrimitive("eventId").getAsString();

            // Codes 1, 2, 3, 5 and 6 are routed below; any other value, such as 4, matches no
            // branch and opens nothing.
            Log.d("Dentaltown", "onPushOpen: event: " + event);

            // Launch different activities based on the push type
            if (event == 1 || event == 2) {
                // Topic
                Intent i = new Intent(context, TopicViewActivity.class);
                // Codes 1 and 2 both open the topic view on its first page, with forum id and
                // subject passed as empty strings, the payload carrying only the topic id.
                i.putExtra("com.syrefen.dentaltown.TOPIC_ID", eventId);
                i.putExtra("com.syrefen.dentaltown.FORUM_ID", "");
                i.putExtra("com.syrefen.dentaltown.TOPIC_SUBJECT", "");
                i.putExtra("com.syrefen.dentaltown.PAGE_NUMBER", 1);
                // A broadcast receiver's context is not an Activity, so every launch here sets
                // FLAG_ACTIVITY_NEW_TASK.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(i);
            } else if (event == 3) {
                // Message
                Intent i = new Intent(context, MessageDetailActivity.class);

                // Create minimal message model
                DT_Message message = new DT_Message();
                // Only id, folder 0 and avatar are filled in; with the example payload the message
                // id is "77" and the avatar is the user uploads base URL followed by "a.png".
                message.id = eventId;
                message.folderId = 0;
                message.avatar = ApiUtility.getUserUploadsUrl(context) + url;

                i.putExtra("com.syrefen.dentaltown.MESSAGE", message);
                // CLEAR_TOP also closes any activities above an existing MessageDetailActivity in
                // the task.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                context.startActivity(i);
            } else if (event == 5) {
                // Course
                Course course = new Course();
                // eventId must be numeric here; a value like "abc" throws NumberFormatException,
                // which the catch below logs, so no screen opens.
                course.courseId = Integer.parseInt(eventId);

                Intent i = new Intent(context, CECourseDetailActivity.class);
                i.putExtra("com.syrefen.dentaltown.COURSE", course);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            } else if (event == 6) {
                // App store url
                String appStoreUrl = AppProperties.getInstance(context).getProperty("AppStoreUrl");
                // The store link comes from AppProperties, not from the payload's url, though url
                // must still be present for parsing to get this far.
                Intent intent2 = new Intent(Intent.ACTION_VIEW);
                intent2.setData(Uri.parse(appStoreUrl));
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent2);
            }

        } catch (Exception e) {
            // Parsing errors, missing keys, a null extras bundle and failed launches all end here,
            // so a bad payload only produces a log line.
            Log.d("Dentaltown", "onPushOpen Exception: " + e.toString());
        }

    }

    @Override
    protected NotificationCompat.Builder getNotification(Context context, Intent intent) {
        return new NotificationCompat.Builder(context, (String) null)
                .setContentTitle("test")
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true);
    }
}
