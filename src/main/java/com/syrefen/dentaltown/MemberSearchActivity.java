package com.syrefen.dentaltown;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.syrefen.dentaltown.fragments.LoginFragment;
import com.syrefen.dentaltown.fragments.MemberSearchFragment;
import com.syrefen.dentaltown.models.Member;
import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user search members and pick some as tags; the chosen list goes back to the caller
 * under "memberTags" with result code MEMBERS_SELECTED.
 */
public class MemberSearchActivity extends DT_Activity {

    public static final String SEARCH_QUERY = "com.syrefen.dentaltown.SEARCH_QUERY";
    public static final String SEARCH_FORUM_ID = "com.syrefen.dentaltown.SEARCH_FORUM_ID";
    /**
     * Passed to setResult as the result code, so the caller must test for 999 rather than
     * RESULT_OK.
     */
    public static final int MEMBERS_SELECTED = 999;

    private String query = "";
    public String forumID = "";
    private MemberSearchFragment fragment;
    public Button saveButton;
    public EditText search;
    public TextView memberText;
    public PostActivity postActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_search);

        // find the save button
        saveButton = (Button) findViewById(R.id.save_button);

        // Hide the save button
        saveButton.setEnabled(false);
        saveButton.setVisibility(View.GONE);

        // Get the textview
        memberText = (TextView) findViewById(R.id.selected_member_text);

        Intent intent = getIntent();
        query = intent.getStringExtra(SEARCH_QUERY);
        forumID = intent.getStringExtra(SEARCH_FORUM_ID);

        ActionBar actionBar = getSupportActionBar();

        Bundle bundle = new Bundle();
        // Arguments are set on both paths so a fragment restored after recreation also gets the
        // current forum ID.
        bundle.putString("param2", forumID);

        // On a fresh start the fragment is added; after recreation the fragment manager has
        // already restored it under the tag "search", so it is looked up instead of added a second
        // time.
        if(savedInstanceState == null)
        {
            fragment = MemberSearchFragment.newInstance(query, forumID);
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(R.id.search_view_container, fragment, "search").commit();
        }
        else
        {
            fragment = (MemberSearchFragment) getSupportFragmentManager().findFragmentByTag("search");
            // If no fragment with tag "search" is found this gets null and the line throws.
            fragment.setArguments(bundle);
        }

        // Set the array that we were being passed
        if (savedInstanceState != null && savedInstanceState.containsKey("memberTags")) {
            fragment.selectedMembers = (ArrayList<Member>) savedInstanceState.getSerializable("memberTags");
        } else {
            fragment.selectedMembers = (ArrayList<Member>) intent.getSerializableExtra("memberTags");
        }

        if (actionBar != null) {
            actionBar.setCustomView(R.layout.activity_search_actionbar);
            TextView title = (TextView)actionBar.getCustomView().findViewById(R.id.titletext);
            title.setText("Member Search");
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            search =(EditText)actionBar.getCustomView().findViewById(R.id.searchfield);
            search.setText(query);
            search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (v != null) {
                        // A null editor text is searched as an empty query.
                        query = v.getText() == null ? "" : v.getText().toString();
                        fragment.search(query);
                    }
                    // Returns false so the keyboard's default action for the key still runs after
                    // the search.
                    return false;
                }
            });

            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        }

        // Layout the member tags if we have any
        if (fragment.selectedMembers != null) {
            layoutMemberTags(fragment.selectedMembers);
        }

        // Single-element array so the anonymous listener and runnable can change the time held by
        // this final local.
        final long[] last_text_edit = {0};
        final Handler handler = new Handler();
        final Runnable input_finish_checker = new Runnable() {
            @Override
            public void run() {
                // The "+ 500 - 500" cancels out, so this compares against the bare edit time and
                // is true on almost every run; the debounce comes only from the 500 ms delay and
                // removeCallbacks.
                if (System.currentTimeMillis() > (last_text_edit[0] + 500 - 500)) {
                    // User has stopped typing
                    CharSequence query = search.getText();
                    fragment.search(String.valueOf(query));
                }
            }
        };
        // When search is changed
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Cancel the pending search while the user is still typing
                handler.removeCallbacks(input_finish_checker);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                //Update last use time, and start handler to check if input is still running
                if (s.length() > 0) {
                    last_text_edit[0] = System.currentTimeMillis();
                    //Limit query to 500ms
                    handler.postDelayed(input_finish_checker, 500);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back always returns the current selection with MEMBERS_SELECTED, so leaving by back or
        // Up still hands the selection to the caller.
        Intent intent = new Intent();
        intent.putExtra("memberTags", fragment.selectedMembers);
        setResult(MEMBERS_SELECTED, intent);
        finish();
    }

    // Method for laying out the member tags
    public void layoutMemberTags(ArrayList<Member> memberArray ) {
        // The label shows only while at least one member is selected
        memberText.setVisibility(memberArray.size() > 0 ? View.VISIBLE : View.GONE);

        // Member tag container
        FlexboxLayout flexboxLayout = (FlexboxLayout) findViewById(R.id.memberTagFlexBox);

        // List of all member tags we have to add
        List<View> memberTags = new ArrayList<View>();

        // remove all views prior to adding them for a new task
        flexboxLayout.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < memberArray.size(); i++) {
            final Member memberToRemove = memberArray.get(i);
            // Copies the index into a final local so each remove button's click handler keeps its
            // own position.
            final int x = i;

            // Inflate view
            View userTagView = inflater.inflate(R.layout.member_tag_view, null);

            // get the textview
            TextView text = (TextView) userTagView.findViewById(R.id.userNameText);

            // Get the username
            text.setText(memberToRemove.displayName);

            // Get the width of the text view
            text.measure(0,0);
            int width = text.getMeasuredWidth();

            // Get the remove button
            ImageButton removeMember = (ImageButton) userTagView.findViewById(R.id.remove_button);
            removeMember.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.removeMemberAtIndex(memberToRemove, x);
                }
            });

            // Create layout params for this view
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width + 10*16, RelativeLayout.LayoutParams.WRAP_CONTENT);
            userTagView.setLayoutParams(lp);

            // Add to the list of tags
            memberTags.add(userTagView);

            // Make the save button visible
            saveButton.setVisibility(View.VISIBLE);
            saveButton.setEnabled(true);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.putExtra("memberTags", fragment.selectedMembers);
                    setResult(MEMBERS_SELECTED, intent);
                    finish();
                }
            });
        }

        // Loop through and add each view
        for (int i = 0; i < memberTags.size(); i++) {
            flexboxLayout.addView(memberTags.get(i));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu: this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDialogPositiveClick(AppCompatDialogFragment dialog) {
        if(dialog.getClass() == LoginFragment.class)
        {
            // Rerun the search after logging in
            fragment.getSearchResults(true);
        }
    }

    @Override
    public void onDialogNegativeClick(AppCompatDialogFragment dialog) {

    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainApplication)getApplication()).sendGAScreenName("Member Search");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (fragment != null) {
            outState.putSerializable("memberTags", fragment.selectedMembers);
        }
    }
}
