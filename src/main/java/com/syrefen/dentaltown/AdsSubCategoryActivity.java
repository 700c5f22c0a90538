package com.syrefen.dentaltown;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syrefen.dentaltown.fragments.ClassifiedCategoriesFragment;
import com.syrefen.dentaltown.fragments.LoginFragment;
import com.syrefen.dentaltown.models.AdCategory;

/**
 * Shows classified ad categories, or the subcategories of one AdCategory when one is passed under
 * AD_CATEGORY.
 */
public class AdsSubCategoryActivity extends DT_Activity {


    private ClassifiedCategoriesFragment fragment;

    public static final String AD_CATEGORY = "com.syrefen.dentaltown.AD_CATEGORY";
    private AdCategory adCategory;

    private String categoryName = "";
    private View headerView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forum_sub_category);
        Intent intent = getIntent();

        // Restored state wins over the launch intent; onSaveInstanceState writes AD_CATEGORY
        // into the saved bundle, so adCategory is kept across recreation.
        if (savedInstanceState != null) {
            adCategory = savedInstanceState.getParcelable(AD_CATEGORY);
        } else {
            // adCategory is always null here on a new instance, so this reads the intent extra
            // whenever there is no saved state.
            if (adCategory == null) {
                //If we don't have any saved instance state, get the ad category if one has been passed.
                adCategory = intent.getParcelableExtra(AD_CATEGORY);

            }
        }

        // Tag "forumsubcategory" must match the lookup below, or the restored fragment is not
        // found and the next step throws on null.
        if (savedInstanceState == null) {

            //Fragment for showing a list of classified ad categories.
            fragment = new ClassifiedCategoriesFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.forum_sub_category_container, fragment, "forumsubcategory").commit();


        } else {
            fragment = (ClassifiedCategoriesFragment) getSupportFragmentManager().findFragmentByTag("forumsubcategory");

        }

        // Runs on both paths so the restored fragment is pointed at the category again; with no
        // category it keeps showing top-level categories.
        if (adCategory != null) {
            fragment.handlingSubCategories = true;
            fragment.adCategory = adCategory;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                // True when this screen was opened from outside the app's task, so a parent stack
                // is built instead of simply going back.
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                            // Add all of this activity's parents to the back stack
                            .addNextIntentWithParentStack(upIntent)
                                    // Navigate up to the closest parent
                            .startActivities();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    onBackPressed();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(AD_CATEGORY, adCategory);
    }

    @Override
    public void onResume() {
        super.onResume();


        String screenName;
        // Screen name reflects whether a subcategory list is shown, for example "Classified Ad
        // Subcategories - " followed by the category name.
        if (adCategory != null) {
            screenName = "Classified Ad Subcategories - " + adCategory.categoryName;
        } else {
            screenName = "Classified Ad Categories";
        }
        ((MainApplication) getApplication()).sendGAScreenName(screenName);
    }


    @Override
    public void onDialogPositiveClick(@NonNull AppCompatDialogFragment dialog) {
        if (dialog.getClass() == LoginFragment.class) {

        }
    }

    @Override
    public void onDialogNegativeClick(@NonNull AppCompatDialogFragment dialog) {
        if (dialog.getClass() == LoginFragment.class) {

        }
    }


}
