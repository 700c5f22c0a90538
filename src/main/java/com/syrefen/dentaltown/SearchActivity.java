/*
 * Hosts a search screen. A search fragment fills the body, and a custom action bar provides a back
 * label and a search box seeded with the query from the intent. Pressing the keyboard action in
 * the box copies the current text and the category (default "MB") into the fragment and runs a new
 * search. The fragment is created once and recovered by its "search" tag after recreation, so the
 * editor listener and the dialog callback reach the same instance. Confirming a login dialog asks
 * the fragment to reload its results.
 */
package com.syrefen.dentaltown;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.syrefen.dentaltown.fragments.LoginFragment;
import com.syrefen.dentaltown.fragments.SearchFragment;

/**
 * Handles searching DentalTown content.
 */
public class SearchActivity extends DT_Activity {
    public static final String SEARCH_QUERY = "com.syrefen.dentaltown.SEARCH_QUERY";
    public static final String SEARCH_CATEGORY = "com.syrefen.dentaltown.SEARCH_CATEGORY";

    private SearchFragment fragment;
    /**
     * onCreate replaces these from the intent; the query can become null, while the category falls
     * back to "MB".
     */
    private String query = "", category = "MB";

    /**
     * Initializes the search function.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Initialize the search component.
        Intent intent = getIntent();
        query = intent.getStringExtra(SEARCH_QUERY);
        category = intent.getStringExtra(SEARCH_CATEGORY);
        // A missing category extra falls back to "MB".
        if( category == null )
            category = "MB";

        ActionBar actionBar = getSupportActionBar();
        // Without an action bar none of the custom controls are created, so there is no search box
        // to run searches from.
        if(actionBar != null) {
            actionBar.setCustomView(R.layout.activity_search_actionbar);
            // The title text in the custom bar works as a back control.
            TextView exit = (TextView) actionBar.getCustomView().findViewById(R.id.titletext);
            exit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            EditText searchBox = (EditText) actionBar.getCustomView().findViewById(R.id.searchfield);
            searchBox.setText(query);


            searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (v != null) {
                        // Null text is searched as an empty string, and the category is copied
                        // into the fragment before every search.
                        query = v.getText() == null ? "" : v.getText().toString();
                        fragment.Category = category;
                        fragment.search(query);
                    }
                    // Returning false leaves the action unconsumed, so the platform's default
                    // handling for it still runs.
                    return false;
                }
            });

            // DISPLAY_SHOW_CUSTOM is required for the custom view set above to appear.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
        }

        // The fragment is added only on a fresh start; after recreation the framework restores it,
        // and it is looked up by tag so no second copy is added.
        if (savedInstanceState == null) {
            fragment = SearchFragment.newInstance(query);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.search_view_container, fragment, "search")
                    .commit();
        } else {
            fragment = (SearchFragment) getSupportFragmentManager().findFragmentByTag("search");
        }
    }

    /**
     * Inflates the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    /**
     * Handles taps on the menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles positive click of dialogs.
     */
    @Override
    public void onDialogPositiveClick(AppCompatDialogFragment dialog) {
        // Only an exact LoginFragment match triggers the reload; a subclass would not, because the
        // classes are compared directly.
        if( dialog.getClass() == LoginFragment.class ) {
            fragment.getSearchResults(true);
        }
    }

    /**
     * Handles negative click of dialogs.
     */
    @Override
    public void onDialogNegativeClick(AppCompatDialogFragment dialog) {
    }

    /**
     * Tracks that we have entered this activity with GA.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainApplication) this.getApplication()).sendGAScreenName("Search");
    }
}
