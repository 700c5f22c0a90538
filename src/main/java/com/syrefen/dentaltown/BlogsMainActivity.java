/*
 * Runs one hub screen for either blogs or podcasts, chosen by the "handlingPodcasts" extra. That
 * flag is copied onto MainApplication, and the application's copy picks the fragment type, its tag
 * and the title. The choice survives recreation through the saved bundle and through the
 * activity's own intent. An intent flag can open a NowPlayingFragment dialog, and dismissing it
 * refreshes the first podcast page. On pause the application's podcast icon is shown if the music
 * service is playing; on resume it is hidden and the mode is read back from the application. A
 * storage permission result is also handled here.
 */
package com.syrefen.dentaltown;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.syrefen.dentaltown.fragments.BlogsBaseFragment;
import com.syrefen.dentaltown.fragments.BlogsMainFragment;
import com.syrefen.dentaltown.fragments.LoginFragment;
import com.syrefen.dentaltown.fragments.NowPlayingFragment;
import com.syrefen.dentaltown.fragments.PodcastsMainFragment;
import com.syrefen.dentaltown.fragments.RecentPodcastsFragment;

public class BlogsMainActivity extends DT_Activity implements NowPlayingFragment.NowPlayingDialogListener {

    private BlogsBaseFragment fragment;
	/**
	 * Kept in step with MainApplication.handlingPodcasts, the saved bundle and the intent's
	 * extras.
	 */
	public boolean handlingPodcasts = false;
	public int startPosition;

	/**
	 * Request code matched in onRequestPermissionsResult; other codes go to the superclass.
	 */
	public static final int RESULT_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_blogs);

		MainApplication mainApplication = (MainApplication) getApplication();
		Bundle extras = getIntent().getExtras();
		// Without extras, MainApplication keeps its earlier flag, so the mode follows whichever
		// hub set it last.
		if (extras != null) {
			handlingPodcasts = extras.getBoolean("handlingPodcasts", false);
			startPosition = extras.getInt("startPosition", 0);
			mainApplication.handlingPodcasts = handlingPodcasts;
		}

        String tag;

        if (savedInstanceState == null) {
            // The application's flag decides here, not the local field; the two are equal only
            // when extras were present.
            fragment = (mainApplication.handlingPodcasts) ? new PodcastsMainFragment() : new BlogsMainFragment();
            tag = (mainApplication.handlingPodcasts) ? "podcasts" : "blogposts";

            // A cast is needed because currentPosition lives on each concrete fragment;
            // startPosition defaults to 0.
            if (mainApplication.handlingPodcasts) {
				((PodcastsMainFragment) fragment).currentPosition = startPosition;
			} else {
				((BlogsMainFragment) fragment).currentPosition = startPosition;
			}

            getSupportFragmentManager()
                                    .beginTransaction()
                                    .add(R.id.blogs_container, fragment, tag)
                                    .commit();
            // The framework calls onNewIntent only for intents delivered to an existing instance,
            // so the launch intent is passed through by hand. This lets it open the now-playing
            // dialog too.
            onNewIntent(getIntent());

        } else {
			// The saved flag picks the tag, which must match the one chosen when the fragment was
			// added.
			handlingPodcasts = savedInstanceState.getBoolean("handlingPodcasts");
			if (!handlingPodcasts) {
				fragment = (BlogsMainFragment) getSupportFragmentManager().findFragmentByTag("blogposts");
				((BlogsMainFragment) fragment).currentPosition = startPosition;
			} else {
				fragment = (PodcastsMainFragment) getSupportFragmentManager().findFragmentByTag("podcasts");
				((PodcastsMainFragment) fragment).currentPosition = startPosition;
			}
        }

		if (mainApplication.handlingPodcasts) {
			setTitle("Podcasts");
		} else {
			setTitle("Blogs");
		}

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Read back in onCreate's restore branch and again in onRestoreInstanceState, which runs
		// after onCreate.
		savedInstanceState.putBoolean("handlingPodcasts", handlingPodcasts);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		handlingPodcasts = savedInstanceState.getBoolean("handlingPodcasts");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		// Opens search limited to the "BL" category.
		if (id == R.id.action_search) {
            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra("com.syrefen.dentaltown.SEARCH_CATEGORY", "BL");
            startActivity(intent);
            return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

    /**
	 *
	 * @param title
	 * This sets the title in the action bar.
	 */
	public void setActionBarTitle(String title) {
		// getSupportActionBar returns null when no action bar is set; the Up arrow is enabled only
		// when the toolbar field is also set.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(title);
            if (toolbar != null && getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.menu_podcasts, menu);
        return true;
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

	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// Missing extra defaults to false, so ordinary launches show no dialog.
		if (newIntent.getBooleanExtra("com.syrefen.dentaltown.OPEN_NOW_PLAYING_DIALOG", false))
			new NowPlayingFragment().show(getFragmentManager(), "nowPlaying");
	}

	@Override
	public void onDismiss() {
		// The hub's footer stops updating while the podcast is paused, so it is brought up to the
		// player's state here: hidden once closing the dialog has stopped the podcast.
		if (fragment instanceof PodcastsMainFragment && ((PodcastsMainFragment) fragment).mPagerAdapter != null) {
			// Page 0 is taken to be a RecentPodcastsFragment; the adapter may return null if that
			// page has not been created.
			RecentPodcastsFragment recent = (RecentPodcastsFragment) ((PodcastsMainFragment) fragment).mPagerAdapter.getFragment(0);
			if (recent != null)
				recent.updatePodcastPosition();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		MainApplication mainApplication = (MainApplication) getApplication();

		// musicSrv may be null when no service is bound; the icon is shown only while audio is
		// playing.
		if (mainApplication.musicSrv != null) {
			if (mainApplication.musicSrv.isPlaying()) {
				mainApplication.showPodcastIcon();
			}
		}

		// Writes the mode into this activity's intent, so a later onCreate reading these extras
		// restores it.
		getIntent().putExtra("handlingPodcasts", handlingPodcasts);
	}

	@Override
	public void onResume() {
		super.onResume();
        MainApplication mainApplication = (MainApplication) getApplication();
		// The application's flag overrides the local field, picking up changes made elsewhere.
		handlingPodcasts = mainApplication.handlingPodcasts;

        // Hidden while the hub is visible; onPause may show it again.
        mainApplication.hidePodcastIcon();

		((MainApplication) getApplication()).sendGAScreenName("Blogs");
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case BlogsMainActivity.RESULT_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE:
				// If the permission is not granted, show a Toast
				if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, "Unable to access storage for saving files." +
							" Permission required.", Toast.LENGTH_LONG).show();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
