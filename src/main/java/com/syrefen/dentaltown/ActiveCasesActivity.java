/*
 * Hosts an ActiveCasesFragment in the active_cases_container, creating it on first launch and
 * finding the existing one by the "activecases" tag after recreation, so the fragment field always
 * points at the live instance. The Home button acts like Back. When a LoginFragment dialog reports
 * a positive click, the fragment is asked to reload through getActiveTopicsExtended(true).
 */
package com.syrefen.dentaltown;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syrefen.dentaltown.fragments.ActiveCasesFragment;
import com.syrefen.dentaltown.fragments.LoginFragment;

public class ActiveCasesActivity extends DT_Activity {

    private ActiveCasesFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_active_cases);

        // On recreation the FragmentManager restores the fragment itself, and adding a new one
        // would stack a second copy in the container.
        if (savedInstanceState == null) {
            fragment = new ActiveCasesFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.active_cases_container, fragment, "activecases").commit();
        } else {
            // The tag must match the one used in the add call above, or this returns null and
            // later calls on fragment fail.
            fragment = (ActiveCasesFragment) getSupportFragmentManager().findFragmentByTag("activecases");
        }
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_active_cases, menu);
        return true;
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
    public void onDialogPositiveClick(@NonNull AppCompatDialogFragment dialog) {
        // This compares exact classes, so a subclass of LoginFragment would not match.
        if (dialog.getClass() == LoginFragment.class) {
            fragment.getActiveTopicsExtended(true);
        }
    }

    @Override
    public void onDialogNegativeClick(@NonNull AppCompatDialogFragment dialog) {
        if (dialog.getClass() == LoginFragment.class) {

        }
    }

}
