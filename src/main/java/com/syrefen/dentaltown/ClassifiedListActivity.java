package com.syrefen.dentaltown;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.syrefen.dentaltown.fragments.ClassifiedListFragment;
import com.syrefen.dentaltown.fragments.LoginFragment;
import com.syrefen.dentaltown.models.AdCategory;
import com.syrefen.dentaltown.models.AdSubCategory;

/**
 * Lists the ads of the category and subcategory its starter puts under CATEGORY and SUB_CATEGORY,
 * handing both to the ClassifiedListFragment as the arguments it reads.
 */
public class ClassifiedListActivity extends DT_Activity {

    public static final String CATEGORY = "com.syrefen.dentaltown.CATEGORY";
    public static final String SUB_CATEGORY = "com.syrefen.dentaltown.SUB_CATEGORY";

    private ClassifiedListFragment fragment;
    private AdCategory adCategory;
    private AdSubCategory adSubCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classified_list);

        adCategory = getIntent().getParcelableExtra(CATEGORY);
        adSubCategory = getIntent().getParcelableExtra(SUB_CATEGORY);

        if (adSubCategory != null && adSubCategory.subCategoryName != null) {
            setTitle(adSubCategory.subCategoryName);
        } else if (adCategory != null && adCategory.categoryName != null) {
            setTitle(adCategory.categoryName);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState == null) {
            fragment = new ClassifiedListFragment();
            Bundle args = new Bundle();
            args.putParcelable(ClassifiedListFragment.CATEGORY, adCategory);
            args.putParcelable(ClassifiedListFragment.SUBCATEGORY, adSubCategory);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.classified_list_container, fragment, "classifiedlist").commit();
        } else {
            fragment = (ClassifiedListFragment) getSupportFragmentManager().findFragmentByTag("classifiedlist");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainApplication) getApplication()).sendGAScreenName("Classified Ads - "
                + (adCategory == null ? "" : adCategory.categoryName)
                + (adSubCategory == null ? "" : " - " + adSubCategory.subCategoryName));
    }

    @Override
    public void onDialogPositiveClick(AppCompatDialogFragment dialog) {
        if (dialog.getClass() == LoginFragment.class && fragment != null) {
            fragment.getClassifiedAds(true);
        }
    }

    @Override
    public void onDialogNegativeClick(AppCompatDialogFragment dialog) {
    }
}
