/*
 * Hosts a topic view fragment for the topic and forum named in the intent. It opens the page given
 * in the intent unless a class-wide flag says to start at page one. Two static flags are shared by
 * all instances; their setters and the scroll-flag getter lock on the class. Only the last-page
 * flag is read here, and the scroll flag is exposed for other code. On resume the fragment's list
 * is refreshed when it has items, and confirming a login dialog makes the fragment fetch the
 * thread again.
 */
package com.syrefen.dentaltown;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.syrefen.dentaltown.fragments.LoginFragment;
import com.syrefen.dentaltown.fragments.TopicViewFragment;

/**
 * Displays a topic to the user.
 */
public class TopicViewActivity extends DT_Activity {
    public static final String TOPIC_ID = "com.syrefen.dentaltown.TOPIC_ID";
    public static final String TOPIC_SUBJECT = "com.syrefen.dentaltown.TOPIC_SUBJECT";
    /**
     * Shared by every instance; reads and writes through the accessors lock on the class object.
     */
    private static Boolean scrollToLastTopic = false;
    /**
     * When false, onCreate ignores the requested page and opens page 1.
     */
    private static Boolean goToLastPage = true;

    private TopicViewFragment fragment;
    private String topic_id = "";
    private String forum_id = "";
    private String topic_subject = "";

    public static synchronized Boolean shouldScrollToLastTopic() {
        return scrollToLastTopic;
    }

    public static void setScrollToLastTopic(boolean scrollToLastTopic) {
        synchronized (TopicViewActivity.class) {
            TopicViewActivity.scrollToLastTopic = scrollToLastTopic;
        }
    }

    public static void setGoToLastPage(boolean lastPage) {
        synchronized (TopicViewActivity.class) {
            goToLastPage = lastPage;
        }
    }

    /**
     * Initializes the Topic Fragment reusable component.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_view);

        Intent intent = getIntent();
        this.topic_id = intent.getStringExtra(TopicViewActivity.TOPIC_ID);
        this.forum_id = intent.getStringExtra("com.syrefen.dentaltown.FORUM_ID");
        this.topic_subject = intent.getStringExtra("com.syrefen.dentaltown.TOPIC_SUBJECT");

        // An extra of 4 opens page 4 while goToLastPage is true, and page 1 after
        // setGoToLastPage(false); a missing extra gives 1.
        int starting_page_number = intent.getIntExtra("com.syrefen.dentaltown.PAGE_NUMBER", 1);
        if (!goToLastPage) {
            starting_page_number = 1;
        }

        // The fragment is created only on a fresh start; after recreation the restored instance is
        // found by its "topicview" tag.
        if (savedInstanceState == null) {
            fragment = TopicViewFragment.newInstance(this.topic_id, this.forum_id, starting_page_number);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.topic_view_container, fragment, "topicview")
                    .commit();
        } else {
            fragment = (TopicViewFragment)getSupportFragmentManager().findFragmentByTag("topicview");
        }
    }

    /**
     * Creates the options menu without any items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu is shown but holds no items.
        return true;
    }

    /**
     * Handles taps on the menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch( id ) {
            // Going back here works the same as the system back action.
            case android.R.id.home:
                // This ID represents the Home or Up button.
                this.onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates the fragments display when the user returns to the activity, also sends data to GA.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is notified only when the fragment already holds items, so a list that was
        // never loaded is left alone.
        if( fragment.items.size() > 0 )
            fragment.adapter.notifyDataSetChanged();

        ((MainApplication) this.getApplication()).sendGAScreenName("Topic - (Forum: " + forum_id + ", ID: " + topic_id + ") " + this.topic_subject);
    }

    /**
     * Handles positive clicks on dialogs.
     */
    @Override
    public void onDialogPositiveClick(AppCompatDialogFragment dialog) {
        // Only an exact LoginFragment class match refetches the thread, passing true to
        // getTopicThread.
        if( dialog.getClass() == LoginFragment.class )
            fragment.getTopicThread(true);
    }

    /**
     * Handles negative clicks on dialogs.
     */
    @Override
    public void onDialogNegativeClick(AppCompatDialogFragment dialog) {
    }
}
