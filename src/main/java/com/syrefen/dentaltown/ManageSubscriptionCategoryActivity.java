/*
 * Hosts a ManageSubscriptionCategoryFragment for one subscription category. The category name from
 * the intent becomes the action bar title, and the category id is used to create the fragment. The
 * fragment is added once and found again by tag after recreation, and a confirmed login dialog
 * tells it to reload that category's subscriptions.
 */
package com.syrefen.dentaltown;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.syrefen.dentaltown.fragments.LoginFragment;
import com.syrefen.dentaltown.fragments.ManageSubscriptionCategoryFragment;

public class ManageSubscriptionCategoryActivity extends DT_Activity {

    public static final String CATEGORY = "com.syrefen.dentaltown.CATEGORY";
    public static final String CATEGORY_ID = "com.syrefen.dentaltown.CATEGORY_ID";

    private String category = "";
    private int categoryId = 0;
    private ManageSubscriptionCategoryFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_subscription_category);

        Intent intent = getIntent();
        category = intent.getStringExtra(CATEGORY);
        // A missing id extra falls back to 0, which is passed to the fragment unchanged.
        categoryId = intent.getIntExtra(CATEGORY_ID, 0);

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy. It is looked up by the same tag instead.
        if(savedInstanceState == null) {
            fragment = ManageSubscriptionCategoryFragment.newInstance(categoryId);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.subscription_category_container, fragment, "managesubscriptionscategory");
            transaction.commit();
        } else {
            fragment = (ManageSubscriptionCategoryFragment) getSupportFragmentManager().findFragmentByTag("managesubscriptionscategory");
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(category);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MainApplication) getApplication()).sendGAScreenName("Manage Subscription Category - " + category);
    }

    @Override
    public void onDialogPositiveClick(AppCompatDialogFragment dialog) {
        // The check matches the exact class, so only the login dialog triggers the reload and any
        // other dialog is ignored.
        if(dialog.getClass() == LoginFragment.class) {
            // Refresh list
            fragment.getSubscriptionsInCategory(true);
        }
    }

    @Override
    public void onDialogNegativeClick(AppCompatDialogFragment dialog) {

    }
}
