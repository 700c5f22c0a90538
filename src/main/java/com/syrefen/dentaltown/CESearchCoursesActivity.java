/*
 * Hosts the course search fragment for a category passed in the intent. On a first start it
 * creates the fragment with the category as its "param1" argument and adds it under the tag
 * "searchcourses". After recreation the fragment manager restores the fragment itself, so the
 * activity only looks it up by tag and takes the category from its own saved state. onResume
 * reports a screen name built from the category's sectionId.
 */
package com.syrefen.dentaltown;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.syrefen.dentaltown.fragments.CESearchCoursesFragment;
import com.syrefen.dentaltown.models.Section;

public class CESearchCoursesActivity extends DT_Activity {

    private Section category;
    private CESearchCoursesFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cesearch_courses);

        // Adding only on a first start keeps a second fragment from stacking on top of the one the
        // fragment manager restores.
        if (savedInstanceState == null) {

            fragment = new CESearchCoursesFragment();
            Intent intent = getIntent();
            category = intent.getParcelableExtra("com.syrefen.dentaltown.CATEGORY");

            Bundle arguments = new Bundle();
            arguments.putParcelable("param1", category);

            fragment.setArguments(arguments);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.search_courses_container, fragment, "searchcourses")
                    .commit();

        } else {
            // The category comes from onSaveInstanceState rather than the intent; onResume needs
            // it for the screen name.
            category = savedInstanceState.getParcelable("com.syrefen.dentaltown.CATEGORY");
            fragment = (CESearchCoursesFragment) getSupportFragmentManager().findFragmentByTag("searchcourses");
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cesearch_courses, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putParcelable("com.syrefen.dentaltown.CATEGORY", category);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        MainApplication application = (MainApplication) getApplication();
        application.sendGAScreenName("CE Categories - " + category.sectionId);
    }

}
