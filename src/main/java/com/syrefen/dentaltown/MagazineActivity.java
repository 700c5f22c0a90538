/*
 * Screen for the digital magazine. It titles itself from the AppName property followed by "
 * Magazine" and hosts a MagazineFragment in magazine_container. The archives menu action is
 * forwarded to that fragment's cover flow dialog, and Up behaves like back.
 */
package com.syrefen.dentaltown;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.syrefen.dentaltown.fragments.MagazineFragment;
import com.syrefen.dentaltown.utils.AppProperties;

/**
 * Hosts the digital magazine: the current issue, its archive cover flow and the archive dialog.
 */
public class MagazineActivity extends DT_Activity {

    private MagazineFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_magazine);
        setTitle(AppProperties.property(this, "AppName") + " Magazine");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // On first creation the fragment is added under the tag "magazine". After re-creation the
        // fragment manager restores it on its own, and adding it again would stack a second copy,
        // so the tag lookup only recovers the reference that the menu handler needs.
        if (savedInstanceState == null) {
            fragment = new MagazineFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.magazine_container, fragment, "magazine").commit();
        } else {
            fragment = (MagazineFragment) getSupportFragmentManager().findFragmentByTag("magazine");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_magazine, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_magazine_archives) {
            fragment.showArchiveCoverFlowDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainApplication) getApplication()).sendGAScreenName("Digital Magazine");
    }
}
