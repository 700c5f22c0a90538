/*
 * Shows the subscription overview screen. It has one row per category, and each row opens
 * ManageSubscriptionCategoryActivity with a display title and a numeric category id. A count is
 * shown beside each row. The five string fields hold those counts. getSubscriptionsSummary clears
 * them, fetches new values from the server when a user is logged in, and always ends by calling
 * setSubscriptionCounts to copy them into the TextViews. The fetch runs on create, on every resume
 * and again after a login dialog is confirmed, so the counts refresh when the user returns from a
 * category screen.
 */
package com.syrefen.dentaltown;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.syrefen.dentaltown.fragments.LoginFragment;
import com.syrefen.dentaltown.models.User;
import com.syrefen.dentaltown.utils.AppProperties;
import com.syrefen.dentaltown.utils.RestClient;
import com.syrefen.dentaltown.utils.RestClientResponseHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

public class ManageSubscriptionsActivity extends DT_Activity {

    /**
     * Counts are kept as display strings, not numbers, so a value the server leaves out shows as
     * an empty label rather than zero.
     */
    private String following = "", forums = "", topics = "", keywords = "", monitoring = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_subscriptions);
        final Activity activity = this;

        findViewById(R.id.category_following).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ManageSubscriptionCategoryActivity.class);
                intent.putExtra("com.syrefen.dentaltown.CATEGORY", "Users You Are Following");
                // Category ids run from 0 to 4 in the order of the rows here: following 0, forums
                // 1, topics 2, keywords 3 and monitoring 4. The target activity receives the title
                // under CATEGORY and this id under CATEGORY_ID.
                intent.putExtra("com.syrefen.dentaltown.CATEGORY_ID", 0);
                startActivity(intent);
            }
        });

        findViewById(R.id.category_forums).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ManageSubscriptionCategoryActivity.class);
                intent.putExtra("com.syrefen.dentaltown.CATEGORY", "Subscribed Forums");
                intent.putExtra("com.syrefen.dentaltown.CATEGORY_ID", 1);
                startActivity(intent);
            }
        });

        findViewById(R.id.category_topics).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ManageSubscriptionCategoryActivity.class);
                intent.putExtra("com.syrefen.dentaltown.CATEGORY", "Subscribed Topics");
                intent.putExtra("com.syrefen.dentaltown.CATEGORY_ID", 2);
                startActivity(intent);
            }
        });

        findViewById(R.id.category_keywords).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ManageSubscriptionCategoryActivity.class);
                intent.putExtra("com.syrefen.dentaltown.CATEGORY", "Subscribed Keywords");
                intent.putExtra("com.syrefen.dentaltown.CATEGORY_ID", 3);
                startActivity(intent);
            }
        });

        // The monitoring row is shown and made clickable only for an admin user. For anyone else,
        // including when no user instance exists, it is set to GONE, so it takes no space in the
        // layout.
        View monitorButton = findViewById(R.id.category_monitoring);
        User user = User.getInstance();
        if(user != null && user.isAdmin) {
            monitorButton.setVisibility(View.VISIBLE);
            monitorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, ManageSubscriptionCategoryActivity.class);
                    intent.putExtra("com.syrefen.dentaltown.CATEGORY", "Users You Are Monitoring");
                    intent.putExtra("com.syrefen.dentaltown.CATEGORY_ID", 4);
                    startActivity(intent);
                }
            });
        }
        else
            monitorButton.setVisibility(View.GONE);

        getSubscriptionsSummary();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_manage_subscriptions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ((MainApplication)getApplication()).sendGAScreenName("Manage Subscriptions");
        getSubscriptionsSummary();
    }

    public void getSubscriptionsSummary() {
        Log.d("Dentaltown", "ManageSubscriptionsActivity: getSubscriptionsSummary");

        // Clearing first means a failed or empty response leaves blank labels instead of the
        // previous counts.
        monitoring = keywords = topics = forums = following = "";

        // Without a login no request is made, and the just-cleared values are pushed to the views
        // so every count shows blank.
        if(!User.getInstance().isLoggedIn())
        {
            setSubscriptionCounts();
            return;
        }

        SharedPreferences prefs = getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        RequestParams params = new RequestParams();
        // The member id comes from the private UserPreferences store and falls back to an empty
        // string when none is saved.
        params.put("userID", prefs.getString("memberId", ""));
        params.put("siteID", AppProperties.property(ManageSubscriptionsActivity.this, "SiteId"));

        RestClient client = new RestClient(this);
        RestClientResponseHandler responseHandler = new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
                // The reply is expected to carry a "summary" array whose first element is itself
                // an array of five values in row order. For example, [["12","3",null,"0","5"]]
                // yields following "12", forums "3", topics "", keywords "0" and monitoring "5".
                JsonArray json = response.getAsJsonArray("summary");
                if (json != null && json.size() > 0) {
                    JsonArray summaryArray = json.get(0).getAsJsonArray();
                    // A JSON null at any position becomes an empty string, so that row's count
                    // label is blank.
                    following = summaryArray.get(0).isJsonNull() ? "" : summaryArray.get(0).getAsString();
                    forums = summaryArray.get(1).isJsonNull() ? "" : summaryArray.get(1).getAsString();
                    topics = summaryArray.get(2).isJsonNull() ? "" : summaryArray.get(2).getAsString();
                    keywords = summaryArray.get(3).isJsonNull() ? "" : summaryArray.get(3).getAsString();
                    monitoring = summaryArray.get(4).isJsonNull() ? "" : summaryArray.get(4).getAsString();
                } else {
                    // With no summary rows, the fields keep the empty values set before the
                    // request.
                    Log.d("Dentaltown", "Summary Array is null");
                }

                setSubscriptionCounts();
            }

            @Override
            public void onFailure() {
                Log.d("Dentaltown", "Get Subscriptions Summary Failed");
                // Failure still updates the views, which then show the cleared, empty counts.
                setSubscriptionCounts();
            }
        };

        client.get("jSubsGetSubscriptionsSummary", params, responseHandler);
    }

    /**
     * Writes the five fields into their TextViews. This is the only place where counts reach the
     * screen, and it is called from the logged-out path and from both response callbacks.
     */
    private void setSubscriptionCounts()
    {
        ((TextView)findViewById(R.id.followingCount)).setText(following);
        ((TextView)findViewById(R.id.forumsCount)).setText(forums);
        ((TextView)findViewById(R.id.topicsCount)).setText(topics);
        ((TextView)findViewById(R.id.keywordsCount)).setText(keywords);
        ((TextView)findViewById(R.id.monitoringCount)).setText(monitoring);
    }

    @Override
    public void onDialogPositiveClick(AppCompatDialogFragment dialog) {
        // The exact class is compared, so only a LoginFragment itself, not a subclass, triggers
        // the reload.
        if(dialog.getClass() == LoginFragment.class)
        {
            // Reload the counts after logging in
            getSubscriptionsSummary();
        }
    }

    @Override
    public void onDialogNegativeClick(AppCompatDialogFragment dialog) {

    }
}
