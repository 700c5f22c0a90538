/*
 * Hosts the series detail fragment for the series id in the intent, or 0 when that extra is
 * absent. The fragment is created with the id as "param1" and added under the tag "seriesdetail"
 * only on a first start; after recreation it is found by that tag. Up navigation either rebuilds
 * the parent task stack or acts as back. When a LoginFragment dialog's positive button is pressed,
 * the fragment reloads the series through getSeries(true).
 */
package com.syrefen.dentaltown;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.syrefen.dentaltown.fragments.CESeriesDetailFragment;
import com.syrefen.dentaltown.fragments.LoginFragment;

public class CESeriesDetailActivity extends DT_Activity {

    public static final String SERIES_ID = "com.syrefen.dentaltown.SERIES_ID";

    private CESeriesDetailFragment fragment;
    private int seriesId = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ceseries_detail);

        Intent intent = getIntent();
        // Read on every creation, including recreation, because the id is not saved to the bundle
        // and the launching intent is kept when the activity is recreated.
        seriesId = intent.getIntExtra(SERIES_ID, 0);

        if (savedInstanceState == null) {

            fragment = new CESeriesDetailFragment();

            Bundle arguments = new Bundle();
            arguments.putInt("param1", seriesId);
            fragment.setArguments(arguments);

            getSupportFragmentManager().beginTransaction().add(R.id.series_detail_container, fragment, "seriesdetail").commit();

        } else {
            fragment = (CESeriesDetailFragment) getSupportFragmentManager().findFragmentByTag("seriesdetail");
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ceseries_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            // When the parent is not in this task, its back stack is built and started; otherwise
            // up behaves like back.
            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
            } else {
                onBackPressed();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        MainApplication application = (MainApplication) getApplication();
        application.sendGAScreenName("Series Detail - " + seriesId);
    }

    /**
     * The class is compared exactly, so a subclass of LoginFragment would not trigger the reload.
     * The null check covers a tag lookup that found no fragment.
     */
    @Override
    public void onDialogPositiveClick(AppCompatDialogFragment dialog) {
        // User touched the dialog's positive button
        if (dialog.getClass() == LoginFragment.class) {
            if (fragment != null) {
                fragment.getSeries(true);
            }
        }
    }

    /**
     * A negative click leaves the screen unchanged.
     */
    @Override
    public void onDialogNegativeClick(AppCompatDialogFragment dialog) {
        // User touched the dialog's negative button
        dialog.getClass();
    }

}
