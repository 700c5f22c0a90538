/*
 * Hosts the industry news list fragment and sets the screen title and reported screen name from
 * whether the SiteId property is 18 or higher. A new IndustryNewsFragment is added only on a fresh
 * start. After recreation the existing one is found by tag, so the menu and login-dialog callbacks
 * reach the instance on screen.
 */
package com.syrefen.dentaltown;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.syrefen.dentaltown.fragments.IndustryNewsFragment;
import com.syrefen.dentaltown.fragments.LoginFragment;
import com.syrefen.dentaltown.utils.AppProperties;

public class IndustryNewsActivity extends DT_Activity {
	private IndustryNewsFragment fragment;
	private boolean isNonMedical;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_industry_news);

		// SiteId must parse as an integer; for example 20 gives the "News" title and 17 gives
		// "Industry News".
		isNonMedical = Integer.parseInt(AppProperties.property(this, "SiteId")) >= 18;
		this.setTitle(isNonMedical ? "News" : "Industry News");
		if (savedInstanceState == null) {
			fragment = new IndustryNewsFragment();
			getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.industry_news_container, fragment, "industrynews")
				.commit();
		}
		else
			fragment = (IndustryNewsFragment)getSupportFragmentManager()
				.findFragmentByTag("industrynews");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_industry_news, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDialogPositiveClick(AppCompatDialogFragment dialogFragment) {
		// A successful login refetches the list by calling getIndustryNews(true) on the fragment;
		// other dialogs are ignored.
		if (dialogFragment.getClass() == LoginFragment.class)
			fragment.getIndustryNews(true);
	}

	@Override
	public void onDialogNegativeClick(AppCompatDialogFragment dialogFragment) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// The screen name follows the same choice as the title set in onCreate.
		if (isNonMedical)
			((MainApplication) getApplication()).sendGAScreenName("News");
		else
			((MainApplication) getApplication()).sendGAScreenName("Industry News");
	}
}
